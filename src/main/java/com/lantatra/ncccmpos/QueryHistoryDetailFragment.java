/*
 * Shows a settlement summary for a selected history query. The list has one row per transaction
 * batch, followed by a single summary row built from the fegMsg, qrcodePaymentMsg and redeemMsg
 * data. A fixed header above the list shows the title of the first visible row and is updated
 * while scrolling. onItemClick picks a batch from data.batchList and calls findTransaction, which
 * sends a lookup request on a worker thread, copies the reply into the shared data object and
 * passes it on through ActivityEventBus. onCreateView must attach the adapter before buildItems
 * runs, because buildItems calls adapter.notifyDataSetChanged.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.QueryHistoryData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryHistoryDetailFragment extends BaseFragment<QueryHistoryData> implements
		AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Each constant's name is used as a map key in the row maps. SimpleAdapter pairs from[i] with
	 * to[i], so the declaration order must match getDetailViewIds index by index.
	 */
	private enum QueryHistoryDetailField {
		query_history_detial_txt_title,
		query_history_detial_txt_batch_no,
		query_history_detial_txt_batch_sale_count,
		query_history_detial_txt_batch_sale, query_history_detial_txt_batch_refund_count,
		query_history_detial_txt_batch_refund, query_history_detial_txt_batch_tip_count,
		query_history_detial_txt_batch_tip, query_history_detial_txt_batch_count,
		query_history_detial_txt_batch_amount, query_history_detial_txt_transaction_date_time,

		query_history_detial_txt_bonus_points, query_history_detial_txt_points_change,
		query_history_detial_txt_add_buy,
		query_history_detial_txt_point_cut, query_history_detial_txt_return_back,
		query_history_detial_txt_cut_back, query_history_detial_txt_qr_count,
		query_history_detial_txt_qr_amount,

		query_history_detial_txt_change_success,
		query_history_detial_txt_change_cancel, query_history_detial_txt_change_total
	}

	private ListView detailList;
	private View rootView = null;
	private SimpleAdapter adapter;
	/**
	 * Index of the row whose title is currently in the fixed header. onScroll compares against it
	 * to skip redundant updates.
	 */
	private int firstVisiblePosition;
	private TextView titleView;

	/**
	 * This same list is handed to the SimpleAdapter, so rows added here show on screen after
	 * notifyDataSetChanged.
	 */
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	MposMessage request;

	/**
	 * Null or empty input gives 0, for example "" → 0 and "12" → 12. Non-numeric text makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private int parseIntOrZero(String value)
	{
		return value != null && !value.isEmpty() ? Integer.parseInt(value) : 0;
	}

	/**
	 * The position must be below items.size(), otherwise items.get throws.
	 */
	private void showTitleAt(int position)
	{
		String title = (String) items.get(position).get(
				QueryHistoryDetailField.query_history_detial_txt_title.name());
		titleView.setText(title);
	}

	/**
	 * Must stay in the same order as the QueryHistoryDetailField constants. For example, index 0
	 * maps the title key to R.id.query_history_detial_txt_title.
	 */
	private int[] getDetailViewIds()
	{
		return new int[] {
				R.id.query_history_detial_txt_title,
				R.id.query_history_detial_txt_batch_no,
				R.id.query_history_detial_txt_batch_sale_count,
				R.id.query_history_detial_txt_batch_sale,
				R.id.query_history_detial_txt_batch_refund_count,
				R.id.query_history_detial_txt_batch_refund,
				R.id.query_history_detial_txt_batch_tip_count,
				R.id.query_history_detial_txt_batch_tip,
				R.id.query_history_detial_txt_batch_count,
				R.id.query_history_detial_txt_batch_amount,
				R.id.query_history_detial_txt_transaction_date_time,

				R.id.query_history_detial_txt_bonus_points,
				R.id.query_history_detial_txt_points_change,
				R.id.query_history_detial_txt_add_buy,
				R.id.query_history_detial_txt_point_cut,
				R.id.query_history_detial_txt_return_back,
				R.id.query_history_detial_txt_cut_back,
				R.id.query_history_detial_txt_qr_count,
				R.id.query_history_detial_txt_qr_amount,

				R.id.query_history_detial_txt_change_success,
				R.id.query_history_detial_txt_change_cancel,
				R.id.query_history_detial_txt_change_total
		};
	}

	/**
	 * Returns the enum names in declaration order. These are the "from" keys that match
	 * getDetailViewIds.
	 */
	private String[] getDetailFieldNames()
	{
		String[] fieldNames = new String[QueryHistoryDetailField.values().length];
		for (int i = 0; i < fieldNames.length; i++)
			fieldNames[i] = QueryHistoryDetailField.values()[i].name();

		return fieldNames;
	}

	/**
	 * Batch rows are built by pairing data.transactionData and data.batchMsgs by the same index,
	 * so batchMsgs needs at least as many entries as transactionData. The card type comes from the
	 * nested BatchMsg map's MsgType.
	 */
	private void buildItems()
	{
		for (int i = 0; i < data.transactionData.size(); i++) {
			Map<String, String> message = data.transactionData.get(i);
			String cardType = data.batchMsgs.get(i).get("BatchMsg").get("MsgType");
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(QueryHistoryDetailField.query_history_detial_txt_batch_no.name(),
					message.get("BatchNo"));
			item.put(QueryHistoryDetailField.query_history_detial_txt_title.name(),
					AppUtils.toAlternateCardName(cardType));
			item.put(
					QueryHistoryDetailField.query_history_detial_txt_transaction_date_time.name(),
					AppUtils.formatTransactionDateTime(message, AppUtils.dateTimeFormat));
			item.put(QueryHistoryDetailField.query_history_detial_txt_batch_amount.name(),
					AppUtils.formatAmount(message.get("BatchAmount")));
			item.put(QueryHistoryDetailField.query_history_detial_txt_batch_count.name(),
					message.get("BatchCount"));
			item.put(QueryHistoryDetailField.query_history_detial_txt_batch_tip.name(),
					AppUtils.formatAmount(message.get("BatchTip") + ""));
			item.put(QueryHistoryDetailField.query_history_detial_txt_batch_sale_count.name(),
					message.get("BatchSaleCount"));
			item.put(QueryHistoryDetailField.query_history_detial_txt_batch_tip_count.name(),
					message.get("BatchTipCount"));
			item.put(QueryHistoryDetailField.query_history_detial_txt_batch_refund.name(),
					AppUtils.formatAmount(message.get("BatchRefund") + ""));
			item.put(QueryHistoryDetailField.query_history_detial_txt_batch_refund_count.name(),
					message.get("BatchRefundCount"));
			item.put(QueryHistoryDetailField.query_history_detial_txt_batch_sale.name(),
					AppUtils.formatAmount(message.get("BatchSale") + ""));

			// A row whose type is "all" (any case) is inserted at index 0, so it always appears
			// first among the batch rows.
			if (cardType.equalsIgnoreCase("all"))
				items.add(0, item);
			else
				items.add(item);
		}

		// One extra summary row follows the batch rows. It reads element 0 of data.fegMsg and
		// data.redeemMsg, so both lists must be non-empty.
		Map<String, Object> item = new HashMap<String, Object>();
		Map<String, String> fegMsg = data.fegMsg.get(0);
		AppUtils.logDebug("fromData = " + fegMsg);

		item.put(QueryHistoryDetailField.query_history_detial_txt_title.name(), "HappyGo");
		// Each value is a count followed by 筆 and then an amount or point total. For example,
		// RewardCount "3" with an empty RewardAmount gives "3筆 0元".
		item.put(QueryHistoryDetailField.query_history_detial_txt_bonus_points.name(),
				parseIntOrZero(fegMsg.get("RewardCount")) + "筆 " +
						parseIntOrZero(fegMsg.get("RewardAmount")) + "元");
		item.put(QueryHistoryDetailField.query_history_detial_txt_points_change.name(),
				parseIntOrZero(fegMsg.get("RedemptionCount")) + "筆 " +
						parseIntOrZero(fegMsg.get("RedemptionPoint")) + "點");

		item.put(QueryHistoryDetailField.query_history_detial_txt_add_buy.name(),
				parseIntOrZero(fegMsg.get("PointCertainCount")) + "筆 " +
						parseIntOrZero(fegMsg.get("PointCertainPoint")) + "點 " +
						parseIntOrZero(fegMsg.get("PointCertainAmount")) + "元");
		item.put(QueryHistoryDetailField.query_history_detial_txt_point_cut.name(),
				parseIntOrZero(fegMsg.get("RedeemCount")) + "筆 " +
						parseIntOrZero(fegMsg.get("RedeemPoint")) + "點 " +
						parseIntOrZero(fegMsg.get("RedeemAmount")) + "元");

		item.put(QueryHistoryDetailField.query_history_detial_txt_return_back.name(),
				parseIntOrZero(fegMsg.get("RefundRewardCount")) + "筆 " +
						parseIntOrZero(fegMsg.get("RefundRewardPoint")) + "點");
		item.put(QueryHistoryDetailField.query_history_detial_txt_cut_back.name(),
				parseIntOrZero(fegMsg.get("RefundRedeemCount")) + "筆 " +
						parseIntOrZero(fegMsg.get("RefundRedeemPoint")) + "點");

		// The QR payment data is optional. A missing or empty first entry shows "0筆" and "0元"
		// instead of formatted values.
		Map<String, String> qrcodePaymentMsg = data.qrcodePaymentMsg.size() > 0 ? data.qrcodePaymentMsg.get(0) : null;

		if (qrcodePaymentMsg != null && !qrcodePaymentMsg.isEmpty()) {
			item.put(QueryHistoryDetailField.query_history_detial_txt_qr_count.name(),
					AppUtils.formatAmount("" + parseIntOrZero(qrcodePaymentMsg.get("QrCount"))) + "筆");
			item.put(QueryHistoryDetailField.query_history_detial_txt_qr_amount.name(),
					AppUtils.formatAmount("" + parseIntOrZero(qrcodePaymentMsg.get("QrAmount"))) + "元");
		}
		else {
			item.put(QueryHistoryDetailField.query_history_detial_txt_qr_count.name(), "0筆");
			item.put(QueryHistoryDetailField.query_history_detial_txt_qr_amount.name(), "0元");
		}

		Map<String, String> redeemMsg = data.redeemMsg.get(0);
		item.put(QueryHistoryDetailField.query_history_detial_txt_change_success.name(),
				parseIntOrZero(redeemMsg.get("RedeemCount")) + "筆");
		item.put(QueryHistoryDetailField.query_history_detial_txt_change_cancel.name(),
				parseIntOrZero(redeemMsg.get("VoidRedeemCount")) + "筆");
				// The net count is RedeemCount minus VoidRedeemCount. For example, 5 and 2 give
				// "3筆", and a larger void count gives a negative number.
				int total = parseIntOrZero(redeemMsg.get("RedeemCount")) -
						 parseIntOrZero(redeemMsg.get("VoidRedeemCount"));
		item.put(QueryHistoryDetailField.query_history_detial_txt_change_total.name(), "" + total + "筆");


		// Because it is appended last, the summary row's index equals transactionData.size().
		// getView relies on this to choose the alternate layout for it.
		items.add(item);

		adapter.notifyDataSetChanged();

		// The header is reset to row 0 after every build.
		firstVisiblePosition = 0;
		showTitleAt(firstVisiblePosition);
	}

	private void goToNextPage()
	{
		AppUtils.dismissDialog();
		ActivityEventBus.getInstance().notifyListeners(screenId, QueryHistoryDetailFragment.class,
				4, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.query_history_detial, container, false);
		rootView.findViewById(R.id.img_back).setOnClickListener(this);

		detailList = (ListView) rootView.findViewById(R.id.query_history_detial_list);
		titleView = (TextView) rootView.findViewById(R.id.query_history_txt_fixed_title);

		// Each item layout contains both a general section and an alternate section. Positions
		// below transactionData.size() show the general one, and later positions show the other.
		// For example, with 2 batches, rows 0 and 1 are general and row 2 uses the alternate
		// layout. Both visibilities are set on every call because convertView may be a recycled
		// row left in the other state.
		adapter = new SimpleAdapter(getActivity(), items, R.layout.query_history_detial_list_item,
				getDetailFieldNames(), getDetailViewIds()) {

					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						View view = super.getView(position, convertView, parent);
						int batchSize = data.transactionData.size();
						int feg = data.fegMsg.size();
						AppUtils.logDebug("mInput.transactionData.size() = " + batchSize + ", mInput.fegMsg = " + feg + ", position = " + position);
						if (position < batchSize) // batch
						{
							view.findViewById(R.id.query_history_detial_lay_happy_go)
									.setVisibility(View.GONE);
							view.findViewById(R.id.query_history_detial_lay_general)
									.setVisibility(View.VISIBLE);
						}
						else // happy go
						{
							view.findViewById(R.id.query_history_detial_lay_general)
									.setVisibility(View.GONE);
							view.findViewById(R.id.query_history_detial_lay_happy_go)
									.setVisibility(View.VISIBLE);
						}
						return view;
					}
				};

		// The adapter and scroll listener are attached before buildItems, which needs the adapter
		// to exist.
		detailList.setAdapter(adapter);
		detailList.setOnScrollListener(this);
		buildItems();
		return rootView;
	}

	@Override
	public void goBack()
	{
		AppUtils.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, QueryHistoryDetailFragment.class,
				1, data);
	}

	/**
	 * Shows a progress dialog, then on a worker thread sends OP_FIND_U029 with the token, the
	 * transaction ID and the selected batch's TransactionDateTime and BatchNo under the FindBatch@
	 * prefix. The reply is read back from the same request object after execute.
	 */
	protected void findTransaction()
	{
		AppUtils.showProgressDialog("授權中");
		new Thread(
				new Runnable() {
					@Override
					public void run()
					{
						request = new MposMessage(KeyExchangeManager.getInstance());
						request.addField("TransactionCode", "OP_FIND_U029");
						request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
						request.addField("SendTime", AppUtils.currentTimestamp());
						request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
						request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude);
						request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude);

						request.addField("TransactionID", data.transactionId);
						request.addField("FindBatch@TransactionDateTime", data.selectedBatch
								.get("TransactionDateTime"));
						request.addField("FindBatch@BatchNo", data.selectedBatch.get("BatchNo"));

						new SoapClient().execute(request);
						// When handleResponseError returns true, nothing else is done on this
						// thread.
						if (handleResponseError(request) == true)
							return;

						if (request.getValue("ResponseCode").equals("000")) {
							// The returned transaction rows are only logged; the detail fields
							// below come from top-level values.
							List<Map<String, String>> rows = request.getTransactionMsgs();
							for (Map<String, String> row : rows) {
								AppUtils.logDebug(row);
							}
							data.resultTransactionId = request.getValue("TransactionID");
							data.amtTransaction = request.getValue("AmtTransaction");
							data.approveCode = request.getValue("ApproveCode");
							data.authResponseCode = request.getValue("AuthResponseCode");
							data.setCardType(request.getValue("CardType"));
							data.hostName = request.getValue("HostName");
							data.maskPan = request.getValue("MaskPAN");
							data.refundBalance = request.getValue("RefundBalance");
							data.remark = request.getValue("Remark");
							data.requiredSign = request.getValue("RequiredSign");
							data.rrn = request.getValue("RRN");
							// When RRN is missing or empty, the SPRRN value is used instead.
							if (data.rrn == null || data.rrn.isEmpty())
								data.rrn = request.getValue("SPRRN");
							data.terminalId = request.getValue("TerminalID");
							data.transactionDateTime = request.getValue("TransactionDateTime");
							data.transactionMode = request.getValue("TransactionMode");
							data.setTransactionStatus(request.getValue("TransactionStatus"));
							data.transactionType = request.getValue("TransactionType");
							// After every field is copied into data, goToNextPage posts event code
							// 4 carrying it.
							goToNextPage();
						}
						else {
							// A non-"000" reply shows the result with one button. That button
							// dismisses the dialog and posts event code 2 with data.
							AppUtils.showTransactionResult(request, new View.OnClickListener[] {
									new View.OnClickListener() {
										@Override
										public void onClick(View v)
										{
											AppUtils.dismissDialog();
											ActivityEventBus.getInstance().notifyListeners(
													screenId,
													QueryHistoryDetailFragment.class,
													2, data);
										}
									}
							});
						}
					}
				}).start();
	}

	@Override
	public void onClick(View v)
	{
		// The keyboard is hidden before dispatch. Only the back image is handled, and it posts
		// event code 3 with data.
		AppUtils.hideKeyboard();
		switch (v.getId()) {
			case R.id.img_back:
				ActivityEventBus.getInstance().notifyListeners(screenId,
						QueryHistoryDetailFragment.class, 3, data);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The header text changes only when the first visible index differs from the stored one, so
	 * repeated scroll callbacks at the same position do nothing.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount)
	{
		AppUtils.logDebug("firstVisibleItem = " + firstVisibleItem);
		if (firstVisibleItem != firstVisiblePosition) {
			firstVisiblePosition = firstVisibleItem;
			showTitleAt(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		AppUtils.logDebug("onScrollStateChanged = " + scrollState);
	}

	/**
	 * The clicked position is used as an index into data.batchList. The chosen batch is stored in
	 * data.selectedBatch for findTransaction to read.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		data.selectedBatch = data.batchList.get(position);

		findTransaction();
	}
}
