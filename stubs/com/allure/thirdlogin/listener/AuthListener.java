/*
 * Stand-in for the sign-in library's login callback (library not served).
 */
package com.allure.thirdlogin.listener;

import com.allure.thirdlogin.PlatformType;

import java.util.Map;

public interface AuthListener {
    void onComplete(PlatformType platform_type, Map<String, String> map);
    void onError(PlatformType platform_type, String err);
    void onCancel(PlatformType platform_type);
}
