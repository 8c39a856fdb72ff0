package com.mivenex.ble;

/**
 * AT model 6. The first commit shows no frames of its own; it speaks the protocol of its nearest sibling BleAT05.
 */
public class BleAT06 extends BleAT05 {
}
