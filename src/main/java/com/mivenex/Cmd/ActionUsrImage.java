package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsApp;

/**
 * Sets a user image (e.g. a background) named by "name": takes a photo ("mode" camera) or picks
 * one; the top screen saves it as <name>.png (ConfigActivity.onActivityResult). The chain goes on
 * once the camera or gallery is open; no name stops.
 */
public class ActionUsrImage extends ActionAvatar {
    protected int run() {
        if (_cfg.get("name").isEmpty())
            return stop("");
        UtilsApp.gsSwap().set("clip.name", _cfg.get("name"));
        return start(ConfigActivity.REQUEST_IMG_CAPTURE, ConfigActivity.REQUEST_IMG_PICK) ? next() : stop("");
    }
}
