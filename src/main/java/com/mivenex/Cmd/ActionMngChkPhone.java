package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsField;

/**
 * Goes on when the account has a bound phone; otherwise starts the bind-phone check and stops.
 */
public class ActionMngChkPhone extends ActionBase {
    protected int run() {
        if (!UtilsField.bphone().isEmpty())
            return next();
        SendAction.checkBindPhone();
        answer(-1, null);
        return 0;
    }
}
