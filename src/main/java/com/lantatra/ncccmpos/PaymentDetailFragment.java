/*
 * Shows a card payment's details for confirmation and collects the optional mobile number, email,
 * four-digit code and installment count. It then authorizes the payment against the web service
 * and finishes it with the card reader. onCreateView binds the views and fills them through
 * bindPaymentDetail; the OK button validates the input and calls startPayment, which on a worker
 * thread picks one sender to build the shared request message and post it through
 * sendToWebService. An approved reply leads to continuePayment, and the reader callbacks
 * (notifySuccess, notifyFailure, notifyReply) then either record the result through
 * handleTransactionResult or send a reversal. Outcomes leave as numbered events on
 * ActivityEventBus or, in API mode, as an activity result.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.worker.DeviceManager;
import app.worker.PacketCallback;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.PaymentInput;
import com.lantatra.ncccmpos.model.TransactionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives reader callbacks while its view exists: it is registered in onCreateView and removed in
 * onDestroyView. The objId in each callback is the PaymentAction ordinal that was passed with the
 * command, which is how ContinuePayment and CancelPayment replies are told apart.
 */
public class PaymentDetailFragment extends BaseFragment<PaymentInput> implements View.OnClickListener, PacketCallback {

    /**
     * Holds the message currently being sent. Each sender replaces it, and sendToWebService and
     * handleTransactionResult read the reply fields back from this same object, so a reversal
     * built later discards the payment reply.
     */
    MposMessage request;
    private View mobileEmailLayout;
    /**
     * Set by bindPaymentDetail when the input is a TransactionRequest and never cleared in this
     * class. It selects the point-operation routes in startPayment, appendFegFields,
     * sendToWebService and handleTransactionResult.
     */
    private boolean isHappyGo;
    /**
     * The same object as mInput, cast to TransactionRequest so its pointOperation and paymentType
     * can be read; it stays null unless isHappyGo is set.
     */
    private TransactionRequest happyGoInput;
    private PaymentInput mInput;
    private View rootView = null;
    private Button okButton, cancelButton;
    private EditText mobileInput, emailInput;
    private TextView storeNameView, storeNoView, terminalIdView, cardTypeView,
            cardNoView, cardValidDateView, cardDateTitleView, moneyLabelView, moneyView, pointLabelView, pointView, noteView;
    private TextView dbcValueView;
    private TextView installmentLabelView;
    private TextView installmentValueView;
    private View installmentLayout;
    private View dbcLayout;
    private TextView titleView;
    /**
     * Records how the card was read, derived from mInput.cardCode in bindPaymentDetail; it stays
     * null for codes outside 51 to 54. Only CHIP changes how continuePayment and notifySuccess
     * behave, and only STRIP shows the expiry date.
     */
    private LabelMap.CardChannel cardReadMode;
    boolean reversalSent = false;

    /**
     * 卡號前六碼以 * 遮蔽
     */
    private String maskCardPrefix(String origNumber) {
        // Replaces the first six characters with six asterisks and keeps the rest, so
        // "4311****1234" becomes "********1234". Input shorter than six characters throws
        // StringIndexOutOfBoundsException.
        return "******" + origNumber.substring(6);
    }

