package com.mivenex.ble.gls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.mivenex.Utils.Hex;

import org.junit.Test;

/** A frame encrypted with the session key (key 2) decrypts back to itself. */
public class HMAesTest {

    @Test
    public void key2RoundTrip() {
        HMAes.AES_Chang_Key2(Hex.hex2char("A1B2C3D4E5F60718293A4B5C6D7E8F90"));
        String plain = "D1A50102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E";
        String enc = HMAes.AES_Key2_Encryption(Hex.hex2char(plain), 16);
        assertEquals(plain.length(), enc.length());
        assertNotEquals(plain, enc);
        assertEquals(plain, HMAes.AES_Key2_Decryption(Hex.hex2char(enc), 16));
    }
}
