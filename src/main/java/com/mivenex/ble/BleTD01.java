package com.mivenex.ble;

/**
 * TD model 1: speaks the TD family protocol of BleTD02.
 */
public class BleTD01 extends BleTD02 {
}
