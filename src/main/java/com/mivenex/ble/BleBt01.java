package com.mivenex.ble;

/**
 * BT model 1: speaks the BT family protocol of BleBt05.
 */
public class BleBt01 extends BleBt05 {
}
