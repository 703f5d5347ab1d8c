/*
 * Shows the transaction detail rows in `data.detailRows` as a tappable list. Tapping a row stores
 * it as `data.receiptFields`. A background thread then sends an `OP_FIND_U027` request and copies
 * the response values into `data`. On a `"000"` response it posts event 4 on `ActivityEventBus`;
 * on any other code it shows the result dialog, which posts event 2. The back action posts event
 * 1. The back arrow posts event 3, or in API mode finishes the activity with `RESULT_CANCELED`.
 * `onCreateView` must create the adapter before `populateList` runs, because `populateList` calls
 * `adapter.notifyDataSetChanged`.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.TransactionRecord;
import com.lantatra.ncccmpos.PrefStore.PrefKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CancelListFragment extends BaseFragment<TransactionRecord> implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * The declaration order of these constants is the key order returned by `itemFieldNames`, and
	 * it must line up position by position with `itemViewIds`. The constant names also serve as
	 * the keys of each row map.
	 */
	protected static enum CancelItemField {
		cancel_item_txt_type,
		cancel_item_txt_status,
		cancel_item_txt_nt,
		cancel_txt_card_no,
		cancel_txt_date,
		cancel_item_img_happygo,
		cancel_item_txt_hg_point,
	}

	private View rootView = null;

	private ListView listView;
	private SimpleAdapter adapter;
	/**
	 * Backing list shared with the adapter; `populateList` only appends to it and never clears it.
	 */
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	/**
	 * Written on the worker thread started by `findTransaction`; each row tap replaces it with a
	 * new message.
	 */
	MposMessage request;

	/**
	 * Builds one map per detail row, keyed by enum names, in the same order as `data.detailRows`,
	 * so list positions match row indexes.
	 */
	private void populateList() {

		AppUtils.logDebug(data.detailRows);

		for (Map<String, String> row : data.detailRows) {
			Map<String, Object> item = new HashMap<String, Object>();
			boolean isHg = AppUtils.isHappyGoRow(row);

			String rewardType = AppUtils.formatTwoLines(isHg, row.get("TransactionType"));

			item.put(CancelItemField.cancel_item_txt_type.name(), rewardType);
			item.put(CancelItemField.cancel_txt_card_no.name(), row.get("MaskPAN"));
			item.put(CancelItemField.cancel_txt_date.name(),
					AppUtils.formatTransactionDateTime(row, AppUtils.dateTimeFormat));
			item.put(CancelItemField.cancel_item_txt_nt.name(), "NT$ " + AppUtils.formatAmount(row.get("AmtTransaction")));

			// The point field is only set for rows flagged by isHappyGoRow; other rows leave it
			// unset in the map.
			if (isHg) {
				item.put(CancelItemField.cancel_item_img_happygo.name(), R.drawable.logo_happygo);
				AppUtils.putFegPoint(CancelItemField.cancel_item_txt_hg_point.name(), item,
						CancelItemField.cancel_item_txt_hg_point.name(), row);
			}

			String txnStatus = row.get("TransactionStatus");

			// Every row needs a `TransactionStatus` value. Only `"n"` or `"N"` gets the unfinished
			// label, and `getView` compares against that exact text, so the two strings must stay
			// identical.
			if (txnStatus.equalsIgnoreCase("n"))
			{
				item.put(CancelItemField.cancel_item_txt_status.name(), "未完成");
			}
			else
			{
				item.put(CancelItemField.cancel_item_txt_status.name(), "");
			}


			items.add(item);
		}

		// Called once after the loop, so the list redraws a single time for all rows.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Closes the progress dialog opened by `findTransaction`, then hands the filled `data` on with
	 * event code 4.
	 */
	private void showNextScreen() {
		AppUtils.dismissDialog();
		ActivityEventBus.getInstance().notifyListeners(screenId, CancelListFragment.class,
				4, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						   Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.cancel_list, container, false);
		rootView.findViewById(R.id.img_back).setOnClickListener(this);

		// add list
		listView = (ListView) rootView.findViewById(R.id.list_cancel_title);
		listView.setOnItemClickListener(this);

		// `SimpleAdapter` binds each map value to the view whose id sits at the same index in
		// `itemViewIds` as its key does in `itemFieldNames`.
		adapter = new SimpleAdapter(getActivity(), items,
				R.layout.cancel_title_list_item, itemFieldNames(),
				itemViewIds()) {
			// Shows the unfinished icon only when the status text is visible and equals the label.
			// The explicit `GONE` resets recycled row views that previously showed the icon.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView status = (TextView) view.findViewById(R.id.cancel_item_txt_status);
				ImageView unfinished = (ImageView) view.findViewById(R.id.cancel_item_img_no_finish);

				boolean isVisible = status.getVisibility() == View.VISIBLE;
				String statusText = status.getText().toString();
				boolean isUnfinished = isVisible && statusText.equals("未完成");

				unfinished.setVisibility(isUnfinished ? View.VISIBLE : View.GONE);

				return view;
			}

		};
		listView.setAdapter(adapter);

		populateList();

		return rootView;
	}

	@Override
	protected int[] itemViewIds() {
		return new int[] { R.id.cancel_item_txt_type, R.id.cancel_item_txt_status, R.id.cancel_item_txt_nt,
				R.id.cancel_txt_card_no, R.id.cancel_txt_date,
				R.id.cancel_item_img_happygo, R.id.cancel_item_txt_hg_point };
	}

	/**
	 * Derives the keys from the enum order. For example, index 0 is `"cancel_item_txt_type"`,
	 * which pairs with `R.id.cancel_item_txt_type` at index 0 of `itemViewIds`.
	 */
	@Override
	protected String[] itemFieldNames() {
		int n = CancelItemField.values().length;
		String[] buf = new String[n];
		for (int i = 0; i < n; i++) {
			buf[i] = CancelItemField.values()[i].name();
		}
		return buf;
	}

	@Override
	public void goBack() {
		AppUtils.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, CancelListFragment.class, 1, data);
	}

	/**
	 * Shows a progress dialog, then does the lookup on a new thread because `SoapClient.execute`
	 * blocks until the response arrives. It reads `data.receiptFields`, so it must run after
	 * `onItemClick` has set that field.
	 */
	protected void findTransaction() {
		AppUtils.showProgressDialog("授權中");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// initiate a request
				request = new MposMessage(KeyExchangeManager.getInstance());
				request.addField("TransactionCode", "OP_FIND_U027");
				request.addField("ReaderSN", PrefStore.getPref(PrefKey.ReaderSN, ""));
				request.addField("SendTime", AppUtils.currentTimestamp());
				request.addField("TokenID", PrefStore.getPref(PrefKey.TokenID, ""));
				request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude);
				request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude);
				request.addField("TransactionID", data.cardNumber);
				// The top-level `TransactionID` comes from `data.cardNumber`, while
				// `FindTxn@TransactionID` identifies the selected row.
				request.addField("FindTxn@TransactionID", data.receiptFields.get("TransactionID"));

				// send the request and wait for the response
				new SoapClient().execute(request);

				// handle general error
				if (handleResponseError(request)) {
					return;
				}

				String responseCode = request.getValue("ResponseCode");
				// Only `"000"` counts as success; any other code goes to the result dialog.
				if (responseCode.equals("000")) {
					data.receiptNumber = request.getValue("TransactionID");
					data.invoiceNumber = request.getValue("AmtTransaction");
					data.pointBalance = request.getValue("AuthResponseCode");

					AppUtils.logDebug("CardType = " + data.receiptFields.get("CardType")
							+ ", FEGMaskCardNo = " + request.getValue("FEGMaskCardNo"));
					// When the selected row has an empty `CardType`, the brand comes from
					// `FEGMaskCardNo`. With no `FEGMaskCardNo` the brand is `"HappyGo"`, and a
					// brand that resolves to `"UnionPay"` is also replaced by `"HappyGo"`. A
					// non-empty `CardType` is used as-is. The row must contain a `CardType` key.
					if(data.receiptFields.get("CardType").isEmpty()) {
						String fegMaskCardNo = request.getValue("FEGMaskCardNo");
						if(fegMaskCardNo != null && !fegMaskCardNo.isEmpty()) {
							data.setCardBrand(AppUtils.getCardBrand(null, fegMaskCardNo));
						} else {
							data.setCardBrand("HappyGo");
						}

						if(fegMaskCardNo != null && !fegMaskCardNo.isEmpty() && data.getCardBrand().equalsIgnoreCase("UnionPay")) {
							data.setCardBrand("HappyGo");
						}
					} else {
						data.setCardBrand(data.receiptFields.get("CardType"));
					}

					data.stanNumber = request.getValue("HostName");
					data.issuerResponse = request.getValue("MaskPAN");
					data.settlementFlag = request.getValue("RefundBalance");
					data.cardType = request.getValue("Remark");
					data.bankName = request.getValue("RequiredSign");
					data.macData = request.getValue("TerminalID");
					data.productCode = request.getValue("TransactionDateTime");
					data.memo = request.getValue("TransactionMode");
					data.setStatus(request.getValue("TransactionStatus"));
					data.acquirerResponse = request.getValue("TransactionType");
					data.merchantId = request.getValue("DownPayment");
					data.terminalId = request.getValue("InstallmetPayment");
					data.batchNumber = request.getValue("InstallmetPeriod");
					data.setStatus(request.getValue("TransactionStatus"));
					data.currencyCode = request.getValue("ApproveCode");
					data.terminalSerial = request.getValue("INVNO");
					data.authCode = request.getValue("AdditionalAmt");
					data.traceNumber = request.getValue("TotalAmt");
					data.transactionDate = request.getValue("PaidCreditAmt");
					data.referenceNumber = request.getValue("PointOfRedemption");
					data.amount = request.getValue("PointOfBalance");
					// Reward type and payment term arrive as labels and are mapped through
					// `AppUtils` lookups.
					data.pointOperation = AppUtils.getRewardTypeByLabel(request.getValue("FEGType"));
					data.paymentType = AppUtils.findCardTypeByName(request.getValue("FEGPaymentTerm"));

					// fall back to the FEG masked card number when no MaskPAN was returned
					if (data.issuerResponse == null || data.issuerResponse.isEmpty()) {
						data.issuerResponse = request.getValue("FEGMaskCardNo");
					}

					showNextScreen();
				} else {
					// On a failed response, the dialog's button closes it and posts event 2 with
					// the current `data`.
					AppUtils.showTransactionResult(request, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.dismissDialog();
							ActivityEventBus.getInstance().notifyListeners(screenId, CancelListFragment.class, 2, data);
						}
					});

				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		AppUtils.hideKeyboard();
		switch (v.getId()) {
		case R.id.img_back:
			// In API mode the activity ends with `RESULT_CANCELED` and one `"msg"` pair; otherwise
			// event 3 is posted.
			if (AppUtils.isApiMode()) {
				List<String[]> results = new ArrayList<String[]>();
				results.add(new String[] { "msg", "使用者取消交易" });
				AppUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, results);
			} else {
				ActivityEventBus.getInstance().notifyListeners(screenId, CancelListFragment.class,
						3, data);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes `data.detailRows` directly, which works because `items` was built
		// one-to-one in the same order.
		data.receiptFields = data.detailRows.get(position);
		findTransaction();
	}
}
