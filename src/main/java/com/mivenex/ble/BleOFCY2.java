package com.mivenex.ble;

/**
 * OF/CY model 2: speaks the CY family protocol of BleCY02.
 */
public class BleOFCY2 extends BleCY02 {
}
