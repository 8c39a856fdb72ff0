package com.mivenex.Cmd;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.mivenex.Controller.ConfigActivity;

/**
 * Turns the camera torch on ("mode" on), off ("mode" off) or over (any other mode) and goes on;
 * a phone without a torch stops.
 */
public class ActionFlashLight extends ActionBase {
    static boolean _on = false;

    protected int run() {
        if (ConfigActivity.topActivity() == null)
            return stop("");
        String mode = _cfg.get("mode");
        boolean on = mode.equals("on") || (!mode.equals("off") && !_on);
        try {
            CameraManager cm = (CameraManager) ConfigActivity.topActivity().getSystemService(Context.CAMERA_SERVICE);
            String[] ids = cm.getCameraIdList();
            if (ids.length == 0)
                return stop("");
            cm.setTorchMode(ids[0], on);
            _on = on;
        } catch (Exception e) {
            return stop("");
        }
        return next();
    }
}
