package com.mivenex.ble;

/**
 * Box type DS. The first commit shows no frames of its own; it speaks the box protocol of its sibling BleHboxXJ.
 */
public class BleHboxDS extends BleHboxXJ {
}
