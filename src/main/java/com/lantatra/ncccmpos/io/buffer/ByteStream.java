/*
 * Keeps an in-memory byte queue: write appends at end, reads move position from start toward end,
 * and rewind sends position back to start so the same bytes can be read again. size counts every
 * stored byte, while remaining counts only the unread ones. Public methods lock on the instance,
 * and ensureCapacity relies on write holding that lock.
 */
package com.lantatra.ncccmpos.io.buffer;

public class ByteStream{
    protected int start = 0;
    protected int end = 0;
    protected int position = 0;
    protected byte[] buffer = new byte[2];

    public ByteStream() {
        this.clear();
    }

    /**
     * Joins two bytes big-endian. Masking the low byte stops its sign from spreading into the high
     * bits, so 0x12 and 0xFF give 0x12FF (4863).
     */
    private static short combineBytes(byte byte1, byte byte2) {
        return (short)((byte1 << 8 | byte2 & 255));
    }

    /**
     * Only the indexes are reset; the array keeps its grown length for later writes.
     */
    public void clear() {
        synchronized(this) {
            this.start = 0;
            this.end = 0;
            this.position = 0;
        }
    }

    // Grows the buffer, or moves the data to its front, so that bytesToAdd more bytes fit.
    protected void ensureCapacity(int bytesToAdd) {
        int sizeWithAddition = this.size() + bytesToAdd;
        int endWithAddition = this.end + bytesToAdd;
        this.position -= this.start;
        byte[] current = this.buffer;
        int size = this.size();
        if (sizeWithAddition > current.length) {
            // The new length is at least (length + 1) * 2. A 2-byte buffer holding 2 bytes that
            // needs 3 more must hold 5, so it becomes 6 long.
            byte[] newBuffer = new byte[Math.max((this.buffer.length + 1) * 2, sizeWithAddition)];
            System.arraycopy(this.buffer, this.start, newBuffer, 0, size);
            this.buffer = newBuffer;
            this.start = 0;
            this.end = size;
        } else if (endWithAddition > this.buffer.length) {
            // There is enough room overall but not after end, so the stored bytes shift to the
            // front instead of a new array being allocated.
            System.arraycopy(this.buffer, this.start, this.buffer, 0, size);
            this.start = 0;
            this.end = size;
        }

    }

    public void write(byte[] bytes) {
        this.write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int offset, int limit) {
        synchronized(this) {
            // limit is an exclusive end index, not a count of bytes.
            int bytesToWrite = limit - offset;
            this.ensureCapacity(bytesToWrite);
            System.arraycopy(bytes, offset, this.buffer, this.end, bytesToWrite);
            this.end += bytesToWrite;
        }
    }

    public short readShort() {
        synchronized(this) {
            if (this.position + 2 > this.end) {
                throw new ArrayIndexOutOfBoundsException(this.position + 2);
            } else {
                // Java evaluates the arguments left to right, so the first byte read becomes the
                // high byte.
                short value = combineBytes(this.buffer[this.position++], this.buffer[this.position++]);
                return value;
            }
        }
    }

    public byte[] readBytes(int numberOfBytesToRead) {
        synchronized(this) {
            if (this.position + numberOfBytesToRead > this.end) {
                throw new ArrayIndexOutOfBoundsException(this.position + numberOfBytesToRead);
            } else {
                byte[] bytes = new byte[numberOfBytesToRead];
                System.arraycopy(this.buffer, this.position, bytes, 0, numberOfBytesToRead);
                this.position += numberOfBytesToRead;
                return bytes;
            }
        }
    }

    public int remaining() {
        synchronized(this) {
            return this.end - this.position;
        }
    }

    public void rewind() {
        synchronized(this) {
            this.position = this.start;
        }
    }

    public int size() {
        synchronized(this) {
            return this.end - this.start;
        }
    }
}
