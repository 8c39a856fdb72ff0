package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Saves the drawn pattern held in the field the node names ("field", default "pattern") as the
 * lock pattern, turns the pattern lock on and fingerprint login off, and goes on. An empty
 * pattern stops.
 */
public class ActionMngSetPaswd extends ActionBase {
    protected int run() {
        fields();
        String field = _cfg.get("field").isEmpty() ? "pattern" : _cfg.get("field");
        String pattern = value(field);
        if (pattern.isEmpty())
            return stop(_cfg.get("code"));
        UtilsField.setPattern(pattern);
        UtilsField.config().set("drawpwd", "1");
        UtilsField.config().set("touchid", "0");
        UtilsField.saveConfig();
        ViewHelper.updateField(_vid, UtilsField.config());
        return next();
    }
}
