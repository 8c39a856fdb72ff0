package com.mivenex.ble;

/**
 * HM model 1: speaks BleBt05's protocol.
 */
public class BleHM01 extends BleBt05 {
}
