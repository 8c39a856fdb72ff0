package com.mivenex.ble;

/**
 * Box type AW: speaks BleHboxAod's box protocol.
 */
public class BleHboxAW extends BleHboxAod {
}
