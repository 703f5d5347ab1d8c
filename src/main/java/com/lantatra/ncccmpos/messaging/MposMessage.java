/*
 * Builds the XML request for a mobile POS web service and parses the XML responses. Callers first
 * call addField for each name. addField sorts the name into a request section using the static
 * name lists and marks whether it feeds the MAC. buildRequestXml then writes the Header, AuthData,
 * AdditionalData, optional Operation, EncryptData and FEG sections. It collects MAC input in a
 * MacBuffer ordered by macFieldNames, and uses the KeyExchangeManager to encrypt the EncryptData
 * block and compute the MAC. parseResponse walks a response with a pull parser and fills per-kind
 * message lists, a lowercase-keyed value map, and an MPAParameter map that is Base64-serialized
 * into PrefStore. No method here clears the per-instance fields, lists and buffers, so they keep
 * growing across calls on the same instance.
 */
package com.lantatra.ncccmpos.messaging;

import android.text.TextUtils;
import android.util.Base64;

import com.lantatra.ncccmpos.AppMain;
import com.lantatra.ncccmpos.AppUtils;
import com.lantatra.ncccmpos.PrefStore;
import com.lantatra.ncccmpos.R;
import com.lantatra.ncccmpos.io.buffer.ByteStream;
import io.filter.WhitelistObjectInputStream;
import xml.transform.TransformerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The static name lists decide where each added field is placed and whether it is authenticated.
 * The instance fields hold one request being built and the results of parsed responses.
 */
public class MposMessage {
    /**
     * Names written as child elements of Header. addField checks the lists in a fixed order
     * (header, auth, additional, FEG, operation header, operation, encrypt) and the first match
     * wins.
     */
    static List<String> headerNames = new ArrayList<>();
    // fields included in MAC data, in the order their values are concatenated
    static List<String> macFieldNames = new ArrayList<>();
    /**
     * Each entry maps the tag name "BatchMsg" to that element's attributes. The element's child
     * values go to transactionMsgs instead.
     */
    private List<Map<String,Map<String,String>>> batchMsgs;
    /**
     * Each list entry maps child element names to their text for one repeated response group.
     */
    private List<Map<String,String>> transactionMsgs,asmMsgs,qrMsgs,fegMsgs;
    /**
     * Plain names become Condition elements under the Operation section. Names of the form
     * node@attr become an attribute on an element called node.
     */
    static List<String> operationNames = new ArrayList<>();
    static List<String> fegNames = new ArrayList<>();
    /**
     * The first field added with one of these names becomes the element under Operation that
     * carries the SearchType attribute.
     */
    static List<String> operationHeaderNames = new ArrayList<>();
    /**
     * addField sets this for operation or operation-header names, and buildRequestXml emits an
     * Operation section only when it is set. Nothing here resets it.
     */
    private boolean hasOperation;



    /**
     * addField sets this once any encryptDataNames field is added, and it is never reset here. It
     * turns on the encrypted EncryptData block and the E-CSK and KSN4CSK elements with their MAC
     * entries.
     */
    private boolean encryptEnabled = false;
    /**
     * MacBuffer collects fields that will be included in MAC calculation, using the order set by macFieldNames.
     */
    private class MacBuffer{

        //maps a field name to its index in buffers
        private HashMap<String,Integer> indexByName = new HashMap<>();
        /**
         * One slot for each macFieldNames entry, indexed through indexByName. Slots stay null
         * until put is called, and a second put for the same name overwrites the first.
         */
        private byte[][] buffers;

        public MacBuffer(){
            //store name to index mapping, so the order is as listed in macFieldNames.
            for(int i=0; i<macFieldNames.size(); i++){
                indexByName.put(macFieldNames.get(i), i);
            }
            // Sizing the array to the whole list lets any MAC field be stored in any order while
            // keeping its fixed position.
            buffers = new byte[macFieldNames.size()][];
        }

        /**
         * Concatenates the non-null slots in index order, so the output follows macFieldNames
         * order whatever order put was called in. For example, if ReaderSN is put before
         * TransactionCode, the output is still the TransactionCode bytes followed by the ReaderSN
         * bytes. Fields never put add nothing.
         */
        public ByteStream buildMacData(){
            ByteStream bs = new ByteStream();
            for(byte[] b:buffers){
                if(b!=null)
                    bs.write(b);
            }
            return bs;
        }



