package com.mivenex.Cmd;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Builds the request text for a transaction code and its keys. TCP and HTTPS carry the same
 * JSON: {"sys_head":{"txncode","seq","uid","ssk","tid","distribute","ver","lang"},"body":keys}.
 * The backend answers with the same sys_head (txncode and code set to the request's code,
 * ret_code "000000" on success, else an error code and ret_msg) and its data in body.
 */
public class CmdBuilder {
    MyApplication _app;

    public CmdBuilder(MyApplication app) {
        _app = app;
    }

    public static TreeNode head(String trcd) {
        TreeNode head = new TreeNode();
        head.set("txncode", trcd);
        head.set("seq", UtilsField.sequence(1));
        head.set("uid", UtilsField.uid());
        head.set("ssk", UtilsField.ssk());
        head.set("tid", UtilsField.tid());
        head.set("distribute", Distribute.getDistribute());
        head.set("ver", Distribute.getAppVersion());
        head.set("lang", Distribute.getLanguage());
        return head;
    }

    public static String getTcp(String trcd, TreeNode keys) {
        TreeNode req = new TreeNode();
        req.node("sys_head").copy(head(trcd));
        if (keys != null) req.node("body").copy(keys);
        else req.node("body");
        // an empty body must still be an object, not ""
        String json = req.toJson();
        return json.endsWith("\"body\":\"\"}") ? json.substring(0, json.length() - 3) + "{}}" : json;
    }

    public static String getHttp(String trcd, TreeNode keys) {
        return getTcp(trcd, keys);
    }
}
