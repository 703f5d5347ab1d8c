/*
 * Lets the user pick a start and an end date through one shared date-picker panel and then
 * searches for closed batches in that range. Tapping a date field records which field the panel
 * will change. Confirming the panel runs applyDateSelection, which keeps the two dates in order
 * and at most seven days apart. The query button runs queryClosedBatches on a worker thread. If
 * matches are found, the returned batches are stored in the data model and handed on with event
 * code 4.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.QueryHistoryData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class QueryHistoryFragment extends BaseFragment<QueryHistoryData> implements View.OnClickListener {
	/**
	 * The pattern is fixed when the fragment is created and uses the default locale.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	List<String> heads = new ArrayList<String>();
	private View rootView = null;
	private View dateLayout;
	private DatePicker datePicker;

	private TextView startDateView;
	private TextView endDateView;

	/**
	 * Points at startDateView or endDateView, depending on which field last opened the picker.
	 * applyDateSelection compares it against startDateView by identity.
	 */
	private TextView selectedDateView;

	public QueryHistoryFragment() {
	}

	/**
	 * Called from onCreateView so queryClosedBatches can write to data without a null check. An
	 * existing model is kept.
	 */
	private void ensureModel() {
		if (data == null) {
			data = new QueryHistoryData();
		}
	}

	private void startQuery() {
		Helper.logDebug("sendPayment");
		Helper.showProgressDialog("查詢中");
		new Thread(new Runnable() {
			@Override
			public void run() {
				queryClosedBatches();
			}
		}).start();

	}

	private void openResults() {

		Helper.dismissDialog();
		// Event code 4 carries the filled model to the listener that shows the results.
		ActivityEventBus.getInstance().notifyListeners(screenId, QueryHistoryFragment.class, 4, data);
	}
	MposMessage queryRequest;



	// Keeps the start and end dates in order and at most seven days apart
	private void applyDateSelection() {
		int year = datePicker.getYear();
		int month = datePicker.getMonth();
		int day = datePicker.getDayOfMonth();
		Calendar cal = Calendar.getInstance();
		// clear() removes the time of day, so the picked date is at midnight and the day
		// difference comes from whole dates.
		cal.clear();
		cal.set(year, month, day);

		selectedDateView.setText(Helper.dateFormat.format(cal.getTime()).toString());

		if (selectedDateView.equals(startDateView)) {
			Date endDate = Helper.parseDate(Helper.dateFormat, endDateView.getText().toString());
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(endDate);
			// The millisecond gap is divided by 86,400,000 and truncated. If the new start is 10
			// days before the end, day2 is 10 and the end becomes start plus 7; if the start is
			// after the end, day2 is negative and the end moves onto the start.
			long day2 = (endCal.getTime().getTime() - cal.getTime().getTime()) / (1000 * 60 * 60 * 24);
			Helper.logDebug("day = " + day2);
			if (day2 > 7) {
				cal.add(Calendar.DATE, +7);
				endDateView.setText(Helper.formatDate(Helper.dateFormat, cal.getTimeInMillis()));
			} else if (day2 < 0) {
				endDateView.setText(Helper.formatDate(Helper.dateFormat, cal.getTimeInMillis()));
			}
		} else {
			Date startDate = Helper.parseDate(Helper.dateFormat, startDateView.getText().toString());
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(startDate);
			// This is the mirror case: an end 9 days after the start moves the start to end minus
			// 7, and an end before the start moves the start onto the end.
			long day2 = (cal.getTime().getTime() - startCal.getTime().getTime()) / (1000 * 60 * 60 * 24);
			Helper.logDebug("day = " + day2);
			if (day2 > 7) {
				cal.add(Calendar.DATE, -7);
				startDateView.setText(Helper.formatDate(Helper.dateFormat, cal.getTimeInMillis()));
			} else if (day2 < 0) {
				startDateView.setText(Helper.formatDate(Helper.dateFormat, cal.getTimeInMillis()));
			}
		}
	}
	/**
	 * Builds and sends the closed-batch query on the calling thread, so it
	 * must not be called on the UI thread.
	 */
	protected void queryClosedBatches() {
	
		queryRequest = new MposMessage(KeyExchangeManager.getInstance());
		
		queryRequest.addField("TransactionCode", "OP_FIND_U028");
		queryRequest.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
		queryRequest.addField("SendTime", Helper.currentTimestamp());
		queryRequest.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
		queryRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
		queryRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);

		queryRequest.addField("ListBatch", "close");
		// Every slash is removed from the displayed date text, so the server gets the dates as
		// plain digits.
		queryRequest.addField("txnSDate", startDateView.getText().toString().replaceAll("/", ""));
		queryRequest.addField("txnEDate", endDateView.getText().toString().replaceAll("/", ""));
		
		{
			
			SoapClient client = new SoapClient();
			client.execute(queryRequest);
			
			if (handleResponseError(queryRequest)) {
			} else if (queryRequest.getValue("ResponseCode").equals("000")) {
				Helper.dismissDialog();
				String resultCount = queryRequest.getValue("ResultCount");
				Helper.logDebug("ResultCount = " + resultCount);
				// A ResultCount of "0" only shows the no-data dialog and keeps the user on this
				// screen. A missing ResultCount still opens the results.
				if (resultCount != null && resultCount.equals("0")) {
					Helper.showMessageDialog("查無資料");
				} else {
					data.transactionId = queryRequest.getValue("TransactionID");
					data.tokenId = queryRequest.getValue("TokenID");
					data.readerSn = queryRequest.getValue("ReaderSN");
					for (Map<String, String> map : queryRequest.getTransactionMsgs()) {
						Helper.logDebug(map);
					}
					// The model keeps the response's list of transaction maps, one map per
					// returned batch.
					data.batchList = queryRequest.getTransactionMsgs();
	
					openResults();
	
				}
			} else {
				Helper.showTransactionResult(queryRequest, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Helper.dismissDialog();
						// Event code 2 follows the dismissal of an error result dialog.
						ActivityEventBus.getInstance().notifyListeners(screenId, QueryHistoryFragment.class, 2, data);
					}
				});
	        }
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.query_history, container, false);

		dateLayout = rootView.findViewById(R.id.lay_query_date);
		// The picker panel stays hidden until one of the date fields is tapped.
		dateLayout.setVisibility(View.INVISIBLE);
		datePicker = (DatePicker) rootView.findViewById(R.id.date_picker);
	

		startDateView = (TextView) rootView.findViewById(R.id.txt_st_date);
		startDateView.setOnClickListener(this);
		endDateView = (TextView) rootView.findViewById(R.id.txt_end_date);
		endDateView.setOnClickListener(this);

		// Gives the picker and both date fields their starting values before any click can read
		// them.
		initDatePicker(datePicker, startDateView, endDateView);
	 
		rootView.findViewById(R.id.txt_ok).setOnClickListener(this);
		rootView.findViewById(R.id.txt_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.btn_query).setOnClickListener(this);
		rootView.findViewById(R.id.img_menu).setOnClickListener(this);
		ensureModel();
		return rootView;
	}

	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, QueryHistoryFragment.class, 1, data);
	}

	@Override
	public void onClick(View v) {
		Helper.hideKeyboard();
		switch (v.getId()) {
			case R.id.txt_ok:
				dateLayout.setVisibility(View.INVISIBLE);
				applyDateSelection();
				break;
			case R.id.txt_cancel:
				dateLayout.setVisibility(View.INVISIBLE);
				break;
			case R.id.txt_st_date:
				dateLayout.setVisibility(View.VISIBLE);
				selectedDateView = startDateView;
				break;
			case R.id.txt_end_date:
				dateLayout.setVisibility(View.VISIBLE);
				selectedDateView = endDateView;
				break;
			case R.id.img_menu:
				// Unlike the other events, the menu event passes null instead of the model.
				ActivityEventBus.getInstance().notifyListeners(screenId, QueryHistoryFragment.class, 3, null);
				break;
			default:
				break;
			// The position of a case label does not matter in a switch, so the query button is
			// still handled even though it comes after default.
			case R.id.btn_query:
				startQuery();
				break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
