package com.mivenex.ble;

/**
 * TF model 1: speaks BleTD02's protocol.
 */
public class BleTf01 extends BleTD02 {
}
