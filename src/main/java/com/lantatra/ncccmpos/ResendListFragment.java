/*
 * Lists the transactions already held in data.slipRows and fetches the details of one the user
 * taps. onCreateView builds the adapter and fills it at once from data.slipRows. onItemClick
 * stores the tapped row in data.slipFields and calls findTransaction. findTransaction sends an
 * OP_FIND_U027 message on a new thread and copies the reply values onto data. On success,
 * navigateToResult posts data with event code 4; any other response code shows a result dialog.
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
import com.lantatra.ncccmpos.model.TransactionSlip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the transactions found for resending; tapping one looks up its details.
 */

public class ResendListFragment extends BaseFragment<TransactionSlip> implements View.OnClickListener, AdapterView.OnItemClickListener {
    private View rootView = null;
    MposMessage request;

    private ListView listView;

    private SimpleAdapter adapter;
    /**
     * The adapter's backing list, with one map per slip row. Keys are BaseItemField names. Values
     * are Objects because a row can hold both text and a drawable resource id.
     */
    List<Map<String, Object>> transactions = new ArrayList<>();

    public ResendListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.resend_list, container, false);
        rootView.findViewById(R.id.img_back).setOnClickListener(this);
        listView = rootView.findViewById(R.id.list_cancel_title);
        listView.setOnItemClickListener(this);

        // itemFieldNames and itemViewIds come from the base class and must line up pair by pair.
        adapter = new SimpleAdapter(getActivity(), transactions, R.layout.base_title_list_item, itemFieldNames(), itemViewIds());
        listView.setAdapter(adapter);

        // This must come after the adapter is created, because fillTransactionList calls
        // adapter.notifyDataSetChanged.
        fillTransactionList();

        return rootView;
    }

    @Override
    public void goBack() {
        Helper.logDebug("onBackPressed");
        // Posts event code 1 with data to ResendListFragment listeners.
        ActivityEventBus.getInstance().notifyListeners(screenId, ResendListFragment.class, 1, data);
    }

    /**
     * Needs data.slipFields to hold the selected row, which onItemClick sets before calling it.
     */
    protected void findTransaction() {
        Helper.showProgressDialog(getString(R.string.str_querying));
        new Thread(new Runnable() {
            @Override
            public void run() {
                request = new MposMessage(KeyExchangeManager.getInstance());
                request.addField("TransactionCode", "OP_FIND_U027");
                request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
                request.addField("SendTime", Helper.currentTimestamp());
                request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
                request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
                request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);

                // TransactionID carries data.transactionType. The chosen row's own ID goes in
                // FindTxn@TransactionID.
                request.addField("TransactionID", data.transactionType);
                request.addField("FindTxn@TransactionID", data.slipFields.get("TransactionID"));

                SoapClient connection = new SoapClient();
                connection.execute(request);

                if (!handleResponseError(request)) {
                    String responseCode = request.getValue("ResponseCode");
                    if (responseCode.equals("000")) {
                        // Copies reply values onto data fields in the order written. Fields
                        // assigned twice keep the later value.
                        data.cardType = request.getValue("TransactionID");
                        data.cardNumberMasked= request.getValue("AmtTransaction");
                        data.expiryDate  = request.getValue("ApproveCode");
                        data.issuerCode  = request.getValue("AuthResponseCode");

                        //HappyGo Schemes have no CardType value
                        String cardType = data.slipFields.get("CardType");

                        // CardType is read from the selected slip row, not from the reply. Any
                        // value other than empty becomes the card brand unchanged.
                        if(cardType.isEmpty()) {
                            //it must be HappyGo Schemes
                            data.setCardBrand("HappyGo");
                        } else {
                            data.setCardBrand(data.slipFields.get("CardType"));

                        }
                        data.acquirerCode = request.getValue("HostName");
                        data.responseMessage=data.slipFields.get("MaskPAN");
                        data.settleDate = request.getValue("RefundBalance");
                        data.bankCode= request.getValue("Remark");
                        data.productName =request.getValue("RequiredSign");
                        data.receiptText = request.getValue("RRN");
                        data.terminalSerial = request.getValue("TerminalID");
                        data.memoText = request.getValue("TransactionDateTime");

                        data.signatureData = request.getValue("TransactionMode");

                        data.setStatus(request.getValue("TransactionStatus"));
                        data.responseCode = request.getValue("TransactionType");

                        data.footerText = request.getValue("INVNO");
                        data.hint = request.getValue("DownPayment");
                        data.note =  request.getValue("InstallmetPayment");
                        data.statusLabel= request.getValue("InstallmetPeriod");

                        data.setStatus(request.getValue("TransactionStatus"));

                        data.footerText = request.getValue("INVNO");

                        data.merchantName =request.getValue("AdditionalAmt");
                        data.terminalNo = request.getValue("TotalAmt");
                        data.batchNo = request.getValue("PointOfRedemption");
                        data.voucherNo = request.getValue("PaidCreditAmt");
                        data.authNo = request.getValue("PointOfBalance");

                        // Only the success path goes on; it dismisses the progress dialog and
                        // posts data.
                        navigateToResult();
                    } else {
                        // Non-000 reply: the result dialog's single button dismisses it and posts
                        // event code 2.
                        Helper.showTransactionResult(request, new View.OnClickListener[] {
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Helper.dismissDialog();
                                        ActivityEventBus.getInstance().notifyListeners(screenId,ResendListFragment.class, 2, data);
                                    }
                                },
                        });


                    }
                }
            }
        }).start();
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        Helper.hideKeyboard();

        int vId = v.getId();
        if (vId == R.id.img_back ) {
            ActivityEventBus.getInstance().notifyListeners(screenId, ResendListFragment.class, 3, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position can index slipRows directly because fillTransactionList built exactly one
        // adapter row per slip row, in the same order.
        data.slipFields = data.slipRows.get(position);
        findTransaction();
    }

    /**
     * Called from the worker thread. It dismisses the progress dialog and then posts data with
     * event code 4.
     */
    private void navigateToResult() {
        Helper.dismissDialog();
        ActivityEventBus.getInstance().notifyListeners(screenId, ResendListFragment.class, 4, data);
    }

    /**
     * Builds one adapter row per slip row. Rows flagged by isHappyGoRow also get the HappyGo logo
     * and a point field.
     */
    private void fillTransactionList() {
        Helper.logDebug(data.slipRows);
        for (Map<String, String> slipRow : data.slipRows) {
            Map<String, Object> item = new HashMap<String, Object>();

            // HappyGo rows change the title format and also get the logo and a point value.
            boolean isHappyGo = Helper.isHappyGoRow(slipRow);
            String title = Helper.formatTwoLines(isHappyGo, slipRow.get("TransactionType"));

            if (isHappyGo) {
                item.put(BaseItemField.base_item_img_happygo.name(), R.drawable.logo_happygo);
                Helper.putFegPoint(BaseItemField.base_item_txt_hg_point.name(), item, BaseItemField.base_item_txt_hg_point.name(), slipRow);
            }

            item.put(BaseItemField.base_item_txt_type.name(), title);
            item.put(BaseItemField.base_txt_card_no.name(), slipRow.get("MaskPAN"));
            item.put(BaseItemField.base_txt_date.name(), Helper.formatTransactionDateTime(slipRow, Helper.dateTimeFormat));
            // The amount is passed through formatAmount and shown with the prefix "NT$ ".
            item.put(BaseItemField.base_item_txt_nt.name(), "NT$ " + Helper.formatAmount(slipRow.get("AmtTransaction")));
            transactions.add(item);
        }

        // A single refresh after all rows are added.
        adapter.notifyDataSetChanged();
    }

}
