package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsTips;

/**
 * Tip a screen shows on opening when its config has mod_tips 1: when the screen's "module" is not
 * open or has expired, the tip bar shows "mod_info" (lang.module.tips.closed / .expired by
 * default). Tips never hold the chain, so it goes on.
 */
public class ActionModuleTips extends ActionBase {
    protected int run() {
        int st = ActionModuleCheck.state(_cfg.get("module"));
        if (st != ActionModuleCheck.MOD_OK) {
            String info = _cfg.get("mod_info");
            if (info.isEmpty())
                info = st == ActionModuleCheck.MOD_CLOSED ? "lang.module.tips.closed" : "lang.module.tips.expired";
            UtilsTips.showTips(info);
        }
        return next();
    }
}
