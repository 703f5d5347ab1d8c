/*
 * Shows a confirmation screen for resending a transaction slip: read-only rows are filled from the
 * TransactionSlip in data and from merchant values in PrefStore, and the user enters a mobile
 * number, an email address or both. Pressing OK validates the inputs, shows a progress dialog and,
 * on a new thread, builds an OP_RESEND_U080 MposMessage, sends it through SoapClient and reads the
 * reply from that same message object. Navigation is done only by posting numbered events with
 * data to ActivityEventBus for screenId. onCreateView must run before bindDetails or the submit
 * path, because both use rootView and the two EditText fields it looks up.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lantatra.ncccmpos.PrefStore.PrefKey;
import com.lantatra.ncccmpos.model.TransactionSlip;
import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;

/**
 * The inherited data and screenId fields are read throughout, and this class registers itself as
 * the click listener for three views in onCreateView.
 */
public class ResendConfirmFragment extends BaseFragment<TransactionSlip>  implements View.OnClickListener {
  /**
   * Stays null until onCreateView inflates the layout, and every findViewById call in bindDetails
   * depends on it.
   */
  private View rootView = null;
  private EditText mobileEditText;
  private EditText emailEditText;

  /**
   * Copies slip fields into TextViews by view id, each row fed by the field named in its call,
   * then hides the groups of rows that do not apply. Each conditional block hides a group's labels
   * and its value views together.
   */
  private void bindDetails() {
    ((TextView) rootView.findViewById(R.id.resend_confirm_txt_name)).setText(PrefStore.getPref(PrefKey.MerchantName, ""));
    ((TextView) rootView.findViewById(R.id.resend_confirm_txt_name_no)).setText(PrefStore.getPref(PrefKey.MerchantNo, ""));
    ((TextView) rootView.findViewById(R.id.resend_confirm_txt_terminal_id)).setText(PrefStore.getPref(PrefKey.TerminalId, ""));

    ((TextView) rootView.findViewById(R.id.resend_confirm_txt_pay_type)).setText(data.responseCode);
    ((TextView) rootView.findViewById(R.id.resend_confirm_txt_card_type)).setText(data.getCardBrand());
    ((TextView) rootView.findViewById(R.id.resend_confirm_txt_card_no)).setText(data.responseMessage);

    ((TextView) rootView.findViewById(R.id.resend_confirm_txt_server_type)).setText(data.acquirerCode);
    ((TextView) rootView.findViewById(R.id.resend_confirm_txt_act_code)).setText(data.expiryDate);

    ((TextView) rootView.findViewById(R.id.resend_confirm_txt_pay_status)).setText(data.getStatus());
    ((TextView) rootView.findViewById(R.id.resend_confirm_txt_pay_money)).setText("NT$ " + AppUtils.formatAmount(data.cardNumberMasked));

    // memoText is reformatted with AppUtils.dateTimeFormat before display, and the result is also
    // logged.
    String payDate = AppUtils.reformatDate(data.memoText, AppUtils.dateTimeFormat);
    AppUtils.logDebug(payDate);
    ((TextView) rootView.findViewById(R.id.resend_confirm_txt_pay_date)).setText(payDate);

    // Installment rows are shown only when the responseCode text contains "分期"; otherwise the
    // three labels and three value views are set to GONE. When shown, hint and note go through
    // formatAmount and statusLabel is displayed as is.
    if (data.responseCode.indexOf("分期") == -1) {
      rootView.findViewById(R.id.resend_confirm_txt_installment_first_pay_money_label).setVisibility(View.GONE);
      rootView.findViewById(R.id.resend_confirm_txt_installment_one_pay_money_label).setVisibility(View.GONE);
      rootView.findViewById(R.id.resend_confirm_txt_installment_pay_count_label).setVisibility(View.GONE);

      rootView.findViewById(R.id.resend_confirm_lay_installment_first_pay_money).setVisibility(View.GONE);
      rootView.findViewById(R.id.resend_confirm_lay_installment_one_pay_money).setVisibility(View.GONE);
      rootView.findViewById(R.id.resend_confirm_txt_installment_pay_count).setVisibility(View.GONE);
    } else {
      ((TextView) rootView.findViewById(R.id.resend_confirm_txt_installment_first_pay_money)).setText(AppUtils.formatAmount(data.hint));
      ((TextView) rootView.findViewById(R.id.resend_confirm_txt_installment_one_pay_money)).setText(AppUtils.formatAmount(data.note));
      ((TextView) rootView.findViewById(R.id.resend_confirm_txt_installment_pay_count)).setText(data.statusLabel);
    }

    // The bonus rows follow the same rule, keyed on "紅利". When they are shown, an empty voucherNo,
    // batchNo or authNo displays as 0 instead of a blank, and voucherNo becomes "NT$ " plus the
    // formatted "0".
    if (data.responseCode.indexOf("紅利") == -1) {
      rootView.findViewById(R.id.resend_confirm_txt_bonus_money_label).setVisibility(View.GONE);
      rootView.findViewById(R.id.resend_confirm_txt_use_bonus_piont_label).setVisibility(View.GONE);
      rootView.findViewById(R.id.resend_confirm_txt_free_bonus_piont_label).setVisibility(View.GONE);

      rootView.findViewById(R.id.resend_confirm_txt_bonus_money).setVisibility(View.GONE);
      rootView.findViewById(R.id.resend_confirm_txt_use_bonus_piont).setVisibility(View.GONE);
      rootView.findViewById(R.id.resend_confirm_txt_free_bonus_piont).setVisibility(View.GONE);
    } else {
      ((TextView) rootView.findViewById(R.id.resend_confirm_txt_bonus_money)).setText("NT$ " + AppUtils.formatAmount(data.voucherNo.isEmpty() ? "0" : data.voucherNo));
      ((TextView) rootView.findViewById(R.id.resend_confirm_txt_use_bonus_piont)).setText(data.batchNo.isEmpty() ? "0" : data.batchNo);
      ((TextView) rootView.findViewById(R.id.resend_confirm_txt_free_bonus_piont)).setText(data.authNo.isEmpty() ? "0" : data.authNo);
    }

    // The two amount rows depend only on merchantName being non-empty. Each isEmpty check in this
    // method expects its field to be non-null.
    if (data.merchantName.isEmpty()) {
      rootView.findViewById(R.id.resend_confirm_txt_amt_money_label).setVisibility(View.GONE);
      rootView.findViewById(R.id.resend_confirm_txt_amt_total_money_label).setVisibility(View.GONE);
      rootView.findViewById(R.id.resend_confirm_lay_amt_money).setVisibility(View.GONE);
      rootView.findViewById(R.id.resend_confirm_lay_amt_total_money).setVisibility(View.GONE);
    } else {
      ((TextView) rootView.findViewById(R.id.resend_confirm_txt_amt_money)).setText(AppUtils.formatAmount(data.merchantName));
      ((TextView) rootView.findViewById(R.id.resend_confirm_txt_amt_total_money)).setText(AppUtils.formatAmount(data.terminalNo));
    }
  }

