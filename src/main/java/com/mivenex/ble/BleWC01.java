package com.mivenex.ble;

/**
 * WC model 1: speaks BleBt05's protocol.
 */
public class BleWC01 extends BleBt05 {
}
