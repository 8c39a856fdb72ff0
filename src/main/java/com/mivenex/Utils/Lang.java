package com.mivenex.Utils;

/**
 * Language strings. A text key starts with "lang." and is a path into the language table: first
 * the current language's table (kept in gsSwap under "lang", filled by UtilsApp.changLang), then
 * the default language's table ("application.sys.language"). Text without the "lang." prefix is
 * shown as it is.
 */
public class Lang {
    /** The default language's table; its root holds "lang". */
    static TreeNode _def = new TreeNode();

    public static void setDefault(TreeNode def) {
        _def.replace(def);
    }

    /** The translation of key, key itself when it is no "lang." key, "" when no table has it. */
    public static String get(String key) {
        if (key == null || key.isEmpty()) return "";
        if (!key.startsWith("lang.")) return key;
        UtilsApp.checkAppStatus();
        String val = UtilsApp.gsSwap().get(key);
        if (val.isEmpty()) val = _def.get(key);
        return val;
    }

    /** The translation of the config entry node.key. */
    public static String get(TreeNode node, String key) {
        if (node == null) return "";
        return get(node.get(key));
    }

    /** The entry of a dictionary, e.g. getDict("lang.device.dict.devst", "1"). */
    public static String getDict(String dict, String val) {
        return get(dict + "." + val);
    }

    /** The message for a return code ("lang.msg.<code>"); the code itself when there is none. */
    public static String getMsg(String code) {
        String msg = get("lang.msg." + code);
        return msg.isEmpty() ? code : msg;
    }

    /** The node at path of the current language, else of the default one; empty when neither has it. */
    public static TreeNode node(String path) {
        if (path == null || !path.startsWith("lang.")) return new TreeNode();
        UtilsApp.checkAppStatus();
        if (UtilsApp.gsSwap().has(path)) return UtilsApp.gsSwap().node(path);
        if (_def.has(path)) return _def.node(path);
        return new TreeNode();
    }
}
