/*
 * Drives one kind of Bluetooth LE device through framed hex-string commands and replies. getCmd
 * and getCmdRs build the frames, encrypting them through BleHelper with a key first stored in
 * SpUtil, and sendCmd sends them with BluetoothControl.sendCfg while keeping the pending
 * CmdRequest in _req. onRecvice gathers incoming hex into 40-character frames, and onMessage
 * dispatches each frame by type to finish _req, update device state or move the shared static
 * btmode. The handshake goes UNKNOWN, then GET_RAND in setConnect(true), then VALID when a type-33
 * reply supplies btrand, the key for later FF12 frames. checkThread/runThread handle validation
 * resends, distance and RSSI polling, one retry and timeouts.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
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

public class BleOF201 extends IBleCmd {
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Time in ms, set by getCmdMake, that keeps getCmd from building any "30…" code until 100 ms
     * after it.
     */
    static long _tcmdlock = 0;
    /**
     * Shared sequence counter, kept in 0..255 by getCmd and getCmdRs and written as two hex digits
     * into each frame and into _req._seq so replies can be matched by their trsq.
     */
    static int gsSequence = 0;
    static int gsi;
    static String btfirm = "";

    /**
     * When true, getCmd encrypts frames and parseMsg decrypts incoming type 11 and 12 frames.
     */
    public static boolean btencode = true;

    /**
     * Session key taken from the type-33 reply (trsq plus msg). getCmd uses it as the FF12 key
     * once btmode is VALID, and runThread needs it to be 32 characters long before it sends
     * distance frames.
     */
    static String btrand = "";
    static String btrandkey = "";

    /**
     * Holds one of the MODE_ constants. It is static, so every instance sees the same handshake
     * stage.
     */
    static int btmode;
    /**
     * Guards _req between sendCmd, which sets it, and onMessage, which completes and clears it.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();

    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    /**
     * Hard deadline for the pending request, 5000 ms after _stime. After it, runThread answers
     * EC0177.
     */
    long _thtime;
    /**
     * Send time of the pending request. runThread resends once when more than 1100 ms have passed
     * since it.
     */
    long _stime;
    /**
     * Request waiting for a reply, or null when idle. A matching reply, a timeout, a refusal or a
     * failed frame build clears it.
     */
    CmdRequest _req;
    char _spaswd;
    int _init;
    private long _stimer;

    /**
     * Expected frame length in hex characters. 0 means onRecvice must still find a header.
     */
    int mlen = 0;
    private Timer _timer;
    /**
     * Receive accumulator of hex characters. getResponse cuts consumed frames off its front.
     */
    String buf;
    /**
     * Last frame sendCmd sent, resent once by runThread on retry.
     */
    String _lscmd = "";
    /**
     * Snapshot of _paswd taken by setkeyDef. clearPaswd compares it with _paswd to choose between
     * resetting locally and sending a reset frame.
     */
    String _defpaswd = "";
    String _paswd = "";
    String _uuid = "";
    int _clrlock = 0;
    CmdRequest _qreq = new CmdRequest();
    /**
     * Guards _timer in clear. sendValid uses tryLock on it so overlapping calls skip building a
     * validation frame.
     */
    private Lock _lock = new ReentrantLock();

    // override virtual function
    @Override
    public void sendCmd(CmdRequest cr) {
        checkThread();
        // Before validation, or with no link, nothing is sent. The request's _hb handler gets
        // message 0 and the request is dropped.
        if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
            if ( cr._hb != null )
                cr._hb.sendEmptyMessage(0);
            _req = null;
            return;
        }

        _cmdlock.lock();
        try {

        // _req is set before getCmd runs because getCmd writes its sequence number into _req._seq,
        // and only when _seq is empty, so _seq is reset here.
        _req = cr;
        cr._seq = "";

        String cmdtype = getCmd(cr._trcd, cr._keys);
        _stime = System.currentTimeMillis();
        // Example: a send at t=0 retries at a runThread pass after 1100 ms and times out on a pass
        // after 5000 ms.
        _thtime = _stime + 5000;
        _retry = 0;
        // getCmd returns "-" for a refused command, "" for an unknown code and "tcp" for a code
        // handled without a frame. Any other string is a frame to send.
        if ( cmdtype.equals("-") ) {                    // tm check
            TreeNode tm = new TreeNode();
            tm.clear();
            UtilsField.setRetCode(tm, "EC0100");
            CmdHelper.sendMessage(cr._slot, 0, tm);
            _req = null;
        }

        else if ( cmdtype.isEmpty() ) {
            TreeNode tm = new TreeNode();
            tm.clear();
            UtilsField.setRetCode(tm, "EC0179");
            CmdHelper.sendMessage(cr._slot, 0, tm);
            _req = null;
        }

        else if ( !cmdtype.equals("tcp") ) {
            // Kept so that runThread can resend exactly this frame once.
            _lscmd = cmdtype;
            BluetoothControl.sendCfg(cmdtype);
        }

        } finally {
            _cmdlock.unlock();
        }
    }

    /**
     * Builds _paswd as "02" plus the first 28 characters of the key stored for the current tid,
     * falling back to UtilsBt.getPaswd("000000"). It also records the client Bluetooth MAC in
     * _uuid. A key shorter than 28 characters makes substring throw.
     */
    int getkey() {
        String key = UtilsField.btkey(UtilsField.tid());
        if ( key.isEmpty() )
            key = UtilsBt.getPaswd("000000");

        _uuid = UtilsUUID.getClientBtMac();
        BluetoothControl.bleCfg().get("mode");
        _paswd = "02" + key.substring(0, 28);

        return 0;
    }

    boolean setkeyDef() {
        String key = UtilsField.btkey(UtilsField.tid());
        // Chooses _paswd from the BLE config mode. With "01" or "03" and a stored BLE password it
        // becomes empty. With "02" and a tid key it becomes "02" plus the stored password, or
        // empty when that is empty. Other cases leave it unchanged.
        String mode = BluetoothControl.bleCfg().get("mode");
        if ( mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty() ) {
            _paswd = "";
        } else if ( mode.equals("02") && !key.isEmpty() ) {
            _paswd = "02" + UtilsBt.getPaswd("000000");
            if ( _paswd.equals("02") )
                _paswd = "";
        } else if ( mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty() ) {
            _paswd = "";
        }
        // The result becomes the reference value that clearPaswd compares against.
        _defpaswd = _paswd;
        return true;
    }

    String _setpaswd;
    /**
     * Returns false only when _paswd is null. onMessage calls this right after validation
     * succeeds.
     */
    boolean checkPaswd() {
        if ( _paswd == null )
            return false;

        // If the current key is still the default "02"+password value, it is reloaded from the tid
        // key. When that differs, a type-30 frame is sent with it.
        if ( _paswd.equals("02" + UtilsBt.getPaswd("000000"))) {
            getkey();
            if (!_paswd.equals("02" + UtilsBt.getPaswd("000000"))) {
                String cmd = getCmd("30", _paswd, BleOF201.btencode);
                BluetoothControl.sendCfg(cmd);
            }
        }
        return true;
    }

    @Override
    public void sendValid() {
        // Runs only in GET_RAND or SET_RAND. It is skipped once validated and before any
        // connection.
        if (btmode >= MODE_VALID || btmode == MODE_UNKNOWN) {
            return;
        }

        // tryLock makes a concurrent caller skip this pass instead of waiting. The next runThread
        // pass tries again.
        if (_lock.tryLock() ) {
            if ( _paswd == null || _paswd.isEmpty() )
                getkey();

            if ( _paswd != null && !_paswd.isEmpty() ) {
                BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
            }
            _lock.unlock();
        }
    }

    @Override
    public void sendFirm(String path) {
    }

    @Override
    public void sendFirmCheck(String path) {
    }

    @Override
    public void sendFirmInfo(String path) {
    }

    @Override
    public void sendFirmUpdate(String path) {
    }

    @Override
    public void initFrimUpdate(OnBleMsg cr, int filetype) {

    }

    @Override
    public void setConnect(boolean on) {
        // Disconnect resets the handshake to UNKNOWN, which stops validation and command sending
        // until the next connect.
        if (!on) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
            return;
        }

        // Connect starts the handshake. runThread then calls sendValid on every fourth pass until
        // a type-33 reply arrives.
        btmode = MODE_GET_RAND;
        checkThread();
        getkey();
        UtilsField.updateBtSt();
    }

    @Override
    public boolean onRecvice(String data) {
        // Appends the chunk. At most one frame is dispatched per call, and any surplus stays in
        // buf for the next call.
        buf += data;
        if (buf.length() > 2) {
            if (mlen == 0) {
                // Drops one byte (two hex characters) at a time until the buffer starts with FF00,
                // FF01, FF02, FF11 or FF12, or fewer than 6 characters remain. Example: "12FF12…"
                // loses "12" and stops at "FF12".
                while (buf.length() >= 6) {
                    if (buf.substring(0, 4).equals("FF00")
                            || buf.substring(0, 4).equals("FF01")
                            || buf.substring(0, 4).equals("FF02")
                            || buf.substring(0, 4).equals("FF11")
                            || buf.substring(0, 4).equals("FF12")) {
                        break;
                    }
                    buf = buf.substring(2);
                }

                if (buf.length() >= 6) {
                    // The loop ends with at least 6 characters only on a recognised header, so the
                    // frame length is then fixed at 40 hex characters (20 bytes).
                    mlen = 40;
                }
            }

            // Returns true only when a full frame was handed to onMessage.
            if (mlen > 0 && buf.length() >= mlen) {
                onMessage();
                return true;
            }
        }

        return false;
    }

    public void parserStatus(BtMsg cm) {

        // Handles type-69 status frames. It merges the decoded fields into a copy of the current
        // device's "lloc" node and passes it to SendTcpStatus.onStatusBt.
        TreeNode curdev = UtilsField.curdev();

        TreeNode node = new TreeNode();
        char no[] = Hex.hex2char(cm.msg);
        String eng;

        if (curdev == null || cm.msg.length() < 10) {
            return;
        }

        node.copy(curdev.node("lloc"));
        try {
            int d = no[0];
            String vst = node.get("vst");
            // A missing, wrongly sized or all-zero previous vst is replaced by a fixed
            // 16-character default so that its last 6 characters can be reused below.
            if (vst.length() != 16 || vst.equals("0000000000000000")) {
                vst = "0000001000000000";
            }

            // The new vst is msg characters 2–8, then 10–12, then 8–10 (these two bytes swap
            // places), then the previous vst's last 6 characters, 16 characters in all.
            node.set("vst", cm.msg.substring(2, 8) + cm.msg.substring(10, 12) + cm.msg.substring(8, 10) + vst.substring(10, 16));
            // parseVstStatus can rewrite gpsol, so the value is saved here and restored after the
            // call.
            String sol = node.get("gpsol");
            UtilsField.parseVstStatus(node);
            node.set("gpsol", sol);

            // Each field below is skipped when its bytes are all FF. A message shorter than 28
            // characters throws inside the try, and the catch drops the update.
            if (!cm.msg.substring(12, 14).equals("FF")) {
                node.set("volt", "" + Integer.parseInt(cm.msg.substring(12, 14), 16));
                node.set("fmvolt", UtilsField.getStVoltStr(node));
            }

            if (!cm.msg.substring(14, 16).equals("FF")) {
                node.set("speed", "" + Integer.parseInt(cm.msg.substring(14, 16), 16));
            }

            if (!cm.msg.substring(16, 18).equals("FF")) {
                node.set("fuel", "" + Integer.parseInt(cm.msg.substring(16, 18), 16));
            }

            if (!cm.msg.substring(18, 26).equals("FFFFFFFF")) {
                node.set("mileage", "" + Integer.parseInt(cm.msg.substring(18, 26), 16));
            }

            if (!cm.msg.substring(26, 28).equals("FF")) {
                // Temperature is stored with an offset of 40. Example: byte "3C" = 60 gives 20.
                node.set("temp", "" + (Integer.parseInt(cm.msg.substring(26, 28), 16) - 40));
                node.set("fmtmp", UtilsField.getStTempStr(node));
            }

            node.set("tid", UtilsField.tid());
            // The engine flag is read before the second parseVstStatus so that an off-to-on change
            // can be detected.
            eng = node.get("eng");

            UtilsField.parseVstStatus(node);
            long tm = System.currentTimeMillis()/1000;

            node.set("key_in", "1");
            // An off-to-on change within 60 s of the last 303120 command (s_303120, set in
            // getCmd), newer than the last rdt_sdt, records the start time and stopTime()*60 as
            // the remaining run time.
            if (eng.equals("0") && node.get("eng").equals("1")) {
                if ((tm - curdev.getLong("s_303120")) < 60
                        && curdev.getLong("rdt_sdt") < curdev.getLong("s_303120")
                ) {
                    node.set("lstart", "" + tm);

                    int stoptime = stopTime()*60;
                    node.set("dsdt", "" + stoptime);
                    curdev.set("lloc.dsdt", "" + stoptime);
                    curdev.set("rdt", "" + stoptime);
                    curdev.set("rdt_sdt", "" + tm);
                }
            }

            if (node.get("eng").equals("1")) {
                if ( (tm - curdev.getLong("s_303120")) < 60
                        && curdev.getLong("rdt_sdt") < curdev.getLong("s_303120")
                        ) {
                    int stoptime = stopTime()*60;
                    // Negative run times are clamped to 0. An engine that is off gets dsdt 0.
                    if ( stoptime <= 0 )
                        stoptime = 0;
                    node.set("dsdt", "" + stoptime );
                    curdev.set("lloc.dsdt", "" + stoptime );
                    curdev.set("rdt", "" + stoptime );
                    curdev.set("rdt_sdt", "" + tm);
                }
            } else{
                node.set("dsdt", "0");
            }

            SendTcpStatus.onStatusBt(node);
        }
        catch ( NullPointerException e )
        {
            e.printStackTrace();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    int _retry;
    public void onMessage() {
        BtMsg cm = new BtMsg();
        TreeNode tm = new TreeNode();

        // Works on a snapshot of _req. Branches that complete it also null _req.
        CmdRequest cr =  _req;
        // Nothing happens when no full frame is available or parsing left type or trcd unset.
        if (!getResponse(cm) || cm.trcd == null || cm.type == null) {
            return;
        }

        if ( cm.type.equals("69")) {
            parserStatus(cm);
        }

        else if ( cm.type.equals("33") ) {
            // btrand becomes the key for all later encrypted frames, and the move to VALID lets
            // sendCmd accept requests.
            btrand = cm.trsq + cm.msg;
            btmode = MODE_VALID;
            UtilsField.updateBtSt();
            checkPaswd();
        }

        else if ( cm.type.equals("30") ) {
            // Persists the password chosen by a 303330 request once the device confirms it.
            if ( _setpaswd != null )
                UtilsBt.setPaswd(_setpaswd);

            UtilsDialog.hideWaiting();
            _cmdlock.lock();

            if ( cr != null ) {
                if ( cr._hbs != null )
                    cr._hbs.sendEmptyMessage(0);
                cr._bleparm = "suc";
                tm.clear();
                UtilsField.setRetCode(tm, "000000");
                CmdHelper.sendMessage(cr._slot, 0, tm);
                _req = null;
            }

            _cmdlock.unlock();
        }

        else if ( cm.type.equals("38")) {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if ( cr != null ) {
                if ( cr._trcd.equals("303331") ) {
                    // After a 303331 reply, Bluetooth is marked idle for the next 60 s.
                    MyApplication.getInstance().setBtIdle( System.currentTimeMillis()+60000 );
                }

                if ( cr._hbs != null )
                    cr._hbs.sendEmptyMessage(0);
                cr._bleparm = "suc";
                tm.clear();
                UtilsField.setRetCode(tm, "000000");
                CmdHelper.sendMessage(cr._slot, 0, tm);
                _req = null;
            }
            _cmdlock.unlock();
        }

        else if ( cm.type.equals("39")) {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();

            // Records now as both the last lock and unlock time in BLESend.
            BLESend._tmunlock = System.currentTimeMillis();
            BLESend._tmlock = System.currentTimeMillis();
            if ( cr != null ) {
                if ( cr._hbs != null )
                    cr._hbs.sendEmptyMessage(0);
                cr._bleparm = "suc";
                tm.clear();
                UtilsField.setRetCode(tm, "000000");
                CmdHelper.sendMessage(cr._slot, 0, tm);
                _req = null;
            }
            _cmdlock.unlock();
        }

        else if ( cm.type.equals("3F")) {
            if ( cr != null ) {
                if (cr._hbs != null)
                    cr._hbs.sendEmptyMessage(0);
                cr._bleparm = "suc";
                tm.clear();
                UtilsField.setRetCode(tm, "000000");
                CmdHelper.sendMessage(cr._slot, 0, tm);
                _req = null;
                UtilsDialog.hideWaiting();

                // Bonding is started 1 s later on the main looper. A RuntimeException from it is
                // ignored.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        try {
                            UtilsApp.gsBtCtrl().createBond();
                        } catch (RuntimeException e) {
                        }

                    }
                }, 1000);
            }
        }

        else if ( cm.type.equals("10") ) {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if ( cr != null ) {
                tm.clear();
                MediaUtil.onCommand(cr._trcd);
                UtilsField.setRetCode(tm, "000000");
                // For 303320 the reply's characters 4–12 are returned as flag1. Type-10 replies to
                // other codes do not complete _req, and runThread's timeout ends them.
                if ( cr._trcd.equals("303320") && cm.msg.length() >= 12 ) {
                    tm.set("flag1", cm.msg.substring(4,12) );
                    Log.i("devlog", "FF0010-" + cm.msg.substring(4,12) );
                    CmdHelper.sendMessage(cr._slot, 0, tm);
                    _req = null;

                }
                else if ( cr._trcd.equals("303461") && cm.msg.length() >= 14 ) {
                    // Response "00" carries six one-byte settings in msg characters 2–14. Any
                    // other code still completes the request with only req_rsp set, and the code
                    // is recorded in ActionBleSync.
                    String rsp = cm.msg.substring(0, 2);
                    try {
                        if ( rsp.equals("00") ) {
                            tm.set("body.btpke", cm.msg.substring(2, 4).equals("00") ? "0" : "1");
                            tm.set("body.btpkerate", "" + Integer.parseInt(cm.msg.substring(4, 6), 16));
                            tm.set("body.rssi_unlock", "" + Integer.parseInt(cm.msg.substring(6, 8), 16));
                            tm.set("body.rssi_lock", "" + Integer.parseInt(cm.msg.substring(8, 10), 16));
                            tm.set("body.key_303130", "" + Integer.parseInt(cm.msg.substring(10, 12), 16));
                            tm.set("body.key_powdey", "" + Integer.parseInt(cm.msg.substring(12, 14), 16));
                        }
                        tm.set("req_rsp", "1");
                        UtilsField.setRetCode(tm, "000000");
                        CmdHelper.sendMessage(cr._slot, 0, tm);
                        ActionBleSync.addResponse(cr._trcd, rsp);
                        _req = null;
                        // This early return skips the unlock at the end of the branch, so the lock
                        // is released here. A parse exception falls through and leaves _req
                        // pending.
                        _cmdlock.unlock();
                        return;
                    } catch (Exception e) {
                    }
                }
                // Reached when a type-10 reply did not complete the request.
                UtilsDialog.hideWaiting();
            }
            _cmdlock.unlock();
        }

        else if ( cm.type.equals("11") ) {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            // A reply completes the request only when its trsq echoes the sequence stamped by
            // getCmd, so stale replies are ignored.
            if ( cr != null && cr._seq.equals(cm.trsq) ) {
                if ( cr._hbs != null )
                    cr._hbs.sendEmptyMessage(0);
                cr._bleparm = "suc";
                tm.clear();
                MediaUtil.onCommand(cr._trcd);
                UtilsField.setRetCode(tm, "000000");
                CmdHelper.sendMessage(cr._slot, 0, tm);
                _req = null;

                UtilsDialog.hideWaiting();
            }
            _cmdlock.unlock();
        }

        else if ( cm.type.equals("14") ) {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();

            BLESend._tmunlock = System.currentTimeMillis();
            BLESend._tmlock = System.currentTimeMillis();

            if ( cr != null && cr._seq.equals(cm.trsq) ) {
                if ( cr._hbs != null )
                    cr._hbs.sendEmptyMessage(0);

                // Successful 303437 and 303409 writes also store the sent value in local config.
                if ( cr._trcd.equals("303437") ) {
                    DataHelper.setcfg("config.setting.rev2", cr._keys.get("303437"));
                }

                if ( cr._trcd.equals("303409") ) {
                    DataHelper.setcfg("config.setting.rev3", cr._keys.get("303409"));
                }

                cr._bleparm = "suc";
                cr._bleparm = "suc";
                tm.clear();
                MediaUtil.onCommand(cr._trcd);
                UtilsField.setRetCode(tm, "000000");
                CmdHelper.sendMessage(cr._slot, 0, tm);
                _req = null;

                UtilsDialog.hideWaiting();
            }
            _cmdlock.unlock();
        }

        else if ( cm.type.equals("35") ) {
            _cmdlock.lock();
            if ( cr != null ) {
                // A reply matches when the request has no sequence and trcd is "35", or when trsq
                // equals its sequence. Otherwise only the waiting dialog is hidden and the request
                // stays pending.
                if ( cr._seq == null  && cm.trcd.equals("35") ) {
                    if (cr._hbs != null)
                        cr._hbs.sendEmptyMessage(0);
                    cr._bleparm = "suc";
                    tm.clear();
                    UtilsField.setRetCode(tm, "000000");
                    CmdHelper.sendMessage(cr._slot, 0, tm);
                    _req = null;

                    UtilsDialog.hideWaiting();
                } else if ( cr._seq.equals(cm.trsq) ) {
                    if (cr._hbs != null)
                        cr._hbs.sendEmptyMessage(0);
                    cr._bleparm = "suc";
                    tm.clear();
                    UtilsField.setRetCode(tm, "000000");
                    CmdHelper.sendMessage(cr._slot, 0, tm);
                    _req = null;

                    UtilsDialog.hideWaiting();
                }
                else
                {
                    UtilsDialog.hideWaiting();
                }
            }
            _cmdlock.unlock();
        }

        else {
            _cmdlock.lock();

            // Default branch for other types, including 12, with the same sequence matching. It
            // reads _req directly under both locks.
            if ( _req != null ) {
                _seqlock.lock();

                if ( _req._seq == null && cm.trcd.equals("12") ) {
                    if (_req._hbs != null)
                        _req._hbs.sendEmptyMessage(0);
                    _req._bleparm = "suc";
                    tm.clear();
                    MediaUtil.onCommand(_req._trcd);
                    UtilsField.setRetCode(tm, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, tm);
                    _req = null;

                    UtilsDialog.hideWaiting();
                }
                else if (( _req._seq.equals(cm.trsq) )) {
                    if ( _req._hbs != null )
                        _req._hbs.sendEmptyMessage(0);
                    _req._bleparm = "suc";
                    tm.clear();
                    MediaUtil.onCommand(_req._trcd);
                    UtilsField.setRetCode(tm, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, tm);
                    _req = null;

                    UtilsDialog.hideWaiting();
                }
                _seqlock.unlock();
            }

            _cmdlock.unlock();
        }
    }


    @Override
    public boolean getResponse(BtMsg cm) {
        // Cuts the first mlen characters off buf. Resetting mlen to 0 makes onRecvice look for a
        // header again.
        if (buf.length() >= mlen) {
            String msg = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(msg, cm);
        }

        return false;
    }

    public void clearPaswd() {
        // With no default snapshot, or a changed key, the stored password is reset to "000000",
        // the default is rebuilt and btmode drops to SET_RAND so runThread resumes sendValid.
        // Otherwise a getCmdRs reset frame is sent.
        if (_defpaswd.isEmpty() || !_defpaswd.equals(_paswd)) {
            UtilsBt.setPaswd("000000");
            setkeyDef();
            btmode = MODE_SET_RAND;
            return;
        }

        String msg = getCmdRs("38", "0400", btencode);
        BluetoothControl.sendCfg(msg);
    }

    public boolean parseMsg(String msg, BtMsg cm) {
        // Frames under 6 characters are rejected.
        if (msg.length() < 6)
            return false;

        if ( msg.length() >= 20 ) {
            // Either fixed 20-character prefix triggers clearPaswd, and the frame is consumed
            // without dispatch.
            if ( msg.startsWith("FF010101010101010101") ) {
                clearPaswd();
                return false;
            }
            if ( msg.startsWith("FF020202020202020202") ) {
                clearPaswd();
                return false;
            }
        }

        if ( !chkRsp(msg) )
            return false;

        try {
            cm.pack = msg;
            // The header type (characters 2–4) selects the key: the mask for 11 and btrand for 12.
            // The part between the 6-character header and the 2-character checksum must be a
            // multiple of 32 hex characters. For a 40-character frame it is exactly 32.
            if (btencode) {
                String type = msg.substring(2, 4);
                if (type.equals("11")) {
                    String ss = msg.substring(6, msg.length() - 2);
                    if ( (ss.length() % 32) != 0 ) {
                        return false;
                    }

                    String key = BluetoothControl.getMask();
                    SpUtil.getInstance().setBtKey(key);

                    String enc = BleHelper.decrypt(ss);
                    msg = msg.substring(0, 6) + enc + msg.substring(msg.length() - 2);
                }
                else if (type.equals("12")) {
                    String ss = msg.substring(6, msg.length() - 2);
                    if ( (ss.length() % 32) != 0 ) {
                        return false;
                    }

                    SpUtil.getInstance().setBtKey(btrand);
                    String enc = BleHelper.decrypt(ss);
                    msg = msg.substring(0, 6) + enc + msg.substring(msg.length() - 2);
                }

                Log.e("devlogEXTRA_DATA decode", msg);
            }

            // Layout after decryption: type at 4–6, sequence at 6–8, payload from 8 to the
            // checksum. Example: "FF00"+"34"+"07"+30 body characters+checksum gives type "34",
            // trsq "07".
            cm.type = msg.substring(4, 6);
            cm.trsq = msg.substring(6, 8);
            cm.msg = msg.substring(8, msg.length()-2);
            cm.trcd = cm.type;
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NumberFormatException e){
            e.printStackTrace();
        }
        // Returns true even after a caught parse exception. onMessage then sees null type or trcd
        // and ignores the frame.
        return true;
    }

    private void sendDis() {
        // Distance frames are sent only after validation.
        if ( btmode == MODE_VALID ) {
            BluetoothControl.sendCfg( cmdTimer() );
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

    private int _validseq = 0;
    private synchronized void runThread() {
        // Every call counts a pass. The modulo checks below space out periodic sends relative to
        // how often checkThread is called.
        _stimer = System.currentTimeMillis();

        if ( BluetoothControl.isConnected() ) {
            _validseq++;

            // Validated with a 32-character btrand: distance is sent every 8th pass. Otherwise
            // sendValid is attempted every 4th pass.
            if ( btmode >= MODE_VALID && btrand.length() == 32 ) {
                if (_validseq % 8 == 0) {
                    sendDis();
                }
            } else {            // validate
                if (_validseq % 4 == 0) {
                    sendValid();
                }
            }

            // Remote RSSI is read every 2nd pass while connected.
            if ( _validseq % 2 == 0 ) {
                BluetoothControl.onReadRemoteRssi();
            }
        }


        try {
            // get response
            if (_req != null) {
                // A request unanswered after 1100 ms gets one resend of _lscmd. The return skips
                // the timeout check on that pass.
                if (_stimer - _stime > 1100)
                {
                    if ( _retry == 0 ) {
                        _retry++;
                        // resend data
                        if ( !_lscmd.isEmpty() ) {
                            LogManager.i("devlog send retry", _lscmd);
                            BluetoothControl.sendCfg(_lscmd);
                        }

                        return;
                    }
                }
                // Past the 5 s deadline the caller gets EC0177. Past the request's own _expire
                // minus 3, it is dropped without a reply.
                if (_stimer > _thtime) {
                    // time out
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");

                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();

                    _req = null;
                }

            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
        }

    }

    //==============================================================================================
    // get Command
    //==========================
    static String enbtfirm = "";
    static String enbtrand = "";
    public boolean chkRsp(String msg) {
        // Accepts every frame.
        return true;
    }


    public String getCmd(String trcd, String msgbody, boolean bcrypt) {
        UtilsField.btkey(null);
        // The counter wraps after 255. Example: 255 becomes 256, is reset to 0 and is sent as
        // "00".
        gsSequence++;
        if ( gsSequence > 0xff )
            gsSequence = 0;

        String fill = "00000000000000000000000000000000000";
        // The body is padded with zeros or cut to exactly 30 hex characters (15 bytes). Example:
        // "0400" becomes "0400" followed by 26 zeros.
        String body = (msgbody + fill).substring(0, 30);
        // Only the first frame built for a request stamps its sequence. Later frames, such as the
        // resend, keep the stamped sequence.
        if ( _req != null && _req._seq.isEmpty() )
            _req._seq = String.format("%02X", gsSequence);

        String msg;
        // Before validation the frame header is FF11, and after it FF12. Unencrypted frames use
        // FF00.
        if(bcrypt) {
            if (btmode < MODE_VALID) {
                msg = String.format("FF11%s%02X%s", trcd, gsSequence, body);
            }
            else{
                msg = String.format("FF12%s%02X%s", trcd, gsSequence, body);
            }
        } else {
            msg = String.format("FF00%s%02X%s", trcd, gsSequence, body);
        }

        LogManager.i("send", msg);

        // checksum over the plain frame
        char cs[] = Hex.hex2char(msg);
        int d = 0;
        for ( char c : cs )
            d += c;
        int verify = d % 256;

        // Only sequence plus body (32 hex characters) is encrypted. The header and trcd stay in
        // clear, and the checksum is that of the plain frame.
        if(bcrypt) {
            msg = String.format("%02X%s", gsSequence, body);

            String secretkey = "";
            // The key must be stored in SpUtil before BleHelper.bleenc runs, because that is where
            // the encryption reads it from.
            if ( btmode < MODE_VALID ) {
                secretkey = BluetoothControl.getMask();
            }
            else{
                secretkey = btrand;
            }

            SpUtil.getInstance().setBtKey(secretkey);
            String enc = BleHelper.bleenc(msg);
            if (btmode < MODE_VALID) {
                msg = String.format("FF11%s%s", trcd, enc);
            }
            else{
                msg = String.format("FF12%s%s", trcd, enc);
            }
        } else {
            msg = String.format("FF00%s%02X%s", trcd, gsSequence, body);
        }

        // The final frame is header, trcd, payload and a two-hex-digit checksum: the sum of the
        // plain frame's values from Hex.hex2char, mod 256.
        return String.format("%s%02X", msg, verify);
    }

    public String getCmdRs(String trcd, String msgbody, boolean bcrypt) {
        UtilsField.btkey(null);
        gsSequence++;
        if ( gsSequence > 0xff )
            gsSequence = 0;

        String fill = "0000000000000000000000000000";
        // The body is the hex of tid plus "1234567", padded and cut to 30 characters. The key is
        // taken from tid alone, so this frame does not depend on btmode, the mask or btrand.
        String body = ( Hex.encodeHexStr((UtilsField.tid() + "1234567").getBytes()) + fill).substring(0, 30);
        if ( _req != null && _req._seq.isEmpty() )
            _req._seq = String.format("%02X", gsSequence);

        String msg = String.format("FF66%s%02X%s", trcd, gsSequence, body);

        char cs[] = Hex.hex2char(msg);
        int d = 0;
        for ( char c : cs )
            d += c;

        msg = String.format("%02X%s", gsSequence, body);

        // The key is the first 32 hex characters of tid repeated three times. A tid shorter than 6
        // characters gives fewer and makes substring throw.
        String secretkey = Hex.bytesToHex((UtilsField.tid() + UtilsField.tid() + UtilsField.tid()).getBytes()).substring(0, 32);

        SpUtil.getInstance().setBtKey(secretkey);
        String enc = BleHelper.bleenc(msg);
        msg = String.format("FF66%s%s", trcd, enc);

        return String.format("%s%02X", msg, (d % 256));
    }

    public String cmdTimer() {
        // Sent unencrypted as type 34, carrying the beacon distance as two hex digits.
        return getCmd("34", String.format("%02X", UtilsApp.gsIbeacon().getDis()), false);
    }

    public String cmdValid() {
        return getCmd("33", _paswd, btencode);
    }

    public String cmdBeacon(String data) {
        return getCmd("39", data, btencode);
    }

    public String cmdStart(TreeNode cr, String prefix) {
        TreeNode dev = UtilsField.curdev();
        String idx = "1E";

        try {
            // A positive 303413 in the request is used and saved to config. Otherwise the saved
            // value is used. "00" falls back to "1E".
            if (cr.getInt("303413") > 0) {
                idx = String.format("%02X", cr.getInt("303413"));

                DataHelper.setcfg("config.devcfg.303413", "" + cr.getInt("303413"));
            } else if ( dev != null ) {
                idx = String.format("%02X", DataHelper.getcfgInt("config.devcfg.303413", 0));
            }

            if ( idx.equals("00") )
                idx = "1E";

            if ( dev != null )
                dev.set("l_303413", idx);

            // Appends config 303410 as one more byte. Any exception here is swallowed, leaving idx
            // one byte long.
            idx = idx + String.format("%02X",
                    Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
        } catch (Exception e) {
        }

        // Example: "020000"+"1E"+"05" is 10 characters, so getCmdMake appends its four bytes
        // directly. If 303410 failed, it is 8 characters and gets "00" inserted first.
        return getCmdMake("1A", prefix + idx, "303120", 50, btencode);
    }

    @Override
    public boolean isValid() {
        // True only in MODE_VALID. isConnect below is true in any other non-UNKNOWN mode as well,
        // so before validation too.
        return (btmode == MODE_VALID);
    }

    public boolean isConnect() {
        return (btmode != MODE_UNKNOWN);
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    @Override
    public int bleShake() {
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }

    @Override
    public int bleLock() {
        return 0;
    }

    public String getCmdMake(String trcd, String cmd, String key, int def, boolean bcrpt) {
        int power = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        int off = DataHelper.getcfgInt("config.devcfg.key_powoff", 0);
        int tdly = DataHelper.getcfgInt("config.devcfg.key_" + key, 0);
        int interval = DataHelper.getcfgInt("config.devcfg.key_303000", 0);
        long tm = System.currentTimeMillis();
        // Zero config values fall back to defaults: tdly becomes def, power 10, interval 5, off
        // 10.
        if ( tdly == 0 ) {
            tdly = def;
        }

        if ( interval == 0 ) {
            interval = 5;
        }
        if ( power == 0 )
            power = 10;
        if ( off == 0 )
            off = 10;

        // An 8-character command gets "00" before the four tuning bytes, so both forms end with
        // the same trailing layout.
        if ( cmd.length() == 8 )
        {
            cmd += "00" + String.format("%02X%02X%02X%02X", tdly, power, interval, off);
        }
        else
        {
            cmd += String.format("%02X%02X%02X%02X", tdly, power, interval, off);
        }

        // block further commands until the device has finished this one, at most 2 s
        if ( tdly > 128 )
        {
            _tcmdlock = (tdly-128)*200;
            _tcmdlock += tm;
        }
        else {
            // Example: def 30 with defaults gives (30+10+5+10)*100 = 5500 ms, capped to 2000. tdly
            // 130 gives (130-128)*200 = 400 ms.
            _tcmdlock = (tdly + power + off + interval) * 100;
            _tcmdlock += tm;
        }

        if ( _tcmdlock > tm + 2000 )
            _tcmdlock = tm + 2000;

        // Every trcd except "39" is sent as frame type 1A, so the "12" passed by callers is not
        // used in the frame.
        if (trcd.equals("39"))
            return getCmd("39", cmd, btencode);

        return getCmd("1A", cmd, btencode);
    }

    @Override
    public String getCmd(String trcd, TreeNode cr) {
        long tm = System.currentTimeMillis();

        // Example: a start command at t sets _tcmdlock to t+2000. A "30…" code at t+1000 gives
        // -1000 < 100 and is refused with "-".
        if ( trcd.startsWith("30") && (tm - _tcmdlock) < 100 )
            return "-";

        if (trcd.equals("303130")) {
            return getCmdMake("12", "08000000", "303130", 30, btencode);
        }

        else if (trcd.equals("303143")) {
            return getCmdMake("12", "20000000", "303143", 30, btencode);
        }

        else if (trcd.equals("303144")) {
            return getCmdMake("12", "00200000", "303144", 30, btencode);
        }

        else if (trcd.equals("303131")) {
            return getCmdMake("12", "00080000", "303131", 30, btencode);
        }

        else if (trcd.equals("303124")) {
            // 303124–303127 differ only in payload and share the key_303125 delay setting.
            return getCmdMake("12", "00002000", "303125", 50, btencode);
        }

        else if (trcd.equals("303125")) {
            return getCmdMake("12", "00020000", "303125", 50, btencode);
        }

        else if (trcd.equals("303126")) {
            return getCmdMake("12", "00030000", "303125", 50, btencode);
        }

        else if (trcd.equals("303127")) {
            return getCmdMake("12", "00070000", "303125", 50, btencode);
        }

        else if (trcd.equals("303120")) {
            TreeNode curdev = UtilsField.curdev();
            if ( curdev != null ) {
                curdev.set("s_303120", "" + (System.currentTimeMillis()/1000));
            }

            return cmdStart( cr, "020000");
        }

        else if (trcd.equals("303121")) {
            return cmdStart( cr, "030000");
        }

        else if (trcd.equals("303122")) {
            return cmdStart( cr, "070000");
        }

        else if (trcd.equals("303101")) {
            return getCmdMake("12", "00000100", "303101", 30, btencode);
        }

        else if (trcd.equals("303103")) {
            return getCmdMake("12", "00004000", "303103", 5, btencode);
        }

        else if (trcd.equals("303110")) {
            // Request mode "1" selects a separate payload. Otherwise config rev1 "1" switches to
            // the 303132 payload and delay setting.
            if (cr.get("mode").equals("1")) {
                return getCmdMake("12", "00800000", "303110", 5, btencode);
            }

            if (DataHelper.getcfg("config.setting.rev1", "0").equals("1")) {
                return getCmdMake("12", "00050000", "303132", 50, btencode);
            }
            return getCmdMake("12", "00010000", "303110", 5, btencode);
        }

        else if (trcd.equals("303111")) {
            return getCmdMake("12", "00050000", "303132", 50, btencode);
        }

        else if (trcd.equals("303115")) {
            if (cr.get("mode").equals("1")) {
                return getCmdMake("12", "80000000", "303115", 5, btencode);
            }

            return getCmdMake("12", "01000000", "303115", 5, btencode);
        }

        else if (trcd.equals("303116")) {
            return getCmdMake("12", "05000000", "303133", 50, btencode);
        }

        else if (trcd.equals("303132")) {
            return getCmdMake("12", "00040000", "303132", 50, btencode);
        }


        else if (trcd.equals("303133")) {
            return getCmdMake("12", "04000000", "303133", 50, btencode);
        }

        else if (trcd.equals("303112")) {
            if (DataHelper.getcfg("config.setting.rev1", "0").equals("1")) {
                return getCmdMake("39", "00050000", "303132", 50, btencode);
            }

            return getCmdMake("39", "00010000", "303110", 5, btencode);
        }

        else if (trcd.equals("303113")) {
            if (DataHelper.getcfg("config.setting.rev1", "0").equals("1")) {
                return getCmdMake("39", "00050000", "303132", 50, btencode);
            }

            return getCmdMake("39", "00010000", "303110", 5, btencode);
        }

        else if (trcd.equals("303117")) {
            return getCmdMake("39", "01000000", "303115", 5, btencode);
        }

        else if (trcd.equals("303118")) {
            return getCmdMake("39", "01000000", "303115", 5, btencode);
        }

        else if (trcd.equals("303330")) {
            String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");

            // The requested password is kept in _setpaswd so that the type-30 reply can persist
            // it. Its first 14 characters follow the mode, then the client MAC.
            _setpaswd = cr.get("paswd");
            return getCmd("30", mode + _setpaswd.substring(0, 14) + UtilsUUID.getClientBtMac(), btencode);
        }

        else if (trcd.equals("303331")) {
            // idx is written as two decimal digits, not hex. Example: 12 gives "0112".
            String name = "01" + String.format("%02d", cr.getInt("idx"));
            // Adds the first 6 characters of the hex form of pname's bytes, with pname padded with
            // "000000" so short names still give 6.
            name += Hex.bytesToHexString((cr.get("pname") + "000000").getBytes())
                    .substring(0, 6);
            return getCmd("38", name + cr.get("paswd").substring(0, 14), btencode);
        }

        else if (trcd.equals("303332")) {
            return getCmd("38", "02" + String.format("%02d", cr.getInt("idx")), btencode);
        }

        else if (trcd.equals("303333")) {
            return getCmd("38", "0300", btencode);
        }

        else if (trcd.equals("303339")) {
            return getCmdRs("38", "0400", btencode);
        }

        else if (trcd.equals("303409")) {
            return getCmd("14", "1003" + cr.get("operator"), btencode);
        }

        else if (trcd.equals("303437")) {
            return getCmd("14", "1004" + String.format("%02X", cr.getInt("303437")), btencode);
        }

        else if (trcd.equals("303419")) {
            return getCmd("14", "1005" + String.format("%02X", cr.getInt("303419")), btencode);
        }

        else if (trcd.equals("303320")) {
            if (cr.get("operator").equals("1")) {
                return getCmd("11", "0006" + cr.get("flag1"), btencode);
            }

            return getCmd("10", "000600", false);
        }

        else if (trcd.equals("303420")) {
            if (cr.get("303420").equals("1")) {
                return getCmd("11", "090108", btencode);
            }
            else {
                return getCmd("11", "090100", btencode);
            }
        }

        else if (trcd.equals("303413")) {
            // No frame is sent for this code. The request's _hb handler is signalled and the
            // request dropped.
            if ( _req._hb != null ) {
                _req._hb.sendEmptyMessage(0);
                _req = null;
            }

            return "tcp";
        }

        else if (trcd.equals("303457")) {
            // If building the frame throws, the request is answered with 000000 here, and "-" is
            // returned to sendCmd.
            try {
                return getCmd("3F", "010000", btencode);
            } catch (Exception e) {
                TreeNode tm1 = new TreeNode();
                tm1.clear();
                UtilsField.setRetCode(tm1, "000000");
                CmdHelper.sendMessage(_req._slot, 0, tm1);

                MediaUtil.onCommand(_req._trcd);

                _req = null;
                UtilsDialog.hideWaiting();
                return "-";
            }
        }

        else if (trcd.equals("303463")) {
            return getCmd("34", "FFFF", false);
        }

        else if (trcd.equals("303461")) {
            // Operator "1" writes the six settings unencrypted. Otherwise "00" requests them, and
            // the type-10 reply is parsed in onMessage.
            if ( cr.get("operator").equals("1")) {
                return getCmd("11", String.format("%02X%02X%02X%02X%02X%02X",
                        cr.getInt("btpke"),cr.getInt("btpkerate"),cr.getInt("rssi_unlock"),cr.getInt("rssi_lock"),cr.getInt("key_303130"),cr.getInt("key_powdey")),
                        false);
            }
            return getCmd("10", "00", false);
        }

        // Unknown codes return "", which sendCmd reports as EC0179.
        return "";
    }

}
