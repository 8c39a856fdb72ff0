package com.mivenex.ble;

/**
 * AT model 4: speaks BleAT01's protocol.
 */
public class BleAT04 extends BleAT01 {
}