  private void validateAndSubmit() {
    String mobile = mobileEditText.getText().toString();
    String email = emailEditText.getText().toString();

    if (mobile.isEmpty() && email.isEmpty()) {
      AppUtils.showMessageDialog("請輸入行動電話 或 電子信箱");
    } else if (!mobile.isEmpty() && !AppUtils.isValidMobile(mobile)) {
      AppUtils.showMessageDialog(getString(R.string.str_please_input_mobile));
    } else if (!email.isEmpty() && !AppUtils.isValidEmail(email)) {
      AppUtils.showMessageDialog(getString(R.string.str_email_format_validation_error));
    } else {
      // The progress dialog is shown from the click handler before the network work moves to a new
      // thread, so the handler returns at once.
      AppUtils.showProgressDialog(getString(R.string.str_authing));

      new Thread(new Runnable() {
        @Override
        public void run() {
          resendSlip();
        }
      }).start();
    }
  }

  /**
   * Holds the message from the latest resendSlip call. It is read after client.execute, which
   * works on this same object.
   */
  MposMessage request;
  /**
   * Runs on the thread started by validateAndSubmit and reads both EditTexts again rather than
   * reusing the values that were validated.
   */
  protected void resendSlip() {
    request = new MposMessage(KeyExchangeManager.getInstance());
    request.addField("TransactionCode", "OP_RESEND_U080"); // 簽單重發
    request.addField("ReaderSN", PrefStore.getPref(PrefKey.ReaderSN, ""));
    request.addField("SendTime", AppUtils.currentTimestamp());
    request.addField("TokenID", PrefStore.getPref(PrefKey.TokenID, ""));
    request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude);
    request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude);
    // TransactionID is taken from data.transactionType and, on the next step, OriTransactionID
    // from data.cardType.
    request.addField("TransactionID", data.transactionType);

    request.addField("OriTransactionID", data.cardType);
    // putMobileNo and putEmail receive the raw text, which may be empty when only the other
    // contact was entered.
    putMobileNo(request, mobileEditText.getText().toString());
    putEmail(request, emailEditText.getText().toString());

    SoapClient client = new SoapClient();
    client.execute(request);
    // The reply is inspected only when handleResponseError returns false; otherwise this method
    // does nothing more.
    if (!handleResponseError(request)) {
      // Only a ResponseCode of "000" counts as success. The returned QRCode value is stored on the
      // slip as receiptCopy before the confirmation dialog is shown.
      if (request.getValue("ResponseCode").equals("000")) {
        data.receiptCopy = request.getValue("QRCode");
        showResentDialog();
      } else {
        // Any other code shows the transaction result with a single button handler, which
        // dismisses the dialog and posts event 2 with the slip.
        AppUtils.showTransactionResult(request, new View.OnClickListener[] {
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              AppUtils.dismissDialog();
              ActivityEventBus.getInstance().notifyListeners(screenId, ResendConfirmFragment.class, 2, data);
            }
          }
        });
      }
    }
  }

  /**
   * The dialog's button dismisses it and posts event 4 with data, which by then carries the
   * receiptCopy set in resendSlip.
   */
  private void showResentDialog() {
    AppUtils.showMessageDialog("簽單已重發",
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AppUtils.dismissDialog();
          ActivityEventBus.getInstance().notifyListeners(screenId, ResendConfirmFragment.class, 4, data);
        }
      });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // attachToRoot is false, so the inflated view is returned and the framework adds it to the
    // container.
    rootView = inflater.inflate(R.layout.resend_confirm, container, false);

    rootView.findViewById(R.id.resend_confirm_img_menu).setOnClickListener(this);
    rootView.findViewById(R.id.resend_confirm_btn_ok).setOnClickListener(this);
    rootView.findViewById(R.id.resend_confirm_btn_cancel).setOnClickListener(this);

    mobileEditText = (EditText) rootView.findViewById(R.id.resend_confirm_edit_mobile);
    emailEditText = (EditText) rootView.findViewById(R.id.resend_confirm_edit_email);

    // Runs after the fields are looked up and before the view is returned, so data must already be
    // set at this point.
    bindDetails();
    // Turns off both the long-press and the text selection menu on each input field.
    AppUtils.disableTextSelectionMenu(mobileEditText); mobileEditText.setLongClickable(false);
    AppUtils.disableTextSelectionMenu(emailEditText); emailEditText.setLongClickable(false);
    return rootView;
  }

  @Override
  public void goBack() {
    AppUtils.logDebug("onBackPressed");
    // Back posts event 1 with the slip and asks for no confirmation.
    ActivityEventBus.getInstance().notifyListeners(screenId, ResendConfirmFragment.class, 1, data);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onClick(View v) {
    // The keyboard is hidden for every click before routing. The menu icon posts event 3, OK
    // starts validation, and cancel posts event 8.
    AppUtils.hideKeyboard();
    switch (v.getId()) {
      case R.id.resend_confirm_img_menu: ActivityEventBus.getInstance().notifyListeners(screenId, ResendConfirmFragment.class, 3, data); break;
      case R.id.resend_confirm_btn_ok: validateAndSubmit(); break;
      case R.id.resend_confirm_btn_cancel: ActivityEventBus.getInstance().notifyListeners(screenId, ResendConfirmFragment.class, 8, data); break;
    }
  }
}
