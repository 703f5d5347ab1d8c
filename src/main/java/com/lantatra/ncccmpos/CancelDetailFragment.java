/*
 * Shows a stored transaction's details and, once the user confirms, sends a void request on a
 * background thread and routes the reply. onCreateView fills the layout through bindDetailViews,
 * which also sets the record's voided and approved flags that voidTransaction reads later. The OK
 * button calls startCancelPayment, which runs runSyncTask and then voidTransaction. The reply
 * stays in the request field, so navigateToSign can read the sign flag and image from it. Each
 * outcome leaves either through AppUtils.finishWithResult in API mode or as an ActivityEventBus
 * event code (1, 2, 4, 8 or 10) for the host screen.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.TransactionRecord;

import java.util.ArrayList;
import java.util.List;

public class CancelDetailFragment extends BaseFragment<TransactionRecord> implements OnClickListener
{
    private View rootView = null;
    /**
     * Null until the first void attempt. voidTransaction builds and sends it, and afterwards it
     * holds the server's reply fields that the response branches and navigateToSign read.
     */
    MposMessage request;

    //-------------------------------------------------------------------------------------------------------------

    private void startCancelPayment() {
        AppUtils.logDebug("cancelPayment");
        AppUtils.showProgressDialog(getString(R.string.str_canceling));
        // The network work runs off the UI thread in the inherited worker field. Interrupt checks
        // before each dialog and before the void call mean an interrupted worker exits without
        // showing anything further.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // A false result from runSyncTask shows the auth-failure message and returns, so
                // the void request is never sent.
                if (!runSyncTask()) {
                    if (Thread.currentThread().isInterrupted()) return;
                    AppUtils.showMessageDialog(getString(R.string.str_auth_fail));
                    return;
                }
                if (Thread.currentThread().isInterrupted()) return;
                voidTransaction();

            }
        });
        worker.start();
    }

    /**
     * Copies the merchant, terminal and transaction values into the detail views, taking merchant
     * name, merchant number and terminal ID from PrefStore and everything else from data. It hides
     * whole label/value groups when the record has nothing to show for them.
     */
    private void bindDetailViews() {
        AppUtils.logDebug("mInput.FEGType = " + data.pointOperation
                + ", mInput.FEGPaymentTerm = " + data.paymentType);
        // Only records with a pointOperation are touched here. They are always marked voided.
        // approved is true only for a point-or-cash transaction while option A is off, and
        // voidTransaction later uses it to choose between a title dialog and going straight to
        // signing.
        if (data.pointOperation != null) {
            data.voided = true;
            data.approved = AppUtils.isPointOrCashTransaction(data.pointOperation, data.paymentType)
                    && !AppUtils.isTransactionOptionA();
        }
        ((TextView) rootView.findViewById(R.id.cancel_detial_txt_name)).setText(
                PrefStore.getPref(PrefStore.PrefKey.MerchantName, ""));
        ((TextView) rootView.findViewById(R.id.cancel_detial_txt_name_no)).setText(
                PrefStore.getPref(PrefStore.PrefKey.MerchantNo, ""));
        ((TextView) rootView.findViewById(R.id.cancel_detial_txt_terminal_id)).setText(
                PrefStore.getPref(PrefStore.PrefKey.TerminalId, ""));
        ((TextView) rootView.findViewById(R.id.cancel_detial_txt_act_code)).setText(
                data.currencyCode);
        ((TextView) rootView.findViewById(R.id.cancel_detial_txt_pay_type)).setText(
                data.acquirerResponse);
        setCardBrand(
                (TextView) rootView.findViewById(R.id.cancel_detial_txt_card_type), data.getCardBrand());
        ((TextView) rootView.findViewById(R.id.cancel_detial_txt_pay_status)).setText(
                data.getStatus());
        ((TextView) rootView.findViewById(R.id.cancel_detial_txt_note)).setText(
                data.cardType);
        // acquirerResponse must be non-null here and at the bonus check below. When it lacks "分期",
        // all six installment labels and values are hidden. Otherwise the first-payment and
        // per-payment values are passed through formatAmount and the count is shown as is.
        if (data.acquirerResponse.indexOf("分期") == -1) {
            rootView.findViewById(R.id.cancel_detial_txt_installment_first_pay_money_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_installment_one_pay_money_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_installment_pay_count_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_lay_installment_first_pay_money).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_lay_installment_one_pay_money).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_installment_pay_count).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(R.id.cancel_detial_txt_installment_first_pay_money)).setText(
                    AppUtils.formatAmount(data.merchantId));
            ((TextView) rootView.findViewById(R.id.cancel_detial_txt_installment_one_pay_money)).setText(
                    AppUtils.formatAmount(data.terminalId));
            ((TextView) rootView.findViewById(R.id.cancel_detial_txt_installment_pay_count)).setText(
                    data.batchNumber);
        }
        // Bonus rows follow the same rule with "紅利". Empty bonus fields show "0" instead of a
        // blank, so an empty referenceNumber displays as 0 points, and an empty transactionDate is
        // formatted from "0" and prefixed with NT$.
        if (data.acquirerResponse.indexOf("紅利") == -1) {
            rootView.findViewById(R.id.cancel_detial_txt_bonus_money_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_use_bonus_piont_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_free_bonus_piont_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_bonus_money).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_use_bonus_piont).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_free_bonus_piont).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(R.id.cancel_detial_txt_bonus_money)).setText(
                    "NT$ " + AppUtils.formatAmount(data.transactionDate.isEmpty() ? "0" : data.transactionDate));
            ((TextView) rootView.findViewById(R.id.cancel_detial_txt_use_bonus_piont)).setText(
                    data.referenceNumber.isEmpty() ? "0" : data.referenceNumber);
            ((TextView) rootView.findViewById(R.id.cancel_detial_txt_free_bonus_piont)).setText(
                    data.amount.isEmpty() ? "0" : data.amount);
        }
        // An empty authCode hides both the amount and total-amount rows. Otherwise both values go
        // through formatAmount.
        if (data.authCode.isEmpty()) {
            rootView.findViewById(R.id.cancel_detial_txt_amt_money_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_amt_total_money_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_lay_amt_money).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_lay_amt_total_money).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(R.id.cancel_detial_txt_amt_money)).setText(
                    AppUtils.formatAmount(data.authCode));
            ((TextView) rootView.findViewById(R.id.cancel_detial_txt_amt_total_money)).setText(
                    AppUtils.formatAmount(data.traceNumber));
        }
        ((TextView) rootView.findViewById(R.id.cancel_detial_txt_card_no)).setText(
                data.issuerResponse);
        ((TextView) rootView.findViewById(R.id.cancel_detial_txt_server_type)).setText(
                data.stanNumber);
        AppUtils.logDebug("mInput.AmtTransaction = " + data.invoiceNumber);
        ((TextView) rootView.findViewById(R.id.cancel_detial_txt_pay_money)).setText(
                AppUtils.formatAmount(data.invoiceNumber));
        // productCode is reformatted with AppUtils.dateTimeFormat, and the result is logged and
        // displayed.
        String payDate = AppUtils.reformatDate(data.productCode, AppUtils.dateTimeFormat);
        AppUtils.logDebug(payDate);
        ((TextView) rootView.findViewById(R.id.cancel_detial_txt_pay_date)).setText(payDate);
        // This runs after the bonus block, so a voided record always ends with its bonus rows
        // hidden, even when "紅利" matched and their values were just set.
        if (data.voided) {
            rootView.findViewById(R.id.cancel_detial_txt_bonus_money_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_bonus_money).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_use_bonus_piont_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_use_bonus_piont).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_free_bonus_piont_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel_detial_txt_free_bonus_piont).setVisibility(View.GONE);
        }
    }

    /**
     * SignRequired counts as true only when it equals "true" ignoring case. The AuthConfirmImage
     * value is kept in cardHolderName, and event 4 passes the updated record on.
     */
    private void navigateToSign() {
        // Reads the reply to the void request, so this only works after voidTransaction has
        // filled request.
        data.signRequired = request.getValue("SignRequired").equalsIgnoreCase("true");

        data.cardHolderName = request.getValue("AuthConfirmImage");
        AppUtils.dismissDialog();
        ActivityEventBus.getInstance()
                .notifyListeners(screenId, CancelDetailFragment.class, 4, data);
    }

    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated without attaching it to container, which only supplies layout
        // parameters. The method returns it for the fragment to use as its view.
        rootView = inflater.inflate(R.layout.cancel_detial, container, false);
        rootView.findViewById(R.id.cancel_detial_txt_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.cancel_detial_btn_ok).setOnClickListener(this);
        // Binding needs rootView assigned first, because every lookup in bindDetailViews goes
        // through it.
        bindDetailViews();
        return rootView;
    }


    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void goBack() {
        AppUtils.logDebug("onBackPressed");
        // In API mode the activity finishes with RESULT_CANCELED and a user-cancel
        // message; otherwise the event bus gets code 1.
        if (AppUtils.isApiMode()) {
            List<String[]> fields = new ArrayList<>();
            fields.add(new String[]{"msg", "使用者取消交易"});
            AppUtils.finishWithResult(this.getActivity(), Activity.RESULT_CANCELED, fields);
        } else {
            ActivityEventBus.getInstance().notifyListeners(screenId, CancelDetailFragment.class, 1, data);
        }
    }

    /**
     * Runs on the worker thread started by startCancelPayment. The reply is read from request as
     * soon as execute returns.
     */
    protected void voidTransaction() {
        request = new MposMessage(KeyExchangeManager.getInstance());
        request.addField("TransactionCode", "TXN_VOID_U020");
        request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
        request.addField("SendTime", AppUtils.currentTimestamp());
        request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
        request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude);
        request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude);
        request.addField("TransactionID", data.cardNumber);
        request.addField("OriTransactionID", data.receiptNumber);
        // The KSN and encrypted CSK come from the same KeyExchangeManager instance the message was
        // built with.
        request.addField("KSN4CSK", KeyExchangeManager.getInstance().ksn4CskString);
        request.addField("E-CSK", KeyExchangeManager.getInstance().encryptedCskString);
        new SoapClient().execute(request);
        // When handleResponseError reports an error, none of the response-code branches below run.
        if (handleResponseError(request)) return;

        // Code "000" is success. Approved records first show a "取消成功" title dialog carrying the
        // pay-type text now on screen, and signing starts only when it is tapped. Other records
        // copy QRCode into data.signature, which CancelFinishFragment renders, and go straight to
        // navigateToSign.
        if (request.getValue("ResponseCode").equals("000")) {
            if (data.approved) {
                AppUtils.showTitleDialog("取消成功", ((TextView) rootView.findViewById(R.id.cancel_detial_txt_pay_type)).getText().toString(), new OnClickListener[]{
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                navigateToSign();
                            }
                        }
                });
            } else {
                data.signature = request.getValue("QRCode");
                navigateToSign();
            }

        } else if (request.getValue("ResponseCode").equals("825")) {
            // Code "825" means the reply refuses the void and offers a return instead. API mode
            // finishes with RESULT_CANCELED and that message. Otherwise a two-button dialog emits
            // event 8 on cancel and event 10 on OK.
            if (AppUtils.isApiMode()) {
                List<String[]> fields = new ArrayList<>();
                fields.add(new String[]{"msg", "不允許取消，改以退貨交易"});
                AppUtils.finishWithResult(this.getActivity(), Activity.RESULT_CANCELED, fields);
            } else {
                AppUtils.showTwoButtonDialog("不允許取消，改以退貨交易", getString(R.string.str_cancel), new OnClickListener() { // cancel
                    @Override
                    public void onClick(View v) {
                        AppUtils.dismissDialog();
                        ActivityEventBus.getInstance()
                                .notifyListeners(screenId, CancelDetailFragment.class, 8, data);
                    }
                }, getString(R.string.str_ok), new OnClickListener() { // ok
                    @Override
                    public void onClick(View v) {
                        AppUtils.dismissDialog();
                        ActivityEventBus.getInstance()
                                .notifyListeners(screenId, CancelDetailFragment.class, 10, data);
                    }
                });
            }
        } else if (AppUtils.isApiMode()) {
            // Any other code in API mode finishes with RESULT_CANCELED, an error message built
            // from the reply, and the current timestamp as tdate.
            List<String[]> fields = new ArrayList<>();
            fields.add(new String[]{"msg", AppUtils.buildErrorMessage(request)});
            fields.add(new String[]{"tdate", AppUtils.currentTimestamp()});
            AppUtils.finishWithResult(this.getActivity(), Activity.RESULT_CANCELED, fields);
        } else {
            // Outside API mode, other codes show the transaction result, and dismissing it emits
            // event 2.
            AppUtils.showTransactionResult(request, new OnClickListener[]{
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.dismissDialog();
                            ActivityEventBus.getInstance()
                                    .notifyListeners(screenId, CancelDetailFragment.class, 2, data);
                        }
                    }
            });
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before either button action runs.
        AppUtils.hideKeyboard();
        switch (view.getId()) {
            case R.id.cancel_detial_btn_ok:
                startCancelPayment();
                break;
            // In API mode this matches goBack. Outside API mode it emits event 8, while goBack
            // emits 1.
            case R.id.cancel_detial_txt_cancel: // cancel
                if (AppUtils.isApiMode()) {
                    List<String[]> fields = new ArrayList<>();
                    fields.add(new String[] {"msg", "使用者取消交易"});
                    AppUtils.finishWithResult(this.getActivity(), Activity.RESULT_CANCELED, fields);
                } else {
                    ActivityEventBus.getInstance().notifyListeners(
                            screenId, CancelDetailFragment.class, 8, data);
                }
                break;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the superclass; no view state is rebuilt here.
        super.onConfigurationChanged(newConfig);
    }

}
