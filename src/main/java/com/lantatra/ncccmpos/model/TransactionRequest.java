/*
 * Payment input extended with the expected response class, a request code, an operation name, and
 * the chosen point operation and payment type.
 */
package com.lantatra.ncccmpos.model;

public class TransactionRequest extends PaymentInput {
    public Class responseType;
    public String requestCode;
    public String operationName;
    public PointOperation pointOperation;
    public PaymentType paymentType;


    public enum PointOperation {
        BounsPoints, PointChange, AddBuy, PointCut,PointQuery,ReturnBack,CutBack
    }

    public enum PaymentType {
        Cash, GiftCertificate,GeneralCard,Hgi,Default,UnionPay
    }

    /**
     * Payment type starts as Default, while point operation stays null until set.
     */
    public TransactionRequest() {
        super();
        paymentType = PaymentType.Default;
    }


}
