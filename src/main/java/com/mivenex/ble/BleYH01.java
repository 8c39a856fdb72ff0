package com.mivenex.ble;

/**
 * YH model 1: speaks BleYZ01's protocol.
 */
public class BleYH01 extends BleYZ01 {
}
