/*
 * Stand-in for the AMap map SDK's MapsInitializer: records the privacy consent the app gives
 * before the map is created.
 */
package com.amap.api.maps;

import android.content.Context;

public class MapsInitializer {
    private static boolean privacyShown;
    private static boolean privacyContained;
    private static boolean privacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContained = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public static boolean isPrivacyShown() { return privacyShown && privacyContained; }
    public static boolean isPrivacyAgreed() { return privacyAgreed; }
}
