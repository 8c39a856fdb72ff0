package com.mivenex.ble;

/**
 * G8 model 01: speaks the G8 family protocol of BleG802.
 */
public class BleG801 extends BleG802 {
}
