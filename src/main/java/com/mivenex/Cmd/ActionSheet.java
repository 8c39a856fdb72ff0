package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Shows a sheet of the node's "items" (each a "title" code, an "action" path and an optional
 * "role"); the chosen item's action runs and the chain goes on.
 */
public class ActionSheet extends ActionBase {
    protected int run() {
        ActionSheetDialog dlg = new ActionSheetDialog(ConfigActivity.topActivity()).builder();
        dlg.setCancelable(true).setCanceledOnTouchOutside(true);
        TreeNode items = _cfg.node("items");
        for (String key : items.enumerator(-1)) {
            final TreeNode item = items.node(key);
            if (!item.get("role").isEmpty() && !ViewHelper.checkUserRole(item.get("role")))
                continue;
            dlg.addSheetItem(Lang.get(item.get("title")), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                public void onClick(int which) {
                    CmdHelper.ctrlAction(_widget, item.get("action"), _vid, _cfg.get("session_trans"));
                    answer(0, null);
                }
            });
        }
        dlg.show();
        return 0;
    }
}
