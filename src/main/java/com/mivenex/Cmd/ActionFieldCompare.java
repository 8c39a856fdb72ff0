package com.mivenex.Cmd;

import com.mivenex.export.UtilsDialog;

/**
 * Compares the field named "field1" with the field named "field2", or with the literal "value",
 * by "op" (eq by default). A match goes on; a mismatch shows the node's "info" alert and stops.
 */
public class ActionFieldCompare extends ActionBase {
    public String type() {
        return "fldcmp";
    }

    protected int run() {
        fields();
        String left = value(_cfg.get("field1"));
        String right = _cfg.has("field2") ? value(_cfg.get("field2")) : _cfg.get("value");
        if (compare(left, right, _cfg.get("op")))
            return next();
        if (!_cfg.get("info").isEmpty())
            UtilsDialog.showAlertConfig(_cfg, null);
        return stop(_cfg.get("code"));
    }

    /**
     * Numbers compare as numbers when both sides are numbers, otherwise as text.
     */
    public static boolean compare(String left, String right, String op) {
        if (op.equals("empty"))
            return left.isEmpty();
        if (op.equals("notempty"))
            return !left.isEmpty();
        int cmp;
        try {
            cmp = Double.compare(Double.parseDouble(left), Double.parseDouble(right));
        } catch (NumberFormatException e) {
            cmp = left.compareTo(right);
        }
        switch (op) {
            case "ne": return cmp != 0;
            case "gt": return cmp > 0;
            case "lt": return cmp < 0;
            case "ge": return cmp >= 0;
            case "le": return cmp <= 0;
            default: return cmp == 0;
        }
    }
}
