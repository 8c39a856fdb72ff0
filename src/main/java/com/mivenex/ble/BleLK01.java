package com.mivenex.ble;

/**
 * LK model 1. The first commit shows no LK protocol; it speaks the protocol of the nearest sibling BleBt05.
 */
public class BleLK01 extends BleBt05 {
}
