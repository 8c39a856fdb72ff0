package com.mivenex.ble;

/**
 * Payload encoding of BleNx01's module commands, keyed by the bought module's C6 value. The first
 * commit does not show this encoding, so none is made up: the payload goes out empty and the
 * device refuses the command.
 */
public class Ntx {
    public Ntx() {
    }

    public String NtxEncode(String c6, String value) {
        return "";
    }
}
