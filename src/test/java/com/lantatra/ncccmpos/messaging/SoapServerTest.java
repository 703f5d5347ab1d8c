package com.lantatra.ncccmpos.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.lantatra.ncccmpos.AppMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.SharedKey;
import standin.server.MposHost;
import standin.server.PaymentServer;

// The app's request building, MAC, encryption, SOAP transport and reply parsing against the stand-in server.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoapServerTest {
    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        server = PaymentServer.start();
        server.host.addDevice("RDR0001", "13990001", "pass1234");
        Field context = AppMain.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
        AppMain.setActivity(Robolectric.buildActivity(Activity.class).get(), false);
        SslCertificates.installCertificates();
    }

    // session keys as the reader hands them over after the key exchange: clear in the app, wrapped for the host
    private static KeyExchangeManager keys(byte[] k1, byte[] k2) throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        KeyExchangeManager k = (KeyExchangeManager) ((sun.misc.Unsafe) f.get(null)).allocateInstance(KeyExchangeManager.class);
        k.macKey = new byte[24];
        k.encryptionKey = new byte[24];
        System.arraycopy(k1, 0, k.macKey, 0, 16);
        System.arraycopy(k1, 0, k.macKey, 16, 8);
        System.arraycopy(k2, 0, k.encryptionKey, 0, 16);
        System.arraycopy(k2, 0, k.encryptionKey, 16, 8);
        k.encryptedMskString = hex(SharedKey.wrap(k1));
        k.ksn4MskString = "FFFF9876543210E00001";
        k.encryptedCskString = hex(SharedKey.wrap(k2));
        k.ksn4CskString = "FFFF9876543210E00002";
        return k;
    }

    private static KeyExchangeManager keys() throws Exception {
        byte[] k1 = new byte[16], k2 = new byte[16];
        new java.security.SecureRandom().nextBytes(k1);
        new java.security.SecureRandom().nextBytes(k2);
        return keys(k1, k2);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static MposMessage request(KeyExchangeManager keys, String code, String token) {
        MposMessage m = new MposMessage(keys);
        m.addField("TransactionCode", code);
        m.addField("ReaderSN", "RDR0001");
        m.addField("SendTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        if (token != null)
            m.addField("TokenID", token);
        m.addField("LocalLatitude", "25.03");
        m.addField("LocalLongitude", "121.56");
        return m;
    }

    private MposMessage login(KeyExchangeManager keys, String password) {
        MposMessage m = request(keys, "OP_LOGIN_U080", null);
        m.addField("UniversalUniqueID", "android-01");
        m.addField("DevicePlatform", "Android");
        m.addField("APPVersion", "1.0");
        m.addField("APPName", "com.lantatra.ncccmpos");
        m.addField("MessageVersion", "1.0");
        m.addField("TMSVersion", "0");
        m.addField("MertParaVersion", "0");
        m.addField("FirmwareVersion", "1.00");
        m.addField("UserPassword", password);
        m.addField("APPCheckValue", "20240101");
        new SoapClient().execute(m);
        return m;
    }

    @Test
    public void loginReplyGivesTokenMerchantAndParameters() throws Exception {
        MposMessage m = login(keys(), "pass1234");
        assertEquals("000", m.getValue("ResponseCode"));
        assertEquals("RDR0001", server.host.tokens.get(m.getValue("TokenID")));
        assertEquals("13990001", m.getValue("TerminalId"));
        assertEquals(server.host.merchantName, m.getValue("MerchantName"));
        assertTrue(m.mpaParametersXml.startsWith("<MPAParameters TMSVersion="));
        Map<String, Map<String, String>> params = MposMessage.loadMpaParameters();
        assertEquals("YYYYYYYYYYYY", params.get("01HostDef").get("TRANSACTION_FUNCTION"));
        assertEquals("YYYYYYY", params.get("03HostDef").get("TRANSACTION_FUNCTION"));
    }

    @Test
    public void wrongPasswordIsRefusedAndRecorded() throws Exception {
        MposMessage m = login(keys(), "pass9999");
        assertEquals("801", m.getValue("ResponseCode"));
        assertEquals("", m.getValue("TokenID"));
        List<String[]> records = server.host.loginRecords;
        assertTrue(records.get(records.size() - 1)[3].contains("失敗"));
    }

    @Test
    public void macUnderOtherKeyIsRefused() throws Exception {
        byte[] k1 = new byte[16], k2 = new byte[16];
        Arrays.fill(k1, (byte) 1);
        Arrays.fill(k2, (byte) 2);
        KeyExchangeManager keys = keys(k1, k2);
        keys.macKey[3] ^= 0x10;   // the app MACs under a key other than the one the reader wrapped (not a parity bit)
        assertEquals("815", login(keys, "pass1234").getValue("ResponseCode"));
    }

    @Test
    public void encryptedAmountsAndTransactionList() throws Exception {
        KeyExchangeManager keys = keys();
        String token = login(keys, "pass1234").getValue("TokenID");
        for (String amount : new String[]{"1200", "350"}) {
            MposMessage sale = request(keys, "TXN_AUTH_U020", token);
            sale.addField("POSEntryMode", "071");
            sale.addField("POSConditionCode", "00");
            sale.addField("EMVTagData", "5A084761739001010010");
            sale.addField("MaskCardNo", "476173******0010");
            sale.addField("AmtTransaction", amount);
            new SoapClient().execute(sale);
            assertEquals("000", sale.getValue("ResponseCode"));
            MposHost.Txn txn = server.host.txns.get(sale.getValue("TransactionID"));
            assertEquals(Integer.parseInt(amount), txn.amount);
            MposMessage confirm = request(keys, "TXN_AUTH_U021", token);
            confirm.addField("TransactionID", sale.getValue("TransactionID"));
            confirm.addField("SignImage", "FFD8FFD9");
            new SoapClient().execute(confirm);
            assertEquals("000", confirm.getValue("ResponseCode"));
        }
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        MposMessage list = request(keys, "OP_FIND_U026", token);
        list.addField("ListTxn", "unclose");
        list.addField("txnSDate", today);
        list.addField("txnEDate", today);
        list.addField("amt", "350");
        new SoapClient().execute(list);
        assertEquals("1", list.getValue("ResultCount"));
        List<Map<String, String>> rows = list.getTransactionMsgs();
        assertEquals(1, rows.size());
        assertEquals("350", rows.get(0).get("AmtTransaction"));
        assertEquals("V", rows.get(0).get("CardType"));
    }

    @Test
    public void unreachableServerGivesConnectionError() throws Exception {
        server.stop();
        try {
            assertEquals("-3", login(keys(), "pass1234").getValue("ResponseCode"));
        } finally {
            server = PaymentServer.start();
        }
    }
}
