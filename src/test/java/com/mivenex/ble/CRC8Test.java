package com.mivenex.ble;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** CRC-8 (poly 0x07, init 0) over a slice, as BleKD01 appends it after the 3-byte header. */
public class CRC8Test {

    @Test
    public void knownVector() {
        byte[] b = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xF4, CRC8.calcCrc8(b, 0, b.length));
        byte[] framed = "XYZ123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xF4, CRC8.calcCrc8(framed, 3, framed.length - 3));
    }
}
