/*
 * Extends TransactionRecord with three public fields: a sub-type string, an original reference
 * string and a confirmed flag.
 */
package com.lantatra.ncccmpos.model;

public class ExtendedTransactionRecord extends TransactionRecord {

    public ExtendedTransactionRecord() {
        super();
    }

    public String transactionSubType;
    public String originalReference;
    public boolean confirmed;
}
