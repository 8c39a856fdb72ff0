/*
 * Stand-in for the share library's callback (library not served).
 */
package com.allure.thirdlogin.listener;

import com.allure.thirdlogin.PlatformType;

public interface ShareListener {
    void onComplete(PlatformType platform_type);
    void onError(PlatformType platform_type, String errmsg);
    void onCancel(PlatformType platform_type);
}
