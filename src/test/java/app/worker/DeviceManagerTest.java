/*
 * Robolectric tests that drive DeviceManager against a simulated card reader attached through a
 * shadowed Bluetooth device. Each test resets the manager singleton and connects. It then issues
 * commands and checks, in arrival order through expect, the events the registered PacketCallback
 * puts on a queue. One test covers an unsolicited frame reported under id -1 and a command
 * timeout. The other covers an empty configuration file and a reply carrying two tags.
 */
package app.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.lantatra.ncccmpos.LabelMap.PaymentAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CardReader;
import standin.ShadowReaderDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowReaderDevice.class)
public class DeviceManagerTest {
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private BluetoothDevice device;
    private CardReader reader;
    private DeviceManager manager;
    private PacketCallback listener; // the manager holds listeners weakly

    @Before
    public void setUp() throws Exception {
        // The singleton is cleared by reflection so each test gets a fresh manager built on the
        // new simulated device.
        Field instance = DeviceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // one manager per application
        reader = new CardReader("1234567890123456");
        device = ShadowReaderDevice.attach(reader, "00:11:22:33:44:55", "Reader 01");
        manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        // Each callback queues [id, code, map]. Replies use the code "reply" so expect can tell
        // them from results.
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
        // UpdateKey events are skipped unless UpdateKey is the id asked for. Any other event must
        // match the id and code exactly.
        do {
            // Waits up to 20 seconds per event and fails when none arrives.
            event = events.poll(20, TimeUnit.SECONDS);
            assertTrue("no " + code + " for " + id, event != null);
        } while ((Integer) event[0] == PaymentAction.UpdateKey.ordinal() && id != (Integer) event[0]);
        // Compared as strings so the boxed event id and the int id are checked by value.
        assertEquals(id + "", event[0] + "");
        assertEquals(code, event[1]);
        return (HashMap<String, String>) event[2];
    }

    @Test
    public void badChecksumAndSilenceAreReported() throws Exception {
        manager.connect(RuntimeEnvironment.getApplication(), new DeviceInfo(device), PaymentAction.ConnectDevice.ordinal());
        expect(PaymentAction.ConnectDevice, "0000");
        ShadowBluetoothSocket socket = Shadow.extract(ShadowReaderDevice.lastSocket);
        // These bytes are pushed into the socket's input without any request, and the manager
        // reports them under id -1.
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
        // Polls until the manager's current task is the CancelPayment one, so the timeout is
        // shortened on that task and not on an earlier one.
        while ((task = current.get(manager)) == null || requestId.getInt(task) != PaymentAction.CancelPayment.ordinal()) {
            Thread.sleep(10);
        }
        // The timeout field is declared on the task's superclass, hence getSuperclass.
        Field timeout = task.getClass().getSuperclass().getDeclaredField("timeoutMillis");
        timeout.setAccessible(true);
        timeout.setLong(task, 500L); // instead of 50 s
        // With no answer, the 500 ms timeout ends the task with S001.
        expect(PaymentAction.CancelPayment, "S001");
    }

    @Test
    public void emptyFileAndSeveralTagsInOneReply() throws Exception {
        manager.connect(RuntimeEnvironment.getApplication(), new DeviceInfo(device), PaymentAction.ConnectDevice.ordinal());
        expect(PaymentAction.ConnectDevice, "0000");
        manager.queueConfigXml(PaymentAction.UpdateTMS.ordinal(), new byte[0]);
        // An empty file still goes out as one chunk, so one progress reply comes before the
        // result.
        expect(PaymentAction.UpdateTMS, "reply"); // progress of the one (empty) chunk
        expect(PaymentAction.UpdateTMS, "0000");

        reader.setCard(0x52, "DFAE0201AA" + "DFAE0302BBCC");
        manager.triggerPayment(100, false, DeviceManager.PaymentType.Sale, 0L, "5311", "13990001", PaymentAction.TriggerPayment.ordinal(), true);
        HashMap<String, String> reply = expect(PaymentAction.TriggerPayment, "0000");
        // Reply keys are the tags in lower case, and values are the tag data as lower-case hex:
        // DFAE02 with length 01 carries AA, and DFAE03 with length 02 carries BBCC.
        assertEquals("aa", reply.get("dfae02"));
        assertEquals("bbcc", reply.get("dfae03"));
    }
}
