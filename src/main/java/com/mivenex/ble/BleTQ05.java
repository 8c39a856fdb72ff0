package com.mivenex.ble;

/**
 * TQ05 model. The first commit shows no TQ protocol; it speaks the protocol of the nearest sibling family, BleTD02 (TD).
 */
public class BleTQ05 extends BleTD02 {
}
