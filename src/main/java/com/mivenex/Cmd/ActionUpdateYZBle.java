package com.mivenex.Cmd;

import com.mivenex.ViewCreator.CreatorListProcess;

/**
 * Firmware update of the YZ devices, run as ActionUpdateBle. The progress row bound to
 * "yzbleupd" hands itself in through setProc; updprocess moves it.
 */
public class ActionUpdateYZBle extends ActionUpdateBle {
    private static CreatorListProcess _proc;

    public static void setProc(CreatorListProcess proc) {
        _proc = proc;
    }

    public static CreatorListProcess getProc() {
        return _proc;
    }
}
