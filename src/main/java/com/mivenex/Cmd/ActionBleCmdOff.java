package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

/**
 * A BLE command asked for while the BLE link is down: execute keeps it and starts the offline
 * scan; get, called by a driver once its link is valid, sends the kept command over BLE.
 */
public class ActionBleCmdOff implements IAction {
    private static TreeNode _cfg = null;
    private static TreeNode _pkg = null;
    private static int _slot = -1;
    private static int _vid = -1;

    public String type() {
        return "cmdbt";
    }

    public int execute(TreeNode widget, TreeNode cfg, TreeNode pkg, int slot, int vid) {
        synchronized (ActionBleCmdOff.class) {
            _cfg = cfg;
            _pkg = pkg;
            _slot = slot;
            _vid = vid;
        }
        if (BLESend.isValid()) {
            get();
        } else {
            SendAction.bleOflScan();
        }
        return 0;
    }

    public static void get() {
        TreeNode cfg, pkg;
        int slot, vid;
        synchronized (ActionBleCmdOff.class) {
            if (_cfg == null) return;
            cfg = _cfg;
            pkg = _pkg;
            slot = _slot;
            vid = _vid;
            _cfg = null;
            _pkg = null;
        }
        Command.sendBt(cfg.get("code"), cfg, pkg, UtilsField.getCmdMode(cfg), slot, vid);
    }

    public void finish(TreeNode from, TreeNode to) {
    }
}
