package com.mivenex.ble;

/**
 * TQ05 model: speaks the TQ family's protocol, as BleZD01 (TQ2) does.
 */
public class BleTQ05 extends BleZD01 {
}
