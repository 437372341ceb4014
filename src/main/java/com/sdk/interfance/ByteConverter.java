package com.sdk.interfance;

/**
 * Little-endian conversions between numbers and bytes, the byte order of the SDK structures
 * (least significant byte first).
 */
public class ByteConverter {

    /**
     * Reads the first 4 bytes of b as a little-endian int.
     */
    public int bytes2int(byte[] b) {
        // & 0xff stops each byte from sign-extending into the higher bits. Without it, 0x80 would
        // set every higher bit. Example: {0x01, 0x02, 0, 0} gives 0x0201 = 513.
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
    }

    /**
     * Reads the first 2 bytes of b as a little-endian short.
     */
    public short bytes2short(byte[] b) {
        return (short) ((b[0] & 0xff) | ((b[1] & 0xff) << 8));
    }

    /**
     * The 4 bytes of value, least significant first, so a FourCC read by bytes2int comes back as
     * its text ("H265").
     */
    public byte[] int2bytesReverse(int value) {
        byte[] b = new byte[4];
        le_int2byteArray(value, b, 0);
        return b;
    }

    /**
     * Writes value little-endian into data[offset..offset+3].
     */
    public static void le_int2byteArray(int value, byte[] data, int offset) {
        // The cast keeps only the low 8 bits. The shifts by 8, 16 and 24 bring each higher byte
        // down in turn. Nothing checks that offset+3 is inside data.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    /**
     * Writes value little-endian into data[offset..offset+1].
     */
    public static void le_short2byteArray(short value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }
}
