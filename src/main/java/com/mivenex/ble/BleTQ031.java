package com.mivenex.ble;

/**
 * TQ031 model. The first commit shows no TQ protocol; it speaks the protocol of the nearest sibling family, BleTD02 (TD).
 */
public class BleTQ031 extends BleTD02 {
}
