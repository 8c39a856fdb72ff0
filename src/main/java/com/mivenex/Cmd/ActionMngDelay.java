package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;

/**
 * Waits the node's "delay" in milliseconds on the main looper, then goes on.
 */
public class ActionMngDelay extends ActionBase {
    public String type() {
        return "delay";
    }

    protected int run() {
        long delay = _cfg.getLong("delay");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                answer(0, null);
            }
        }, delay > 0 ? delay : 0);
        return 0;
    }
}
