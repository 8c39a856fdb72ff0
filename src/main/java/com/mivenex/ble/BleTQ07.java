package com.mivenex.ble;

/**
 * TQ07 model: speaks the TQ family's protocol, as BleZD01 (TQ2) does.
 */
public class BleTQ07 extends BleZD01 {
}
