/*
 * Slip data with empty-string defaults for note, status label and hint. It has the same translated
 * status and card brand accessors as TransactionRecord.
 */
package com.lantatra.ncccmpos.model;

import com.lantatra.ncccmpos.AppUtils;

import java.util.List;
import java.util.Map;

public class TransactionSlip {
    private String status;
    private String cardBrand;
    public String note = "";
    public CharSequence statusLabel = "";
    public String responseCode;
    public String responseMessage;
    public String hint = "";
    public String merchantName;
    public String terminalNo;
    public String cardNumberMasked;
    public String batchNo;
    public String voucherNo;
    public String transactionType;
    public String transactionAmount;
    public String transactionTime;
    public String authNo;
    public String cardType;
    public String expiryDate;
    public String bankCode;
    public String issuerCode;
    public String acquirerCode;
    public String productName;
    public String settleDate;
    public String memoText;
    public String terminalSerial;
    public String signatureData;
    public String receiptText;
    public String receiptCopy;
    public String footerText;

    public List<Map<String, String>> slipRows;
    public Map<String, String> slipFields;

    /**
     * Translates the stored raw brand on each read; the setter keeps it unchanged.
     */
    public String getCardBrand() {
        return AppUtils.toCardDisplayName(this.cardBrand);
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    /**
     * Returns the completed or not completed label for y or n in any case, and other values
     * unchanged. Status must be set first, or this throws NullPointerException.
     */
    public String getStatus() {
        if (this.status.equalsIgnoreCase("y")) {
            return "交易完成";
        } else if (this.status.equalsIgnoreCase("n")) {
            return "交易未完成";
        }
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
