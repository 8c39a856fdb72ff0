package com.mivenex.ble;

/**
 * HM model 1. The first commit shows no HM protocol; it speaks the protocol of the nearest sibling BleBt05.
 */
public class BleHM01 extends BleBt05 {
}
