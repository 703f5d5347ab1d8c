/*
 * Lists the batches in data.batchList and, when one is tapped, fetches its details from the
 * server. onCreateView binds the history list to a SimpleAdapter through parallel key and view-id
 * arrays, then loadHistory fills that list. onItemClick stores the chosen batch, and findBatch
 * sends an OP_FIND_U029 request on a new thread. On code 000 the message lists are copied into
 * data and event 4 is posted; other codes show the result and post event 2. Each navigation event
 * carries this class and data.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.QueryHistoryData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryHistoryFragment2 extends BaseFragment<QueryHistoryData> implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private SimpleAdapter adapter;
	private View rootView = null;

	/**
	 * Backing list for the adapter; loadHistory appends one map per batch, and
	 * notifyDataSetChanged redraws the list.
	 */
	List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();

	/**
	 * Constant names are the row map keys. Their order must match viewIds(), because SimpleAdapter
	 * binds the nth key to the nth view id.
	 */
	private enum HistoryColumn {
		query_history_list_txt_transaction_date, query_history_list_txt_batch_no, query_history_list_txt_batch_sale_count, query_history_list_txt_batch_refund_count, query_history_list_txt_batch_count, query_history_list_txt_batch_sale, query_history_list_txt_batch_refund, query_history_list_txt_batch_amout
	}

	private int[] viewIds() {
		int[] viewIds = new int[] {
		R.id.query_history_list_txt_transaction_date,
				R.id.query_history_list_txt_batch_no,
				R.id.query_history_list_txt_batch_sale_count,
				R.id.query_history_list_txt_batch_refund_count,
				R.id.query_history_list_txt_batch_count,
				R.id.query_history_list_txt_batch_sale,
				R.id.query_history_list_txt_batch_refund,
				R.id.query_history_list_txt_batch_amout };
		return viewIds;
	}

	private String[] columnNames() {
		String[] columnNames = new String[HistoryColumn.values().length];
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = HistoryColumn.values()[i].name();
		}
		return columnNames;
	}

	private void loadHistory() {

		Helper.logDebug(data.batchList);

		for (Map<String, String> row : data.batchList) {

			Map<String, Object> item = new HashMap<String, Object>();

			// Amount columns go through Helper.formatAmount and counts and batch number are shown
			// raw; the date column is built from the whole row.
			item.put(HistoryColumn.query_history_list_txt_batch_amout.name(), Helper.formatAmount(row.get("BatchAmount")));
			item.put(HistoryColumn.query_history_list_txt_batch_count.name(), row.get("BatchCount"));
			item.put(HistoryColumn.query_history_list_txt_batch_refund.name(), Helper.formatAmount(row.get("BatchRefund")));
			item.put(HistoryColumn.query_history_list_txt_batch_refund_count.name(), row.get("BatchRefundCount"));
			item.put(HistoryColumn.query_history_list_txt_batch_sale.name(), Helper.formatAmount(row.get("BatchSale")));
			item.put(HistoryColumn.query_history_list_txt_batch_sale_count.name(), row.get("BatchSaleCount"));
			item.put(HistoryColumn.query_history_list_txt_batch_no.name(), row.get("BatchNo"));
			item.put(HistoryColumn.query_history_list_txt_transaction_date.name(), Helper.formatTransactionDateTime(row, Helper.dateFormat));

			history.add(item);
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.query_history_list, container, false);

		rootView.findViewById(R.id.img_back).setOnClickListener(this);

		listView = (ListView) rootView.findViewById(R.id.list_view);
		listView.setOnItemClickListener(this);
		// The adapter has to exist before loadHistory, which calls notifyDataSetChanged on it.
		adapter = new SimpleAdapter(getActivity(), history, R.layout.query_history_title_list_item, columnNames(), viewIds());
		listView.setAdapter(adapter);

		loadHistory();

		return rootView;
	}

	/**
	 * Written on the worker thread in findBatch and read there after the call returns.
	 */
	MposMessage request;

	// Queries the details of the selected batch in the background.
	protected void findBatch() {

		Helper.showProgressDialog(getString(R.string.str_querying));

		// The network call runs off the main thread; openResult dismisses the progress dialog
		// shown above.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The request carries the reader serial, token, location and transaction id, plus
				// the selected batch's date-time and number.
				request = new MposMessage(KeyExchangeManager.getInstance());

				request.addField("TransactionCode", "OP_FIND_U029");
				request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
				request.addField("SendTime", Helper.currentTimestamp());
				request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));

				request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
				request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);

				request.addField("TransactionID", data.transactionId);

				request.addField("FindBatch@TransactionDateTime", data.selectedBatch.get("TransactionDateTime"));

				request.addField("FindBatch@BatchNo", data.selectedBatch.get("BatchNo"));

				// execute puts the response into this same request object, which the checks below
				// read.
				new SoapClient().execute(request);

				// Codes 822 and -3 are already handled by the base class, so nothing more is done
				// here.
				if (handleResponseError(request)) {
					return;
				}

				if (request.getValue("ResponseCode").equals("000")) {

					for (Map<String, String> map : request.getTransactionMsgs()) {
						Helper.logDebug(map);
					}

					for (Map<String, Map<String, String>> map : request.getBatchMsgs()) {

						Helper.logDebug(map);
					}

					// Copied into data so the screen opened by event 4 receives them with the
					// payload.
					data.batchMsgs = request.getBatchMsgs();
					data.transactionData = request.getTransactionMsgs();

					data.fegMsg = request.getFegMsgs();
					data.redeemMsg = request.getAsmMsgs();
					data.qrcodePaymentMsg = request.getQrMsgs();

					openResult();
				}
				else {

					// For any other code, the result dialog's button dismisses it and posts event
					// 2 with data unchanged.
					Helper.showTransactionResult(request, new View.OnClickListener[] { new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Helper.dismissDialog();

							ActivityEventBus.getInstance().notifyListeners(screenId, QueryHistoryFragment2.class, 2, data);
						}
					} });
				}
			}
		}).start();
	}

	private void openResult() {

		Helper.dismissDialog();

		ActivityEventBus.getInstance().notifyListeners(screenId, QueryHistoryFragment2.class, 4, data);
	}

	/**
	 * The back key posts event 1 tagged with this class and carrying data, in place of the base
	 * event.
	 */
	@Override
	public void goBack() {

		Helper.logDebug("onBackPressed");

		ActivityEventBus.getInstance().notifyListeners(screenId, QueryHistoryFragment2.class, 1, data);
	}

	@Override
	public void onClick(View v) {

		Helper.hideKeyboard();

		switch (v.getId()) {

			case R.id.img_back:
				// The back image posts event 3, which differs from the back key's event 1.
				ActivityEventBus.getInstance().notifyListeners(screenId, QueryHistoryFragment2.class, 3, data);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// position indexes batchList directly, because loadHistory built the rows from it in the
		// same order.
		data.selectedBatch = data.batchList.get(position);

		findBatch();
	}
}
