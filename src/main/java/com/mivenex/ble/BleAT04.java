package com.mivenex.ble;

/**
 * AT model 4. The first commit shows no frames of its own; it speaks the protocol of its nearest sibling BleAT01.
 */
public class BleAT04 extends BleAT01 {
}
