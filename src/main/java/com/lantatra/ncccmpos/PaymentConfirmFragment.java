/*
 * Shows the payment confirmation screen for a PaymentInput, takes the confirm or re-sign tap, and
 * either finishes locally or sends an authorization message over SOAP. onCreateView binds the
 * views and calls setupViews, which records the start time used by the smart-pay timeout and
 * detects whether the input is a TransactionRequest carrying point-operation details. On confirm,
 * onClick chooses between finishing at once, asking for a signature, or calling sendAuthorization,
 * which fills the shared request field on a worker thread. finishPayment then copies response
 * values from that same field into the input before raising the completion event. Results leave
 * the fragment only as numbered events on ActivityEventBus.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.PaymentInput;
import com.lantatra.ncccmpos.model.TransactionRequest;

import java.util.Date;

public class PaymentConfirmFragment extends BaseFragment<PaymentInput> implements View.OnClickListener {
    private ImageView signatureImage;
    private TextView noSignText;
    private View signatureLayout;
    private Button confirmButton;
    private TextView titleText;
    private ImageView detailImage;
    private View longMsgView;
    private ScrollView scrollView;
    private View rootView = null;
    private TransactionRequest paymentInfo;
    /**
     * Set only in setupViews when data is a TransactionRequest; while false, paymentInfo stays
     * null and every point-operation branch is skipped.
     */
    private boolean hasPaymentInfo;
    /**
     * Starting point for the smart-pay confirm timeout checked in onClick.
     */
    private Date startTime;
    /**
     * Written by the build methods on the worker thread in sendAuthorization and read back by
     * finishPayment; stays null until the first authorization, which finishPayment checks for on
     * its local-finish paths.
     */
    MposMessage request;

    /**
     * Smart-pay confirm window of 300 seconds, measured from startTime.
     */
    private int timeoutSeconds = 60 * 5;

    /**
     * Builds the general auth message into the shared request field; must run before the sign
     * image, contact fields and SOAP call are added in sendAuthorization. Optional fields
     * (ActionType, FEGQueryString, EMVTagData, AdditionalAmt) are added only when their condition
     * holds, so the message carries no empty entries for them.
     */
    private void buildAuthRequest() {
        // Each call replaces the previous message, so no field from an earlier attempt carries
        // over.
        request = new MposMessage(KeyExchangeManager.getInstance());
        request.addField("TransactionCode", "TXN_AUTH_U021");
        request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
        request.addField("SendTime", Helper.currentTimestamp());
        request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
        request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
        request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
        request.addField("TransactionID", data.transactionId);

        if (Helper.isApiMode()) {
            request.addField("ActionType", "cross");
        }

        if (Helper.hasHgCardNumExtra()) {
            request.addField("FEGQueryString", Helper.getHgCardNumFromIntent());
        }

        Helper.logDebug("EMVTagData length = " + (data.emvData == null ? 0 : data.emvData.length()));
        if (Helper.isNotBlank(data.emvData)) {
            request.addField("EMVTagData", data.emvData);
        }

        // FEG fields go after EMVTagData and before AdditionalAmt; addFegFields adds nothing when
        // the input is not a TransactionRequest.
        addFegFields();

        if (Helper.isTipEnabled(data)) {
            request.addField("AdditionalAmt", data.additionalAmount);
        }
    }

    /**
     * Adds point-operation fields from paymentInfo to request. For BounsPoints, AddBuy and
     * PointCut, FEGType is always the operation name, and FEGEMVTagData follows only for
     * GeneralCard or UnionPay and only when the tag data is not blank. ReturnBack adds just
     * FEGEMVTagData, again only when it is not blank.
     */
    private void addFegFields() {
        if (!hasPaymentInfo) {
            return;
        }

        TransactionRequest.PointOperation pointOperation = paymentInfo.pointOperation;
        TransactionRequest.PaymentType paymentMethod = paymentInfo.paymentType;

        if (pointOperation == TransactionRequest.PointOperation.BounsPoints) {
            switch (paymentMethod) {
                case GeneralCard:
                case UnionPay:
                    request.addField("FEGType", paymentInfo.operationName);
                    if (!Helper.isNotBlank(paymentInfo.fegEmvTagData)) {
                        return;
                    }
                    request.addField("FEGEMVTagData", paymentInfo.fegEmvTagData);
                    break;
                default:
                    request.addField("FEGType", paymentInfo.operationName);
                    break;
            }
        } else if (pointOperation == TransactionRequest.PointOperation.AddBuy) {
            switch (paymentMethod) {
                case GeneralCard:
                case UnionPay:
                    request.addField("FEGType", paymentInfo.operationName);
                    if (!Helper.isNotBlank(paymentInfo.fegEmvTagData)) {
                        return;
                    }
                    request.addField("FEGEMVTagData", paymentInfo.fegEmvTagData);
                    break;
                default:
                    request.addField("FEGType", paymentInfo.operationName);
                    break;
            }
        } else if (pointOperation == TransactionRequest.PointOperation.PointCut) {
            switch (paymentMethod) {
                case GeneralCard:
                case UnionPay:
                    request.addField("FEGType", paymentInfo.operationName);
                    if (!Helper.isNotBlank(paymentInfo.fegEmvTagData)) {
                        return;
                    }
                    request.addField("FEGEMVTagData", paymentInfo.fegEmvTagData);
                    break;
                default:
                    request.addField("FEGType", paymentInfo.operationName);
                    break;
            }
        } else if (pointOperation == TransactionRequest.PointOperation.ReturnBack) {
            if (!Helper.isNotBlank(paymentInfo.fegEmvTagData)) {
                return;
            }

            request.addField("FEGEMVTagData", paymentInfo.fegEmvTagData);
        } else if (pointOperation == TransactionRequest.PointOperation.PointCut) {
            if (!Helper.isNotBlank(paymentInfo.fegEmvTagData)) {
                return;
            }

            request.addField("FEGEMVTagData", paymentInfo.fegEmvTagData);
        }
    }

    /**
     * Smart-pay variant: only the common header fields with the SP_AUTH_U021 code, and none of the
     * optional EMV, FEG or tip fields.
     */
    private void buildSmartPayRequest() {
        request = new MposMessage(KeyExchangeManager.getInstance());
        request.addField("TransactionCode", "SP_AUTH_U021");
        request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
        request.addField("SendTime", Helper.currentTimestamp());
        request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
        request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
        request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
        request.addField("TransactionID", data.transactionId);
    }

    private void setupViews() {
        // Resets the smart-pay timeout clock; onCreateView calls this method, so every view
        // rebuild restarts the window.
        startTime = new Date(System.currentTimeMillis());

        if (data instanceof TransactionRequest) {
            paymentInfo = (TransactionRequest)data;
            hasPaymentInfo = true;
        }

        if (hasPaymentInfo) {
            // Replaces the pay-type title set in onCreateView with the operation name.
            titleText.setText(paymentInfo.operationName);

            Helper.updateVisibility(
                paymentInfo.pointOperation,
                paymentInfo.paymentType,
                longMsgView,
                signatureLayout
            );
        }

        Helper.showBase64Image(detailImage, data.authConfirmImage);

        // Posted so the scroll runs after layout, once the content height is known.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                ((ScrollView)rootView.findViewById(R.id.payment_confirm_scrollView)).fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // Undoes the INVISIBLE set in onCreateView when no signature is required but a small one
        // exists, so that image still shows.
        if (!data.signRequired && data.smallSignImage != null) {
            signatureImage.setVisibility(View.VISIBLE);
            signatureImage.setImageBitmap(data.smallSignImage);
        }

        if (data.paymentType == PaymentInput.PaymentType.INSTALLMENT) {
            // installmentNoticed is set only by the dialog's button, so the notice appears again
            // on each view rebuild until it is dismissed that way.
            if (!data.installmentNoticed) {
                Helper.showInstallmentNoticeDialog(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            data.installmentNoticed = true;
                            Helper.dismissDialog();
                        }
                    }
                );
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.payment_confirm, container, false);

        scrollView = (ScrollView)rootView.findViewById(R.id.payment_confirm_scrollView);
        confirmButton = (Button)rootView.findViewById(R.id.payment_confirm_btn_ok);
        confirmButton.setOnClickListener(this);

        detailImage = (ImageView)rootView.findViewById(R.id.img_detial);
        longMsgView = rootView.findViewById(R.id.payment_confirm_txt_long_msg);
        signatureLayout = rootView.findViewById(R.id.payment_confirm_lay_signature);
        signatureImage = (ImageView)rootView.findViewById(R.id.payment_confirm_img_signature);
        signatureImage.setOnClickListener(this);

        if (data.smallSignImage != null) {
            signatureImage.setImageBitmap(data.smallSignImage);
        }

        titleText = (TextView)rootView.findViewById(R.id.payment_confirm_txt_title);
        titleText.setText(LabelMap.payTypeNames.get(data.paymentType));

        noSignText = (TextView)rootView.findViewById(R.id.payment_confirm_txt_no_sign);
        noSignText.setOnClickListener(this);

        // The no-sign text is hidden with INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if (data.signRequired) {
            noSignText.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.payment_confirm_txt_sign).setVisibility(View.VISIBLE);
            signatureImage.setVisibility(View.VISIBLE);
        } else {
            noSignText.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.payment_confirm_txt_sign).setVisibility(View.INVISIBLE);
            signatureImage.setVisibility(View.INVISIBLE);
        }

        // Must run after all the views above are bound, since it writes to titleText, longMsgView,
        // signatureLayout, detailImage and signatureImage.
        setupViews();

        return rootView;
    }

    @Override
    public void goBack() {
        Helper.logDebug("onBackPressed");
        // Event code 1 with no payload; the listener decides where to navigate.
        ActivityEventBus.getInstance().notifyListeners(screenId, PaymentConfirmFragment.class, 1, null);
    }

    /**
     * Sends the authorization: builds and executes the request on a
     * background thread while the progress dialog is shown.
     */
    protected void sendAuthorization() {
        Helper.showProgressDialog(getString(R.string.str_authing));

        // The network call and bitmap work run off the main thread; on approval the progress
        // dialog is dismissed in finishPayment.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Whichever builder runs, request is replaced before the signature and contact
                // fields are appended.
                if (data.cardType == PaymentInput.CardType.SMART_PAY) {
                    buildSmartPayRequest();
                } else {
                    buildAuthRequest();
                }

                Helper.logDebug("mInput.SignRequired = " + data.signRequired);
                if (data.signRequired) {
                    request.addField("SignImage", data.signImage);
                } else {
                    Helper.logDebug("mInput.smallSignImage = " + data.smallSignImage);
                    Bitmap smallSignImage = data.smallSignImage;
                    // Without a required signature, the placeholder drawable scaled to 384 pixels
                    // wide is the base image; a small signature, if present, is overlaid on it,
                    // and the result is sent as hex-encoded JPEG bytes.
                    Bitmap noSign = Helper.scaleTo384Width(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.nosign_s));

                    if (smallSignImage == null) {
                        request.addField("SignImage", Helper.bytesToHex(Helper.bitmapToJpegBytes(noSign)));
                    } else {
                        Bitmap correct = Helper.overlayBitmap(noSign, data.smallSignImage);
                        request.addField("SignImage", Helper.bytesToHex(Helper.bitmapToJpegBytes(correct)));
                    }
                }

                // Contact fields are added last, after the sign image.
                putMobileNo(request, data.mobile);
                putEmail(request, data.email);

                SoapClient soap = new SoapClient();
                // The response is read from the same request object with getValue below.
                soap.execute(request);

                // When the error handler returns true, the thread ends here without raising any
                // event.
                if (handleResponseError(request)) {
                    return;
                }

                // Only ResponseCode 000 counts as approved; any other code shows the result, whose
                // button raises event 2 with the input.
                if (request.getValue("ResponseCode").equals("000")) {
                    finishPayment();
                } else {
                    Helper.showTransactionResult(
                        request,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Helper.dismissDialog();
                                ActivityEventBus.getInstance().notifyListeners(screenId, PaymentConfirmFragment.class, 2, data);
                            }
                        }
                    );
                }
            }
        }).start();
    }

    /**
     * Copies response values into data and raises event 4 with it. This also runs from onClick for
     * local-only operations, where request may still be null, hence the check.
     */
    private void finishPayment() {
        Helper.dismissDialog();

        if (request != null) {
            // An empty QRCode keeps whatever qrCode the input already had.
            if (!request.getValue("QRCode").isEmpty()) {
                data.qrCode = request.getValue("QRCode");
            }
            data.sendTime = request.getValue("SendTime");
            // Only the exact string true sets hasAward.
            data.hasAward = request.getValue("HasAward").equals("true");
            data.awardDescription = request.getValue("AwardDescription");
            data.invoiceInfo = request.getValue("InvoiceInfo");

            // The card number from the response fills maskedCardNo only when the input has none.
            if (data.maskedCardNo.length() == 0) {
                data.maskedCardNo = request.getValue("fegmaskcardno");
            }
        }

        ActivityEventBus.getInstance().notifyListeners(screenId, PaymentConfirmFragment.class, 4, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payment_confirm_btn_ok:
                // 確認
                if (data.cardType == PaymentInput.CardType.SMART_PAY) {
                    // Elapsed time is in whole seconds through integer division: confirming 299.9
                    // s after startTime gives 299 and proceeds, while 300 s gives 300 and shows
                    // the expiry dialog, whose button raises event 3.
                    Date nowTime = new Date(System.currentTimeMillis());
                    if ( ((nowTime.getTime() - startTime.getTime())/1000) >= timeoutSeconds) {
                        Helper.showMessageDialog(
                            "交易逾期",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Helper.dismissDialog();
                                    ActivityEventBus.getInstance().notifyListeners(screenId, PaymentConfirmFragment.class, 3, null);
                                }
                            }
                        );
                        return;
                    }
                }

                // Both stay null without TransactionRequest details, so none of the local-finish
                // branches below can match.
                TransactionRequest.PointOperation operation = null;
                TransactionRequest.PaymentType paymentMethod = null;
                if (hasPaymentInfo) {
                    operation = paymentInfo.pointOperation;
                    paymentMethod = paymentInfo.paymentType;
                }

                // Cash or gift-certificate payments for BounsPoints, PointCut and AddBuy, and
                // every ReturnBack, CutBack or PointChange, finish locally with no authorization
                // sent.
                if (operation == TransactionRequest.PointOperation.BounsPoints && (paymentMethod == TransactionRequest.PaymentType.Cash || paymentMethod == TransactionRequest.PaymentType.GiftCertificate)) {
                    finishPayment();
                    break;
                } else if (operation == TransactionRequest.PointOperation.PointCut && (paymentMethod == TransactionRequest.PaymentType.Cash || paymentMethod == TransactionRequest.PaymentType.GiftCertificate)) {
                    finishPayment();
                    break;
                } else if (operation == TransactionRequest.PointOperation.ReturnBack || operation == TransactionRequest.PointOperation.CutBack || operation == TransactionRequest.PointOperation.PointChange) {
                    finishPayment();
                    break;
                } else if (operation == TransactionRequest.PointOperation.AddBuy && (paymentMethod == TransactionRequest.PaymentType.Cash || paymentMethod == TransactionRequest.PaymentType.GiftCertificate)) {
                    finishPayment();
                    break;
                }

                // A required signature must have produced a small sign image before authorizing;
                // otherwise a prompt is shown and nothing is sent.
                if (data.signRequired && data.smallSignImage == null) {
                    Helper.showMessageDialog("請簽名");
                    break;
                }

                sendAuthorization();
                break;

            case R.id.payment_confirm_txt_no_sign:
                // For smart pay without a required signature the no-sign text does nothing;
                // otherwise it falls through and acts like tapping the signature image, raising
                // event 5.
                if (!data.signRequired && data.cardType == PaymentInput.CardType.SMART_PAY) {
                    break;
                }
                // fall through
            case R.id.payment_confirm_img_signature:
                // 重新簽名
                ActivityEventBus.getInstance().notifyListeners(screenId, PaymentConfirmFragment.class, 5, data);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
