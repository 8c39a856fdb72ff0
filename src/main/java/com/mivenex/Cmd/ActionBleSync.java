package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells the backend what was done over BLE, so the device's state there follows commands that
 * never went through it. The drivers call addCtrl when a command goes to the device, then
 * addResponse when the device answers it (with its status byte when they have one) or addStatus
 * when a command has changed the device's state. Each answer goes to the command port as the same
 * transaction code with body {tid, ble:"1", blest, tdt}; nothing is sent in BLE-only mode or while
 * logged out. The reply is not waited for.
 */
public class ActionBleSync implements IAction {
    private static final Map<String, CmdRequest> _ctrl = new LinkedHashMap<>();

    public static synchronized void addCtrl(CmdRequest req) {
        if (req == null || req._trcd.isEmpty()) return;
        _ctrl.put(req._trcd, req);
    }

    public static void addResponse(String trcd) {
        addResponse(trcd, "");
    }

    public static void addResponse(String trcd, String status) {
        CmdRequest req;
        synchronized (ActionBleSync.class) {
            req = _ctrl.remove(trcd);
        }
        String tid = req != null && !req._tid.isEmpty() ? req._tid : UtilsField.tid();
        upload(trcd, tid, status);
    }

    public static void addStatus(String trcd) {
        addResponse(trcd, "");
    }

    static void upload(String trcd, String tid, String status) {
        if (trcd == null || trcd.isEmpty() || tid.isEmpty()) return;
        if (UtilsField.bleMode() || UtilsField.login() <= 0) return;
        TreeNode body = new TreeNode();
        body.set("tid", tid);
        body.set("ble", "1");
        body.set("blest", status);
        body.set("tdt", "" + System.currentTimeMillis() / 1000);

        CmdRequest req = new CmdRequest();
        req._trcd = trcd;
        req._req = body.toJson();
        req._ip = Server.getIp();
        req._domain = Server.getDomain();
        req._domain2 = Server.getDomain2();
        req._domain3 = Server.getDomain3();
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout;
        req._mode = Command.MODE_SILENT;
        ConnTcpTrack.putRequest(req, null);
    }

    public String type() {
        return "blesync";
    }

    /** Sends nothing new: the answers are uploaded as they come. */
    public int execute(TreeNode widget, TreeNode from, TreeNode to, int slot, int vid) {
        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    public void finish(TreeNode from, TreeNode to) {
    }
}
