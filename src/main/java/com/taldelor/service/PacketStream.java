package com.taldelor.service;

/**
 * Reads and writes a voice packet in place: one header byte, then variable-length integers (seven
 * bits a byte, low bits first, the high bit set on every byte but the last) and raw bytes. An
 * access past the end leaves the stream invalid.
 */
public class PacketStream {
    private final byte[] data;
    private int offset;
    /**
     * Once false it stays false until rewind; every failed access clears it.
     */
    private boolean ok = true;

    public PacketStream(byte[] data) {
        this.data = data;
    }

    public void rewind() {
        offset = 0;
        ok = true;
    }

    /** The next byte, 0 to 255; -1 past the end. */
    public int next() {
        if (offset >= data.length) {
            ok = false;
            return -1;
        }
        // Masked so bytes at or above 0x80 read as 128 to 255, not as negatives.
        return data[offset++] & 0xff;
    }

    /**
     * Example: 300 is written as 0xAC 0x02, the low seven bits first with the high bit set, then
     * 2.
     */
    public void writeLong(long value) {
        do {
            int b = (int) (value & 0x7f);
            // An unsigned shift, so a negative value ends after ten bytes instead of looping
            // forever.
            value >>>= 7;
            if (value != 0) {
                b |= 0x80;
            }
            // Running out of room keeps the bytes already written and moves no further.
            if (offset >= data.length) {
                ok = false;
                return;
            }
            data[offset++] = (byte) b;
        } while (value != 0);
    }

    public long readLong() {
        long value = 0;
        // Reads at most ten bytes; if the tenth still has its high bit set, the stream is marked
        // invalid.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = next();
            if (b < 0) {
                // next() has already marked the stream invalid.
                return 0;
            }
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        ok = false;
        return value;
    }

    public void append(byte[] bytes) {
        if (offset + bytes.length > data.length) {
            ok = false;
            return;
        }
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        offset += bytes.length;
    }

    public void readInto(byte[] target, int length) {
        // On failure nothing is copied and offset does not move.
        if (length < 0 || offset + length > data.length || length > target.length) {
            ok = false;
            return;
        }
        System.arraycopy(data, offset, target, 0, length);
        offset += length;
    }

    public byte[] readBytes(int length) {
        // A negative length gives an empty array, and readInto marks the stream invalid.
        byte[] bytes = new byte[Math.max(length, 0)];
        readInto(bytes, length);
        return bytes;
    }

    /** The bytes written or read so far, the header byte included. */
    public int size() {
        return offset;
    }

    public boolean isValid() {
        return ok;
    }
}
