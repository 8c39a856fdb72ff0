package com.mivenex.ble;

/**
 * TF model 1. The first commit shows no TF protocol; it speaks the protocol of the nearest sibling BleTD02.
 */
public class BleTf01 extends BleTD02 {
}
