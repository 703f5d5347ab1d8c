// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject: a named request element with
// properties in insertion order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String[]> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        // Kept as text; ksoap2 keeps objects.
        properties.add(new String[]{name, value == null ? null : value.toString()});
        return this;
    }
}
