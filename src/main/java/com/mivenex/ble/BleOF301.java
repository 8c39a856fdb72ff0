/*
 * Runs a BLE command session with a device: it builds hex-text frames, optionally encrypts them,
 * and sends them through BluetoothControl. It also rebuilds incoming hex text into fixed
 * 40-character packets and matches each reply to the single pending CmdRequest. The static btmode
 * moves from MODE_UNKNOWN to MODE_GET_RAND on connect, and to MODE_VALID when a type-33 reply
 * delivers the session key btrand. Before MODE_VALID, frames are sealed with
 * BluetoothControl.getMask(); after it, they are sealed with btrand. runThread, reached through
 * checkThread, does the periodic work: authorisation retries, time frames, RSSI reads and request
 * timeouts. The pending request _req is shared by sendCmd, onMessage and runThread under _cmdlock.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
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

public class BleOF301 extends IBleCmd {
    /**
     * Millisecond timestamp that getCmdMake sets. getCmd(trcd, in) refuses every "30"-prefixed
     * code until 100 ms after this time. It is static, so all instances share it.
     */
    static long _tcmdlock = 0;
    /**
     * When true, getCmd seals frames with BleHelper.bleenc, and parseMsg decrypts incoming frames
     * whose second byte is 11 or 12.
     */
    public static boolean btencode = true;
    /**
     * Rolling frame sequence shared by getCmd and getCmdRs. It is incremented before use and wraps
     * from 255 to 0, so it runs 1..255, 0, 1 and so on.
     */
    static int gsSequence = 0;
    static int gsi;

    /**
     * The one request waiting for a device reply. Code clears it when the reply arrives, when
     * runThread sees a timeout, or when sendCmd cannot send.
     */
    CmdRequest _req;
    /**
     * buf holds received hex text that has not been consumed yet. mlen is the expected packet
     * length in hex characters, or 0 while no header has been located.
     */
    String buf;
    int mlen;
    int _init;
    final String gsFill;

    String _defpaswd;
    /**
     * _paswd is the mode-prefixed credential sent in type-33 and type-30 frames. _defpaswd is the
     * default value that setkeyDef last recorded, which clearPaswd compares against.
     */
    String _paswd;
    String _uuid;
    String _setpaswd;
    char _spaswd;
    /**
     * Set to 1 while the password dialog is open, so that repeated sendValid ticks do not stack
     * further dialogs.
     */
    int _clrlock;
    CmdRequest _qreq;
    /**
     * Guards sendValid and clear. sendValid uses tryLock, so an overlapping call returns instead
     * of waiting.
     */
    private Lock _lock = new ReentrantLock();

    /**
     * Guards _req between sendCmd storing it and the reply branches of onMessage completing it.
     * _seqlock additionally wraps the sequence comparison in the generic reply branch.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    long _stime;
    /**
     * _stime is when the current request was sent. _thtime is that time plus 5000 ms, which
     * runThread compares with its own tick time.
     */
    long _thtime; // cmd 发送超时控制
    private Timer _timer;

    /**
     * Session phase shared by all instances. sendValid only acts in phases 1 and 2, and getCmd
     * picks the FF11 or FF12 header depending on whether the phase is below MODE_VALID.
     */
    static int btmode;
    final static int MODE_UNKNOWN = 0;
    final static int MODE_GET_RAND = 1;
    final static int MODE_SET_RAND = 2;
    final static int MODE_VALID = 3;
    static String btfirm = "";
    /**
     * Filled from the type-33 reply as trsq plus the message, which gives 2 + 30 = 32 characters
     * for a 40-character packet. runThread only treats the session as keyed when the length is
     * exactly 32.
     */
    static String btrand = ""; // 随机码
    static String btrandkey = ""; // 随机码
    static String enbtfirm = ""; // 加密的firm
    static String enbtrand =""; // 加密的随机码


    public BleOF301() {
        gsFill = "00000000000000000000000000000000";
        mlen = 0;
        buf = "";
        _req = null;

        _init = 0;

        _defpaswd = "";
        _paswd = "";
        _uuid = "";

        _clrlock = 0;
        _qreq = new CmdRequest();

    }

    @Override
    public void sendCmd(CmdRequest req) {
        // A runThread tick runs first, so timeouts and authorisation retries advance even when the
        // command below is refused.
        checkThread();

        // Without an authorised session and a live link, the request is dropped and only its _hb
        // handler is notified. No response code is sent.
        if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
            if (req._hb != null) req._hb.sendEmptyMessage(0);
            _req = null;
            return;
        }

        _cmdlock.lock();
        try {
        _req = req;
        // getCmd stamps _req._seq only while it is empty, and the type 10, 11 and 14 replies are
        // matched against that stamp. Clearing it here ties the request to the frame built next.
        _req._seq = "";
        // The result is either "-" (command lock active), "" (unsupported code), "tcp" (code
        // 303413, for which no frame is written), or a complete frame to send.
        String cmd = getCmd(req._trcd, req._keys);
        _stime = System.currentTimeMillis();
        // runThread answers EC0177 for the request once this 5-second deadline has passed without
        // a matching reply.
        _thtime = _stime + 5000;

        if (cmd.equals("-")) { // 指令锁定中
            TreeNode node = new TreeNode();
            node.clear();

            UtilsField.setRetCode(node, "EC0100");
            CmdHelper.sendMessage(req._slot, 0, node);
        } else if (cmd.isEmpty()) { // 是否可以配置
            TreeNode node = new TreeNode();
            node.clear();

            UtilsField.setRetCode(node, "EC0179");
            CmdHelper.sendMessage(req._slot, 0, node);
        } else {
            if (cmd.equals("tcp")) {
            } else {
                BluetoothControl.sendCfg_3(cmd);
            }
        }
        } finally {
            _cmdlock.unlock();
        }
    }

    /**
     * Builds _paswd from the BLE configuration "mode". Mode 01 uses "01" plus the stored BLE
     * password. Mode 02 uses "02" plus the first 28 characters of the device key, falling back to
     * the default "000000" password. Mode 03 uses "03" plus the first 14 password characters and
     * the client Bluetooth MAC. Any other mode leaves _paswd unchanged. It also refreshes _uuid
     * and always returns 0.
     */
    int getkey() {
        String key = UtilsField.btkey(UtilsField.tid());
        if (key.isEmpty()) {
            key = "02" + UtilsBt.getPaswd("000000");
        }

        _uuid = UtilsUUID.getClientBtMac();
        String mode = BluetoothControl.bleCfg().get("mode");
        if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) { // 本地应用密钥
            _paswd = mode + UtilsBt.getBlePaswd();
            if (_paswd.equals("01"))
                _paswd = "";
        } else if (mode.equals("02")) {
            // The substring needs a key of at least 28 characters. A shorter key throws
            // StringIndexOutOfBoundsException.
            _paswd = mode + key.substring(0, 28);
        } else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
            // This substring needs a stored BLE password of at least 14 characters.
            _paswd = mode + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
        }
        return 0;
    }
    /**
     * Resets _paswd to the default for the current mode and records it in _defpaswd. Modes 01 and
     * 03 with a stored BLE password get an empty value. Mode 02 with a device key gets "02" plus
     * the default password, or an empty value if that password is empty. It always returns true.
     */
    boolean setkeyDef() {
        String key = UtilsField.btkey(UtilsField.tid());
        String mode = BluetoothControl.bleCfg().get("mode");
        if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) { // 本地应用密钥
            _paswd = "";
        } else if (mode.equals("02") && !key.isEmpty()) {
            _paswd = "02" + UtilsBt.getPaswd("000000");
            if (_paswd.equals("02")) {
                _paswd = "";
            }
        } else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "";
        }
        _defpaswd = _paswd;
        return true;
    }

    /**
     * Called once the session key arrives. If _paswd is still the default mode-02 value, getkey
     * rebuilds it, and a differing result is pushed to the device in a type-30 frame. It returns
     * false only when _paswd is null.
     */
    boolean checkPaswd() {
        if (_paswd == null) {
            return false;
        }
        if (_paswd.equals("02" + UtilsBt.getPaswd("000000"))) {  // 默认密码
            getkey();
            if (!_paswd.equals("02" + UtilsBt.getPaswd("000000"))) {
                BluetoothControl.sendCfg(getCmd("30", _paswd, btencode));
            }

        }

        return true;
    }

    @Override
    public void sendValid() {
        // Runs only in MODE_GET_RAND or MODE_SET_RAND. Once the session is valid, or while
        // disconnected, there is nothing to authorise.
        if (btmode >= MODE_VALID
                || btmode == MODE_UNKNOWN)
            return;
        if (!_lock.tryLock())
            return;

        if (_paswd == null || _paswd.isEmpty())
            getkey();

        // If no credential can be derived, the user is asked for one, but only if no dialog is
        // already open. Otherwise a type-33 authorisation frame carries _paswd.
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

    /**
     * Shows a non-cancelable password dialog on the UI thread of the top activity. "Cancel"
     * disconnects and clears the stored and in-memory password. "Connect" accepts four or more
     * characters, stores them, rebuilds _paswd with getkey and resends type 33. Both buttons reset
     * _clrlock, so a later sendValid can ask again.
     */
    public void sendGetPaswd() {
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                builder.setTitle("密码错误,请重新输入连接密码").setIcon(android.R.drawable.ic_dialog_info)
                        .setView(inputServer).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                BluetoothControl.disconnect();
                                UtilsBt.setPaswd("");
                                _paswd = "";
                                _clrlock = 0;
                            }
                        });
                builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String str1 = inputServer.getText().toString();
                        if (str1.length() < 4) {
                            UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
                        } else {
                            UtilsBt.setPaswd(str1);
                            getkey();
                            BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
                        }
                        _clrlock = 0;
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    // bt connect
    @Override
    public void setConnect(boolean status) {
        // On disconnect, the phase returns to MODE_UNKNOWN, which stops sendValid and makes
        // isConnect false. The timer is cancelled before the status display is refreshed.
        if (!status) {
            btmode = MODE_UNKNOWN;
            clear();

            UtilsField.updateBtSt();
            return;
        }

        // The phase is set before the runThread tick, so the tick already counts toward the
        // every-fourth-tick authorisation attempt.
        btmode = MODE_GET_RAND;
        checkThread();

        getkey(); //取配置密码

        UtilsField.updateBtSt(); // 状态切换显示
    }

    // 会话（连接）期间会保持固定的一个随机码，此后通讯加密使用随机码
    // rev onMessage
    @Override
    public boolean onRecvice(String data) {
        // Appends data to buf and, when no packet is in progress, drops two hex characters (one
        // byte) at a time until buf starts with "FF" followed by 00, 01, 02, 11 or 12, or until
        // fewer than 6 characters remain. For example, "00FF12..." loses its leading "00". At most
        // one packet is handled per call and any remainder stays in buf.
        for (; ; ) {
            if (buf.length() + data.length() <= 2)
                break;
            // With a packet already in progress and a valid header at the front, the new data only
            // extends it and no resynchronisation happens.
            if (mlen > 0 && buf.substring(0, 2).equals("FF") && (
                    buf.substring(2, 4).equals("00") ||
                            buf.substring(2, 4).equals("01") ||
                            buf.substring(2, 4).equals("02") ||
                            buf.substring(2, 4).equals("11") ||
                            buf.substring(2, 4).equals("12")
            )) {
                buf = buf + data;
            } else {
                buf = buf + data;
                while (true) {
                    if (buf.length() < 6)
                        break;

                    if (!(buf.substring(0, 2).equals("FF")
                            && (buf.substring(2, 4).equals("00") ||
                            buf.substring(2, 4).equals("01") ||
                            buf.substring(2, 4).equals("02") ||
                            buf.substring(2, 4).equals("11") ||
                            buf.substring(2, 4).equals("12"))
                    ))
                        buf = buf.substring(2);
                    else
                        break;
                }



                if (buf.length() < 2) // head
                    break;

                // Plain frames from getCmd are 4 + 2 + 2 + 30 + 2 = 40 hex characters, that is 20
                // bytes.
                mlen = 40; // 固定包长

            }

            if (mlen <= 0)
                continue;

            // A packet that is still incomplete waits in buf for the next call, and false is
            // returned.
            if (buf.length() < mlen)
                break;

            onMessage();
            return true;
        }
        return false;
    }

    /**
     * Decodes a type-69 status message into a copy of the current device's "lloc" node and
     * forwards it through SendTcpStatus.onStatusBt. A field whose byte is FF (or FFFFFFFF for
     * mileage) is treated as absent and keeps its earlier value. Parse and index failures are
     * caught and end processing without forwarding.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode node0 = UtilsField.curdev();
        TreeNode node = new TreeNode();
        char[] chs = Hex.hex2char(msg.msg);
        // Messages under 10 characters are ignored. Messages that are longer but still under 28
        // characters fail at a later substring and land in the catch blocks.
        if (node0 == null || msg.msg.length() < 10) {
            return;
        }
        node.copy(node0.node("lloc"));
        try {
            byte vst = (byte) chs[0];

            String vst1 = node.get("vst");
            if (vst1.length() != 16 || vst1.equals("0000000000000000")) {
                vst1 = "0000001000000000";
            }
            // Bytes are reordered into a 16-character vst. For a message "0011223344556677..."
            // with the default old vst, the result is "112233" + "55" + "44" + "000000" =
            // "1122335544000000".
            node.set("vst", msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + vst1.substring(10));

            String gsmol = node.get("gsmol");
            String gsmst = node.get("gsmst");
            String gpsol = node.get("gpsol");

            UtilsField.parseVstStatus(node);

            // These three values are read before parseVstStatus and written back after it, so a
            // BLE status packet leaves them as they were.
            node.set("gsmol", gsmol);
            node.set("gpsol", gpsol);
            node.set("gsmst", gsmst);
            if (!msg.msg.substring(12, 14).equals("FF")) {
                // Values are single hex bytes turned into decimal, so "3C" becomes "60".
                node.set("volt", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
                node.set("fmvolt", UtilsField.getStVoltStr(node));
            }

            if (!msg.msg.substring(14, 16).equals("FF"))
                node.set("speed", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));

            if (!msg.msg.substring(16, 18).equals("FF"))
                node.set("fuel", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));

            if (!msg.msg.substring(18, 26).equals("FFFFFFFF"))
                node.set("mileage", "" + Integer.parseInt(msg.msg.substring(18, 26), 16));

            if (!msg.msg.substring(26, 28).equals("FF")) {
                node.set("temp", "" + Integer.parseInt(msg.msg.substring(26, 28), 16));
                node.set("fmtmp", UtilsField.getStTempStr(node));
            }

            node.set("tid", UtilsField.tid());

            UtilsField.parseVstStatus(node);
            SendTcpStatus.onStatusBt(node);

        } catch(NullPointerException e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one packet from buf and dispatches on its type. Type 69 is status. Type 33 installs
     * the session key. Types 30, 38 and 39 complete any pending request. Types 10, 11 and 14
     * complete it only when its _seq equals the packet's sequence. Type 35 and every other type
     * match on sequence, or on a null _seq together with a specific code. Completion means
     * notifying _hbs, marking _bleparm "suc", sending return code 000000 to the request's slot,
     * and clearing _req.
     */
    public void onMessage() {
        BtMsg msg = new BtMsg();
        TreeNode node = new TreeNode();
        CmdRequest req = _req;
        if (getResponse(msg)) {
            // A packet whose field split failed inside parseMsg reaches this point with null
            // fields and is ignored.
            if (msg.trcd == null || msg.type == null) {

            } else {
                //status
                if (msg.type.equals("69")) {
                    // bt status packet parser
                    parserStatus(msg);
                } else if (msg.type.equals("33")) { // set random key
                    // With a 40-character packet this yields 2 + 30 = 32 characters, the length
                    // runThread checks before it starts sending time frames.
                    btrand = msg.trsq + msg.msg; // 设定新会话密码
                    // The phase changes before checkPaswd, so any type-30 frame it builds already
                    // uses the FF12 header and btrand as its key.
                    btmode = MODE_VALID;
                    UtilsField.updateBtSt();
                    checkPaswd();
                } else if (msg.type.equals("30")) { // 修改密码
                    // _setpaswd is captured by getCmd for code 303330. The reply confirms it, so
                    // it becomes the stored password here.
                    if(_setpaswd != null) { // 保存新密码
                        UtilsBt.setPaswd(_setpaswd);
                    }
                    UtilsDialog.hideWaiting();
                    _cmdlock.lock();

                    if (req != null) {
                        if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                        req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(req._slot, 0, node);
                        _req = null;
                    }
                    _cmdlock.unlock();
                } else if (msg.type.equals("38")) { // 修改 ble 密码
                    UtilsDialog.hideWaiting();
                    _cmdlock.lock();
                    if (req != null) {
                        if (req._trcd.equals("303331")) {
                            // After a successful 303331, Bluetooth is marked idle until 60 seconds
                            // from now.
                            MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60000);
                        }
                        if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                        req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(req._slot, 0, node);
                        _req = null;
                    }
                    _cmdlock.unlock();
                } else if (msg.type.equals("39")) {
                    UtilsDialog.hideWaiting();
                    _cmdlock.lock();
                    // A type-39 reply resets both BLESend lock and unlock timestamps to now, even
                    // when no request is pending.
                    BLESend._tmunlock = System.currentTimeMillis();
                    BLESend._tmlock = System.currentTimeMillis();
                    if (req != null) {
                        if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                        req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                    }

                    _cmdlock.unlock();
                } else if (msg.type.equals("10")) { // 设防撤防
                    UtilsDialog.hideWaiting();
                    _cmdlock.lock();

                    // A missing request or a sequence mismatch leaves any pending request waiting,
                    // so only runThread's timeout can end it.
                    if (req == null || !req._seq.equals(msg.trsq)) {

                    } else { // 处理
                        if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        node.clear();
                        MediaUtil.onCommand(_req._trcd);

                        UtilsField.setRetCode(node, "000000");
                        // For the 303320 arm and disarm request, characters 4 to 8 of the reply
                        // are returned as flag1 when the message is at least 12 characters long.
                        if (req._trcd.equals("303320") && msg.msg.length() >= 12) { // 处理 设防状态
                            node.set("flag1", msg.msg.substring(4, 8));
                        }
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    _cmdlock.unlock();
                } else if (msg.type.equals("11")) {
                    UtilsDialog.hideWaiting();
                    _cmdlock.lock();

                    if (req == null || !req._seq.equals(msg.trsq)) {

                    } else { // 处理
                        if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        node.clear();
                        MediaUtil.onCommand(_req._trcd);

                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }

                    _cmdlock.unlock();
                } else if (msg.type.equals("14")) {
                    UtilsDialog.hideWaiting();
                    _cmdlock.lock();
                    BLESend._tmunlock = System.currentTimeMillis();
                    BLESend._tmlock = System.currentTimeMillis();

                    if (req == null || !req._seq.equals(msg.trsq)) {

                    } else { // 处理
                        if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                       if(req._trcd.equals("303437")){
                           // Successful 303437 and 303409 writes also store the submitted value in
                           // the local configuration.
                           DataHelper.setcfg("config.setting.rev2", req._keys.get("303437"));
                       }
                        if(req._trcd.equals("303409")){
                            DataHelper.setcfg("config.setting.rev3", req._keys.get("303409"));
                        }
                        _req._bleparm = "suc";
                        _req._bleparm = "suc";
                        node.clear();
                        MediaUtil.onCommand(_req._trcd);

                        UtilsField.setRetCode(node, "000000");

                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }

                    _cmdlock.unlock();
                } else if (msg.type.equals("35") ) { //after set pw
                    _cmdlock.lock();

                    if (_req != null) {
                        // A request without a sequence is completed by a reply of type 35.
                        // Otherwise the sequence must match, and a mismatch only closes the
                        // waiting dialog.
                        if (_req._seq == null && msg.trcd.equals("35")) {
                            if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                            _req._bleparm = "suc";
                            node.clear();
                            UtilsField.setRetCode(node, "000000");
                            CmdHelper.sendMessage(_req._slot, 0, node);
                            _req = null;
                            UtilsDialog.hideWaiting();
                        } else if (_req._seq.equals(msg.trsq)) { // 处理
                            if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                            _req._bleparm = "suc";
                            node.clear();
                            UtilsField.setRetCode(node, "000000");
                            CmdHelper.sendMessage(_req._slot, 0, node);
                            _req = null;
                            UtilsDialog.hideWaiting();
                        } else {
                            UtilsDialog.hideWaiting();
                        }
                    }
                    _cmdlock.unlock();
                } else {
                    _cmdlock.lock();

                    if (_req != null) {
                        // Held while the sequence is compared and _req is cleared, in addition to
                        // _cmdlock.
                        _seqlock.lock();
                        if (_req._seq == null && msg.trcd.equals("12")) {
                            if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                            _req._bleparm = "suc";
                            node.clear();
                            MediaUtil.onCommand(_req._trcd);
                            UtilsField.setRetCode(node, "000000");
                            CmdHelper.sendMessage(_req._slot, 0, node);
                            _req = null;
                            UtilsDialog.hideWaiting();
                        } else if (_req._seq.equals(msg.trsq)) { // 处理
                            if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                            _req._bleparm = "suc";
                            node.clear();
                            MediaUtil.onCommand(_req._trcd);
                            UtilsField.setRetCode(node, "000000");
                            CmdHelper.sendMessage(_req._slot, 0, node);
                            _req = null;
                            UtilsDialog.hideWaiting();
                        }
                        _seqlock.unlock();
                    }

                    _cmdlock.unlock();
                }

            }
        }
    }

    // 取得数据
    @Override
    public boolean getResponse(BtMsg msg) {
        // Cuts the first mlen characters off buf and resets mlen to 0, so the next onRecvice
        // searches for a fresh header. With mlen at 0 the test passes for any buf, and the empty
        // slice it produces is then rejected by parseMsg's length check.
        if (buf.length() > mlen - 1) {
            String sBuf = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(sBuf, msg);
        }
        return false;
    }

    /**
     * If the session still runs on the recorded default credential, a type-38 reset frame from
     * getCmdRs is sent and nothing else changes. Otherwise the stored password goes back to
     * "000000", the default is recomputed, and the phase drops to MODE_SET_RAND so sendValid
     * authorises again.
     */
    public void clearPaswd() {
        if (!_defpaswd.isEmpty() && _defpaswd.equals(_paswd)) {    // 发送清初始化密码
            BluetoothControl.sendCfg(getCmdRs("38", "0400",btencode));
            return;
        }
        UtilsBt.setPaswd("000000");

        setkeyDef();
        btmode = MODE_SET_RAND;
    }

    public boolean parseMsg(String sBuf, BtMsg msg) {
        // 解析包
        if (sBuf.length() < 6) return false; // 数据包长度错误

        // These two fixed 20-character prefixes are echo packets. They trigger clearPaswd and are
        // not dispatched.
        if (sBuf.length() >= 20) {
            if (sBuf.startsWith("FF010101010101010101")) { // 清初始化密码 echo
                clearPaswd();
                return false;
            } else if (sBuf.startsWith("FF020202020202020202")) {
                clearPaswd();
                return false;
            }
        }

        if (!chkRsp(sBuf))
            return false;

        try {
            msg.pack = sBuf; // 包内容
            if(btencode) {
                String s = sBuf.substring(2,4);
                if(s.equals("11")){
                    String enbuf = sBuf.substring(6);
                    enbuf = enbuf.substring(0, enbuf.length() - 2);
                    // The encrypted body lies between the 6-character header and the 2-character
                    // checksum. A 40-character packet leaves 40 - 6 - 2 = 32 characters, which is
                    // one multiple of 32.
                    if (enbuf.length() % 32 != 0)
                        return false;
                    String key = BluetoothControl.getMask();
                    // The key is stored through SpUtil right before BleHelper.decrypt, the same
                    // pairing getCmd uses before bleenc. Type 11 uses the link mask and type 12
                    // uses the session key btrand.
                    SpUtil.getInstance().setBtKey(key);
                    String bufr = BleHelper.decrypt(enbuf);

                    sBuf = sBuf.substring(0, 6) + bufr +  sBuf.substring(sBuf.length() - 2);
                }else if(s.equals("12")) {
                    String enbuf = sBuf.substring(6);
                    enbuf = enbuf.substring(0, enbuf.length() - 2);
                    if (enbuf.length() % 32 != 0)
                        return false;
                    String key = btrand;
                    SpUtil.getInstance().setBtKey(key);
                    String bufr = BleHelper.decrypt(enbuf);

                    sBuf = sBuf.substring(0, 6) + bufr +  sBuf.substring(sBuf.length() - 2);
                }
                // only the packet header is logged, the payload may carry passwords
                Log.e("EXTRA_DATA decode", sBuf.substring(0, 6));
            }
            // After decryption the layout is FF, mode, type, sequence, message, checksum. For
            // "FF1233" + "07" + ..., type is "33" and trsq is "07". True is returned even if a
            // substring failed, leaving the fields null for onMessage to skip.
            msg.type = sBuf.substring(4, 6); // 报文类型 如：69
            msg.trsq = sBuf.substring(6, 8); // TR序列码
            msg.msg = sBuf.substring(8, sBuf.length() - 2);   // 报文
            msg.trcd = msg.type; // 交易码 用于判断强制断开及状态上报，取类型
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void sendDis() {
        // Only an authorised session sends the time frame: type 34, unencrypted, carrying the
        // current iBeacon distance as hex.
        if (btmode == MODE_VALID){
            long ctime = System.currentTimeMillis();
            BluetoothControl.sendCfg(cmdTimer());
        }
    }

    @Override
    public void clear() {
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    @Override
    public void checkThread() {
        runThread();
    }

    private long _stimer; // 心跳超时控制
    private int _validseq = 0;
    /**
     * Each tick while connected increments _validseq. A keyed session sends a time frame every 6th
     * tick, and an unkeyed one tries authorisation every 4th tick, for example on ticks 4, 8 and
     * 12. RSSI is read every 2nd tick. Then the pending request is checked: past _thtime it gets
     * EC0177, and past _req._expire minus 3 it is dropped without a code. The method is
     * synchronized, so ticks never overlap.
     */
    private synchronized void runThread() {
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            _validseq++;
            if (btmode >= MODE_VALID && btrand.length() == 32) {
              if(_validseq%6 == 0)
                 sendDis();
            } else {
                if(_validseq % 4 == 0) {
                    sendValid();
                }
            }
            if(_validseq % 2 == 0)
                BluetoothControl.onReadRemoteRssi();
            Log.i("_validseq", "" + _validseq);
        }

        try {
            if (_req != null) {
                if (_stimer > _thtime) { // 发送指令超时
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > _req._expire - 3) { // 门户接口超时
                    UtilsDialog.hideWaiting(); // 虽然不在界面,先关闭等待,
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * Builds one frame. The sequence is advanced, and the payload is zero-padded and cut to
     * exactly 30 characters. A pending request without a sequence is stamped with it. The checksum
     * is summed over the plain frame. For example, cmd "34" with sequence 5 and payload "07" gives
     * "FF003405" followed by "07" and 28 zeros, and a checksum of (255 + 0 + 52 + 5 + 7) % 256 =
     * 63, written as "3F".
     */
    public String getCmd(String cmd, String payload, boolean encode) {
        String key = UtilsField.btkey(null);
        gsSequence += 1;
        if (gsSequence > 255) {
            gsSequence = 0;
        }
        // Payloads longer than 30 characters are silently truncated. For example, the 303330 login
        // payload keeps only mode, password and the first 14 MAC characters.
        payload += "00000000000000000000000000000000000";
        payload = payload.substring(0, 30);

        if (_req != null) {
            // _req._seq must be non-null here. sendCmd sets it to "", so only the first frame
            // built for a request stamps its sequence.
            if (_req._seq.isEmpty()) {
                _req._seq = String.format("%02X", gsSequence);
            }
        }

        String buf;
        if (encode) {
            if (btmode < MODE_VALID)
                buf = String.format("FF11%s%02X%s", cmd, gsSequence, payload);
            else
                buf = String.format("FF12%s%02X%s", cmd, gsSequence, payload);

        } else {
            buf = String.format("FF00%s%02X%s", cmd, gsSequence, payload);
        }

        // the payload may carry passwords and is not logged
        LogManager.i("send", cmd);
        char[] chs = Hex.hex2char(buf);
        int cs = 0;

        for (int i = 0; i < chs.length; i++) {
            cs = cs + (int) chs[i];
        }
        cs = cs % 256;

        // When encrypting, the sequence and payload (32 characters) are replaced by BleHelper
        // output keyed with the mask before MODE_VALID and with btrand after it. The header and
        // command byte stay in clear.
        if(encode) {
            String tmp0 = "";
            tmp0 = String.format("%02X%s", gsSequence, payload);
            String pw;
            if (btmode < MODE_VALID) {
                pw = BluetoothControl.getMask();
            }else{
                pw =  btrand;
            }

            SpUtil.getInstance().setBtKey(pw);
            String bufr = BleHelper.bleenc(tmp0);
            tmp0 = "";
            if (btmode < MODE_VALID)
                tmp0 = String.format("FF11%s%s",
                        cmd, bufr);
            else
                tmp0 = String.format("FF12%s%s",
                        cmd, bufr);
            buf= tmp0;
        }else{
            buf = String.format("FF00%s%02X%s", cmd, gsSequence, payload);
        }

        // The checksum appended is always the one from the plain frame, including for encrypted
        // frames.
        return String.format("%s%02X", buf, cs);
    }


    /**
     * Builds an FF66 frame that is always encrypted, whatever encode says. The payload argument is
     * replaced by the hex of tid + "1234567", padded and cut to 30 characters. The key is the
     * first 32 hex characters of the tid repeated three times, so the tid must be at least 6
     * single-byte characters for that substring. Sequence and checksum handling match getCmd.
     */
    public String getCmdRs(String cmd, String payload, boolean encode) {
        String key = UtilsField.btkey(null);
        gsSequence += 1;
        if (gsSequence > 255) {
            gsSequence = 0;
        }

        String tid = UtilsField.tid();

        payload =  Hex.encodeHexStr((tid + "1234567").getBytes()) + "0000000000000000000000000000";
        payload = payload.substring(0, 30);

        if (_req != null) {
            if (_req._seq.isEmpty()) {
                _req._seq = String.format("%02X", gsSequence);
            }
        }

        String buf;

        buf = String.format("FF66%s%02X%s", cmd, gsSequence, payload);

        char[] chs = Hex.hex2char(buf);
        int cs = 0;

        for (int i = 0; i < chs.length; i++) {
            cs = cs + (int) chs[i];
        }
        cs = cs % 256;


        String tmp0 = "";
        tmp0 = String.format("%02X%s", gsSequence, payload);
        String pw;
        pw =  Hex.bytesToHex((tid + tid + tid).getBytes()).substring(0,32);


        SpUtil.getInstance().setBtKey(pw);
        String bufr = BleHelper.bleenc(tmp0);
        tmp0 = "";

        tmp0 = String.format("FF66%s%s",
                        cmd, bufr);

        buf= tmp0;

        String str = String.format("%s%02X", buf, cs);

        return str;
    }

    public String cmdTimer() { // 对时
        // The distance is formatted with %02X, and the frame is never encrypted.
        return getCmd("34", String.format("%02X",
                UtilsApp.gsIbeacon().getDis())
                , false);
    }

    public String cmdValid() { // 授权
        return getCmd("33", _paswd, btencode);
    }

    public String cmdBeacon(String bts) {
        return getCmd("39", bts, btencode);
    }

    /**
     * Builds the start payload: fac, then a delay byte, then a byte from config 303410, then "08".
     * The delay comes from config 303413 as decimal and falls back to 1E when it is 00 or when
     * there is no current device. For example, 303413 = "20" and 303410 = "5" give "020000" + "14"
     * + "05" + "08". If 303410 fails to parse, that byte is left out.
     */
    public String cmdStart(String fac) {
        String fid = "08"; // ign
        TreeNode node0 = UtilsField.curdev();
        String tmp = "1E";
        try {
            String delay = "1E";
            if (node0 != null) {
                delay = DataHelper.getcfg("config.devcfg.303413");
                try {
                    delay = String.format("%02X", Integer.parseInt(delay));
                } catch (Exception e) {
                    // an unparsable delay setting is sent as it is
                    return getCmdMake("1A", fac + delay + fid, "303120", 50, btencode);
                }
            }
            if (!delay.equals("00")) {
                tmp = delay;
            }

            tmp += String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
        } catch (Exception e) {}
        return getCmdMake("1A", fac+tmp+fid, "303120",50, btencode);
    }


    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    /**
     * Appends four timing bytes to the payload: duration, power delay, auto-unlock and power-off.
     * Configuration zeros become 10, 5 and 10, and an 8-character payload first gets "00". It then
     * sets the command lock, capped at 2000 ms. With the defaults and duration 5, (5 + 10 + 10 +
     * 5) * 100 = 3000 ms, capped to 2000. Duration 130 gives (130 - 128) * 200 = 400 ms.
     */
    public String getCmdMake(String cmd, String paylen, String trcd, int dura, boolean encode) {
        int key_powdey = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        int key_powoff = DataHelper.getcfgInt("config.devcfg.key_powoff", 0);
        int time = DataHelper.getcfgInt("config.devcfg.key_" + trcd, 0x0);
        int automatic_unlock = DataHelper.getcfgInt("config.devcfg.key_303000",0x0);

        long tim = System.currentTimeMillis();
        if (time != 0) {
            dura = time;
        }
        if (automatic_unlock == 0)
            automatic_unlock = 5;
        if (key_powdey == 0)
            key_powdey = 10;
        if(key_powoff == 0)
            key_powoff = 10;
        if (paylen.length() == 8) {
            paylen += "00" + String.format("%02X%02X%02X%02X",  dura, key_powdey, automatic_unlock, key_powoff);
        } else {
            paylen += String.format("%02X%02X%02X%02X",  dura, key_powdey, automatic_unlock,key_powoff);
        }

        if (dura > 128) { // sta 闭锁
            _tcmdlock = (dura - 128) * 200 + tim;
        } else { // 脉冲
            _tcmdlock = (dura + key_powdey + key_powoff + automatic_unlock) * 100 + tim;
        }
        // 指令锁定最多 2 秒
        if (_tcmdlock > tim + 2000) {
            _tcmdlock = tim + 2000;
        }
        // Only "39" keeps its own type. Every other value, including the "12" that getCmd(trcd,
        // in) passes, is sent as type 1A.
        if (cmd.equals("39")) {
            return getCmd("39", paylen, btencode);
        }
        return getCmd("1A", paylen, btencode);
    }

    @Override
    public String getCmd(String trcd, TreeNode in) {
        long time = System.currentTimeMillis();
        if(trcd.startsWith("30")) { // 只做限制配置类,脉冲类
            // getCmdMake may set _tcmdlock up to 2000 ms ahead, so a following "30" code is
            // refused until 100 ms after that moment.
            if (time - _tcmdlock < 100) {
                return "-";
            }
        }

        if (trcd.equals("303130")) {//代驾
            return getCmdMake("12", "08000000", "303130",30, btencode);
        } else if (trcd.equals("303131")) { // 临时自动锁门
            return getCmdMake("12", "00080000", "303131",30, btencode);
        } else if (trcd.equals("303124")) { // 开后箱盖
            return getCmdMake("12", "00002000", "303125",50, btencode);
        } else if (trcd.equals("303125")) { // 寻车
            return getCmdMake("12", "00020000", "303125",50, btencode);
        } else if (trcd.equals("303126")) { // 喇叭
            return getCmdMake("12", "00030000", "303125",50, btencode);
        } else if (trcd.equals("303127")) { // 车载音乐
            return getCmdMake("12", "00070000", "303125",50, btencode);
        } else if (trcd.equals("303120")) { // 车门启动
            return cmdStart("020000");

        } else if (trcd.equals("303121")) { // 尾门启动
            return cmdStart("030000");

        } else if (trcd.equals("303122")) { // 测试启动
            return cmdStart("070000");
        } else if (trcd.equals("303101")) { // HSB启动
            return getCmdMake("12", "00000100", "303101",30, btencode);
        } else if (trcd.equals("303103")) { // 补电
            return getCmdMake("12", "00004000", "303103",5, btencode);

        }  else if (trcd.equals("303110")) { // 闭锁
            String resit = DataHelper.getcfg("config.setting.rev1", "0");
            if (resit.equals("1")) {
                return getCmdMake("12", "00050000", "303132",50, btencode);
            }else {
                return getCmdMake("12", "00010000", "303110", 5, btencode);
            }
        }else if (trcd.equals("303111")) { // 隐蔽闭锁
            return getCmdMake("12", "00050000", "303132",50, btencode);
        } else if (trcd.equals("303115")) { // 解锁
            return getCmdMake("12", "01000000", "303115",5, btencode);

        } else if (trcd.equals("303116")) { // 隐蔽解锁
            return getCmdMake("12", "05000000", "303133",50, btencode);

        } else if (trcd.equals("303132")) {
            return getCmdMake("12", "00040000", "303132",50, btencode);

        } else if (trcd.equals("303133")) {
            return getCmdMake("12", "04000000", "303133",50, btencode);
        } else if (trcd.equals("303112")) { // 紧急闭锁
            String resit = DataHelper.getcfg("config.setting.rev1", "0");
            if (resit.equals("1")) {
                return getCmdMake("39", "00050000", "303132",50, btencode);
            }else {
                return getCmdMake("39", "00010000", "303110", 5, btencode);
            }
        } else if (trcd.equals("303113")) { // 解防盗
            String resit = DataHelper.getcfg("config.setting.rev1", "0");
            if (resit.equals("1")) {
                return getCmdMake("39", "00050000", "303132",50, btencode);
            }else {
                return getCmdMake("39", "00010000", "303110", 5, btencode);
            }
        } else if (trcd.equals("303117")) { // 紧急开锁
            return getCmdMake("39", "01000000", "303115",5, btencode);
        } else if (trcd.equals("303118")) { // 防盗解除
            return getCmdMake("39", "01000000", "303115",5, btencode);
        } else if (trcd.equals("303330")) { // 门户登录
            String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
            // The password is remembered here so that the type-30 reply can store it. The
            // substring needs at least 14 characters.
            _setpaswd  = in.get("paswd");
            return getCmd("30", mode+_setpaswd.substring(0, 14) + UtilsUUID.getClientBtMac(), btencode);
        } else if (trcd.equals("303331")) { // 更新登录密码
            // Payload: "01", the index as two decimal digits, the first three bytes of the name as
            // hex, then 14 password characters, which is 24 characters in total.
            String tmp = "01" + String.format("%02d", in.getInt("idx"));
            tmp += Hex.bytesToHexString((in.get("pname") + "000000").getBytes()).substring(0, 6);
            tmp += in.get("paswd").substring(0, 14);
            return getCmd("38", tmp, btencode);
        } else if (trcd.equals("303332")) { // 更新登录索引
            return getCmd("38", "02" + String.format("%02d", in.getInt("idx")), btencode);
        } else if(trcd.equals("303333")) {

            return getCmd("38", "0300",  btencode);
        } else if(trcd.equals("303334")) {

            return getCmd("38", "0400"+Password.encode(in.get("paswd")).substring(0, 13),  btencode);
       } else if(trcd.equals("303339")) { // 释放密钥

            return getCmdRs("38", "0400", btencode);
        }else if (trcd.equals("303409")) { // 写入操作人身份
            return getCmd("14", "1003" + in.get("operator"), btencode);

        } else if (trcd.equals("303437")) { // 主驾驶员管理开关
            return getCmd("14", "1004" + String.format("%02X", in.getInt("303437")), btencode);

        } else if (trcd.equals("303419")) { // 小版机设定
            return getCmd("14", "1005" + String.format("%02X", in.getInt("303419")), btencode);

        } else if (trcd.equals("303320")) { // 设防撤防
            // Operator "1" sends an encrypted type-11 frame carrying flag1. Any other value sends
            // a fixed, unencrypted type-10 frame.
            if (in.get("operator").equals("1")) {
                return getCmd("11", "0006" + in.get("flag1"), btencode);
            } else {
                return getCmd("10", "000600", false);
            }
        } else if (trcd.equals("303420")) { // 熄火下电
            if (in.get("303420").equals("1")) {
                return getCmd("11", "090108", btencode);
            } else {
                return getCmd("11", "090100", btencode);
            }
        } else if (trcd.equals("303413")) {
            // Relies on sendCmd having stored _req. Its _hb is notified here, and the "tcp" result
            // makes sendCmd write nothing.
            if (_req._hb != null) {
                _req._hb.sendEmptyMessage(0);
                _req = null;
            }
            return "tcp";
        }
        else {
            return "";
        }
    }

    /**
     * Firmware transfer, shake, lock and unlock are not handled by this command set. These
     * overrides do nothing and return 0 where a value is needed.
     */
    @Override
    public void initFrimUpdate(OnBleMsg msg, int type) {  }

    @Override
    public void sendFirm(String filename) {

    }

    @Override
    public void sendFirmInfo(String head) {

    }

    @Override
    public void sendFirmUpdate(String step) {

    }

    @Override
    public void sendFirmCheck(String body1) {

    }

    @Override
    public int bleShake(){
        return 0;
    }
    @Override
    public int bleUnLock(){
       return 0;
    }
    @Override
    public int bleLock(){
        return 0;
    }

    /**
     * Accepts every packet, so parseMsg's own length checks are the only filter.
     */
    public boolean chkRsp(String sBuf) {
        return true;
    }
}
