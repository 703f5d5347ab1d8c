/*
 * Mutable record of one history query: public fields for the request ids and for each reply field,
 * plus lists of string maps for batches and message records.
 */
package com.lantatra.ncccmpos.model;

import java.util.List;
import java.util.Map;

/**
 * History query data passed between the query, batch list and batch detail screens.
 */
public class QueryHistoryData {
    public String transactionId;
    public String tokenId;
    public String readerSn;

    public List<Map<String, String>> batchList;
    public Map<String, String> selectedBatch;
    /**
     * Each entry maps a name to a further string map, one level deeper than the other lists here.
     */
    public List<Map<String, Map<String, String>>> batchMsgs;
    public List<Map<String, String>> transactionData;
    public List<Map<String, String>> fegMsg;
    public List<Map<String, String>> qrcodePaymentMsg;
    public List<Map<String, String>> redeemMsg;

    public String resultTransactionId;
    public String amtTransaction;
    public String approveCode;
    public String authResponseCode;
    public String hostName;
    public String maskPan;
    public String refundBalance;
    public String remark;
    public String requiredSign;
    public String rrn;
    public String terminalId;
    public String transactionDateTime;
    public String transactionMode;
    public String transactionType;

    /**
     * These two are written only through the setters below, and this class has no getter for them.
     */
    private String cardType;
    private String transactionStatus;

    public QueryHistoryData() {
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }
}
