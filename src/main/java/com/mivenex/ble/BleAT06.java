package com.mivenex.ble;

/**
 * AT model 6: speaks BleAT05's protocol.
 */
public class BleAT06 extends BleAT05 {
}
