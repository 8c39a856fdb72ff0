package com.mivenex.Struct;

import android.util.Base64;

import com.mivenex.Utils.TreeNode;

/**
 * The air-conditioner status block a device reports (Base64 of its raw bytes). explode stores
 * the bytes in the device's "aircond" node: each byte's value under its index, and the whole block
 * as hex under "raw".
 */
public class StructAircond {
    public void explode(String b64, TreeNode out) {
        if (b64 == null || b64.isEmpty() || out == null) return;
        byte[] data;
        try {
            data = Base64.decode(b64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            out.set(String.valueOf(i), data[i] & 0xFF);
            hex.append(String.format("%02X", data[i] & 0xFF));
        }
        out.set("raw", hex.toString());
    }
}
