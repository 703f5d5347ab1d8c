package com.lantatra.ncccmpos.messaging;

import com.lantatra.ncccmpos.AppUtils;

public class DataField {
    boolean debug;
    FieldType type;
    String name;
    String value;

    /**
     * The isEncoded flag is stored as debug and, when true, logs name and value; isLogable is not
     * used.
     */
    public DataField(FieldType type, boolean isEncoded, boolean isLogable, String name, String value) {
        this.debug = isEncoded;
        this.type = type;
        this.name = name;
        this.value = value;
        if(isEncoded) AppUtils.logDebug(this.name + " = " + this.value);
    }
}
