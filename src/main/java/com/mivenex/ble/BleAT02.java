package com.mivenex.ble;

/**
 * AT model 2: speaks BleAT01's protocol.
 */
public class BleAT02 extends BleAT01 {
}
