/*
 * A query form for unclosed transactions to resend, limited to a date range and filtered by
 * amount, the last four card digits, or both. Tapping either date view opens a shared DatePicker
 * panel. OK writes the picked date into the view that was tapped, and applySelectedDate then moves
 * the other date so the range runs forward and spans at most seven days. The query button checks
 * the inputs; startQuery then runs runSyncTask and, if it succeeds, queryTransactions on a new
 * thread. On success the reply's header values and rows are stored in model, and model is posted
 * with event code 4.
 */
package com.lantatra.ncccmpos;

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
import com.lantatra.ncccmpos.model.TransactionSlip;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Query form for unclosed transactions to resend.
 */

public class ResendQueryFragment extends BaseFragment<TransactionSlip> implements View.OnClickListener {
    private View rootView = null;
    MposMessage request;
    /**
     * Created by initModel during onCreateView, filled by queryTransactions and posted by
     * navigateToResults and goBack.
     */
    TransactionSlip model;

    private View		datePickerLayout;
    private DatePicker datePicker;

    private TextView startDateView;
    private TextView endDateView;

    /**
     * Set only when the start or end date view is tapped, which is also the only code that makes
     * the picker panel visible. applySelectedDate writes the picked date into it.
     */
    private TextView selectedDateView;

    private EditText amountEdit;
    private EditText cardEdit;

    public ResendQueryFragment() {
    }

    private void initModel() {
        model = new TransactionSlip();
    }

    /**
     * The progress dialog is shown here; the authorization check and the query run on a new
     * thread.
     */
    private void startQuery() {
        Helper.logDebug("sendPayment");
        Helper.showProgressDialog(getString(R.string.str_querying));

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (runSyncTask()) {
                    queryTransactions();
                } else {
                    Helper.showMessageDialog("授權失敗");
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.resend_query, container, false);

        datePickerLayout = rootView.findViewById(R.id.lay_query_date);
        // The panel stays hidden until a date view is tapped.
        datePickerLayout.setVisibility(View.INVISIBLE);

        datePicker = rootView.findViewById(R.id.date_picker);

        startDateView = rootView.findViewById(R.id.txt_st_date);
        startDateView.setOnClickListener(this);
        endDateView = rootView.findViewById(R.id.txt_end_date);
        endDateView.setOnClickListener(this);
        initDatePicker(datePicker, startDateView, endDateView);

        rootView.findViewById(R.id.txt_ok).setOnClickListener(this);
        rootView.findViewById(R.id.txt_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_query).setOnClickListener(this);
        rootView.findViewById(R.id.img_menu).setOnClickListener(this);


        amountEdit = rootView.findViewById(R.id.edit_amt);
        // Thousands separators are added while typing, which is why commas are stripped before the
        // value is checked or sent.
        Helper.addThousandsSeparator(amountEdit);
        cardEdit  = rootView.findViewById(R.id.edit_last_4_card_number);

        initModel();
        // Long press and the text selection menu are turned off for both input fields.
        Helper.disableTextSelectionMenu(amountEdit);
        amountEdit.setLongClickable(false);

        Helper.disableTextSelectionMenu(cardEdit);
        cardEdit.setLongClickable(false);

        return rootView;
    }

    @Override
    public void goBack() {
        Helper.logDebug("onBackPressed");
        ActivityEventBus.getInstance().notifyListeners(screenId, ResendQueryFragment.class, 1, model);

    }


    /**
     * Runs on the worker thread. The dates are sent with every slash removed from the displayed
     * text.
     */
    protected void queryTransactions() {
        request = new MposMessage(KeyExchangeManager.getInstance());
        request.addField("TransactionCode", "OP_FIND_U026");
        request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
        request.addField("SendTime", Helper.currentTimestamp());
        request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
        request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
        request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);

        // ListTxn: query type, here the unclosed transactions
        request.addField("ListTxn", "unclose");

        request.addField("txnSDate", startDateView.getText().toString().replaceAll("/", ""));
        request.addField("txnEDate", endDateView.getText().toString().replaceAll("/", ""));

        // For example, "12,500" is sent as amt=12500. An empty amount leaves out the amt field
        // altogether.
        String strAmount = amountEdit.getText().toString().replaceAll(",","");
        if(strAmount.isEmpty() == false) {
            request.addField("amt", strAmount);
        }

        // The card digits are sent as typed, and only when the field is not empty.
        String last4CardNo = cardEdit.getText().toString();
        if(last4CardNo.isEmpty() == false) {
            request.addField("last4CardNo", last4CardNo);
        }

        SoapClient connection = new SoapClient();
        connection.execute(request);

