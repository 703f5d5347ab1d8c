/*
 * Lists the transaction detail rows held in the inherited data object and, when a row is tapped,
 * looks that transaction up on the server before moving on. onCreateView builds a SimpleAdapter
 * over resultItems, and fillList turns each row of data.detailRows into one item map. onItemClick
 * copies the tapped row into data.receiptFields and picks transType, sometimes after a
 * confirmation dialog. findTransaction then sends an OP_FIND_U027 request on a background thread
 * and copies the reply into data. The outcome and both back actions are reported through
 * ActivityEventBus under event codes 1 to 4 rather than by switching screens here.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RefundListFragment extends BaseFragment<ExtendedTransactionRecord> implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private View rootView = null;
    private ListView listView;
    private SimpleAdapter adapter;

    /**
     * Backing list handed to the SimpleAdapter by reference, so rows must be added to this same
     * list and followed by notifyDataSetChanged for the ListView to show them.
     */
    List<Map<String, Object>> resultItems = new ArrayList<Map<String, Object>>();

    /**
     * Built and read only inside the worker thread started by findTransaction; after
     * SoapClient.execute it also carries the reply values read with getValue.
     */
    MposMessage req;
    /**
     * Set on the UI thread in onItemClick or its confirm button, then read on the worker thread
     * and in navigateNext; the value "void" picks the larger field mapping and the
     * CancelListFragment route.
     */
    private String transType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.return_list, container, false);

        rootView.findViewById(R.id.img_back).setOnClickListener(this);

        // ListView
        listView = (ListView) rootView.findViewById(R.id.list_return_title);
        listView.setOnItemClickListener(this);

        // The adapter pairs each key from itemFieldNames with the view id at the same index in
        // itemViewIds, so every item map fillList builds is read through these two arrays.
        adapter = new SimpleAdapter(getActivity(), resultItems,
                R.layout.base_title_list_item, itemFieldNames(),
                itemViewIds());
        listView.setAdapter(adapter);

        rootView.findViewById(R.id.img_back).setOnClickListener(this);

        // Runs after the adapter exists because fillList ends by calling
        // adapter.notifyDataSetChanged.
        fillList();

        return rootView;
    }

    private void fillList() {
        Helper.logDebug(data.detailRows);
        // One list item is appended per detail row, in the same order, which is what lets
        // onItemClick use the clicked position as an index into data.detailRows.
        for (Map<String, String> mapRow : data.detailRows) {
            Map<String, Object> item = new HashMap<String, Object>();
            boolean isHappyGo = Helper.isHappyGoRow(mapRow);
            // set type
            String transType = mapRow.get("TransactionType");
            String typeTxt = Helper.formatTwoLines(isHappyGo, transType);
            // Any row whose type text contains "QR" sets data.confirmed to true; the flag is never
            // reset to false here.
            if(typeTxt.indexOf("QR")>=0){
                data.confirmed = true;
            }
            // Each value is stored under the BaseItemField constant name, so the adapter finds it
            // under the matching key.
            item.put(BaseItemField.base_item_txt_type.name(), typeTxt);

            // card no.
            item.put(BaseItemField.base_txt_card_no.name(), mapRow.get("MaskPAN"));

            // date and time
            String dateString = Helper
                    .formatTransactionDateTime(mapRow, Helper.dateTimeFormat);
            item.put(BaseItemField.base_txt_date.name(), dateString);

            // NT$ amount
            item.put(BaseItemField.base_item_txt_nt.name(),
                    "NT$ " + Helper.formatAmount(mapRow.get("AmtTransaction")));

            // happy go logo & point
            if (isHappyGo) {
                // The HappyGo logo and points are added only for rows that Helper.isHappyGoRow
                // marks, so those view fields stay empty for other rows.
                item.put(BaseItemField.base_item_img_happygo.name(),
                        R.drawable.logo_happygo);
                // The same field name is passed both as the first argument and as the target key
                // in item.
                Helper.putFegPoint(BaseFragment.BaseItemField.base_item_txt_hg_point.name(), item,
                        BaseFragment.BaseItemField.base_item_txt_hg_point.name(), mapRow);
            }

            // Only a status equal to "n" in any letter case gets the "未完成" label; every other
            // status leaves the status field out of the item map.
            String status = mapRow.get("TransactionStatus");
            if (status.equalsIgnoreCase("n")) {
                item.put(BaseFragment.BaseItemField.base_item_txt_status.name(), "未完成");
            }

            resultItems.add(item);
        }
        // Tells the ListView that resultItems changed, so the rows added above appear.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any click is handled, whichever view was clicked.
        Helper.hideKeyboard();
        // In API mode the activity finishes with RESULT_CANCELED and a "msg" extra;
        // otherwise event 3 is posted with the current data.
        if (v.getId() == R.id.img_back) {
            if (Helper.isApiMode())
                Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, new ArrayList<String[]>() {{
                    add(new String[]{"msg", "使用者取消退貨"});
                }});
            else
                ActivityEventBus.getInstance().notifyListeners(screenId, RefundListFragment.class, 3, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void goBack() {
        Helper.logDebug("onBackPressed");
        // The system back path always posts event 1, while the on-screen back image posts event 3
        // outside API mode.
        ActivityEventBus.getInstance().notifyListeners(screenId, RefundListFragment.class, 1, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position is used directly as an index into detailRows, which holds because fillList
        // added exactly one item per row in the same order. The row is stored before any dialog,
        // so the confirm handler reads the same row later.
        data.receiptFields = data.detailRows.get(position);

        // In API mode transType is always "refund" and the lookup starts without a
        // dialog. Otherwise a row typed "退貨" first asks for confirmation, and only the confirm
        // button takes AvlTransType and starts the lookup.
        if (Helper.isApiMode())
            transType = "refund";
        else
        if (data.receiptFields.get("TransactionType").equals("退貨")) {
            // The dialog shows modally. The return below stops findTransaction from running now,
            // so the lookup starts only if the confirm button is pressed.
            Helper.showTwoButtonTitleDialog("取消退貨", "將不會把退貨金額返還持卡人", "確認",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Helper.dismissDialog();
                            transType = data.receiptFields.get("AvlTransType");
                            findTransaction();
                        }
                    },
                    "取消",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel only closes the dialog. data.receiptFields keeps the tapped
                            // row, but no request is sent.
                            Helper.dismissDialog();

                        }
                    }
            );
            return;
        } else {
            transType = data.receiptFields.get("AvlTransType");
        }
        findTransaction();
    }

    protected void findTransaction() {
        // The progress dialog opens on the calling UI thread before the network work starts;
        // navigateNext dismisses it on success.
        Helper.showProgressDialog("授權中");
        // The request runs on a plain new thread so the SOAP round trip does not block the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new message is built for every lookup, so no fields from an earlier request
                // carry over.
                req = new MposMessage(KeyExchangeManager.getInstance());
                req.addField("TransactionCode", "OP_FIND_U027");
                // Missing ReaderSN or TokenID preferences are sent as empty strings rather than
                // left out.
                req.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
                req.addField("SendTime", Helper.currentTimestamp());
                req.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
                req.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
                req.addField("LocalLongitude", Helper.getCurrentLocation().longitude);

                // data.cardNumber goes out as TransactionID, while the tapped row's own
                // TransactionID is sent as FindTxn@TransactionID to name the transaction being
                // looked up.
                req.addField("TransactionID", data.cardNumber);
                req.addField("FindTxn@TransactionID", data.receiptFields.get("TransactionID"));

                // execute runs synchronously on this worker thread; the checks below read the
                // reply that it leaves in req.
                new SoapClient().execute(req);

                // When the inherited handleResponseError returns true, the lookup stops here and
                // neither navigateNext nor the result dialog runs.
                if (handleResponseError(req)) {
                    return;
                }
                // Only response code "000" counts as success; any other code goes to the result
                // dialog in the else branch.
                if (req.getValue("ResponseCode").equals("000")) {

                if(transType.equals("void")) {
                    data.receiptNumber = req.getValue("TransactionID");//交易Ref#
                    data.invoiceNumber = req.getValue("AmtTransaction");
                    data.pointBalance = req.getValue("AuthResponseCode");//交易結果代碼
                    Helper.logDebug("CardType = " + data.receiptFields.get("CardType") + ", FEGMaskCardNo = " + req.getValue("FEGMaskCardNo"));
                    // An empty CardType on the row means the brand must come from the reply. For
                    // example, a non-empty FEGMaskCardNo whose brand resolves to "UnionPay" still
                    // ends as "HappyGo", and an empty FEGMaskCardNo gives "HappyGo" directly.
                    if (data.receiptFields.get("CardType").isEmpty()) {
                        String fegCard = req.getValue("FEGMaskCardNo");
                        String cardType;
                        if( fegCard != null && !fegCard.isEmpty()) {
                            cardType = Helper.getCardBrand(null, fegCard);
                            data.setCardBrand(cardType);
                        } else
                            data.setCardBrand("HappyGo");
                        if (fegCard != null && !fegCard.isEmpty() && data.getCardBrand().equalsIgnoreCase("UnionPay"))
                            data.setCardBrand("HappyGo");
                    }
                    else
                        data.setCardBrand(data.receiptFields.get("CardType"));//卡別
                    data.stanNumber = req.getValue("HostName");
                    data.issuerResponse = req.getValue("MaskPAN");//MASK PAN
                    data.settlementFlag = req.getValue("RefundBalance");//可退金額
                    data.cardType = req.getValue("Remark");
                    data.bankName = req.getValue("RequiredSign");
                    data.macData = req.getValue("TerminalID");
                    data.productCode = req.getValue("TransactionDateTime");//交易日期時間
                    data.memo = req.getValue("TransactionMode");//交易模式
                    data.setStatus(req.getValue("TransactionStatus"));//交易狀態
                    data.acquirerResponse = req.getValue("TransactionType");//交易類別
                    data.merchantId = req.getValue("DownPayment");
                    data.terminalId = req.getValue("InstallmetPayment");
                    data.batchNumber = req.getValue("InstallmetPeriod");//分期期數
                    data.setStatus(req.getValue("TransactionStatus"));

                    data.currencyCode = req.getValue("ApproveCode");//授權
                    data.terminalSerial = req.getValue("INVNO");//發貨單號
                    data.traceNumber = req.getValue("AdditionalAmt");
                    data.authCode = req.getValue("TotalAmt");//總計金額
                    data.transactionDate = req.getValue("PaidCreditAmt");//折抵金額
                    data.referenceNumber = req.getValue("PointOfRedemption");//折抵／扣點
                    data.amount = req.getValue("PointOfBalance");//持卡人餘點
                    // The FEG labels are converted through Helper lookups instead of being stored
                    // as raw strings, unlike the other fields.
                    data.pointOperation = Helper.getRewardTypeByLabel(req.getValue("FEGType"));// 點數行為
                    data.paymentType = Helper.findCardTypeByName(req.getValue("FEGPaymentTerm"));//付款條件 Payment term
                    // When the reply has no MaskPAN, the FEG masked card number is used instead.
                    if(data.issuerResponse==null || data.issuerResponse.isEmpty()) {
                        data.issuerResponse = req.getValue("FEGMaskCardNo");
                    }
                }
                else{
                    // The non-void branch copies fewer fields and no FEG values, but adds RRN and
                    // SPRRN. An empty CardType becomes "HappyGo" without consulting the reply.
                    data.receiptNumber = req.getValue("TransactionID");//交易Ref#
                    data.invoiceNumber = req.getValue("AmtTransaction");
                    data.currencyCode = req.getValue("ApproveCode");//授權
                    data.pointBalance = req.getValue("AuthResponseCode");//交易結果代碼

                    if (data.receiptFields.get("CardType").isEmpty())
                        data.setCardBrand("HappyGo");
                    else
                        data.setCardBrand(data.receiptFields.get("CardType"));

                        data.stanNumber = req.getValue("HostName");
                        data.issuerResponse = req.getValue("MaskPAN");//MASK PAN
                        data.settlementFlag = req.getValue("RefundBalance");//可退金額
                        data.cardType = req.getValue("Remark");
                        data.bankName = req.getValue("RequiredSign");
                        data.transactionSubType = req.getValue("RRN");
                        data.originalReference = req.getValue("SPRRN");
                        data.macData = req.getValue("TerminalID");
                        data.productCode = req.getValue("TransactionDateTime");//交易日期時間
                        data.memo = req.getValue("TransactionMode");//交易模式
                        data.setStatus(req.getValue("TransactionStatus"));//交易狀態
                        data.acquirerResponse = req.getValue("TransactionType");//交易類別
                        data.merchantId = req.getValue("DownPayment");
                        data.terminalId = req.getValue("InstallmetPayment");
                        data.batchNumber = req.getValue("InstallmetPeriod");//分期期數
                        data.setStatus(req.getValue("TransactionStatus"));

                        data.terminalSerial = req.getValue("INVNO");//發貨單號
                        data.traceNumber = req.getValue("AdditionalAmt");
                        data.authCode = req.getValue("TotalAmt");//總計金額
                        data.transactionDate = req.getValue("PaidCreditAmt");//折抵金額
                        data.referenceNumber = req.getValue("PointOfRedemption");//折抵／扣點
                        data.amount = req.getValue("PointOfBalance");//持卡人餘點

                }
                // This call runs on the worker thread, so the event 4 notification is posted from
                // off the UI thread.
                navigateNext();
                } else {
                    // The result dialog has a single button; pressing it closes the dialog and
                    // posts event 2 with the current data.
                    Helper.showTransactionResult(req, new View.OnClickListener[]{new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Helper.dismissDialog();
                            ActivityEventBus.getInstance()
                                    .notifyListeners(screenId, RefundListFragment.class, 2, data);
                        }
                    }});
                }
            }
        }).start();
    }

    /**
     * Dismisses the progress dialog opened by findTransaction, then posts event 4 under
     * CancelListFragment for "void" and under this fragment for every other type.
     */
    private void navigateNext() {
        Helper.dismissDialog();
        if(transType.equals("void"))
            ActivityEventBus.getInstance()
                .notifyListeners(screenId, CancelListFragment.class, 4, data);
        else
            ActivityEventBus.getInstance()
                    .notifyListeners(screenId, RefundListFragment.class, 4, data);
    }
}
