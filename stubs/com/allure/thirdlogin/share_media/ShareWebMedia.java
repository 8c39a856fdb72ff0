/*
 * Stand-in for the share library's web page share content (library not served).
 */
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

public class ShareWebMedia {
    public String title = "";
    public String description = "";
    public String webPageUrl = "";
    public Bitmap thumb;

    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setWebPageUrl(String url) { this.webPageUrl = url; }
    public void setThumb(Bitmap thumb) { this.thumb = thumb; }
}