        /**
         * The locator must be a name in macFieldNames. Otherwise indexByName.get returns null and
         * unboxing it throws NullPointerException. Callers only pass names whose inMac flag came
         * from that list, or names they know are in it.
         */
        public void put(String locator, byte[] bytes){
            AppUtils.logDebug(locator + " = " + AppUtils.bytesToHex(bytes));
            int index = indexByName.get(locator);
            buffers[index] = bytes;
        }

    }
    /**
     * Created per instance after class initialization has filled macFieldNames, so its index map
     * covers every MAC name. It is not recreated between buildRequestXml calls, so slots from an
     * earlier build remain.
     */
    private MacBuffer macBuffer = new MacBuffer();
    static List<String> authDataNames = new ArrayList<>();
    static List<String> encryptDataNames = new ArrayList<>();
    static List<String> additionalDataNames = new ArrayList<>();

    /**
     * Keys are always stored lowercased, by both putValue and parseResponse, which makes getValue
     * case-insensitive.
     */
    private Map<String, String> values;
    /**
     * Supplies CBC encryption, MAC computation and the encrypted key and KSN strings.
     * buildRequestXml dereferences it unconditionally, so it must be non-null before a request is
     * built.
     */
    KeyExchangeManager crypto = null;
    /**
     * Set by parseResponse whenever the response text contains "MPAParameters"; otherwise it keeps
     * its previous value.
     */
    public String mpaParametersXml = "";

    /**
     * Fields in the order addField received them. Each section of the request emits its own fields
     * in this order.
     */
    public ArrayList<DataField> fields = new ArrayList<>();


    /**
     * Stores the whole parameter map as one Base64 string under MPAParameterHashMaps. If
     * serialization fails, an empty string is stored, which loadMpaParameters reads back as an
     * empty map.
     */
    public static void saveMpaParameters(Map<String,Map<String,String>> mMpaParameter){
        String value = serializeMpaParameters(mMpaParameter);
        PrefStore.putPref(PrefStore.PrefKey.MPAParameterHashMaps, value);
    }

