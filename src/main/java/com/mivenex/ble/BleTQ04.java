package com.mivenex.ble;

/**
 * TQ04 model: speaks the TQ family's protocol, as BleZD01 (TQ2) does.
 */
public class BleTQ04 extends BleZD01 {
}
