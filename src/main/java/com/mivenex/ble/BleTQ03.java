package com.mivenex.ble;

/**
 * TQ03 model. The first commit shows no TQ protocol; it speaks the protocol of the nearest sibling family, BleTD02 (TD).
 */
public class BleTQ03 extends BleTD02 {
}
