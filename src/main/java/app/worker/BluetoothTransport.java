/*
 * Implements Connection over a Bluetooth RFCOMM socket opened with the standard Serial Port
 * Profile UUID. connect() must succeed before send and receive are used; until then socket is
 * null, and the resulting exception is caught and counted as a failure. Any I/O failure increments
 * failureCount and any successful read or connect resets it, so isReady turns false after three
 * failures in a row. disconnect() and finalize() both close the socket and clear it.
 */
package app.worker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import device.comm.transport.Connection;
import device.comm.data.buffer.PacketBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothTransport implements Connection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice device;
    private int failureCount = 0;
    /**
     * Scratch array reused for every read, so each read returns at most 512 bytes and only the
     * bytes read are valid.
     */
    private byte[] receiveBuffer = new byte[512];

    private BluetoothSocket socket = null;

    public BluetoothTransport(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public boolean isReady() {
        return this.socket != null && this.socket.isConnected() && this.failureCount < 3;
    }

    @Override
    public boolean receive(PacketBuffer buffer) {
        try {
            InputStream in = this.socket.getInputStream();

            // Reads only while bytes are already waiting, so the read does not block; when nothing
            // is pending, the method returns true with nothing appended.
            while (in.available() > 0) {
                int byteRead = in.read(receiveBuffer);
                // Only byteRead bytes are appended and logged, because the rest of the array holds
                // bytes from earlier reads.
                buffer.append(receiveBuffer, 0, byteRead);
                this.failureCount = 0;
                Log.d(this.getClass().getName(), "Packet Receive:" + ByteUtils.toHexPartial(receiveBuffer, byteRead));
            }

            return true;
        } catch (Exception e) {
            this.failureCount++;
            return false;
        }
    }

    @Override
    public boolean send(byte[] data) {
        try {
            Log.d(this.getClass().getName(), "Packet Send:" + ByteUtils.toHex(data));

            OutputStream out = this.socket.getOutputStream();
            out.write(data);
            out.flush();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            this.failureCount++;
            return false;
        }
    }

    @Override
    public boolean connect() {
        // A reconnect first closes the old socket, so only one socket is held at a time.
        if (this.socket != null) {
            this.disconnect();
        }

        BluetoothSocket tmp = null;
        boolean succeed = false;
        try {
            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            tmp.connect();

            // The socket is stored only when connected; on failure, socket stays null from the
            // disconnect above and isReady reports false.
            if (tmp.isConnected()) {
                this.socket = tmp;
                succeed = true;
                this.failureCount = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();

            try {
                if (tmp != null) {
                    tmp.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return succeed;
    }

    @Override
    public void disconnect() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally, so the transport counts as disconnected even if close() throws.
            this.socket = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        this.disconnect();
        super.finalize();
    }

}
