package com.mivenex.Data;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings, roles and device config ("config.setting.*", "role.*", "config.devcfg.*")
 * live in the runtime tree, which the server's login reply and the settings screens fill and
 * UtilsField saves. A device may carry its own values under the same paths.
 */
public class DataHelper {
    /** Data sources by name (MyApplication.initData registers them). */
    public static final Map<String, IData> _datas = new HashMap<String, IData>();

    public static String getcfg(String path) {
        return UtilsApp.gsRuntime().get(path);
    }

    public static String getcfg(String path, String def) {
        String v = getcfg(path);
        return v.isEmpty() ? def : v;
    }

    public static int getcfgInt(String path, int def) {
        String v = getcfg(path).trim();
        try {
            return v.isEmpty() ? def : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The device's own value at path, else the app's. */
    public static String getcfg(TreeNode dev, String path) {
        if (dev != null && dev.has(path)) return dev.get(path);
        return getcfg(path);
    }

    public static void setcfg(String path, String value) {
        UtilsApp.gsRuntime().set(path, value);
    }

    /**
     * Gives the setting that a data-struct entry describes (its "field" names the runtime path) its
     * default value when the runtime has none yet.
     */
    public static void set(TreeNode struct, TreeNode runtime, String def) {
        String path = struct.get("field");
        if (path.isEmpty() || !runtime.get(path).isEmpty()) return;
        runtime.set(path, struct.has("default") ? struct.get("default") : def);
    }

    /** A field's value: from the data source the widget names in "data", else from data itself. */
    public static String getval(TreeNode cfg, TreeNode data, String field) {
        IData src = _datas.get(cfg.get("data"));
        if (src != null) return src.getval(cfg, data, field);
        return data == null ? "" : data.get(field);
    }
}
