package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Makes the field "field" from the "format" text, where each {name} stands for that field's value
 * (see ActionBase.value), puts it into the parameters and swap area, shows it and goes on.
 */
public class ActionFieldMake extends ActionBase {
    protected int run() {
        fields();
        String field = _cfg.get("field");
        if (field.isEmpty())
            return stop("");
        String out = make(_cfg.get("format"));
        _pkg.set(field, out);
        UtilsApp.gsSwap().set(field, out);
        ViewHelper.updateField(_vid, _pkg);
        return next();
    }

    String make(String format) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (pos < format.length()) {
            int bg = format.indexOf('{', pos);
            int ed = bg < 0 ? -1 : format.indexOf('}', bg);
            if (bg < 0 || ed < 0) {
                sb.append(format.substring(pos));
                break;
            }
            sb.append(format, pos, bg);
            sb.append(value(format.substring(bg + 1, ed)));
            pos = ed + 1;
        }
        return sb.toString();
    }
}
