/*
 * Queries the server for a list of transactions: unclosed ones, or, for the "lasttxn" intent
 * action, the latest ones. The query can be narrowed by a date range, an amount and the last four
 * card digits. sendQuery shows a progress dialog; a worker thread then connects the card reader,
 * waits for it, builds an OP_FIND_U026 MposMessage from the views and sends it with SoapClient.
 * The reply fills the shared receipt data and lastTxn. showResult then either returns fields to
 * the calling activity through finishWithResult or posts data with code 4. Picking a date keeps
 * the end between 0 and 7 days after the start.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.TransactionReceipt;

import app.worker.DeviceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UnclosedTxnQueryFragment extends BaseFragment<TransactionReceipt> implements View.OnClickListener {

	private View rootView = null;
	/**
	 * apiRequest, lastTxn and apiSession are written by the worker thread in sendQuery and read
	 * later by showResult and the dialog listeners.
	 */
	MposMessage apiRequest;
	/**
	 * Holds the last row of the latest reply; only the "lasttxn" branch of showResult reads it.
	 */
	Map<String, String> lastTxn;
	private KeyExchangeManager apiSession;
	private View dateLayout;
	private DatePicker datePicker;
	private TextView startDateView;
	private TextView endDateView;
	private EditText amountInput;
	private EditText cardNoInput;
	/**
	 * The date view that the next txt_ok click writes to; set by a click on the start or end date
	 * view.
	 */
	private TextView selectedDateView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.query_noclose, container, false);

		dateLayout = rootView.findViewById(R.id.lay_query_date);
		// Stays hidden until a date view is tapped.
		dateLayout.setVisibility(View.INVISIBLE);

		datePicker = (DatePicker) rootView.findViewById(R.id.date_picker);
		startDateView = (TextView) rootView.findViewById(R.id.txt_st_date);
		startDateView.setOnClickListener(this);
		endDateView = (TextView) rootView.findViewById(R.id.txt_end_date);
		endDateView.setOnClickListener(this);

		initDatePicker(datePicker, startDateView, endDateView);

		rootView.findViewById(R.id.txt_ok).setOnClickListener(this);
		rootView.findViewById(R.id.txt_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.btn_query).setOnClickListener(this);
		rootView.findViewById(R.id.img_menu).setOnClickListener(this);

		amountInput = (EditText) rootView.findViewById(R.id.edit_amt);
		cardNoInput = (EditText) rootView.findViewById(R.id.edit_last_4_card_number);
		// Separators are inserted while typing; sendQuery strips the commas again before sending.
		AppUtils.addThousandsSeparator(amountInput);

		// Runs the query at once, but only when AppUtils.isApiMode() is true; otherwise the
		// user starts it with btn_query.
		resetAndAutoQuery();

		AppUtils.disableTextSelectionMenu(amountInput);
		amountInput.setLongClickable(false);

		AppUtils.disableTextSelectionMenu(cardNoInput);
		cardNoInput.setLongClickable(false);

		return rootView;
	}

	private void resetAndAutoQuery() {
		// A fresh receipt each time the view is built, so fields from an earlier query do not
		// remain.
		data = new TransactionReceipt();

		if (AppUtils.isApiMode()) {
			sendQuery();
		}
	}

	private void sendQuery() {
		AppUtils.logDebug("sendPayment");

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppUtils.showProgressDialog(getString(R.string.str_querying));
			}
		});
		// The caller's dates go into the date views here, on the UI thread, before the worker
		// reads them.
		if (AppUtils.isApiMode() && AppUtils.getIntentAction().equals("noclosetxn")) {
			Intent intent = getActivity().getIntent();
			String start = intent.getStringExtra("startDate");
			startDateView.setText(start);
			String end = intent.getStringExtra("endDate");
			endDateView.setText(end);
		}

		// Widget reads in this thread run off the UI thread.
		new Thread(new Runnable() {
			// Builds, sends and handles one query. Called only from run(), and only once the
			// reader reports connected.
			private void queryTransactions() {
				// Fresh session keys, as the other query screens make: with a caller's token no
				// login has made any.
				runSyncTask();
				apiSession = KeyExchangeManager.getInstance();
				apiRequest = new MposMessage(apiSession);
				// ReaderSN and TokenID fall back to empty strings when they are not stored.
				apiRequest.addField("TransactionCode", "OP_FIND_U026");
				apiRequest.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
				apiRequest.addField("SendTime", AppUtils.currentTimestamp());
				apiRequest.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
				apiRequest.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude);
				apiRequest.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude);
				// In API mode the intent action picks the list type: "lasttxn" sends
				// amt "0" first, and a typed amount below adds a second amt field.
				if (AppUtils.isApiMode()) {
                    if (AppUtils.getIntentAction().equals("lasttxn")) {
						apiRequest.addField("ListTxn", "lastTxn");
						apiRequest.addField("amt", "0");
					} else if (AppUtils.getIntentAction().equals("noclosetxn")) {
						apiRequest.addField("ListTxn", "unclose");
					} else {
						apiRequest.addField("ListTxn", "unclose");
					}
				} else {
					apiRequest.addField("ListTxn", "unclose");
				}
				// Each '/' is removed from the view text, so the dates are sent as digits only.
				apiRequest.addField("txnSDate", startDateView.getText().toString().replaceAll("/", ""));
				apiRequest.addField("txnEDate", endDateView.getText().toString().replaceAll("/", ""));
				// Commas from the separator are removed, so "1,250" is sent as "1250"; an empty
				// amount adds no field.
				String amt = amountInput.getText().toString().replaceAll(",", "");
				if (!amt.isEmpty()) {
					apiRequest.addField("amt", amt);
				}
				// Sent as typed; an empty field adds nothing.
				String last4CardNo = cardNoInput.getText().toString();
				if (!last4CardNo.isEmpty()) {
					apiRequest.addField("last4CardNo", last4CardNo);
				}

				SoapClient apiClient = new SoapClient();
				apiClient.execute(apiRequest);
				// The reply is examined here only when handleResponseError returns false.
				if (!handleResponseError(apiRequest)) {
					// ResponseCode "000" takes the result path; any other code shows the reply
					// through showTransactionResult.
					if (apiRequest.getValue("ResponseCode").equals("000")) {
						AppUtils.dismissDialog();
						String resultCount = apiRequest.getValue("ResultCount");
						AppUtils.logDebug("ResultCount = " + resultCount);
						// A missing ResultCount counts as having results; the exact string "0", or
						// no rows at all, leads to the no-data dialog.
						if ((resultCount == null || !resultCount.equals("0"))
								&& !apiRequest.getTransactionMsgs().isEmpty()) {
							data.traceNumber = apiRequest.getValue("TransactionID");
							data.authCode = apiRequest.getValue("TokenID");
							data.referenceNumber = apiRequest.getValue("ReaderSN");

							List<Map<String, String>> msgs = apiRequest.getTransactionMsgs();
							// After the loop, lastTxn holds the last row of the reply; showResult
							// reads it for "lasttxn".
							for (Map<String, String> map : msgs) {
								AppUtils.logDebug(map);
								lastTxn = map;
							}
							// detailRows gets the full row list, which showResult passes to
							// listeners with code 4.
							data.detailRows = apiRequest.getTransactionMsgs();
							showResult();
						} else {
							if (AppUtils.isApiMode()) {
								// In API mode, OK ends the activity with RESULT_OK and a single
								// msg entry; otherwise the dialog only informs the user.
								AppUtils.showMessageDialog("查無資料", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppUtils.logDebug("finish");
                                        AppMain.getCurrentDialog().dismiss();
                                        List<String[]> data = new ArrayList<String[]>();
                                        data.add(new String[] {"msg", "查無資料"});
                                        AppUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
                                    }});
							} else {
								AppUtils.showMessageDialog("查無資料");
							}
						}

					} else {
						// Listeners get code 2 with data once the user closes the reply dialog.
						AppUtils.showTransactionResult(apiRequest, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppUtils.dismissDialog();
								ActivityEventBus.getInstance().notifyListeners(screenId, UnclosedTxnQueryFragment.class, 2, data);
							}
						});
					}
				}
			}

			@Override
			public void run() {
				// Session is fetched before connecting; queryTransactions renews it and builds the message from it.
				apiSession = KeyExchangeManager.getInstance();

				// Starts connecting the reader; the loop below polls until it connects.
				AppUtils.connectDevice();

				// wait up to three seconds for the card reader to connect
				int retries = 0;
				// Checks at most four times, with a one-second sleep between checks, so it gives
				// up after about three seconds: retries goes 0, 1, 2, 3, and the fourth failed
				// check breaks. An interrupted sleep is logged and still counts as a retry.
				while (!DeviceManager.getExisting().isConnected()) {
					if (retries >= 3) break;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						AppUtils.logDebug(e);
					}
                    retries += 1;
				}

				// In API mode a missing reader ends the activity with
				// RESULT_CANCELED; otherwise only a dialog is shown.
				if (AppUtils.isApiMode()) {
					if (DeviceManager.getExisting().isConnected()) {
						queryTransactions();

					} else {
						List<String[]> data = new ArrayList<String[]>();
						data.add(new String[] {"msg", "請檢查讀卡機"});
						AppUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, data);
					}
				} else {
					if (DeviceManager.getExisting().isConnected()) {
						queryTransactions();

					} else {
						AppUtils.showMessageDialog("請檢查讀卡機");
					}
				}
			}

		}).start();
	}

	/**
	 * For "lasttxn" in API mode, returns the last row's fields to the caller through
	 * finishWithResult; otherwise passes the receipt to listeners with code 4.
	 */
	private void showResult() {
		AppUtils.dismissDialog();
		if (AppUtils.isApiMode() && AppUtils.getIntentAction().equals("lasttxn")) {
			AppUtils.logDebug("SendTime = " + apiRequest.getValue("SendTime"));
			List<String[]> data = new ArrayList<String[]>();
			// An empty msg marks success here, unlike the no-data message sent on the other path.
			data.add(new String[] {"msg", ""});
			data.add(new String[] {"MerchantNo", PrefStore.getPref(PrefStore.PrefKey.MerchantNo, "")});
			data.add(new String[] {"tokenId", PrefStore.getPref(PrefStore.PrefKey.TokenID, "")});
			// tdate comes from apiRequest's SendTime value, not from the row.
			data.add(new String[] {"tdate", apiRequest.getValue("SendTime")});
			// The remaining fields come from lastTxn; a key missing from that row is passed as
			// null.
			data.add(new String[] {"ApproveCode", lastTxn.get("ApproveCode")});
			data.add(new String[] {"batchNo", lastTxn.get("batchNo")});
			data.add(new String[] {"TransactionType", lastTxn.get("TransactionType")});
			data.add(new String[] {"AmtTransaction", lastTxn.get("AmtTransaction")});
			data.add(new String[] {"CardType", lastTxn.get("CardType")});
			data.add(new String[] {"TransactionMode", lastTxn.get("TransactionMode")});
			data.add(new String[] {"TerminalID", lastTxn.get("TerminalID")});
			data.add(new String[] {"TransactionDateTime", lastTxn.get("TransactionDateTime")});
			data.add(new String[] {"MaskPAN", lastTxn.get("MaskPAN")});

			AppUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
		} else {
			ActivityEventBus.getInstance().notifyListeners(screenId, UnclosedTxnQueryFragment.class, 4, data);
		}
	}

	@Override
	public void goBack() {
		AppUtils.logDebug("onBackPressed");
		// Code 1 sends back the current receipt, which holds reply fields only after a successful
		// query.
		ActivityEventBus.getInstance().notifyListeners(screenId, UnclosedTxnQueryFragment.class, 1, data);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any button is handled.
		AppUtils.hideKeyboard();

		switch (v.getId()) {
			case R.id.btn_query:
				sendQuery();
				break;

			case R.id.img_menu:
				ActivityEventBus.getInstance().notifyListeners(screenId, UnclosedTxnQueryFragment.class, 3, null);
				break;

			case R.id.txt_st_date:
				// Both date views open the same picker; selectedDateView records which one txt_ok
				// will set.
				dateLayout.setVisibility(View.VISIBLE);
				selectedDateView = startDateView;
				break;

			case R.id.txt_end_date:
				dateLayout.setVisibility(View.VISIBLE);
				selectedDateView = endDateView;
				break;

			case R.id.txt_ok:
				dateLayout.setVisibility(View.INVISIBLE);
				applySelectedDate();
				break;

			case R.id.txt_cancel:
				// Cancel hides the picker and leaves both dates unchanged.
				dateLayout.setVisibility(View.INVISIBLE);
				break;

		}
	}

	/**
	 * Writes the picked date into selectedDateView, then moves the other date so the end falls 0
	 * to 7 days after the start. selectedDateView must be set beforehand, which only the two
	 * date-view clicks do.
	 */
	private void applySelectedDate() {
		int year = datePicker.getYear();
		// DatePicker months are zero-based, as Calendar.set expects.
		int month = datePicker.getMonth();
		int day = datePicker.getDayOfMonth();
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the time fields, so the picked date is at midnight and the gap below is
		// measured from midnight.
		calendar.clear();
		calendar.set(year, month, day);
		selectedDateView.setText(AppUtils.dateFormat.format(calendar.getTime()).toString());

		if (selectedDateView.equals(startDateView)) {
			Date endDate = AppUtils.parseDate(AppUtils.dateFormat, endDateView.getText().toString());
			Calendar endCalendar = Calendar.getInstance();
			endCalendar.setTime(endDate);

			long diff = endCalendar.getTime().getTime() - calendar.getTime().getTime();

			// convert to days
			long day2 = diff / (1000 * 60 * 60 * 24);
			AppUtils.logDebug("day = " + day2);

			// Integer division truncates toward zero, so 36 hours counts as 1 day, and an end less
			// than a day before the start counts as 0 and is kept. An end more than 7 days after
			// the new start moves to start plus 7; for example, a start on day 1 and an end on day
			// 20 give 19, and the end becomes day 8. An end before the start is set equal to the
			// start.
			if (day2 > 7) {
				calendar.add(Calendar.DATE, 7);
				endDateView.setText(AppUtils.formatDate(AppUtils.dateFormat, calendar.getTimeInMillis()));
			} else if (day2 >= 0) {
				// range already valid
			} else {
				endDateView.setText(AppUtils.formatDate(AppUtils.dateFormat, calendar.getTimeInMillis()));
			}
		} else {
			Date startDate = AppUtils.parseDate(AppUtils.dateFormat, startDateView.getText().toString());
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(startDate);

			long diff = calendar.getTime().getTime() - startCalendar.getTime().getTime();

			// convert to days
			long day2 = diff / (1000 * 60 * 60 * 24);
			AppUtils.logDebug("day = " + day2);

			// Mirror of the start case: a start more than 7 days before the new end moves to end
			// minus 7, and a start after the end is set equal to the end.
			if (day2 > 7) {
				calendar.add(Calendar.DATE, -7);
				startDateView.setText(AppUtils.formatDate(AppUtils.dateFormat, calendar.getTimeInMillis()));
			} else if (day2 >= 0) {
				// range already valid
			} else {
				startDateView.setText(AppUtils.formatDate(AppUtils.dateFormat, calendar.getTimeInMillis()));
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
