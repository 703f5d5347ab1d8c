/*
 * A PaymentInput subclass that adds no fields or behavior of its own.
 */
package com.lantatra.ncccmpos.model;

public class DefaultRequest extends PaymentInput {

    public DefaultRequest() {
        super();
    }
}
