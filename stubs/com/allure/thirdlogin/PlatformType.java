/*
 * Stand-in for the sign-in/share library's platform list (library not served).
 */
package com.allure.thirdlogin;

public enum PlatformType {
    WEIXIN,
    QQ
}
