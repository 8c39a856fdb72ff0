/*
 * Holds the app's session data in shared TreeNode trees taken from UtilsApp (runtime, config,
 * device list, state and account), stores each as JSON in DbUtil under "sys_cfg." plus a file
 * name, and reloads them at start-up. Much of the code keeps the device list: it merges server
 * lists into it, picks the current device whose tid sits in the config, and counts devices into
 * the "devsinf" and "devslst" config nodes. Other methods decode hex status strings from a
 * device's last report (its "lloc" node) into "0"/"1" fields, then derive online state, voltage
 * levels and display text from them. The remaining methods read settings, login identity and
 * command flags. Data must be loaded before it is read: checkAppStatus runs loadFieldData once
 * while appStatus is -1, and every save is queued through MyApplication.postUpdate.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;

import androidx.collection.ArraySet;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Formatter.FormatterTripTime;
import com.mivenex.Struct.StructAircond;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.NetStateChangeReceiver;
import com.mivenex.export.UtilsVar;
import com.mivenex.jbs.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.logging.LogManager;

/**
 * 字段处理静态函数类
 */
public class UtilsField {
    /**
     * File names for the stored trees; each is joined to "sys_cfg." to form the DbUtil key, so the
     * config tree lives under "sys_cfg.cfg.file" and the device list under "sys_cfg.dev.file".
     */
    public static final String gsAcct = "acct.file";
    public static final String gsCfg = "cfg.file";
    public static final String gsRun_Ori = "run_ori.file";
    public static final String gsRun = "run.file";
    public static final String gsState = "state.file";
    public static final String gsDevice = "dev.file";
    /**
     * Bit masks for the decoded status bytes. Several share a value (0x01 serves TST_USED,
     * TST_BRK_HAN, TST_WND_RB and TST_DOR_RB) because the parse methods apply each one to a
     * different byte of the array.
     */
    public static final char TST_USED = 0x01;

    public static final char TST_KEY_IN = 0x80;
    public static final char TST_BRK_HAN = 0x01;
    public static final char TST_BRK_FOT = 0x02;
    public static final char TST_DOR_LB = 0x02;
    public static final char TST_DOR_RF = 0x04;
    public static final char TST_DOR_FRN = 0x20;
    public static final char TST_DOR_TRK = 0x10;
    public static final char TST_WND_LB = 0x02;
    public static final char TST_WND_RB = 0x01;
    public static final char TST_WND_RF = 0x04;
    public static final char TST_WND_LF = 0x08;
    public static final char TST_WND_TOP = 0x10;
    public static final char TST_DOR_RB = 0x01;
    public static final char TST_DOR_LF = 0x08;

    /**
     * Charge masks for byte 5 of the vst status; parseVstStatus tests 0x01 for bat_charge and
     * TST_CHARGE_0 for bat_chg_0.
     */
    public static final char TST_CHARGE_0 = 0x02;
    public static final char TST_CHARGE_1 = 0x01;

    /**
     * Alarm masks tested against byte 4 of the vst status in parseVst and parseVstStatus; each one
     * becomes a separate alm_* field.
     */
    public static final char TST_ALM_SPD = 0x01;
    public static final char TST_ALM_VOLT = 0x02;
    public static final char TST_ALM_VIB = 0x04;
    public static final char TST_ALM_DOR = 0x08;
    public static final char TST_ALM_ACC = 0x10;
    public static final char TST_ALM_BELT_M = 0x20;
    public static final char TST_ALM_BAT = 0x40;
    public static final char TST_ALM_TPMS = 0x80;

    public static final char TST_ALM_BAT1 = 0x08;
    public static final char TST_ALM_FUL_OFF = 0x10;
    public static final char TST_ALM_SIM = 0x20;
    public static final char TST_ALM_TOW = 0x04;

    /**
     * GPS and GSM masks for byte 3 of the vst status; each SIG1/SIG2 pair is folded into a level
     * from 1 to 4 (SIG1 adds 1, SIG2 adds 2, plus 1).
     */
    public static final char TST_GPS_LOC = 0x02;
    public static final char TST_GPS_OPN = 0x04;
    public static final char TST_GPS_CLS = 0x08;
    public static final char TST_GPS_SIG1 = 0x10;
    public static final char TST_GPS_SIG2 = 0x20;
    public static final char TST_GSM_SIG1 = 0x40;
    public static final char TST_GSM_SIG2 = 0x80;

    /**
     * Vehicle-state masks for byte 2 of the vst status; ENG drives "eng", LOK drives "lockst" and
     * ACC drives "acc".
     */
    public static final char TST_VCL_AUTOBOX = 0x01;
    public static final char TST_VCL_OIL = 0x01;
    public static final char TST_VCL_REMOTE_START = 0x02;
    public static final char TST_SLIENT = 0x02;
    public static final char TST_VCL_AIR = 0x04;
    public static final char TST_VCL_ACC = 0x08;
    public static final char TST_VCL_ENG = 0x10;
    public static final char TST_VCL_LOK = 0x20;
    public static final char TST_VCL_REP = 0x40;
    public static final char TST_VCL_ANT = (char) 0x80;

    /**
     * Light masks: BIG/SML are read from byte 0, TRL/TRR from byte 1 in the CY layout of
     * parseVstStatusCy.
     */
    public static final char TST_LIG_BIG = 0x40;
    public static final char TST_LIG_SML = (char) 0x80;
    public static final char TST_LIG_TRL = 0x40;
    public static final char TST_LIG_TRR = (char) 0x80;

    public static final int TST_STATUS0 = 0;
    public static final int TST_STATUS1 = 1;
    public static final int TST_STATUS2 = 2;
    public static final int TST_GPS = 3;
    public static final int TST_STATUS3 = 5;
    public static final int TST_STATUS4 = 6;
    public static final int TST_ALERT1 = 4;

    /**
     * Masks used by parseTDStatus on the bytes of the "st" string; the GP1/GP2 and GS1/GS2 pairs
     * give the GPS and GSM levels in the same way as the TST_GPS/TST_GSM pairs.
     */
    public static final char ACC_BIT = 0x01;
    public static final char ENG_BIT = 0x02;
    public static final char PWR_BIT = 0x01;
    public static final char RAM_BIT = 0x02;
    public static final char FLS_BIT = 0x01;
    public static final char BRK_HAN = 0x08;
    public static final char BRK_BIT = 0x04;
    public static final char DOR_BIT = 0x40;
    public static final char DFR_BIT = (char) 0x80;
    public static final char DBL_BIT = 0x04;
    public static final char DBR_BIT = 0x04;
    public static final char TRK_BIT = 0x01;
    public static final char LIG_BIT = 0x02;
    public static final char SOS_BIT = 0x04;
    public static final char FUL_BIT = 0x02;
    public static final char OSP_BIT = 0x20;
    public static final char TOW_BIT = 0x08;
    public static final char AIR_BIT = 0x20;
    public static final char GAC_BIT = 0x10;
    public static final char GS1_BIT = 0x40;
    public static final char GP1_BIT = 0x10;
    public static final char GS2_BIT = (char) 0x80;
    public static final char GP2_BIT = 0x20;
    public static final char GAO_BIT = 0x08;
    public static final char TSL_DOR_LB = 0x10;
    public static final char TSL_DOR_RB = 0x08;
    public static final char TSL_DOR_RF = 0x20;
    public static final char TSL_DOR_LF = 0x40;

    /**
     * Tested on byte 1 of the vst status to set the "on1" field.
     */
    public static final char TST_VCL_ON1 = 0x20;

    /**
     * Password modes; setLocknumber writes "2" into lpaswd.mode, the value of PASWD_MODE_NUMBER.
     */
    public static final int PASWD_MODE_PATTERN = 1;
    public static final int PASWD_MODE_NUMBER = 2;

    /**
     * Mode codes handed to sendUpdate: updateSelDev sends UPDATE_TID after the current device
     * changes, and setBtOnline sends UPDATE_STATUS after a Bluetooth online change.
     */
    public static final int UPDATE_TID = 1;
    public static final int UPDATE_STATUS = 2;

    /**
     * Return code that getSucceed treats as success when comparing a response's sys_head.ret_code.
     */
    public static String gsCodeSuccessed = "000000";
    /**
     * Static result slot for field handling; it is not written by the methods here.
     */
    public static String gsFieldRet;
    /**
     * Running counter shared by sequence() and ssn(); both post-increment it and reset it once it
     * passes 999999.
     */
    public static long gsTxnSequence = (long) (Math.random() % 100000);
    /**
     * Device picked by setDefaultTid or updateSelDev; setDefaultTid sets it to null before it
     * searches again.
     */
    public static TreeNode _curdev = null;
    /**
     * Login marker read by login(): 1 means logged in, 0 or -1 read as not logged in, and a
     * millisecond timestamp written by setLogin2(0) counts as logged in for five minutes after it.
     */
    public static long gsLogin = 0;
    /**
     * Set to 1 at the end of load() once every stored tree has been parsed.
     */
    public static int gsLoad = 0;
    /**
     * When above zero, bleMode and bleCtrl return true before any other check; setBtOffline writes
     * it.
     */
    public static int gsBtOff = 0;
    /**
     * Static flag for background handling; the methods here do not read or write it.
     */
    public static int gsBackbround = 0;
    public static long gsCodeBack = 0;
    /**
     * -1 until loadFieldData first runs, then 1; checkAppStatus uses it so stored data is loaded
     * once.
     */
    public static int appStatus = -1;
    /**
     * Cached raw zone offset in milliseconds; timezone() recomputes it on every call while it is
     * zero or negative.
     */
    static int gsTimeZone = 0;

    /**
     * Last tab node passed to mainTabHeight; later calls with a null tab reuse it.
     */
    static TreeNode lstab = null;

    /**
     * Loads stored data on the first call only; once loadFieldData has set appStatus to 1, later
     * calls return at once.
     */
    public static void checkAppStatus() {
        if (appStatus == -1) {
            loadFieldData();
        }
    }

    /**
     * Order matters: UtilsVar and UtilsBt load their own data before this class parses its trees,
     * and the load marker is set last. appStatus is set first, so a nested checkAppStatus during
     * loading does not start a second load.
     */
    public static void loadFieldData() {
        LogManager.e("UtilsField", "checkAppStatus");
        appStatus = 1;
        UtilsVar.load();
        UtilsBt.load();
        load();
        UtilsApp.gsRuntime().set("sys_field_load", "1");
    }

    /**
     * Only the state tree is written here; the restore path reloads every tree through
     * loadFieldData.
     */
    public static void onSaveInstanceState() {
        save();
    }

    public static void onRestoreInstanceState() {
        loadFieldData();
    }

