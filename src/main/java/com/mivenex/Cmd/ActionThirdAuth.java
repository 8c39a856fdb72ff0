package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Sheet of the third-party sign-ins the app is set up for (WeChat when has_wexin, QQ when
 * has_qq). A choice runs the node's "wx"/"qq" action, by default the bind actions that
 * SendAction.bindwx/bindqq fire, and the chain goes on.
 */
public class ActionThirdAuth extends ActionBase {
    protected int run() {
        ActionSheetDialog dlg = new ActionSheetDialog(ConfigActivity.topActivity()).builder();
        dlg.setCancelable(true).setCanceledOnTouchOutside(true);
        if (ViewHelper.checkCond("has_wexin")) {
            dlg.addSheetItem(Lang.get("lang.third.auth.weixin"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                public void onClick(int which) {
                    if (!runAction("wx"))
                        SendAction.bindwx();
                    answer(0, null);
                }
            });
        }
        if (ViewHelper.checkCond("has_qq")) {
            dlg.addSheetItem(Lang.get("lang.third.auth.qq"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                public void onClick(int which) {
                    if (!runAction("qq"))
                        SendAction.bindqq();
                    answer(0, null);
                }
            });
        }
        dlg.show();
        return 0;
    }
}
