/*
 * Shows the details of one TransactionReceipt held in the inherited data field. onCreateView
 * inflates the layout, binds each view to a field and then calls showReceipt, which fills the
 * views and hides the groups the receipt has no values for. Merchant name, merchant number and
 * terminal id come from PrefStore rather than from the receipt. Leaving the screen is reported
 * through ActivityEventBus under screenId: goBack sends code 1 with no payload, and the back image
 * sends code 3 with the receipt.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantatra.ncccmpos.model.TransactionReceipt;

public class NoCloseDetailFragment extends BaseFragment<TransactionReceipt> implements View.OnClickListener {
    private TextView merchantNameView;
    private TextView merchantNoView;
    private TextView terminalIdView;
    private TextView cardTypeView;
    private TextView payTypeView;
    private TextView cardNoView;
    private TextView payMoneyView;
    private TextView payDateView;
    private TextView actCodeView;
    private TextView payStatusView;
    private TextView actCodeTitleView;
    /**
     * The additional and total amount rows each have a separate title view and layout, and
     * showReceipt hides both pairs together when the receipt's bankName is empty.
     */
    private TextView additionalAmtTitleView;
    private TextView additionalAmtValueView;
    private View additionalAmtLayout;
    private TextView totalAmtTitleView;
    private TextView totalAmtValueView;
    private View totalAmtLayout;


    /**
     * The bonus labels and values are hidden as one group unless the pay-type text contains 紅利,
     * and the values are filled only when the group stays shown.
     */
    private TextView bonusMoneyLabel;        //紅利折抵
    private TextView freeBonusPointLabel;   //免費紅利點數
    private TextView useBonusPointLabel;    //使用紅利點數
    private TextView bonusMoneyView;
    private TextView freeBonusPointView;
    private TextView useBonusPointView;

    /**
     * The installment group works like the bonus group but is keyed on 分期 in the pay-type text.
     */
    private TextView installmentFirstMoneyLabel;          //首期金額
    private TextView installmentFirstMoneyView;
    private TextView installmentEveryTimeMoneyLabel;          //每期金額
    private TextView installmentEveryTimeMoneyView;
    private TextView installmentCountLabel;          //分期期數
    private TextView installmentCountView;


    /**
     * Holds the inflated layout so the views can be looked up from it; it is replaced on every
     * onCreateView.
     */
    private View rootView = null;
    /**
     * Inflate the view and fills father class view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the fragment returns the view and the framework
        // attaches it to the container.
        rootView = inflater.inflate(R.layout.query_noclose_detial,
                container, false);

        // A click on the back image goes to onClick below, which posts code 3 with the receipt.
        rootView.findViewById(R.id.query_noclose_detial_img_back).setOnClickListener(this);

        merchantNameView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_store_name);
        merchantNoView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_store_no);
        terminalIdView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_terminal_id);
        cardTypeView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_card_type);
        payTypeView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_pay_type);
        cardNoView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_card_no);
        payMoneyView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_pay_money);
        payDateView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_pay_date);
        actCodeView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_act_code);
        payStatusView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_pay_status);
        actCodeTitleView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_act_code_title);
        additionalAmtTitleView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_additional_amt_title);
        additionalAmtValueView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_additional_amt_value);
        additionalAmtLayout = rootView.findViewById(R.id.query_noclose_detial_lay_additional_amt);
        totalAmtTitleView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_total_amt_title);
        totalAmtValueView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_total_amt_value);
        totalAmtLayout = rootView.findViewById(R.id.query_noclose_detial_lay_total_amt);


        bonusMoneyLabel = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_bonus_money_label);
        freeBonusPointLabel = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_free_bonus_piont_label);
        useBonusPointLabel = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_use_bonus_piont_label);
        bonusMoneyView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_bonus_money);
        freeBonusPointView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_free_bonus_piont);
        useBonusPointView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_use_bonus_piont);

        installmentFirstMoneyLabel = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_installmet_first_money_label);
        installmentFirstMoneyView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_installmet_first_money);
        installmentEveryTimeMoneyLabel = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_installmet_every_time_money_label);
        installmentEveryTimeMoneyView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_installmet_every_time_money);
        installmentCountLabel = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_installmet_count_label);
        installmentCountView = (TextView) rootView.findViewById(R.id.query_noclose_detial_txt_installmet_count);


        // Must run after every findViewById above, because showReceipt writes to all these fields
        // and would hit null if called earlier. It also reads data, so the receipt must already be
        // set when the view is created.
        showReceipt();
        return rootView;
    }

    @Override
    public void goBack() {
        AppUtils.logDebug("onBackPressed");
        // Hardware back reports code 1 with no payload, unlike the on-screen back image, which
        // passes the receipt with code 3.
        ActivityEventBus.getInstance().notifyListeners(screenId, NoCloseDetailFragment.class, 1, null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.query_noclose_detial_img_back) {
            ActivityEventBus.getInstance().notifyListeners(screenId, NoCloseDetailFragment.class, 3, this.data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fills the views from data and then only ever hides views, never shows them, so each group's
     * starting visibility comes from the freshly inflated layout.
     */
    private void showReceipt() {

        // The empty-string default leaves the field blank when the preference is missing.
        merchantNameView.setText(PrefStore.getPref(PrefStore.PrefKey.MerchantName, ""));
        merchantNoView.setText(PrefStore.getPref(PrefStore.PrefKey.MerchantNo, ""));
        terminalIdView.setText(PrefStore.getPref(PrefStore.PrefKey.TerminalId, ""));

        // Fields set below take their values from receipt members whose names differ from the
        // views they fill (see NoCloseListFragment).
        cardTypeView.setText(this.data.getCardBrand());
        payTypeView.setText(data.invoiceNumber);
        cardNoView.setText(data.receiptNumber);
        payMoneyView.setText(AppUtils.formatAmount(data.amount));
        payDateView.setText(AppUtils.formatTransactionDateTime
                (data.transactionDate, AppUtils.dateTimeFormat));
        actCodeView.setText(data.cardNumber);

        String strStatus = this.data.getStatus();

        // The test reads the view's text, already set from invoiceNumber above, so the text must
        // be set before this check. Example: the text 紅利折抵 contains 紅利 at index 0, so the bonus
        // values are filled. A text without it gives -1 and all six bonus views are hidden.
        if (payTypeView.getText().toString().indexOf("紅利") == -1) {
            bonusMoneyLabel.setVisibility(View.GONE);
            freeBonusPointLabel.setVisibility(View.GONE);
            useBonusPointLabel.setVisibility(View.GONE);
            bonusMoneyView.setVisibility(View.GONE);
            freeBonusPointView.setVisibility(View.GONE);
            useBonusPointView.setVisibility(View.GONE);
        }else{
            useBonusPointView.setText(data.merchantId);
            // The bonus discount is formatted with an NT$ prefix, while the two point counts are
            // written as stored.
            bonusMoneyView.setText("NT$ "+AppUtils.formatAmount(data.batchNumber));    //紅利折抵金額
            freeBonusPointView.setText(data.terminalId);                               //免費紅利點數
        }

        // Same check as above for 分期. A pay-type text containing both markers shows both groups.
        if(payTypeView.getText().toString().indexOf("分期") == -1){
            installmentFirstMoneyLabel.setVisibility(View.GONE);
            installmentFirstMoneyView.setVisibility(View.GONE);
            installmentEveryTimeMoneyLabel.setVisibility(View.GONE);
            installmentEveryTimeMoneyView.setVisibility(View.GONE);
            installmentCountLabel.setVisibility(View.GONE);
            installmentCountView.setVisibility(View.GONE);
        }else{
            // Both installment amounts get the NT$ prefix, while the period count is written
            // without formatting.
            installmentFirstMoneyView.setText("NT$ "+AppUtils.formatAmount(data.memo));     //首期金額
            installmentEveryTimeMoneyView.setText("NT$ "+AppUtils.formatAmount(data.signature));    //每期金額
            installmentCountView.setText(data.terminalSerial);       //分期期數
        }

        // The act code row is hidden when cardNumber is null or empty. The text set earlier stays
        // in the view but is not visible.
        if (!(data.cardNumber != null && !data.cardNumber.isEmpty())) {
            actCodeTitleView.setVisibility(View.GONE);
            actCodeView.setVisibility(View.GONE);
        }

        // bankName must not be null here, since isEmpty is called on it directly. When it is
        // empty, both amount rows and their titles are hidden. Otherwise the additional amount
        // comes from productCode and the total from bankName itself, both through formatAmount.
        if (data.bankName.isEmpty()) {
            additionalAmtTitleView.setVisibility(View.GONE);
            additionalAmtLayout.setVisibility(View.GONE);
            totalAmtTitleView.setVisibility(View.GONE);
            totalAmtLayout.setVisibility(View.GONE);
        } else {
            additionalAmtValueView.setText(AppUtils.formatAmount(data.productCode));
            totalAmtValueView.setText(AppUtils.formatAmount(data.bankName));
        }

        payStatusView.setText(strStatus);
    }
}
