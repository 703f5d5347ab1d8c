package com.lantatra.ncccmpos.messaging;

import com.lantatra.ncccmpos.AppUtils;

public class DataField {
    boolean inMac;
    FieldType type;
    String name;
    String value;

    /**
     * inMac (the name is one of MposMessage's MAC fields) is stored and, when true, logs name and
     * value; encrypted is not used.
     */
    public DataField(FieldType type, boolean inMac, boolean encrypted, String name, String value) {
        this.inMac = inMac;
        this.type = type;
        this.name = name;
        this.value = value;
        if(inMac) AppUtils.logDebug(this.name + " = " + this.value);
    }
}
