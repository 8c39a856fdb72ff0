/*
 * Converts between dp and pixels, parses colour text and builds background drawables from a
 * widget's layer node. getLayer, getLayerPress and getLayerStatus build one GradientDrawable per
 * state through shape, and each shape's colours go through getArgb.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * dp/px conversion, colours written in the config ("fefefe", "#80fefefe", "#fff") and the
 * layered backgrounds a widget's "style.layer" describes: color, radius, border_color,
 * border_width, and for pressed/selected states clr_press / clr_select.
 */
public class DensityUtil {
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, int dp) {
        return dip2px(context, (float) dp);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, int px) {
        return px2dip(context, (float) px);
    }

    /** An ARGB colour from "#AARRGGBB", "RRGGBB", "#RGB"…; empty or bad text is transparent. */
    public static int getArgb(String s) {
        if (s == null) return Color.TRANSPARENT;
        s = s.trim();
        if (s.startsWith("#")) s = s.substring(1);
        // Short forms double each digit: "#fff" becomes "ffffff", which is opaque white, and
        // "8fff" becomes "88ffffff".
        if (s.length() == 3 || s.length() == 4) {
            StringBuilder sb = new StringBuilder();
            for (char c : s.toCharArray()) sb.append(c).append(c);
            s = sb.toString();
        }
        try {
            // Six digits get a full alpha byte. Parsing as long lets eight digits such as
            // "80fefefe" pass beyond the int range, and the cast keeps the low 32 bits.
            if (s.length() == 6) return (int) (0xFF000000L | Long.parseLong(s, 16));
            if (s.length() == 8) return (int) Long.parseLong(s, 16);
        } catch (NumberFormatException e) {
            // falls through
        }
        return Color.TRANSPARENT;
    }

    /** An opaque colour from "RRGGBB" (alpha given in the text is kept). */
    public static int getRgb(String s) {
        return getArgb(s);
    }

    private static GradientDrawable shape(TreeNode layer, String colorKey) {
        GradientDrawable d = new GradientDrawable();
        String c = layer.get(colorKey);
        // An empty state colour falls back to "color". Radius and border width reach
        // GradientDrawable as pixels, not scaled by density.
        d.setColor(getArgb(c.isEmpty() ? layer.get("color") : c));
        d.setCornerRadius(layer.getFloat("radius"));
        if (layer.getInt("border_width") > 0)
            d.setStroke(layer.getInt("border_width"), getArgb(layer.get("border_color")));
        return d;
    }

    public static Drawable getLayer(TreeNode layer) {
        return shape(layer, "color");
    }

    public static Drawable getLayerPress(TreeNode layer) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_pressed}, shape(layer, "clr_press"));
        // StateListDrawable uses the first state set that matches, so the empty set must come last
        // or it would hide the pressed look.
        d.addState(new int[]{}, shape(layer, "color"));
        return d;
    }

    public static Drawable getLayerStatus(TreeNode layer) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_pressed}, shape(layer, "clr_press"));
        // Pressed is listed before selected, so a view that is both pressed and selected shows
        // clr_press.
        d.addState(new int[]{android.R.attr.state_selected}, shape(layer, "clr_select"));
        d.addState(new int[]{-android.R.attr.state_enabled}, shape(layer, "clr_disable"));
        d.addState(new int[]{}, shape(layer, "color"));
        return d;
    }
}