    /**
     * Builds a reversal of the payment just approved. OriTransactionID is the TransactionID that
     * sendToWebService stored before continuePayment, and OriAmtTransaction is the same amount.
     * Called from notifySuccess when the chip reply is not accepted, and from notifyFailure; a
     * null emv leaves EMVTagData out.
     */
    private void sendReversal(String emv) {
        AppUtils.logDebug("paymentReverse");
        // Every sender starts a fresh MposMessage with the current KeyExchangeManager instance and
        // the same header fields: reader serial, send time, token and current location.
        request = new MposMessage(KeyExchangeManager.getInstance());
        request.addField("TransactionCode", "TXN_REV_U040");
        request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));// 讀卡機序號
        request.addField("SendTime", AppUtils.currentTimestamp());
        request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));// 上Token
        request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude); // 緯度
        request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude); // 經度
        request.addField("OriTransactionID", mInput.transactionId);
        request.addField("OriSendTime", mInput.transactionDateTime);
        request.addField("OriAmtTransaction", mInput.amount);
        if (emv != null) {
            request.addField("EMVTagData", emv);
        }
        // Must be set before sendToWebService, which checks it as soon as the reply is read and
        // then skips every result dialog and event for the reversal.
        reversalSent = true;
        sendToWebService();
    }

    /**
     * Builds the standard authorization. The isHappyGo parameter shadows the field and only
     * chooses whether EMVTagData comes from happyGoInput or mInput; the point-operation fields
     * that appendFegFields adds follow the field set by bindPaymentDetail. startPayment passes
     * true on the isHappyGo path and false otherwise.
     */
    private void sendGeneralPayment(boolean isHappyGo) {
        AppUtils.logDebug("sendGeneralPayment.st.Encryption.getInstance() = " + KeyExchangeManager.getInstance());
        request = new MposMessage(KeyExchangeManager.getInstance());
        request.addField("TransactionCode", "TXN_AUTH_U020");
        request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));// 讀卡機序號
        request.addField("SendTime", AppUtils.currentTimestamp());
        request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));// 上Token
        request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude); // 緯度
        request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude); // 經度
        // When hasHgCardNumExtra is true, the request is marked cross and carries the number from
        // the intent. sendHappyGoPayment and sendHappyGoReturn add the same pair.
        if (AppUtils.hasHgCardNumExtra()) {
            request.addField("ActionType", "cross");
            request.addField("FEGQueryString", AppUtils.getHgCardNumFromIntent());
        }
        // POSEntryMode is derived from the EMV data only when that data is not blank;
        // sendSmartPayPayment adds it without this check.
        if (AppUtils.isNotBlank(mInput.emvData)) {
            request.addField("POSEntryMode", AppUtils.extractCardTypeCode(mInput.emvData));
        }
        request.addField("POSConditionCode", "00");
        if (isHappyGo) {
            if (AppUtils.isNotBlank(happyGoInput.emvData)) {
                request.addField("EMVTagData", happyGoInput.emvData);
            }
        } else {
            if (AppUtils.isNotBlank(mInput.emvData)) {
                request.addField("EMVTagData", mInput.emvData);
            }
        }
        request.addField("DevicePlatform", AppUtils.getPlatformName());
        // A PaymentType.UNION payment carries the two CUP flags instead of the four-digit code.
        // The code goes only with cardTypeString AMEX while the feature is enabled, and by then
        // onClick has checked that it has four characters.
        if (mInput.paymentType == PaymentInput.PaymentType.UNION) {
            request.addField("CUPTerminal", "1");
            request.addField("CUPHotkeyIND", "1");
        } else {
            if (mInput.cardTypeString.equalsIgnoreCase("amex") && AppUtils.isFourDbcEnabled()) {
                request.addField("FourDBC", dbcValueView.getText().toString());
            }
        }
        // Bonus and installment exclude each other here. RedeemIndicator is also copied into
        // mInput so later screens see it. The period is the text in installmentValueView, which
        // onClick has checked lies in 2 to 99.
        if (mInput.paymentType == PaymentInput.PaymentType.BONUS) {
            request.addField("RedeemIndicator", "1");
            mInput.redeemIndicator = "1";
        } else {
            if (mInput.paymentType == PaymentInput.PaymentType.INSTALLMENT) {
                request.addField("InstallmetIndicator", "I");
                request.addField("InstallmetPeriod", installmentValueView.getText().toString());
            }
        }
        request.addField("AmtTransaction", mInput.amount);
        request.addField("MaskCardNo", AppUtils.maskCardNo(mInput.emvData));
        String memo = AppUtils.base64Encode(mInput.memo);
        request.addField("TxRemark", memo);
        appendFegFields();

        // onClick assigns mobile and email just before startPayment, so on that path they are
        // never null here. An empty string is passed to putMobileNo and putEmail unchanged.
        putMobileNo(request, mInput.mobile.toString());
        putEmail(request, mInput.email.toString());

        sendToWebService();
    }

    /**
     * Accepts 2 to 99 periods: "1" and "100" fail and "12" passes. The dialog field allows up to
     * three digits, so values from 100 to 999 can be typed and are rejected here.
     */
    private boolean isInstallmentCountValid() {
        int num = AppUtils.parseIntOrZero(installmentValueView);
        return num > 1 && num < 100;
    }

    /**
     * Adds the point-operation fields to request, and only when the isHappyGo field is set. In
     * each switch the default label shares the block of the cases grouped beside it, so any
     * paymentType not named elsewhere in that switch gets FEGType alone. Operations other than
     * BounsPoints, AddBuy and PointCut add nothing.
     */
    private void appendFegFields() {
        if (isHappyGo) {
            TransactionRequest.PointOperation happyGoType = happyGoInput.pointOperation;
            // BounsPoints: card payments (GeneralCard, UnionPay) also pass fegEmvTagData when it
            // is not blank.
            if (happyGoType == TransactionRequest.PointOperation.BounsPoints) {
                switch (happyGoInput.paymentType) {
                    case Hgi:
                    default:
                        request.addField("FEGType", happyGoInput.operationName);
                        break;
                    case GeneralCard:
                    case UnionPay:
                        request.addField("FEGType", happyGoInput.operationName);
                        if (AppUtils.isNotBlank(happyGoInput.fegEmvTagData)) {
                            request.addField("FEGEMVTagData", happyGoInput.fegEmvTagData);
                        }
                        break;
                }
            } else if (happyGoType == TransactionRequest.PointOperation.AddBuy) {
                switch (happyGoInput.paymentType) {
                    case GeneralCard:
                    case UnionPay:
                        request.addField("FEGType", happyGoInput.operationName);
                        if (AppUtils.isNotBlank(happyGoInput.fegEmvTagData)) {
                            request.addField("FEGEMVTagData", happyGoInput.fegEmvTagData);
                        }
                        request.addField("FEGPoint", mInput.point);
                        break;
                    case Hgi:
                        request.addField("FEGType", happyGoInput.operationName);
                        request.addField("FEGPoint", mInput.point);
                        break;
                    case Cash:
                    case GiftCertificate:
                    default:
                        request.addField("FEGType", happyGoInput.operationName);
                        break;
                }
            } else if (happyGoType == TransactionRequest.PointOperation.PointCut) {
                switch (happyGoInput.paymentType) {
                    case GeneralCard:
                    case UnionPay:
                        request.addField("FEGType", happyGoInput.operationName);
                        if (!AppUtils.hasHgCardNumExtra()) {
                            request.addField("FEGEMVTagData", happyGoInput.fegEmvTagData);
                        }
                        break;
                    case Cash:
                    case GiftCertificate:
                    case Hgi:
                    default:
                        request.addField("FEGType", happyGoInput.operationName);
                        break;
                }
            }
        }
    }

    /**
     * Fills the view from mInput and decides cardReadMode, which later steps depend on, so it must
     * run after onCreateView has looked up every view field. It also derives cardNo,
     * cardTypeString and starCardNo on mInput, which the senders and onClick read later.
     */
    private void bindPaymentDetail() {
        // Recognizing a TransactionRequest here is what turns on the whole point-operation path
        // for this fragment.
        if (mInput instanceof TransactionRequest) {
            happyGoInput = (TransactionRequest) mInput;
            isHappyGo = true;
        }
        if (isHappyGo) {
            // Outside transaction option A, the point-operation path hides the mobile and email
            // inputs, so the user cannot fill them in on that path.
            if (!AppUtils.isTransactionOptionA()) {
                mobileEmailLayout.setVisibility(View.GONE);
            }
            TransactionRequest.PointOperation happyGoType = happyGoInput.pointOperation;
            titleView.setText(happyGoInput.requestCode);
            // ReturnBack, CutBack and PointChange show points instead of the amount. AddBuy and
            // PointQuery show points alongside the amount.
            if (happyGoType == TransactionRequest.PointOperation.ReturnBack
                    || happyGoType == TransactionRequest.PointOperation.CutBack
                    || happyGoType == TransactionRequest.PointOperation.PointChange) {
                moneyLabelView.setVisibility(View.GONE);
                moneyView.setVisibility(View.GONE);
                pointLabelView.setVisibility(View.VISIBLE);
                pointView.setVisibility(View.VISIBLE);
                pointView.setText(mInput.point);
            } else if (happyGoType == TransactionRequest.PointOperation.AddBuy) {
                pointLabelView.setVisibility(View.VISIBLE);
                pointView.setVisibility(View.VISIBLE);
                pointView.setText(mInput.point);
            }
            if (happyGoType == TransactionRequest.PointOperation.PointQuery) {
                pointLabelView.setVisibility(View.VISIBLE);
                pointView.setVisibility(View.VISIBLE);
                pointView.setText(mInput.point);
            }
        } else {
            // A plain payment takes its title from LabelMap.payTypeNames by payment type; the
            // point path uses requestCode.
            titleView.setText(LabelMap.payTypeNames.get(mInput.paymentType));
        }

        // cardNo is derived from the EMV data and card type first, because getCardBrand below
        // takes it as an argument.
        mInput.cardNo = AppUtils.extractTrueCardNo(mInput.emvData, mInput.cardType);
        // For HappyGo, getCardBrand and maskCardNo below see no card type; mInput.cardType itself
        // stays, so a smart-pay card is still sent and confirmed as one.
        PaymentInput.CardType brandCardType = isHappyGo ? null : mInput.cardType;

        mInput.cardTypeString = AppUtils.getCardBrand(brandCardType, mInput.cardNo);
        mInput.starCardNo = AppUtils.maskCardNo(mInput.emvData, brandCardType);
        AppUtils.logDebug("isHappyGo = " + isHappyGo
                + ", mInput.starCardNo = " + mInput.starCardNo
                + ", dataPaymentHappyGo.happyGoSubType = " + (isHappyGo ? happyGoInput.paymentType : "")
                + ", dataPaymentHappyGo.happyGoType = " + (isHappyGo ? happyGoInput.pointOperation : "")
                + ", mInput.cardType = " + mInput.cardType
                + ", mInput.cardTypeString = " + mInput.cardTypeString + "");

        storeNameView.setText(PrefStore.getPref(PrefStore.PrefKey.MerchantName, ""));
        storeNoView.setText(PrefStore.getPref(PrefStore.PrefKey.MerchantNo, ""));
        terminalIdView.setText(PrefStore.getPref(PrefStore.PrefKey.TerminalId, ""));
        // On the isHappyGo path with a UnionPay brand, the label becomes "HappyGo". That happens
        // for Hgi, Cash and GiftCertificate in every case, and for card payments only under
        // ReturnBack, CutBack or PointChange. The label feeds the display and the later AMEX and
        // mobile-contactless checks.
        if (isHappyGo && mInput.cardTypeString.equals("UnionPay")) {
            TransactionRequest.PaymentType happyGoSubType = happyGoInput.paymentType;
            if (happyGoSubType != TransactionRequest.PaymentType.Hgi
                    && happyGoSubType != TransactionRequest.PaymentType.Cash
                    && happyGoSubType != TransactionRequest.PaymentType.GiftCertificate) {
                TransactionRequest.PointOperation happyGoType = happyGoInput.pointOperation;
                if (happyGoType == TransactionRequest.PointOperation.ReturnBack
                        || happyGoType == TransactionRequest.PointOperation.CutBack
                        || happyGoType == TransactionRequest.PointOperation.PointChange) {
                    mInput.cardTypeString = "HappyGo";
                }
            } else {
                mInput.cardTypeString = "HappyGo";
            }
        }
        cardTypeView.setText(mInput.cardTypeString);
        // For a cardTypeString of "U CARD", the first four characters of the masked number are
        // dropped before display.
        if ("U CARD".equalsIgnoreCase(mInput.cardTypeString)) {
            cardNoView.setText(mInput.starCardNo.substring(4, mInput.starCardNo.length()));
        } else {
            cardNoView.setText(mInput.starCardNo);
        }
        cardValidDateView.setText(mInput.validDate);
        // On the isHappyGo path, the four-digit row is hidden unless the card is AMEX with the
        // feature on, and the installment rows are hidden unless the type is INSTALLMENT. Later
        // steps hide these views again for every path.
        if (isHappyGo) {
            List<View> hiddenViews = new ArrayList<View>();
            if (!mInput.cardTypeString.equalsIgnoreCase("AMEX") || !AppUtils.isFourDbcEnabled()) {
                hiddenViews.add(dbcValueView);
                hiddenViews.add(dbcLayout);
            }
            if (mInput.paymentType != PaymentInput.PaymentType.INSTALLMENT) {
                hiddenViews.add(installmentLabelView);
                hiddenViews.add(installmentLayout);
            }
            for (View view : hiddenViews) {
                view.setVisibility(View.GONE);
            }
        }
        if (mInput.paymentType != PaymentInput.PaymentType.INSTALLMENT) {
            installmentLabelView.setVisibility(View.GONE);
            installmentLayout.setVisibility(View.GONE);
        }

        // Entry mode 51 covers several read channels. The second character of the extracted
        // card-type code picks between them: "5" means chip, otherwise the mobile-contactless
        // check decides between MCP and wave. If extraction fails, cardReadMode stays null. That
        // hides the expiry-date row below and makes continuePayment take its non-chip path.
        if (mInput.cardCode == 51) {
            try {
                if (AppUtils.extractCardTypeCode(mInput.emvData).substring(1, 2).equals("5")) {
                    cardReadMode = LabelMap.CardChannel.CHIP;
                    cardNoView.setText(cardNoView.getText().toString() + "(C)");
                } else if (AppUtils.isMobileContactless(mInput.cardTypeString, mInput.emvData)) {
                    cardReadMode = LabelMap.CardChannel.MCP;
                    cardNoView.setText(cardNoView.getText().toString() + "(T)");
                } else {
                    cardReadMode = LabelMap.CardChannel.WAVE;
                    cardNoView.setText(cardNoView.getText().toString() + "(W)");
                }
            } catch (Exception ex) {
                AppUtils.logDebug(ex);
            }
        } else if (mInput.cardCode == 52) {
            cardReadMode = LabelMap.CardChannel.CHIP;
            cardNoView.setText(cardNoView.getText().toString() + "(C)");
        } else if (mInput.cardCode == 53) {
            cardReadMode = LabelMap.CardChannel.STRIP;
            cardNoView.setText(cardNoView.getText().toString() + "(S)");
        } else if (mInput.cardCode == 54) {
            if (AppUtils.isMobileContactless(mInput.cardTypeString, mInput.emvData)) {
                cardReadMode = LabelMap.CardChannel.MCP;
                cardNoView.setText(cardNoView.getText().toString() + "(T)");
            } else {
                cardReadMode = LabelMap.CardChannel.WAVE;
                cardNoView.setText(cardNoView.getText().toString() + "(W)");
            }
        }
        // Runs after the suffix is appended, so the mask covers the first six characters of the
        // displayed text, whether or not it was shortened for U CARD.
        cardNoView.setText(maskCardPrefix(cardNoView.getText().toString()));
        moneyView.setText("NT$ " + AppUtils.formatAmount(mInput.amount));
        noteView.setText(mInput.memo);
        // The four-digit dialog takes precedence: an AMEX installment payment opens only that
        // dialog here, and the installment count is asked for when OK is pressed.
        if (mInput.cardTypeString.equalsIgnoreCase("AMEX") && AppUtils.isFourDbcEnabled()) {
            showDbcInputDialog();
        } else if (mInput.paymentType == PaymentInput.PaymentType.INSTALLMENT) {
            showInstallmentDialog();
        }

        // Both four-digit views are hidden for every card. The code entered through the dialog is
        // kept in dbcValueView, which sendGeneralPayment and onClick read.
        rootView.findViewById(R.id.txt_4our_dbc).setVisibility(View.GONE);
        rootView.findViewById(R.id.lay_4dbc).setVisibility(View.GONE);
        if (mInput.paymentType != PaymentInput.PaymentType.INSTALLMENT) {
            installmentLabelView.setVisibility(View.GONE);
            installmentLayout.setVisibility(View.GONE);
        }
        // The expiry date is shown only for a STRIP read; a null cardReadMode hides it too.
        if (cardReadMode != LabelMap.CardChannel.STRIP) {
            cardDateTitleView.setVisibility(View.GONE);
            cardValidDateView.setVisibility(View.GONE);
        }
    }

    /**
     * 執行交易
     */
    private void startPayment() {
        AppUtils.logDebug("sendPayment");
        AppUtils.showProgressDialog(getString(R.string.str_authing));

        // The chosen sender and its web-service call run on this new thread, not on the caller's.
        // The progress dialog shown above stays until a later path calls AppUtils.dismissDialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When no KeyExchangeManager instance exists yet, runSyncTask runs first on this
                // thread, before any sender passes getInstance() to MposMessage.
                if (KeyExchangeManager.getInstance() == null) {
                    runSyncTask();
                }

                if (isHappyGo) {
                    TransactionRequest.PointOperation happyGoType = happyGoInput.pointOperation;
                    TransactionRequest.PaymentType happyGoSubType = happyGoInput.paymentType;
                    AppUtils.logDebug("happyGoType = " + happyGoType + ", happyGoSubType = " + happyGoSubType);
                    // The order of the checks decides the route. INSTALLMENT goes to the general
                    // sender before the point operation is looked at; ReturnBack and CutBack go to
                    // the return sender; PointChange, Cash and GiftCertificate go to
                    // sendHappyGoPayment; everything else goes to the smart-pay or general sender
                    // by card type. For example, BounsPoints with GeneralCard and a non-smart-pay
                    // card ends in sendGeneralPayment(true).
                    if (mInput.paymentType == PaymentInput.PaymentType.INSTALLMENT) {
                        sendGeneralPayment(true);
                    } else if (happyGoType == TransactionRequest.PointOperation.ReturnBack
                            || happyGoType == TransactionRequest.PointOperation.CutBack) {
                        sendHappyGoReturn();
                    } else if (happyGoType == TransactionRequest.PointOperation.PointChange
                            || happyGoSubType == TransactionRequest.PaymentType.GiftCertificate
                            || happyGoSubType == TransactionRequest.PaymentType.Cash) {
                        sendHappyGoPayment();
                    } else {
                        if (mInput.cardType == PaymentInput.CardType.SMART_PAY) {
                            sendSmartPayPayment();
                        } else {
                            sendGeneralPayment(true);
                        }
                    }
                } else {
                    if (mInput.cardType == PaymentInput.CardType.SMART_PAY) {
                        sendSmartPayPayment();
                    } else {
                        sendGeneralPayment(false);
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the point-only request for PointChange and for Cash or GiftCertificate payments. EMV
     * data comes from mInput rather than from fegEmvTagData.
     */
    private void sendHappyGoPayment() {
        AppUtils.logDebug("sendHappyGoPayment");
        request = new MposMessage(KeyExchangeManager.getInstance());
        request.addField("TransactionCode", "TXN_FEG_U020");
        request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));// 讀卡機序號
        request.addField("SendTime", AppUtils.currentTimestamp());
        request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));// 上Token
        request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude); // 緯度
        request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude); // 經度
        if (AppUtils.hasHgCardNumExtra()) {
            request.addField("ActionType", "cross");
            request.addField("FEGQueryString", AppUtils.getHgCardNumFromIntent());
        }
        String memo = AppUtils.base64Encode(mInput.memo);
        request.addField("TxRemark", memo);
        TransactionRequest.PaymentType happyGoSubType = happyGoInput.paymentType;
        TransactionRequest.PointOperation happyGoType = happyGoInput.pointOperation;
        AppUtils.logDebug("happyGoType = " + happyGoType + ", happyGoSubType = " + happyGoSubType);
        // Each of the four handled operations adds FEGType and any non-blank EMV data; Cash and
        // GiftCertificate also add FEGPaymentTerm as the enum constant's name, "Cash" or
        // "GiftCertificate". AmtTransaction goes with BounsPoints, PointCut and AddBuy, and
        // FEGPoint with AddBuy and PointChange. Any other operation gets only the common fields.
        if (happyGoType == TransactionRequest.PointOperation.BounsPoints) {
            request.addField("FEGType", happyGoInput.operationName);
            if (happyGoSubType == TransactionRequest.PaymentType.Cash
                    || happyGoSubType == TransactionRequest.PaymentType.GiftCertificate) {
                request.addField("FEGPaymentTerm", happyGoSubType.name());
            }
            if (AppUtils.isNotBlank(mInput.emvData)) {
                request.addField("FEGEMVTagData", mInput.emvData);
            }
            request.addField("AmtTransaction", mInput.amount);
        } else if (happyGoType == TransactionRequest.PointOperation.PointCut) {
            request.addField("FEGType", happyGoInput.operationName);
            if (happyGoSubType == TransactionRequest.PaymentType.Cash
                    || happyGoSubType == TransactionRequest.PaymentType.GiftCertificate) {
                request.addField("FEGPaymentTerm", happyGoSubType.name());
            }
            if (AppUtils.isNotBlank(mInput.emvData)) {
                request.addField("FEGEMVTagData", mInput.emvData);
            }
            request.addField("AmtTransaction", mInput.amount);
        } else if (happyGoType == TransactionRequest.PointOperation.AddBuy) {
            request.addField("FEGType", happyGoInput.operationName);
            if (happyGoSubType == TransactionRequest.PaymentType.Cash
                    || happyGoSubType == TransactionRequest.PaymentType.GiftCertificate) {
                request.addField("FEGPaymentTerm", happyGoSubType.name());
            }
            if (AppUtils.isNotBlank(mInput.emvData)) {
                request.addField("FEGEMVTagData", mInput.emvData);
            }
            request.addField("AmtTransaction", mInput.amount);
            request.addField("FEGPoint", mInput.point);
        } else if (happyGoType == TransactionRequest.PointOperation.PointChange) {
            request.addField("FEGType", happyGoInput.operationName);
            if (AppUtils.isNotBlank(mInput.emvData)) {
                request.addField("FEGEMVTagData", mInput.emvData);
            }
            request.addField("FEGPoint", mInput.point);
        }

        putMobileNo(request, mInput.mobile.toString());
        putEmail(request, mInput.email.toString());
        sendToWebService();
    }

    /**
     * Builds a return request for ReturnBack or CutBack, the two operations that startPayment
     * routes here. ReturnBack selects FEG_REFREWARD_U020 and any other operation
     * FEG_REFREDEEM_U020. No amount is sent, only FEGPoint.
     */
    private void sendHappyGoReturn() {
        AppUtils.logDebug("sendHappyGoReturnBack");
        TransactionRequest.PointOperation happyGoType = happyGoInput.pointOperation;
        request = new MposMessage(KeyExchangeManager.getInstance());
        request.addField("TransactionCode", happyGoType == TransactionRequest.PointOperation.ReturnBack ? "FEG_REFREWARD_U020" : "FEG_REFREDEEM_U020");
        request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));// 讀卡機序號
        request.addField("SendTime", AppUtils.currentTimestamp());
        request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));// 上Token
        request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude); // 緯度
        request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude); // 經度
        request.addField("TxRemark", AppUtils.base64Encode(mInput.memo));
        if (AppUtils.isNotBlank(mInput.emvData)) {
            request.addField("FEGEMVTagData", mInput.emvData);
        }
        request.addField("FEGPoint", mInput.point);
        putMobileNo(request, mInput.mobile.toString());
        putEmail(request, mInput.email.toString());
        if (AppUtils.hasHgCardNumExtra()) {
            request.addField("ActionType", "cross");
            request.addField("FEGQueryString", AppUtils.getHgCardNumFromIntent());
        }
        sendToWebService();
    }

    /**
     * Smart-pay authorization. Unlike sendGeneralPayment, it always sends POSEntryMode, uses
     * condition code "37", forwards the raw EMV data as SPTagData and adds mInput's
     * TransactionDateTime. It adds no installment, bonus or point fields.
     */
    private void sendSmartPayPayment() {
        AppUtils.logDebug("sendSmartPayPayment");
        request = new MposMessage(KeyExchangeManager.getInstance());
        request.addField("TransactionCode", "SP_AUTH_U020");
        request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));// 讀卡機序號
        request.addField("SendTime", AppUtils.currentTimestamp());
        request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));// 上Token
        request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude); // 緯度
        request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude); // 經度
        request.addField("POSEntryMode", AppUtils.extractCardTypeCode(mInput.emvData));
        request.addField("POSConditionCode", "37");
        request.addField("TransactionDateTime", mInput.transactionDateTime);
        request.addField("SPTagData", mInput.emvData);
        request.addField("DevicePlatform", AppUtils.getPlatformName());
        request.addField("MaskCardNo", AppUtils.maskCardNo(mInput.emvData));
        String memo = AppUtils.base64Encode(mInput.memo);
        request.addField("TxRemark", memo);
        request.addField("AmtTransaction", mInput.amount);

        putMobileNo(request, mInput.mobile.toString());
        putEmail(request, mInput.email.toString());
        sendToWebService();
    }

    /**
     * Posts request and acts on the reply. When handleResponseError returns true, nothing more
     * happens here. On ResponseCode "000", the TransactionID and the returned EMV data are stored
     * in mInput and the reader is told to continue; any other code takes the failure branch.
     */
    private void sendToWebService() {
        AppUtils.logDebug("sendToWebService, isHappyGo = " + isHappyGo);

        SoapClient sc = new SoapClient();
        sc.execute(request);

        String respCode = request.getValue("ResponseCode");
        request.getValue("ResponseMsg");

        // Once a reversal has been sent, reversalSent is true and the reversal reply skips
        // all of the result handling below. The flag is never cleared in this class, so a later
        // call of sendToWebService on this instance also returns here.
        if (reversalSent) return;

        if (!handleResponseError(request)) {
            if (respCode.equals("000")) {
                // In API mode, when the HG card-number extra matches the card data, the
                // result is handled at once and the reader is not told to continue. Other approved
                // paths call continuePayment, and the result is only handled later, in
                // notifySuccess.
                if (AppUtils.isApiMode() && AppUtils.hasHgCardNumExtra() && AppUtils.hasMatchingCardField(mInput.emvData)) {
                    handleTransactionResult();
                } else if (isHappyGo) {
                    TransactionRequest.PointOperation happyGoType = happyGoInput.pointOperation;
                    mInput.transactionId = request.getValue("TransactionID");
                    mInput.emvResponse = request.getValue("EMVTagData");
                    continuePayment();
                    // Of the HappyGo operations, only PointChange finishes here. The others wait
                    // for the reader callback that follows continuePayment.
                    if (happyGoType == TransactionRequest.PointOperation.PointChange) {
                        handleTransactionResult();
                    }
                } else {
                    mInput.transactionId = request.getValue("TransactionID");
                    mInput.emvResponse = request.getValue("EMVTagData");
                    continuePayment();
                }
            } else {
                // On a declined reply, any returned EMV data is converted from hex and sent to the
                // reader tagged as CancelPayment, so its acknowledgement reaches notifySuccess
                // under that action.
                mInput.emvResponse = request.getValue("EMVTagData");
                if (mInput.emvResponse != null && !mInput.emvResponse.isEmpty()) {
                    byte[] payload = AppUtils.hexToBytes(mInput.emvResponse);
                    DeviceManager.getExisting().sendCommand(payload, LabelMap.PaymentAction.CancelPayment.ordinal());
                }
                // The dialog's click ends the flow. API mode queues a reader cancel and returns
                // RESULT_CANCELED; otherwise event 2 is sent with mInput.
                AppUtils.showTransactionResult(request, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppUtils.isApiMode()) {
                            DeviceManager.getExisting().queueGetDevices(LabelMap.PaymentAction.CancelPayment.ordinal());
                            List<String[]> result = new ArrayList<String[]>();
                            result.add(new String[]{"msg", "刷卡失敗"});
                            AppUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, result);
                        } else {
                            AppUtils.dismissDialog();
                            ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 2, mInput);
                        }
                    }
                });
            }
        }
    }

    /**
     * Records the approved reply in mInput and sends event 4. One case ends earlier, without
     * copying any reply fields: BounsPoints outside transaction option A with a Cash or
     * GiftCertificate payment. In API mode it returns RESULT_OK with buildTransactionParams;
     * otherwise it shows a success dialog whose click sends event 4.
     */
    private void handleTransactionResult() {
        if (isHappyGo) {
            TransactionRequest.PointOperation happyGoType = happyGoInput.pointOperation;
            if (happyGoType == TransactionRequest.PointOperation.BounsPoints
                    && !AppUtils.isTransactionOptionA()) {
                TransactionRequest.PaymentType happyGoSubType = happyGoInput.paymentType;
                if (happyGoSubType == TransactionRequest.PaymentType.Cash
                        || happyGoSubType == TransactionRequest.PaymentType.GiftCertificate) {
                    if (AppUtils.isApiMode()) {
                        List<String[]> data = AppUtils.buildTransactionParams(mInput);
                        AppUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
                        return;
                    } else {
                        AppUtils.showMessageDialog(happyGoInput.requestCode + "\r\n交易成功", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppUtils.dismissDialog();
                                ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 4, mInput);
                            }
                        });
                        return;
                    }
                }
            }
        }

        // All values are read from request, so this must run while request still holds the payment
        // reply and before any reversal replaces it.
        mInput.invNo = request.getValue("INVNo");
        mInput.fegMaskCardNo = request.getValue("fegmaskcardno");
        mInput.sendTime = request.getValue("SendTime");
        mInput.qrCode = request.getValue("QRCode");
        mInput.maskedCardNo = request.getValue("MaskCardNo");
        mInput.maskCardNoEx = request.getValue("MaskCardNoEx");
        mInput.rrn = request.getValue("RRN");
        mInput.spRrn = request.getValue("SPRRN");
        mInput.rrn = request.getValue("RRN");
        mInput.approvalCode = request.getValue("ApprovalCode");
        mInput.emvResponse = request.getValue("EMVTagData");
        mInput.transactionDateTime = request.getValue("TransactionDateTime");
        mInput.transactionId = request.getValue("TransactionID");
        // SignRequired counts only when the reply value is exactly "true"; any other text, such as
        // "TRUE" or "false", leaves it false.
        mInput.signRequired = request.getValue("SignRequired").equals("true");
        mInput.downPayment = request.getValue("DownPayment");
        mInput.installmentPayment = request.getValue("InstallmetPayment");
        mInput.installmentPeriod = request.getValue("InstallmetPeriod");
        mInput.installmentFee = request.getValue("InstallmetFee");
        mInput.installmentIndicator = request.getValue("InstallmetIndicator");
        mInput.pointOfRedemption = request.getValue("PointOfRedemption");
        mInput.pointOfBalance = request.getValue("PointOfBalance");
        mInput.paidCreditAmt = request.getValue("PaidCreditAmt");
        mInput.authConfirmImage = request.getValue("AuthConfirmImage");
        mInput.redeemAmount = request.getValue("redeemamount");
        mInput.insufficientPoint = request.getValue("insufficientpoint");
        mInput.remainingPoint = request.getValue("remainingpoint");
        AppUtils.dismissDialog();
        ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 4, mInput);
    }

    /**
     * Asks for the four-digit code in a non-cancelable dialog posted to the UI thread. Cancel
     * clears the stored code, so the next OK press in onClick reopens this dialog.
     */
    private void showDbcInputDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View customView = AppMain.getCurrentActivity().getLayoutInflater()
                        .inflate(R.layout.btn_2_4dbc_center_input_dialog, null);

                TextView message = (TextView) customView
                        .findViewById(R.id.txt_message);
                message.setText("請輸入驗證碼(4DBC)");
                final EditText inputField = (EditText) customView.findViewById(R.id.edit_dialog_input);
                inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                inputField.setText("");
                inputField.setHint("4DBC");
                AppMain.setCurrentDialog(new CustomDialog(AppMain.getCurrentActivity(), customView, R.style.dialog));
                AppMain.getCurrentDialog().setCancelable(false);
                AppMain.getCurrentDialog().show();
                customView.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dbcValueView.setText("");
                        AppMain.getCurrentDialog().dismiss();
                    }
                });
                customView.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed text is stored before it is checked, so a short value stays in
                        // dbcValueView. The filter caps input at four characters, so only shorter
                        // input, such as "12", fails and reopens the dialog after the message.
                        String data = inputField.getText()
                                .toString();
                        dbcValueView.setText(data);
                        if (dbcValueView.getText().length() != 4) {

                            AppUtils.showMessageDialog("請輸入正確驗證碼", new View.OnClickListener() {
                                @Override
                                public void onClick(View officialView) {
                                    showDbcInputDialog();
                                }
                            });

                        } else {
                            AppMain.getCurrentDialog().dismiss();
                        }
                    }
                });

            }
        });
    }

    /**
     * Shows the installment error; its click reopens the installment dialog, so the user loops
     * until the count is valid or the dialog is cancelled.
     */
    private void showInstallmentPrompt() {
        AppUtils.showMessageDialog("請輸入正確分期期數", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInstallmentDialog();
            }
        });
    }

    /**
     * Prefills the dialog with the current count and stores the typed value before
     * isInstallmentCountValid checks it. Cancel closes without clearing, so onClick checks the
     * count again on OK.
     */
    private void showInstallmentDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View customView = AppMain.getCurrentActivity().getLayoutInflater()
                        .inflate(R.layout.btn_2_center_input_dialog, null);

                TextView message = (TextView) customView
                        .findViewById(R.id.txt_message);
                message.setText("請輸入分期期數");
                final EditText inputField = (EditText) customView.findViewById(R.id.edit_dialog_input);
                inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                inputField.setText(installmentValueView.getText());
                inputField.setHint("分期期數");
                AppMain.setCurrentDialog(new CustomDialog(AppMain.getCurrentActivity(), customView, R.style.dialog));
                AppMain.getCurrentDialog().setCancelable(false);
                AppMain.getCurrentDialog().show();
                customView.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String data = inputField.getText()
                                .toString();
                        installmentValueView.setText(data);
                        if (!isInstallmentCountValid()) {
                            showInstallmentPrompt();
                        } else {
                            AppMain.getCurrentDialog().dismiss();
                        }
                    }
                });
                customView.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppMain.getCurrentDialog().dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onCreateView, so reader callbacks stop reaching a fragment
        // whose views are gone.
        DeviceManager.getExisting().removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        super.onCreateView(i, c, b);
        // data is the input handed to the fragment through BaseFragment. Every view below must be
        // looked up before bindPaymentDetail, which uses them.
        mInput = data;
        rootView = i.inflate(R.layout.payment_detial, c, false);

        mobileEmailLayout = rootView.findViewById(R.id.lay_mobile_email);
        okButton = (Button) rootView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        rootView.findViewById(R.id.txt_cutsomer_tel).setOnClickListener(this);


        titleView = (TextView) rootView.findViewById(R.id.txt_title);

        mobileInput = (EditText) rootView.findViewById(R.id.edit_mobile);
        emailInput = (EditText) rootView.findViewById(R.id.edit_email);

        AppUtils.disableTextSelectionMenu(mobileInput);
        mobileInput.setLongClickable(false);
        AppUtils.disableTextSelectionMenu(emailInput);
        emailInput.setLongClickable(false);

        storeNameView = (TextView) rootView.findViewById(R.id.txt_store_name);
        storeNoView = (TextView) rootView.findViewById(R.id.txt_store_no);
        terminalIdView = (TextView) rootView.findViewById(R.id.txt_terminal_id);
        cardTypeView = (TextView) rootView.findViewById(R.id.txt_card_type);
        cardNoView = (TextView) rootView.findViewById(R.id.txt_card_no);
        cardValidDateView = (TextView) rootView.findViewById(R.id.txt_card_valid_date);
        cardDateTitleView = (TextView) rootView.findViewById(R.id.txt_title_card_date);
        moneyLabelView = (TextView) rootView.findViewById(R.id.txt_money_label);
        moneyView = (TextView) rootView.findViewById(R.id.txt_money);
        pointLabelView = (TextView) rootView.findViewById(R.id.txt_point_label);
        pointView = (TextView) rootView.findViewById(R.id.txt_point);
        // The point rows start hidden; bindPaymentDetail shows them only for the point operations
        // that need them.
        pointLabelView.setVisibility(View.GONE);
        pointView.setVisibility(View.GONE);
        noteView = (TextView) rootView.findViewById(R.id.txt_note);
        dbcValueView = (TextView) rootView.findViewById(R.id.txt_4dbc_value);
        dbcLayout = rootView.findViewById(R.id.lay_4dbc);
        rootView.findViewById(R.id.txt_update_4dbc).setOnClickListener(this);

        installmentLabelView = (TextView) rootView.findViewById(R.id.txt_installment_label);
        installmentLayout = rootView.findViewById(R.id.lay_installment);
        installmentValueView = (TextView) rootView.findViewById(R.id.txt_installment_value);
        rootView.findViewById(R.id.txt_update_installment).setOnClickListener(this);

        bindPaymentDetail();
        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        // Posted so the scroll runs after layout has measured the content, leaving the view
        // scrolled to the bottom.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // Registered last, after the fields that the callbacks read have been set.
        DeviceManager.getExisting().addListener(this);

        return rootView;
    }

    @Override
    public void notifySuccess(int objId, String packetId, HashMap<String, String> params) {
        // For a ContinuePayment acknowledgement on a CHIP read, characters 4 and 5 of the hex text
        // in "src" decide the outcome. "42" records the result; anything else sends a reversal
        // with that data and shows a cancel dialog whose click sends event 2. For example, a src
        // of "ABCD42..." gives "42". Other read modes record the result without this check.
        AppUtils.logDebug("objId = " + objId, packetId);
        if (objId == LabelMap.PaymentAction.ContinuePayment.ordinal()) {
            if (cardReadMode == LabelMap.CardChannel.CHIP) {
                String emv = params.get("src");
                String sw = emv.substring(4, 6);
                if (sw.equals("42")) {
                    handleTransactionResult();
                } else {
                    sendReversal(emv);
                    AppUtils.showMessageDialog("取消刷卡", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 2, null);
                            AppUtils.dismissDialog();
                        }
                    });
                }
            } else {
                handleTransactionResult();
            }
        } else if (objId == LabelMap.PaymentAction.CancelPayment.ordinal()) {
            // CancelPayment acknowledgement: outside API mode, a cancel dialog sends event 2; in
            // API mode nothing happens here.
            if (!AppUtils.isApiMode()) {
                AppUtils.showMessageDialog("取消刷卡", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 2, null);
                        AppUtils.dismissDialog();
                    }
                });
            }
        }
    }

    @Override
    public void notifyReply(int objId, HashMap<String, String> response) {
        AppUtils.logDebug("objs = " + objId, response);
        // Only a reply whose Content is "a003" is acted on: API mode returns RESULT_CANCELED,
        // otherwise a failure dialog sends event 3. Other replies are only logged.
        String packetRe = response.get("Content");
        if (packetRe.equals("a003")) {
            if (AppUtils.isApiMode()) {
                List<String[]> result = new ArrayList<String[]>();
                result.add(new String[]{"msg", "刷卡失敗"});
                AppUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, result);
            } else {
                AppUtils.showMessageDialog("刷卡失敗", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 3, null);
                        AppUtils.dismissDialog();
                    }
                });
            }
        }
    }

    @Override
    public void notifyFailure(int objId, String packetId, HashMap<String, String> params) {
        AppUtils.logDebug("status = " + objId, packetId);
        // A failed ContinuePayment reverses the approved payment with whatever data the reader
        // returned; a null "src" leaves EMVTagData out of the reversal. The reversal is sent on
        // the calling thread before the dialog or activity result.
        if (objId == LabelMap.PaymentAction.ContinuePayment.ordinal()) {
            sendReversal(params.get("src"));
            if (!AppUtils.isApiMode()) {
                AppUtils.showMessageDialog("取消刷卡", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 3, null);
                        AppUtils.dismissDialog();
                    }
                });
            } else {
                DeviceManager.getExisting().queueGetDevices(LabelMap.PaymentAction.CancelPayment.ordinal());
                List<String[]> result = new ArrayList<String[]>();
                result.add(new String[]{"msg", "取消刷卡"});
                AppUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, result);
            }
        } else {
            if (!AppUtils.isApiMode()) {
                AppUtils.showMessageDialog(getString(R.string.str_auth_fail), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 3, null);
                        AppUtils.dismissDialog();
                    }
                });
            } else {
                DeviceManager.getExisting().queueGetDevices(LabelMap.PaymentAction.CancelPayment.ordinal());
                List<String[]> result = new ArrayList<String[]>();
                result.add(new String[]{"msg", getString(R.string.str_auth_fail)});
                AppUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, result);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void goBack() {
        // Back ends the screen with event 1, or with RESULT_CANCELED in API mode. Unlike the
        // cancel button, it does not queue a CancelPayment to the reader.
        AppUtils.logDebug("onBackPressed");
        if (!AppUtils.isApiMode()) {
            ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 1, null);
        } else {
            List<String[]> result = new ArrayList<String[]>();
            result.add(new String[]{"msg", "使用者取消"});
            AppUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, result);
        }
    }

    /**
     * Tells the reader to finish the transaction on a new thread, tagging the command with the
     * ContinuePayment ordinal that notifySuccess and notifyFailure match on. A CHIP read with
     * returned EMV data sends those bytes; every other case, including a null cardReadMode, sends
     * a null payload.
     */
    protected void continuePayment() {
        AppUtils.logDebug("cuntinuePayment");
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppUtils.logDebug("continuePayment.run");
                try {
                    if (cardReadMode == LabelMap.CardChannel.CHIP && (AppUtils.isNotBlank(mInput.emvResponse))) {
                        AppUtils.logDebug("sendCommand");
                        DeviceManager.getExisting().sendCommand(
                                AppUtils.hexToBytes(mInput.emvResponse),
                                LabelMap.PaymentAction.ContinuePayment.ordinal());
                    } else {
                        AppUtils.logDebug("continuePayment");
                        DeviceManager.getExisting().sendPayload(null, true, LabelMap.PaymentAction.ContinuePayment.ordinal());
                    }
                } catch (Exception ex) {
                    AppUtils.logDebug(ex);
                    AppUtils.showMessageDialog("刷卡機驗證失敗", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.dismissDialog();
                            ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 2, mInput);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                // OK checks in order: the four-digit code (empty reopens the dialog, any other
                // wrong length shows an error), then the installment count, then the mobile number
                // and the email, each of the last two only when not empty. Only when all pass are
                // the contact values copied into mInput and startPayment called, so the senders
                // see the entered values.
                String email = emailInput.getText().toString();
                String mobile = mobileInput.getText().toString();
                if (mInput.cardTypeString.equalsIgnoreCase("AMEX") && AppUtils.isFourDbcEnabled()) {
                    if (dbcValueView.getText().length() == 0) {
                        showDbcInputDialog();
                        return;
                    } else if (dbcValueView.getText().length() != 4) {
                        AppUtils.showMessageDialog("請輸入正確驗證碼");
                        return;
                    }
                }
                if (mInput.paymentType == PaymentInput.PaymentType.INSTALLMENT) {
                    if (!isInstallmentCountValid()) {
                        showInstallmentPrompt();
                        return;
                    }
                }
                if (!mobile.isEmpty() && !AppUtils.isValidMobile(mobile)) {
                    AppUtils.showMessageDialog(getString(R.string.str_please_input_mobile));
                    return;
                }
                if (!email.isEmpty() && !AppUtils.containsEmail(email)) {
                    AppUtils.showMessageDialog(getString(R.string.str_email_format_validation_error));
                    return;
                }
                mInput.email = email;
                mInput.mobile = mobile;
                startPayment();
                break;

            case R.id.btn_cancel:
                // The reader cancel is queued in both modes before the screen is left.
                DeviceManager.getExisting().queueGetDevices(LabelMap.PaymentAction.CancelPayment.ordinal());
                if (AppUtils.isApiMode()) {
                    List<String[]> result = new ArrayList<String[]>();
                    result.add(new String[]{"msg", "使用者取消"});
                    AppUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, result);
                } else {
                    ActivityEventBus.getInstance().notifyListeners(screenId, PaymentDetailFragment.class, 3, null);
                }
                break;

            case R.id.txt_update_4dbc:
                showDbcInputDialog();
                break;

            case R.id.txt_update_installment:
                showInstallmentDialog();
                break;

            case R.id.txt_cutsomer_tel:
                AppUtils.showContactServiceDialog();
                break;
        }
    }

}
