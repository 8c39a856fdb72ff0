package com.mivenex.ble;

/**
 * AT model 7: speaks BleAT05's protocol.
 */
public class BleAT07 extends BleAT05 {
}
