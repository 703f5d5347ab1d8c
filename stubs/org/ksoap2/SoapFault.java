// Stand-in for ksoap2's org.ksoap2.SoapFault: a SOAP Fault reply, thrown as an IOException.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public SoapFault(String faultcode, String faultstring) {
        // The message joins code and text; ksoap2's getMessage gives the faultstring alone.
        super(faultcode + ": " + faultstring);
    }
}
