/*
 * Turns on fingerprint unlock. If the device cannot authenticate, it reports -1 at once. In "set"
 * mode it shows a fingerprint prompt, and on success it sets touchid on and drawpwd off, refreshes
 * the view, saves the config and reports 0. Cancel, no enrolled fingerprints and unavailable
 * hardware report -1. A failed match only saves touchid as off and sends nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.touchid.fingerprint.FingerprintCallback;
import com.touchid.fingerprint.FingerprintVerifyManager;

public class ActionTouchId implements IAction {
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;
    
    public String type() {
        return "settouch";
    }
    @Override
    public int execute(TreeNode widget, TreeNode transCfg, TreeNode msg, int slot, int vid) {
        Lang.get("lang.common.keys.info");
        Lang.get("lang.bluetooth.usebt");
        Lang.get("lang.common.keys.cancel");
        // Config, slot and view id are kept in fields because the callback runs after execute has
        // already returned 0.
        _cfg = transCfg;
        _slot = slot;
        _vid = vid;
        String str = Lang.get("lang.usr.touch.touchmsg");
        // A canAuthenticate result of zero or less counts as unable, and the failure is sent
        // before the mode is checked.
        if(0 >= FingerprintVerifyManager.canAuthenticate(ConfigActivity.topActivity())){
            CmdHelper.sendMessage(_slot,-1,null);
        } else if (_cfg.get("mode").equals("set")) {
            FingerprintVerifyManager.authenticate(ConfigActivity.topActivity(), new FingerprintCallback() {
                @Override
                public void onSucceeded() {
                    UtilsField.config().set("touchid", "1");
                    UtilsField.config().set("drawpwd", "0");
                    // The view given by vid is refreshed from the changed config before the config
                    // is saved and success is reported.
                    ViewHelper.updateField(_vid, UtilsField.config());
                    UtilsField.saveConfig();
                    CmdHelper.sendMessage(_slot,0,null);
                }

                @Override
                public void onFailed() {
                    UtilsField.config().set("touchid", "0");
                    UtilsField.saveConfig();
                }

                @Override
                public void onUsepwd() {
                }

                @Override
                public void onCancel() {
                    CmdHelper.sendMessage(_slot,-1,null);
                }

                @Override
                public void onNoneEnrolled() {
                    CmdHelper.sendMessage(_slot,-1,null);
                }

                @Override
                public void onHwUnavailable() {
                    CmdHelper.sendMessage(_slot,-1,null);
                }
            });
        }
        return 0;
    }
    @Override
    public void finish(TreeNode transCfg, TreeNode msg) {}
}
