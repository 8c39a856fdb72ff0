package com.mivenex.ble;

/**
 * YH model 1. The first commit shows no YH protocol; it speaks the protocol of the nearest sibling BleYZ01.
 */
public class BleYH01 extends BleYZ01 {
}