        if (!handleResponseError(request)) {
            String responseCode = request.getValue("ResponseCode");
            if (responseCode.equals("000")) {
                Helper.dismissDialog();
                String resultCount = request.getValue("ResultCount");
                Helper.logDebug("ResultCount = " + resultCount);
                // A missing ResultCount counts as having rows; only "0" means no data.
                if (resultCount == null || !resultCount.equals("0")) {
                    model.transactionType = request.getValue("TransactionID");
                    model.transactionAmount = request.getValue("TokenID");
                    model.transactionTime = request.getValue("ReaderSN");
                    for (Map<String, String> each : request.getTransactionMsgs()) {
                        Helper.logDebug(each);
                    }
                    // The reply rows are stored in model before it is posted by navigateToResults.
                    model.slipRows = request.getTransactionMsgs();

                    navigateToResults();
                } else {
                     // The progress dialog was already dismissed above, so only the no-data
                     // message remains.
                     Helper.showMessageDialog(getString(R.string.str_query_no_data));
                }
            } else {

                Helper.showTransactionResult(request,new View.OnClickListener[] {
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Helper.dismissDialog();
                                // This posts event code 2 with the base-class field data, while
                                // goBack and navigateToResults post model.
                                ActivityEventBus.getInstance().notifyListeners(screenId,ResendQueryFragment.class, 2, data);
                            }
                        },
                });

            }
        }
    };

    private void navigateToResults() {
        Helper.dismissDialog();
        ActivityEventBus.getInstance().notifyListeners(screenId,ResendQueryFragment.class, 4, model);
    }


    /**
     * Writes the picked date into selectedDateView. c.clear followed by set gives midnight of the
     * picked day, so the millisecond difference divided by one day gives a whole number of days
     * between the two dates.
     */
    private void applySelectedDate() {
        int y = datePicker.getYear();
        int m = datePicker.getMonth();
        int d = datePicker.getDayOfMonth();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d);
        selectedDateView.setText(Helper.dateFormat.format(c.getTime()).toString());

        if(selectedDateView.equals(startDateView)) {
            Date date = Helper.parseDate(Helper.dateFormat, endDateView.getText().toString());
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(date);

            // 1000*60*60*24 is 86,400,000 ms per day, and integer division drops any remainder.
            // For example, a start picked 10 days before the end gives 10 > 7, so the end becomes
            // start plus 7. A start 3 days before the end leaves everything as is. A start after
            // the end gives a negative value, so the end is set equal to the new start.
            long day = (endCalendar.getTime().getTime() - c.getTime().getTime()) / (1000 * 60 * 60 * 24);
            Helper.logDebug("day = " + day);
            if (day > 7) {
                c.add(Calendar.DAY_OF_MONTH, 7);
            } else if (day >= 0) {
                return;
            }
            String date2 = Helper.formatDate(Helper.dateFormat, c.getTimeInMillis());
            endDateView.setText(date2);
        } else {

            Date date = Helper.parseDate(Helper.dateFormat, startDateView.getText().toString());
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(date);

            // This mirrors the start case. An end 9 days after the start moves the start to end
            // minus 7; an end before the start moves the start to the end.
            long day = (c.getTime().getTime() - startCalendar.getTime().getTime()) / (1000 * 60 * 60 * 24);
            Helper.logDebug("day = " + day);
            if (day > 7) {
                c.add(Calendar.DAY_OF_MONTH, -7);
            } else if (day >= 0) {
                return;
            }
            String date2 = Helper.formatDate(Helper.dateFormat, c.getTimeInMillis());
            startDateView.setText(date2);

        }
    }


    @Override
    public void onClick(View v) {
        Helper.hideKeyboard();

        int vId = v.getId();

        switch (vId) {
            case R.id.btn_query:
                // either the original amount or the last four card digits must be given
                if (Helper.parseInt(amountEdit.getText().toString().replaceAll(",", "")) == 0 && cardEdit.getText().toString().length() != 4) {
                    Helper.showMessageDialog("請填選 卡片末四碼 或 原交易金額");
                    break;
                }
                startQuery();
            break;
            case R.id.txt_st_date:
                datePickerLayout.setVisibility(View.VISIBLE);
                selectedDateView = startDateView;
            break;
            case R.id.txt_end_date:
                datePickerLayout.setVisibility(View.VISIBLE);
                selectedDateView = endDateView;
            break;

            case R.id.txt_ok:
                datePickerLayout.setVisibility(View.INVISIBLE);
                // The panel is hidden first, then the picked date is written and the range is
                // adjusted.
                applySelectedDate();
            break;
            case R.id.txt_cancel:
                datePickerLayout.setVisibility(View.INVISIBLE);
            break;

            case R.id.img_menu:
                // Posts event code 3 with no model.
                ActivityEventBus.getInstance().notifyListeners(screenId,ResendQueryFragment.class, 3, null);
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
