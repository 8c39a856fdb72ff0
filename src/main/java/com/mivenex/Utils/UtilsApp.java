package com.mivenex.Utils;

import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.IBeaconHelper;

/**
 * The app-wide trees and singletons. gsAppCfg is the app's own config (from the assets, see
 * LoadXmlAssets); getCfg, gsRuntime, getDevices, getState and getAcct are the user's data that
 * UtilsField loads from and saves to the database; gsSwap, gsTrans, gsTxnCache and gsTxnRecv are
 * scratch trees shared between screens and commands.
 */
public class UtilsApp {
    public static TreeNode gsAppCfg = new TreeNode();
    public static TreeNode gsTrans = new TreeNode();
    static TreeNode gsCfg = new TreeNode();
    static TreeNode gsRuntime = new TreeNode();
    static TreeNode gsDevices = new TreeNode();
    static TreeNode gsState = new TreeNode();
    static TreeNode gsAcct = new TreeNode();
    static TreeNode gsSwap = new TreeNode();
    static TreeNode gsTxnCache = new TreeNode();
    static TreeNode gsTxnRecv = new TreeNode();

    static BLESend gsBleSend = null;
    static BluetoothControl gsBtCtrl = null;
    static IBeaconHelper gsIbeacon = null;

    /** -1 until the app config is loaded in this process. */
    static int appStatus = -1;
    /** The language whose table is in gsSwap "lang". */
    static String gsLang = "";

    /** The app config, loaded on first use. */
    public static TreeNode gsAppCfg() {
        checkAppStatus();
        return gsAppCfg;
    }
    public static TreeNode getCfg() { return gsCfg; }
    public static TreeNode gsRuntime() { return gsRuntime; }
    public static TreeNode getDevices() { return gsDevices; }
    public static TreeNode getState() { return gsState; }
    public static TreeNode getAcct() { return gsAcct; }
    public static TreeNode gsSwap() { return gsSwap; }
    public static TreeNode gsTrans() { return gsTrans; }
    public static TreeNode gsTxnCache() { return gsTxnCache; }
    public static TreeNode gsTxnRecv() { return gsTxnRecv; }

    public static synchronized BLESend gsBleSend() {
        if (gsBleSend == null) gsBleSend = new BLESend();
        return gsBleSend;
    }

    public static synchronized BluetoothControl gsBtCtrl() {
        if (gsBtCtrl == null) gsBtCtrl = new BluetoothControl();
        return gsBtCtrl;
    }

    public static synchronized IBeaconHelper gsIbeacon() {
        if (gsIbeacon == null) gsIbeacon = new IBeaconHelper();
        return gsIbeacon;
    }

    /** Loads the app config once per process; later calls do nothing. */
    public static void checkAppStatus() {
        if (appStatus == -1) {
            // Set first: loading reads settings whose code calls back here.
            appStatus = 1;
            load();
        }
    }

    /** Loads the app config from the assets if it isn't loaded, and the language table if the language changed. */
    public static void load() {
        appStatus = 1;
        if (gsAppCfg.size() == 0) {
            LoadXmlAssets.loadConfig(gsAppCfg);
        }
        if (!gsLang.equals(Distribute.getLanguage())) {
            changLang();
        }
    }

    /** The splash reads its loading view from the config, so the config must be there. */
    public static void checkLoading() {
        if (!gsAppCfg.has("widget")) {
            load();
        }
    }

    /** The config that holds "application.btble.*", the BLE device settings. */
    public static TreeNode loadBLE() {
        checkAppStatus();
        return gsAppCfg;
    }

    /**
     * Loads the form file that holds path (LoadXmlAssets: the assets' and the server's form
     * files) into tree. True when tree then holds path; false means the caller should read it
     * from gsAppCfg.
     */
    public static boolean loadFileWidget(TreeNode tree, String path) {
        if (tree == null || path == null || path.isEmpty()) return false;
        TreeNode form = LoadXmlAssets.findForm(path);
        if (form != null && tree != gsAppCfg) {
            tree.copy(form);
        }
        return tree.has(path);
    }

    /** Loads the table of the current language into gsSwap "lang", and the default language's table into Lang. */
    public static void changLang() {
        String lang = Distribute.getLanguage();
        TreeNode cur = new TreeNode();
        LoadXmlAssets.loadLang(cur, lang);
        gsSwap.node("lang").replace(cur.node("lang"));
        TreeNode def = new TreeNode();
        LoadXmlAssets.loadLang(def, gsAppCfg.get("application.sys.language"));
        Lang.setDefault(def);
        gsLang = lang;
    }

    /** The user's trees are written to the database before the process may be dropped. */
    public static void onSaveInstanceState() {
        UtilsField.saveConfig();
        UtilsField.saveRuntime();
        UtilsField.saveDevs(null);
        UtilsField.saveacct();
    }

    /** A new process starts with empty trees: the app config is loaded again. */
    public static void onRestoreInstanceState() {
        checkAppStatus();
    }
}
