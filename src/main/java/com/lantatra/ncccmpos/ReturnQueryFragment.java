/*
 * Screen for finding earlier transactions to return. The user picks a start and end date and
 * enters an amount or the last four card digits. A worker thread then connects the card reader,
 * runs runSyncTask, and sends an OP_FIND_U026 query through SoapClient. Outcomes go out through
 * ActivityEventBus as event codes: 1 for back, 2 after the error dialog, 3 for the menu and 4 with
 * results. In API mode they go instead to the calling app as activity results. Also in API mode,
 * the intent's amount and cardno extras prefill the form and a simulated click starts the query.
 */
package com.lantatra.ncccmpos;

import android.content.Intent;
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
import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.ExtendedTransactionRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReturnQueryFragment extends BaseFragment<ExtendedTransactionRecord> implements View.OnClickListener {
    private View rootView = null;
    private View dateSelectLayout;
    private DatePicker datePicker;
    private TextView stDateView;
    private TextView endDateView;
    private TextView selectedDateView;
    private EditText amountEdit;
    private EditText cardNoEdit;
    /**
     * Each query replaces this request; its response values are read from it right after execute
     * returns.
     */
    MposMessage queryRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.return_query, container, false);

        dateSelectLayout = rootView.findViewById(R.id.lay_query_date);
        // The picker panel stays hidden until a date field is tapped.
        dateSelectLayout.setVisibility(View.INVISIBLE);
        datePicker = (DatePicker) rootView.findViewById(R.id.date_picker);
        stDateView = (TextView) rootView.findViewById(R.id.txt_st_date);
        stDateView.setOnClickListener(this);
        endDateView = (TextView) rootView.findViewById(R.id.txt_end_date);
        endDateView.setOnClickListener(this);
        initDatePicker(datePicker, stDateView, endDateView);
        rootView.findViewById(R.id.txt_ok).setOnClickListener(this);
        rootView.findViewById(R.id.txt_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_query).setOnClickListener(this);
        rootView.findViewById(R.id.img_menu).setOnClickListener(this);

        amountEdit = (EditText) rootView.findViewById(R.id.edit_amt);
        Helper.addThousandsSeparator(amountEdit);
        cardNoEdit = (EditText) rootView.findViewById(R.id.edit_last_4_card_number);

        // Must come after amountEdit, cardNoEdit and the query button are set up, since it writes
        // into them and clicks the button.
        prefillFromIntent();

        Helper.disableTextSelectionMenu(amountEdit);
        amountEdit.setLongClickable(false);
        Helper.disableTextSelectionMenu(cardNoEdit);
        cardNoEdit.setLongClickable(false);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void prefillFromIntent() {
        // data starts empty each time the view is created, and goBack sends it even if no query
        // has succeeded.
        data = new ExtendedTransactionRecord();

        if (Helper.isApiMode()) {
            Intent intent = getActivity().getIntent();

            String amount = intent.getStringExtra("amount");
            amountEdit.setText(amount);

            String cardLast4 = intent.getStringExtra("cardno");
            cardNoEdit.setText(cardLast4);
            // performClick runs onClick's btn_query case, so input from API callers passes the
            // same amount and card-digit check.
            rootView.findViewById(R.id.btn_query).performClick();
        }
    }

    @Override
    public void goBack() {
        Helper.logDebug("onBackPressed");

        // Event code 1 carries the current data to listeners.
        ActivityEventBus.getInstance().notifyListeners(screenId, ReturnQueryFragment.class, 1, data); // Event bubble
    }

    /**
     * Runs on the worker thread started by startQueryThread, after the reader is connected and
     * runSyncTask has succeeded.
     */
    protected void queryTransactions() {
        // connect and transmit
        queryRequest = new MposMessage(KeyExchangeManager.getInstance());
        queryRequest.addField("TransactionCode", "OP_FIND_U026");
        queryRequest.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
        queryRequest.addField("SendTime", Helper.currentTimestamp());
        queryRequest.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
        queryRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
        queryRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
        // API mode asks for "close" only; the interactive screen asks for "voidAndClose".
        queryRequest.addField("ListTxn", Helper.isApiMode() ? "close" : "voidAndClose");
        // Slashes are stripped from the displayed dates, so the request carries digits only.
        queryRequest.addField("txnSDate", stDateView.getText().toString().replaceAll("/", ""));
        queryRequest.addField("txnEDate", endDateView.getText().toString().replaceAll("/", ""));

        // Separators added by addThousandsSeparator are removed. An empty amount or empty card
        // digits are left out of the request entirely.
        String amount = amountEdit.getText().toString().replaceAll(",", "");
        if (!amount.isEmpty()) {
            queryRequest.addField("amt", amount);
        }

        String last4CardNo = cardNoEdit.getText().toString();
        if (!last4CardNo.isEmpty()) {
            queryRequest.addField("last4CardNo", last4CardNo);
        }

        SoapClient client = new SoapClient();
        client.execute(queryRequest);

        // The response code is inspected only when handleResponseError returns false.
        if (!handleResponseError(queryRequest)) {
            String responseCode = queryRequest.getValue("ResponseCode");

            // "000" is the success code; any other code takes the error branch further down.
            if (responseCode.equals("000")) {
                Helper.dismissDialog();

                // check data available
                String resultCountStr = queryRequest.getValue("ResultCount");

                Helper.logDebug("ResultCount = " + resultCountStr);
                // Only a ResultCount of exactly "0" means no matches; a missing count takes the
                // results path.
                if (resultCountStr != null && resultCountStr.equals("0")) {
                    if (Helper.isApiMode()) {
                        List<String[]> results = new ArrayList<String[]>();
                        // API callers get this message, plus the request's SendTime as tdate when
                        // it is non-empty, with RESULT_CANCELED.
                        results.add(new String[]{"msg", "查無資料"});

                        if (queryRequest.getValue("SendTime") != null && !queryRequest.getValue("SendTime").isEmpty()) {
                            results.add(new String[]{"tdate", queryRequest.getValue("SendTime")});
                        }

                        Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, results);
                    } else {
                        Helper.showMessageDialog("查無資料");
                    }
                } else {
                    // data takes these three response values as named here, then the list of
                    // per-transaction maps, before event 4 is raised.
                    data.cardNumber = queryRequest.getValue("TransactionID");
                    data.transactionTime = queryRequest.getValue("TokenID");
                    data.responseCode = queryRequest.getValue("ReaderSN");

                    // log every returned transaction
                    for (Map<String, String> txn : queryRequest.getTransactionMsgs()) {
                        Helper.logDebug(txn);
                    }

                    data.detailRows = queryRequest.getTransactionMsgs();

                    openResultScreen();
                }
            } else {
                // For a non-success code, API mode returns the built error message and the send
                // time with RESULT_CANCELED and finishes the activity. Interactive mode shows a
                // result dialog whose button raises event 2.
                if (Helper.isApiMode()) {
                    Intent intent = new Intent();
                    intent.putExtra("msg", Helper.buildErrorMessage(queryRequest));
                    intent.putExtra("tdate", queryRequest.getValue("SendTime"));

                    getActivity().setResult(Activity.RESULT_CANCELED, intent);
                    getActivity().finish();
                } else {
                    Helper.showTransactionResult(queryRequest, new View.OnClickListener[]{new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Helper.dismissDialog();

                            ActivityEventBus.getInstance().notifyListeners(screenId, ReturnQueryFragment.class, 2, data); // Event bubble
                        }
                    }});
                }
            }
        }
    }

    /**
     * The progress dialog is shown before the thread starts, and the reader check, sync and query
     * all run off the UI thread.
     */
    private void startQueryThread() {
        Helper.logDebug("queryReturn");
        Helper.showProgressDialog(getString(R.string.str_querying));

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Helper.connectDevice();

                // wait up to three seconds for the reader to connect
                for (int tryCount = 0; !DeviceManager.getExisting().isConnected() && tryCount < 3; tryCount++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Helper.logDebug(e);
                        return;
                    }
                }

                // A reader that is still not connected ends the flow: API callers get
                // RESULT_CANCELED with the reader message, and the interactive screen shows a
                // dialog.
                if (Helper.isApiMode()) {
                    if (!DeviceManager.getExisting().isConnected()) {
                        List<String[]> results = new ArrayList<String[]>();
                        results.add(new String[]{"msg", "請檢查讀卡機"});
                        Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, results);

                        return;
                    }
                } else {
                    if (!DeviceManager.getExisting().isConnected()) {
                        Helper.showMessageDialog("請檢查讀卡機");

                        return;
                    }
                }

                // The interrupt checks keep a cancelled worker from querying or showing UI.
                if (runSyncTask()) {
                    if (Thread.currentThread().isInterrupted()) return;
                    queryTransactions();
                } else {
                    if (Thread.currentThread().isInterrupted()) return;
                    Helper.showMessageDialog(getString(R.string.str_auth_fail));
                }
            }
        });
        worker.start();
    }

    // Event bubbling
    private void openResultScreen() {
        // The progress dialog is closed before event 4 hands data to the listeners.
        Helper.dismissDialog();
        ActivityEventBus.getInstance().notifyListeners(screenId, ReturnQueryFragment.class, 4, data); // Event bubble
    }

    /**
     * Writes the picked date into the field that opened the picker, then keeps the range at most
     * seven days and in order. For example, with the start on the 1st and an end picked on the
     * 10th, the gap is 9 days, so the start moves to the 3rd. An end picked before the start sets
     * the start equal to it. Picking a start works the same way in mirror image.
     */
    private void applySelectedDate() {
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int day = datePicker.getDayOfMonth();

        Calendar calendar = Calendar.getInstance();//获取一个日历实例
        // clear() removes the time of day, so the picked date sits at midnight and differences
        // count whole days.
        calendar.clear();
        calendar.set(year, month, day);

        selectedDateView.setText(Helper.dateFormat.format(calendar.getTime()).toString());

        // View equality here is identity, so this branch runs when the end field opened the
        // picker.
        if (!selectedDateView.equals(stDateView)) {
            // check st date
            Date selectedDate = Helper.parseDate(Helper.dateFormat, stDateView.getText().toString());
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(selectedDate);

            Date a = calendar.getTime();
            Date b = calendar2.getTime();

            long diff = a.getTime() - b.getTime();
            // Integer division truncates toward zero, giving whole days.
            long day1 = diff/(24 * 60 * 60 * 1000);

            // 等于两个日期相差的天数
            Helper.logDebug("day = " + day1);

            if (day1 > 7) {
                calendar.add(Calendar.DAY_OF_MONTH, -7);
            } else if (day1 >= 0) {
                // A gap of 0 to 7 days needs no change.
                return;
            }

            stDateView.setText(Helper.formatDate(Helper.dateFormat, calendar.getTimeInMillis()));

        } else {
            // check end date
            Date selectedDate = Helper.parseDate(Helper.dateFormat, endDateView.getText().toString());

            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(selectedDate);

            Date a = calendar2.getTime();
            Date b = calendar.getTime();

            long diff = a.getTime() - b.getTime();
            long day1 = diff/(24 * 60 * 60 * 1000);

            // 等于两个日期相差的天数
            Helper.logDebug("day = " + day1);

            if (day1 > 7) {
                calendar.add(Calendar.DAY_OF_MONTH, 7);
            } else if (day1 >= 0) {
                // A gap of 0 to 7 days needs no change.
                return;
            }

            endDateView.setText(Helper.formatDate(Helper.dateFormat, calendar.getTimeInMillis()));
        }
    }

    // Observer pattern - Event driven
    @Override
    public void onClick(View v) {
        // Each click hides the keyboard first.
        Helper.hideKeyboard();
        switch (v.getId()) {

            case R.id.txt_st_date:
                Helper.initDatePicker(datePicker, stDateView.getText().toString(), this);
                dateSelectLayout.setVisibility(View.VISIBLE);

                // Remembers which field the picker is editing; applySelectedDate reads it when OK
                // is tapped.
                selectedDateView = stDateView;
                break;

            case R.id.txt_end_date:
                Helper.initDatePicker(datePicker, endDateView.getText().toString(), this);
                dateSelectLayout.setVisibility(View.VISIBLE);

                selectedDateView = endDateView;
                break;

            case R.id.txt_ok: {
                dateSelectLayout.setVisibility(View.INVISIBLE);
                applySelectedDate();
            }
            break;

            case R.id.txt_cancel: {
                dateSelectLayout.setVisibility(View.INVISIBLE);
            }
            break;

            case R.id.img_menu: {
                // Event code 3 carries no data.
                ActivityEventBus.getInstance().notifyListeners(screenId, ReturnQueryFragment.class, 3, null); // Event bubble
            }
            break;

            case R.id.btn_query:
                // A query needs a nonzero parsed amount or exactly four card characters. For
                // example, three digits with an empty amount are rejected, and the query thread
                // does not start.
                int amount = Helper.parseIntSafe(amountEdit.getText().toString().replaceAll(",", ""));
                String last4 = cardNoEdit.getText().toString();
                if (amount == 0 && last4.length() != 4) {
                    Helper.showMessageDialog("請填選 卡片末四碼 或 原交易金額");

                    return;
                }

                startQueryThread();
                break;
        }
    }
}
