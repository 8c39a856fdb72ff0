package com.mivenex.Utils;

/** Small text helpers about the device. */
public class SystemMethod {
    /** "AABBCCDDEEFF" -> "AA:BB:CC:DD:EE:FF"; other text is returned as it is. */
    public static String fmtMac(String s) {
        if (s == null || s.length() != 12) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) sb.append(':');
            sb.append(s, i, i + 2);
        }
        return sb.toString().toUpperCase();
    }
}
