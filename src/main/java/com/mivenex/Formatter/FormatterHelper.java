package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the field that a widget config names ("field"), through the formatter it
 * names ("formatter"), if one is registered.
 */
public class FormatterHelper {
    /** Formatters by name (MyApplication.initFormatter registers them). */
    public static final Map<String, IFormatter> _formatters = new HashMap<String, IFormatter>();

    public static String get(TreeNode cfg, TreeNode data) {
        String value = data == null ? "" : data.get(cfg.get("field"));
        IFormatter f = _formatters.get(cfg.get("formatter"));
        return f == null ? value : f.format(cfg, value);
    }

    public static void set(TreeNode cfg, TreeNode data, String value) {
        String field = cfg.get("field");
        if (!field.isEmpty() && data != null) data.set(field, value);
    }
}
