/*
 * Searches the server for transactions that can be voided, filtered by a date range plus an amount
 * or the last four card digits, and hands the matches to the next screen. A tap on the query
 * button is checked in onClick, then startQuery runs a background thread that connects the card
 * reader, runs runSyncTask and, on success, queryTransactions. That method builds and sends the
 * request, stores the returned rows in queryInput and raises event 4 through ActivityEventBus.
 * Failures either show a dialog or, in API mode, finish the activity with RESULT_CANCELED and a
 * msg entry. applyPickedDate keeps the two date fields in order and no more than seven days apart.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import app.worker.DeviceManager;

import com.lantatra.ncccmpos.PrefStore.PrefKey;
import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.ExtendedTransactionRecord;
import com.lantatra.ncccmpos.model.TransactionRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CancelQueryFragment extends BaseFragment<TransactionRecord> implements View.OnClickListener {

	MposMessage request;
	/**
	 * Filled in by a successful search; goBack sends it with event 1 and navigateNext with event
	 * 4, so both carry whatever the last search stored.
	 */
	TransactionRecord queryInput;

	private View rootView = null;
	private View datePickerLayout;
	private DatePicker datePicker;
	private EditText amountEdit, last4Edit;
	/**
	 * Points at whichever of startDate or endDate opened the picker; applyPickedDate writes the
	 * picked day into it and compares it by identity with startDate to decide which other date to
	 * adjust.
	 */
	private TextView selectedDateView, startDate, endDate;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	private ArrayList<HashMap<String, Object>> queryResults = new ArrayList<HashMap<String, Object>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Initialize
		rootView = inflater.inflate(R.layout.cancel_query, container, false);
		datePickerLayout = rootView.findViewById(R.id.lay_query_date);
		// The picker panel starts hidden; tapping a date field shows it and sets selectedDateView,
		// which applyPickedDate relies on.
		datePickerLayout.setVisibility(View.INVISIBLE);
		datePicker = (DatePicker) rootView.findViewById(R.id.date_picker);
		startDate = (TextView) rootView.findViewById(R.id.txt_st_date);
		startDate.setOnClickListener(this);
		endDate = (TextView) rootView.findViewById(R.id.txt_end_date);
		endDate.setOnClickListener(this);
		initDatePicker(datePicker, startDate, endDate);
		rootView.findViewById(R.id.txt_ok).setOnClickListener(this);
		rootView.findViewById(R.id.txt_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.btn_query).setOnClickListener(this);
		rootView.findViewById(R.id.img_menu).setOnClickListener(this);
		amountEdit = (EditText) rootView.findViewById(R.id.edit_amt);
		Helper.addThousandsSeparator(amountEdit);
		last4Edit = (EditText) rootView.findViewById(R.id.edit_last_4_card_number);

		// Prefill amount and card number last 4, then programmatically trigger query
		queryInput = new ExtendedTransactionRecord();
		// In API mode the search runs once by itself from intent extras, and the
		// outcome goes back to the calling activity rather than to a dialog.
		if (Helper.isApiMode()) {
			String mAmount = getActivity().getIntent().getStringExtra("amount");
			amountEdit.setText(mAmount);
			
			String mCardLast4 = getActivity().getIntent().getStringExtra("cardno");
			last4Edit.setText(mCardLast4);
			
			// performClick goes through onClick, so the prefilled values get the same
			// amount-or-last-four check as a manual tap; if that check fails, a dialog is shown
			// here too rather than the activity being finished.
			rootView.findViewById(R.id.btn_query).performClick();
		}
		
		Helper.disableTextSelectionMenu(amountEdit);
		Helper.disableTextSelectionMenu(last4Edit);
		amountEdit.setLongClickable(false);
		last4Edit.setLongClickable(false);
		return rootView;
	}

	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, CancelQueryFragment.class,
				1, queryInput);
	}
	
	private void startQuery() {
		Helper.logDebug("sendPayment");
		Helper.showProgressDialog(getString(R.string.str_querying));

		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				Helper.connectDevice();
				// Wait up to 3 seconds for connection to establish
				for (int i = 0; !DeviceManager.getExisting().isConnected() && i < 3; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Helper.logDebug(e);
						return;
					}
				}
				// Same failure, two ways to report it: finish the activity with a result when the
				// in API mode, otherwise show a dialog and keep the screen open.
				if (Helper.isApiMode()) {
						// Notify immediately on failure
                        if (!DeviceManager.getExisting().isConnected()) {
                                List<String[]> response = new ArrayList<String[]>();
                                response.add(new String[] { "msg", "請檢查讀卡機" });
                                Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED,
                                                response);
                                return;
                        }
				} else {
						// Show message dialog instead
                        if (!DeviceManager.getExisting().isConnected()) {
                                Helper.showMessageDialog("請檢查讀卡機");
                                return;
                        }
				}
				// runSyncTask must succeed before the search request is built; the interrupt
				// checks let a worker that was interrupted meanwhile exit without touching the UI.
				if (runSyncTask()) {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					queryTransactions();
				} else {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					Helper.showMessageDialog(getString(R.string.str_auth_fail));
				}
			}
		});
		worker.start();
	}
	
	private void navigateNext() {
		Helper.dismissDialog();
		ActivityEventBus.getInstance().notifyListeners(screenId, CancelQueryFragment.class,
				4, queryInput);
	}
	
	/**
	 * Runs on the worker thread and blocks on the network call; the request is kept in a field so
	 * the response values and the failure dialog can read it afterwards.
	 */
	protected void queryTransactions() {
		// Prepare POST request
		request = new MposMessage(KeyExchangeManager.getInstance());
		request.addField("TransactionCode", "OP_FIND_U026");
		request.addField("ReaderSN", PrefStore.getPref(PrefKey.ReaderSN, ""));
		request.addField("SendTime", Helper.currentTimestamp());
		request.addField("TokenID", PrefStore.getPref(PrefKey.TokenID, ""));
		request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
		request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
		
		request.addField("ListTxn", "void");
		// Both date fields are sent with their slashes removed, so only the digits of the
		// displayed text reach the server.
		request.addField("txnSDate", startDate.getText().toString().replaceAll("/", ""));
		request.addField("txnEDate", endDate.getText().toString().replaceAll("/", ""));
		
		// Optional fields
		String amount = amountEdit.getText().toString().replaceAll(",", "");
		if (!amount.isEmpty()) {
			request.addField("amt", amount);
		}
		String last4 = last4Edit.getText().toString();
		if (!last4.isEmpty()) {
			request.addField("last4CardNo", last4);
		}
		
		// Send request
		SoapClient client = new SoapClient();
		client.execute(request);
		
		// Check errors
		if (handleResponseError(request)) {
			return;
		}
		
		// Parse the response
		String responseCode = request.getValue("ResponseCode");
		if (responseCode.equals("000")) {
			Helper.dismissDialog();
			
			String resultCount = request.getValue("ResultCount");
			Helper.logDebug("ResultCount = " + resultCount);
			
			// A success code with a ResultCount of exactly "0" is treated as no matches: normally
			// a message dialog, or in API mode a cancelled result carrying the message and the
			// request's SendTime as tdate.
			if (resultCount != null && resultCount.equals("0")) {
				if (!Helper.isApiMode()) {
					Helper.showMessageDialog("查無資料");
				} else {
					List<String[]> response = new ArrayList<String[]>();
					response.add(new String[] { "msg", "查無資料" });
					response.add(new String[] { "tdate", request.getValue("SendTime") });
					Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, response);
				}
				return;
			}
			
			queryInput.cardNumber = request.getValue("TransactionID");
			queryInput.transactionTime = request.getValue("TokenID");
			queryInput.responseCode = request.getValue("ReaderSN");
			
			for (Map<String, String> entry: request.getTransactionMsgs()) {
				Helper.logDebug(entry);
			}
			
			// The per-transaction maps from the response become detailRows, which reach the next
			// screen inside queryInput through navigateNext.
			queryInput.detailRows = request.getTransactionMsgs();
			
			navigateNext();
			return;
			
		} else {
			if (!Helper.isApiMode()) {
				// Closing the result dialog raises event 2 with this fragment's data, not with
				// queryInput.
				Helper.showTransactionResult(request, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Helper.dismissDialog();
						ActivityEventBus.getInstance().notifyListeners(screenId, CancelQueryFragment.class,
								2, data);
					}
				});
			} else {
				List<String[]> response = new ArrayList<String[]>();
				response.add(new String[] { "msg", Helper.buildErrorMessage(request) });
				response.add(new String[] { "tdate", request.getValue("SendTime") });
				Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED,
						response);
			}
			return;
		}
	}
	
	/**
	 * Builds the picked day at midnight (clear() drops the current time of day), writes it into
	 * selectedDateView, then moves the other date so the start is not after the end and the span
	 * is at most seven days.
	 */
	private void applyPickedDate() {
		int year = datePicker.getYear();
		int month = datePicker.getMonth();
		int day = datePicker.getDayOfMonth();

		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day);

		selectedDateView.setText(Helper.dateFormat.format(calendar.getTime()).toString());
		
		// 起始日期不能大於結束日期
		if (selectedDateView.equals(startDate)){
			long n = Helper.parseDate(Helper.dateFormat, endDate.getText().toString()).getTime();
			Calendar end = Calendar.getInstance();
			end.setTime(new Date(n));
			// Whole days between the two dates, truncated by integer division. Example: a start
			// picked 10 days before the end gives 10, so the end becomes start + 7; 0 to 7 leaves
			// the end alone; a start after the end gives a negative value, and the end is set
			// equal to the new start because calendar was not moved.
			long day2 = (end.getTime().getTime() - calendar.getTime().getTime()) / (24 * 3600 * 1000);
			Helper.logDebug("day = " + day2);
			if (day2 > 7){
				calendar.add(Calendar.DATE, 7);
			}
			else if (day2 >= 0){
				return;
			}
			endDate.setText(Helper.formatDate(Helper.dateFormat, calendar.getTimeInMillis()));
		}else{
			long n = Helper.parseDate(Helper.dateFormat, startDate.getText().toString()).getTime();
			Calendar start = Calendar.getInstance();
			start.setTime(new Date(n));
			// Mirror case for the end date: an end more than seven days after the start pulls the
			// start to end − 7, an end before the start moves the start onto the end, and 0 to 7
			// days changes nothing.
			long day2 = (calendar.getTime().getTime() - start.getTime().getTime()) / (24 * 3600 * 1000);
			Helper.logDebug("day = " + day2);
			if (day2 > 7){
				calendar.add(Calendar.DATE, -7);
			}
			else if (day2 >= 0){
				return;
			}
			startDate.setText(Helper.formatDate(Helper.dateFormat, calendar.getTimeInMillis()));
		}
		
		
	}
	
	@Override
	public void onClick(View view) {
		Helper.hideKeyboard();
		
		switch (view.getId()) {
		case R.id.img_menu:
			ActivityEventBus.getInstance().notifyListeners(screenId, CancelQueryFragment.class,
					3, null);
			break;
		case R.id.txt_ok:
			datePickerLayout.setVisibility(View.INVISIBLE);
			applyPickedDate();
			break;
		case R.id.txt_cancel:
			datePickerLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.txt_st_date:
			datePickerLayout.setVisibility(View.VISIBLE);
			selectedDateView = startDate;
			break;
		case R.id.txt_end_date:
			datePickerLayout.setVisibility(View.VISIBLE);
			selectedDateView = endDate;
			break;
		case R.id.btn_query:
			// The search is allowed when the amount without commas parses to non-zero or the
			// last-four field holds exactly four characters. Example: an empty amount with "123"
			// is refused, while "1,200" with an empty last-four field passes.
			int intAmt = Helper.parseIntSafe(amountEdit.getText().toString().replaceAll(",", ""));
			if(intAmt == 0 && last4Edit.getText().toString().length() != 4){
				Helper.showMessageDialog("請填選 卡片末四碼 或 原交易金額");
				break;
			}
			startQuery();
			break;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
