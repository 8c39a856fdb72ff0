package com.mivenex.Cmd;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.Map;

/**
 * QQ sign-in and share through the sign-in app, as ActionThirdWexin does for WeChat. "method"
 * login or bind: a completed sign-in keeps its code in third.qq.code (third.chnl qq for login) and
 * goes on. "method" share: shares the node's "title", "desc" and "url" (the normal share texts by
 * default) and goes on when done. Cancel or error answers EC2100.
 */
public class ActionThirdQQ extends ActionBase {
    public String type() {
        return "fldcmp";
    }

    protected int run() {
        String method = _cfg.get("method");
        if (method.equals("login") || method.equals("bind")) {
            if (method.equals("login"))
                UtilsApp.gsSwap().set("third.chnl", "qq");
            MyApplication.getInstance().getSocialApi().doOauthVerify(ConfigActivity.topActivity(), PlatformType.QQ, new AuthListener() {
                public void onComplete(PlatformType type, Map<String, String> map) {
                    UtilsApp.gsSwap().set("third.qq.code", map.get("code") != null ? map.get("code") : "");
                    answer(0, null);
                }

                public void onError(PlatformType type, String err) {
                    failed();
                }

                public void onCancel(PlatformType type) {
                    failed();
                }
            });
        } else {
            ShareWebMedia web = new ShareWebMedia();
            String url = _cfg.get("url").isEmpty() ? Lang.get("lang.third.share.normal.url") + UtilsField.uid() : _cfg.get("url");
            web.setTitle(_cfg.get("title").isEmpty() ? Lang.get("lang.third.share.normal.title") : _cfg.get("title"));
            web.setDescription(_cfg.get("desc").isEmpty() ? Lang.get("lang.third.share.normal.desc") : _cfg.get("desc"));
            web.setWebPageUrl(url);
            MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.QQ, web, new ShareListener() {
                public void onComplete(PlatformType type) {
                    answer(0, null);
                }

                public void onError(PlatformType type, String err) {
                    failed();
                }

                public void onCancel(PlatformType type) {
                    failed();
                }
            });
        }
        return 0;
    }

    void failed() {
        TreeNode srv = new TreeNode();
        UtilsField.setRetCode(srv, "EC2100");
        answer(-1, srv);
    }
}
