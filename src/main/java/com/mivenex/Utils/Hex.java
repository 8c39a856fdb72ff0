package com.mivenex.Utils;

import java.nio.charset.StandardCharsets;

/**
 * Hex text and byte conversions for the device protocols. Hex text is upper case. A char[] of
 * "bytes" holds one byte value (0-255) per char, as the BLE drivers handle frames.
 */
public class Hex {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private static int digit(char c) {
        return Math.max(Character.digit(c, 16), 0);
    }

    /** "0AFF" -> {0x0A, 0xFF}; an odd last digit is dropped, a character that is no hex digit counts as 0. */
    public static char[] decodeHex(char[] hex) {
        char[] out = new char[hex.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (char) ((digit(hex[2 * i]) << 4) | digit(hex[2 * i + 1]));
        }
        return out;
    }

    public static char[] hex2char(String hex) {
        return decodeHex(hex == null ? new char[0] : hex.toCharArray());
    }

    public static byte[] hex2byte(String hex) {
        return getBytes(hex2char(hex));
    }

    public static byte[] hexStringToBytes(String hex) {
        return hex2byte(hex);
    }

    public static byte[] hexToBytes(String hex) {
        return hex2byte(hex);
    }

    public static String char2hex(char[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (char c : data) {
            sb.append(DIGITS[(c >> 4) & 0x0F]).append(DIGITS[c & 0x0F]);
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] data) {
        return char2hex(toChars(data));
    }

    public static String bytesToHexString(byte[] data) {
        return data == null ? "" : bytesToHex(data);
    }

    public static String encodeHexStr(byte[] data) {
        return bytesToHex(data);
    }

    /** Upper-case hex digits of the bytes, no separators (the BLE drivers put it in frames). */
    public static String printHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] getBytes(char[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) data[i];
        return out;
    }

    public static byte[] getBytes(byte[] data) {
        return data.clone();
    }

    private static char[] toChars(byte[] data) {
        char[] out = new char[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (char) (data[i] & 0xFF);
        return out;
    }

    /** Hex of the text's UTF-8 bytes: "12" -> "3132". */
    public static String stringToHexString(String s) {
        return bytesToHex(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The UTF-8 text that the hex digits spell: "3132" -> "12". */
    public static String hexStringToString(String hex) {
        return new String(hex2byte(hex), StandardCharsets.UTF_8);
    }
}
