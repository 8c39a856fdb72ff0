package com.mivenex.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import com.mivenex.Controller.ConfigActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission checks (asking for what is missing when told to), other apps, the process name and
 * the clock.
 */
public class Utils {
    private static final int REQUEST_PERMISSIONS = 1001;

    /** Whether all are granted; with ask, the missing ones are requested from the current screen. */
    private static boolean can(boolean ask, String... permissions) {
        Context ctx = MyApplication.getInstance();
        List<String> missing = new ArrayList<String>();
        for (String p : permissions) {
            if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        Activity act = ConfigActivity.topActivity();
        if (!missing.isEmpty() && ask && act != null)
            act.requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        return missing.isEmpty();
    }

    public static void canBle(boolean ask) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) can(ask, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        else can(ask, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean canCamera(boolean ask) {
        return can(ask, Manifest.permission.CAMERA);
    }

    public static boolean canLocal(boolean ask) {
        return can(ask, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Storage needs no permission from Android 10 on. */
    public static boolean canWrite() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || can(true, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Asks for the permissions the app's jobs need that are not granted yet. */
    public static void checkPermission() {
        canLocal(true);
    }

    public static boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }

    /** The clock in ms, as its callers count: Command keeps commands CTRL_DELAY (1200 ms) apart. */
    public static long currentTimeSecond() {
        return System.currentTimeMillis();
    }

    public static String getProcessName(Context ctx, int pid) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.pid == pid) return p.processName;
            }
        }
        return android.app.Application.getProcessName();
    }

    public static boolean isInstallApp(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens another app, handing it the config's data as the "data" extra. */
    public static void openApp(Context ctx, String pkg, String data) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) return;
        intent.putExtra("data", data);
        ctx.startActivity(intent);
    }
}
