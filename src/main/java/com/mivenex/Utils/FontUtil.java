package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** A font from the app's assets (fonts/<name>, or the path as given), loaded once; else the default. */
public class FontUtil {
    private static final Map<String, Typeface> _fonts = new HashMap<String, Typeface>();

    public static synchronized Typeface getFont(Context context, String name) {
        Typeface tf = _fonts.get(name);
        if (tf != null) return tf;
        for (String path : new String[]{"fonts/" + name, name}) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), path);
                break;
            } catch (RuntimeException e) {
                // try the next place
            }
        }
        if (tf == null) tf = Typeface.DEFAULT;
        _fonts.put(name, tf);
        return tf;
    }
}
