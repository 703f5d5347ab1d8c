/*
 * Helpers for logging bytes as hex, turning hex or decimal digit strings into bytes, and checking
 * whether a supported USB reader is attached.
 */
package app.worker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;

@SuppressLint({"SimpleDateFormat"})
public class ByteUtils {
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("");

	public static String toHex(byte[] bytes) {
		// null gives an empty string; otherwise each byte becomes two lowercase hex digits, so
		// {0x0A, (byte) 0xFF} becomes "0aff".
		if (bytes == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder(bytes.length * 2);

		for (byte element : bytes) {
			sb.append(String.format("%02x", element));
		}

		return sb.toString();
	}

	public static String toHexPartial(byte[] bytes, int length) {
		// Converts only the first length bytes; length must not exceed bytes.length.
		StringBuilder sb = new StringBuilder(bytes.length * 2);

		for (int i = 0; i < length; i++) {
			sb.append(String.format("%02x", bytes[i]));
		}

		return sb.toString();
	}

	public static boolean hasUsbDevice(Context context){
		//Check usb devices.
		Log.d("", String.format("Utility.hasUsbDevice start"));

		Collection<UsbDevice> usbDevices = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().values();
		Log.d("", String.format("usbDevices %d",usbDevices.size()));

		for (UsbDevice usbDevice : usbDevices) {
			Log.d("", String.format("usbDevice %s %s",usbDevice.getVendorId(), usbDevice.getProductId()));

			// Returns at the first supported device, so the end log line is written only when none
			// is found.
			if (UsbTransport.isSupportedDevice(usbDevice)) {
				return true;
			}
		}

		Log.d("", String.format("Utility.hasUsbDevice end"));
		return false;
	}

	// Pads value to length - 2 digits and appends "00", which multiplies it by 100. For length 12
	// and value 150 this gives "000000015000", which is 6 bytes. A value with more than length - 2
	// digits yields a longer string and more bytes.
	public static byte[] toBcdAmount(int length, long value) {
		DecimalFormat df = new DecimalFormat();
		df.setGroupingSize(0); //removes the commas
		df.setMinimumIntegerDigits(length - 2); //leaves room for the two appended digits
		String amount = df.format(value) + "00"; //append two zero digits

		return ByteUtils.hexToBytes(amount);
	}

	// Reads the string two characters at a time as hex, so "0aff" becomes {0x0A, (byte) 0xFF}; an
	// odd length throws StringIndexOutOfBoundsException on the last pair.
	public static byte[] hexToBytes(String hexString) {
		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
					+ Character.digit(hexString.charAt(i + 1), 16));
		}
		return data;
	}
}
