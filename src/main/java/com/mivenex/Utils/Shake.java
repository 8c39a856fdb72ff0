package com.mivenex.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.mivenex.Data.DataHelper;
import com.mivenex.export.OtherService;

/**
 * Shake-to-lock/unlock for the connected BLE device: while the shake setting is on, a device is
 * connected and the screen is on, OtherService listens to the accelerometer; otherwise it is
 * stopped. The sensitivity comes from the shake-rate setting (100 = normal).
 */
public class Shake {
    private static double _threshold = 2.5;
    private static Context _ctx;
    private boolean _running = false;

    static double threshold() {
        return _threshold;
    }

    public static boolean isScreenOn() {
        Context ctx = _ctx != null ? _ctx : MyApplication.getInstance();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isInteractive();
    }

    public void initScreen(Context ctx) {
        _ctx = ctx.getApplicationContext();
        initShakeParm();
    }

    /** A higher shake rate makes a gentler shake count. */
    public void initShakeParm() {
        int rate = DataHelper.getcfgInt("config.setting.bleshakerate", 100);
        _threshold = 2.5 * 100.0 / Math.max(rate, 10);
    }

    /** Starts or stops listening as the setting, the link and the screen say. */
    public void checkShake() {
        if (UtilsField.btShake() && isScreenOn()) start();
        else releaseShake();
    }

    public void checkScreen() {
        checkShake();
    }

    private void start() {
        if (_running || _ctx == null) return;
        _running = true;
        _ctx.startService(new Intent(_ctx, OtherService.class));
    }

    public void releaseShake() {
        if (!_running || _ctx == null) return;
        _running = false;
        _ctx.stopService(new Intent(_ctx, OtherService.class));
    }
}
