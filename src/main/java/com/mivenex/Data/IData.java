package com.mivenex.Data;

import com.mivenex.Utils.TreeNode;

/**
 * A named data source that a distribution registers through MyApplication.initData: it gives a
 * widget the value of a field from its own data.
 */
public interface IData {
    String getval(TreeNode cfg, TreeNode data, String field);
}
