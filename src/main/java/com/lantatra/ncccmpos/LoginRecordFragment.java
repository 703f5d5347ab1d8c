/*
 * Queries the server for login records from the last 30 days and shows them as a list. When the
 * view is created, onViewCreated makes a fresh record and calls requestLoginRecords. That method
 * runs runSyncTask on a new thread and, only if it succeeds, fetchLoginRecords. fetchLoginRecords
 * builds an OP_FIND_U026 message, executes it through SoapClient and reads the reply back from the
 * same message object. Each returned detail map becomes one adapter row. The records list is the
 * adapter's data, so rows are appended to it only on the UI thread. Back navigation is never done
 * here; goBack and the back image only post events to ActivityEventBus.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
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
import com.lantatra.ncccmpos.model.ExtendedTransactionRecord;
import com.lantatra.ncccmpos.model.TransactionRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the login records of the last 30 days.
 */

public class LoginRecordFragment extends BaseFragment<TransactionRecord> implements View.OnClickListener, AdapterView.OnItemClickListener {
    private View rootView = null;
    /**
     * Built by fetchLoginRecords; after execute, getValue reads the reply fields from this same
     * object.
     */
    MposMessage request;
    /**
     * Set by initRecord, which onViewCreated calls before the query starts, so fetchLoginRecords
     * can write the reply header and detail rows into it.
     */
    TransactionRecord record;

    private ListView listView;

    private SimpleAdapter adapter;

    /**
     * These keys are the SimpleAdapter's from-names and must stay in the same order as the view
     * ids given in onCreateView.
     */
    private String loginTimeKey = "tv_login_time";
    private String loginIpKey = "tv_login_ip";
    private String okStatusKey = "base_item_txt_status_ok";
    private String noStatusKey = "base_item_txt_status_no";

    /**
     * Starts empty, so the list shows nothing until the reply arrives.
     */
    List<Map<String, String>> records = new ArrayList<Map<String, String>>();


    public LoginRecordFragment() {
    }
    private void initRecord() {
        record = new ExtendedTransactionRecord();
    }


    /**
     * The progress dialog is shown on the calling thread first. The authorization check and the
     * query both run on a new thread, which keeps the network call off the UI thread.
     */
    private void requestLoginRecords() {
        Helper.logDebug("sendLoginRecordQuery");

        Helper.showProgressDialog(getString(R.string.str_Login_record_query));

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (runSyncTask()) {
                    fetchLoginRecords();
                } else {
                    Helper.showMessageDialog("授權失敗");
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.login_record_query_list_frag, container, false);
        rootView.findViewById(R.id.img_back).setOnClickListener(this);
        listView = rootView.findViewById(R.id.list_login_record);
        listView.setOnItemClickListener(this);

        // SimpleAdapter pairs from-names with view ids by position. Each row sets only one of the
        // two status keys, and SimpleAdapter shows the missing one as empty text, so only one
        // status view shows text.
        adapter = new SimpleAdapter(getActivity(), records, R.layout.view_login_record_item, new String[] {loginTimeKey, loginIpKey, okStatusKey, noStatusKey}, new int[] {
                R.id.tv_login_time,
                R.id.tv_login_ip,
                R.id.base_item_txt_status_ok,
                R.id.base_item_txt_status_no});

        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initRecord must run first because fetchLoginRecords writes into record. The query is
        // sent again each time the view is created.
        initRecord();
        requestLoginRecords();
    }

    @Override
    public void goBack() {
        Helper.logDebug("onBackPressed");
        // Posts event code 1 with data to listeners registered for CancelQueryFragment.
        ActivityEventBus.getInstance().notifyListeners(screenId, CancelQueryFragment.class, 1, data);

    }

    /**
     * Runs on the worker thread started by requestLoginRecords. When handleResponseError returns
     * true, this method stops there and changes neither the dialog nor the list.
     */
    protected void fetchLoginRecords() {
        request = new MposMessage(KeyExchangeManager.getInstance());
        request.addField("TransactionCode", "OP_FIND_U026");
        request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
        request.addField("SendTime", Helper.currentTimestamp());
        request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
        request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
        request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);

