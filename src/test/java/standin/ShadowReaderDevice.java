/*
 * A Robolectric shadow of BluetoothDevice that connects the app's Bluetooth code to a CardReader.
 * attach stores the reader, enables the shadow adapter and makes one named device the bonded set.
 * After that, each createRfcommSocketToServiceRecord call on a shadowed device builds a new shadow
 * socket, starts the reader serving its two streams and records the socket in lastSocket.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/**
 * Attaches the stand-in CardReader under Robolectric: an enabled adapter, one bonded device, and
 * a fresh socket on each connect whose piped streams the reader serves. Use with
 * {@code @Config(shadows = ShadowReaderDevice.class)}.
 */
@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {
    /**
     * Static because Robolectric creates the shadow instances itself. attach must run before any
     * socket is created, or serve is called on null.
     */
    private static CardReader reader;
    /**
     * volatile, so a thread other than the one that connected sees the latest socket.
     */
    public static volatile BluetoothSocket lastSocket;

    public static BluetoothDevice attach(CardReader cardReader, String address, String name) {
        reader = cardReader;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        shadowAdapter.setBondedDevices(new HashSet<>(Collections.singleton(device)));
        return device;
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // A new socket on each call, so a reconnect gets fresh streams and the reader starts a new
        // serving thread for it.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        // The reader reads whatever the app writes to the socket and feeds its replies into the
        // socket's input stream. The uuid argument is not used.
        reader.serve(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
        lastSocket = socket;
        return socket;
    }
}
