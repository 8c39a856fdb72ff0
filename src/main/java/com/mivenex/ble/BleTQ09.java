package com.mivenex.ble;

/**
 * TQ09 model. The first commit shows the TQ family's protocol only in the driver BLESend uses for
 * TQ2 (BleZD01); this member speaks it.
 */
public class BleTQ09 extends BleZD01 {
}
