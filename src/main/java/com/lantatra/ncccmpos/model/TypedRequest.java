/*
 * Pairs a TransactionRequest with a Class reference for its data.
 */
package com.lantatra.ncccmpos.model;

public class TypedRequest {
    public TransactionRequest operation;
    public Class dataClass;
}
