package com.mivenex.ble;

/**
 * Payload encoding of BleNx01's module commands, keyed by the bought module's C6 value.
 */
public class Ntx {
    public Ntx() {
    }

    public String NtxEncode(String c6, String value) {
        return "";
    }
}