        // ListTxn: query type, here the login records
        request.addField("ListTxn", "loginRecord");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        Calendar endCalendar = Calendar.getInstance();
        Calendar startCalendar = Calendar.getInstance();
        // Calendar carries subtraction into earlier months and years, so the start is always 30
        // days before now, whatever the current day of the month.
        startCalendar.add(Calendar.DAY_OF_MONTH, -30);
        String txnSDate = Helper.formatDate(dateFormat, startCalendar.getTimeInMillis());
        // Removing the slashes turns the yyyy/MM/dd text into eight digits, yyyyMMdd.
        request.addField("txnSDate", txnSDate.replaceAll("/", ""));

        String txnEDate = Helper.formatDate(dateFormat, endCalendar.getTimeInMillis());
        request.addField("txnEDate", txnEDate.replaceAll("/", ""));

        SoapClient connection = new SoapClient();
        connection.execute(request);

        if (!handleResponseError(request)) {
            String responseCode = request.getValue("ResponseCode");
            // "000" is the only code handled as success. Every other code goes to the error branch
            // below.
            if (responseCode.equals("000")) {
                Helper.dismissDialog();
                String resultCount = request.getValue("ResultCount");
                Helper.logDebug("ResultCount = " + resultCount);
                // A missing ResultCount is treated as having rows; only the exact string "0"
                // counts as empty.
                if (resultCount == null || !resultCount.equals("0")) {
                    // Copies reply header values onto record, field by field, as the code lists
                    // them.
                    record.cardNumber = request.getValue("TransactionID");
                    record.transactionTime = request.getValue("TokenID");
                    record.responseCode = request.getValue("ReaderSN");
                    for (Map<String, String> each : request.getTransactionMsgs()) {
                        Helper.logDebug(each);
                    }
                    record.detailRows = request.getTransactionMsgs();

                    // Rows are built in a local list on the worker thread and handed to the UI
                    // thread only when complete.
                    final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                    for(Map<String, String> each :record.detailRows) {
                        Map<String, String> item = new HashMap<>();
                        String accessIp =  each.get("AccessIp");
                        String transactionTime = each.get("TransactionDateTime");
                        String status = each.get("Result");
                        item.put(loginTimeKey, transactionTime);
                        item.put(loginIpKey, accessIp);
                        // If Result contains the fixed marker text, the value goes under
                        // okStatusKey and fills base_item_txt_status_ok. Any other value goes
                        // under noStatusKey and fills the other status view.
                        item.put(status.contains("成功") ? okStatusKey : noStatusKey, status);
                        rows.add(item);
                    }

                    // records is the adapter's backing list, so it is changed on the UI thread
                    // together with the refresh.
                    getActivity().runOnUiThread(() -> {
                        // Rows are appended, not replaced. notifyDataSetChanged must follow in the
                        // same UI-thread task so the adapter sees the new size.
                        records.addAll(rows);
                        adapter.notifyDataSetChanged();
                    });
                } else {

                    // In API mode the outcome goes back through finishWithResult
                    // as msg/tdate pairs instead of a dialog.
                    if(Helper.isApiMode()) {
                        // tdate is the SendTime value read back from the message after execute.
                        List<String []> data = new ArrayList<>();
                        data.add(new String [] { "msg", "查無資料" });
                        data.add(new String [] { "tdate", request.getValue("SendTime") });
                        Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, data);
                    } else {
                        Helper.showMessageDialog("查無資料");
                    }
                }
            } else {
                // Non-000 reply: in API mode it ends with RESULT_CANCELED and a message built from
                // the reply. Otherwise it shows the transaction result with one button that
                // dismisses the dialog and posts event code 2.
                if(Helper.isApiMode()) {
                    List<String []> data = new ArrayList<>();
                    data.add(new String [] { "msg", Helper.buildErrorMessage(request) });
                    data.add(new String [] { "tdate", request.getValue("SendTime") });
                    Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, data);
                } else {

                    Helper.showTransactionResult(request,new View.OnClickListener[] {
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Helper.dismissDialog();
                                    ActivityEventBus.getInstance().notifyListeners(screenId,CancelQueryFragment.class, 2, data);
                                }
                            }
                    });

                }
            }
        }
    }



    @Override
    public void onClick(View v) {
        Helper.hideKeyboard();

        int vId = v.getId();
        if (vId == R.id.img_back) {
            // The back image posts event code 3 to ReturnQueryFragment listeners, a different
            // target from goBack.
            ActivityEventBus.getInstance().notifyListeners(screenId,ReturnQueryFragment.class, 3, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Row taps are accepted and ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

}
