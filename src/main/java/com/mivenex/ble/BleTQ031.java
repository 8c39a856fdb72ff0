package com.mivenex.ble;

/**
 * TQ03 model, hardware 311: the TQ03 driver (the TQ family's protocol of BleZD01).
 */
public class BleTQ031 extends BleTQ03 {
}
