/*
 * Mutable record of one transaction. It holds card, amount, terminal, batch and response fields,
 * receipt data including bitmaps for a receipt image and a signature, and the point operation and
 * payment type defined in TransactionRequest. Status and card brand are private and translated on
 * read, as in TransactionReceipt.
 */
package com.lantatra.ncccmpos.model;

import android.graphics.Bitmap;

import com.lantatra.ncccmpos.AppUtils;

import java.util.List;
import java.util.Map;

public class TransactionRecord {
    private String status;
    private String cardBrand;
    public TransactionRequest.PointOperation pointOperation;
    public TransactionRequest.PaymentType paymentType;
    public boolean approved;
    public boolean voided;
    public String productCode;
    public String responseCode;
    public String amount;
    public String transactionDate;
    public String transactionTime;
    public String cardNumber;
    public String extraData = null;
    public String cardHolderName;

    public String merchantId;
    public String terminalId;
    public String bankName;
    public String transactionType;
    public String cardExpiry;
    public String terminalSerial;
    public String settlementFlag;
    public String macData;

    public String bankCode;
    public String cardType;
    public String currencyCode;


    public String batchNumber;
    public String traceNumber;
    public String referenceNumber;

    public String signature;

    public Bitmap receiptImage;
    public Bitmap signatureBitmap;
    public String issuerResponse;
    public String acquirerResponse;
    public Map<String, String> receiptFields;
    public List<Map<String, String>> detailRows;

    public String receiptNumber;
    public String invoiceNumber;

    public String pointBalance;

    public String stanNumber;
    public String authCode;
    public String memo;


    /**
     * Defaults to no signature needed until a caller sets it.
     */
    public boolean signRequired = false;

    public TransactionRecord(){
    }
    /**
     * The raw brand stays as set and is converted through AppUtils.toCardDisplayName on every
     * read.
     */
    public String getCardBrand() {
        return AppUtils.toCardDisplayName(this.cardBrand);
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    /**
     * y and n, case-insensitive, become the completed and not completed labels, and other values
     * pass through. A record whose status was never set throws NullPointerException here.
     */
    public String getStatus() {
        if(this.status.equalsIgnoreCase("y")){
            return "交易完成";
        } else if(this.status.equalsIgnoreCase("n")){
            return "交易未完成";
        }
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
