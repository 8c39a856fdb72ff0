package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MediaUtil;

/**
 * Plays the node's "audio" sound ("loop" times as the player takes it) and goes on.
 */
public class ActionDeviceAudio extends ActionBase {
    protected int run() {
        if (!_cfg.get("audio").isEmpty() && ConfigActivity.topActivity() != null)
            MediaUtil.onMP(_cfg.get("audio"), ConfigActivity.topActivity(), _cfg.getInt("loop"));
        return next();
    }
}
