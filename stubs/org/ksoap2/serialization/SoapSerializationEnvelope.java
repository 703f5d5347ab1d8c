// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope: writes a SOAP 1.1
// request for one SoapObject and reads the first child of the reply's body element.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public String toXml() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
        // .NET services expect the method's children in the method's namespace
        String tag = dotNet ? request.name : "n0:" + request.name;
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(request.namespace)).append("\">");
        for (String[] p : request.properties) {
            sb.append('<').append(p[0]).append('>').append(p[1] == null ? "" : escape(p[1]))
                    .append("</").append(p[0]).append('>');
        }
        sb.append("</").append(tag).append("></v:Body></v:Envelope>");
        return sb.toString();
    }

    public void parseBody(Document doc) throws SoapFault {
        Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
        Element reply = firstElement(body);
        if (reply == null)
            throw new SoapFault("Client", "empty SOAP body");
        if ("Fault".equals(reply.getLocalName()) && ENV.equals(reply.getNamespaceURI())) {
            Node code = reply.getElementsByTagName("faultcode").item(0);
            Node text = reply.getElementsByTagName("faultstring").item(0);
            throw new SoapFault(code == null ? "" : code.getTextContent(), text == null ? "" : text.getTextContent());
        }
        bodyIn = reply;
    }

    public Object getResponse() throws SoapFault {
        Element result = firstElement((Element) bodyIn);
        if (result == null)
            throw new SoapFault("Client", "no return value");
        // Always a SoapPrimitive of the text here; ksoap2 returns a SoapObject for a complex
        // result.
        return new SoapPrimitive(result.getTextContent());
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        }
        return null;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
