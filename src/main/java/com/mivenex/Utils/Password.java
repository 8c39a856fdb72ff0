package com.mivenex.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A password as the app stores and sends it: the upper-case hex MD5 of its UTF-8 text. */
public class Password {
    public static String encode(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return Hex.bytesToHex(md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
