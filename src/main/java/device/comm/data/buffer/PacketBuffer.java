/*
 * Adds peeking, skipping, compacting and big-endian writes to ByteStream, working on its buffer
 * array and its start, position and end indexes. Peeks copy bytes without moving position, reads
 * move it, and compact discards what was read.
 */
package device.comm.data.buffer;

import com.lantatra.ncccmpos.io.buffer.ByteStream;

/** Big-endian byte buffer for reader frames; the data always starts at index 0 (start stays 0). */
public class PacketBuffer extends ByteStream {

    public synchronized int available() {
        return this.remaining();
    }

    public synchronized byte[] peek(int count) {
        // The count is clamped to what is left: asking for 10 with 4 remaining gives 4 bytes, and
        // a negative count gives none.
        int n = Math.max(0, Math.min(count, this.remaining()));
        byte[] bytes = new byte[n];
        System.arraycopy(this.buffer, this.position, bytes, 0, n);
        return bytes;
    }

    public synchronized byte[] peekRemaining() {
        return this.peek(this.remaining());
    }

    public synchronized short peekShort() {
        short value = this.readShort();
        // Steps back over the two bytes just read, so position ends where it began.
        this.position -= 2;
        return value;
    }

    public synchronized void skip(int count) {
        this.position = Math.min(this.position + count, this.end);
    }

    public byte[] read(int count) {
        return this.readBytes(count);
    }

    public synchronized byte readByte() {
        return this.readBytes(1)[0];
    }

    // Drops the bytes already read, moving the rest to the front.
    public synchronized void compact() {
        int size = this.remaining();
        System.arraycopy(this.buffer, this.position, this.buffer, 0, size);
        this.start = 0;
        this.end = size;
        this.position = 0;
    }

    public void writeByte(byte value) {
        this.write(new byte[]{value});
    }

    public void writeShort(short value) {
        // High byte first: 0x1234 is written as 0x12, 0x34.
        this.write(new byte[]{(byte) (value >> 8), (byte) value});
    }

    public void writeLong(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >> (56 - 8 * i));
        }
        this.write(bytes);
    }

    public void writeBytes(byte[] bytes) {
        this.write(bytes);
    }

    public void append(byte[] bytes, int offset, int length) {
        // Passes offset + length, an end index, as the third argument: offset 2 and length 3 give
        // 5.
        this.write(bytes, offset, offset + length);
    }

    public synchronized byte[] getBytes(int count) {
        byte[] bytes = new byte[count];
        // Copies from start, not from position, so bytes already read are included.
        System.arraycopy(this.buffer, this.start, bytes, 0, count);
        return bytes;
    }

    public byte[] toByteArray() {
        return this.getBytes(this.size());
    }
}
