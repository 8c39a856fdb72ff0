package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Touches the field "field": sets it to "value", or to the current time in seconds without one,
 * in the parameters and swap area, shows it and goes on.
 */
public class ActionFieldTouch extends ActionBase {
    protected int run() {
        String field = _cfg.get("field");
        if (field.isEmpty())
            return stop("");
        String val = _cfg.has("value") ? _cfg.get("value") : "" + System.currentTimeMillis() / 1000;
        _pkg.set(field, val);
        UtilsApp.gsSwap().set(field, val);
        ViewHelper.updateField(_vid, _pkg);
        return next();
    }
}
