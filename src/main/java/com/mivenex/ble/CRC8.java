package com.mivenex.ble;

/**
 * CRC-8 checksum (polynomial x^8 + x^2 + x + 1, 0x07, initial value 0, no reflection) over a
 * slice of a byte array, as appended by the device frames.
 */
public class CRC8 {
    static final int POLY = 0x07;

    /**
     * @param data   bytes
     * @param offset first byte of the slice
     * @param len    number of bytes
     * @return the checksum, 0..255
     */
    public static int calcCrc8(byte[] data, int offset, int len) {
        int crc = 0;
        for (int i = offset; i < offset + len && i < data.length; i++) {
            crc ^= data[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x80) != 0)
                    crc = ((crc << 1) ^ POLY) & 0xff;
                else
                    crc = (crc << 1) & 0xff;
            }
        }
        return crc;
    }
}
