package com.mivenex.ble;

/**
 * JS model 1: speaks BleBt05's protocol.
 */
public class BleJS01 extends BleBt05 {
}
