package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * Asks the server for a camera stream address with the node's command; the address of the answer
 * ("body.uri", else "uri") goes to the swap field named "field", or else to the current device's
 * "video_uri", which the player widget plays, before the answer is passed on.
 */
public class ActionCmdVideoUri extends ActionCmd {
    public String type() {
        return "cmdvideouri";
    }

    protected int _own;

    protected void send(String code, TreeNode data, int mode) {
        _own = CmdHelper.getSlot(this, true);
        Command.send(code, _cfg, data, mode, _own, _vid);
    }

    public void exceptinExecute(int state, TreeNode data) {
        CmdHelper.delSlot(_own);
        answer(state, data);
    }

    public void finishExecute(int state, TreeNode data) {
        CmdHelper.delSlot(_own);
        if (data != null && (UtilsField.getRetCode(data).isEmpty() || UtilsField.getRetCode(data).equals(UtilsField.gsCodeSuccessed))) {
            String uri = data.get("body.uri").isEmpty() ? data.get("uri") : data.get("body.uri");
            if (_cfg.get("field").isEmpty()) { if (UtilsField.curdev() != null) UtilsField.curdev().set("video_uri", uri); }
            else UtilsApp.gsSwap().set(_cfg.get("field"), uri);
        }
        answer(state, data);
    }
}
