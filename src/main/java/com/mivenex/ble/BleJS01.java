package com.mivenex.ble;

/**
 * JS model 1. The first commit shows no JS protocol; it speaks the protocol of the nearest sibling BleBt05.
 */
public class BleJS01 extends BleBt05 {
}
