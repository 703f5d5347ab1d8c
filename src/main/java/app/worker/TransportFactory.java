/*
 * Picks the Connection implementation that matches a DeviceInfo's type. The returned transport is
 * not yet connected, so the caller has to call connect(). null is returned when no supported USB
 * device is attached, or when Bluetooth info has no device.
 */
package app.worker;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import device.comm.transport.Connection;

public class TransportFactory {
    public static Connection createTransport(Context context, DeviceInfo deviceInfo) {
        switch (deviceInfo.type) {
            case USB:
                // The first supported USB device found is used; the DeviceInfo's address plays no
                // part in choosing it.
                for (UsbDevice device : ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().values()) {
                    if (UsbTransport.isSupportedDevice(device)) {
                        return new UsbTransport(context, device);
                    }
                }
                break;
            case BT:
                if (deviceInfo.bluetoothDevice != null) {
                    return new BluetoothTransport(deviceInfo.bluetoothDevice);
                }
                break;
            default:
        }

        return null;
    }
}
