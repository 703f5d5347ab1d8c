/*
 * Implements Connection over a USB bulk interface with one IN and one OUT endpoint. connect()
 * finds that interface, opens the device, claims the interface and assigns the endpoints by
 * direction; disconnect() releases and clears them all. failureCount is raised by failed transfers
 * and cleared by successful ones or by disconnect, and isReady turns false after three failures.
 */
package app.worker;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import device.comm.transport.Connection;
import device.comm.data.buffer.PacketBuffer;

public class UsbTransport implements Connection {

    private UsbManager usbManager = null;
    private UsbDeviceConnection connection = null;
    private UsbInterface usbInterface = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private final UsbDevice device;

    /**
     * Counts consecutive failed transfers; reset by any successful send or receive and by
     * disconnect.
     */
    private int failureCount = 0;

    public UsbTransport(Context context, UsbDevice usbDevice) {
        this.device = usbDevice;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns the first interface with exactly two bulk endpoints where one is IN and the other
     * OUT, in either order, or null if none matches.
     */
    private UsbInterface findDataInterface(UsbDevice device) {
        int ifCount = device.getInterfaceCount();
        for (int i = 0; i < ifCount; i++) {
            UsbInterface item = device.getInterface(i);
            if (item.getEndpointCount() == 2) {
                UsbEndpoint ep1 = item.getEndpoint(0);
                UsbEndpoint ep2 = item.getEndpoint(1);

                if (ep1.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep2.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep1.getDirection() == UsbConstants.USB_DIR_OUT
                            && ep2.getDirection() == UsbConstants.USB_DIR_IN) {
                        return item;
                    } else if (ep2.getDirection() == UsbConstants.USB_DIR_OUT
                            && ep1.getDirection() == UsbConstants.USB_DIR_IN) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A device is supported only for vendor ID 3238 with product ID 40992 or 41040.
     */
    public static boolean isSupportedDevice(UsbDevice usbDevice) {
        return usbDevice.getVendorId() == 3238
                && (usbDevice.getProductId() == 40992
                || usbDevice.getProductId() == 41040);
    }

    @Override
    public boolean isReady() {
        // Checks only that the device is open and the failure count is below three, not that the
        // endpoints were assigned.
        return this.connection != null && this.failureCount < 3;
    }

    @Override
    public boolean receive(PacketBuffer buffer) {
        try {
            byte[] byteReceived = new byte[512];

            int totalBytes;
            // Keeps reading 512-byte chunks until a transfer returns 0 or a negative value, which
            // is what a 300 ms timeout gives, so each call waits at least one timeout after the
            // last data.
            while ((totalBytes = connection.bulkTransfer(inEndpoint, byteReceived, byteReceived.length, 300)) > 0) {
                buffer.append(byteReceived, 0, totalBytes);
            }

            // Logs the whole buffer, including any bytes it held before this call, not just the
            // newly received ones.
            Log.d(this.getClass().getName(), "Packet Receive:" + ByteUtils.toHex(buffer.toByteArray()));

            // Succeeds even when nothing arrived; only an exception counts as a failure here.
            this.failureCount = 0;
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

            // Sends the data in a single bulk transfer with a 300 ms timeout; only a result of
            // zero or less is treated as a failure.
            int totalBytes = connection.bulkTransfer(outEndpoint, data, data.length, 300);

            if (totalBytes <= 0) {
                failureCount++;
                return false;
            }

            this.failureCount = 0;
            return true;
        } catch (Exception e) {
            this.failureCount++;
            return false;
        }
    }

    @Override
    public boolean connect() {
        // disconnect() clears the interface, so it must run before the lookup
        if (connection != null) {
            disconnect();
        }

        // The interface must be found before opening the device, so that a device without a
        // matching interface is never opened.
        usbInterface = this.findDataInterface(this.device);
        if (usbInterface == null) {
            return false;
        }

        // openDevice returns null when the device cannot be opened.
        connection = usbManager.openDevice(this.device);
        if (connection == null) {
            return false;
        }

        // Passing true asks Android to detach a kernel driver that holds the interface, if one
        // does.
        if (connection.claimInterface(usbInterface, true)) {
            // Endpoints are assigned by direction rather than by index, since findDataInterface
            // accepts either order.
            UsbEndpoint ep0 = usbInterface.getEndpoint(0);
            if (ep0.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = ep0;
            } else if (ep0.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = ep0;
            }

            UsbEndpoint ep1 = usbInterface.getEndpoint(1);
            if (ep1.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = ep1;
            } else if (ep1.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = ep1;
            }

            return true;
        } else {
            // When the claim fails, disconnect closes the opened device and clears the interface
            // found above.
            disconnect();
            return false;
        }
    }

    @Override
    public void disconnect() {
        // Resetting the count here lets a reconnect start with a fresh failure count.
        this.failureCount = 0;
        try {
            if (connection != null) {
                if (usbInterface != null) {
                    connection.releaseInterface(usbInterface);
                }
                connection.close();
            }
        } catch (Exception e) {
        } finally {
            // Cleared in finally so a later connect starts from a clean state even when release or
            // close throws.
            inEndpoint = null;
            outEndpoint = null;
            usbInterface = null;
            connection = null;
        }
    }
}
