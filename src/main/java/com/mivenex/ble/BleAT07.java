package com.mivenex.ble;

/**
 * AT model 7. The first commit shows no frames of its own; it speaks the protocol of its nearest sibling BleAT05.
 */
public class BleAT07 extends BleAT05 {
}
