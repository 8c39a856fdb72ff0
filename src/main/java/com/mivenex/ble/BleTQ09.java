package com.mivenex.ble;

/**
 * TQ09 model. The first commit shows no TQ protocol; it speaks the protocol of the nearest sibling family, BleTD02 (TD).
 */
public class BleTQ09 extends BleTD02 {
}
