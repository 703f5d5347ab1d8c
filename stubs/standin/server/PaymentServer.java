// Stand-in for the payment server (the mPOS SOAP web service with its QR servlet, legal notice page,
// firmware files and crash report intake): HTTPS on 127.0.0.1:18443 under /mpos/, with the
// self-signed certificate whose .der ships in the app's assets. It unwraps the session keys with the
// key it shares with the stand-in reader, checks the MAC, decrypts EncryptData and hands the request
// to MposHost, which answers from its state.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import standin.SharedKey;

public class PaymentServer {
    public static final int PORT = Integer.getInteger("standin.port", 18443);
    public static final String BASE = "/mpos/";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    // the order in which the client concatenates field values for the MAC
    static final String[] MAC_ORDER = ("TransactionCode ReaderSN SendTime ResponseCode TokenID LocalLatitude"
            + " LocalLongitude TransactionDateTime POSEntryMode POSConditionCode TransactionID OriTransactionID"
            + " OriSendTime OriAmtTransaction ApprovalCode EMVTagData SPTagData SPRRN CUPTerminal CUPHotkeyIND"
            + " InstallmetIndicator InstallmetPeriod DownPayment InstallmetPayment InstallmetFee InstallmetResCode"
            + " RedeemIndicator PointOfRedemption PointOfBalance PaidCreditAmt RedeemResCode AuthResponseCode"
            + " UniversalUniqueID DevicePlatform APPVersion APPName MessageVersion TMSVersion MertParaVersion"
            + " FirmwareVersion MerchantNo TerminalID QRCode MaskCardNo MaskCardNoEx E-CSK KSN4CSK ASMRedeemType"
            + " ASMRedeemBarcode1 ASMRedeemBarcode2 SignRequired RRN INVNo SPMertMCCCode TMSResult OldReaderSN"
            + " PushTokenID QrAmount FEGType FEGPaymentTerm FEGEMVTagData FEGPoint FindTxn@TransactionID"
            + " FindBatch@TransactionDateTime FindBatch@BatchNo EncryptData").split(" ");

    private static PaymentServer running;
    public final MposHost host;

