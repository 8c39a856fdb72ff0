package com.mivenex.ble;

/**
 * Box type AW. The first commit shows no frames of its own; it speaks the box protocol of its nearest sibling BleHboxAod.
 */
public class BleHboxAW extends BleHboxAod {
}
