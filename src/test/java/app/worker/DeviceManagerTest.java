package app.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.lantatra.ncccmpos.LabelMap.PaymentAction;
import com.lantatra.ncccmpos.messaging.KeyExchangeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.CardReader;
import standin.SharedKey;
import standin.ShadowReaderDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowReaderDevice.class)
public class DeviceManagerTest {
    private static final String CARD = "9f26081122334455667788" + "dfae5a084761739001010010";
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private CardReader reader;
    private BluetoothDevice device;
    private DeviceManager manager;
    private PacketCallback listener; // the manager holds listeners weakly

    @Before
    public void setUp() throws Exception {
        Field instance = DeviceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // one manager per application
        reader = new CardReader("1234567890123456");
        device = ShadowReaderDevice.attach(reader, "00:11:22:33:44:55", "Reader 01");
        manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        listener = new PacketCallback() {
            public void notifySuccess(int id, String code, HashMap<String, String> map) {
                events.add(new Object[]{id, code, map});
            }

            public void notifyReply(int id, HashMap<String, String> map) {
                events.add(new Object[]{id, "reply", map});
            }

            public void notifyFailure(int id, String code, HashMap<String, String> map) {
                events.add(new Object[]{id, code, map});
            }
        };
        manager.addListener(listener);
    }

    private HashMap<String, String> expect(PaymentAction action, String code) throws Exception {
        return expect(action.ordinal(), code);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, String> expect(int id, String code) throws Exception {
        Object[] event;
        do {
            event = events.poll(20, TimeUnit.SECONDS);
            assertTrue("no " + code + " for " + id, event != null);
        } while ((Integer) event[0] == PaymentAction.UpdateKey.ordinal() && id != (Integer) event[0]);
        assertEquals(id + "", event[0] + "");
        assertEquals(code, event[1]);
        return (HashMap<String, String>) event[2];
    }

    private static byte[] des(int mode, String transformation, byte[] key16, byte[] data) throws Exception {
        byte[] key = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, key, 16, 8);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    @Test
    public void readerConnectsExchangesKeysPaysAndTakesAFile() throws Exception {
        // started before the reader is connected: the first request is lost and must be resent
        KeyExchangeManager keys = KeyExchangeManager.newInstance();
        manager.connect(RuntimeEnvironment.getApplication(), new DeviceInfo(device), PaymentAction.ConnectDevice.ordinal());
        expect(PaymentAction.ConnectDevice, "0000");

        manager.continuePayment(PaymentAction.SendF2.ordinal());
        assertEquals("1234567890123456", expect(PaymentAction.SendF2, "0000").get("SerialNumber"));

        for (int i = 0; i < 200 && !keys.isComplete(); i++) {
            Thread.sleep(100);
        }
        assertTrue(keys.isComplete());
        // what only the shared key's holder (the server) can do: check the MAC, read EncryptData
        byte[] k1 = SharedKey.unwrap(ByteUtils.hexToBytes(keys.encryptedMskString));
        byte[] k2 = SharedKey.unwrap(ByteUtils.hexToBytes(keys.encryptedCskString));
        byte[] data = "TXN_AUTH_U020SN00000001".getBytes();
        byte[] mac = des(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", k1, Arrays.copyOf(data, 24));
        assertArrayEquals(Arrays.copyOfRange(mac, 16, 24), keys.computeEcbMac(data));
        assertArrayEquals(data, des(Cipher.DECRYPT_MODE, "DESede/CBC/PKCS5Padding", k2, keys.computeCbcMac(data)));

        reader.setCard(0x52, CARD);
        manager.triggerPayment(1234, false, DeviceManager.PaymentType.Sale, System.currentTimeMillis(),
                "5999", "13990001", PaymentAction.TriggerPayment.ordinal(), false);
        HashMap<String, String> card = expect(PaymentAction.TriggerPayment, "0000");
        assertEquals("52", card.get("Code"));
        assertEquals("1122334455667788", card.get("9f26"));
        assertEquals("4761739001010010", card.get("dfae5a"));
        manager.sendPayload(null, true, PaymentAction.ContinuePayment.ordinal());
        assertEquals("42", expect(PaymentAction.ContinuePayment, "0000").get("Code"));

        byte[] file = new byte[5000];
        new Random(7).nextBytes(file);
        manager.queueConfigXml(PaymentAction.UpdateTMS.ordinal(), file);
        assertEquals("100", expect(PaymentAction.UpdateTMS, "reply").get("progress"));
        expect(PaymentAction.UpdateTMS, "0000");
        assertArrayEquals(file, reader.receivedFile("tms_config.xml"));
    }

    @Test
    public void badChecksumAndSilenceAreReported() throws Exception {
        manager.connect(RuntimeEnvironment.getApplication(), new DeviceInfo(device), PaymentAction.ConnectDevice.ordinal());
        expect(PaymentAction.ConnectDevice, "0000");
        ShadowBluetoothSocket socket = Shadow.extract(ShadowReaderDevice.lastSocket);
        socket.getInputStreamFeeder().write(new byte[]{0, 3, (byte) 0xA0, 0x03, 0x00});
        expect(-1, "S006");
        manager.continuePayment(PaymentAction.SendF2.ordinal());
        expect(PaymentAction.SendF2, "0000");

        // half a frame: the reader waits for the rest and never answers
        manager.sendCommand(new byte[]{0, 5, 0x65}, PaymentAction.CancelPayment.ordinal());
        Field current = DeviceManager.class.getDeclaredField("currentTask");
        current.setAccessible(true);
        Object task;
        Field requestId = Class.forName("app.worker.DeviceManager$DeviceTask").getDeclaredField("requestId");
        requestId.setAccessible(true);
        while ((task = current.get(manager)) == null || requestId.getInt(task) != PaymentAction.CancelPayment.ordinal()) {
            Thread.sleep(10);
        }
        Field timeout = task.getClass().getSuperclass().getDeclaredField("timeoutMillis");
        timeout.setAccessible(true);
        timeout.setLong(task, 500L); // instead of 50 s
        expect(PaymentAction.CancelPayment, "S001");
    }
}