    private PaymentServer(MposHost host, int port) throws Exception {
        this.host = host;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        String path = System.getProperty("standin.keystore", "stubs/standin/server/server.p12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        // the highest-priority provider: Conscrypt under Robolectric, as on a device; SunJSSE on a plain JVM
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = null;
        // another run on this machine may still hold the port: wait for it a while
        for (long until = System.currentTimeMillis() + 120000; server == null; ) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > until)
                    throw e;
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE, this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "payment-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server on 127.0.0.1:18443 with a freshly seeded MposHost, or returns the running one. */
    public static synchronized PaymentServer start() {
        if (running == null) {
            try {
                running = new PaymentServer(new MposHost("https://127.0.0.1:" + PORT + BASE), PORT);
            } catch (Exception e) {
                throw new IllegalStateException("payment server did not start", e);
            }
        }
        return running;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(BASE.length()).replaceAll("^/+", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (path.equals("mPOSWebService") && "POST".equals(ex.getRequestMethod())) {
                soap(ex, new String(body, StandardCharsets.UTF_8));
            } else if (path.equals("QueryIsQRSuccessServlet")) {
                Map<String, String> form = form(ex.getRequestURI().getRawQuery() + "&" + new String(body, StandardCharsets.ISO_8859_1));
                send(ex, 200, "text/plain", host.isQrPaid(form.get("readerSN"), form.get("transactionID")) ? "Y" : "N");
            } else if (path.equals("CrashReportServlet") && "POST".equals(ex.getRequestMethod())) {
                send(ex, 200, "text/plain", "OK");
            } else if (path.equals("QrPay")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                send(ex, 200, "text/plain", host.payQr(q.get("TransactionID")) ? "PAID" : "UNKNOWN");
            } else if (path.equals("LegalNotice.html") || path.equals("Receipt")) {
                String html = path.equals("Receipt") ? host.receiptHtml(form(ex.getRequestURI().getRawQuery()).get("TransactionID"))
                        : host.legalNoticeHtml();
                send(ex, html == null ? 404 : 200, "text/html;charset=utf-8", html == null ? "not found" : html);
            } else if (path.startsWith("firmware/") && host.firmwareFile(path.substring(9)) != null) {
                ex.getResponseHeaders().set("Content-Type", "application/zip");
                byte[] zip = host.firmwareFile(path.substring(9));
                ex.sendResponseHeaders(200, zip.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(zip);
                }
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/xml;charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                    + ENV + "\"><soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                    + MposHost.esc(String.valueOf(e)) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
        }
    }

    private void soap(HttpExchange ex, String envelope) throws Exception {
        Document soapDoc = parse(envelope, true);
        Element call = firstElement((Element) soapDoc.getElementsByTagNameNS(ENV, "Body").item(0));
        if (call == null || !"sendReceive".equals(call.getLocalName()))
            throw new IllegalArgumentException("unknown operation");
        Element arg0 = firstElement(call);
        // arg0 carries the request XML HTML-encoded by the client: decode it once more
        String xml = arg0.getTextContent().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        MposHost.Request req = read(parse(xml, false));
        req.remoteIp = ex.getRemoteAddress().getAddress().getHostAddress();
        String reply = host.answer(req);
        String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
        send(ex, 200, "text/xml;charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + ENV + "\"><soap:Body><ns2:sendReceiveResponse xmlns:ns2=\"" + MposHost.esc(ns) + "\"><return>"
                + MposHost.esc(reply) + "</return></ns2:sendReceiveResponse></soap:Body></soap:Envelope>");
    }

    /** Reads the request document: plain fields, the operation, and the checked MAC and decrypted EncryptData. */
    static MposHost.Request read(Document doc) {
        MposHost.Request req = new MposHost.Request();
        Element root = doc.getDocumentElement();
        for (String section : new String[]{"Header", "AuthData", "AdditionalData"}) {
            Element s = child(root, section);
            for (Node n = s == null ? null : s.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                if (n.getNodeName().equals("FEG")) {
                    for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling())
                        if (f.getNodeType() == Node.ELEMENT_NODE)
                            req.fields.put(f.getNodeName(), f.getTextContent());
                } else {
                    req.fields.put(n.getNodeName(), n.getTextContent());
                }
            }
        }
        Element op = child(root, "Operation");
        for (Node n = op == null ? null : op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element e = (Element) n;
            if (e.hasAttribute("SearchType"))
                req.searchType = e.getAttribute("SearchType");
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
                Node a = e.getAttributes().item(i);
                req.operation.put(e.getNodeName() + "@" + a.getNodeName(), a.getNodeValue());
            }
            NodeList conditions = e.getElementsByTagName("Condition");
            for (int i = 0; i < conditions.getLength(); i++) {
                Element c = (Element) conditions.item(i);
                req.operation.put(c.getAttribute("name"), c.getTextContent());
            }
        }
        Element encrypted = child(root, "EncryptData");
        String encryptHex = encrypted == null ? null : encrypted.getTextContent();
        try {
            byte[] macKey = sessionKey(req.get("E-MSK"));
            StringBuilder macData = new StringBuilder();
            for (String name : MAC_ORDER) {
                if (name.equals("EncryptData")) {
                    if (encryptHex != null)
                        macData.append(encryptHex);
                } else if (name.contains("@")) {
                    macData.append(req.operation.getOrDefault(name, ""));
                } else if (req.fields.containsKey(name)) {
                    macData.append(req.fields.get(name));
                }
            }
            req.macValid = hex(mac(macKey, macData.toString().getBytes(StandardCharsets.UTF_8)))
                    .equalsIgnoreCase(req.get("MAC"));
            if (encryptHex != null) {
                byte[] plain = cbc(Cipher.DECRYPT_MODE, sessionKey(req.get("E-CSK")), unhex(encryptHex));
                int pad = plain[plain.length - 1];
                if (pad < 1 || pad > 8)
                    throw new IllegalArgumentException("bad padding");
                Element data = parse(new String(plain, 0, plain.length - pad, StandardCharsets.UTF_8), false).getDocumentElement();
                for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n.getNodeType() == Node.ELEMENT_NODE)
                        req.encrypted.put(n.getNodeName(), n.getTextContent());
            }
        } catch (Exception e) {
            req.macValid = false;
        }
        return req;
    }

    /** Unwraps a session key (hex of 16 bytes wrapped by the reader) into a 2-key 3DES key K1 K2 K1. */
    static byte[] sessionKey(String wrappedHex) {
        byte[] k = SharedKey.unwrap(unhex(wrappedHex));
        byte[] key = Arrays.copyOf(k, 24);
        System.arraycopy(k, 0, key, 16, 8);
        return key;
    }

    /** ISO 9797-1 MAC algorithm 1, padding 1, full 3DES: zero-IV CBC-MAC over zero-padded data. */
    static byte[] mac(byte[] key, byte[] data) throws Exception {
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        byte[] out = cbc(Cipher.ENCRYPT_MODE, key, padded);
        return out.length == 0 ? new byte[8] : Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    static byte[] cbc(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        return c.doFinal(data);
    }

    static Document parse(String xml, boolean namespaces) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(namespaces);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
                return (Element) n;
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        return null;
    }

    private static Map<String, String> form(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
