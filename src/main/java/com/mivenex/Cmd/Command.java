/*
 * Routes outgoing device commands to a sender picked by a static mode (TCP, BLE or SMS), with
 * separate entry points for HTTPS and TCP status senders. send() is the main gate: it checks
 * login, then the BLE link or the current device and terminal id, then a pending password reset
 * and an empty code. It may then defer the command on the main looper by a spacing delay, records
 * timing for real-time status queries, and finally intsend() sends through the sender chosen by
 * getCmd(). All state is static and shared by every caller: the last code, timestamps, the mode
 * and the cached senders. Each sender is newly built on every lookup. Some failures report an
 * error code to slot cuid through UtilsMsg.response; others only hide the waiting dialog and
 * return.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public class Command {
    /**
     * Sender for the current mode; getCmd reassigns it on every call, so it reflects the mode only
     * right after intsend or setCtrlMode.
     */
    static ICommand _cmd = null;
    /**
     * Code of the most recent command handed to a sender; each send path overwrites it before
     * dispatch.
     */
    public static String _trcd = "";
    public static String _lstrcd = "";
    /**
     * Wall-clock seconds, set only when the real-time status code 303120 goes through send().
     */
    public static long _sttime = 0;
    /**
     * Wall-clock milliseconds of the last command that passed every gate in send().
     */
    public static long _lstime = 0;
    /**
     * Holds CTRL_TCP, CTRL_BT or CTRL_SMS; any value other than BT or SMS selects TCP in getCmd.
     */
    static int _mode = 0;

    public static boolean _showlogin = false;
    /**
     * Timestamp from Utils.currentTimeSecond() of the last getDelay or checkDelay call, used to
     * space consecutive commands.
     */
    static long mLastCmd = 0;

    public final static int MODE_UNKNOWN = 0;
    public final static int MODE_SILENT = 1;
    public final static int MODE_TOAST = 2;

    public final static int CTRL_TCP = 0;
    public final static int CTRL_BT = 1;
    public final static int CTRL_SMS = 2;

    /**
     * Minimum spacing between commands; sendTcp caps its own wait at 150 below this, i.e. 1050.
     */
    public final static int CTRL_DELAY = 1200;
    public final static int CTRL_DELAY_FIND = 5000;
    public final static int TIME_OUT = 10;

    static CmdBuilder _build = null;
    static ICommand _tcp = null;
    static ICommand _tcpbg = null;
    static ICommand _tcpst = null;
    static ICommand _bt = null;
    static ICommand _sms = null;
    static ICommand _https = null;


    /**
     * Returns true when BLE mode is on or a login is recorded. Otherwise it returns false; unless
     * mode is MODE_SILENT, it also drops slot cuid, wipes the login fields and starts the login
     * flow. Callers must stop on false.
     */
    public static boolean checkLogin(int mode, int cuid) {
        if (UtilsField.bleMode()) {
            _showlogin = false;
            return true;
        }

        if(UtilsField.login() > 0) {
            _showlogin = false;
            return true;
        }
        // 此处延迟有登录情况,需要在返回时再检查
        if (mode != MODE_SILENT) {
            _showlogin = true;

            UtilsDialog.hideWaiting();

            CmdHelper.delSlot(cuid);

            // 清空登录信息
            UtilsField.clear();
            // 执行登录跳转
            SpUtil.getInstance().setLogin(UtilsField.runtime());

            // 2nd Login
            UtilsField.setLogin2(-1);

            SendAction.login();
        }

        return false;
    }

    /**
     * Returns the wait that puts this command CTRL_DELAY after the previous one: a gap of 200
     * gives 1200 - 200 = 1000, and a gap of 1200 or more gives 0. mLastCmd is stamped with now
     * even when a delay is returned, so the next call measures from this call, not from the later
     * send.
     */
    public static long getDelay(String trcd) {
        long now = Utils.currentTimeSecond();
        long t = now - mLastCmd;
        long tt = 0;
        if (t < CTRL_DELAY) {
            tt = CTRL_DELAY-t;
        }

        mLastCmd = now;
        return tt;
    }

    /**
     * Blocks the calling thread only when the last command was under CTRL_DELAY ago, then sleeps
     * CTRL_DELAY_FIND minus the gap; a gap of 200 sleeps 4800. Always returns true.
     */
    public static boolean checkDelay() {
        long now = Utils.currentTimeSecond();
        long t = now - mLastCmd;
        if (t < CTRL_DELAY) {
            SystemClock.sleep(CTRL_DELAY_FIND-t);
        }
        mLastCmd = now;
        return true;
    }
    /**
     * Final step for send(): getCmd builds a fresh sender for the current mode before _cmd is
     * used.
     */
    public static void intsend(String trcd, TreeNode cond, TreeNode data, int mode, int cuid, int asy) {
        getCmd();
        _trcd = trcd;
        ControllerHelper.addLoadingText("lang.tips.command");
        Log.e("lzhbt intsend",""+ System.currentTimeMillis());
        _cmd.send(trcd, cond, data, mode, cuid, asy);

    }
    public static void send(final String trcd, final TreeNode cond, final TreeNode data, final int mode, final int cuid, final int asy) {
        Log.e("lzhbt sendth0",""+ System.currentTimeMillis());
        if (!checkLogin(mode, cuid)) {
            return;
        }

        // In BLE mode a live BLE link is required, except for codes starting with 108 or 1014,
        // which fall to the device checks below instead.
        if (UtilsField.bleMode() && (!trcd.startsWith("108") && !trcd.startsWith("1014"))) {
            if (!BLESend.isValid()) {
                UtilsDialog.hideWaiting();
                return;
            }
        } else {
            // Codes containing 30 need a current device; checkAppStatus may load one, so the
            // device is checked again before giving up.
            if (UtilsField.curdev() == null && trcd.contains("30")) {
                UtilsApp.checkAppStatus();
                Log.e("UtilsApp.load ", "Command send ");

                if (UtilsField.curdev() == null) {
                    // With still no device, the configured bind-devices action runs if set;
                    // otherwise the slot gets EC0000.
                    if (!UtilsApp.gsAppCfg().get("application.sys.binddevs").isEmpty()) {
                        CmdHelper.callAction(UtilsApp.gsAppCfg().get("application.sys.binddevs"), -1, "");
                    } else {
                        UtilsMsg.response(cuid, 1, "EC0000");
                    }

                    UtilsDialog.hideWaiting();
                    return;
                }
            }
        }

        // A pending password reset overrides every command: an update check runs silently and the
        // password action opens instead.
        if(UtilsVar.getResetPaswd() > 0) {
            UtilsDialog.hideWaiting();

            SendAction.chkupdateslience();
            CmdHelper.ctrlAction(null, "actions.usr.paswd_default", -1, "");
            return;
        }

        if (trcd == null || trcd.isEmpty()) {
            UtilsDialog.hideWaiting();
            return;
        }

        // Over the network, codes of 6+ characters starting with 30 also need a terminal id; if
        // reloading app status gives none, the bind-device flow starts.
        if (!UtilsField.bleMode()) {
            //检测连接
            SendTcpStatus.checkConnect(System.currentTimeMillis());

            if (UtilsField.tid().isEmpty() && trcd.length() >= 6 && trcd.startsWith("30")) {
                UtilsApp.checkAppStatus();
                Log.e("UtilsApp.load ", "Command send 2");

                if (UtilsField.tid().isEmpty()) {
                    UtilsDialog.hideWaiting();

                    SendAction.bindDevice();
                    return;
                }
            }
        }

        // 延迟发送
        if (UtilsApp.gsAppCfg().getInt("application.system.cmddelay") > 0) {
            long delay = getDelay(trcd);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e("lzhbt sendth", ""+ System.currentTimeMillis());
                    intsend(trcd, cond, data, mode, cuid, asy);
                }
            }, delay);

            return;
        }

        // Immediate path: for 30 codes it checks the connection again. For the real-time query
        // 303120 it records the query time in seconds and sets lrdt to 0 on the current device.
        if (trcd.length() >= 6 && trcd.startsWith("30")) {
            _trcd = trcd;

            //检测连接
            SendTcpStatus.checkConnect(System.currentTimeMillis());
            TreeNode one = UtilsField.curdev();

            // 实时状态查询
            if (trcd.equals("303120")) {
                _sttime = System.currentTimeMillis() / 1000;

                if (one != null)
                    one.set("lrdt", "0");
            }
        }
        _lstime = System.currentTimeMillis();
        Log.e("lzhbt send",""+ System.currentTimeMillis());
        intsend(trcd, cond, data, mode, cuid, asy);
    }

    /**
     * HTTPS path with no login or device checks; a new SendHttps is built for each call.
     */
    public static void sendHttp(final String trcd, final TreeNode cond, final TreeNode data, final int mode, final int cuid, final int asy) {
        // 异常保护
        if (trcd.length() >= 6 && trcd.startsWith("30")) {
            MediaUtil.onCalcel();
        }
        getHttps();

        _trcd = trcd;

        ControllerHelper.addLoadingText("lang.tips.command");

        if (_https == null) {
            UtilsMsg.response(cuid, mode, "EC0110");
            return;
        }

        _https.send(trcd, cond, data, mode, cuid, asy);
    }

    public static void sendBt(String trcd, TreeNode cond, TreeNode data, int mode, int cuid, int asy) {
        // Same login gate as send(); in BLE mode an invalid link starts an offline BLE scan
        // instead of sending.
        if (!checkLogin(mode, cuid)) {
            return;
        }
        if (UtilsField.bleMode()) {
            if (!BLESend.isValid()) {
                UtilsDialog.hideWaiting();

                SendAction.bleOflScan();
                return;
            }

        } else {
            // With no terminal id the command is sent only if checkAppStatus gives a current
            // device; otherwise EC0000 is reported.
            if (UtilsField.tid().isEmpty()) {
                UtilsApp.checkAppStatus();
                Log.e("UtilsApp.load ", "Command send ");
                if (UtilsField.curdev() == null) {
                    UtilsMsg.response(cuid, 1, "EC0000");
                    return;
                }
            }
        }

        // 异常保护
        if (trcd.length() >= 6 && trcd.startsWith("30")) {
            MediaUtil.onCalcel();
        }

        getBt();

        if (_bt == null) {
            UtilsMsg.response(cuid, mode, "EC0110");
            return;
        }

        // 蓝牙控制
        _bt.send(trcd, cond, data, mode, cuid, asy);
    }

    /**
     * TCP path with no login gate: the device check applies to any code starting with 30, without
     * the length test used in send(). An empty code drops slot cuid.
     */
    public static void sendTcp(final String trcd, final TreeNode cond, final TreeNode data, final int mode, final int cuid, final int asy) {
        if (UtilsField.curdev() == null && trcd.startsWith("30")) {
            UtilsApp.checkAppStatus();
            Log.e("UtilsApp.load ", "Command send ");

            if (UtilsField.curdev() == null) {
                UtilsMsg.response(cuid, 1, "EC0000");
                return;
            }
        }

        if(trcd.isEmpty()){
            CmdHelper.delSlot(cuid);
            return;
        }

        // Wait is capped at 1050; any positive wait moves the whole send to the main looper, where
        // the same steps as the immediate path below run.
        long delay = getDelay(trcd);
        if (delay > (CTRL_DELAY - 150)) {
            delay = CTRL_DELAY - 150;
        }

        if (delay > 0) {
            Handler handle =new Handler(Looper.getMainLooper());
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _trcd = trcd;

                    getTcp();
                    ControllerHelper.addLoadingText("lang.sys.tips.command");
                    if (_tcp == null) {
                        UtilsMsg.response(cuid, mode, "EC0110");
                        return;
                    }

                    //检测连接
                    SendTcpStatus.checkConnect(System.currentTimeMillis());
                    _tcp.send(trcd, cond, data, mode, cuid, asy);
                }
            }, delay);

            return;
        }

        _trcd = trcd;

        getTcp();
        ControllerHelper.addLoadingText("lang.sys.tips.command");
        if (_tcp == null) {
            UtilsMsg.response(cuid, mode, "EC0110");
            return;
        }

        //检测连接
        SendTcpStatus.checkConnect(System.currentTimeMillis());
        _tcp.send(trcd, cond, data, mode, cuid, asy);

    }

    public static void sendTcpBg(final String trcd, final TreeNode cond, final TreeNode data, final int mode, final int cuid) {
    }

    /**
     * Builds a new SendTcpStatus and sends with it, with no login, device or spacing checks.
     */
    public static void sendTcpStatus(String trcd, TreeNode cond, TreeNode data, int mode, int cuid, int asy) {
        getTcpStatus();
        _tcpst.send(trcd,  cond,  data,  mode,  cuid, asy);
    }

    public static void sendAlarm(String trcd, TreeNode cond, TreeNode data, int mode, int cuid) {
        getTcp();
        if (_tcp == null) {
            UtilsMsg.response(cuid, mode, "EC0110");
            return;
        }
    }

    /**
     * Copies whichever sender is cached for the mode into _cmd; this may be null until a getter
     * has run, and getCmd replaces it on the next send anyway.
     */
    public static void setCtrlMode(int mode) {
        if (mode == CTRL_BT) {
            _cmd = _bt;
        }
        else if (mode == CTRL_SMS) {
            _cmd = _sms;
        }
        else {
            _cmd = _tcp;
        }

        _mode = mode;
    }

    public static int getMode() {
        return _mode;
    }

    /**
     * Each branch constructs a new sender, replaces the cached field and returns it.
     */
    public static ICommand getCmd() {
        if (_mode == CTRL_BT) {
            getBt();
            _cmd = _bt;
        }
        else if (_mode == CTRL_SMS) {
            getSms();
            _cmd = _sms;
        }
        else {
            getTcp();
            _cmd = _tcp;
        }

        return _cmd;
    }

    /**
     * Each getter returns a new instance on every call, so no sender object is reused between
     * commands.
     */
    public static ICommand getTcp() {
        _tcp = new SendTcp();
        return _tcp;
    }

    public static ICommand getTcpStatus() {
        _tcpst = new SendTcpStatus();
        return _tcpst;
    }

    public static ICommand getBt() {
        _bt = new SendBLE();
        return _bt;
    }

    public static ICommand getSms() {
        _sms = new SendSms();
        return _sms;
    }

    public static ICommand getHttps() {
        _https =  new SendHttps();
        return _https;
    }
}
