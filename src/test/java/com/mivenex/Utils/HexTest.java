package com.mivenex.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hex text <-> one-byte-per-char frames <-> bytes, as the BLE drivers pass them around. */
public class HexTest {

    @Test
    public void hexRoundTrip() {
        char[] c = Hex.decodeHex("00 7F80FF".replace(" ", "").toCharArray());
        assertArrayEquals(new char[]{0x00, 0x7F, 0x80, 0xFF}, c);
        assertEquals("007F80FF", Hex.char2hex(c));
        assertArrayEquals(new byte[]{0x00, 0x7F, (byte) 0x80, (byte) 0xFF}, Hex.getBytes(c));
        assertEquals("007F80FF", Hex.bytesToHex(Hex.hex2byte("007f80ff")));
        assertEquals("3132", Hex.stringToHexString("12"));
        assertEquals("12", Hex.hexStringToString("3132"));
        assertEquals("007F80FF", Hex.printHexString(Hex.hexStringToBytes("007F80FF")));
    }
}
