package com.mivenex.ble;

/**
 * AT model 3 (also the GL models). The first commit shows no frames of its own; it speaks the protocol of its nearest sibling BleAT01.
 */
public class BleAT03 extends BleAT01 {
}
