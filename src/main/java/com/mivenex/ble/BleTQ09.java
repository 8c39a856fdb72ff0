package com.mivenex.ble;

/**
 * TQ09 model: speaks the TQ family's protocol, as BleZD01 (TQ2) does.
 */
public class BleTQ09 extends BleZD01 {
}
