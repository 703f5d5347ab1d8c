/*
 * Turns attached USB readers and bonded Bluetooth devices into DeviceInfo entries. The address
 * "FFFFFFFFFFFF" stands for the USB entry, matching what DeviceInfo() assigns. When a supported
 * USB device is present, listAvailableDevices lists only USB entries and skips Bluetooth.
 */
package app.worker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Set;

public class DeviceDiscovery {
	public static DeviceInfo findByAddress(String address) {
		// This is the address DeviceInfo() assigns, so a stored USB entry maps back to a USB
		// DeviceInfo without a Bluetooth lookup.
		if ("FFFFFFFFFFFF".equals(address)) {
			return new DeviceInfo();
		}

		Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		for (BluetoothDevice device : devices) {
			if (address.equals(device.getAddress())) {
				return new DeviceInfo(device);
			}
		}

		// An address that matches no bonded device also falls back to a USB DeviceInfo.
		return new DeviceInfo();
	}

	public static ArrayList<DeviceInfo> listBondedDevices() {
		ArrayList<DeviceInfo> bondedDevices = new ArrayList<>();

		for (BluetoothDevice bluetoothDevice : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			String name = bluetoothDevice.getName().toLowerCase();
			if (name.startsWith("") || name.startsWith("")) {
				bondedDevices.add(new DeviceInfo(bluetoothDevice));
			}
		}
		return bondedDevices;
	}

	public static ArrayList<DeviceInfo> listAvailableDevices(Context context) {
		ArrayList<DeviceInfo> availableDevices = new ArrayList<>();

		//Check usb devices.
		for (UsbDevice usbDevice : ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().values()) {
			if (UsbTransport.isSupportedDevice(usbDevice)) {
				availableDevices.add(new DeviceInfo());
			}
		}

		//USB devices found? Return immediately.
		if (availableDevices.size() != 0) {
			return availableDevices;
		}

		//Find bluetooth devices.
		for (BluetoothDevice bluetoothDevice : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			String name = bluetoothDevice.getName().toLowerCase();
			if (name.startsWith("") || name.startsWith("")) {
				availableDevices.add(new DeviceInfo(bluetoothDevice));
			}
		}
		return availableDevices;
	}
}
