/*
 * Plain mutable record of one payment: every field is public and the class has no behaviour, so
 * whoever holds the instance reads and writes it directly. Only paymentType, additionalAmount and
 * maskedCardNo start with values. Every other field is null, zero or false until set.
 */
package com.lantatra.ncccmpos.model;

import android.graphics.Bitmap;

/**
 * Payment data passed along the payment screens (input, card wait, detail, confirm, signature,
 * finish) and the QR, HappyGo and barcode flows.
 */
public class PaymentInput {
    public PaymentType paymentType = PaymentType.GENERAL;
    public Class<?> fromClass;
    public String amount;
    public String memo;
    public String point;

    public String emvData;
    public String fegEmvTagData;
    public String emvResponse;
    public int cardCode;
    public CardType cardType;
    public String validDate;
    public String cardNo;
    public String cardTypeString;
    public String starCardNo;
    public String transactionDateTime;
    public String transactionId;

    /**
     * Starts as the text "0" rather than null, so code reading it before anything sets it gets
     * "0".
     */
    public String additionalAmount = "0";
    public boolean signRequired;
    public Bitmap signatureBitmap;
    public Bitmap smallSignImage;
    public String signImage;
    public String authConfirmImage;
    public boolean installmentNoticed;
    public String mobile;
    public String email;

    public String qrCode;
    public boolean hasAward;
    public String awardDescription;
    public String invoiceInfo;
    /**
     * Starts empty rather than null, so reading it before it is set gives "" and not null.
     */
    public String maskedCardNo = "";

    public String invNo;
    public String fegMaskCardNo;
    public String sendTime;
    public String maskCardNoEx;
    public String rrn;
    public String spRrn;
    public String approvalCode;
    public String downPayment;
    public String installmentPayment;
    public String installmentPeriod;
    public String installmentFee;
    public String installmentIndicator;
    public String pointOfRedemption;
    public String pointOfBalance;
    public String paidCreditAmt;
    public String redeemAmount;
    public String insufficientPoint;
    public String remainingPoint;
    public String redeemIndicator;

    public PaymentInput() {
    }

    /**
     * Kind of payment held in paymentType, which starts as GENERAL.
     */
    public enum PaymentType {
        GENERAL, UNION, BONUS, INSTALLMENT, QRCODE
    }

    public enum CardType {
        GENERAL, UNION, SMART_PAY
    }
}
