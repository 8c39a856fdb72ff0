package com.mivenex.Cmd;

import com.mivenex.Utils.MediaUtil;

/**
 * Vibrates the phone and goes on.
 */
public class ActionDeviceVibrate extends ActionBase {
    protected int run() {
        MediaUtil.onVibrate();
        return next();
    }
}
