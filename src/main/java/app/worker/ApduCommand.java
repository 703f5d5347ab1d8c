/*
 * Builds the byte commands sent to the device and frames them for sending. Each static builder
 * writes a one-byte command code and its fields into a PacketBuffer, then passes the bytes to the
 * constructor. The constructor fixes the length and the XOR checksum at creation time, so data
 * should not be changed afterwards. toBytes then writes length, data and checksum, in that order,
 * into a FramePacketBuffer.
 */
package app.worker;

import device.comm.data.buffer.FramePacketBuffer;
import device.comm.data.buffer.PacketBuffer;

import java.text.SimpleDateFormat;

public class ApduCommand {
	/**
	 * Selects which trailing one-byte flag fields, and whether the merchant, terminal and
	 * signature strings, buildPayment appends.
	 */
	public enum PaymentType {ReadCard, Payment, PaymentNoNFC, Cup, HappyGo, HappyGoInfo}

	/**
	 * Counts the data bytes plus the single checksum byte, so 3 data bytes give 4; stored as a
	 * short, so it only fits data up to 32766 bytes.
	 */
	public short length = 0;
	public byte[] data;
	/**
	 * XOR of every data byte, computed once in the constructor.
	 */
	public byte checksum = 0;

	public ApduCommand(byte[] data) {
		this.data = data;
		this.length = (short) (data.length + 1);  //data plus the checksum byte

		// data[0] is read without a check, so an empty array throws
		// ArrayIndexOutOfBoundsException; for {0xA4, 0x00} the checksum is 0xA4 ^ 0x00 = 0xA4.
		this.checksum = data[0]; //checksum starts with the first byte

		for (int i = 1; i < data.length; i++) {
			this.checksum ^= data[i];
		}
	}

