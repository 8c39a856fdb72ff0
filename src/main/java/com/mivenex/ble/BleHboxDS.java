package com.mivenex.ble;

/**
 * Box type DS: speaks BleHboxXJ's box protocol.
 */
public class BleHboxDS extends BleHboxXJ {
}
