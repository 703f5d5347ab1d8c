// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive: a simple-typed reply value.
package org.ksoap2.serialization;

public class SoapPrimitive {
    final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
