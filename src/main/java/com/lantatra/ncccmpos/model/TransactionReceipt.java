/*
 * Receipt data object made mostly of public string fields filled by callers. The raw status and
 * card brand are private and translated on read, the same way as in TransactionRecord and
 * TransactionSlip.
 */
package com.lantatra.ncccmpos.model;

import com.lantatra.ncccmpos.AppUtils;

import java.util.List;
import java.util.Map;

public class TransactionReceipt {

    private String status;

    public String merchantId;

    public String terminalId;
    public String bankName;
    public String cardType;
    public String cardExpiry;
    public String imei;
    public String bankCode;
    public String productCode;
    public String currencyCode;

    private String cardBrand;

    public String authCode;
    public String invoiceNumber;
    public String cardNumber;
    public String cardHolderName;

    public String amount;
    public String pointBalance;
    public String stanNumber;
    public String batchNumber;
    public String traceNumber;
    public String transactionDate;
    public String referenceNumber;


    public String issuerResponse;
    public String acquirerResponse;

    public String signature;

    public String receiptNumber;
    public String memo;
    public String terminalSerial;
    public String transactionId;
    public String authResponseCode;
    public String hostName;
    public String refundBalance;
    public String requiredSign;
    public String transactionMode;

    public List<Map<String,String>> detailRows;

    public Map<String,String> receiptFields;



    /**
     * Converts the stored raw brand through AppUtils.toCardDisplayName on each read; setCardBrand
     * stores it unchanged.
     */
    public String getCardBrand() {
        return AppUtils.toCardDisplayName(this.cardBrand);
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    /**
     * Maps y or n, in any case, to the Chinese labels for completed and not completed, and returns
     * any other value as stored. setStatus must have run first, since a null status throws
     * NullPointerException.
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
