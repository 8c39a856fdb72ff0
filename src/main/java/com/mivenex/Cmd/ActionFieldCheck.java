package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

/**
 * Checks the fields listed under "fields" (each key a field name, each entry with optional "min"
 * and "max" lengths, "regex" and the "info" code to show). A field without rules must not be
 * empty. All good goes on; the first failing field shows its "info" (or the node's) and stops.
 */
public class ActionFieldCheck extends ActionBase {
    public String type() {
        return "fldchk";
    }

    protected int run() {
        fields();
        TreeNode list = _cfg.node("fields");
        for (String name : list.enumerator(-1)) {
            TreeNode rule = list.node(name);
            String val = value(name);
            if (!check(val, rule)) {
                String info = rule.get("info").isEmpty() ? _cfg.get("info") : rule.get("info");
                if (!info.isEmpty())
                    UtilsDialog.showAlert(info, null);
                return stop(_cfg.get("code"));
            }
        }
        return next();
    }

    static boolean check(String val, TreeNode rule) {
        if (rule.has("min") ? val.length() < rule.getInt("min") : val.isEmpty())
            return false;
        if (rule.has("max") && val.length() > rule.getInt("max"))
            return false;
        return rule.get("regex").isEmpty() || val.matches(rule.get("regex"));
    }
}
