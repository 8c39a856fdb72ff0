package com.mivenex.Cmd;

import com.mivenex.ViewCreator.ViewHelper;

/**
 * Tests the node's condition: "cond" names one of ViewHelper.checkCond's conditions; "field" with
 * "value" (and an optional "op": eq, ne, gt, lt, ge, le, empty, notempty) compares a field, see
 * ActionFieldCompare. When it holds, the "true" action runs, if any, and the chain goes on; when
 * it does not, the "false" action runs, if any, and the chain stops.
 */
public class ActionMngIF extends ActionBase {
    public String type() {
        return "if";
    }

    protected int run() {
        fields();
        boolean ok = true;
        if (!_cfg.get("cond").isEmpty())
            ok = ViewHelper.checkCond(_cfg.get("cond"));
        if (ok && !_cfg.get("field").isEmpty())
            ok = ActionFieldCompare.compare(value(_cfg.get("field")), _cfg.get("value"), _cfg.get("op"));
        if (ok) {
            runAction("true");
            return next();
        }
        runAction("false");
        answer(-1, null);
        return 0;
    }
}