    /**
     * Empties the runtime, device, state and config trees in memory and overwrites their stored
     * JSON, so the next load starts empty. The account tree (gsAcct) is neither cleared nor
     * overwritten. Any exception is printed, and the steps after it are skipped.
     */
    public static void clear() {
        try {
            LogManager.e("UtilsField", "clear reset");
            UtilsApp.gsRuntime().clear();
            UtilsApp.getDevices().clear();
            UtilsApp.getState().clear();
            UtilsApp.getCfg().clear();

            // Writing "{}" instead of removing the keys leaves something for TreeJson.parse to
            // read on the next load, which gives an empty tree.
            DbUtil.getInstance().setString("sys_cfg." + gsRun_Ori, "{}");
            DbUtil.getInstance().setString("sys_cfg." + gsRun, "{}");
            DbUtil.getInstance().setString("sys_cfg." + gsDevice, "{}");
            DbUtil.getInstance().setString("sys_cfg." + gsCfg, "{}");
            DbUtil.getInstance().setString("sys_cfg." + gsState, "{}");
            DbUtil.getInstance().setPattern("");
            UtilsVar.setString("push.sent", ""); // the next account to sign in registers the token too
            // Restores the load marker that the runtime clear above removed.
            UtilsApp.gsRuntime().set("sys_field_load", "1");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every save* method ends up here, and the key "sys_cfg." + fl is the one that load() and the
     * load* methods read back. A tree that later gets its own save is written from the snapshot
     * taken in that call.
     */
    public static boolean save(final TreeNode cfg, final String fl) {
        // Returns true as soon as the write is queued. The tree is serialised here, on the
        // caller's thread that changes it, and any failure of the write is only printed.
        final String s = cfg.toJson();
        // The Runnable captures the JSON string, not the tree, so edits made after this call do
        // not change what this write stores.
        MyApplication.postUpdate(new Runnable() {
            @Override
            public void run() {
                try {
                    DbUtil.getInstance().setString("sys_cfg." + fl, s);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Builds a nested user tree from the flat list lst. Each entry whose "depend" equals node's
     * iid is copied under node.items.<entry iid> with its depth and a "name(sum/tot)" label, and
     * the method then recurses into that child. Example: root iid "10" with entries {iid 11,
     * depend 10} and {iid 12, depend 11} gives root.items.11.items.12. The list must not loop back
     * on itself, because the recursion follows depend links with no depth limit.
     */
    public static void setUsrChild(TreeNode node, TreeNode lst, int deep) {
        String uid = node.get("iid");
        // A node without an iid can have no children, so it returns before any is_expend change.
        if (uid.isEmpty()) return;

        boolean rt = false;
        Set<String> keys = lst.enumerator(-1);
        for (String key : keys) {
            TreeNode lstNode = lst.node(key);
            // Entries whose iid is empty or "0" are skipped, so no child is created under those
            // keys.
            if (lstNode.get("depend").equals(uid) && !lstNode.get("iid").isEmpty() && ! lstNode.get("iid").equals("0")) {
                TreeNode tmpNode = node.node("items").node(lstNode.get("iid"));
                tmpNode.set("deep", deep + "");
                tmpNode.copy(lstNode);
                tmpNode.set("uinfo", tmpNode.get("iname") + "(" + tmpNode.get("sum") + "/" + tmpNode.get("tot") + ")");
                // roleid values longer than three characters give uicon their first three, e.g.
                // "ADM001" gives "ADM"; shorter values leave uicon unset.
                if (tmpNode.get("roleid").length() > 3)
                    tmpNode.set("uicon", tmpNode.get("roleid").substring(0, 3));
                setUsrChild(tmpNode, lst, deep + 1);
                rt = true;
            }
        }

        // The root call (deep 1) is marked expanded and gets its own label. Deeper nodes get "0"
        // when at least one child was added, and leaves lose the flag entirely.
        if (deep == 1) {
            node.set("is_expend", "1");
            node.set("uinfo", node.get("iname") + "(" + node.get("sum") + "/" + node.get("tot") + ")");
        } else {
            if (rt) {
                node.set("is_expend", "0");
            } else {
                node.erase("is_expend");
            }
        }
    }


    /**
     * Posts a task that calls save, which queues a second task; the account tree is therefore
     * serialised on the update queue, not on the caller's thread. Returns true before anything is
     * written.
     */
    public static boolean saveacct() {
        MyApplication.postUpdate(new Runnable() {
            @Override
            public void run() {
                save(UtilsApp.getAcct(), gsAcct);
            }
        });
        return true;
    }

    /**
     * Stores the state tree, the one that onSaveInstanceState and saveall write.
     */
    public static boolean save() {
        return save(UtilsApp.getState(), gsState);
    }

    public static boolean saveConfig() {
        return save(UtilsApp.getCfg(), gsCfg);
    }

    /**
     * A null argument falls back to devices(), which may first load the list from storage.
     */
    public static boolean saveDevs(final TreeNode devs) {
        return save(devs != null ? devs : devices(), gsDevice);
    }

    public static boolean saveDevs() {
        return saveDevs(devices());
    }

    /**
     * The load marker is set and the runtime serialised inside the queued task, so both happen on
     * the update queue.
     */
    public static boolean saveLogin() {
        MyApplication.postUpdate(new Runnable() {
            @Override
            public void run() {
                TreeNode runtime = UtilsApp.gsRuntime();
                runtime.set("sys_field_load", "1");
                save(runtime, gsRun);
            }
        });

        return true;
    }

    /**
     * Installs a new runtime and persists it as the login base. When node is given it replaces the
     * runtime and init() applies default settings if app_cfg is empty. The whole runtime then goes
     * to gsRun_Ori, and uid, iid and uname are copied into the config as curuid, curiid and
     * curiname. The login is mirrored into SpUtil last.
     */
    public static boolean setRuntime(TreeNode node) {
        TreeNode runtime = UtilsApp.gsRuntime();
        TreeNode cfg = UtilsApp.getCfg();

        runtime.set("sys_field_load", "1");
        if (node != null) {
            runtime.replace(node);
            init();
        }

        // gsRun_Ori holds the runtime as set here; loadRuntime parses it first and gsRun over it,
        // so later saveRuntime or saveLogin writes sit on top of this base.
        if (!save(runtime, gsRun_Ori))
            return false;
        cfg.set("curuid", runtime.get("uid"));
        cfg.set("curiid", runtime.get("iid"));
        cfg.set("curiname", runtime.get("uname"));

        // The config must be stored after the cur* fields are set, or a restart would lose the
        // current user's identifiers.
        saveConfig();

        // SpUtil is updated last; uid(), ssk() and tid() read it before the runtime tree.
        SpUtil.getInstance().setLogin(runtime);
        return true;
    }

    /**
     * Stores the runtime under gsRun, the layer that loadRuntime parses on top of gsRun_Ori.
     */
    public static boolean saveRuntime() {
        if (!save(UtilsApp.gsRuntime(), gsRun))
            return false;
        return true;
    }

    /**
     * Stores only the state tree, through save().
     */
    public static boolean saveall() {
        if (!save())
            return false;
        return true;
    }

    /**
     * Parses the stored config JSON into the shared config tree. It returns false only when
     * reading or parsing throws, and config() restarts the app in that case.
     */
    public static boolean loadConfig() {
        String s;

        try {
            s = DbUtil.getInstance().getString("sys_cfg." + gsCfg);
            TreeJson.parse(UtilsApp.getCfg(), s);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The two layers must be parsed in this order: the gsRun_Ori base first, then the gsRun
     * changes over it. Any exception returns false, and runtime() then restarts the app.
     */
    public static boolean loadRuntime() {
        try {
            String s = DbUtil.getInstance().getString("sys_cfg." + gsRun_Ori);
            TreeJson.parse(UtilsApp.gsRuntime(), s);

            String sc = DbUtil.getInstance().getString("sys_cfg." + gsRun);
            TreeJson.parse(UtilsApp.gsRuntime(), sc);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Parses the stored device list into the shared device tree; false on any exception, which
     * makes devices() restart the app.
     */
    public static boolean loadDevs() {
        try {
            String sc = DbUtil.getInstance().getString("sys_cfg." + gsDevice);
            TreeJson.parse(UtilsApp.getDevices(), sc);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Each tree is read in its own try block, so a broken entry for one file is printed and the
     * others still load.
     */
    public static void load() {
        String s;
        try {
            s = DbUtil.getInstance().getString("sys_cfg." + gsCfg);
            TreeJson.parse(UtilsApp.getCfg(), s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        try {
            String sc = DbUtil.getInstance().getString("sys_cfg." + gsDevice);
            // devices() is used instead of the raw tree, so when the list is empty and login() is
            // not -1 it has already been filled by loadDevs before this parse.
            TreeJson.parse(devices(), sc);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        try {
            String sr = DbUtil.getInstance().getString("sys_cfg." + gsState);
            TreeJson.parse(UtilsApp.getState(), sr);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }

        // Runtime layers in the same order as loadRuntime: base login runtime, then later changes.
        try {
            String s1 = DbUtil.getInstance().getString("sys_cfg." + gsRun_Ori);
            TreeJson.parse(UtilsApp.gsRuntime(), s1);

            String sc = DbUtil.getInstance().getString("sys_cfg." + gsRun);
            TreeJson.parse(UtilsApp.gsRuntime(), sc);
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }


        try {
            s = DbUtil.getInstance().getString("sys_cfg." + gsAcct);
            TreeJson.parse(UtilsApp.getAcct(), s);
        } catch (Exception ex3) {
            ex3.printStackTrace();
        }

        // A signed-in user with no matching current device gets one chosen; curdev() has already
        // tried setDefaultTid once when it found none, so this call repeats that choice.
        UtilsApp.gsRuntime().set("sys_field_load", "1");
        if (!uid().isEmpty() && curdev() == null) {
            setDefaultTid();
        }
        gsLoad = 1;
    }

    /**
     * regUpdate, unregUpdate and sendUpdate pass straight through to ControllerHelper, which keeps
     * the registered controllers and delivers the update modes.
     */
    public static void regUpdate(ConfigController ctl) {
        ControllerHelper.regUpdate(ctl);
    }

    public static void unregUpdate(ConfigController ctl) {
        ControllerHelper.unregUpdate(ctl);
    }

    public static void sendUpdate(int mode, TreeNode node) {
        ControllerHelper.sendUpdate(mode, node);
    }

    /**
     * Writes default settings into the runtime once, guarded by the "app_cfg" marker. Each
     * DataHelper.set takes the schema node at data.struct.config.setting.<name> from the app
     * config plus a default; several defaults come from application.config.<name>, with a literal
     * as fallback. An exception is swallowed before the marker is set, so the next call tries
     * again.
     */
    public static void init() {
        if (UtilsApp.gsRuntime().get("app_cfg").isEmpty()) {
            TreeNode runtime = UtilsApp.gsRuntime();
            try {
                MyApplication.getInstance().getResources().getConfiguration().locale.getLanguage();

                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.ctrlmode"), runtime, "0");
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.btvirbate"), runtime, "1");
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.btpkerate"), runtime, "100");
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.bleshakerate"), runtime, "100");
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.btble"), runtime, UtilsApp.gsAppCfg.get("application.config.btble", "1"));
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.btpke"), runtime, UtilsApp.gsAppCfg.get("application.config.btpke", "0"));
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.bleshake"), runtime, "0");
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.sound"), runtime, UtilsApp.gsAppCfg.get("application.config.sound", "1"));
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.sucnoti"), runtime, UtilsApp.gsAppCfg.get("application.config.sucnoti", "1"));
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.virbate"), runtime, UtilsApp.gsAppCfg.get("application.config.virbate", "1"));
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.pushnotify"), runtime, UtilsApp.gsAppCfg.get("application.config.pushnotify", "1"));
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.oprconfirm"), runtime, UtilsApp.gsAppCfg.get("application.config.oprconfirm", "0"));
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.pushsound"), runtime, UtilsApp.gsAppCfg.get("application.config.pushsound", "0"));
                DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.blebgforce"), runtime, UtilsApp.gsAppCfg.get("application.config.blebgforce", "0"));

                // The marker is set only after every default was written, so a partial run is
                // retried.
                UtilsApp.gsRuntime().set("app_cfg", "1");
            } catch (Exception ex) {
            }
        }

    }

    static String imie = "";

    /**
     * Uses getRawOffset, which leaves out daylight saving; e.g. a zone eight hours east of UTC
     * gives 28800000.
     */
    public static int timezone() {
        if (gsTimeZone <= 0) {

            gsTimeZone = Calendar.getInstance().getTimeZone().getRawOffset();
        }
        return gsTimeZone;
    }

    /**
     * When the runtime lacks uid or ssk it is reloaded from storage. The app restarts only when
     * that reload throws. After a successful reload the tree is returned even if uid or ssk are
     * still empty.
     */
    public static TreeNode runtime() {
        TreeNode runtime = UtilsApp.gsRuntime();
        if (runtime.get("uid").isEmpty() || runtime.get("ssk").isEmpty()) {
            if (loadRuntime())
                return runtime;
            MyApplication.getInstance().reStartApp();
        }
        return runtime;
    }

    /**
     * An empty config tree is reloaded from storage; the app restarts only when loading throws.
     */
    public static TreeNode config() {
        TreeNode cfg = UtilsApp.getCfg();

        if (cfg.size() == 0) {
            if (loadConfig())
                return cfg;
            MyApplication.getInstance().reStartApp();
        }
        return cfg;
    }

    /**
     * Loads the list lazily and only for a signed-in user: login() returns -1 when uid or ssk is
     * missing, and then the empty tree comes back untouched.
     */
    public static TreeNode devices() {
        TreeNode devs = UtilsApp.getDevices();
        if (devs.size() == 0) {
            if (!(login() >= 0))
                return devs;
            if (!loadDevs()) {
                MyApplication.getInstance().reStartApp();
                return devs;
            }
            devs = UtilsApp.getDevices();
        }
        return devs;
    }

    /**
     * Modules of the current device; when no device matches the tid, a scratch "modules" node from
     * the swap tree is returned, so callers always get a node.
     */
    public static TreeNode modules() {
        return modules(tid());
    }

    public static TreeNode modules(String tid) {
        TreeNode node = getDevice(tid);
        if (node == null) {
            return UtilsApp.gsSwap().node("modules");
        }
        return node.node("modules");
    }

    /**
     * Unlike curdev(), no default device is picked, so this returns null when the stored tid
     * matches nothing.
     */
    public static TreeNode mapcurdev() {
        return getDevice(tid());
    }

    /**
     * Falls back to setDefaultTid once when the stored tid matches no device; the result is still
     * null when the list has no device with a tid.
     */
    public static TreeNode curdev() {
        TreeNode dev = getDevice(tid());
        if (dev == null) {
            setDefaultTid();
            dev = getDevice(tid());
        }

        return dev;
    }

    /**
     * Stores the Bluetooth MAC on the current device and then writes the state tree through
     * save(); without a current device nothing changes.
     */
    public static void setMac(String mac) {
        TreeNode dev = curdev();
        if (dev == null) {
            return;
        }
        dev.set("btmac", mac);
        save();
    }

    /**
     * Empty string when there is no current device or it has no btmac.
     */
    public static String getMac() {
        TreeNode dev = curdev();
        if (dev == null) {
            return "";
        }
        return dev.get("btmac");
    }

    /**
     * Role data sits in the runtime tree under "role"; node() hands back that subtree.
     */
    public static TreeNode role() {
        TreeNode runtime = UtilsApp.gsRuntime();
        return runtime.node("role");
    }


    /*
     * **************************************************
     * 设备
     * **************************************************
     */
    public static TreeNode getDevice(String tid) {
        // Finds a device by comparing each entry's "tid" field, not its key, with the argument,
        // and marks the match with sys_dev "1" as a side effect. devices() is called before the
        // empty check, so even an empty tid can trigger loading. A NullPointerException during the
        // scan is swallowed and yields null.
        TreeNode devs = devices();

        if (tid.isEmpty())
            return null;
        try {
            if (devs != null) {
                Set<String> keys = devs.enumerator(-1);
                for (String key : keys) {
                    TreeNode node = devs.node(key);
                    if (getTid(node).equals(tid)) {
                        node.set("sys_dev", "1");
                        return node;
                    }
                }
            }
        } catch (NullPointerException ex) {
        }

        return null;
    }


    /**
     * curdev() already tries a default choice, so a null here means no usable device exists; the
     * app is then told through MSG_checkDefaultTid.
     */
    public static void checkDefaultTid() {
        TreeNode node = curdev();
        if (node == null) {
            Message message = new Message();
            message.arg2 = MyApplication.MSG_checkDefaultTid;
            MyApplication.postMessage(message);
        }
    }

    /*
     * **************************************************
     * get default_tid
     * **************************************************
     */
    public static void setDefaultTid() {	// set tid default, set dev default
        // Picks the current device from the list in enumeration order: entries without a tid are
        // erased, an empty stored tid takes the first valid entry, and otherwise the entry whose
        // tid matches is taken. Example: devices with tids "111" and "222" and stored tid "" give
        // "111"; stored "222" gives "222"; stored "333" gives none.
        String tid = tid();
        TreeNode devs = devices();
        boolean chg = false;

        // Cleared first, so an early return below leaves no current device.
        _curdev = null;
        if (devs == null)
            return;
        Set<String> keys = devs.enumerator(-1);
        // With no entries at all, the config's tid and tname stay as they were and nothing is
        // saved.
        if (keys.size() == 0)
            return;
        for (String key : keys) {
            TreeNode dev1 = devs.node(key);
            if (dev1.get("tid").isEmpty()) {
                devs.erase(key);
                chg = true;
                continue;
            }
            if (tid.isEmpty()) {
                _curdev = dev1;
                break;
            }
            // The candidate is kept only when its tid matches; otherwise it is reset to null
            // before the next entry, so a loop that finds no match ends with null.
            _curdev = devs.node(key);
            if (getTid(_curdev).equals(tid)) {
                break;
            }
            _curdev = null;
        }

        // The list is written only when entries were erased above.
        if (chg)
            saveDevs();

        // No device: the selection is cleared in both config and SpUtil, and a login is requested
        // when no user id is known.
        if (_curdev == null) {
            UtilsApp.getCfg().set("tid", "");
            UtilsApp.getCfg().set("tname", "");
            SpUtil.getInstance().setSelDev(null);
            if (uid().isEmpty()) {
                SendAction.login();
            }
        } else {
            // In BLE mode the device's mac is copied into the config as well; both branches store
            // tid and tname the same way.
            if (bleMode()) {
                UtilsApp.getCfg().set("tid", getTid(_curdev));
                UtilsApp.getCfg().set("tname", getTName(_curdev));
                UtilsApp.getCfg().set("mac", _curdev.get("mac"));
                SpUtil.getInstance().setSelDev(_curdev);
            } else {
                UtilsApp.getCfg().set("tid", getTid(_curdev));
                UtilsApp.getCfg().set("tname", getTName(_curdev));
                SpUtil.getInstance().setSelDev(_curdev);
            }

            // For OFAS-type devices in a list of more than one, the first other entry with a tid
            // becomes current instead. Entries whose display name (getTName) equals the tid just
            // stored are skipped; since getTName falls back to the tid, the device just chosen is
            // skipped only when it has no tname or dev_name.
            if (getDevType(_curdev).startsWith("OFAS")) {
                if (devs.size() > 1) {
                    tid = tid();
                    keys = devs.enumerator(-1);
                    for (String key : keys) {
                        TreeNode dev2 = devs.node(key);
                        if (dev2.get("tid").isEmpty()) {
                            continue;
                        }
                        if (tid.equals(getTName(dev2))) {
                            continue;
                        }
                        _curdev = dev2;
                        UtilsApp.getCfg().set("tid", getTid(_curdev));
                        UtilsApp.getCfg().set("tname", getTName(_curdev));
                        SpUtil.getInstance().setSelDev(_curdev);
                        break;
                    }
                }
            }
            // A tid longer than five characters gets "ISD-" plus its last five, e.g. tid
            // "860123456789" gives dev_isd "ISD-56789".
            if (_curdev.get("tid").length() > 5) {
                _curdev.set("dev_isd", "ISD-" + _curdev.get("tid").substring(_curdev.get("tid").length() - 5));
            }
        }

        // The config is stored on both the found and not-found paths; the early returns above skip
        // this.
        saveConfig();
    }


    // 添加新调度终端
    public static void addModules(TreeNode dev) {
        // Stores dev under the current device's modules, keyed by module_id, and saves the list;
        // without a current device or module_id nothing changes.
        TreeNode cur;

        cur = curdev();
        if (cur == null) {
            return;
        }
        TreeNode modules = cur.node("modules");
        String modIid = dev.get("module_id");
        if (!modIid.isEmpty()) {
            modules.node(modIid).copy(dev);
            saveDevs();
        }
    }

    // 删除调度终端
    public static void removeModules(TreeNode dev) {
        // Erases the module with dev's module_id from the current device and saves only when
        // something was removed.
        TreeNode cur;

        cur = curdev();
        if (cur == null) {
            return;
        }
        TreeNode modules = cur.node("modules");
        String modIid = dev.get("module_id");
        if (!modIid.isEmpty() && modules.has(modIid)) {
            modules.erase(modIid);
            saveDevs();
        }
    }

    /**
     * Makes the device's module set match devs: each incoming entry is merged under its module_id,
     * then any stored module whose id was not in the batch is erased. Example: stored {A, B} and
     * incoming {B, C} leave B updated, C added and A removed. An empty tid means the current
     * device.
     */
    public static void updateModules(String tid, TreeNode devs) {
        TreeNode dev;
        TreeNode modules;
        List<String> modiids = new ArrayList<>();

        if (tid.isEmpty())
            tid = tid();

        dev = getDevice(tid);

        if (devs == null || dev == null) {
            return;
        }

        modules = dev.node("modules");

        Set<String> keys = devs.enumerator(-14);
        for (String key : keys) {
            TreeNode node = devs.node(key);
            String modIid = node.get("module_id");
            if (!modIid.isEmpty()) {
                modules.node(modIid).copy(node);
                modiids.add(modIid);
            }
        }

        keys = modules.enumerator(-14);
        for (String key : keys) {
            if (!modiids.contains(key)) {
                modules.erase(key);
            }
        }

        saveDevs();
    }

    /**
     * Copies expire_date from each incoming device to the first stored device with the same tid;
     * incoming devices with no match are ignored. The list is saved even when nothing matched.
     */
    public static void updateExpire(TreeNode devs) {
        String tid;
        TreeNode dev;
        TreeNode devs0 = devices();

        if (devs0 == null || devs == null) {
            return;
        }

        Set<String> keys1 = devs.enumerator(-14);
        for (String key1 : keys1) {
            TreeNode dev1 = devs.node(key1);
            tid = dev1.get("tid");
            Set<String> keys0 = devs0.enumerator(-14);
            for (String key0 : keys0) {
                dev = devs0.node(key0);
                if (dev.get("tid").equals(tid)) {
                    dev.set("expire_date", dev1.get("expire_date"));
                    break;
                }
            }
        }
        saveDevs();
    }

    /**
     * Merges each device in devs into node under its tid key; entries without a tid are skipped
     * and nothing is saved.
     */
    public static synchronized void copyDevs(TreeNode node, TreeNode devs) {
        if (node == null || devs == null) {
            return;
        }

        Set<String> keys = devs.enumerator(-14);
        for (String key : keys) {
            TreeNode dev = devs.node(key);
            String tid = getTid(dev);
            if (!tid.isEmpty()) {
                node.node(tid).copy(dev);
            }
        }
    }

    /**
     * Removes a device by tid. When it is the current device and the only one left, the selection
     * is cleared, both trees are saved and the Bluetooth link is dropped. Otherwise the entry is
     * erased and setDefaultTid chooses again.
     */
    public static synchronized void removeDevs(TreeNode dev) {
        String tid;
        TreeNode node = devices();

        if (node == null || dev == null) {
            return;
        }
        tid = dev.get("tid");
        if (tid.isEmpty()) {
            return;
        }

        // Erasing by key assumes the list is keyed by tid, as addDev and updateDevs store it.
        if (tid.equals(tid()) && node.size() == 1) {
            node.erase(tid);
            UtilsApp.getCfg().set("tid", "");
            UtilsApp.getCfg().set("tname", "");
            SpUtil.getInstance().setSelDev(null);

            saveDevs(node);
            saveConfig();

            _curdev = null;
            // The link belongs to the removed device, so the connection and BLE state are reset
            // along with the selection.
            BluetoothControl.disconnect();
            BLESend.setConnect(false);
        } else {
            // When the removed device was current but others remain, setDefaultTid finds no match
            // for the stored tid and clears the selection instead of picking another device.
            node.erase(tid);
            setDefaultTid();    // reselect curdev
            saveDevs();
        }
    }

    /**
     * Inserts or merges dev under its tid key and saves the list; a null dev or empty tid leaves
     * the list untouched. addDevs below does the same.
     */
    public static synchronized void addDev(TreeNode dev) {
        String tid;
        TreeNode node = devices();

        if (node == null || dev == null) {
            return;
        }
        tid = dev.get("tid");
        if (tid.isEmpty()) {
            return;
        }

        node.node(tid).copy(dev);
        saveDevs();
    }

    public static synchronized void addDevs(TreeNode dev) {
        String tid;
        TreeNode node = devices();

        if (node == null || dev == null) {
            return;
        }
        tid = dev.get("tid");
        if (tid.isEmpty()) {
            return;
        }

        node.node(tid).copy(dev);
        saveDevs();
    }

    /**
     * Rebuilds device counters into config "devsinf" and membership sets into config "devslst",
     * where each category node maps tid keys to "1". Categories: act/unact by active_date above 0;
     * stock when lloc.sdt is empty, otherwise onl (devst 1), eng (devst 2) or ofl; pri when
     * privacy is "1"; lowbat when battery is below 11. Nothing is saved to storage here.
     */
    public static void updateDevCalcOnl() {
        int devcnt;
        int lowbat;
        int stock;
        int pri;
        int unact;
        int act;
        int onl;
        int ofl;
        int eng;
        TreeNode dev;
        TreeNode index = config().node("devsinf");
        TreeNode index2 = config().node("devslst");
        TreeNode devs = devices();

        Set<String> keys = devs.enumerator(-1);
        iid();

        // The sets are cleared so removed devices drop out; the counters in "devsinf" are
        // overwritten one key at a time instead.
        index2.clear();
        devcnt = 0;
        unact = 0;
        lowbat = 0;
        stock = 0;
        pri = 0;
        act = 0;
        onl = 0;
        ofl = 0;
        eng = 0;
        for (String key : keys) {
            dev = devs.node(key);

            long active_date = dev.getLong("active_date");
            if (active_date > 0) {
                dev.set("actived", "1");
                index2.node("act").set(key, "1");
                act++;
            } else {
                unact++;
                dev.set("actived", "0");
                index2.node("unact").set(key, "1");
            }

            // A device that has never reported (no lloc.sdt) counts as stock and is not placed in
            // onl, eng or ofl.
            if (dev.get("lloc.sdt").isEmpty()) {
                index2.node("stock").set(key, "1");
                stock++;
            } else {
                int st = dev.getInt("lloc.devst");
                switch (st) {
                    case 1:
                        index2.node("onl").set(key, "1");
                        onl++;
                        break;
                    case 2:
                        index2.node("eng").set(key, "1");
                        eng++;
                        break;
                    default:
                        index2.node("ofl").set(key, "1");
                        ofl++;
                        break;
                }
            }


            if (dev.get("privacy").equals("1")) {
                index2.node("pri").set(key, "1");
                pri++;
            }

            devcnt++;
            // Example: battery 10.5 lands in lowbat, battery 11 does not.
            if (dev.getFloat("battery") < 11) {
                index2.node("lowbat").set(key, "1");
                lowbat++;
            }
        }
        index.set("devcnt", devcnt + "");
        index.set("lowbat", lowbat + "");
        index.set("stock", stock + "");
        index.set("pri", pri + "");
        index.set("act", act + "");
        index.set("unact", unact + "");
        index.set("onl", onl + "");
        index.set("ofl", ofl + "");
        index.set("eng", eng + "");

    }

    /**
     * Same counters as updateDevCalcOnl plus rental categories from dev_status: 2 is rent (and
     * rentexp once rent_end has passed), 5 assign, 4 fault, anything else idle. node2 is the same
     * object as index2, so all sets go under config "devslst"; "all" repeats devcnt.
     */
    public static void updateDevCalc() {
        int devcnt;
        int lowbat;
        int stock;
        int pri;
        int unact;
        int act;
        int onl;
        int ofl;
        int eng;
        TreeNode node2;
        TreeNode dev;
        TreeNode index = config().node("devsinf");
        TreeNode index2 = config().node("devslst");
        TreeNode devs = devices();

        Set<String> keys = devs.enumerator(-1);
        iid();

        // Seconds, matching the second-based rent_end compared below.
        long now = System.currentTimeMillis() / 1000;
        index2.clear();
        node2 = index2;
        devcnt = 0;
        unact = 0;
        lowbat = 0;
        stock = 0;
        pri = 0;
        act = 0;
        onl = 0;
        ofl = 0;
        eng = 0;
        int rentcnt = 0;
        int rentexp = 0;
        int assign = 0;
        int idle = 0;
        int fault = 0;
        for (String key : keys) {
            dev = devs.node(key);

            long active_date = dev.getLong("active_date");
            if (active_date > 0) {
                act++;
                dev.set("actived", "1");
                index2.node("act").set(key, "1");
            } else {
                unact++;
                dev.set("actived", "0");
                index2.node("unact").set(key, "1");
            }

            if (dev.get("lloc.sdt").isEmpty()) {
                index2.node("stock").set(key, "1");
                stock++;
            } else {
                int st = dev.getInt("lloc.devst");
                switch (st) {
                    case 1:
                        index2.node("onl").set(key, "1");
                        onl++;
                        break;
                    case 2:
                        node2.node("eng").set(key, "1");
                        eng++;
                        break;
                    default:
                        ofl++;
                        node2.node("ofl").set(key, "1");
                        break;
                }
            }


            if (dev.get("privacy").equals("1")) {
                index2.node("pri").set(key, "1");
                pri++;
            }

            devcnt++;
            int dev_status = dev.getInt("dev_status");
            switch (dev_status) {
                case 2:
                {
                    // A rent_end of 0 never counts as expired; e.g. now 1000 and rent_end 900
                    // counts as expired, rent_end 1100 does not.
                    if (dev.getLong("rent_end") > 0 && now - dev.getLong("rent_end") > 0) {
                        rentexp++;
                        node2.node("rentexp").set(key, "1");
                    }
                    node2.node("rent").set(key, "1");
                    rentcnt++;
                    break;
                }
                case 5:
                    node2.node("assign").set(key, "1");
                    assign++;
                    break;
                case 4:
                    node2.node("fault").set(key, "1");
                    fault++;
                    break;
                default:
                    idle++;
                    node2.node("idle").set(key, "1");
                    break;
            }

            if (dev.getFloat("battery") < 11) {
                index2.node("lowbat").set(key, "1");
                lowbat++;
            }
        }
        index.set("devcnt", devcnt + "");
        index.set("all", devcnt + "");
        index.set("rent", rentcnt + "");
        index.set("rentexp", rentexp + "");
        index.set("assign", assign + "");
        index.set("idle", idle + "");
        index.set("fault", fault + "");
        index.set("lowbat", lowbat + "");
        index.set("stock", stock + "");
        index.set("pri", pri + "");
        index.set("act", act + "");
        index.set("unact", unact + "");
        index.set("onl", onl + "");
        index.set("ofl", ofl + "");
        index.set("eng", eng + "");

        Log.e("rentcnt upd", rentcnt + " upd");
    }


    // 批量更新
    public static synchronized void updateDevST(TreeNode lst) {
        // Applies a batch of status reports to known devices. Each report's "info" node is merged
        // into the device even when the status itself is then skipped. The status is skipped when
        // it is not at least ten seconds newer than the Bluetooth time stored in lloc.bdt, or when
        // it is for the current device while its BLE link is valid.
        String tid;
        TreeNode st;
        TreeNode dev;
        TreeNode devs = devices();

        if (devs == null) {
            return;
        }

        Set<String> keys = lst.enumerator(-14);
        for (String key : keys) {
            st = lst.node(key);
            tid = getTid(st);
            if (tid.isEmpty())
                continue;
            // Reports for tids not in the list are dropped; this method never adds devices.
            if (!devs.has(tid))
                continue;

            dev = devs.node(tid);
            // "info" is merged into the device and removed from the report, so the later lloc.copy
            // does not carry it into lloc.
            dev.copy(st.node("info"));
            st.erase("info");

            TreeNode lloc = dev.node("lloc");
            // bdt is in milliseconds and sdt in seconds. Example: bdt 50000 gives 50; sdt 55 is
            // skipped (60 - 55 > 0), sdt 60 is applied.
            if (!lloc.get("bdt").isEmpty() && lloc.getLong("bdt") / 1000 + 10 - st.getLong("sdt") > 0)
                continue;
            // For the current device with a valid BLE link, Bluetooth data takes precedence over
            // server reports.
            if (tid.equals(tid()) && BLESend.isValid())
                continue;
            Log.e("tcpstmsg qry", lst.get("tid") + (lloc.getLong("bdt") / 1000 - st.getLong("sdt")) + " :" + st.get("vst"));

            // Merged first so parseVstStatus decodes the new vst together with the device's other
            // lloc fields.
            lloc.copy(st);
            parseVstStatus(lloc);
        }
    }

    // 批量更新
    public static synchronized void updateDevs(TreeNode lst) {
        // Brings the device list into line with a full server list. A non-empty batch is merged by
        // tid, stored devices missing from it are emptied, and the selection is then fixed.
        // Finally the list is saved and counted.
        String tid;
        TreeNode st;
        TreeNode dev;
        TreeNode devs = devices();
        Set<String> keys1 = new ArraySet<>();
        Set<String> keys;
        // Size before merging, used below to tell a first fill from a refresh.
        int cnt = devs.size();

        // An empty server list wipes the local list, saves it at once and refreshes the main
        // screen, skipping selection and counting.
        if (lst != null && lst.size() == 0) {
            devs = UtilsApp.getDevices();
            devs.clear();
            save(devs, gsDevice);

            MainActivity._mainAct.updMain();
            return;
        }

        keys = lst.enumerator(-14);
        for (String key : keys) {
            st = lst.node(key);
            tid = getTid(st);
            if (tid.isEmpty())
                continue;

            dev = devs.node(tid);
            // Modules are kept locally (addModules, updateModules); when the incoming entry lacks
            // them, the stored ones are put into it so the copy below carries them over.
            if (dev.has("modules") && !st.has("modules")) {
                st.node("modules").replace(dev.node("modules"));
            }
            // A 12-character tid is passed to SystemMethod.fmtMac and the result stored as
            // ble_mac.
            if (tid.length() == 12)
                dev.set("ble_mac", SystemMethod.fmtMac(tid));

            dev.copy(st);
            keys1.add(tid);
        }

        keys = devs.enumerator(-14);
        for (String key : keys) {
            // Emptied entries keep their key but lose their tid; setDefaultTid later erases
            // entries with an empty tid.
            if (!keys1.contains(key)) {
                dev = devs.node(key);
                dev.clear();
            }
        }

        // With no stored tid, or when the list was empty before this call, a default is chosen;
        // otherwise the stored tid is re-selected, which also refreshes its online fields.
        tid = tid();
        if (tid.isEmpty() || cnt == 0) {
            setDefaultTid();
        } else {
            UtilsField.updateSelDev(tid);
        }
        devs.setType(34);
        saveDevs();
        updateDevCalc();
    }

    // 批量更新
    public static synchronized void updateDevList(TreeNode lst) {
        // Rebuilds the list from lst: each entry with a tid becomes a device keyed by its tid, its
        // lloc node gets the device's tid, and the lloc is then decoded. The list is saved and
        // counted afterwards.
        String tid;
        TreeNode node;
        TreeNode dev;
        TreeNode lastloc;
        TreeNode devs2 = new TreeNode();

        TreeNode devs = devices();
        TreeNode st;
        Set<String> keys;
        tid = tid();

        if (devs == null || lst == null) {
            return;
        }

        // The old list is copied aside before the clear below.
        devs2.replace(devs);
        devs.clear();
        devs.setType(34);

        keys = lst.enumerator(-14);
        for (String key : keys) {
            node = lst.node(key);
            tid = getTid(node);
            if (tid.isEmpty())
                continue;
            dev = devs.node(tid);
            dev.copy(node);
            dev.set("sys_dev", "0");
            // lloc gets the device's tid because parseStatus finds the device through lloc.tid and
            // decodes nothing without a match.
            st = dev.nodeOri("lloc");
            st.set("tid", getTid(dev));
            if (tid.length() == 12)
                dev.set("ble_mac", SystemMethod.fmtMac(tid));
            dev.set("sys_dev", "1");
            lastloc = dev.node("lloc");
            lastloc.replace(st);
            parseStatus(lastloc);
        }

        saveDevs();
        updateDevCalc();
    }

    /**
     * Makes seldev current; null falls back to setDefaultTid. When its tid differs from the stored
     * one, the old Bluetooth link is dropped and BLE is restarted. The config and SpUtil then get
     * the new tid, online fields are refreshed, and listeners get UPDATE_TID.
     */
    public static void updateSelDev(TreeNode seldev) {
        if (seldev == null) {
            setDefaultTid();
            return;
        }

        _curdev = seldev;
        if (!seldev.get("tid").equals(tid())) {
            LogManager.e("action", "bt updateSelDev");
            BluetoothControl.disconnect();
            // Runs before the config below is changed, so tid() still names the previous device
            // and that one is marked offline.
            setBtOnline(tid(), false);
            MyApplication.getInstance().reinitBle();
        }

        UtilsApp.getCfg().set("tid", getTid(_curdev));
        UtilsApp.getCfg().set("tname", getTName(_curdev));
        SpUtil.getInstance().setSelDev(_curdev);
        saveConfig();

        // Recomputes devst and the online flags of the new device's last report before listeners
        // are told.
        updateOnline(seldev.node("lloc"));
        sendUpdate(UPDATE_TID, null);
    }

    /**
     * Looks the device up by tid, the same as updateSelDev(String).
     */
    public static void updateSelMac(String tid) {
        updateSelDev(getDevice(tid));
    }

    public static void updateSelDev(String tid) {
        updateSelDev(getDevice(tid));
    }

    /**
     * Merges lloc into the matching device's lloc without decoding; getDevice returns null for an
     * empty tid, so unknown or blank tids change nothing.
     */
    public static synchronized void updateDevStatus(TreeNode lloc) {
        String tid;
        TreeNode lastloc;
        TreeNode dev;

        tid = getTid(lloc);
        dev = getDevice(tid);
        if (dev == null || tid.isEmpty())
            return;

        lastloc = dev.node("lloc");
        lastloc.copy(lloc);
    }


    /**
     * Tab bar height in pixels from the tab config (or the cached one). Width 0 uses a fixed
     * height, otherwise height is scaled to screen width. Example: ptabheight 100 on a
     * 1080-pixel-wide screen gives 1080 / 750 * 100 = 144. Example: width 750 and height 98 give
     * 1080 / 750 * 98 = 141.12, plus the status bar height when the tab is top-aligned.
     */
    public static float mainTabHeight(Context cxt, TreeNode tab) {
        float height;
        float tabheight;
        float width;

        if (tab == null) {
            tab = lstab;
            if (tab == null)
                tab = UtilsApp.gsAppCfg().node("widget.root.tabbar");
        } else {
            lstab = tab;
        }

        width = tab.getInt("width");
        height = tab.getInt("height");

        if (width == 0) {
            tabheight = tab.getInt("tabheight");
            if (tab.has("ptabheight")) {
                tabheight = tab.getInt("ptabheight");
                return MainActivity._width / 750.0f * tabheight;
            } else if (tabheight == 0) {
                // A literal "0" hides the bar (height 0); a missing or non-numeric tabheight also
                // reads as 0 but falls back to the title dimension plus 2.
                if (tab.get("tabheight").equals("0")) {
                    return 0;
                } else {
                    return cxt.getResources().getDimension(R.dimen.fragment_title_head) + 2;
                }
            } else {
                return DensityUtil.dip2px(cxt, tabheight) + 2;
            }
        } else {
            height = MainActivity._width / width * height;
            if (tab.get("align").equals("top"))
                height = height + MainActivity._sttop;
        }
        return height;
    }

    /**
     * Decodes a hex air-conditioning string into the current device's "air" node. Byte 0 holds
     * switch flags, byte 1 vent flags with the fan level in its low nibble, and bytes 2 and 3 the
     * left and right set temperatures. Byte 4 holds fog flags, byte 5 four 2-bit fan/heat fields,
     * and byte 6 a rear temperature.
     */
    public static void parseAir(String st) {
        TreeNode dev = curdev();
        char[] avst = Hex.decodeHex(st.toCharArray());
        float lv = 0, rv = 0;

        TreeNode node = dev.node("air");
        node.set("sw", (avst[0] & 0x80) > 0 ? "1" : "0");
        node.set("ac", (avst[0] & 0x40) > 0 ? "1" : "0");
        node.set("cycle", (avst[0] & 0x20) > 0 ? "1" : "0");
        node.set("auto", (avst[0] & 0x08) > 0 ? "1" : "0");
        node.set("fan_head", (avst[1] & 0x80) > 0 ? "1" : "0");
        node.set("fan_body", (avst[1] & 0x40) > 0 ? "1" : "0");
        node.set("fan_foot", (avst[1] & 0x20) > 0 ? "1" : "0");
        // The low nibble gives levels 0 to 15, e.g. byte 1 = 0xA3 gives head and foot vents on and
        // level 3.
        node.set("fanlevel", (avst[1] & 0x0f) + "");
        // Temperature code: 0 is LO and 0x1F is HI, 1 to 0x1D map to 18 + (code - 1) / 2, and 0x20
        // to 0x24 are listed one by one. Example: 0x05 gives 18 + 4 / 2 = 20.0 and 0x1D gives
        // 32.0; 0x1E and unlisted codes give "--".
        if (avst[2] == 0) {
            node.set("lf_temp", "LO");
        } else if (avst[2] == 0x1f) {
            node.set("lf_temp", "HI");
        } else if (avst[2] <= 0x1d) {
            lv = (18 + (avst[2] - 1f) / 2.0f);
            node.set("lf_temp", lv + "");
        } else if (avst[2] == 0x20) {
            lv = 16;
            node.set("lf_temp", "16");
        } else if (avst[2] == 0x21) {
            lv = 16.5f;
            node.set("lf_temp", "16.5");
        } else if (avst[2] == 0x22) {
            lv = 17f;
            node.set("lf_temp", "17");
        } else if (avst[2] == 0x23) {
            lv = 17.5f;
            node.set("lf_temp", "17.5");
        } else if (avst[2] == 0x24) {
            lv = 15.5f;
            node.set("lf_temp", "15.5");
        } else {
            node.set("lf_temp", "--");
        }

        // Neighbouring steps are written only for numeric temperatures (lv starts at 0), e.g. 20.0
        // gives 20.5 and 19.5; for LO, HI or "--" any earlier up/down values stay in the node.
        if (lv > 10) {
            node.set("lf_temp_up", (lv + 0.5) + "");
            node.set("lf_temp_down", (lv - 0.5) + "");
        }

        if (avst[3] == 0) {
            node.set("rf_temp", "LO");
        } else if (avst[3] == 0x1f) {
            node.set("rf_temp", "HI");
        } else if (avst[3] <= 0x1d) {
            rv = (18 + (avst[3] - 1f) / 2.0f);
            node.set("rf_temp", rv + "");
        } else if (avst[3] == 0x20) {
            rv = 16;
            node.set("rf_temp", "16");
        } else if (avst[3] == 0x21) {
            rv = 16.5f;
            node.set("rf_temp", "16.5");
        } else if (avst[3] == 0x22) {
            rv = 17f;
            node.set("rf_temp", "17");
        } else if (avst[3] == 0x23) {
            rv = 17.5f;
            node.set("rf_temp", "17.5");
        } else if (avst[3] == 0x24) {
            rv = 15.5f;
            node.set("rf_temp", "15.5");
        } else {
            node.set("rf_temp", "--");
        }

        if (rv > 10) {
            node.set("rf_temp_up", (rv + 0.5) + "");
            node.set("rf_temp_down", (rv - 0.5) + "");
        }

        node.set("fw_fog", (avst[4] & 0x80) > 0 ? "1" : "0");
        node.set("bw_fog", (avst[4] & 0x40) > 0 ? "1" : "0");
        // Two bits per field, high to low: 0x9B (1001 1011) gives rf_fan 2, lf_fan 1, rf_hot 2,
        // lf_hot 3.
        node.set("rf_fan", ((avst[5] & 0xc0) >> 6) + "");
        node.set("lf_fan", ((avst[5] & 0x30) >> 4) + "");
        node.set("rf_hot", ((avst[5] & 0x0c) >> 2) + "");
        node.set("lf_hot", (avst[5] & 0x03) + "");

        // Codes below 0x1D are halved, e.g. 0x10 gives 8.0; 0x1D, 0x1E and codes above 0x1F give
        // "0".
        if (avst[6] == 0) {
            node.set("bb_temp", "LO");
        } else if (avst[6] == 0x1f) {
            node.set("bb_temp", "HI");
        } else if (avst[6] < 0x1d) {
            node.set("bb_temp", (avst[6] / 2.0f) + "");
        } else {
            node.set("bb_temp", "0");
        }

    }

    /**
     * Builds an icon name "<icon>_<devst>" from dicon and the report's devst, computing devst
     * first when missing. Empty, "0" or non-numeric dicon and values above 25 use icon 1, and
     * devst "9" is shown as "0". Example: dicon "30" and devst "2" give "1_2".
     */
    public static String getDevImg(TreeNode dev) {
        if (dev.get("lloc.devst").isEmpty()) {
            updateOnline(dev.node("lloc"));
        }

        String dicon = dev.get("dicon");
        String devst = dev.get("lloc.devst");

        if (dicon.isEmpty() || dicon.equals("0")) {
            dicon = "1";
        }
        int nicon = 1;
        try {
            nicon = Integer.parseInt(dicon);
        } catch (Exception ex) {
        }

        if (nicon > 25)
            nicon = 1;
        return nicon + "_" + (devst.equals("9") ? "0" : devst);
    }

    /**
     * Gray unless devst is 1 (green) or 2 (blue); those two become orange when IMap.lbsEnable
     * accepts the device.
     */
    public static String getVeclColor(TreeNode dev) {
        if (dev.get("lloc.devst").isEmpty()) {
            updateOnline(dev.node("lloc"));
        }
        int et = dev.getInt("lloc.devst");
        String color1 = "gray";
        switch (et) {
            case 1:
                color1 = "green";
                break;
            case 2:
                color1 = "blue";
                break;
        }

        if ((et == 1 || et == 2) && IMap.lbsEnable(dev))
            color1 = "orange";
        return color1;
    }


    /**
     * Decodes the hex "st" string of a report into lloc fields and then builds the state text.
     * Byte 3 carries ACC, charging, brake, air and door bits; byte 2 the key-trust bit; byte 1 the
     * GPS/GSM levels; byte 0 the trunk, big light, silent flags and an anti-theft nibble. An empty
     * "st" leaves lloc unchanged.
     */
    public static void parseTDStatus(TreeNode lloc) {

        char[] tdst = null;

        String st = lloc.get("st");
        if (st.isEmpty())
            return;
        tdst = Hex.decodeHex(st.toCharArray());

        // 车辆当前状态
        if ((tdst[3] & ACC_BIT) > 0) {// acc
            // When the app config sets an engine voltage threshold, the ACC bit counts only at or
            // above it. Example: threshold 13.0 and volt 125 (12.5 V) give eng and acc "0".
            // getStVolt also writes the voltst, voltlow and volt_lev fields.
            if (!UtilsApp.gsAppCfg().get("application.settings.device.eng.volt").isEmpty()) {
                // 与配置文件中的电压阈值比较
                float stvolt = getStVolt(lloc);
                if (stvolt >= UtilsApp.gsAppCfg().getFloat("application.settings.device.eng.volt")) {
                    lloc.set("eng", "1");
                    lloc.set("acc", "1");
                } else {
                    lloc.set("eng", "0");
                    lloc.set("acc", "0");
                }
            } else {
                lloc.set("eng", "1");
                lloc.set("acc", "1");
            }
        } else {
            lloc.set("eng", "0");
            lloc.set("acc", "0");
        }

        lloc.set("bat_charge", (tdst[3] & 0x80) > 0 ? "1" : "0");
        lloc.set("brkst", (tdst[3] & BRK_BIT) > 0 ? "1" : "0");
        lloc.set("airst", (tdst[3] & AIR_BIT) > 0 ? "1" : "0");
        lloc.set("dorst", (tdst[3] & DOR_BIT) > 0 ? "1" : "0");

        if ("00000".substring(0, 2).equals("CY")) {
            lloc.set("dor_lf", "1");
            lloc.set("dor_lb", "1");
            lloc.set("dor_rf", "1");
            lloc.set("dor_rb", "1");
        } else {
            // dor_lf follows the same DOR_BIT as dorst, so the two always match here.
            lloc.set("dor_lf", (tdst[3] & DOR_BIT) > 0 ? "1" : "0");
            lloc.set("dor_lb", (tdst[3] & TSL_DOR_LB) > 0 ? "1" : "0");
            lloc.set("dor_rf", (tdst[3] & TSL_DOR_RF) > 0 ? "1" : "0");
            lloc.set("dor_rb", (tdst[3] & TSL_DOR_RB) > 0 ? "1" : "0");
        }
        lloc.set("wnd_lf", "0");
        lloc.set("wnd_lb", "0");
        lloc.set("wnd_rf", "0");
        lloc.set("wnd_rb", "0");

        lloc.set("key_trust", (tdst[2] & 0x40) > 0 ? "1" : "0");

        // Each level is 1 to 4: the low bit adds 1, the high bit adds 2, plus 1; e.g. GP1 set and
        // GP2 clear give gpsst 2.
        int gpsst = (tdst[1] & GP1_BIT) > 0 ? 1 : 0, gsmst = (tdst[1] & GS1_BIT) > 0 ? 1 : 0;
        gpsst = gpsst + ((tdst[1] & GP2_BIT) > 0 ? 2 : 0) + 1;
        gsmst = gsmst + ((tdst[1] & GS2_BIT) > 0 ? 2 : 0) + 1;
        lloc.set("gpsst", gpsst + "");
        lloc.set("gsmst", gsmst + "");

        lloc.set("trunk", (tdst[0] & 0x01) > 0 ? "1" : "0"); //trunk
        lloc.set("lig_big", (tdst[0] & 0x02) > 0 ? "1" : "0"); // lig_big
        lloc.set("vcl_slient", (tdst[0] & 0x04) > 0 ? "1" : "0"); //slient
        // The anti-theft state is the high nibble, and only value 2 counts as locked. Example:
        // byte 0 = 0x23 gives trunk "1", lig_big "1", vcl_slient "0", anti 2, lockst "1".
        int nAnti = tdst[0] >> 4 & 0x0f;
        lloc.set("anti", nAnti + "");
        if (nAnti != 2) {
            lloc.set("lockst", "0");
            lloc.set("vcl_ant", "0");
        } else {
            lloc.set("lockst", "1");
            lloc.set("vcl_ant", "1");
        }
        if ("00000".substring(0, 2).equals("TD"))
            updateOnline(lloc);
        formatState(lloc);
    }

    /**
     * Decodes only reports of known devices that carry a vst string; anything else is left as it
     * is.
     */
    public static void parseStatus(TreeNode lloc) {
        TreeNode dev;

        dev = getDevice(lloc.get("tid"));

        if (dev != null) {
            if (!lloc.get("vst").isEmpty()) {
                parseVstStatus(lloc);
            }
        }

    }


    /**
     * Derives online flags and the devst code for a report of a known device. Codes: 5 expired, 4
     * info_alert set, 2 engine on, 1 online idle, 0 offline with elapsed time, 9 never reported. A
     * carst value can then replace devst, after which the Bluetooth state and voltage fields are
     * refreshed.
     */
    public static void updateOnline(TreeNode lloc) {
        TreeNode dev;
        long now = System.currentTimeMillis() / 1000;
        dev = getDevice(lloc.get("tid"));
        if (dev == null)
            return;
        String type = dev.get("dtype");

        lloc.set("fmvolt", getStVoltStr(lloc));
        lloc.set("fmtmp", getStTempStr(lloc));
        // OF-type devices are never GSM-online here, so with no other data they end as offline or
        // never-reported.
        if (type.startsWith("OF")) {
            lloc.set("gsmol", "0");
        } else if (getStGsmOnline(lloc) > 0) {
            lloc.set("gsmol", "1");
        } else {
            lloc.set("gsmol", "0");
            lloc.set("gsmst", "0");
        }

        if (getStGpsOnline(lloc) > 0) {
            lloc.set("gpsol", "1");
        } else {
            lloc.set("gpsol", "0");
        }

        // Online needs gsmol "1" and at least one report time; an expire_date in the past (and
        // above 0) outranks alerts, which outrank engine and idle.
        if (lloc.get("gsmol").equals("1") && (lloc.getLong("sdt") > 0 || lloc.getLong("tdt") > 0)) {
            if (dev != null && dev.getLong("expire_date") < now && dev.getLong("expire_date") > 0) {
                lloc.set("devst", "5");
            } else if (lloc.get("info_alert").equals("1")) {
                lloc.set("devst", "4");
            } else if (lloc.get("eng").equals("1")) {
                lloc.set("devst", "2");
                int speed = lloc.getInt("speed");
                if (speed > 0)
                    lloc.set("devst_info", lloc.get("speed") + Lang.get("lang.common.unit.hkm"));
            } else {
                lloc.set("devst", "1");
                lloc.set("devst_info", "");
            }
        } else if (lloc.getLong("sdt") > 0
                || lloc.getLong("tdt") > 0) {
            lloc.set("devst", "0");
            long sdt = lloc.getLong("sdt");
            if (sdt <= 0)
                sdt = lloc.getLong("tdt");
            // Elapsed text: 90 s gives "1" plus the minute unit, 7200 s gives "2" plus the hour
            // unit, and 730 days or more leaves devst_info as it was.
            long div = System.currentTimeMillis() / 1000 - sdt;
            if (div < 3600) {
                lloc.set("devst_info", div / 60 + Lang.get("lang.common.unit.minute"));
            } else if (div < 24 * 3600) {
                lloc.set("devst_info", div / 60 / 60 + Lang.get("lang.common.unit.houe"));
            } else {
                long days = div / 60 / 60 / 24;
                if (days < 730)
                    lloc.set("devst_info", days + Lang.get("lang.common.unit.day"));
            }

        } else {
            lloc.set("devst", "9");
            lloc.set("devst_info", "");
        }
        // carst values 1 to 5 replace devst with "asd1" to "asd5" unless the device is offline
        // ("0"); other values keep devst.
        if (!lloc.get("carst").isEmpty()) {
            String carst = lloc.get("carst");
            if (!lloc.get("devst").equals("0")) {
                if (carst.equals("1"))
                    lloc.set("devst", "asd1");
                else if (carst.equals("2"))
                    lloc.set("devst", "asd2");
                else if (carst.equals("3"))
                    lloc.set("devst", "asd3");
                else if (carst.equals("4"))
                    lloc.set("devst", "asd4");
                else if (carst.equals("5"))
                    lloc.set("devst", "asd5");
            }
        }

        // setBTSt works on the current device, not on this report.
        setBTSt(lloc);
        getStVolt(lloc);
    }

    /*
     * **************************************************
     * 设备状态解析
     * **************************************************
     */

    public static void parseVst(TreeNode lloc) {
        // Decodes the 8-byte vst status (at least 16 hex characters) into door, window, vehicle,
        // GPS/GSM and alarm fields, then writes a summary into "detl" from fixed text. Unlike
        // parseVstStatus it needs no device entry and skips TPMS, timers and the alarm summary.
        // Window status here looks at the low four bits of byte 1.
        char[] vcst;

        String vst = lloc.get("vst");
        if (vst.isEmpty() || vst.length() < 16)
            return;
        vcst = Hex.decodeHex(vst.toCharArray());

        // With the role flag "0", doors and windows map directly; any other value, including
        // empty, swaps left and right.
        String flag = DataHelper.getcfg("role.devrole.303623");
        if (flag.equals("0")) {
            lloc.set("dor_lf", (vcst[0] & TST_DOR_LF) > 0 ? "1" : "0");
            lloc.set("dor_lb", (vcst[0] & TST_DOR_LB) > 0 ? "1" : "0");
            lloc.set("dor_rf", (vcst[0] & TST_DOR_RF) > 0 ? "1" : "0");
            lloc.set("dor_rb", (vcst[0] & TST_DOR_RB) > 0 ? "1" : "0");

            lloc.set("trunk", (vcst[0] & TST_DOR_TRK) > 0 ? "1" : "0");
            lloc.set("dor_frn", (vcst[0] & TST_DOR_FRN) > 0 ? "1" : "0");
            lloc.set("lig_big", (vcst[0] & TST_LIG_BIG) > 0 ? "1" : "0");
            lloc.set("lig_sml", (vcst[0] & TST_LIG_SML) > 0 ? "1" : "0");
            if ((vcst[0] & 0x0f) > 0)
                lloc.set("dorst", "1");
            else
                lloc.set("dorst", "0");

            if ((vcst[1] & 0x0f) > 0)
                lloc.set("wndst", "1");
            else
                lloc.set("wndst", "0");
            lloc.set("wnd_lf", ((vcst[1] & TST_WND_LF) > 0) ? "1" : "0");
            lloc.set("wnd_lb", ((vcst[1] & TST_WND_LB) > 0) ? "1" : "0");
            lloc.set("wnd_rf", ((vcst[1] & TST_WND_RF) > 0) ? "1" : "0");
            lloc.set("wnd_rb", ((vcst[1] & TST_WND_RB) > 0) ? "1" : "0");
            lloc.set("wnd_top", ((vcst[1] & TST_WND_TOP) > 0) ? "1" : "0");
            lloc.set("on1", ((vcst[1] & TST_VCL_ON1) > 0) ? "1" : "0");

            lloc.set("key_in", ((vcst[1] & TST_KEY_IN) > 0) ? "1" : "0");
        } else {
            // Swapped layout: the TST_DOR_LF bit sets dor_rf, the TST_DOR_RF bit sets dor_lf, and
            // likewise for rear doors and windows.
            lloc.set("dor_rf", (vcst[0] & TST_DOR_LF) > 0 ? "1" : "0");
            lloc.set("dor_rb", (vcst[0] & TST_DOR_RB) > 0 ? "1" : "0");
            lloc.set("dor_lf", (vcst[0] & TST_DOR_RF) > 0 ? "1" : "0");
            lloc.set("dor_lb", (vcst[0] & TST_DOR_LB) > 0 ? "1" : "0");

            lloc.set("trunk", (vcst[0] & TST_DOR_TRK) > 0 ? "1" : "0");
            lloc.set("dor_frn", (vcst[0] & TST_DOR_FRN) > 0 ? "1" : "0");
            lloc.set("lig_big", (vcst[0] & TST_LIG_BIG) > 0 ? "1" : "0");
            lloc.set("lig_sml", (vcst[0] & TST_LIG_SML) > 0 ? "1" : "0");
            if ((vcst[0] & 0x0f) > 0)
                lloc.set("dorst", "1");
            else
                lloc.set("dorst", "0");

            if ((vcst[1] & 0x0f) > 0)
                lloc.set("wndst", "1");
            else
                lloc.set("wndst", "0");
            lloc.set("wnd_rf", ((vcst[1] & TST_WND_LF) > 0) ? "1" : "0");
            lloc.set("wnd_rb", ((vcst[1] & TST_WND_RB) > 0) ? "1" : "0");
            lloc.set("wnd_lf", ((vcst[1] & TST_WND_RF) > 0) ? "1" : "0");
            lloc.set("wnd_lb", ((vcst[1] & TST_WND_LB) > 0) ? "1" : "0");
            lloc.set("wnd_top", ((vcst[1] & TST_WND_TOP) > 0) ? "1" : "0");
            lloc.set("on1", ((vcst[1] & TST_VCL_ON1) > 0) ? "1" : "0");

            lloc.set("key_in", ((vcst[1] & TST_KEY_IN) > 0) ? "1" : "0");

        }

        // Byte 2 bit 0x01 feeds brk_han, oil and (in other layouts) TST_VCL_AUTOBOX alike, so
        // brk_han and oil always match.
        lloc.set("brk_han", ((vcst[2] & TST_BRK_HAN) > 0) ? "1" : "0");
        lloc.set("oil", ((vcst[2] & TST_VCL_OIL) > 0) ? "1" : "0");
        lloc.set("brk_fot", ((vcst[2] & TST_BRK_FOT) > 0) ? "1" : "0");

        // vehicle_slient
        lloc.set("vcl_slient", ((vcst[2] & TST_VCL_REMOTE_START) > 0) ? "1" : "0");
        lloc.set("vcl_air", ((vcst[2] & TST_VCL_AIR) > 0) ? "1" : "0");
        lloc.set("acc", ((vcst[2] & TST_VCL_ACC) > 0) ? "1" : "0");
//        是否锁车
        lloc.set("lockst", ((vcst[2] & TST_VCL_LOK) > 0) ? "1" : "0");
        lloc.set("vcl_rep", ((vcst[2] & TST_VCL_REP) > 0) ? "1" : "0");
        lloc.set("vcl_ant", ((vcst[2] & TST_VCL_ANT) > 0) ? "1" : "0");
        lloc.set("key_trust", ((vcst[2] & 0x80) > 0) ? "1" : "0");
        if ("00000".startsWith("AS") || "00000".startsWith("OFAS") || false) {
            int ncarst = 0;

            if ((vcst[2] & TST_VCL_ACC) > 0)
                ncarst += 1;
            if ((vcst[2] & TST_VCL_ENG) > 0)
                ncarst += 2;
            if ((vcst[2] & TST_VCL_LOK) > 0)
                ncarst += 4;
            lloc.set("carst", ncarst + "");
        }
        // The ENG bit, not ACC, decides "eng", with the same optional voltage threshold as
        // parseTDStatus.
        if ((vcst[2] & TST_VCL_ENG) > 0) {// acc
            if (!UtilsApp.gsAppCfg().get("application.settings.device.eng.volt").isEmpty()) {
                // 与配置文件中的电压阈值比较
                float stvolt = getStVolt(lloc);
                if (stvolt >= UtilsApp.gsAppCfg().getFloat("application.settings.device.eng.volt")) {
                    lloc.set("eng", "1");
                } else {
                    lloc.set("eng", "0");
                }
            } else {
                lloc.set("eng", "1");
            }
        } else {
            lloc.set("eng", "0");
        }
        // Air-conditioning cannot be on with the engine off, so the flag is cleared.
        if (lloc.get("vcl_air").equals("1") && lloc.get("eng").equals("0")) {
            lloc.set("vcl_air", "0");
        }

        // Runs after the engine check, so an 8-character tid starting with "600" reports air on
        // even with the engine off.
        if (lloc.get("tid").length() == 8 && lloc.get("tid").substring(0, 3).equals("600")) {//空调
            lloc.set("vcl_air", "1");
        }

        lloc.set("bat_charge", ((vcst[5] & 0x01) > 0) ? "1" : "0");
        lloc.set("bat_chg_0", ((vcst[5] & TST_CHARGE_0) > 0) ? "1" : "0");

        lloc.set("gps_loc", ((vcst[3] & TST_GPS_LOC) > 0) ? "1" : "0");
        lloc.set("gps_opn", ((vcst[3] & TST_GPS_OPN) > 0) ? "1" : "0");
        lloc.set("gps_cls", ((vcst[3] & TST_GPS_CLS) > 0) ? "1" : "0");
        // Example: byte 3 = 0x70 (SIG1 and SIG2 for GPS, SIG1 for GSM) gives gpsst 4 and gsmst 2.
        int gpsst = (vcst[3] & TST_GPS_SIG1) > 0 ? 1 : 0, gsmst = (vcst[3] & TST_GSM_SIG1) > 0 ? 1 : 0;
        gpsst = gpsst + ((vcst[3] & TST_GPS_SIG2) > 0 ? 2 : 0) + 1;
        gsmst = gsmst + ((vcst[3] & TST_GSM_SIG2) > 0 ? 2 : 0) + 1;
        lloc.set("gpsst", gpsst + "");
        lloc.set("gsmst", gsmst + "");
        //M72 外电
        lloc.set("alm_bat", ((vcst[4] & TST_ALM_BAT) > 0) ? "1" : "0");
        lloc.set("alm_tmps", ((vcst[4] & TST_ALM_TPMS) > 0) ? "1" : "0");


        lloc.set("alm_spd", ((vcst[4] & TST_ALM_SPD) > 0) ? "1" : "0");
        lloc.set("alm_volt", ((vcst[4] & TST_ALM_VOLT) > 0) ? "1" : "0");
        lloc.set("alm_vib", ((vcst[4] & TST_ALM_VIB) > 0) ? "1" : "0");
        lloc.set("alm_dor", ((vcst[4] & TST_ALM_DOR) > 0) ? "1" : "0");
        lloc.set("alm_acc", ((vcst[4] & TST_ALM_ACC) > 0) ? "1" : "0");
        lloc.set("alm_belt_m", ((vcst[4] & TST_ALM_BELT_M) > 0) ? "1" : "0");
        lloc.set("alm_bat", ((vcst[4] & TST_ALM_BAT) > 0) ? "1" : "0");
        lloc.set("alm_tmps", ((vcst[4] & TST_ALM_TPMS) > 0) ? "1" : "0");

        lloc.set("auto", ((vcst[6] & 0x01) > 0) ? "1" : "0");

        // The raw voltage arrives as "v"; renaming it first lets getStVoltStr below read "volt".
        lloc.rename("v", "volt");

        lloc.set("fmvolt", getStVoltStr(lloc));

        // The summary begins with the main-power state; the ACC, oil and lock parts are added
        // unless application.track.skip_devst is "1".
        String alms = "";
        if (lloc.get("alm_bat").equals("1"))
            alms = alms + "\u72b6\u6001:\u4e3b\u7535\u65ad\u5f00";
        else
            alms = alms + "\u72b6\u6001:\u4e3b\u7535\u8fde\u63a5";
        if (!UtilsApp.gsAppCfg().get("application.track.skip_devst").equals("1")) {

            if (lloc.get("eng").equals("1"))
                alms = alms + ",ACC\u5f00";
            else
                alms = alms + ",ACC\u5173";
            if (lloc.get("oil").equals("1"))
                alms = alms + ",\u6cb9\u8def\u65ad\u5f00";
            else
                alms = alms + ",\u6cb9\u8def\u6b63\u5e38";

            if (lloc.get("lockst").equals("1")) {
                alms = alms + ",\u8bbe\u9632";
            } else {
                alms = alms + ",\u64a4\u9632";
            }
        }
        lloc.set("detl", alms);
    }

    /**
     * Main decoder for a report's vst status. A missing or short vst only refreshes online state;
     * reports for unknown devices are ignored. Otherwise it sets power level and map position,
     * hands CY-type devices to parseVstStatusCy, and decodes OBD, TPMS and the status bytes. It
     * then builds timers, online and alarm fields, erases vst and stores air-conditioning data on
     * the device.
     */
    public static void parseVstStatus(TreeNode lloc) {
        String tid = "";
        char[] vcst = null;
        String type = "00000"; // 终端类型 IOT

        String vst = lloc.get("vst");
        if (vst.isEmpty() || vst.length() < 16) {
            updateOnline(lloc);
            return;
        }
        tid = lloc.get("tid");
        TreeNode dev = getDevice(tid);
        if (dev != null) {
            type = dev.get("dtype");
            // Types shorter than five characters are replaced so the substring checks below cannot
            // throw.
            if (type.length() < 5)
                type = "00000";

            // Runs before the CY branch, so every known device gets a power level.
            setPowerLev(lloc);// 电量显示,为等级区分

            String alms = "";

            // With LBS enabled, the LBS position is used when it is more than 180 s newer than the
            // GPS fix. Example: lbsdt 1300 and tdt 1000 give 300 > 180, so the map fields take
            // lbslat/lbslng.
            if (DataHelper.getcfg(dev, "config.devcfg.mod_LBS").equals("1")) {
                if (lloc.getLong("lbsdt") - lloc.getLong("tdt") > 180) {
                    lloc.set("llbs", "1");
                    lloc.set("mapdt",lloc.get("lbsdt"));
                    lloc.set("maplat",lloc.get("lbslat"));
                    lloc.set("maplng",lloc.get("lbslng"));
                } else {
                    lloc.set("llbs", "0");
                    lloc.set("mapdt",lloc.get("tdt"));
                    lloc.set("maplat",lloc.get("lat"));
                    lloc.set("maplng",lloc.get("lng"));
                }
            } else {
                lloc.set("llbs", "0");
                lloc.set("mapdt",lloc.get("tdt"));
                lloc.set("maplat",lloc.get("lat"));
                lloc.set("maplng",lloc.get("lng"));
            }

            // CY types, found at positions 0-2 or 2-4 (e.g. "CYxxx" or "OFCYx"), use their own
            // layout and return early, so vst is kept and the alarm summary is not built.
            if (type.substring(0, 2).equals("CY") || type.substring(2, 4).equals("CY")) {
                parseVstStatusCy(lloc);
                return;
            }

            if (lloc.get("start_timeout").isEmpty()) {
                lloc.set("start_timeout", "0");
            }

            // The engine fault flag needs both a positive fault count and at least one fault
            // entry.
            if (lloc.getInt("obd.fcount") > 0 && lloc.node("obd.fault").size() > 0) {
                lloc.set("obd.fengine", "1");
            } else {
                lloc.set("obd.fengine", "0");
            }

            // Four sensors of three bytes each (24 hex characters), in wheel order rb, lb, rf, lf,
            // each as pressure, voltage and temperature. 0xFF means no reading and leaves that
            // field as it was. Pressure and voltage use integer division, e.g. 0x23 (35) gives
            // "3"; temperature is the raw byte.
            if (lloc.getInt("tpms_num") == 4 && lloc.get("tpms_fld").length() == 24) {
                char[] tpms_fld = Hex.decodeHex(lloc.get("tpms_fld").toCharArray());
                if (tpms_fld[0] != 0xff)
                    lloc.set("tpms_rb_p", tpms_fld[0] / 10 + "");
                if (tpms_fld[1] != 0xff)
                    lloc.set("tpms_rb_v", tpms_fld[1] / 10 + "");
                if (tpms_fld[2] != 0xff)
                    lloc.set("tpms_rb_t", (int) tpms_fld[2] + "");
                if (tpms_fld[3] != 0xff)
                    lloc.set("tpms_lb_p", tpms_fld[3] / 10 + "");
                if (tpms_fld[4] != 0xff)
                    lloc.set("tpms_lb_v", tpms_fld[4] / 10 + "");
                if (tpms_fld[5] != 0xff)
                    lloc.set("tpms_lb_t", (int) tpms_fld[5] + "");
                if (tpms_fld[6] != 0xff)
                    lloc.set("tpms_rf_p", tpms_fld[6] / 10 + "");
                if (tpms_fld[7] != 0xff)
                    lloc.set("tpms_rf_v", tpms_fld[7] / 10 + "");
                if (tpms_fld[8] != 0xff)
                    lloc.set("tpms_rf_t", (int) tpms_fld[8] + "");
                if (tpms_fld[9] != 0xff)
                    lloc.set("tpms_lf_p", tpms_fld[9] / 10 + "");
                if (tpms_fld[10] != 0xff)
                    lloc.set("tpms_lf_v", tpms_fld[10] / 10 + "");
                if (tpms_fld[11] != 0xff)
                    lloc.set("tpms_lf_t", (int) tpms_fld[11] + "");
            }

            // The map, OBD and TPMS steps above do not depend on vst; the status bytes are decoded
            // from here on.
            vcst = Hex.decodeHex(vst.toCharArray());

            // Same left/right choice as parseVst; any value other than "0" swaps the sides.
            String flag = DataHelper.getcfg("role.devrole.303623");
            if (flag.equals("0")) {
                lloc.set("dor_lf", (vcst[0] & TST_DOR_LF) > 0 ? "1" : "0");
                lloc.set("dor_lb", (vcst[0] & TST_DOR_LB) > 0 ? "1" : "0");
                lloc.set("dor_rf", (vcst[0] & TST_DOR_RF) > 0 ? "1" : "0");
                lloc.set("dor_rb", (vcst[0] & TST_DOR_RB) > 0 ? "1" : "0");

                lloc.set("trunk", (vcst[0] & TST_DOR_TRK) > 0 ? "1" : "0");
                lloc.set("dor_frn", (vcst[0] & TST_DOR_FRN) > 0 ? "1" : "0");
                lloc.set("lig_big", (vcst[0] & TST_LIG_BIG) > 0 ? "1" : "0");
                lloc.set("lig_sml", (vcst[0] & TST_LIG_SML) > 0 ? "1" : "0");
                if ((vcst[0] & 0x0f) > 0)
                    lloc.set("dorst", "1");
                else
                    lloc.set("dorst", "0");

                // Window status tests five bits here, including the sunroof bit TST_WND_TOP.
                if ((vcst[1] & 0x1f) > 0)
                    lloc.set("wndst", "1");
                else
                    lloc.set("wndst", "0");
                lloc.set("wnd_lf", ((vcst[1] & TST_WND_LF) > 0) ? "1" : "0");
                lloc.set("wnd_lb", ((vcst[1] & TST_WND_LB) > 0) ? "1" : "0");
                lloc.set("wnd_rf", ((vcst[1] & TST_WND_RF) > 0) ? "1" : "0");
                lloc.set("wnd_rb", ((vcst[1] & TST_WND_RB) > 0) ? "1" : "0");
                lloc.set("wnd_top", ((vcst[1] & TST_WND_TOP) > 0) ? "1" : "0");
                lloc.set("on1", ((vcst[1] & TST_VCL_ON1) > 0) ? "1" : "0");

                lloc.set("key_in", ((vcst[1] & TST_KEY_IN) > 0) ? "1" : "0");
            } else {
                lloc.set("dor_rf", (vcst[0] & TST_DOR_LF) > 0 ? "1" : "0");
                lloc.set("dor_rb", (vcst[0] & TST_DOR_RB) > 0 ? "1" : "0");
                lloc.set("dor_lf", (vcst[0] & TST_DOR_RF) > 0 ? "1" : "0");
                lloc.set("dor_lb", (vcst[0] & TST_DOR_LB) > 0 ? "1" : "0");

                lloc.set("trunk", (vcst[0] & TST_DOR_TRK) > 0 ? "1" : "0");
                lloc.set("dor_frn", (vcst[0] & TST_DOR_FRN) > 0 ? "1" : "0");
                lloc.set("lig_big", (vcst[0] & TST_LIG_BIG) > 0 ? "1" : "0");
                lloc.set("lig_sml", (vcst[0] & TST_LIG_SML) > 0 ? "1" : "0");
                if ((vcst[0] & 0x0f) > 0)
                    lloc.set("dorst", "1");
                else
                    lloc.set("dorst", "0");

                if ((vcst[1] & 0x1f) > 0)
                    lloc.set("wndst", "1");
                else
                    lloc.set("wndst", "0");
                lloc.set("wnd_rf", ((vcst[1] & TST_WND_LF) > 0) ? "1" : "0");
                lloc.set("wnd_rb", ((vcst[1] & TST_WND_RB) > 0) ? "1" : "0");
                lloc.set("wnd_lf", ((vcst[1] & TST_WND_RF) > 0) ? "1" : "0");
                lloc.set("wnd_lb", ((vcst[1] & TST_WND_LB) > 0) ? "1" : "0");
                lloc.set("wnd_top", ((vcst[1] & TST_WND_TOP) > 0) ? "1" : "0");
                lloc.set("on1", ((vcst[1] & TST_VCL_ON1) > 0) ? "1" : "0");

                lloc.set("key_in", ((vcst[1] & TST_KEY_IN) > 0) ? "1" : "0");
            }

            // Byte 2 bit 0x01 feeds both brk_han and oil, so the two always match.
            lloc.set("brk_han", ((vcst[2] & TST_BRK_HAN) > 0) ? "1" : "0");
            lloc.set("oil", ((vcst[2] & TST_VCL_OIL) > 0) ? "1" : "0");
            lloc.set("brk_fot", ((vcst[2] & TST_BRK_FOT) > 0) ? "1" : "0");
            lloc.set("vcl_slient", ((vcst[2] & TST_SLIENT) > 0) ? "1" : "0");
            lloc.set("vcl_air", ((vcst[2] & TST_VCL_AIR) > 0) ? "1" : "0");
            lloc.set("acc", ((vcst[2] & TST_VCL_ACC) > 0) ? "1" : "0");
            lloc.set("lockst", ((vcst[2] & TST_VCL_LOK) > 0) ? "1" : "0");
            lloc.set("vcl_rep", ((vcst[2] & TST_VCL_REP) > 0) ? "1" : "0");
            lloc.set("vcl_ant", ((vcst[2] & TST_VCL_ANT) > 0) ? "1" : "0");
            lloc.set("key_trust", ((vcst[2] & 0x80) > 0) ? "1" : "0");

            // Engine state uses the optional voltage threshold; e.g. a threshold of 12.0 and volt
            // 118 (11.8 V) give eng "0" even with the ENG bit set.
            if ((vcst[2] & TST_VCL_ENG) > 0) {// acc
                if (!UtilsApp.gsAppCfg().get("application.settings.device.eng.volt").isEmpty()) {
                    // 与配置文件中的电压阈值比较
                    float stvolt = getStVolt(lloc);
                    if (stvolt >= UtilsApp.gsAppCfg().getFloat("application.settings.device.eng.volt")) {
                        lloc.set("eng", "1");
                    } else {
                        lloc.set("eng", "0");
                    }
                } else {
                    lloc.set("eng", "1");
                }
            } else {
                lloc.set("eng", "0");
            }

            if (lloc.get("vcl_air").equals("1") && lloc.get("eng").equals("0")) {
                lloc.set("vcl_air", "0");
            }

            if (lloc.get("tid").length() == 8 && lloc.get("tid").substring(0, 3).equals("600")) {//空调
                lloc.set("vcl_air", "1");
            }

            // update moddev privacy
            String privacy = DataHelper.getcfg(dev, "config.devcfg.privacy");
            // The device's privacy flag is refreshed from its config on every decoded report, and
            // the device counters read it.
            dev.set("privacy", privacy);

            // Charge bits sit in byte 5: 0x01 sets bat_charge and 0x02 (TST_CHARGE_0) sets
            // bat_chg_0.
            lloc.set("bat_charge", ((vcst[5] & 0x01) > 0) ? "1" : "0");
            lloc.set("bat_chg_0", ((vcst[5] & TST_CHARGE_0) > 0) ? "1" : "0");

            lloc.set("gps_loc", ((vcst[3] & TST_GPS_LOC) > 0) ? "1" : "0");
            lloc.set("gps_opn", ((vcst[3] & TST_GPS_OPN) > 0) ? "1" : "0");
            lloc.set("gps_cls", ((vcst[3] & TST_GPS_CLS) > 0) ? "1" : "0");
            int gpsst = (vcst[3] & TST_GPS_SIG1) > 0 ? 1 : 0, gsmst = (vcst[3] & TST_GSM_SIG1) > 0 ? 1 : 0;
            gpsst = gpsst + ((vcst[3] & TST_GPS_SIG2) > 0 ? 2 : 0) + 1;
            gsmst = gsmst + ((vcst[3] & TST_GSM_SIG2) > 0 ? 2 : 0) + 1;
            lloc.set("gpsst", gpsst + "");
            lloc.set("gsmst", gsmst + "");

            //M72 外电
            lloc.set("alm_bat", ((vcst[4] & TST_ALM_BAT) > 0) ? "1" : "0");
            lloc.set("alm_tmps", ((vcst[4] & TST_ALM_TPMS) > 0) ? "1" : "0");


            lloc.set("alm_spd", ((vcst[4] & TST_ALM_SPD) > 0) ? "1" : "0");
            lloc.set("alm_volt", ((vcst[4] & TST_ALM_VOLT) > 0) ? "1" : "0");
            lloc.set("alm_vib", ((vcst[4] & TST_ALM_VIB) > 0) ? "1" : "0");
            lloc.set("alm_dor", ((vcst[4] & TST_ALM_DOR) > 0) ? "1" : "0");
            lloc.set("alm_acc", ((vcst[4] & TST_ALM_ACC) > 0) ? "1" : "0");
            lloc.set("alm_belt_m", ((vcst[4] & TST_ALM_BELT_M) > 0) ? "1" : "0");

            lloc.set("alm_bat", ((vcst[4] & TST_ALM_BAT) > 0) ? "1" : "0");
            lloc.set("alm_tmps", ((vcst[4] & TST_ALM_TPMS) > 0) ? "1" : "0");


            // Byte 6 bit 0x01 is read as the "auto" flag; the whole byte also drives has_alert
            // below.
            lloc.set("auto", ((vcst[6] & 0x01) > 0) ? "1" : "0");

            // 未处理警告信息
            if ((vcst[6] & 0xff) > 0)
                dev.set("has_alert", "1");
            else {
                // Any set bit in byte 6 marks pending alerts; with none, both alert flags on the
                // device are reset.
                dev.set("has_alert", "0");
                dev.set("info_alert", "0");
            }
            // Runs before updateOnline below, so the state text sees gsmol as it stood before this
            // report.
            formatState(lloc);

            // The repair tip appears only when a screen is on top and application.alert.vcl_rep is
            // not "0".
            if (ConfigActivity.topActivity() != null) {
                if (lloc.get("vcl_rep").equals("1") && !UtilsApp.gsAppCfg().get("application.alert.vcl_rep").equals("0"))
                    ConfigActivity.topActivity().showTips(Lang.get("lang.device.tooltip.repair"), null, 3000);

            }

            // Seconds, matching rdt and idt in the timer strings below.
            long now = System.currentTimeMillis() / 1000;
            // Timers show minutes:seconds since rdt (engine on) or idt (idle). Example: 125 s
            // gives "02:05"; 6000 s gives "100:00". A timer whose start is 0 shows "00:00".
            if (lloc.get("gsmol").equals("1")) {
                if (lloc.get("eng").equals("1")) {
                    if (lloc.getInt("rdt") > 0)
                        lloc.set("runtime", String.format("%02d:%02d", (int) (now - lloc.getInt("rdt")) / 60, (int) (now - lloc.getInt("rdt")) % 60));
                    else
                        lloc.set("runtime", "00:00");
                    lloc.set("idletime", "00:00");
                } else {
                    if (lloc.getInt("idt") > 0)
                        lloc.set("idletime", String.format("%02d:%02d", (int) (now - lloc.getInt("idt")) / 60, (int) (now - lloc.getInt("idt")) % 60));
                    else
                        lloc.set("idletime", "00:00");
                    lloc.set("runtime", "00:00");
                }
            } else {
                // Offline OF-type devices keep their previous timers and GSM level.
                if (!type.startsWith("OF")) {
                    lloc.set("idletime", "00:00");
                    lloc.set("runtime", "00:00");
                    lloc.set("gsmst", "0");
                }
            }

            // Online flags and devst are recomputed after the timers, which read gsmol as it stood
            // before this call.
            updateOnline(lloc);

            TreeNode cur = curdev();
            // Counts as online when GSM is up or the current device (not necessarily this report's
            // device) has a valid Bluetooth link.
            if (lloc.get("gsmol").equals("1") || cur.get("btol").equals("1")) {
                lloc.set("stol", "1");
            } else {
                lloc.set("stol", "0");
            }
            // Each matching condition appends a fixed label with a leading comma, and almfld keeps
            // the last match. The checks run trunk, engine, window, lock, door, so an open door
            // wins when several apply.
            if (lloc.get("trunk").equals("1")) {
                alms += ",尾箱开";
                lloc.set("almfld", "trunkst");
            }

            if (lloc.get("eng").equals("1")) {
                alms += ",车辆启动";
                lloc.set("almfld", "engst");
            }
            if (lloc.get("wndst").equals("1")) {
                alms += ",车窗开";
                lloc.set("almfld", "wndst");
            }
            if (lloc.get("lockst").equals("0")) {
                alms += ",撤防";
                lloc.set("almfld", "lockst");
            }
            if (lloc.get("dorst").equals("1")) {
                alms += ",车门开";
                lloc.set("almfld", "dorst");
            }
            // With no condition met a fixed text is used and stalm is "0"; otherwise the text
            // keeps its leading comma.
            if (alms.isEmpty()) {
                lloc.set("stalm", "0");
                alms = "车辆已锁";
            } else {
                lloc.set("stalm", "1");
            }
            lloc.set("detl", alms);

            // vst is erased, so decoding the same lloc again without a new vst takes the short
            // path and only updates online state.
            lloc.erase("vst");
            // The report's "aircond" string is expanded into the device's own aircond node, not
            // into lloc.
            StructAircond aircond = new StructAircond();
            aircond.explode(lloc.get("aircond"), dev.node("aircond"));//空调信息保存
        }
    }

    /**
     * Rounds power up to the next ten: 45 gives 50, 90 gives 90, 91 gives 100, and 0 or below
     * gives 0.
     */
    public static void setPowerLev(TreeNode lloc) {
        int power = lloc.getInt("power");

        if (power > 90) {
            lloc.set("power_lev", "100");
        } else if (power > 80) {
            lloc.set("power_lev", "90");
        } else if (power > 70) {
            lloc.set("power_lev", "80");
        } else if (power > 60) {
            lloc.set("power_lev", "70");
        } else if (power > 50) {
            lloc.set("power_lev", "60");
        } else if (power > 40) {
            lloc.set("power_lev", "50");
        } else if (power > 30) {
            lloc.set("power_lev", "40");
        } else if (power > 20) {
            lloc.set("power_lev", "30");
        } else if (power > 10) {
            lloc.set("power_lev", "20");
        } else if (power > 0) {
            lloc.set("power_lev", "10");
        } else {
            lloc.set("power_lev", "0");
        }

    }

    /**
     * Builds the display line in "state" from Lang strings. Online with engine on shows run time
     * (sdt - rdt), online idle shows idle time (sdt - idt), and offline shows time since sdt or a
     * fixed label. Lock and door labels are added, and the GSM level unless gsmst is "0". Example:
     * lockst "1" and dorst "0" look up lang.device.dict.devst.lock1 and
     * lang.device.dict.devst.dor0.
     */
    public static void formatState(TreeNode lloc) {
        String state = "";
        long now = System.currentTimeMillis() / 1000;
        if (lloc.get("gsmol").equals("1")) {
            if (lloc.get("eng").equals("1")) {
                if (lloc.getInt("rdt") > 0)
                    state = "(" + Lang.get("lang.device.dict.devst.eng2") + FormatterTripTime.format(lloc.getLong("sdt") - lloc.getLong("rdt")) + ")";
                else
                    state = "(" + Lang.get("lang.device.dict.devst.eng4") + ")";
            } else {
                if (lloc.getInt("idt") > 0) {
                    state = "(" + Lang.get("lang.device.dict.devst.eng1");
                    state += FormatterTripTime.format(lloc.getLong("sdt") - lloc.getLong("idt")) + ")";
                } else
                    state = "" + Lang.get("lang.device.dict.devst.eng1");
            }
        } else {
            // Elapsed text is shown only when sdt is in the past and above 100000000; otherwise
            // the eng5 label is used.
            if (now - lloc.getLong("sdt") > 0 && lloc.getLong("sdt") > 100000000) {
                state = "(" + Lang.get("lang.device.dict.devst.eng0");
                state += FormatterTripTime.format(now - lloc.getLong("sdt"));
                state += ")";
            } else
                state = "" + Lang.get("lang.device.dict.devst.eng5");
        }
        state += " " + Lang.get("lang.device.dict.devst.lock" + lloc.get("lockst"));
        state += " " + Lang.get("lang.device.dict.devst.dor" + lloc.get("dorst"));

        if (!lloc.get("gsmst").equals("0")) {
            state += " " + Lang.get("lang.device.dict.devst.gsmst" + lloc.get("gsmst"));
        }
        lloc.set("state", state);
    }

    /**
     * Decodes vst for CY-type devices with their own layout. Doors use byte 0 bits 0x01 lf, 0x02
     * lb, 0x04 rf and 0x08 rb; the lock bit is inverted (set means unlocked); tail lights come
     * from byte 1. An all-zero string returns after decoding without writing any field.
     */
    public static void parseVstStatusCy(TreeNode lloc) {
        char[] vcst = null;
        String vst = lloc.get("vst");
        int gpsst;
        int gsmst;
        if (vst.isEmpty() || vst.length() < 16)
            return;
        vcst = Hex.decodeHex(vst.toCharArray());
        // Checked after decoding but before any write, so an all-zero status leaves the previous
        // fields in place.
        if (vst.equals("0000000000000000"))
            return;

        lloc.set("dor_rb", ((vcst[0] & 0x08) > 0) ? "1" : "0");  //后右
        lloc.set("dor_lb", ((vcst[0] & 0x02) > 0) ? "1" : "0"); //后左
        lloc.set("dor_rf", ((vcst[0] & 0x04) > 0) ? "1" : "0"); //前右
        lloc.set("dor_lf", ((vcst[0] & 0x01) > 0) ? "1" : "0"); //前左

        lloc.set("trunk", ((vcst[0] & TST_DOR_TRK) > 0) ? "1" : "0");
        lloc.set("dor_frn", ((vcst[0] & TST_DOR_FRN) > 0) ? "1" : "0");
        lloc.set("lig_big", ((vcst[0] & TST_LIG_BIG) > 0) ? "1" : "0");
        lloc.set("lig_sml", ((vcst[0] & TST_LIG_SML) > 0) ? "1" : "0");

        if ((vcst[0] & 0x0f) > 0)
            lloc.set("dorst", "1");
        else
            lloc.set("dorst", "0");

        if ((vcst[1] & 0x1f) > 0)
            lloc.set("wndst", "1");
        else
            lloc.set("wndst", "0");
        lloc.set("wnd_rb", ((vcst[1] & 0x08) > 0) ? "1" : "0");
        lloc.set("wnd_lb", ((vcst[1] & 0x02) > 0) ? "1" : "0");
        lloc.set("wnd_rf", ((vcst[1] & 0x04) > 0) ? "1" : "0");
        lloc.set("wnd_lf", ((vcst[1] & 0x01) > 0) ? "1" : "0");
        lloc.set("wnd_top", ((vcst[1] & TST_WND_TOP) > 0) ? "1" : "0");
        //车灯状态 lig_tlr  1:左车灯 2：右车灯
        lloc.set("lig_trl", ((vcst[1] & TST_LIG_TRL) > 0) ? "1" : "0");
        lloc.set("lig_trr", ((vcst[1] & TST_LIG_TRR) > 0) ? "1" : "0");


        lloc.set("brk_han", ((vcst[2] & 0x01) > 0) ? "1" : "0");
        lloc.set("brk_fot", ((vcst[2] & 0x02) > 0) ? "1" : "0");


        lloc.set("vcl_air", ((vcst[2] & TST_VCL_AIR) > 0) ? "1" : "0");
        lloc.set("acc", ((vcst[2] & TST_VCL_ACC) > 0) ? "1" : "0");
        lloc.set("eng", ((vcst[2] & TST_VCL_ENG) > 0) ? "1" : "0");
        // Inverted compared with the other decoders: a set LOK bit gives lockst "0".
        lloc.set("lockst", ((vcst[2] & TST_VCL_LOK) > 0) ? "0" : "1");
        lloc.set("vcl_rep", ((vcst[2] & TST_VCL_REP) > 0) ? "1" : "0");

        if (lloc.get("vcl_air").equals("1") && lloc.get("eng").equals("0")) {
            lloc.set("vcl_air", "0");
        }
        Log.i("lzhvst", lloc.get("tid") + vst + "eng : " + (((vcst[2] & TST_VCL_ENG) > 0) ? "1" : "0"));

        lloc.set("gps_loc", ((vcst[3] & 0x02) > 0) ? "1" : "0");
        lloc.set("gps_opn", ((vcst[3] & 0x04) > 0) ? "1" : "0");
        lloc.set("gps_cls", ((vcst[3] & 0x08) > 0) ? "1" : "0");
        // GPS level: 0x10 gives 3, else 0x20 gives 2, else 1. GSM level: 0x40 adds 2 and 0x80 adds
        // 1, plus 1; e.g. byte 3 = 0xD0 gives gpsst 3 and gsmst 4.
        gpsst = ((vcst[3] & 0x10) > 0) ? 2 : ((vcst[3] & 0x20) > 0) ? 1 : 0;
        gpsst++;
        gsmst = ((vcst[3] & 0x40) > 0) ? 2 : 0;
        gsmst += ((vcst[3] & 0x80) > 0) ? 1 : 0;
        gsmst++;
        lloc.set("gpsst", gpsst + "");
        lloc.set("gsmst", gsmst + "");

        lloc.set("alm_spd", ((vcst[4] & 0x01) > 0) ? "1" : "0");
        lloc.set("alm_volt", ((vcst[4] & 0x02) > 0) ? "1" : "0");
        lloc.set("alm_vib", ((vcst[4] & 0x04) > 0) ? "1" : "0");
        lloc.set("alm_dor", ((vcst[4] & 0x08) > 0) ? "1" : "0");
        lloc.set("alm_acc", ((vcst[4] & 0x10) > 0) ? "1" : "0");
        lloc.set("alm_bat", ((vcst[4] & 0x40) > 0) ? "1" : "0");
        lloc.set("alm_tmps", ((vcst[4] & 0x80) > 0) ? "1" : "0");

        lloc.set("bat_charge", ((vcst[5] & 0x01) > 0) ? "1" : "0");
        lloc.set("bat_chg_0", ((vcst[5] & 0x02) > 0) ? "1" : "0");

        // Here the repair tip shows whenever vcl_rep is "1"; the app setting checked in
        // parseVstStatus is not consulted.
        if (ConfigActivity.topActivity() != null) {
            if (lloc.get("vcl_rep").equals("1"))
                ConfigActivity.topActivity().showTips(Lang.get("lang.device.tooltip.repair"), null, 3000);

        }
        updateOnline(lloc);
    }

    /*
     * **************************************************
     * 更新蓝牙状态
     * **************************************************
     */
    public static void updateBtSt() {
        // Refreshes the current device's Bluetooth fields and tells listeners with mode 0; without
        // a current device nothing happens.
        TreeNode dev = curdev();
        if (dev == null) {
            return;
        }
        dev.node("lloc");

        setBTSt(dev);
        sendUpdate(0, null);

    }

    /**
     * Sets btol on the current device from the live connection: "1" connected with a valid BLE
     * session, "2" connected without one, "0" not connected. The node passed in is not used. btsdt
     * gets the current milliseconds only when btol changes.
     */
    public static void setBTSt(TreeNode lloc) {
        TreeNode dev;
        String lastbtst;

        dev = curdev();
        // A state forced through setBTSt(String) sets btol_exp, and from then on automatic updates
        // are skipped.
        if (dev == null || dev.get("btol_exp").equals("1"))    // 调试模式关闭状态变化
            return;
        lastbtst = dev.get("btol");
        // btsup is worked out once, from whether a BLE config exists, and kept afterwards.
        if (dev.get("btsup").isEmpty()) {
            if (BluetoothControl.bleCfg() == null)
                dev.set("btsup", "0");
            else
                dev.set("btsup", "1");
        }

        if (BluetoothControl.isConnected()) {
            if (BLESend.isValid())
                dev.set("btol", "1");
            else
                dev.set("btol", "2");
        }
        else
            dev.set("btol", "0");

        if (!lastbtst.equals(dev.get("btol")))
            dev.set("btsdt",System.currentTimeMillis() +"");
    }

    /**
     * Forces btol to the given value and sets btol_exp, which stops setBTSt(TreeNode) from
     * changing it afterwards; listeners get mode 0.
     */
    public static void setBTSt(String state) {
        TreeNode dev;
        String lastbtst;

        dev = curdev();
        if (dev == null)
            return;
        lastbtst = dev.get("btol");
        if (dev.get("btsup").isEmpty()) {
            if (BluetoothControl.bleCfg() == null)
                dev.set("btsup", "0");
            else
                dev.set("btsup", "1");
        }

        dev.set("btol", state);
        dev.set("btol_exp", "1");

        if (!lastbtst.equals(dev.get("btol")))
            dev.set("btsdt",System.currentTimeMillis() +"");
        sendUpdate(0, null);
    }

    /**
     * Settings read through DataHelper.getcfg fall back to the given default when unset; e.g. an
     * unset virbate counts as on.
     */
    public static int virbate() {
        String key1 = DataHelper.getcfg("config.setting.virbate", "1");
        return key1.equals("1") ? 1 : 0;
    }

    /**
     * pushNoify, pushSound and alert read the local config tree directly, with no default beyond
     * what getInt returns.
     */
    public static int pushNoify() {
        return UtilsApp.getCfg().getInt("pushnotify");
    }

    public static int pushSound() {
        return UtilsApp.getCfg().getInt("pushsound");
    }

    public static int oprConfirm() {
        String cmode = DataHelper.getcfg("config.setting.oprconfirm", "1");
        return cmode.equals("1") ? 1 : 0;
    }

    public static int alert() {
        return UtilsApp.getCfg().getInt("alert");
    }

    public static int sound() {
        String cmode = DataHelper.getcfg("config.setting.sound", "1");
        return cmode.equals("1") ? 1 : 0;
    }

    public static boolean btpke() {
        String key1 = DataHelper.getcfg("config.setting.btpke", "0");
        return key1.equals("1");
    }

    public static boolean btShake() {
        String key1 = DataHelper.getcfg("config.setting.bleshake", "0");
        return key1.equals("1");
    }


    public static boolean bleEnable() {
        String key1 = DataHelper.getcfg("config.setting.btble", "1");
        return key1.equals("1");
    }

    public static boolean bleBgForce() {
        String key1 = DataHelper.getcfg("config.setting.blebgforce", "0");
        return key1.equals("1");
    }


    /**
     * PKE and shake count only while BLE itself is enabled.
     */
    public static boolean isBlePke() {
        return btpke() && bleEnable();
    }

    public static boolean isShake() {
        return btShake() && bleEnable();
    }


    public static boolean btConnVirbate() {
        String key1 = DataHelper.getcfg("config.setting.btvirbate", "1");
        return key1.equals("1");
    }

    /**
     * Returns the "app_cfg" marker that init() sets to "1"; runtime() may reload the runtime
     * first.
     */
    public static String getAppSetting() {
        return runtime().get("app_cfg");
    }

    public static void setAppSetting(String cfgjson) {
    }

    public static String getMapType() {
        return MapUtils.maptype();
    }

    /**
     * Bluetooth BLE counts as supported when a BLE config exists or the app runs in BLE mode.
     */
    public static boolean supportBtBle() {
        return BluetoothControl.bleCfg() != null
                || bleMode();
    }

    /**
     * Empty when no BLE config exists; otherwise the configured iBeacon layout string.
     */
    public static String ibeaconLayout() {
        TreeNode bleCfg = BluetoothControl.bleCfg();
        if (bleCfg == null)
            return "";
        return bleCfg.get("ibeacon.layer");
    }

    public static boolean bleForeground() {
        return UtilsApp.gsAppCfg().getInt("application.btble.foreground") > 0;
    }

    /**
     * Empty unless the runtime has a "push" node.
     */
    public static String getPushId() {
        String pid = "";
        if (UtilsApp.gsRuntime().has("push"))
            pid = UtilsApp.gsRuntime().get("push.pushid");
        return pid;
    }

    public static TreeNode getPushInfo() {
        return UtilsApp.gsRuntime().node("push");
    }

    /**
     * The old push node is emptied first, so keys missing from push are not kept.
     */
    public static void setPushInfo(TreeNode push) {
        TreeNode push0;
        push0 = UtilsApp.gsRuntime().node("push");
        push0.clear();
        push0.copy(push);
    }

    public static String getPushReg() {
        String reg = "";
        reg = UtilsApp.gsRuntime().get("push.userid");
        return reg;
    }

    /**
     * Records which user the push registration belongs to.
     */
    public static void setPushReg() {
        UtilsApp.gsRuntime().set("push.userid", uid());
    }

    /**
     * -1 without uid or ssk (and the marker is reset to 0); 1 when the marker is 1. Otherwise the
     * marker is read as a timestamp that counts for five minutes. Example: marker 0 or -1 gives
     * now - marker > 300000, so 0.
     */
    public static int login() {
        if (uid().isEmpty() || ssk().isEmpty()) {
            gsLogin = 0;
            return -1;
        }
        if (gsLogin == 1)
            return 1;
        if (System.currentTimeMillis() - UtilsField.gsLogin > 5 * 60 * 1000)
            return 0;
        return 1;
    }

    public static boolean background() {
        return MyApplication.isBackground();
    }

    /**
     * Swaps the confirm buttons when application.sys.confirm_swap is "1".
     */
    public static boolean buttonSwap() {
        return UtilsApp.gsAppCfg().get("application.sys.confirm_swap").equals("1");
    }

    /**
     * A positive value makes bleMode and bleCtrl return true.
     */
    public static void setBtOffline(int isoffline) {
        gsBtOff = isoffline;
        Log.e("zwm lzh", "set ofl " + isoffline);
    }

    /**
     * True when Bluetooth offline is forced, when the runtime sets ofble "1", or when the app
     * config disables login. In the no-login mode, a missing uid is filled by installing
     * application.enum as the runtime through setRuntime, which also persists it.
     */
    public static boolean bleMode() {
        TreeNode cfg = UtilsApp.gsAppCfg();
        if (UtilsField.gsBtOff > 0) {
            return true;
        }

        if (UtilsApp.gsRuntime().get("ofble").equals("1")) {
            return true;
        }
        // App data must be loaded before the login setting and uid are read below.
        UtilsApp.checkAppStatus();
        if (cfg.get("application.sys.login").equals("0")) {
            if (uid().isEmpty())
                UtilsField.setRuntime(UtilsApp.gsAppCfg().node("application.enum"));
            return true;
        }
        return false;
    }

    /**
     * Bluetooth control is used when forced offline or when the stored device's type starts with
     * "OF" or "AT".
     */
    public static boolean bleCtrl() {
        if (UtilsField.gsBtOff > 0) {
            return true;
        }
        TreeNode dev = UtilsField.getDevice(UtilsField.tid());
        if (dev != null) {
            String type = UtilsField.getDevType(dev);
            if (type.startsWith("OF") || type.startsWith("AT")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Any value of 0 or below marks a failed login (-1).
     */
    public static void setLogin(int login) {
        if (login > 0) {
            gsLogin = 1;
            // 登陆标识2
            UtilsApp.gsRuntime().set("runtime.login", "1");
        } else {
            gsLogin = -1;
        }
    }

    /**
     * Positive marks logged in and negative marks failed. Zero refreshes: while login() reports
     * logged in, the marker becomes the current time, which starts a five-minute window; otherwise
     * it becomes -1.
     */
    public static void setLogin2(int login) {
        if (login > 0) {
            gsLogin = 1;
            // 登陆标识2
            UtilsApp.gsRuntime().set("runtime.login", "1");
        } else if (login < 0) {
            gsLogin = -1;
        } else {
            if (login() > 0) {
                gsLogin = System.currentTimeMillis();
                // 登陆标识2
                UtilsApp.gsRuntime().set("runtime.login", gsLogin + "");
            } else {
                gsLogin = -1;
            }
        }
    }

    /**
     * Returns the counter before incrementing it, cast to int, and resets the counter once it
     * passes 999999.
     */
    public static int sequence(int chg) {
        long ll;

        ll = gsTxnSequence++;
        int ret = (int) ll;
        if (gsTxnSequence > 999999)
            gsTxnSequence = (long) (Math.random() % 10000);
        return ret;
    }

    /**
     * Serial string of uid, the current time in "ymdhis" form and the counter padded to at least
     * four digits. Example: uid "u1" and counter 7 give "u1" + time + "0007"; counter 123456 gives
     * "123456" unpadded.
     */
    public static String ssn() {

        String time = DateTime.format(System.currentTimeMillis(), "ymdhis", 0);
        long ll = gsTxnSequence++;
        String ret = String.format("%s%s%04d", uid(), time, ll);
        if (gsTxnSequence > 999999)
            gsTxnSequence = (long) (Math.random() % 10000);
        return ret;
    }

    /**
     * SpUtil's stored login value comes first, with the runtime field as fallback; uid, iid,
     * lname, lphone and roleid below work the same way.
     */
    public static String ssk() {
        return SpUtil.getInstance().getLogin("ssk", UtilsApp.gsRuntime().get("ssk"));
    }

    public static String uid() {
        return SpUtil.getInstance().getLogin("uid", UtilsApp.gsRuntime().get("uid"));
    }

    public static String iid() {
        return SpUtil.getInstance().getLogin("iid", UtilsApp.gsRuntime().get("iid"));
    }

    public static String lname() {
        return SpUtil.getInstance().getLogin("lname", UtilsApp.gsRuntime().get("lname"));
    }

    public static String lphone() {
        return SpUtil.getInstance().getLogin("lphone", UtilsApp.gsRuntime().get("lphone"));
    }

    public static String roleid() {
        return SpUtil.getInstance().getLogin("roleid", UtilsApp.gsRuntime().get("roleid"));
    }

    /**
     * Uses runtime(), which may reload stored data; uname when present, else lname.
     */
    public static String uname() {
        TreeNode runtime = runtime();
        if (runtime.has("uname"))
            return runtime.get("uname");
        else
            return runtime.get("lname");
    }

    /**
     * Read from UtilsVar, not from the login data.
     */
    public static String bphone() {
        return UtilsVar.getString("lphone");
    }

    /**
     * Falls back to the stored tid when no tname is set.
     */
    public static String tname() {
        String tname = UtilsApp.getCfg().get("tname");
        if (tname.isEmpty()) {
            tname = UtilsApp.getCfg().get("tid");
        }
        return tname;
    }

    public static String mac() {
        TreeNode dev = curdev();
        if (dev == null) {
            return "";
        }
        return dev.get("mac");
    }

    /**
     * The "imei" field wins; otherwise the "imie" field, which may also be empty.
     */
    public static String timie() {
        String imie;
        TreeNode dev = curdev();
        if (dev == null) {
            return "";
        }

        if (!dev.get("imei").isEmpty())
            return dev.get("imei");
        else {
            imie = dev.get("imie");
        }
        return imie;
    }

    public static String getImie(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return "";
    }


    /**
     * An empty cached value counts as unset, so the lookup and the runtime write repeat while it
     * stays empty.
     */
    public static String imie() {
        if (imie == null || imie.isEmpty()) {
            imie = getImie(MyApplication.getInstance().getApplicationContext());
            runtime().set("imie", imie);
        }
        return imie;

    }

    /**
     * Empty whenever the device list is empty, even if a tid is stored. Otherwise SpUtil's login
     * "tid" comes first, with the config's tid as fallback.
     */
    public static String tid() {
        String ret;
        if (devices().size() == 0)
            return "";
        try {
            ret = UtilsApp.getCfg().get("tid");
        } catch (Exception ex) {
            ret = "";
        }
        return SpUtil.getInstance().getLogin("tid", ret);
    }

    public static String btname() {
        String btname = tid();
        TreeNode dev = curdev();
        if(null == dev){
            return  "";
        }
        String mac = dev.get("module.01.serial");
        // A 10-character serial gives "Na-" plus its last eight, e.g. "AB12345678" gives
        // "Na-12345678".
        if (mac.length() == 10)
            btname = "Na-" + mac.substring(2, 10);

        if (btname.isEmpty())
            btname = tid();
        // Names shorter than four characters yield "".
        if (btname.length() < 4)
            return "";
        return btname;
    }

    public static String txnkey() {
        if (bleMode()) {
            return UtilsApp.gsRuntime().get("txnkey");
        }
        return UtilsApp.gsRuntime().get("txnkey");
    }

    /**
     * In BLE mode the key comes from BluetoothControl.getMask; otherwise from the current device's
     * btkey.
     */
    public static String btkey() {
        if (bleMode()) {
            return BluetoothControl.getMask();
        }
        return btkey(tid());
    }

    /**
     * A null or empty tid means the current device; unknown devices give "".
     */
    public static String btkey(String tid) {
        TreeNode dev;

        if (tid == null || tid.isEmpty())
            tid = tid();
        dev = getDevice(tid);
        if (dev != null)
            return dev.get("btkey");
        return "";
    }

    /**
     * 1 when any unlock pattern is stored, else 0.
     */
    public static int locCheckMode() {
        if (!pattern().isEmpty())
            return 1;
        return 0;
    }

    public static String pattern() {
        return DbUtil.getInstance().getPattern();
    }

    public static void setPattern(String pattern) {
        DbUtil.getInstance().setPattern(pattern);
    }

    public static String locknumber() {
        return UtilsVar.getString("lpaswd.locknumber");
    }

    /**
     * Also sets lpaswd.mode to "2", the number mode.
     */
    public static void setLocknumber(String locknumber) {
        UtilsVar.setString("lpaswd.locknumber", locknumber);
        UtilsVar.setString("lpaswd.mode", "2");
    }
    /*
     * **************************************************
     * 解析字段
     * **************************************************
     */

    public static int getCmdMode(TreeNode cmd) {

        // An explicit i_s_mode wins; otherwise "slient" gives 1, "toast" gives 2 and anything else
        // 0.
        String svalue = cmd.get("mode");
        if (cmd.has("i_s_mode"))
            return cmd.getInt("i_s_mode");
        if (svalue.equals("slient"))
            return 1;
        if (svalue.equals("toast"))
            return 2;
        return 0;
    }

    /**
     * These command flags are true only for positive integer values; missing or "0" means false.
     */
    public static boolean getShowLoading(TreeNode cmd) {
        if (cmd.getInt("loading") > 0)
            return true;
        return false;
    }

    public static boolean getHideNav(TreeNode cmd) {
        if (cmd.getInt("hideNav") > 0)
            return true;
        return false;
    }

    public static boolean getLoadData(TreeNode cmd) {
        return cmd.getInt("getField") > 0;
    }

    public static boolean getUpdateData(TreeNode cmd) {
        if (cmd.getInt("updateField") > 0)
            return true;
        return false;
    }

    public static boolean getUpdateDev(TreeNode cmd) {
        if (cmd.getInt("updateDev") > 0)
            return true;
        return false;
    }

    public static String getType(TreeNode cmd) {
        return cmd.get("type");
    }

    /**
     * A null node stands for the current device, so its stored tid is returned.
     */
    public static String getTid(TreeNode dev) {
        if (dev != null)
            return dev.get("tid");
        return tid();
    }

    public static String getMode(TreeNode cmd) {
        return cmd.get("mode");
    }

    /**
     * Counts as on when either ACC or engine is reported.
     */
    public static int getStAcc(TreeNode lloc) {
        if (lloc.get("acc").equals("1") || lloc.get("eng").equals("1"))
            return 1;
        return 0;

    }

    /**
     * GPS counts as online only while GSM is online and gpsol is 1.
     */
    public static int getStGpsOnline(TreeNode lloc) {
        if (getStGsmOnline(lloc) > 0 && lloc.getInt("gpsol") == 1)
            return 1;
        return 0;
    }

    /**
     * gsmol "1" gives the GSM level (at least 1) while the phone has network, else 0; gsmol "0"
     * gives 0. With gsmol absent, a report within ten minutes of now, either side, gives 1.
     * Example: gsmol "1" and gsmst 3 with network give 3.
     */
    public static int getStGsmOnline(TreeNode lloc) {
        String tstmp = lloc.get("gsmol");
        if (tstmp.equals("1")) {
            if (NetStateChangeReceiver.hasNetwork()) {
                if (lloc.getInt("gsmst") > 0)
                    return lloc.getInt("gsmst");
                else
                    return 1;
            }
            return 0;
        } else if (tstmp.equals("0"))
            return 0;

        if (Math.abs(System.currentTimeMillis() / 1000 - lloc.getLong("sdt")) < 10 * 60)
            return 1;   // 10 minutes
        return 0;
    }

    /**
     * A null or empty tid means the current device. Online is "1" with a valid BLE session and "2"
     * without one. Listeners get UPDATE_STATUS only when the device exists.
     */
    public static void setBtOnline(String tid, boolean state) {
        TreeNode dev;

        if (tid == null || tid.isEmpty())
            tid = tid();

        dev = getDevice(tid);

        if (dev != null) {
            if (state) {
                if(BLESend.isValid()){
                    dev.set("btol", "1");
                }else {
                    dev.set("btol", "2");
                }
            } else {
                dev.set("btol", "0");
            }
            sendUpdate(UPDATE_STATUS, null);
        }
    }

    /**
     * Only "1" counts; the connected-but-not-valid state "2" returns 0.
     */
    public static int getBtOnline(TreeNode dev) {
        if (dev == null)
            dev = curdev();
        if (dev == null || !dev.get("btol").equals("1"))
            return 0;
        return 1;
    }

    /**
     * Rounded to whole degrees after getStTemp clamps to -50..110.
     */
    public static String getStTempStr(TreeNode lloc) {
        return String.format("%.0f", getStTemp(lloc));
    }

    public static String getStVoltStr(TreeNode lloc) {
        return String.format("%.1f", getStVolt(lloc));
    }

    public static float getStTemp(TreeNode lloc) {
        float value = lloc.getFloat("temp");
        if (value < -50)
            value = -50;
        if (value > 110)
            return 110;
        return value;
    }

    /**
     * The volt field is in tenths. Besides returning the clamped value, it writes voltst, voltlow
     * and volt_lev into lloc. Example: 124 gives 12.4, voltst "5", voltlow "0", volt_lev "1".
     * Example: 112 gives 11.2, which is not above 11.2, so voltst "2" and voltlow "1".
     */
    public static float getStVolt(TreeNode lloc) {
        float value;
        value = lloc.getFloat("volt") / 10;

        if (value < 0)
            value = 0;
        if (value > 250)
            value = 250;

        lloc.set("voltlow", "0");
        if (value > 12) {
            lloc.set("voltst", "5");
        }
        else if (value > 11.6) {
            lloc.set("voltst", "4");
        }
        else if (value > 11.2) {
            lloc.set("voltst", "3");
        }
        else if (value > 10.8) {
            lloc.set("voltst", "2");
            lloc.set("voltlow", "1");
        } else if (value > 0) {
            lloc.set("voltst", "1");
            lloc.set("voltlow", "1");
        } else {
            lloc.set("voltst", "0");
            lloc.set("voltlow", "1");
        }

        // Levels for higher-voltage systems: 29.2 or more gives 3, 25.0 or more gives 2.
        if(value >= 29.2f){
            lloc.set("volt_lev", "3");
        }else if(value >= 25.0f){
            lloc.set("volt_lev", "2");
        }else{
            lloc.set("volt_lev", "1");
        }
        return value;
    }

    /**
     * TPMS data counts as present when the report carries "tpms_tp".
     */
    public static boolean hasTpms(TreeNode lloc) {
        return lloc.has("tpms_tp");
    }

    /**
     * Pressure with the pressure unit, then temperature with the temperature unit, for wheel ii.
     */
    public static String getTpmsInfo(TreeNode lloc, int ii) {
        String info = "";

        info = getTpmsKap(lloc, ii) + Lang.get("lang.common.unit.kap");
        info = info + getTpmsTemp(lloc, ii) + Lang.get("lang.common.unit.temp2");
        return info;
    }

    /**
     * Byte ii (0 to 3) of the hex "tpms_tp" string divided by ten, e.g. 0x24 (36) gives 3.6; ii of
     * 4 or more gives 0. getTpmsTemp and getTpmsVolt return the raw byte of "tpms_te" and
     * "tpms_vo" the same way.
     */
    public static float getTpmsKap(TreeNode lloc, int ii) {
        float value;
        char[] tpmsst;

        if (ii < 4) {
            tpmsst = Hex.decodeHex(lloc.get("tpms_tp").toCharArray());
            value = tpmsst[ii] / 10.0f;
            return value;
        }
        return 0;
    }

    public static float getTpmsTemp(TreeNode lloc, int ii) {
        float value;
        char[] tpmsst;

        if (ii < 4) {
            tpmsst = Hex.decodeHex(lloc.get("tpms_te").toCharArray());
            value = tpmsst[ii];
            return value;
        }
        return 0;
    }

    public static float getTpmsVolt(TreeNode lloc, int ii) {
        float value;
        char[] tpmsst;

        if (ii < 4) {
            tpmsst = Hex.decodeHex(lloc.get("tpms_vo").toCharArray());
            value = tpmsst[ii];
            return value;
        }
        return 0;
    }

    /**
     * Order of preference: tname, then dev_name, then tid.
     */
    public static String getTName(TreeNode dev) {
        String tname;

        if (dev == null)
            return "";
        tname = dev.get("tname");
        if (tname.isEmpty()) {
            tname = dev.get("dev_name");
            if (tname.isEmpty())
                tname = dev.get("tid");
        }
        return tname;
    }

    /**
     * rtype wins; otherwise the device type; "UN001" when there is no device or no type.
     */
    public static String getDevRole(TreeNode dev) {
        String role;

        if (dev == null)
            dev = curdev();
        if (dev == null)
            return "UN001";
        if (!dev.get("rtype").isEmpty())
            return dev.get("rtype");
        role = getDevType(dev);
        if (role.isEmpty())
            return "UN001";
        return role;
    }

    /**
     * dev_type is used when at least five characters long, else dtype, which may be empty; "UN001"
     * only when there is no device.
     */
    public static String getDevType(TreeNode dev) {
        String type;

        if (dev == null)
            dev = curdev();
        if (dev == null)
            return "UN001";
        type = dev.get("dev_type");
        if (type.length() < 5)
            type = dev.get("dtype");
        return type;
    }


    /**
     * A null response counts as success only when tid is 0; otherwise ret_code must equal
     * "000000".
     */
    public static boolean getSucceed(TreeNode lloc, int tid) {
        if (lloc == null) {
            if (tid == 0)
                return true;
            return false;
        }
        if (lloc.get("sys_head.ret_code").compareTo(gsCodeSuccessed) == 0)
            return true;

        return false;
    }

    /**
     * The message is filled from Lang.getMsg only when none is present; the overload below always
     * overwrites it.
     */
    public static void setRetCode(TreeNode node, String code) {
        node.set("sys_head.ret_code", code);
        if (node.get("sys_head.ret_msg").isEmpty())
            node.set("sys_head.ret_msg", Lang.getMsg(code));
    }

    public static void setRetCode(TreeNode node, String code, String string) {
        node.set("sys_head.ret_code", code);
        node.set("sys_head.ret_msg", string);
    }

    public static String getRetCode(TreeNode lloc) {
        return lloc.get("sys_head.ret_code");
    }

    public static String getRetMsg(TreeNode lloc) {
        return lloc.get("sys_head.ret_msg");
    }

    /**
     * 1 for a positive "reset" value, else 0.
     */
    public static int getReset(TreeNode cmd) {
        if (cmd.getInt("reset") > 0)
            return 1;
        return 0;

    }

    /**
     * "center" centres both ways, "right" aligns right and vertically centred, and anything else
     * aligns left and vertically centred.
     */
    public static int getTextAlignment(TreeNode lloc) {
        String string;

        string = lloc.get("align");
        if (string.equals("center"))
            return Gravity.CENTER;
        if (string.equals("right"))
            return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        return Gravity.CENTER_VERTICAL | Gravity.LEFT;
    }

    /**
     * Plain horizontal gravity for the three known values; anything else returns dv.
     */
    public static int getTextAlignment(TreeNode lloc, int dv) {
        String string;

        string = lloc.get("align");
        if (string.equals("center"))
            return Gravity.CENTER;
        if (string.equals("right"))
            return Gravity.RIGHT;
        if (string.equals("left"))
            return Gravity.LEFT;
        return dv;
    }

    /**
     * Rebuilds the device list from lst, keyed by tid and marked with sys_dev "1"; entries without
     * a tid are dropped. The list is saved and the counters rebuilt.
     */
    public static synchronized void resetDevs(TreeNode lst) {
        String tid;
        TreeNode st;
        TreeNode dev0;
        TreeNode devs = devices();
        TreeNode st2 = new TreeNode();

        // The whole list is cleared before the batch is applied, so devices absent from lst are
        // removed.
        devs.clear();
        Set<String> keys = lst.enumerator(-14);
        for (String key : keys) {
            st = lst.node(key);
            tid = getTid(st);
            if (tid.isEmpty())
                continue;

            dev0 = devs.node(tid);
            st2.clear();
            st2.replace(dev0.node("lloc"));

            dev0.set("sys_dev", "1");
            dev0.copy(st);
            dev0.node("lloc").copy(st2);
        }

        saveDevs(devs);
        updateDevCalc();
    }

}
