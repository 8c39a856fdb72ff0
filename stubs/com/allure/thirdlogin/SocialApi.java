/*
 * Stand-in for the sign-in and share apps (the WeChat/QQ SDKs are not served and no such app is
 * installed here). Login and share report the outcome they are set to with setOutcome; by default
 * the user cancels. A completed login hands over the code set with setAuthCode (by default
 * standin-code, the one the backend stand-in's WeChat sign-in server knows). The last request
 * is kept (lastPlatform, lastShare) so a run can read what was asked.
 */
package com.allure.thirdlogin;

import android.app.Activity;
import android.content.Context;

import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;

import java.util.HashMap;
import java.util.Map;

public class SocialApi {
    public static final int CANCEL = 0;
    public static final int COMPLETE = 1;
    public static final int ERROR = 2;

    private static SocialApi _inst;
    private static int _outcome = CANCEL;
    private static String _code = "standin-code";

    public static PlatformType lastPlatform;
    public static Object lastShare;

    public static SocialApi get(Context context) {
        if (_inst == null) _inst = new SocialApi();
        return _inst;
    }

    public static void setOutcome(int outcome) {
        _outcome = outcome;
    }

    public static void setAuthCode(String code) {
        _code = code;
    }

    public void doOauthVerify(Activity act, PlatformType type, AuthListener listener) {
        lastPlatform = type;
        if (listener == null) return;
        if (_outcome == COMPLETE) {
            Map<String, String> map = new HashMap<>();
            map.put("code", _code);
            listener.onComplete(type, map);
        } else if (_outcome == ERROR) {
            listener.onError(type, "error");
        } else {
            listener.onCancel(type);
        }
    }

    private void share(PlatformType type, Object media, ShareListener listener) {
        lastPlatform = type;
        lastShare = media;
        if (listener == null) return;
        if (_outcome == COMPLETE) listener.onComplete(type);
        else if (_outcome == ERROR) listener.onError(type, "error");
        else listener.onCancel(type);
    }

    public void doShare(Activity act, PlatformType type, com.allure.thirdlogin.share_media.ShareWebMedia media, ShareListener listener) {
        share(type, media, listener);
    }

    public void doShare(Activity act, PlatformType type, com.allure.thirdlogin.share_media.ShareImageMedia media, ShareListener listener) {
        share(type, media, listener);
    }

    public void doShare(Activity act, PlatformType type, com.allure.thirdlogin.share_media.ShareMiniProgram media, ShareListener listener) {
        share(type, media, listener);
    }
}
