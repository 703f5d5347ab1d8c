// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE: posts a SOAP 1.1 envelope over
// HttpURLConnection (HTTPS through the default SSL socket factory) and reads the reply into it.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private static final int TIMEOUT = 20000;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        // ksoap2's transport takes any SoapEnvelope, but this cast lets only a
        // SoapSerializationEnvelope through; anything else throws ClassCastException.
        SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
        byte[] body = env.toXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        conn.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            // a SOAP Fault comes with status 500; its body is read and thrown as SoapFault
            InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null || (status != 200 && status != 500))
                throw new IOException("HTTP request failed, HTTP status: " + status);
            Document doc;
            try (InputStream is = in) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                // Parses with a DOM builder instead of ksoap2's XmlPullParser. Parse errors other
                // than IOException are rethrown as XmlPullParserException.
                doc = f.newDocumentBuilder().parse(is);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new XmlPullParserException(e.toString());
            }
            env.parseBody(doc);
            if (status != 200)
                throw new IOException("HTTP request failed, HTTP status: " + status);
        } finally {
            conn.disconnect();
        }
    }
}
