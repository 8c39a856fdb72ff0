package com.mivenex.ble;

/**
 * AT model 3 (also the GL models): speaks BleAT01's protocol.
 */
public class BleAT03 extends BleAT01 {
}
