package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Paid-module check of the node's "module" (a device role such as mod_13) for the current device.
 * An open module whose entry under the device's modules has not run past its expire_date goes on.
 * A module not open starts its purchase (actions.module.pay_<module>) and stops; an expired one
 * starts its renewal (the same action) and stops.
 */
public class ActionModuleCheck extends ActionBase {
    public static final int MOD_OK = 0;
    public static final int MOD_CLOSED = 1;
    public static final int MOD_EXPIRED = 2;

    protected int run() {
        String module = _cfg.get("module");
        int st = state(module);
        if (st == MOD_OK)
            return next();
        if (st == MOD_CLOSED)
            SendAction.modBuy(_widget, module, _vid, null, _cfg.get("session_trans"));
        else
            SendAction.modExpire(_widget, module, _vid, null, _cfg.get("session_trans"));
        return stop("");
    }

    public static int state(String module) {
        if (!ViewHelper.checkDevRole(module))
            return MOD_CLOSED;
        TreeNode mods = UtilsField.modules();
        long now = System.currentTimeMillis() / 1000;
        for (String key : mods.enumerator(-1)) {
            TreeNode mod = mods.node(key);
            if (!mod.get("module_type").equals(module) && !key.equals(module))
                continue;
            long exp = mod.getLong("expire_date");
            if (exp > 0 && exp < now)
                return MOD_EXPIRED;
        }
        return MOD_OK;
    }
}
