/*
 * Fills a CmdRequest with the server settings and the caller's keys, keeps the request's slot,
 * mode and config on this sender, then hands it to ConnTcp; hCall later handles the reply.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;

/**
 * Sends a command to the backend's command port over TCP (ConnTcp: 8-digit length + JSON). The
 * answer reaches the slot through SendJson.
 */
public class SendTcp extends SendJson {

    @Override
    public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot, int vid) {
        CmdRequest req = new CmdRequest();
        if (_call != null) {
            _call.beginExecute(0, keys);
        }
        req._ip = Server.getIp();
        req._domain = Server.getDomain();
        req._domain2 = Server.getDomain2();
        req._domain3 = Server.getDomain3();
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        // A reply handled after _expire is answered as the timeout EC0121; a 10000 ms timeout
        // allows ten seconds from here.
        req._expire = System.currentTimeMillis() + req._timeout;
        req._slot = slot;
        req._mode = mode;
        req._trcd = trcd;
        req._keys = keys;
        req._cfg = cfg;
        req._req = CmdBuilder.getTcp(trcd, keys);

        _mode = mode;
        // Set before the hand-off, because hCall passes _cfg to ControllerHelper.onNotify.
        _cfg = cfg;
        _slot = slot;
        _vid = vid;
        _req = req;
        req._h = hCall;

        ConnTcp.putRequest(req, this);
        // 0 means only that the request was handed off; its outcome comes later through hCall.
        return 0;
    }

}
