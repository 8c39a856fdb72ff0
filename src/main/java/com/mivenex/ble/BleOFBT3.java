/*
 * Runs the phone side of a hex-text Bluetooth LE protocol with a vehicle device. Each outgoing
 * frame is "FF", a mode byte, a command byte, a sequence byte, a 30-char payload and a checksum.
 * Frames may be encrypted with a mask key before the handshake and with the session random btrand
 * after it. The static btmode tracks the handshake: setConnect starts it, sendValid sends the "33"
 * credential, and onMessage stores the returned random and marks the link valid. sendCmd keeps one
 * pending CmdRequest in _req. getCmd(String, TreeNode) turns its code into a frame, onRecvice and
 * getResponse rebuild 40-char replies from fragments, and onMessage answers the request.
 * runThread, reached through checkThread, retries validation, reads RSSI and times out the pending
 * request.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleOFBT3 extends IBleCmd {
    /**
     * Handshake states stored in btmode. runThread, getCmd and sendValid all test btmode <
     * MODE_VALID, so the numeric order matters. MODE_SET_RAND is entered only through clearPaswd.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    /**
     * When true, getCmd encrypts ordinary frames and parseMsg decrypts mode "11" and "12" replies.
     * Several request codes pass true or false explicitly and ignore this flag.
     */
    public static boolean btencode = true;
    static String btfirm = "";
    /**
     * Static, so all instances share one handshake state. setConnect, the "33" reply in onMessage
     * and clearPaswd change it.
     */
    static int btmode;
    /**
     * Session key taken from the "33" reply as sequence plus payload. runThread keeps retrying
     * validation until it is exactly 32 chars, and getCmd and parseMsg use it as the key for mode
     * "12" frames.
     */
    static String btrand = "";
    static String btrandkey = "";
    static String enbtfirm = "";
    static String enbtrand = "";
    /**
     * Frame counter that getCmd and getCmdRs increment before building a frame. It runs 0..255:
     * after 255, the increment gives 256, which is reset to 0.
     */
    static int gsSequence;
    static int gsi;

    /**
     * Length in hex chars of the frame being collected, with 0 meaning none. onRecvice sets it to
     * 0x28 (40 chars, 20 bytes) and getResponse resets it after cutting a frame.
     */
    int mlen = 0;
    /**
     * Received hex text carried across onRecvice calls. getResponse removes each frame it
     * consumes, so leftover text starts the next frame.
     */
    String buf;
    /**
     * Thirty-two zero characters appended to payloads before they are cut to 30 chars.
     */
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Snapshot of _paswd taken by setkeyDef. clearPaswd compares the two to tell whether the
     * device already holds the default credential.
     */
    String _defpaswd = "";
    /**
     * Credential payload sent with command "33". It starts with the two-char mode from bleCfg
     * ("01", "02" or "03"), and an empty value makes sendValid ask the user.
     */
    String _paswd = "";
    String _uuid = "";
    /**
     * Password requested by code 303330. It is written to storage only when the device
     * acknowledges with a type "30" reply.
     */
    String _setpaswd;
    char _spaswd;
    /**
     * The single pending request. New sends replace it, and replies, timeouts and the bound-device
     * shortcut in getCmd read or clear it.
     */
    CmdRequest _req;

    int _init;
    /**
     * Set to 1 while the password dialog is open, so repeated sendValid calls do not stack
     * dialogs. Both dialog buttons reset it.
     */
    int _clrlock;

    /**
     * Time of the latest runThread tick, compared against the request deadlines.
     */
    private long _stimer;
    /**
     * Counts runThread ticks only while validation is pending. Validation is sent on every 4th
     * count and RSSI is read when the count is even.
     */
    private int _validseq;
    private Timer _timer;
    /**
     * Guards the validation step in sendValid (tryLock) and the timer cancel in clear.
     */
    private Lock _lock = new ReentrantLock();

    /**
     * Send time of the pending request and its reply deadline, 5 seconds later. runThread checks
     * _thtime.
     */
    long _stime;
    long _thtime;

    /**
     * Resets only per-instance counters. The static handshake state, btrand and gsSequence carry
     * over to any new instance.
     */
    public BleOFBT3() {
        _clrlock = 0;
        _validseq = 0;
    }

    /**
     * 发送控制命令,可重载
     *
     * @param req
     */
    @Override
    public void sendCmd(CmdRequest req) {
        // A tick runs first, so a timed-out earlier request is answered with EC0177 before this
        // one replaces _req.
        checkThread();

        // Commands go out only after the handshake completes and while the link is up. Otherwise
        // _hb gets message 0 and the request is dropped.
        if ((btmode == MODE_VALID) && (BluetoothControl.isConnected())) {
            this._req = req;
            // An empty _seq lets getCmd stamp it with the sequence byte of the frame it builds,
            // which replies are later matched against.
            req._seq = "";

            String cmd = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            // onMessage does not clear _req on most successful replies, so this 5-second deadline
            // still applies to the pending request afterwards.
            _thtime = _stime + 5000;
            // getCmd(String, TreeNode) returns "" for unmapped codes and for 303310. Those
            // requests are answered at once with EC0179 and nothing is sent.
            if (cmd.isEmpty()) {
                TreeNode ret = new TreeNode();
                ret.clear();
                UtilsField.setRetCode(ret, "EC0179");
                CmdHelper.sendMessage(req._slot, 0, ret);
                return;
            }

            BluetoothControl.sendCfg(cmd);
        } else {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }
            this._req = null;
        }
    }

    /**
     * Rebuilds _paswd from the "mode" entry of bleCfg. Mode "01" gives "01" plus the stored BLE
     * password, "02" gives "02" plus the first 28 chars of the terminal key, and "03" gives "03"
     * plus the first 14 password chars plus the client MAC. Any other mode, or an empty BLE
     * password for "01" or "03", leaves _paswd as it was. Returns 0.
     */
    int getkey() {
        String ktid = UtilsField.btkey(UtilsField.tid());
        // With no key for the terminal id, a fallback built from "02" and the stored password is
        // used. The substring(0, 28) in the "02" branch throws if this fallback is shorter than 28
        // chars.
        if (ktid.isEmpty()) ktid = "02" + UtilsBt.getPaswd("000000");

        _uuid = UtilsUUID.getClientBtMac();
        String mod = BluetoothControl.bleCfg().get("mode");
        if (mod.equals("01") && (!UtilsBt.getBlePaswd().isEmpty())) {
            _paswd = "01" + UtilsBt.getBlePaswd();
            // A bare "01" prefix means no password text was appended. It becomes empty so
            // sendValid falls back to asking the user.
            if (_paswd.equals("01")) _paswd = "";
        } else if (mod.equals("02")) {
            _paswd = "02" + ktid.substring(0, 28);
        } else if (mod.equals("03") && (!UtilsBt.getBlePaswd().isEmpty())) {
            // substring(0, 14) needs a stored BLE password of at least 14 chars; shorter ones
            // throw here.
            _paswd = "03" + (UtilsBt.getBlePaswd().substring(0, 14)) + UtilsUUID.getClientBtMac();
        }
        return 0;
    }

    /**
     * Sets _paswd to the default credential for the current mode and records it in _defpaswd.
     * Modes "01" and "03" default to empty when a BLE password exists. Mode "02" defaults to "02"
     * plus the stored password, or empty if that is blank, but only when a terminal key exists.
     * Otherwise _paswd is unchanged. Returns true.
     */
    boolean setkeyDef() {
        String ktid = UtilsField.btkey(UtilsField.tid());
        String mod = BluetoothControl.bleCfg().get("mode");
        if (mod.equals("01") && (!UtilsBt.getBlePaswd().isEmpty())) {
            _paswd = "";
        } else if (mod.equals("02") && !ktid.isEmpty()) {
            _paswd = "02" + UtilsBt.getPaswd("000000");
            if (_paswd.equals("02")) _paswd = "";
        } else if (mod.equals("03") && (!UtilsBt.getBlePaswd().isEmpty())) {
            _paswd = "";
        }
        _defpaswd = _paswd;
        return true;
    }

    /**
     * Returns false only when _paswd is null. If _paswd equals the "02" default, getkey rebuilds
     * the real key and command "30" writes it to the device, but only when the rebuilt key differs
     * from the default.
     */
    boolean checkPaswd() {
        if (_paswd == null) {
            return false;
        }
        if (_paswd.equals("02" + UtilsBt.getPaswd("000000"))) {
            getkey();
            // replace the default password on the device with the real key
            if (!_paswd.equals("02" + UtilsBt.getPaswd("000000"))) {
                BluetoothControl.sendCfg(getCmd("30", _paswd, btencode));
            }
        }
        return true;
    }

    /**
     * 添加获取校验码
     */
    @Override
    public void sendValid() {
        // Works only between connect and handshake completion: btmode is GET_RAND or SET_RAND.
        // tryLock makes a concurrent call skip the step instead of waiting. The credential is
        // rebuilt if empty. If it is still empty, the user is asked once; otherwise a "33" frame
        // is sent, whose reply carries btrand.
        if (btmode < MODE_VALID) {
            if ((btmode != MODE_UNKNOWN) && (_lock.tryLock())) {
                if ((_paswd == null) || (_paswd.isEmpty())) {
                    getkey();
                }
                if (_paswd == null || _paswd.isEmpty()) {
                    if (_clrlock == 0) {
                        _clrlock = 1;
                        sendGetPaswd();
                    }
                } else {
                    BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
                }
                _lock.unlock();
            }
        }
        // runThread may call sendValid again, but each nested tick bumps _validseq. For example,
        // count 4 sends, the nested tick reaches 5, 5 % 4 is not 0, and the recursion stops there.
        checkThread();
    }

    /**
     * Shows the password prompt on the UI thread of the top activity, because callers run off that
     * thread.
     */
    public void sendGetPaswd() {
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                // Cancel drops the link and erases both the stored password and _paswd, so the
                // next connection starts without a credential.
                builder.setTitle("密码错误,请重新输入连接密码").setIcon(android.R.drawable.ic_dialog_info).setView(inputServer).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int sid) {
                        BluetoothControl.disconnect();
                        UtilsBt.setPaswd("");
                        _paswd = "";
                        _clrlock = 0;
                    }
                });

                builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int sid) {
                        String passwd = inputServer.getText().toString();
                        // Inputs shorter than 4 chars are rejected with an alert. _clrlock is
                        // still reset below, so the next validation tick can prompt again.
                        if (passwd.length() < 4) {
                            UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
                        } else {
                            UtilsBt.setPaswd(passwd);
                            // Storing the entry first lets getkey rebuild _paswd from it before
                            // the "33" frame is built.
                            getkey();
                            BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
                        }
                        _clrlock = 0;
                    }
                });
                // The dialog cannot be dismissed by back or an outside touch, so it closes only
                // through a button, and both buttons reset _clrlock.
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * 蓝牙连接建立回调
     */
    @Override
    public void setConnect(boolean status) {
        // On disconnect, the handshake resets to UNKNOWN and the timer is cancelled; btrand is not
        // cleared here. On connect, the state moves to GET_RAND, a tick runs, and getkey prepares
        // the credential for the next validation.
        if (!status) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
            UtilsField.updateBtSt();
        }
    }

    /**
     * 蓝牙接收回调
     *
     * @param msg
     */
    @Override
    public boolean onRecvice(String msg) {
        // If a frame is already being collected and the buffer starts with "FF" plus a known mode
        // byte (00, 01, 02, 11 or 12), the text is just appended. Otherwise the buffer is trimmed
        // two chars at a time until it starts with such a header or fewer than 6 chars remain. For
        // example, "00FF12…" loses "00" and becomes "FF12…".
        if (mlen > 0 && buf.substring(0, 2).equals("FF") && (buf.substring(2, 4).equals("00") ||
                buf.substring(2, 4).equals("01") || buf.substring(2, 4).equals("02") ||
                buf.substring(2, 4).equals("11") || buf.substring(2, 4).equals("12"))) {
            buf += msg;
        } else {
            buf += msg;
            while (buf.length() >= 6 && (!buf.substring(0, 2).equals("FF") || (!buf.substring(2, 4).equals("00") &&
                            !buf.substring(2, 4).equals("01") && !buf.substring(2, 4).equals("02") &&
                            !buf.substring(2, 4).equals("11") && !buf.substring(2, 4).equals("12")))) {
                buf = buf.substring(2);
            }
            if (buf.length() >= 2) {
                // Every frame is taken as 0x28 hex chars (20 bytes). This is set even when fewer
                // than 6 chars remain and the header test was never applied.
                mlen = 0x28;
            }
        }

        // One frame is processed per call. Any remaining text waits in buf for the next call.
        if ((mlen > 0) && (buf.length() >= mlen)) {
            onMessage();
            return true;
        }
        return false;
    }

    /**
     * Handles type "69" status frames. The current device's lloc node is copied, and its 16-char
     * vst is rebuilt from the payload: chars 2-8, then 10-12, then 8-10 (two bytes swapped), then
     * the last 6 chars of the stored vst. For payload "AABBCCDDEEFF…", that gives "BBCCDD" + "FF"
     * + "EE" plus 6 stored chars.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode vstInfo = UtilsField.curdev();
        final TreeNode node = new TreeNode();
        char[] ls = Hex.hex2char(msg.msg);
        // The payload of a 40-char frame is 30 chars, which covers the highest index read below
        // (0x1A).
        if (vstInfo != null && msg.msg.length() >= 10) {
            node.copy(vstInfo.node("lloc"));
            try {

                char status = ls[0];
                String btvst = node.get("vst");
                // A malformed or all-zero stored vst is replaced by a fixed default before its
                // tail is reused.
                if (btvst.length() != 16 || btvst.equals("0000000000000000")) {
                    btvst = "0000001000000000";
                }
                String vst = String.format("%s%s%s%s",
                        msg.msg.substring(2, 8),
                        msg.msg.substring(10, 12),
                        msg.msg.substring(8, 10),
                        btvst.substring(10));
                node.set("vst", vst);

                // These three values are read before the first parseVstStatus call and written
                // back after it, so the values from before that call are kept.
                String gsmol = node.get("gsmol");
                String gsmst = node.get("gsmst");
                String gpsol = node.get("gpsol");
                UtilsField.parseVstStatus(node);

                node.set("gsmol", gsmol);
                node.set("gpsol", gpsol);
                node.set("gsmst", gsmst);

                // A byte of "FF" (or "FFFFFFFF" for mileage) means no value, and the stored field
                // is kept. The others are hex, for example mileage "00012C34" becomes 76852.
                // Values above 7FFFFFFF throw NumberFormatException, and the catch then skips the
                // remaining steps, including the upload.
                if (!msg.msg.substring(0xC, 0xE).equals("FF")) {
                    node.set("volt", "" + Integer.parseInt(msg.msg.substring(0xC, 0xE), 16));
                }

                if (!msg.msg.substring(0xE, 0x10).equals("FF")) {
                    node.set("speed", "" + Integer.parseInt(msg.msg.substring(0xE, 0x10), 16));
                }

                if (!msg.msg.substring(0x10, 0x12).equals("FF")) {
                    node.set("fuel", "" + Integer.parseInt(msg.msg.substring(0x10, 0x12), 16));
                }

                if (!msg.msg.substring(0x12, 0x1A).equals("FFFFFFFF")) {
                    node.set("mileage", "" + Integer.parseInt(msg.msg.substring(0x12, 0x1A), 16));
                }

                node.set("tid", UtilsField.tid());
                // Status is parsed again with the new numeric fields in place before it is
                // forwarded.
                UtilsField.parseVstStatus(node);
                SendTcpStatus.onStatusBt(node);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析收到的消息
     */
    public void onMessage() {
        // Takes one frame from buf and branches on its type byte. reqTemp holds the pending
        // request, because some branches set _req to null while still answering it.
        BtMsg msg = new BtMsg();
        CmdRequest reqTemp;
        TreeNode ret = new TreeNode();
        reqTemp = this._req;
        if (getResponse(msg) && msg.trcd != null && msg.type != null) {
            if (msg.type.equals("69")) {
                parserStatus(msg);
            } else if (msg.type.equals("33")) {
                btrand = msg.trsq + msg.msg;
                // From here, sendCmd accepts commands and getCmd switches to mode "12" frames
                // keyed with btrand.
                btmode = MODE_VALID;
                UtilsField.updateBtSt();
            } else if (msg.type.equals("30")) { // password
                // The device accepted the new password, so the value captured by code 303330 is
                // committed to storage.
                if (_setpaswd != null) {
                    UtilsBt.setPaswd(_setpaswd);
                }

                // 隐藏进度
                UtilsDialog.hideWaiting();

                // Success is reported three ways: _hbs gets message 0, _bleparm is set to "suc",
                // and code 000000 goes to the request's slot.
                if (reqTemp != null) {
                    if (reqTemp._hbs != null) {
                        reqTemp._hbs.sendEmptyMessage(0);
                    }
                    reqTemp._bleparm = "suc";
                    ret.clear();
                    UtilsField.setRetCode(ret, "000000");
                    CmdHelper.sendMessage(reqTemp._slot, 0, ret);
                }

            } else if (msg.type.equals("38")) {

                // 隐藏进度
                UtilsDialog.hideWaiting();

                if (reqTemp != null) {
                    if (reqTemp._trcd.equals("303331")) {
                        // An acknowledged 303331 moves the Bluetooth idle time 60 seconds into the
                        // future.
                        MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60000);
                    }
                    if (reqTemp._hbs != null) {
                        reqTemp._hbs.sendEmptyMessage(0);
                    }
                    reqTemp._bleparm = "suc";
                    ret.clear();
                    UtilsField.setRetCode(ret, "000000");
                    CmdHelper.sendMessage(reqTemp._slot, 0, ret);
                }

            } else if (msg.type.equals("39")) {

                // 隐藏进度
                UtilsDialog.hideWaiting();

                // A type "39" reply stamps the current time into both of BLESend's lock and unlock
                // fields.
                BLESend._tmunlock = System.currentTimeMillis();
                BLESend._tmlock = System.currentTimeMillis();

                if (reqTemp != null) {
                    if (reqTemp._hbs != null) {
                        reqTemp._hbs.sendEmptyMessage(0);
                    }
                    reqTemp._bleparm = "suc";
                    ret.clear();
                    UtilsField.setRetCode(ret, "000000");
                    CmdHelper.sendMessage(reqTemp._slot, 0, ret);
                }
            } else if (msg.type.equals("35")) {

                if (reqTemp != null) {
                    // In this branch, trcd equals type, so a null _seq matches any "35" reply.
                    // Otherwise the reply's sequence byte must equal the one getCmd stored. A
                    // mismatch only hides the progress dialog.
                    if ((reqTemp._seq == null) && msg.trcd.equals("35")) {
                        if (reqTemp._hbs != null) {
                            reqTemp._hbs.sendEmptyMessage(0);
                        }
                        reqTemp._bleparm = "suc";
                        ret.clear();
                        UtilsField.setRetCode(ret, "000000");
                        CmdHelper.sendMessage(reqTemp._slot, 0, ret);

                        // 隐藏进度
                        UtilsDialog.hideWaiting();
                    } else if (reqTemp._seq.equals(msg.trsq)) {
                        if (reqTemp._hbs != null) {
                            reqTemp._hbs.sendEmptyMessage(0);
                        }

                        reqTemp._bleparm = "suc";
                        ret.clear();
                        UtilsField.setRetCode(ret, "000000");
                        CmdHelper.sendMessage(reqTemp._slot, 0, ret);

                        // 隐藏进度
                        UtilsDialog.hideWaiting();
                    } else {
                        // 隐藏进度
                        UtilsDialog.hideWaiting();
                    }
                }
            } else if (msg.type.equals("11")) {
                // Type "11" carries extended replies. The payload's first byte is the sub-command
                // and the second is its status.
                String icsn;
                TreeNode vstInfo = UtilsField.curdev();
                if ((reqTemp != null) && (vstInfo != null)) {
                    String cmd = msg.msg.substring(0, 2);
                    String st = msg.msg.substring(2, 4);
                    // The request is cleared before any answer is sent, so runThread cannot also
                    // time it out.
                    this._req = null;
                    Log.e("nfcsst", cmd + "-" + st);

                    // 隐藏进度
                    UtilsDialog.hideWaiting();

                    ActionBleSync.addResponse(reqTemp._trcd);
                    // Code 303457 gets no answer here, because getCmd already answered it when the
                    // device was bound.
                    if (!reqTemp._trcd.equals("303457")) {
                        // NFC status: the byte at payload chars 6-8 is split into bits 0..6,
                        // becoming entries [0000]..[0006] with values "1" or "0". For example,
                        // "05" sets [0000] and [0002]. The reply carries code 303169 whichever
                        // request triggered it.
                        if (reqTemp._trcd.equals("303167") || reqTemp._trcd.equals("303168") || reqTemp._trcd.equals("303169") || (cmd.equals("A3") && st.equals("11"))) {
                            icsn = msg.msg.substring(6, 8);
                            TreeNode nfcs = ret.node("body.nfcs");
                            byte[] bst = Hex.hex2byte(icsn);
                            for (int i = 0; i < 7; i++) {
                                nfcs.set(String.format("[%04X].status", i), (bst[0] & (1 << i)) > 0 ? "1" : "0");
                            }
                            ret.set("body.st", msg.msg.substring(6, 8));
                            Log.e("nfcsst", icsn);
                            ret.set("sys_head.code", "303169");
                            ret.set("code", "303169");
                            if (reqTemp._hbs != null) {
                                reqTemp._hbs.sendEmptyMessage(0);
                            }
                            reqTemp._bleparm = "suc";
                            UtilsField.setRetCode(ret, "000000");
                            CmdHelper.sendMessage(reqTemp._slot, 0, ret);
                            ControllerHelper.onNotify(ret, ret);
                            return;
                        } else if (reqTemp._trcd.equals("303430")) {
                            DataHelper.setcfg("config.devcfg.303430", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("303431")) {
                            DataHelper.setcfg("config.devcfg.303431", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("30342A")) {
                            DataHelper.setcfg("config.devcfg.30342A", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("30342B")) {
                            DataHelper.setcfg("config.devcfg.30342B", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("30342C")) {
                            DataHelper.setcfg("config.devcfg.30342C", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("30342E")) {
                            DataHelper.setcfg("config.devcfg.30342E", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("30342F")) {
                            DataHelper.setcfg("config.devcfg.30342F", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("303539")) {
                            DataHelper.setcfg("config.devcfg.303539", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("303424")) {
                            DataHelper.setcfg("config.devcfg.303424", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("303438")) {
                            // The gearbox value goes onto the device node together with a
                            // timestamp, and an update is pushed instead of a config write.
                            vstInfo.set("lloc.gearbox", reqTemp._bleparm);
                            vstInfo.set("lloc.bdt", "" + System.currentTimeMillis());
                            LogManager.i("upd", "lloc.st");
                            ControllerHelper.sendUpdate(0, null);
                        } else if (reqTemp._trcd.equals("30342D")) {
                            DataHelper.setcfg("config.devcfg.30342D", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("30341C")) {
                            DataHelper.setcfg("config.devcfg.30341C", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("303538")) {
                            DataHelper.setcfg("config.devcfg.303538", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("30341B")) {
                            DataHelper.setcfg("config.devcfg.30341B", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("30341A")) {
                            DataHelper.setcfg("config.devcfg.30341A", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("303411")) {
                            DataHelper.setcfg("config.devcfg.303411", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("303461")) {
                            DataHelper.setcfg("config.devcfg.303461", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("303462")) {
                            DataHelper.setcfg("config.devcfg.303462", reqTemp._bleparm);
                            UtilsApp.gsSwap().set("device.dinfo", vstInfo.get("lloc.dinfo"));
                            CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                            UtilsField.save();
                        } else if (reqTemp._trcd.equals("303402") && (st.equals("00"))) {
                            ret.set("body.firmware", Hex.hexStringToString(msg.msg.substring(4)).toString());
                            if (reqTemp._h != null) {
                                UtilsField.setRetCode(ret, "000000");

                                Message hmsg = new Message();
                                hmsg.what = 0;
                                hmsg.arg1 = 0;
                                hmsg.obj = reqTemp;
                                reqTemp._rsp = ret.toJson();
                                reqTemp._h.sendMessage(hmsg);
                            }
                            return;
                        }
                        // "suc" replaces _bleparm only after the config branches above have used
                        // the requested value.
                        reqTemp._bleparm = "suc";
                        UtilsField.setRetCode(ret, "000000");
                        CmdHelper.sendMessage(reqTemp._slot, 0, ret);
                        return;
                    }
                } else {
                    // A "11" frame with no pending request or no current device is forwarded only
                    // if it is the A3/11 NFC notice, through onNotify without a slot reply.
                    String cmd = msg.msg.substring(0, 2);
                    String st = msg.msg.substring(2, 4);
                    if (cmd.equals("A3") && st.equals("11")) {
                        icsn = msg.msg.substring(6, 8);
                        TreeNode nfcs = ret.node("body.nfcs");
                        byte[] bst = Hex.hex2byte(icsn);
                        for (int i = 0; i < 7; i++) {
                            nfcs.set(String.format("[%04X].status", i), (bst[0] & (1 << i)) > 0 ? "1" : "0");
                        }
                        ret.set("body.st", msg.msg.substring(6, 8));
                        Log.e("nfcsst", icsn);
                        ret.set("sys_head.code", "303169");
                        ret.set("code", "303169");

                        ControllerHelper.onNotify(ret, ret);
                    }
                }
            } else {
                if ((reqTemp != null)) {
                    // All other types, for example lock and start replies, match like "35": a null
                    // _seq matches trcd "12" or "18", otherwise the sequence byte must match. A
                    // match also plays the sound tied to the request code.
                    if ((reqTemp._seq == null) && (msg.trcd.equals("12") || msg.trcd.equals("18"))) {
                        if (reqTemp._hbs != null) {
                            reqTemp._hbs.sendEmptyMessage(0);
                        }
                        reqTemp._bleparm = "suc";
                        ret.clear();
                        // 播放音频
                        MediaUtil.onCommand(reqTemp._trcd);
                        UtilsField.setRetCode(ret, "000000");
                        CmdHelper.sendMessage(reqTemp._slot, 0, ret);

                        // 隐藏进度
                        UtilsDialog.hideWaiting();
                    } else {
                        if (reqTemp._seq.equals(msg.trsq)) {
                            if (reqTemp._hbs != null) {
                                reqTemp._hbs.sendEmptyMessage(0);
                            }
                            reqTemp._bleparm = "suc";
                            ret.clear();
                            // 播放音频
                            MediaUtil.onCommand(reqTemp._trcd);
                            UtilsField.setRetCode(ret, "000000");
                            CmdHelper.sendMessage(reqTemp._slot, 0, ret);

                            // 隐藏进度
                            UtilsDialog.hideWaiting();
                        }
                    }
                }
            }
        }
    }

    /**
     * 提取命令响应
     *
     * @param msg
     * @return
     */
    @Override
    public boolean getResponse(BtMsg msg) {
        // Cuts the first mlen chars off buf and resets mlen so onRecvice searches for a new
        // header. With mlen 0, an empty pack is cut and parseMsg rejects it for being under 6
        // chars.
        if (buf.length() >= mlen) {
            String pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(pack, msg);
        }
        return false;
    }

    /**
     * Called when the device sends a reset frame. If the current credential is not the recorded
     * default, the stored password becomes "000000", the default credential is rebuilt, and btmode
     * drops to SET_RAND so runThread revalidates. If the default is already in use, a "38" frame
     * in the tid-keyed "66" format is sent instead.
     */
    public void clearPaswd() {
        if (_defpaswd.isEmpty() || !_defpaswd.equals(_paswd)) {
            UtilsBt.setPaswd("000000");
            setkeyDef();
            btmode = MODE_SET_RAND;
        } else {
            BluetoothControl.sendCfg(getCmdRs("38", "0400", btencode));
        }
    }

    /**
     * 解析蓝牙原始消息
     *
     * @param pack
     * @param msg
     * @return
     */
    public boolean parseMsg(String pack, BtMsg msg) {
        // Rejects packs under 6 chars. The two fixed FF01… and FF02… patterns trigger clearPaswd
        // and are not delivered as replies.
        if (pack.length() < 6) {
            return false;
        }

        if (pack.length() >= 20) {
            if (pack.startsWith("FF010101010101010101")) {
                clearPaswd();
                return false;
            } else if (pack.startsWith("FF020202020202020202")) {
                clearPaswd();
                return false;
            }
        }

        if (chkRsp(pack)) {
            try {
                msg.pack = pack;
                String data;
                if (btencode) {
                    // Mode "11" replies are decrypted with the mask key and mode "12" replies with
                    // btrand. The key is stored through SpUtil just before BleHelper.decrypt, in
                    // the same order getCmd uses before bleenc. Other mode bytes are used as they
                    // arrived.
                    String encmd = pack.substring(2, 4);
                    if (encmd.equals("11")) {
                        String encrypt = pack.substring(6, pack.length() - 2);
                        String strkey;
                        // The encrypted part lies between the 6-char header and the 2-char
                        // checksum, and must be a whole number of 32-char blocks. A 40-char frame
                        // gives exactly one block.
                        if (encrypt.length() % 32 != 0) {
                            return false;
                        }

                        strkey = BluetoothControl.getMask();
                        SpUtil.getInstance().setBtKey(strkey);
                        data = pack.substring(0, 6) + BleHelper.decrypt(encrypt) + pack.substring(pack.length() - 2);
                    } else if (encmd.equals("12")) {
                        String encrypt = pack.substring(6, pack.length() - 2);
                        String strkey;
                        if (encrypt.length() % 32 != 0) {
                            return false;
                        }

                        strkey = btrand;
                        SpUtil.getInstance().setBtKey(strkey);
                        data = pack.substring(0, 6) + BleHelper.decrypt(encrypt) + pack.substring(pack.length() - 2);
                    } else {
                        data = pack;
                    }
                    Log.e("dbgEXTRA_DATA decode", data);
                } else {
                    data = pack;
                }
                // Field layout: type at 4-6, sequence at 6-8, payload up to the last two chars,
                // which are the checksum and are not checked. If an index error stops this
                // partway, true is still returned, but onMessage skips the frame because trcd
                // stays null.
                msg.type = data.substring(4, 6);
                msg.trsq = data.substring(6, 8);
                msg.msg = data.substring(8, data.length() - 2);
                msg.trcd = msg.type;
            } catch (StringIndexOutOfBoundsException strIndexOobe) {
                strIndexOobe.printStackTrace();
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * 效验响应数据
     *
     * @param pack
     * @return
     */
    public boolean chkRsp(String pack) {
        // Accepts every pack, so parseMsg relies only on its length and reset-pattern tests.
        return true;
    }

    @Override
    public void clear() {
        // Cancelling under _lock keeps this from overlapping the locked section of sendValid.
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    /**
     * The firmware-update callbacks below have empty bodies, so calls to them do nothing in this
     * class.
     */
    @Override
    public void initFrimUpdate(OnBleMsg ctrl, int status) {

    }

    @Override
    public void sendFirm(String firm) {

    }

    @Override
    public void sendFirmInfo(String info) {

    }

    @Override
    public void sendFirmCheck(String check) {

    }

    @Override
    public void sendFirmUpdate(String req) {

    }

    @Override
    public void checkThread() {
        // Each call runs one tick; sendCmd, sendValid and setConnect all tick this way.
        runThread();
    }

    private void runThread() {
        _stimer = System.currentTimeMillis();

        // While the handshake is incomplete or btrand is not 32 chars, validation is sent on every
        // 4th tick. Once it completes, _validseq stops changing, so the even test gives the same
        // answer on every later tick.
        if (BluetoothControl.isConnected()) {
            if ((btmode < MODE_VALID) || (btrand.length() != 32)) {
                _validseq++;
                if ((_validseq % 4) == 0) {
                    sendValid();        //发授权
                }
            }
            if ((_validseq % 2) == 0) {
                BluetoothControl.onReadRemoteRssi();        //读rssi值
            }
        }

        try {
            // The pending request fails with EC0177 either 5 seconds after sendCmd or once the
            // tick time passes _req._expire minus 3. It is then dropped so only one failure is
            // reported.
            if (_req != null) {
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > (_req._expire - 3)) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {

            // 隐藏进度
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * Builds a 40-char frame: "FF" (2), mode (2), cmd (2), sequence (2), payload (30), checksum
     * (2). Mode is "00" when unencrypted, "11" before the handshake and "12" after it. The 40
     * chars match the mlen that onRecvice expects for replies.
     */
    public String getCmd(String cmd, String data, boolean enc) {
        UtilsField.btkey(null);
        ++gsSequence;
        if (gsSequence > 255) {
            gsSequence = 0;
        }

        // Short payloads are zero-filled and long ones truncated to 30 chars, for example "7100"
        // becomes "7100" followed by 26 zeros. A mode "02" credential ("02" plus 28 chars) fits
        // exactly.
        String BT_BIN_Str = data + gsFill;
        BT_BIN_Str = BT_BIN_Str.substring(0, 30);

        // Only the first frame built for a request stamps its _seq; sendCmd empties _seq for that
        // purpose.
        if (_req != null && _req._seq.isEmpty()) {
            this._req._seq = String.format("%02X", gsSequence);
        }

        String buf;
        if (enc) {
            if (btmode < MODE_VALID) {
                buf = String.format("FF%s%s%02X%s",
                        "11",
                        cmd,
                        gsSequence,
                        BT_BIN_Str);
            } else {
                buf = String.format("FF%s%s%02X%s",
                        "12",
                        cmd,
                        gsSequence,
                        BT_BIN_Str);
            }
        } else {
            buf = String.format("FF%s%s%02X%s",
                    "00",
                    cmd,
                    gsSequence,
                    BT_BIN_Str);
        }
        LogManager.i("send", buf);

        // checksum is taken over the plain frame
        char[] hs = Hex.hex2char(buf);
        int sum = 0;
        for (char h : hs) {
            sum += h;
        }
        sum %= 256;

        // Sequence plus payload (32 chars) are encrypted and replace their plain form. The
        // checksum stays the one taken from the plain frame. The key is the mask before the
        // handshake and btrand after it.
        if (enc) {
            String sendStr = String.format("%02X%s",
                    gsSequence,
                    BT_BIN_Str);

            String strKey;
            if (btmode < MODE_VALID) {
                strKey = BluetoothControl.getMask();
            } else {
                strKey = btrand;
            }
            SpUtil.getInstance().setBtKey(strKey);
            sendStr = BleHelper.bleenc(sendStr);
            if (btmode < MODE_VALID) {
                buf = String.format("FF%s%s%s", "11", cmd, sendStr);
            } else {
                buf = String.format("FF%s%s%s", "12", cmd, sendStr);
            }
        }

        return String.format("%s%02X", buf, sum);
    }

    /**
     * Builds a mode "66" frame. Its payload comes from the terminal id rather than the data
     * argument, and it is always encrypted, whatever enc says. Layout and checksum follow getCmd.
     */
    public String getCmdRs(String cmd, String data, boolean enc) {
        UtilsField.btkey(null);
        ++gsSequence;
        if (gsSequence > 255) {
            gsSequence = 0;
        }

        String BT_BIN_Str = Hex.encodeHexStr((UtilsField.tid() + "1234567").getBytes()) + gsFill;
        BT_BIN_Str = BT_BIN_Str.substring(0, 30);

        if (_req != null && _req._seq.isEmpty()) {
            this._req._seq = String.format("%02X", gsSequence);
        }

        String sendStr;
        String buf = String.format("FF%s%s%02X%s",
                "66",
                cmd,
                gsSequence,
                BT_BIN_Str);

        char[] hs = Hex.hex2char(buf);
        int sum = 0;
        for (char h : hs) {
            sum += h;
        }
        sum %= 256;
        sendStr = String.format("%02X%s",
                gsSequence,
                BT_BIN_Str);

        // The key comes from the hex of the terminal id repeated three times, cut to 32 chars. It
        // therefore needs neither the mask nor btrand, which clearPaswd and code 303339 use.
        String strkey = Hex.bytesToHex((UtilsField.tid() + UtilsField.tid() + UtilsField.tid()).getBytes()).substring(0, 32);

        SpUtil.getInstance().setBtKey(strkey);
        sendStr = BleHelper.bleenc(sendStr);
        buf = String.format("FF%s%s%s", "66", cmd, sendStr);

        return String.format("%s%02X", buf, sum);
    }

    /**
     * These helpers fix the command byte: "34" timer, "33" validation, "39" beacon, and "12" for
     * lock, unlock, trunk, start, stop and panic, which differ only in payload.
     */
    public String cmdTimer() {
        return getCmd("34", "", btencode);
    }

    public String cmdValid() {
        return getCmd("33", _paswd, btencode);
    }

    public String cmdBeacon(String devid) {
        return getCmd("39", devid, btencode);
    }

    public String cmdLock(String param) {
        return getCmd("12", param, btencode);
    }

    public String cmdUnLock(String param) {
        return getCmd("12", param, btencode);
    }

    public String cmdTrunkOpen() {
        return getCmd("12", "08000000", btencode);
    }

    public String cmdTrunkClose() {
        return getCmd("12", "00080000", btencode);
    }

    /**
     * Appends an index pair to the start payload. The first byte comes from the request's 303411
     * value if positive, else from config.devcfg.303411; "00" keeps the default "1E". The second
     * byte is config.devcfg.303410 in hex. For example, 303411 = 10 and 303410 = "5" with param
     * "020000" give "0200000A05".
     */
    public String cmdStart(TreeNode req, String param) {
        TreeNode vstInfo = UtilsField.curdev();
        String strIdx = "1E";
        try {
            String strTemp = "1E";

            if (req.getInt("303411") > 0) {
                strTemp = String.format("%02X", req.getInt("303411"));
            } else if (vstInfo != null) {
                String strCfg = DataHelper.getcfg("config.devcfg.303411");
                try {
                    strTemp = String.format("%02X", Integer.parseInt(strCfg));
                } catch (Exception e) {
                    // an unparsable index is sent as configured, without the 303410 part
                    strIdx = strCfg;
                    throw e;
                }
            }
            if (!strTemp.equals("00")) {
                strIdx = strTemp;
            }

            // If 303410 cannot be parsed, the outer catch keeps strIdx without this second byte.
            strIdx = strIdx + String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
        } catch (Exception e) {
            // keep the part collected so far
        }

        return getCmd("12", param + strIdx, btencode);
    }

    public String cmdStop(String param) {
        return getCmd("12", param, btencode);
    }

    public String cmdPainc() {
        return getCmd("12", "00000100", btencode);
    }

    @Override
    public boolean isValid() {
        return (btmode == MODE_VALID);
    }

    /**
     * True in every state except UNKNOWN, so a link that has not finished its handshake still
     * counts as connected.
     */
    public boolean isConnect() {
        return (btmode != MODE_UNKNOWN);
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    /**
     * Maps six-digit request codes to frames. An unmapped code or 303310 returns "", which sendCmd
     * answers with EC0179. Many branches write _req._bleparm, so they expect sendCmd to have set
     * _req first. Codes 303457 and 303458 may answer the request themselves and return "-".
     */
    @Override
    public String getCmd(String code, TreeNode req) {
        if (code.equals("303130")) //303130 打开行李箱
        {
            return cmdTrunkOpen();
        } else if (code.equals("303131"))//303131 关闭行李箱
        {
            return cmdTrunkClose();
        } else if (code.equals("303124"))//303124
        {
            return cmdStop("00002000");
        } else if (code.equals("303125"))//303125
        {
            return cmdStop("00020000");
        } else if (code.equals("303126"))//303126
        {
            return cmdStop("00030000");
        } else if (code.equals("303127"))//303127
        {
            return cmdStop("00070000");
        } else if (code.equals("303120"))//303120
        {
            return cmdStart(req, "020000");
        } else if (code.equals("303121"))//303121
        {
            return cmdStart(req, "030000");
        } else if (code.equals("303122"))//303122
        {
            return cmdStart(req, "070000");
        } else if (code.equals("303101"))//303101 恐慌报警
        {
            return cmdPainc();
        } else if (code.equals("303103"))//303103
        {
            return cmdLock("00004000");
        } else if (code.equals("303110"))//303110
        {
            // With config setting rev1 = "1", 303110 sends the same payload as 303111, and 303115
            // the same as 303116.
            if (DataHelper.getcfg("config.setting.rev1", "0").equals("1")) {
                return cmdLock("00050000");
            }
            return cmdLock("00010000");
        } else if (code.equals("303111"))//303111
        {
            return cmdLock("00050000");
        } else if (code.equals("303115"))//303115
        {
            if (DataHelper.getcfg("config.setting.rev1", "0").equals("1")) {
                return cmdLock("05000000");
            }
            return cmdUnLock("01000000");
        } else if (code.equals("303116"))//303116
        {
            return cmdUnLock("05000000");
        } else if (code.equals("303132"))//303132
        {
            return cmdLock("00040000");
        } else if (code.equals("303133"))//303133
        {
            return cmdLock("04000000");
        } else if (code.equals("303143"))//303143
        {
            return cmdLock("200000");
        } else if (code.equals("303144"))//303144
        {
            return cmdLock("002000");
        } else if (code.equals("303161"))//303161
        {
            return getCmd("18", "7100", btencode);
        } else if (code.equals("303162"))//303162
        {
            return getCmd("18", "7200", btencode);
        } else if (code.equals("303163"))//303163
        {
            return getCmd("18", "7300", btencode);
        } else if (code.equals("303310"))//303310
        {
            return "";
        } else if (code.equals("303167"))//303167
        {
            // _bleparm records the code so onMessage can recognise the NFC reply. The idx is sent
            // as two uppercase hex digits, for example 12 becomes "0C".
            _req._bleparm = "303167";
            return getCmd("11", "1110" + String.format("%02X", (req.getInt("idx"))), btencode);
        } else if (code.equals("303168"))//303168
        {
            _req._bleparm = "303168";
            return getCmd("11", "1111" + String.format("%02X", (req.getInt("idx"))), btencode);
        } else if (code.equals("303311"))//303311
        {
            return getCmd("11", "1101", btencode);
        } else if (code.equals("303457"))//303457
        {
            UtilsApp.gsBtCtrl();
            // If the terminal id is not bound, a "3F" frame is sent. If it is bound, no frame is
            // built: success goes straight to the slot, the sound plays, and _req is cleared.
            if (!BluetoothControl.isBound(UtilsField.tid())) {
                return getCmd("3F", "010000", btencode);
            } else {
                TreeNode ret = new TreeNode();
                ret.clear();
                UtilsField.setRetCode(ret, "000000");
                CmdHelper.sendMessage(_req._slot, 0, ret);

                // 播放音频
                MediaUtil.onCommand(_req._trcd);

                _req = null;
                // 隐藏进度
                UtilsDialog.hideWaiting();

                return "-";
            }
        } else if ((code.equals("303458"))) {
            UtilsApp.gsBtCtrl();
            if (!BluetoothControl.isBound(UtilsField.tid())) {
                return getCmd("39", "01", btencode);
            } else {
                TreeNode ret = new TreeNode();
                ret.clear();
                UtilsField.setRetCode(ret, "000000");
                CmdHelper.sendMessage(_req._slot, 0, ret);

                // 播放音频
                MediaUtil.onCommand(_req._trcd);

                _req = null;
                // 隐藏进度
                UtilsDialog.hideWaiting();

                return "-";
            }
        } else if (code.equals("303436"))//303436
        {
            // The three values are sent unencrypted as %02X bytes. A value above 255 produces more
            // than two digits, for example 256 becomes "100", which shifts the fields after it.
            int nEngine = req.getInt("303461");
            int nEnginetype = DataHelper.getcfgInt("config.devcfg.303462", 0);
            int nOpenEngine = DataHelper.getcfgInt("config.devcfg.303436", 0);
            String strData = String.format("1103%02X%02X%02X", nEngine, nEnginetype, nOpenEngine);
            return getCmd("11", strData, false);
        } else if (code.equals("303461"))//303461
        {
            // Operator "1" writes the given values; any other operator sends the unencrypted
            // "39"/"0101" frame instead.
            if (req.get("operator").equals("1")) {
                String strData;
                strData = String.format("1103%02X%02X%02X", req.getInt("303461"), req.getInt("303462"), req.getInt("303436"));
                return getCmd("11", strData, false);
            } else {
                return getCmd("39", "0101", false);
            }
        } else if (code.equals("303462"))//303462
        {
            if (req.get("operator").equals("1")) {
                String strData;
                strData = String.format("%02X%02X", req.getInt("btpke"), req.getInt("btpkerate"));
                return getCmd("38", strData, false);
            } else {
                return getCmd("39", "0101", false);
            }
        } else if (code.equals("303330"))//303330
        {
            // The new-password frame is the app-configured mode prefix, the first 14 password
            // chars and the client MAC. _setpaswd holds the password until the "30"
            // acknowledgement commits it. Shorter passwords throw in substring.
            String pre = UtilsApp.gsAppCfg().get("application.btble.OF.mode");

            _setpaswd = req.get("paswd");
            return getCmd("30", pre + (_setpaswd.substring(0, 14)) + UtilsUUID.getClientBtMac(), btencode);
        } else if (code.equals("303331"))//303331
        {
            // Payload "01", then idx as two decimal digits, then the first 6 hex chars of pname
            // padded with "000000", then the first 14 password chars. For example, idx 3 and pname
            // "AB" give "0103414230" before the password part.
            String aty = "01" + String.format("%02d", req.getInt("idx"));
            aty += Hex.bytesToHexString((req.get("pname") + "000000").getBytes()).substring(0, 6);
            return getCmd("38", aty + (req.get("paswd")).substring(0, 14), btencode);
        } else if (code.equals("303332"))//303332
        {
            String aty = "02" + String.format("%02d", req.getInt("idx"));
            return getCmd("38", aty, btencode);
        } else if (code.equals("303333"))//303333
        {
            String aty = "03" + "00";
            return getCmd("38", aty, btencode);
        } else if (code.equals("303334"))//303334
        {
            String aty = "04" + "00";
            // Only the first 13 chars of the encoded password are appended.
            aty += Password.encode(req.get("paswd")).substring(0, 13);
            return getCmd("38", aty, btencode);
        } else if (code.equals("303339"))//303339
        {
            String aty = "04" + "00";
            // Sent through getCmdRs, so the frame is keyed from the terminal id and its data
            // argument is not used.
            return getCmdRs("38", aty, btencode);
        } else if (code.equals("303409"))//303409
        {
            // The operator value is appended as given, without formatting.
            String aty = "10" + "03" + req.get("operator");
            return getCmd("14", aty, btencode);
        } else if (code.equals("303430"))//303430
        {
            // Configuration writes use sub-command bytes "A2xx", and _bleparm keeps the requested
            // value for onMessage to save on acknowledgement. These frames are always encrypted,
            // whatever btencode is. Some values are hex-formatted (%02X or %02x) and others are
            // appended raw; for example, 303430 = 20 becomes "A22414".
            _req._bleparm = req.get("303430");
            return getCmd("11", "A224" + String.format("%02X", req.getInt("303430")), true);
        } else if (code.equals("303431"))//303431
        {
            _req._bleparm = req.get("303431");
            return getCmd("11", "A225" + String.format("%02X", req.getInt("303431")), true);
        } else if (code.equals("30342A"))//30342A
        {
            _req._bleparm = req.get("30342A");
            return getCmd("11", "A226" + String.format("%02X", req.getInt("30342A")), true);
        } else if (code.equals("30342B"))//30342B
        {
            _req._bleparm = req.get("30342B");
            return getCmd("11", "A227" + req.get("30342B"), true);
        } else if (code.equals("30342C"))//30342C
        {
            _req._bleparm = req.get("30342C");
            return getCmd("11", "A228" + req.get("30342C"), true);
        } else if (code.equals("30342E"))//30342E
        {
            _req._bleparm = req.get("30342E");
            return getCmd("11", "A229" + req.get("30342E"), true);
        } else if (code.equals("30342F"))//30342F
        {
            _req._bleparm = req.get("30342F");
            return getCmd("11", "A22E" + String.format("%02x", req.getInt("30342F")), true);
        } else if (code.equals("303539"))//303539
        {
            _req._bleparm = req.get("303539");
            return getCmd("11", "A230" + String.format("%02x", req.getInt("303539")), true);
        } else if (code.equals("303424"))//303424
        {
            _req._bleparm = req.get("303424");
            return getCmd("11", "A22F" + String.format("%02x", req.getInt("303424")), true);
        } else if (code.equals("303438"))//303438
        {
            // Gearbox uses sub-command "A101", and its value is stored on the device node when
            // acknowledged.
            _req._bleparm = req.get("gearbox");
            return getCmd("11", "A101" + String.format("%02x", req.getInt("gearbox")), true);
        } else if (code.equals("30342D"))//30342d
        {
            _req._bleparm = req.get("30342D");
            return getCmd("11", "A22A" + req.get("30342D"), true);
        } else if (code.equals("30341C"))//30341C
        {
            _req._bleparm = req.get("30341C");
            return getCmd("11", "A22B" + req.get("30341C"), true);
        } else if (code.equals("303538"))//303538
        {
            _req._bleparm = req.get("303538");
            return getCmd("11", "A22C" + req.get("303538"), true);
        } else if (code.equals("30341B"))//30341B
        {
            _req._bleparm = req.get("30341B");
            return getCmd("11", "A22D" + req.get("30341B"), true);
        } else if (code.equals("30341A"))//30341A
        {
            _req._bleparm = req.get("30341A");
            return getCmd("11", "A232" + String.format("%02x", req.getInt("30341A")), true);
        } else if (code.equals("303411"))//303411
        {
            _req._bleparm = req.get("303411");
            return getCmd("11", "A231" + String.format("%02x", req.getInt("303411")), true);
        }
        // An unmapped code yields an empty frame.
        return "";
    }

    /**
     * The bleLock, bleShake and bleUnLock overrides return 0 and send nothing.
     */
    @Override
    public int bleLock() {
        return 0;
    }

    @Override
    public int bleShake() {
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }
}
