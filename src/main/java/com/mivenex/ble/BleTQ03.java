package com.mivenex.ble;

/**
 * TQ03 model: speaks the TQ family's protocol, as BleZD01 (TQ2) does.
 */
public class BleTQ03 extends BleZD01 {
}
