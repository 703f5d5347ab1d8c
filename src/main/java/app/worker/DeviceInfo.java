/*
 * Describes a reader either as USB, with no Bluetooth device and the fixed address "FFFFFFFFFFFF",
 * or as Bluetooth, taking its address from the device.
 */
package app.worker;

import android.bluetooth.BluetoothDevice;

public class DeviceInfo {
    public final ConnectionType type;
    public final String address;
    public final BluetoothDevice bluetoothDevice;

    public DeviceInfo() {
        this.type = ConnectionType.USB;
        this.bluetoothDevice = null;
        this.address = "FFFFFFFFFFFF";
    }

    public DeviceInfo(BluetoothDevice bluetoothDevice) {
        this.type = ConnectionType.BT;
        this.bluetoothDevice = bluetoothDevice;
        this.address = bluetoothDevice.getAddress();
    }

    public String getAddress() {
        return this.address;
    }

    /**
     * USB entries have no Bluetooth device, so they show the fixed label instead of a device name.
     */
    public String getDisplayName() {
        if (this.bluetoothDevice == null) {
            return "USB";
        }else{
            return this.bluetoothDevice.getName();
        }
    }

    public enum ConnectionType {BT, USB}
}
