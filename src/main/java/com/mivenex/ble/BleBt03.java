package com.mivenex.ble;

/**
 * BT model 3 (also BLESend's initial driver): speaks the BT family protocol of BleBt05.
 */
public class BleBt03 extends BleBt05 {
}
