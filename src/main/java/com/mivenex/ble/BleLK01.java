package com.mivenex.ble;

/**
 * LK model 1: speaks BleBt05's protocol.
 */
public class BleLK01 extends BleBt05 {
}
