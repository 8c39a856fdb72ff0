/*
 * Stand-in for the share library's image share content (library not served).
 */
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

public class ShareImageMedia {
    public Bitmap image;

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