    /**
     * Uses Java object serialization of the nested map, then Base64 without line wrapping so the
     * value fits in a single preference string. Any exception is logged and gives "".
     */
    private static String serializeMpaParameters(Map<String,Map<String,String>> mMpaParameter){
        String value = "";
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bao);
            oos.writeObject(mMpaParameter);
            oos.close();
            value = Base64.encodeToString(bao.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ex) {
            AppUtils.logDebug(ex);
        }
        return value;
    }

    /**
     * Rebuilds an element from the raw text. For <MPAParameters v="2">x</MPAParameters>, from is
     * 14, the substring runs from index 15 to 22 and gives v="2">x, and the result is the original
     * element again. The single character skipped after the name is the space before the
     * attributes. Any exception, such as the name being absent, yields an empty element instead.
     */
    private String extractElement(String xml, final String elementName){
        String ln="</" + elementName + ">";
        String value;
        try {
            int keyLen = elementName.length();
            int from = xml.indexOf(elementName) + keyLen;
            value = xml.substring(from + 1, xml.indexOf(elementName, from) - 2);
            value = "<" + elementName +" "+ value + ln;
        }catch (Exception e){
            value = "<" + elementName +">" + ln;
        }
        return  value;
    }



    /**
     * An empty stored string decodes to an empty array and gives a new empty map. The stream is
     * told to allow HashMap before reading. Any failure while reading is logged and also gives an
     * empty map, so a stored value that cannot be read resets the parameters.
     */
    private static Map<String,Map<String,String>> deserializeMpaParameters(String contents){
        Map<String,Map<String,String>> value;
        try {
            byte[] data = Base64.decode(contents, Base64.NO_WRAP);
            if(data == null||data.length==0){
                value = new HashMap<>();
            }else {
                WhitelistObjectInputStream ois = new WhitelistObjectInputStream(new ByteArrayInputStream(data));
                ois.allow(HashMap.class);
                value = (Map<String, Map<String, String>>) ois.readObject();
                ois.close();
            }
        } catch (Exception ex) {
            AppUtils.logDebug(ex);
            value = new HashMap<>();
        }
        return value;
    }

    /**
     * Each call reads and deserializes the preference again and returns a fresh map. Changes to
     * the returned map are lost unless they are passed to saveMpaParameters.
     */
    public static Map<String,Map<String,String>> loadMpaParameters(){
        String value = PrefStore.getPref(PrefStore.PrefKey.MPAParameterHashMaps, "");
        return deserializeMpaParameters(value);
    }
    static{
        headerNames.add("TransactionCode");
        headerNames.add("ReaderSN");
        headerNames.add("SendTime");
        headerNames.add("ResponseCode");
        headerNames.add("ResponseMsg");
        headerNames.add("TokenID");
        headerNames.add("LocalLatitude");
        headerNames.add("LocalLongitude");
        headerNames.add("ReturnMsg");
        headerNames.add("ActionType");

        authDataNames.add("TransactionDateTime");
        authDataNames.add("POSEntryMode");
        authDataNames.add("POSConditionCode");
        authDataNames.add("TransactionID");
        authDataNames.add("OriTransactionID");
        authDataNames.add("OriSendTime");
        authDataNames.add("OriAmtTransaction");
        authDataNames.add("ApprovalCode");
        authDataNames.add("EMVTagData");
        authDataNames.add("SPTagData");
        authDataNames.add("SPTagData");
        authDataNames.add("SPRRN");
        authDataNames.add("CUPTerminal");
        authDataNames.add("CUPHotkeyIND");
        authDataNames.add("InstallmetIndicator");
        authDataNames.add("InstallmetPeriod");
        authDataNames.add("DownPayment");
        authDataNames.add("InstallmetPayment");
        authDataNames.add("InstallmetFee");
        authDataNames.add("InstallmetResCode");
        authDataNames.add("RedeemIndicator");
        authDataNames.add("PointOfRedemption");
        authDataNames.add("PointOfBalance");
        authDataNames.add("PaidCreditAmt");
        authDataNames.add("RedeemResCode");
        authDataNames.add("AuthResponseCode");

        encryptDataNames.add("AmtTransaction");
        encryptDataNames.add("MobileNo");
        encryptDataNames.add("Email");
        encryptDataNames.add("ActiveCode");
        encryptDataNames.add("UserPassword");
        encryptDataNames.add("NewUserPassword");
        encryptDataNames.add("SignImage");
        encryptDataNames.add("AdditionalAmt");
        encryptDataNames.add("FourDBC");
        encryptDataNames.add("ManagerPassword");
        encryptDataNames.add("APPCheckValue");
        encryptDataNames.add("FEGQueryString");

        additionalDataNames.add("UniversalUniqueID");
        additionalDataNames.add("DevicePlatform");
        additionalDataNames.add("APPVersion");
        additionalDataNames.add("APPName");
        additionalDataNames.add("MessageVersion");
        additionalDataNames.add("TMSVersion");
        additionalDataNames.add("MertParaVersion");
        additionalDataNames.add("FirmwareVersion");
        additionalDataNames.add("MerchantNo");
        additionalDataNames.add("TerminalID");
        additionalDataNames.add("MerchantName");
        additionalDataNames.add("QRCode");
        additionalDataNames.add("MaskCardNo");
        additionalDataNames.add("TxRemark");
        additionalDataNames.add("MAC");
        additionalDataNames.add("E-MSK");
        additionalDataNames.add("KSN4MSK");
        additionalDataNames.add("E-CSK");
        additionalDataNames.add("KSN4CSK");
        additionalDataNames.add("UncloseBatchTotalAmt");
        additionalDataNames.add("UncloseBatchTotalCnt");
        additionalDataNames.add("BatchNo");
        additionalDataNames.add("HasAward");
        additionalDataNames.add("ASMRedeemContent");
        additionalDataNames.add("ASMRedeemType");
        additionalDataNames.add("ASMRedeemBarcode1");
        additionalDataNames.add("ASMRedeemBarcode2");
        additionalDataNames.add("SignRequired");
        additionalDataNames.add("RRN");
        additionalDataNames.add("INVNo");
        additionalDataNames.add("IsAutoCloseBatch");
        additionalDataNames.add("SPMertMCCCode");
        additionalDataNames.add("FirmwareDownloadLink");
        additionalDataNames.add("OldReaderSN");
        additionalDataNames.add("TMSResult");
        additionalDataNames.add("PushTokenID");
        additionalDataNames.add("QrAmount");


        fegNames.add("FEGType");
        fegNames.add("FEGPaymentTerm");
        fegNames.add("FEGEMVTagData");
        fegNames.add("FEGMaskCardNo");
        fegNames.add("RedeemAmount");
        fegNames.add("FEGPoint");
        fegNames.add("RemainingPoint");
        fegNames.add("InsufficientPoint");

        // The MAC list includes the header names except ResponseMsg, ReturnMsg and ActionType,
        // whose values are therefore sent but not authenticated.
        macFieldNames.add("TransactionCode");
        macFieldNames.add("ReaderSN");
        macFieldNames.add("SendTime");
        macFieldNames.add("ResponseCode");
        macFieldNames.add("TokenID");
        macFieldNames.add("LocalLatitude");
        macFieldNames.add("LocalLongitude");

        macFieldNames.add("TransactionDateTime");
        macFieldNames.add("POSEntryMode");
        macFieldNames.add("POSConditionCode");
        macFieldNames.add("TransactionID");
        macFieldNames.add("OriTransactionID");
        macFieldNames.add("OriSendTime");
        macFieldNames.add("OriAmtTransaction");
        macFieldNames.add("ApprovalCode");
        macFieldNames.add("EMVTagData");
        macFieldNames.add("SPTagData");
        macFieldNames.add("SPRRN");
        macFieldNames.add("CUPTerminal");
        macFieldNames.add("CUPHotkeyIND");
        macFieldNames.add("InstallmetIndicator");
        macFieldNames.add("InstallmetPeriod");
        macFieldNames.add("DownPayment");
        macFieldNames.add("InstallmetPayment");
        macFieldNames.add("InstallmetFee");
        macFieldNames.add("InstallmetResCode");
        macFieldNames.add("RedeemIndicator");
        macFieldNames.add("PointOfRedemption");
        macFieldNames.add("PointOfBalance");
        macFieldNames.add("PaidCreditAmt");
        macFieldNames.add("RedeemResCode");
        macFieldNames.add("AuthResponseCode");

        macFieldNames.add("UniversalUniqueID");
        macFieldNames.add("DevicePlatform");
        macFieldNames.add("APPVersion");
        macFieldNames.add("APPName");
        macFieldNames.add("MessageVersion");
        macFieldNames.add("TMSVersion");
        macFieldNames.add("MertParaVersion");
        macFieldNames.add("FirmwareVersion");
        macFieldNames.add("MerchantNo");
        macFieldNames.add("TerminalID");
        macFieldNames.add("QRCode");
        macFieldNames.add("MaskCardNo");
        macFieldNames.add("MaskCardNoEx");
        macFieldNames.add("E-CSK");
        macFieldNames.add("KSN4CSK");

        // Names containing "@" use the element@attribute form that the Operation section splits
        // on.
        macFieldNames.add("MPAParameter@name");
        macFieldNames.add("MPAParameter@type");
        macFieldNames.add("MPAParameter@index");
        macFieldNames.add("MPAParameter");

        macFieldNames.add("ASMRedeemType");
        macFieldNames.add("ASMRedeemBarcode1");
        macFieldNames.add("ASMRedeemBarcode2");
        macFieldNames.add("SignRequired");
        macFieldNames.add("RRN");
        macFieldNames.add("INVNo");
        macFieldNames.add("SPMertMCCCode");
        macFieldNames.add("TMSResult");
        macFieldNames.add("OldReaderSN");
        macFieldNames.add("PushTokenID");
        macFieldNames.add("QrAmount");

        macFieldNames.add("FEGType");
        macFieldNames.add("FEGPaymentTerm");
        macFieldNames.add("FEGEMVTagData");
        macFieldNames.add("FEGPoint");

        // These plain operation names are not in macFieldNames, so Condition values are sent
        // without feeding the MAC.
        operationNames.add("txnSDate");
        operationNames.add("txnEDate");
        operationNames.add("amt");
        operationNames.add("last4CardNo");


        operationHeaderNames.add("ListTxn");
        operationHeaderNames.add("ListBatch");
        operationHeaderNames.add("FindBatch");
        operationHeaderNames.add("ListASMRedeem");

        // Each splits at "@" into an element name and an attribute name, such as a FindTxn element
        // with a TransactionID attribute.
        operationNames.add("FindTxn@TransactionID");
        operationNames.add("FindBatch@TransactionDateTime");
        operationNames.add("FindBatch@BatchNo");

        // These operation entries are also MAC fields, so their attribute values are put into the
        // MAC buffer by the Operation loop.
        macFieldNames.add("FindTxn@TransactionID");
        macFieldNames.add("FindBatch@TransactionDateTime");
        macFieldNames.add("FindBatch@BatchNo");

        // "EncryptData" is last, so the cipher text of the encrypted block is the final part of the
        // MAC input.
        macFieldNames.add("TransactionMsg/TransactionID");
        // Neither addField nor buildRequestXml puts these slash-separated names, so their slots
        // are filled only if put is called with exactly these names.
        macFieldNames.add("BatchMsg/TransactionDate");
        macFieldNames.add("BatchMsg/BatchNo");
        macFieldNames.add("EncryptData");



    }

    /**
     * All response lists and the value map start empty. The key manager is only stored here and is
     * used later by buildRequestXml.
     */
    public MposMessage(KeyExchangeManager e){
        this.crypto = e;
        values = new HashMap<>();
        batchMsgs = new ArrayList<>();
        transactionMsgs = new ArrayList<>();
        asmMsgs = new ArrayList<>();
        qrMsgs = new ArrayList<>();
        fegMsgs = new ArrayList<>();
    }

    /**
     * Records which node names from node@attr fields already have an element, so later attributes
     * for the same node go onto that element instead of creating a new one.
     */
    List<String> addedOperationNodes = new ArrayList<>();
    /**
     * Encrypts the EncryptData block first, then builds the main document while filling the MAC
     * buffer section by section. The MAC text is set last, after every MAC input is in place. The
     * return value is the serialized XML escaped by TextUtils.htmlEncode, not raw XML.
     */
    String buildRequestXml() throws ParserConfigurationException, TransformerException {

        // First holds the hex cipher text of the EncryptData block, then is reused for the
        // serialized main document.
        String output="";
        Element dataNode = null;
        DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
        // The EncryptData block is serialized on its own first, because its cipher text hex must exist
        // before the main document embeds it. It is only built when addField saw an
        // encryptDataNames field.
        if(encryptEnabled){
            // A separate document is needed because the whole EncryptData element, including its
            // namespace attributes, is serialized and encrypted as one unit.
            Document st_encryp = docBuilder.newDocument();
            dataNode = st_encryp.createElement("EncryptData");
            dataNode.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema");
            dataNode.setAttribute("xmlns", AppMain.getAppContext().getString(R.string.config_namespace)+"EncryptData");
            st_encryp.appendChild(dataNode);

            // Only encryptData-typed fields go here, and each field has exactly one type, so
            // encrypted values never also appear in clear in another section.
            for(int i=0; i<fields.size(); i++){
                DataField p = fields.get(i);
                if(p.type == FieldType.encryptData){
                    Element node = st_encryp.createElement(p.name);
                    node.setTextContent(p.value);
                    dataNode.appendChild(node);
                }
            }
            Transformer transformer= TransformerHelper.createTransformer(TransformerFactory.newInstance());
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter st_writer= new StringWriter();
            transformer.transform(new DOMSource(st_encryp),
                    new StreamResult(st_writer));
            String st = st_writer.getBuffer().toString();
            AppUtils.logDebug("output st length = " + st.length());
            AppUtils.logDebug("mEncry = " + crypto);
            // Encrypts the default-charset bytes of the serialized block and hex-encodes the
            // result. The hex string later becomes the EncryptData text and the last MAC input.
            output = AppUtils.bytesToHex(crypto.encryptCbc(st.getBytes()));
            AppUtils.logDebug("output end = " + output);
        }
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("MPOSService");
        rootElement.setAttribute("xmlns", AppMain.getAppContext().getString(R.string.config_namespace) + "mPOSWebService");
        rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema");
        doc.appendChild(rootElement);

        // Header
        Element header = doc.createElement("Header");
        // Header fields that feed the MAC must have non-null values. Unlike the AuthData loop,
        // this one converts no null to an empty string before getBytes.
        for (int i = 0; i < fields.size(); i++) {
            DataField p = fields.get(i);
            if (p.type == FieldType.Header) {
                Element e = doc.createElement(p.name);
                e.setTextContent(p.value);
                header.appendChild(e);
                // inMac is true only for names in macFieldNames, so only those fields feed the
                // MAC.
                if(p.inMac) {
                    macBuffer.put(p.name, p.value.getBytes());
                }

            }
        }
        rootElement.appendChild(header);

        // <AuthData>...</AuthData>
        Element authData = doc.createElement("AuthData");
        for (int i = 0; i < fields.size(); i++) {
            DataField p = fields.get(i);
            if (p.type == FieldType.Auth) {
                Element e = doc.createElement(p.name);
                e.setTextContent(p.value);
                authData.appendChild(e);
                // Null auth values are sent as empty content, and they also feed the MAC as zero
                // bytes through nullToEmpty.
                if(p.inMac) {
                    AppUtils.logDebug("property.name = " + p.name + " = "+ AppUtils.nullToEmpty(p.value).getBytes());
                    macBuffer.put(p.name, AppUtils.nullToEmpty(p.value).getBytes());
                }
            }
        }
        rootElement.appendChild(authData);
        // <AdditionalData></AdditionalData>
        Element additionalData = doc.createElement("AdditionalData");
        for (int i = 0; i < fields.size(); i++) {
            DataField p = fields.get(i);
            if (p.type == FieldType.AdditionalData) {
                Element e = doc.createElement(p.name);
                e.setTextContent(p.value);
                additionalData.appendChild(e);
                if(p.inMac) {
                    macBuffer.put(p.name, p.value.getBytes());
                }
            }
        }
        rootElement.appendChild(additionalData);

        // Only the first OperationHeader field is used; the break skips the rest. For example,
        // addField("ListTxn", "1") produces an Operation element containing <ListTxn
        // SearchType="1">.
        if(hasOperation) {
            // <Operation></Operation>
            dataNode = doc.createElement("Operation");
            rootElement.appendChild(dataNode);
            Element searchType=null;
            for (int i = 0; i < fields.size(); i++) {
                DataField p = fields.get(i);
                if (p.type == FieldType.OperationHeader) {
                    searchType = doc.createElement(p.name);
                    searchType.setAttribute("SearchType", p.value);
                    break;
                }
            }
            if (searchType != null)
                dataNode.appendChild(searchType);
            // FindBatch@TransactionDateTime followed by FindBatch@BatchNo yields one FindBatch
            // element with both attributes. A plain name adds a Condition to whichever element
            // searchType currently refers to, so an element must already exist from an
            // operation-header or node@attr field before it.
            for (int i = 0; i < fields.size(); i++) {
                DataField p = fields.get(i);
                if (p.type == FieldType.Operation) {
                    if(p.name.split("@").length>1){
                        String nodeName = p.name.split("@")[0];
                        String attrName = p.name.split("@")[1];
                        if(!addedOperationNodes.contains(nodeName)){
                            addedOperationNodes.add(nodeName);
                            searchType = doc.createElement(nodeName);
                            searchType.setAttribute(attrName, p.value);
                            dataNode.appendChild(searchType);
                        }else {
                            searchType.setAttribute(attrName, p.value);
                        }
                    } else {
                        Element e = doc.createElement("Condition");
                        e.setAttribute("name", p.name);
                        e.setTextContent(p.value);
                        searchType.appendChild(e);
                    }
                    if(p.inMac) {
                        macBuffer.put(p.name, p.value.getBytes());
                    }
                }
            }
        }

        // Appended now as a placeholder so MAC sits before E-MSK inside AdditionalData. Its text
        // is filled only after all MAC inputs, including EncryptData and FEG, have been put.
        Element macCapture = doc.createElement("MAC");
        additionalData.appendChild(macCapture);

        // E-MSK and KSN4MSK are always sent, but they are not put into the MAC buffer here.
        Element eMsk = doc.createElement("E-MSK");
        eMsk.setTextContent(crypto.encryptedMskString);
        additionalData.appendChild(eMsk);
        Element ksn4m = doc.createElement("KSN4MSK");
        ksn4m.setTextContent(crypto.ksn4MskString);
        additionalData.appendChild(ksn4m);

        // E-CSK and KSN4CSK come from the key manager rather than from fields, so they are put
        // into the MAC buffer explicitly. EncryptData becomes a direct child of MPOSService after
        // AdditionalData, and its hex is the final MAC slot.
        if(encryptEnabled){
            Element eCsk = doc.createElement("E-CSK");
            eCsk.setTextContent(crypto.encryptedCskString);
            additionalData.appendChild(eCsk);
            macBuffer.put("E-CSK", crypto.encryptedCskString.getBytes());
            Element ksn4Csk = doc.createElement("KSN4CSK");
            ksn4Csk.setTextContent(crypto.ksn4CskString);
            additionalData.appendChild(ksn4Csk);
            macBuffer.put("KSN4CSK", crypto.ksn4CskString.getBytes());

            Element encryptData = doc.createElement("EncryptData");
            encryptData.setTextContent(output);
            rootElement.appendChild(encryptData);
            macBuffer.put("EncryptData", output.getBytes());
            AppUtils.logDebug("encryptValue = " + output);
        }


        // The FEG element is attached to AdditionalData only when at least one FEG field exists.
        // Of the FEG names, only FEGType, FEGPaymentTerm, FEGEMVTagData and FEGPoint are MAC
        // fields. A FEG field with a null value is still emitted but is left out of the MAC.
        Element fegData = doc.createElement("FEG");
        boolean hasFegData = false;
        for (int i = 0; i < fields.size(); i++) {
            DataField p = fields.get(i);
            if (p.type == FieldType.FEGData) {
                Element e = doc.createElement(p.name);
                e.setTextContent(p.value);
                fegData.appendChild(e);
                if(p.inMac) {
                    AppUtils.logDebug("macBuffEncrypt = "+ macBuffer);
                    AppUtils.logDebug("property.name = " + p.name);
                    byte[] value = AppUtils.nullToEmpty(p.value).getBytes();
                    AppUtils.logDebug("property.value.getBytes() = " + value);
                    if(p.value!=null)
                        macBuffer.put(p.name, p.value.getBytes());
                }
                hasFegData = true;

            }
        }
        if(hasFegData){
            additionalData.appendChild(fegData);
        }


        // compute MAC over the collected fields
        macCapture.setTextContent(crypto.computeMacHex(macBuffer.buildMacData()));
        // create the string form of the XML document
        Transformer transformer= TransformerHelper.createTransformer(TransformerFactory.newInstance());
        // The MAC text was already set on its element, so the serialized document includes it.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
        StringWriter writer= new StringWriter();
        transformer.transform(new DOMSource(doc),
                new StreamResult(writer));
        output = writer.getBuffer().toString();
        // Escapes markup characters, so the returned text starts with &lt;MPOSService rather than
        // <MPOSService. The unescaped XML is only logged below.
        String res = TextUtils.htmlEncode(output);

        // Logs the XML in 1000-character pieces. For a 2500-character document the pieces are 0 to
        // 1000, 1000 to 2000 and 2000 to 2500.
        int slice = 1000;
        int to = 0;
        for(int from = 0; from < writer.getBuffer().toString().length(); from = to){
            to = from+slice < writer.getBuffer().toString().length()?from+slice : writer.getBuffer().toString().length();
            AppUtils.logDebug("send:"+writer.getBuffer().toString().substring(from, to));
        }

        return res;
    }

    /**
     * Lowercases the key to match how values are stored. A missing key and a stored null both
     * return an empty string.
     */
    public String getValue(String key) {
        String key2 = key.toLowerCase();
        if (values.get(key2) == null)
            return "";
        else
            return values.get(key2);
    }

    /**
     * A name found in none of the lists gets a null type and is never emitted, though it is still
     * recorded. Adding the same name twice emits two elements, and for MAC purposes the later
     * value overwrites the earlier one in its slot.
     */
    public void addField(String name, String value){
        boolean encrypt=false;
        FieldType type = null;
        if (headerNames.contains(name)) {
            type = FieldType.Header;
        } else if (authDataNames.contains(name))
            type = FieldType.Auth;
        else if (additionalDataNames.contains(name))
            type = FieldType.AdditionalData;
        else if (fegNames.contains(name)) {
            type = FieldType.FEGData;
        }
        else if (operationHeaderNames.contains(name)) {
            hasOperation = true;
            type = FieldType.OperationHeader;
        }
        else if (operationNames.contains(name)) {
            type = FieldType.Operation;
            hasOperation = true;
        }else if (encryptDataNames.contains(name)) {
            encrypt = true;
            encryptEnabled = true;
            type = FieldType.encryptData;
        }
        // This is the only place inMac is decided, so MacBuffer.put in buildRequestXml only ever
        // sees names from macFieldNames.
        boolean inMac = macFieldNames.contains(name);
        fields.add(new DataField(type, inMac, encrypt, name, value));
    }

    /**
     * Returns the previous value for that lowercased key, or null if there was none.
     */
    public String putValue(String key, String value) {
        return values.put(key.toLowerCase(), value);
    }

    public List<Map<String,String>> getAsmMsgs(){
        return asmMsgs;
    }

    /**
     * Newlines are removed before parsing, so a container tag followed by a child arrives as
     * START_TAG rather than a newline TEXT event. Newlines inside text values are removed as well.
     * The method returns the shared values map itself, and repeated calls add to it.
     */
    public Map<String,String> parseResponse(String content) throws  XmlPullParserException, IOException{
        String key="";
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory
                .newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        content = content.replaceAll("\n", "");
        StringReader reader = new StringReader(content);

        parser.setInput(reader);

        // If the response's MertParaVersion or TMSVersion differs from the stored preference, the
        // stored parameter map is reset to empty before the MPAParameter elements below refill it.
        // The version preferences themselves are not updated here.
        if (content.indexOf("MPAParameters")!=-1) {
            mpaParametersXml = extractElement(content,"MPAParameters");
            String mertParaVersion = AppUtils.getXmlAttribute(content, "MPAParameters", "MertParaVersion");
            String TMSVersion = AppUtils.getXmlAttribute(content, "MPAParameters", "TMSVersion");
            if(!PrefStore.getPref(PrefStore.PrefKey.MertParaVersion, "").equals(mertParaVersion)
                    || !PrefStore.getPref(PrefStore.PrefKey.TMSVersion, "").equals(TMSVersion)){
                AppUtils.logDebug("MPAParameterHashMaps.clear();");
                PrefStore.putPref(PrefStore.PrefKey.MPAParameterHashMaps, "");
            }
        }
        int parserEvent = parser.getEventType();
        Map<String,String> txMsg;
        while (parserEvent != XmlPullParser.END_DOCUMENT) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    // The attributes go to batchMsgs, but the child values go to transactionMsgs.
                    // That list therefore holds entries from both BatchMsg and TransactionMsg
                    // groups.
                    if (tagName.equalsIgnoreCase("BatchMsg")) {
                        Map<String, Map<String, String>> map = new HashMap<>();
                        Map<String, String> attrs = new HashMap<>();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        map.put(tagName, attrs);
                        batchMsgs.add(map);


                        txMsg = new HashMap<>();

                        int eventType;
                        // Reads child elements until the closing tag of the same name, compared
                        // case-insensitively. nextText requires each child to be a leaf element
                        // with text only, so nested children would make it throw
                        // XmlPullParserException.
                        do {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                key= parser.getName();
                                txMsg.put(key, parser.nextText());
                            }
                        } while (eventType != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase("BatchMsg"));
                        AppUtils.logDebug(txMsg);
                        transactionMsgs.add(txMsg);
                    }else if (tagName.equalsIgnoreCase("TransactionMsg")) {

                        txMsg = new HashMap<>();

                        int eventType;
                        do {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                key= parser.getName();
                                txMsg.put(key, parser.nextText());
                            }
                        } while (eventType != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase("TransactionMsg"));
                        transactionMsgs.add(txMsg);
                    }else if (tagName.equalsIgnoreCase("ASMMsg")) {

                        Map<String, String> asmMsg = new HashMap<>();
                        int eventType;
                        do {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                key= parser.getName();
                                asmMsg.put(key, parser.nextText());
                            }
                        } while (eventType != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase("ASMMsg"));

                        asmMsgs.add(asmMsg);
                    }else if (tagName.equalsIgnoreCase("QRMsg")) {
                        txMsg = new HashMap<>();

                        int eventType;
                        do {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                key= parser.getName();
                                txMsg.put(key, parser.nextText());
                            }
                        } while (eventType != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase("QRMsg"));

                        qrMsgs.add(txMsg);
                    }else if (tagName.equalsIgnoreCase("FEGMsg")) {
                        txMsg = new HashMap<>();

                        int eventType;
                        do {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                key= parser.getName();
                                txMsg.put(key, parser.nextText());
                            }
                        } while (eventType != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase("FEGMsg"));

                        fegMsgs.add(txMsg);
                    }else if (tagName.equalsIgnoreCase("MPAParameter")){
                        String key2="";
                        String attributeValues="";
                        for(int i=0; i<parser.getAttributeCount(); i++){
                            if(parser.getAttributeName(i).equals("Name")) {
                                key2 = parser.getAttributeValue(i);
                            }else
                                attributeValues += parser.getAttributeValue(i);
                        }

                        Map<String, Map<String, String>> mMpaParameter;
                        // Creates the group if it does not exist, then reloads and saves again to
                        // add the entry. Each MPAParameter element costs several preference reads
                        // and writes.
                        if(!loadMpaParameters().containsKey(attributeValues) ) {
                            mMpaParameter = loadMpaParameters();
                            mMpaParameter.put(attributeValues, new HashMap<String, String>());
                            saveMpaParameters(mMpaParameter);
                        }

                        mMpaParameter = loadMpaParameters();
                        mMpaParameter.get(attributeValues).put(key2, parser.nextText());
                        saveMpaParameters(mMpaParameter);
                    }
                    else {
                        // Attributes of any other element are stored by their lowercased names,
                        // and later duplicates overwrite earlier ones. For
                        // <Header><ResponseCode>00</ResponseCode>, Header's next event is a
                        // START_TAG, which is handled without advancing. ResponseCode's next event
                        // is TEXT, so "00" is stored under "responsecode".
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            AppUtils.logDebug(parser.getAttributeName(i) + " = " + parser.getAttributeValue(i));
                            values.put(parser.getAttributeName(i).toLowerCase(), parser.getAttributeValue(i));
                        }
                        parserEvent = parser.next();
                        if (parserEvent != XmlPullParser.TEXT) {
                            // handle the event just read without advancing again
                            continue;
                        }

                        String value = parser.getText();
                        AppUtils.logDebug(tagName + " = " + value);
                        values.put(tagName.toLowerCase(), value);
                    }

                    break;
            }

            // Advances past the event handled above. In the MPAParameter and group branches, this
            // moves past the END_TAG reached by nextText or by the inner loop.
            parserEvent = parser.next();
        }

        return values;
    }


    public List<Map<String,String>> getFegMsgs(){
        return fegMsgs;
    }
    public List<Map<String,String>> getQrMsgs(){
        return qrMsgs;
    }
    /**
     * Like the other getters, this returns the internal list itself, so changes made by callers
     * are seen here and later parses append to the same list.
     */
    public List<Map<String,Map<String,String>>> getBatchMsgs(){
        return batchMsgs;
    }
    public List<Map<String,String>> getTransactionMsgs(){
        return transactionMsgs;
    }
}
