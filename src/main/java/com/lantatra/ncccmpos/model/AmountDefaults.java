/*
 * Holds approved and cashback amounts as strings, both defaulting to "0".
 */
package com.lantatra.ncccmpos.model;

public class AmountDefaults {
    public String approvedAmount = "0";
    public String cashbackAmount = "0";

    public AmountDefaults() {
    }

}
