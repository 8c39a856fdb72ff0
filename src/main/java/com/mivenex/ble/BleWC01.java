package com.mivenex.ble;

/**
 * WC model 1. The first commit shows no WC protocol; it speaks the protocol of the nearest sibling BleBt05.
 */
public class BleWC01 extends BleBt05 {
}
