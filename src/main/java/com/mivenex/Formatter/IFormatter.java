package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * A named value formatter that a distribution registers through MyApplication.initFormatter: it
 * turns a field's stored value into the text a widget shows.
 */
public interface IFormatter {
    String format(TreeNode cfg, String value);
}
