package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Images by the paths the config names: an app asset ("jbs/logo.png", or a path inside the
 * distribution's folder such as "images/icon_warn.png"), or a file the app saved (an absolute
 * path, or a name in its files folder). Loaded bitmaps are kept until clear().
 */
public class ImageLoader {
    private static final Map<String, Bitmap> _cache = new HashMap<String, Bitmap>();
    private static String _skin = "";

    public static synchronized void clear() {
        _cache.clear();
    }

    /** The skin colour the screens are drawn in; a change drops the loaded images. */
    public static void setSkinColor(String color) {
        if (!_skin.equals(color)) clear();
        _skin = color == null ? "" : color;
    }

    private static Bitmap load(Context ctx, String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) return null;
        String[] tries = {path, Distribute.distribute() + "/" + path};
        for (String p : tries) {
            try (InputStream in = ctx.getAssets().open(p)) {
                Bitmap b = BitmapFactory.decodeStream(in);
                if (b != null) return b;
            } catch (Exception e) {
                // not an asset there
            }
        }
        File f = path.startsWith("/") ? new File(path) : new File(ctx.getFilesDir(), path);
        return f.isFile() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
    }

    public static Bitmap getBitmap(Context ctx, String path) {
        return getBitmap(ctx, path, true);
    }

    private static synchronized Bitmap getBitmap(Context ctx, String path, boolean cache) {
        Bitmap b = cache ? _cache.get(path) : null;
        if (b == null) {
            b = load(ctx, path);
            if (b != null && cache) _cache.put(path, b);
        }
        return b;
    }

    public static Drawable getDrawable(Context ctx, String path) {
        return getDrawable(ctx, path, true);
    }

    /** null when the image can't be found. */
    public static Drawable getDrawable(Context ctx, String path, boolean cache) {
        Bitmap b = getBitmap(ctx, path, cache);
        return b == null ? null : new BitmapDrawable(ctx.getResources(), b);
    }

    /** An image node: its own path, or "normal" and "pressed" paths for a button. */
    public static Drawable getDrawable(Context ctx, TreeNode node) {
        if (!node.has("normal")) return getDrawable(ctx, node.get(""));
        StateListDrawable d = new StateListDrawable();
        Drawable pressed = getDrawable(ctx, node.get("pressed"));
        if (pressed != null) d.addState(new int[]{android.R.attr.state_pressed}, pressed);
        Drawable normal = getDrawable(ctx, node.get("normal"));
        if (normal != null) d.addState(new int[]{}, normal);
        return d;
    }

    /** A file the app saved, not kept in the cache (it may change). */
    public static Drawable getLocalFile(String path) {
        return getDrawable(MyApplication.getInstance(), path, false);
    }

    /** A plain round marker in a colour, for maps and lists that name no image. */
    private static Bitmap dot(int color) {
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        new Canvas(b).drawCircle(24, 24, 22, p);
        return b;
    }

    private static Bitmap icon(TreeNode widget, String key, int color) {
        Bitmap b = widget == null ? null : getBitmap(MyApplication.getInstance(), widget.get("map.icon." + key));
        return b != null ? b : dot(color);
    }

    /** The marker of a device on the live map: online devices blue, others grey. */
    public static Bitmap getMapTrack(TreeNode widget, TreeNode dev) {
        boolean online = dev != null && dev.getInt("lloc.gsmol") > 0;
        return icon(widget, online ? "online" : "offline", online ? Color.rgb(0x1e, 0x88, 0xe5) : Color.GRAY);
    }

    /** The begin (green) and end (red) markers of a trip. */
    public static Bitmap getMapTrip(TreeNode widget, String which) {
        return icon(widget, which, "begin".equals(which) ? Color.rgb(0x2e, 0x7d, 0x32) : Color.rgb(0xc6, 0x28, 0x28));
    }

    /** The moving marker of a history replay. */
    public static Bitmap getMapHistory(TreeNode widget) {
        return icon(widget, "history", Color.rgb(0xff, 0x8f, 0x00));
    }

    /** A device's icon in the vehicle list, by its "icon" field, else the list's default. */
    public static Drawable getIconCar(TreeNode widget, TreeNode dev) {
        Context ctx = MyApplication.getInstance();
        Drawable d = getDrawable(ctx, dev.get("icon"));
        if (d == null && widget != null) d = getDrawable(ctx, widget.get("map.icon.car"));
        return d != null ? d : new BitmapDrawable(ctx.getResources(), dot(Color.rgb(0x1e, 0x88, 0xe5)));
    }
}
