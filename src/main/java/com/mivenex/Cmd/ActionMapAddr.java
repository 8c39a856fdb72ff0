package com.mivenex.Cmd;

/**
 * Asks the server for the current device's address (by cell/Wi-Fi when "mode" is lbs) and goes
 * on.
 */
public class ActionMapAddr extends ActionBase {
    protected int run() {
        if (_cfg.get("mode").equals("lbs"))
            SendAction.queryAddrLbs();
        else
            SendAction.queryAddr();
        return next();
    }
}
