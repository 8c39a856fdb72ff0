package com.mivenex.Utils;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.ble.BluetoothControl;

/** Sends a control frame to the connected device after a short delay (the lights' flash command). */
public class UtilsLight {
    public static void send(final String frame, int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> BluetoothControl.sendCtrl(frame), delayMs);
    }
}