	/**
	 * Layout is A7 1C, a two-byte parameter length, the parameter, funcode, then eight zero bytes;
	 * a 3-byte parameter gives 2 + 2 + 3 + 1 + 8 = 16 data bytes and a length of 17.
	 */
	public static ApduCommand buildRaw(final byte funcode, final byte[] parameter) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte((byte) 0xA7);
		buffer.writeByte((byte) 0x1C);
		buffer.writeShort((short) parameter.length);
		buffer.writeBytes(parameter);
		buffer.writeByte(funcode);
		buffer.writeBytes(new byte[8]);
		return new ApduCommand(buffer.getBytes(buffer.size()));
	}

	// Pay
	public static ApduCommand buildPayment(final long amount, final PaymentType type, final long timestamp,
										   final String terminalNumber, final String merchantCode, final String signature,
										   boolean allowNfc) {
		// Both formatters use the default time zone, and format() takes the long timestamp as
		// epoch milliseconds.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
		byte[] buffer;
		PacketBuffer packet = new PacketBuffer();

		packet.writeByte((byte) 0x6A);
		{
			packet.writeByte((byte) 0x9c);

			{
				packet.writeByte((byte) 0x01);

				packet.writeByte((byte) 0x00);
				// The amount field is six bytes: toBcdAmount(12, 150) builds "000000015000", which
				// becomes 00 00 00 01 50 00.
				packet.writeShort((short) 0x9f02);
				packet.writeByte((byte) 0x06);
				packet.writeBytes(ByteUtils.toBcdAmount(12, amount));

				packet.writeShort((short) 0x5f2a);
				packet.writeByte((byte) 0x02);
				packet.writeShort((short) 0x0901);

				packet.writeShort((short) 0x9f1c);
				packet.writeByte((byte) 0x08);
				packet.writeLong(0x4250500000000001L);

				packet.writeByte((byte) 0x9a);
				packet.writeByte((byte) 0x03);
				packet.writeBytes(ByteUtils.hexToBytes(sdfDate.format(timestamp)));

				packet.writeShort((short) 0x9f21);
				packet.writeByte((byte) 0x03);
				// The decimal digits of the formatted time are read as hex digits, so each pair
				// becomes one byte: "093005" becomes 09 30 05.
				packet.writeBytes(ByteUtils.hexToBytes(sdfTime.format(timestamp)));

				packet.writeBytes(new byte[]{});
				packet.writeByte((byte) 0x01);
				packet.writeByte((byte) 0x01);

				packet.writeBytes(new byte[]{});
				packet.writeByte((byte) 0x01);
				packet.writeByte((byte) 0x00);

				packet.writeBytes(new byte[]{});
				packet.writeByte((byte) 0x01);
				packet.writeByte((byte) 0x01);

				// a missing type is built like a plain payment
				switch (type == null ? PaymentType.Payment : type) {
					// PaymentNoNFC, ReadCard and Cup append one flag field, HappyGo two,
					// HappyGoInfo three; only Payment reads allowNfc and the three strings.
					case PaymentNoNFC:
						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) 0x01);
						packet.writeByte((byte) 0x00);

						break;

					case ReadCard:
						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) 0x01);
						packet.writeByte((byte) 0x01);
						break;

					case Cup:
						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) 0x01);
						packet.writeByte((byte) 0x01);
						break;

					case HappyGo:
						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) 0x01);
						packet.writeByte((byte) 0x01);

						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) 0x01);
						packet.writeByte((byte) 0x00);

						break;

					case HappyGoInfo:
						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) 0x01);
						packet.writeByte((byte) 0x01);

						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) 0x01);
						packet.writeByte((byte) 0x00);

						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) 0x01);
						packet.writeByte((byte) 0x00);
						break;

					case Payment:
					default:
						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) 0x01);
						// allowNfc only takes effect on this path; every other type writes fixed
						// flag values.
						packet.writeByte((byte) (allowNfc ? 0x01 : 0x00));

						// Each string is written as a one-byte length followed by its bytes in the
						// platform default charset, so each encoding must be at most 255 bytes; a
						// null string throws NullPointerException.
						buffer = merchantCode.getBytes();
						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) buffer.length);
						packet.writeBytes(buffer);

						buffer = terminalNumber.getBytes();
						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) buffer.length);
						packet.writeBytes(buffer);

						buffer = signature.getBytes();
						packet.writeBytes(new byte[]{});
						packet.writeByte((byte) buffer.length);
						packet.writeBytes(buffer);
						break;
				}

			}
		}

		return new ApduCommand(packet.getBytes(packet.size()));
	}

	/**
	 * Writes A1 01, the string's bytes in the default charset, then a terminating zero byte.
	 */
	public static ApduCommand buildStringCommand(final String value) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte((byte) 0xA1);

		buffer.writeByte((byte) 0x01);
		buffer.writeBytes(value.getBytes());
		buffer.writeByte((byte) 0);

		return new ApduCommand(buffer.getBytes(buffer.size()));
	}

	/**
	 * Writes A3, the two-byte tag, then the data with no length field, so the receiver has to
	 * infer the data length from the frame length.
	 */
	public static ApduCommand buildShortData(final short tag, final byte[] data) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte((byte) 0xA3);

		buffer.writeShort(tag);
		buffer.writeBytes(data);

		return new ApduCommand(buffer.getBytes(buffer.size()));
	}

	public static ApduCommand buildSwitch(boolean enabled) {
		return ApduCommand.buildSwitchWithData(enabled, null);
	}

	/**
	 * Writes 6B; if data is given, 91, a one-byte length and the data; then 8A 02 and the two-byte
	 * value. With null data the frame is just 6B 8A 02 plus the value.
	 */
	public static ApduCommand buildSwitchWithData(boolean enabled, byte[] data) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte((byte) 0x6B);

		//Extra Data
		if (data != null) {
			buffer.writeBytes(new byte[]{(byte) 0x91});
			buffer.writeByte((byte) data.length);
			buffer.writeBytes(data);
		}

		//Switch Command
		buffer.writeByte((byte) 0x8a);
		buffer.writeByte((byte) 0x02);
		buffer.writeShort(enabled ? (short) 0x3030 : (short) 0x3931);

		return new ApduCommand(buffer.getBytes(buffer.size()));
	}

	public static ApduCommand buildPoll() {
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte((byte) 0x65);
		return new ApduCommand(buffer.getBytes(buffer.size()));
	}

	/**
	 * When disabled, the frame ends after the 8A 02 header, as 6C 8A 02, with no value bytes.
	 */
	public static ApduCommand buildSetting6C(final boolean enabled) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte((byte) 0x6C);
		buffer.writeByte((byte) 0x8a);
		buffer.writeByte((byte) 0x02);
		if (enabled) {
			buffer.writeShort((short) 0x3030);
		}
		return new ApduCommand(buffer.getBytes(buffer.size()));
	}

	public static ApduCommand buildStatusQuery() {
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte((byte) 0xA4);
		buffer.writeByte((byte) 0x00);
		// The data is A4 00, so the checksum is A4.
		return new ApduCommand(buffer.getBytes(buffer.size()));
	}


	public static ApduCommand buildSetting6D(final boolean enabled) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte((byte) 0x6D);
		buffer.writeByte((byte) 0x8a);
		buffer.writeByte((byte) 0x02);
		if (enabled) {
			buffer.writeShort((short) 0x3030);
		}
		return new ApduCommand(buffer.getBytes(buffer.size()));
	}

	public static ApduCommand buildGetVersion() {
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte((byte) 0xA6);
		buffer.writeByte((byte) 0x10);
		return new ApduCommand(buffer.getBytes(buffer.size()));
	}

	/**
	 * Unlike the 6C and 6D builders, this one always writes the two value bytes, choosing between
	 * the two constants.
	 */
	public static ApduCommand buildSetting70(final boolean enabled) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte((byte) 0x70);
		buffer.writeByte((byte) 0x8a);
		buffer.writeByte((byte) 0x02);
		buffer.writeShort(enabled ? (short) 0x3030 : (short) 0x3931);
		return new ApduCommand(buffer.getBytes(buffer.size()));
	}

	public static ApduCommand buildAbort() {
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte((byte) 0xF2);
		return new ApduCommand(buffer.getBytes(buffer.size()));
	}

	/**
	 * For the poll command, length 2, data 65 and checksum 65 are written as 00 02 65 65 before
	 * any framing the buffer adds.
	 */
	public byte[] toBytes() {
		PacketBuffer buffer = new FramePacketBuffer();
		buffer.writeShort(this.length);
		buffer.writeBytes(this.data);
		buffer.writeByte(this.checksum);
		return buffer.toByteArray();
	}
}
