/*
 * Stand-in for the sign-in/share library's app-id registry (library not served). It keeps the
 * ids the app registers.
 */
package com.allure.thirdlogin;

public class PlatformConfig {
    static String _qq = "";
    static String _weixin = "";

    public static void setQQ(String appid) {
        _qq = appid;
    }

    public static void setWeixin(String appid) {
        _weixin = appid;
    }
}
