package com.mivenex.ble;

/**
 * TQ04 model. The first commit shows the TQ family's protocol only in the driver BLESend uses for
 * TQ2 (BleZD01); this member speaks it.
 */
public class BleTQ04 extends BleZD01 {
}
