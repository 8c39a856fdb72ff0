/*
 * Runs a Bluetooth LE command protocol for a vehicle device. It builds hex command frames and
 * sends them through BluetoothControl, joins incoming hex text into fixed 40-character frames, and
 * dispatches each frame by its type byte. On connect, btmode moves from unknown to get-rand, and
 * sendValid sends a type-33 frame with the stored password. A type-33 reply stores btrand and
 * switches to valid; encrypted frames then use btrand as key instead of the mask key. sendCmd
 * keeps one pending request in _req, onMessage completes it by type and sequence, and runThread
 * drops it after a timeout.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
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

/**
 * The static fields (mode, keys, sequence counter, module name) are shared by every instance,
 * while the instance fields hold the pending request, locks and the receive buffer.
 */
public class BleYZ301  extends IBleCmd  {

    /**
     * Holds one of the MODE_* values, and the code compares them with < and >=, so their numeric
     * order matters. sendValid acts only between unknown and valid, and getCmd builds FF11 frames
     * below valid and FF12 frames at valid.
     */
    static	int  btmode = 0;
    final  static   int  MODE_UNKNOWN =  0;
    final  static   int  MODE_GET_RAND  =  1;
    final  static   int  MODE_SET_RAND  =  2;
    final  static   int  MODE_VALID  =  3;

    /**
     * Filled from trsq + msg of a type-33 reply. runThread treats validation as finished only when
     * this is 32 characters long, and getCmd and parseMsg use it as the FF12 key.
     */
    static	String  btrand = "";  //32
    static	String  btrandkey = "";  //32

    static	String  btfirm = "";  //32
    static	String  enbtrand = "";  //32
    static	String  enbtfirm = "";  //32


    /**
     * Frame sequence byte, incremented before each frame in getCmd and getCmdRs and reset to 0
     * after 255, so it always formats as two hex digits.
     */
    static	int   gsSequence = 0;
    /**
     * Name sent by a 303335 rename command. It is written into the current device only when the
     * type-37 reply arrives.
     */
    static String _bt_mod_name = "";
    /**
     * When true, most commands are built as encrypted FF11 or FF12 frames, and parseMsg decrypts
     * replies carrying those headers.
     */
    public static    boolean  btencode = true;

    long  _stime;
    int  _init;
    private long _stimer;
    /**
     * Guards _req between sendCmd and the reply branches in onMessage that complete a request.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    private Timer _timer;
    /**
     * Static deadline in milliseconds set by getCmdMake, never more than 2000 ms after the call
     * that sets it.
     */
    static  long _tcmdlock=0;
    /**
     * Hard deadline of 10 s after sendCmd. runThread answers EC0177 and drops the request once the
     * deadline has passed.
     */
    long  _thtime;
    CmdRequest  _req;
    /**
     * Appended to a payload so getCmd can cut it to exactly 30 hex characters.
     */
    final String gsFill = "00000000000000000000000000000000";
    String buf;
    /**
     * Length of the frame being assembled: 0 until a frame header is aligned, then 40 characters
     * (20 bytes).
     */
    int  mlen = 0;
    String  _lscmd ="";
    int  _retry=0;
    char  _spaswd;
    String _defpaswd ="";
    /**
     * "02" followed by 28 key characters. It is the payload of type-33 validation frames and of
     * the type-30 frame sent by checkPaswd.
     */
    String _paswd ="";
    String _setpaswd;
    String _uuid ="";
    int _clrlock = 0;
    /**
     * Set by setkeyDef so that the next getkey call returns at once and keeps the default
     * password.
     */
    int _pwd_chk = 0;
    CmdRequest _qreq = new CmdRequest();

    static	int gsi=0;
    /**
     * Guards _timer in clear.
     */
    private  Lock _lock = new ReentrantLock();

    @Override
    public void sendCmd(CmdRequest req)
    {
        // Runs one heartbeat pass (validation, RSSI, timeouts) before the new request replaces
        // _req.
        checkThread();
        // Frames are sent only after validation and while connected. Otherwise the request is
        // signalled through _hb and dropped.
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _cmdlock.lock();
            try {
            _req = req;
            // An empty _seq lets getCmd stamp this request with the sequence byte of its frame;
            // the reply branches compare that byte with trsq.
            req._seq = "";
            String cmd = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            _thtime = _stime + 10000;
            _retry = 0;
            // getCmd results of "-" and "" are answered at once with EC0100 and EC0179. For
            // example, an unsupported trcd makes getCmd(String, TreeNode) return "", which gives
            // EC0179.
            if (cmd.equals("-")) {
                TreeNode err = new TreeNode();
                err.clear();
                UtilsField.setRetCode(err, "EC0100");
                CmdHelper.sendMessage(req._slot, 0, err);
            } else if (cmd.isEmpty()) {
                TreeNode err = new TreeNode();
                err.clear();
                UtilsField.setRetCode(err, "EC0179");
                CmdHelper.sendMessage(req._slot, 0, err);
            } else if (!cmd.equals("tcp")) {
                _lscmd = cmd;
                BluetoothControl.sendCfg(cmd);
            }
            } finally {
                _cmdlock.unlock();
            }
            return;
        }
        if (req._hb != null)
            req._hb.sendEmptyMessage(0);
        _req = null;
    }

    /**
     * Builds _paswd as "02" + the first 28 characters of the device's stored key, falling back to
     * the key derived from "000000". It also records the client MAC in _uuid and calls
     * BluetoothControl.bleCfg. It always returns 0.
     */
    int getkey()
    {
        String btkey = UtilsField.btkey(UtilsField.tid());
        // After setkeyDef this call only clears the flag, so the default password stays in _paswd
        // for one validation round.
        if (_pwd_chk == 1)  {
            _pwd_chk = 0;
            return 0;
        }
        if (btkey.isEmpty()) {
            btkey = UtilsBt.getPaswd("000000");
        }
        _uuid = UtilsUUID.getClientBtMac();
        BluetoothControl.bleCfg();
        // substring(0,28) throws if the key is shorter than 28 characters.
        _paswd = "02" + btkey.substring(0,28);  //setPaswd
        return 0;
    }
    /**
     * Called by parseMsg when the device sends an all-01 or all-02 frame. It sets both _defpaswd
     * and _paswd to the default password and sets _pwd_chk so that the next getkey leaves them
     * unchanged.
     */
    boolean setkeyDef()
    {
        UtilsBt.getPaswd("000000");
        _defpaswd =  _paswd= "02" + UtilsBt.getPaswd("000000");
        _pwd_chk = 1;  //未检测过密码
        return true;
    }
    /**
     * Runs after a type-33 reply. If validation used the default password, it reloads the stored
     * key, and if that key differs it sends a type-30 frame carrying it. It returns true whenever
     * _paswd is non-null.
     */
    boolean checkPaswd()
    {
        if (_paswd == null)
            return false;
        if (_paswd.equals("02" + UtilsBt.getPaswd("000000"))) {
            getkey();
            if (!_paswd.equals("02" + UtilsBt.getPaswd("000000")))
            {
                BluetoothControl.sendCfg(getCmd("30", _paswd, btencode));
            }
        }
        return true;
    }

    /**
     * Acts only in get-rand or set-rand mode. It loads the password if none is held, then sends a
     * type-33 frame. runThread calls it on every tick until btrand holds 32 characters.
     */
    @Override
    public void sendValid()
    {
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN ) {
            if (_paswd == null || _paswd.isEmpty()) {
                getkey();
            }
            if (_paswd != null && !_paswd.isEmpty()) {
                BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
            }
        }
    }

    /**
     * A disconnect resets the mode to unknown and cancels the timer. A connect moves to get-rand,
     * loads the key and runs one heartbeat pass, which sends the first validation frame if
     * BluetoothControl reports a connection.
     */
    @Override
    public void setConnect(boolean connect)  {
        if (!connect) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else
        {
            btmode = MODE_GET_RAND;
            getkey();
            checkThread();
            UtilsField.updateBtSt();
        }
    }
    /**
     * Appends hex text to buf. It drops characters two at a time until buf starts with FF00, FF01,
     * FF02, FF11 or FF12, then fixes the frame length at 40. It returns true only when a whole
     * frame was passed to onMessage. For example, "12FF1133…" loses "12" and aligns on "FF11".
     */
    @Override
    public boolean onRecvice(String strmsg)
    {
        buf += strmsg;
        if (buf.length() > 2) {
            if (mlen == 0) {
                // The loop only runs while at least 6 characters are buffered, so a short
                // unaligned tail waits for the next chunk.
                while (buf.length() >= 6 && (!buf.substring(0, 4).equals("FF00")) && (!buf.substring(0, 4).equals("FF01")) && (!buf.substring(0, 4).equals("FF02"))
                        && (!buf.substring(0, 4).equals("FF11")) && (!buf.substring(0, 4).equals("FF12"))) {
                    buf = buf.substring(2);
                }
                if (buf.length() >= 6)
                    mlen = 40;
            }
            // Only one frame is handled per call. getResponse resets mlen, and a second complete
            // frame left in buf is realigned on the next call.
            if (mlen > 0 && buf.length() >= mlen) {
                onMessage();
                return true;
            }
        }
        return false;
    }

    /**
     * Merges a type-69 status frame into a copy of the current device's "lloc" node and passes it
     * to SendTcpStatus.onStatusBt. The payload holds voltage at 12–14, speed at 14–16, fuel at
     * 16–18, mileage at 18–26 and temperature at 26–28. An FF value means not available, so that
     * field keeps its old value.
     */
    public void parserStatus( BtMsg btmsg)
    {
        TreeNode	cdev = UtilsField.curdev();
        TreeNode err = new TreeNode();
        char[]  gtvst = Hex.hex2char(btmsg.msg);
        // Payloads shorter than 10 characters are ignored. A payload too short for the later
        // fields throws StringIndexOutOfBoundsException, which the generic catch below logs.
        if (cdev == null || btmsg.msg.length() < 10)
            return;

        err.copy(cdev.node("lloc"));
        try
        {
            String  vsot = err.get("vst");
            // A missing or all-zero vst is replaced by a default 16-character template before
            // splicing.
            if (vsot.length() != 16|| vsot.equals("0000000000000000"))
                vsot = "0000001000000000";
            // The new vst is msg[2,8] + old[6,8] + msg[8,10] + old[10,16], which gives 6+2+2+6 =
            // 16 characters.
            err.set("vst", btmsg.msg.substring(2, 8) + vsot.substring(6, 8) +  btmsg.msg.substring(8, 10) + vsot.substring(10)
            );
            // Saved here and written back after parseVstStatus, so these three fields keep their
            // previous values whatever that parse sets.
            String gsmol = err.get("gsmol");
            String gsmst = err.get("gsmst");
            String gpsol = err.get("gpsol");
            UtilsField.parseVstStatus(err);
            err.set("gsmol", gsmol);
            err.set("gpsol", gpsol);
            err.set("gsmst", gsmst);

            if (!btmsg.msg.substring(12, 14).equals("FF"))
            {
                err.set("volt", "" + Integer.parseInt(btmsg.msg.substring(12, 14), 16));
                err.set("fmvolt", UtilsField.getStVoltStr(err));
            }
            if (!btmsg.msg.substring(14, 16).equals("FF"))
                err.set("speed", "" + Integer.parseInt(btmsg.msg.substring(14, 16), 16));
            if (!btmsg.msg.substring(16, 18).equals("FF"))
                err.set("fuel", "" + Integer.parseInt(btmsg.msg.substring(16, 18), 16));
            if (!btmsg.msg.substring(18, 26).equals("FFFFFFFF"))
                err.set("mileage", "" + Integer.parseInt(btmsg.msg.substring(18, 26), 16));
            if (!btmsg.msg.substring(26, 28).equals("FF"))
            {
                // Temperature is sent with an offset of 40. For example, "5A" = 90 gives 50.
                err.set("temp", "" + (Integer.parseInt(btmsg.msg.substring(26, 28), 16) - 40));
                err.set("fmtmp", UtilsField.getStTempStr(err));
            }

            err.set("tid", UtilsField.tid());
            // Parsed a second time after the sensor fields and tid are set.
            UtilsField.parseVstStatus(err);
            SendTcpStatus.onStatusBt(err);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Takes one frame from buf and dispatches on its type. Most branches complete the pending
     * request: they signal _hbs, mark _bleparm "suc", send code 000000 through CmdHelper and clear
     * _req.
     */
    public void  onMessage()
    {
        BtMsg  btmsg = new BtMsg();
        TreeNode err = new TreeNode();
        // A snapshot, so every branch works on the same request even if sendCmd replaces _req
        // meanwhile.
        CmdRequest req =  _req;
        if (!getResponse(btmsg)  ||  btmsg.trcd == null  || btmsg.type == null) {
            return;
        }

        // Status pushes need no pending request.
        if (btmsg.type.equals("69")) {

            parserStatus(btmsg);

        } else if (btmsg.type.equals("33")) {
            // For a 40-character frame this is 2 + 30 characters, the 32 that runThread checks
            // before it treats the link as validated.
            btrand = btmsg.trsq+ btmsg.msg;
            btmode = MODE_VALID;
            UtilsField.updateBtSt();
            // May push the stored password when the device was validated with the default one.
            checkPaswd();

        } else   if (btmsg.type.equals("30"))
        {
            // A new password chosen for 303330 is stored locally only after the device confirms it
            // with a type-30 reply.
            if (_setpaswd != null)
                UtilsBt.setPaswd(_setpaswd);
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if (req!= null)
            {
                if (req._hbs != null)
                    req._hbs.sendEmptyMessage(0);
                req._bleparm = "suc";
                err.clear();
                UtilsField.setRetCode(err, "000000");
                CmdHelper.sendMessage(req._slot, 0, err);
                _req = null;
            }
            _cmdlock.unlock();
        }
        else     if (btmsg.type.equals("37")) {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if (req != null) {
                // A confirmed rename stores the sent name as both tname and tid of the current
                // device and saves the device list.
                if (req._trcd.equals("303335")) {
                    TreeNode material = UtilsField.curdev();
                    material.set("tname", _bt_mod_name);
                    material.set("tid", _bt_mod_name);
                    UtilsField.saveDevs(null);
                }
                if (req._hbs != null)
                    req._hbs.sendEmptyMessage(0);
                req._bleparm = "suc";
                err.clear();
                UtilsField.setRetCode(err, "000000");
                CmdHelper.sendMessage(req._slot, 0, err);
                _req = null;
            }
            _cmdlock.unlock();

        } else if (btmsg.type.equals("39")) {

            // Beacon replies record lock or unlock times and clear pkecmd, but they do not clear
            // _req; runThread drops the request on timeout.
            BLESend._tmunlock = System.currentTimeMillis();
            if (req != null) {
                if (req._trcd.equals("303117"))
                {
                    BLESend._tmunlock = System.currentTimeMillis();
                    pkecmd = "";
                } else  if (req._trcd.equals("303112"))
                {
                    BLESend._tmlock = System.currentTimeMillis();
                    pkecmd = "";
                } else  if (req._trcd.equals("303119"))
                {
                    pkecmd = "";
                }
            }

        } else     if (btmsg.type.equals("38")) {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if (req != null) {
                if (req._trcd.equals("303331")) {
                    // A confirmed 303331 sets the Bluetooth idle deadline 60 s ahead.
                    MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60000);
                }
                if (req._hbs != null)
                    req._hbs.sendEmptyMessage(0);
                req._bleparm = "suc";
                err.clear();
                UtilsField.setRetCode(err, "000000");
                CmdHelper.sendMessage(req._slot, 0, err);
                _req = null;
            }
            _cmdlock.unlock();

        } else if (btmsg.type.equals("10")  || btmsg.type.equals("11") ) {

            UtilsDialog.hideWaiting();
            // For status 00 and at least 14 characters, six one-byte settings are read in hex. For
            // example, btpke "01" becomes "1" and btpkerate "1E" becomes "30".
            String status  =  btmsg.msg.substring(0, 2);
            try {
                if (status.equals("00") && (btmsg.msg.length() >= 14)) {
                    err.set("body.btpke", btmsg.msg.substring(2, 4).equals("00")?"0":"1");
                    err.set("body.btpkerate", ""+Integer.parseInt(btmsg.msg.substring(4, 6), 16));
                    err.set("body.rssi_unlock", ""+Integer.parseInt(btmsg.msg.substring(6, 8), 16));
                    err.set("body.rssi_lock", ""+Integer.parseInt(btmsg.msg.substring(8, 10), 16));
                    err.set("body.key_303130", ""+Integer.parseInt(btmsg.msg.substring(10, 12), 16));
                    err.set("body.key_powdey", ""+Integer.parseInt(btmsg.msg.substring(12, 14), 16));
                }
            } catch (Exception ex) {
            }
            // The response is sent even when parsing failed, with whatever fields were set, and
            // the status byte is passed to ActionBleSync.
            if (req != null) {
                err.set("req_rsp", "1");
                UtilsField.setRetCode(err, "000000");
                CmdHelper.sendMessage(req._slot, 0, err);
                ActionBleSync.addResponse(req._trcd, status);
                _req = null;
            }

        } else   if (btmsg.type.equals("3F"))
        {
            if (req != null) {
                if (req._hbs != null)
                    req._hbs.sendEmptyMessage(0);
                req._bleparm = "suc";
                err.clear();
                UtilsField.setRetCode(err, "000000");
                CmdHelper.sendMessage(req._slot, 0, err);
                _req = null;
                UtilsDialog.hideWaiting();
                // Bonding starts 1 s later on the main looper, and runtime errors from createBond
                // are ignored.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UtilsApp.gsBtCtrl().createBond();
                        } catch (RuntimeException ex) {
                        }
                    }
                }, 1000);
            }
        } else   if (btmsg.type.equals("35"))
        {
            _cmdlock.lock();
            if (req != null) {
                // The request is completed when it has no sequence (trcd always equals type here)
                // or when its sequence matches trsq. Otherwise only the dialog is hidden and the
                // request stays pending.
                if (req._seq == null && btmsg.trcd.equals("35")) {
                    if (req._hbs != null)
                        req._hbs.sendEmptyMessage(0);
                    req._bleparm = "suc";
                    err.clear();
                    UtilsField.setRetCode(err, "000000");
                    CmdHelper.sendMessage(req._slot, 0, err);
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else if (req != null && req._seq.equals(btmsg.trsq)) {
                    if (req._hbs != null)
                        req._hbs.sendEmptyMessage(0);
                    req._bleparm = "suc";
                    err.clear();
                    UtilsField.setRetCode(err, "000000");
                    CmdHelper.sendMessage(req._slot, 0, err);
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else  {
                    UtilsDialog.hideWaiting();
                }
            }
            _cmdlock.unlock();
        }
      else   if (btmsg.type.equals("3C"))
        {
            if (req != null) {
                // Only trcd values starting with 30316 are handled. st is read from msg[2,4] and
                // ids from msg[4,6]; st 01 with ids FF gives TE0211, st FF gives TE0213, st F2
                // gives TE0212, and st 04 reports ids as body.st.
                if (req._trcd.startsWith("30316")) {
                    err.clear();
                    String st= btmsg.msg.substring(2,4);
                    String ids= btmsg.msg.substring(4,6);
                    if (st.equals("01")) {
                        if (ids.equals("FF")) {
                            err.set("body.idx", ids);
                            UtilsField.setRetCode(err, "TE0211");
                            MediaUtil.onCommand(req._trcd);
                        }
                        else {
                            err.set("body.idx", ids);
                            UtilsField.setRetCode(err, "000000");
                            MediaUtil.onCommand(req._trcd);
                        }
                    } else if (st.equals("FF")) {
                        UtilsField.setRetCode(err, "TE0213");
                        MediaUtil.onCommand(req._trcd);
                    } else  if (st.equals("02")) {
                        err.set("body.idx", ids);
                        UtilsField.setRetCode(err, "000000");
                        MediaUtil.onCommand(req._trcd);
                    } else if (st.equals("F2")) {
                        err.set("body.idx", ids);
                        UtilsField.setRetCode(err, "TE0212");
                        MediaUtil.onCommand(req._trcd);
                    } else  if (st.equals("04")) {
                        err.set("body.st", ids);
                        err.set("sys_head.code", req._trcd);
                        UtilsField.setRetCode(err, "000000");
                        MediaUtil.onCommand(req._trcd);
                    } else {
                        err.set("body.idx", ids);
                        UtilsField.setRetCode(err, "000000");
                        // Only this branch also reports through CmdHelper. Every branch then
                        // delivers the result as JSON in _rsp through req._h, with arg2 = 999.
                        CmdHelper.sendMessage(req._slot, 0, err);
                        MediaUtil.onCommand(req._trcd);
                    }
                    Message msg = new Message();	// 创建
                    msg.what = 0;
                    msg.arg1 = 0;
                    msg.arg2 = 999;
                    msg.obj = req;
                    req._rsp = err.toJson();
                    req._h.sendMessage(msg);
                    _req = null;
                    UtilsDialog.hideWaiting();

                }
            }
        }
        else  if (btmsg.type.equals("34"))
        {
            // An RSSI sync reply starts with FFFF, and the next byte is the host RSSI. For
            // example, "C8" gives 200.
            if (req != null && btmsg.msg.length() >= 6 && btmsg.msg.substring(0, 4).equals("FFFF")) {
                int rssi = Integer.parseInt(btmsg.msg.substring(4,6), 16);
                UtilsApp.gsIbeacon().setHostRssi(rssi);
                UtilsDialog.hideWaiting();
                _req = null;
            }
        }
        else
        {
            // Handles every other type, including the type-12 control replies. Lock and unlock
            // times are recorded first. The request is then completed for a null sequence with
            // type 12, for a matching sequence, or for any type-12 reply. Only the first two cases
            // report to MediaUtil.
            _cmdlock.lock();
            if (req != null) {
                _seqlock.lock();
                if (req._trcd.equals("303117"))
                {
                    BLESend._tmunlock = System.currentTimeMillis();
                    pkecmd = "";
                } else  if (req._trcd.equals("303112"))
                {
                    BLESend._tmlock = System.currentTimeMillis();
                    pkecmd = "";
                } else  if (req._trcd.equals("303119"))
                {
                    pkecmd = "";
                }
                if (req._seq == null && btmsg.trcd.equals("12")) {
                    if (req._hbs != null)
                        req._hbs.sendEmptyMessage(0);
                    req._bleparm = "suc";
                    err.clear();
                    UtilsField.setRetCode(err, "000000");
                    CmdHelper.sendMessage(req._slot, 0, err);
                    MediaUtil.onCommand(req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else if (req._seq.equals(btmsg.trsq)){
                    if (req._hbs != null)
                        req._hbs.sendEmptyMessage(0);
                    req._bleparm = "suc";
                    err.clear();
                    UtilsField.setRetCode(err, "000000");
                    CmdHelper.sendMessage(req._slot, 0, err);
                    MediaUtil.onCommand(req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else if (btmsg.trcd.equals("12")) {
                    if (req._hbs != null)
                        req._hbs.sendEmptyMessage(0);
                    req._bleparm = "suc";
                    err.clear();
                    UtilsField.setRetCode(err, "000000");

                    CmdHelper.sendMessage(req._slot, 0, err);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                _seqlock.unlock();
            }
            _cmdlock.unlock();
        }
    }

    /**
     * Cuts mlen characters from buf and resets mlen, so onRecvice searches for the next header.
     * With mlen 0 it takes an empty string, which parseMsg rejects as shorter than 6.
     */
    @Override
    public boolean  getResponse(BtMsg btmsg)
    {
        String   resp;
        if (buf.length() >= mlen) {
            resp = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
        } else
            return false;

       return  parseMsg(resp, btmsg);
    }
    /**
     * A frame is read as a 4-character header, a 2-character type, a 2-character sequence, the
     * payload and a 2-character checksum. FF11 data is decrypted with the mask key and FF12 data
     * with btrand, and the data between type and checksum must be a multiple of 32 characters.
     */
    public boolean  parseMsg(String resp, BtMsg btmsg)
    {
        if ( resp.length() < 6)
            return false;
        if ( resp.length() >=20) {
           //skip
            if (resp.startsWith("FF010101010101010101" ))
            {
                setkeyDef();
                return false;
            }
            if (resp.startsWith("FF020202020202020202" ))
            {
                setkeyDef();
                return false;
            }
        }

        if (!chkRsp(resp)) {
            return false;
        }
        try{
            btmsg.pack = resp;
            if (btencode) {
                String  bledecoder = resp.substring(2,4);
                if (bledecoder.equals("11"))
                {
                    String data = resp.substring(6, resp.length() - 2);
                    if (data.length()%32 !=0)  return false;
                    // The key is set through SpUtil before BleHelper.decrypt, so that call must
                    // come first.
                    String key = BluetoothControl.getMask();
                    SpUtil.getInstance().setBtKey(key);
                    data = BleHelper.decrypt(data);
                    resp = resp.substring(0,6) + data + resp.substring(resp.length() - 2);
                } else if (bledecoder.equals("12"))
                {
                    String data = resp.substring(6, resp.length() - 2);
                    if (data.length()%32 !=0)  return false;
                    SpUtil.getInstance().setBtKey(btrand);
                    data = BleHelper.decrypt(data);
                    resp = resp.substring(0,6) + data + resp.substring(resp.length() - 2);
                }
            }
            // Type comes from resp[4,6], which lies outside the decrypted part.
            btmsg.type = resp.substring(4, 6);
            btmsg.trsq = resp.substring(6, 8);

            btmsg.msg = resp.substring(8, resp.length() - 2);
            btmsg.trcd = btmsg.type;
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
        return  true;
    }


    /**
     * Sends the unencrypted type-34 distance frame, but only after validation. runThread calls it
     * every 16th tick.
     */
    private void sendDis()
    {
        if (btmode == MODE_VALID) {
                BluetoothControl.sendCfg(cmdTimer());
        }
    }

    @Override
    public void  clear()
    {
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }



    @Override
    public void  checkThread()
    {
        runThread();
    }

    private int _validseq=0;
    /**
     * Heartbeat pass counted by _validseq. Once validated with a 32-character key, it sends the
     * distance frame every 16th tick; otherwise it sends validation every tick and logs every 4th.
     * RSSI is read every 2nd tick. For example, tick 16 sends both. Afterwards a request past
     * _thtime is answered with EC0177, and one past _expire-3 is dropped silently.
     */
    private synchronized void runThread() {
        _stimer = System.currentTimeMillis();
        if  (BluetoothControl.isConnected()) {
            _validseq++;
            if (btmode >= MODE_VALID  &&  (btrand.length() == 32)){
                if (_validseq  % 16 == 0)
                    sendDis();
            }
            else {
                  if (_validseq % 4 == 0){
                      LogManager.i("valid", "send valid");
                  }
                sendValid();
            }


            //2次读RSSI
            if (_validseq % 2 == 0 ) {
                BluetoothControl.onReadRemoteRssi();
            }
        }
        try {
            if (_req != null && _stimer > _thtime  ) {
                UtilsDialog.hideWaiting();
                UtilsMsg.response( _req._slot, _req._mode, "EC0177");
                _req = null;
            } else if (_req != null && _stimer > _req._expire-3) {
                UtilsDialog.hideWaiting();
                _req = null;
            }
        } catch (  Exception ex) {
            UtilsDialog.hideWaiting();
        }
    }
    /**
     * Pads or cuts the payload to 30 characters and computes the checksum as the sum of the
     * plaintext frame's bytes mod 256. An unencrypted frame is FF00 + type + seq + payload +
     * checksum, 4+2+2+30+2 = 40 characters. For an encrypted frame, seq + payload (32 characters)
     * is encrypted with the mask key before validation or btrand after it, but the checksum still
     * covers the plaintext.
     */
    public String getCmd(String dmcd, String cmdString, boolean encrpyt)
    {
        UtilsField.btkey(null);
        if (++gsSequence > 255)
            gsSequence = 0;
        String key;
        cmdString = (cmdString+gsFill).substring(0,30);
        CmdRequest  req = _req;

        // The pending request takes the sequence byte of the first frame built while its _seq is
        // empty.
        if (req != null && req._seq.isEmpty())
        {
            req._seq = String.format("%02X", gsSequence);
        }
        String  cmd;
        if (encrpyt) {
            if (btmode < MODE_VALID) {
                cmd = String.format("FF11%s%02X%s", dmcd, gsSequence, cmdString);
            }
            else
                cmd = String.format("FF12%s%02X%s", dmcd, gsSequence, cmdString);
        } else
            cmd = String.format("FF00%s%02X%s", dmcd, gsSequence, cmdString);
        char[] ch =  Hex.hex2char(cmd);
        int   sum = 0;
        for (char aCh : ch)
            sum += aCh;
        int chk = sum%256;

        if (encrpyt) {
            String epkt = String.format("%02X%s", gsSequence,cmdString);
            if (btmode < MODE_VALID) {
                key = BluetoothControl.getMask();
            }
            else {
                key = BleYZ301.btrand;
            }
            SpUtil.getInstance().setBtKey(key);
            epkt = BleHelper.bleenc(epkt);
            if (btmode < MODE_VALID)
                cmd = String.format("FF11%s%s", dmcd, epkt);
            else
                cmd = String.format("FF12%s%s", dmcd, epkt);
        } else
            cmd = String.format("FF00%s%02X%s", dmcd, gsSequence, cmdString);

        cmd = String.format("%s%02X", cmd, chk);
        return cmd;
    }


    /**
     * Builds an FF66 frame. Its payload comes from tid + "1234567" hex-encoded and padded to 30
     * characters; the cmdString and encrpyt arguments are not used. The key is the first 32 hex
     * characters of tid repeated three times.
     */
    public String getCmdRs(String dmcd, String cmdString, boolean encrpyt)
    {
        UtilsField.btkey(null);
        if (++gsSequence > 255)
            gsSequence = 0;
        String key;
        cmdString = (Hex.encodeHexStr((UtilsField.tid() + "1234567").getBytes()) + "0000000000000000000000000000").substring(0, 30);
        CmdRequest req = _req;

        if (req != null && req._seq.isEmpty()) {
            req._seq = String.format("%02X", gsSequence);
        }
        String cmd;
        cmd = String.format("FF66%s%02X%s", dmcd, gsSequence, cmdString);
        char[] ch = Hex.hex2char(cmd);
        int sum = 0;
        for (char aCh : ch)
            sum += aCh;
        int chk = sum % 256;

        String epkt = String.format("%02X%s", gsSequence, cmdString);
        key = Hex.bytesToHex((UtilsField.tid() + UtilsField.tid() + UtilsField.tid()).getBytes()).substring(0, 32);
        SpUtil.getInstance().setBtKey(key);
        epkt = BleHelper.bleenc(epkt);
        cmd = String.format("FF66%s%s",  dmcd,  epkt);

        cmd = String.format("%s%02X", cmd, chk);
        return cmd;
    }

    public String cmdTimer() {
        // The beacon distance goes out as one hex byte. For example, 10 becomes "0A".
        return getCmd("34", String.format("%02X",  UtilsApp.gsIbeacon().getDis()), false);
    }

    public String cmdValid() {
        return getCmd("33", _paswd, btencode);
    }

    public String  cmdBeacon(String bt)  {
        return getCmd("39", bt, btencode);
    }

    /**
     * Appends a duration byte from config 303413 (default 1E, also used when the value is 0) and a
     * byte from 303410, then builds a type-1A frame with key 303120 and a base value of 50. For
     * example, "20" and "3" give "1403". A parse failure leaves dgtime as it was, for example "1E"
     * with no second byte.
     */
    public String  cmdStart( String cmd) {
        TreeNode     cdev = UtilsField.curdev();
        String dgtime = "1E";

        try {
            if (cdev != null) {
                dgtime =   DataHelper.getcfg("config.devcfg.303413");
                dgtime = String.format("%02X", Integer.parseInt(dgtime));
                if (dgtime.equals("00"))
                    dgtime="1E";
            }
            dgtime = dgtime+ String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
        } catch (NumberFormatException ex) {

        } catch (Exception ex) {

        }
        return getCmdMake("1A", cmd+ dgtime, "303120", 50, btencode);
    }

    @Override
    public  boolean  isValid()
    {
        return (btmode == MODE_VALID);
    }
    public boolean isConnect()
    {
        return (btmode != MODE_UNKNOWN);
    }

    @Override
    public String getValid()
    {
        return  cmdValid();
    }
    /**
     * Appends four bytes: ser (replaced by config key_<dkey> if set), powdey, 303000 and powoff,
     * with 0 replaced by 10, 5 and 10. An 8-character cmd gets "00" first. The lock time is
     * (ser-128)*200 ms above 128, otherwise the sum of the four bytes *100 ms, capped at 2000 ms.
     * For example, 50+10+5+10 = 75 gives 7500, which is capped at 2000. Any mode other than "39"
     * builds type 1A.
     */
    public String  getCmdMake(String mode, String cmd, String dkey, int ser, boolean encrpyt)  {
        int ky = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        int ky2 = DataHelper.getcfgInt("config.devcfg.key_powoff", 0);
        int key=  DataHelper.getcfgInt("config.devcfg.key_"+dkey, 0);
        int key2 = DataHelper.getcfgInt("config.devcfg.key_303000", 0);
        long tm = System.currentTimeMillis();
        if (key != 0) {
            ser = key;
        }
        if (key2 == 0)
            key2 = 5;
        if (ky == 0)
            ky = 10;
        if (ky2 == 0)
            ky2 = 10;
        if (cmd.length() == 8 ) {
            cmd = cmd+ "00"+ String.format("%02X%02X%02X%02X", ser, ky, key2, ky2);
        }else {
            cmd = cmd + String.format("%02X%02X%02X%02X", ser, ky, key2, ky2);
        }

        if (ser > 128)
         _tcmdlock = tm + (ser-128)*200;
        else
            _tcmdlock = tm + (ser+ky+ky2+key2)*100;
        if (_tcmdlock > tm+2000)
            _tcmdlock = tm+2000;
        if (mode.equals("39"))
            return getCmd("39", cmd, btencode);
        else
            return getCmd("1A", cmd, btencode);
    }

    /**
     * Maps a trcd to a frame, and unknown codes return "". Type-12 commands carry a fixed
     * four-byte pattern, and cdev mode "1" selects another pattern for 303110 and 303115.
     */
    @Override
    public String getCmd(String trcd, TreeNode cdev) {
        String cmdString = "";
        UtilsField.curdev();
        if (trcd.equals("303130"))
        {
            return getCmd("12", "08000000", btencode);
        }
        else if (trcd.equals("303131"))
        {
            return getCmd("12", "00080000", btencode);
        }
        else if (trcd.equals("303124"))
        {
            return getCmd("12", "00002000", btencode);
        }
        else if (trcd.equals("303125"))
        {
            return getCmd("12", "00020000", btencode);
        }
        else if (trcd.equals("303126"))
        {
            return getCmd("12", "00030000", btencode);
        }
        else if (trcd.equals("303127"))
        {
            return getCmd("12", "00070000", btencode);
        }
        else if (trcd.equals("303120"))
        {
            return cmdStart("020000");
        }
        else if (trcd.equals("303121"))
        {
            return cmdStart("030000");
        }
        else if (trcd.equals("303122"))
        {
            return cmdStart("070000");
        }
        else if (trcd.equals("303101"))
        {
            return getCmd("12", "00000100", btencode);
        }
        else if (trcd.equals("303103"))
        {
            return cmdStart("00004000");
        }
        else if (trcd.equals("303110"))
        {
            if (cdev.get("mode").equals("1"))
                return getCmd("12", "00800000", btencode);
            else
                return getCmd("12", "00010000", btencode);
        }
        else if (trcd.equals("303111"))
        {
            return getCmd("12", "00050000", btencode);
        }
        else if (trcd.equals("303115"))
        {
            if (cdev.get("mode").equals("1"))
                return getCmd("12", "80000000", btencode);
            else
                return getCmd("12", "01000000", btencode);
        }
        else if (trcd.equals("303116"))
        {
            return getCmd("12", "05000000", btencode);
        }
        else if (trcd.equals("303132"))
        {
            return cmdStart("00040000");
        }
        else if (trcd.equals("303133"))
        {
            return cmdStart("04000000");
        }

        else if (trcd.equals("303112"))
        {
            // The replies to these beacon frames record the unlock or lock time in onMessage.
            return cmdBeacon("00010000000A");

        }
        else if (trcd.equals("303117"))
        {
            return cmdBeacon("01000000000B");
        }else if (trcd.equals("303167"))
        {   _req._bleparm = "303167";
            return getCmd("3C", "9301"+ String.format("%02X", cdev.getInt("idx")), false);
        }else if (trcd.equals("303168"))
        {   _req._bleparm = "303168";
            return getCmd("3C", "9302"+ String.format("%02X", cdev.getInt("idx")), false);
        }else if (trcd.equals("303169"))
        {   _req._bleparm = "303169";
            return getCmd("3C", "9304",  false);
        }else if (trcd.equals("303330"))//设置蓝牙密码
        {
            // This local variable hides the static btmode. Its value from app config is prefixed
            // to the new password.
            String btmode = UtilsApp.gsAppCfg().get("application.sys.ble_mode");
            String defpwd = UtilsBt.getBlePaswd();
            String newpwd = UtilsBt.getPaswd(cdev.get("paswd"));
            // The frame is built only when the entered password matches the stored one in derived
            // form, or for the one fixed pair checked here. Otherwise the 303323_opwd action runs
            // and "" is returned, which sendCmd answers with EC0179.
            if ((defpwd.equals("3030303030303030303030303030") &&
                    newpwd.equals("C984AED014AEC7623A54F0591DA0"))
                    || defpwd.equals(newpwd)) {
                _setpaswd = UtilsBt.getPaswd(cdev.get("new_pwd"));
                if (_setpaswd.equals("C984AED014AEC7623A54F0591DA0"))
                    _setpaswd = "3030303030303030303030303030";
            } else {
                UtilsDialog.hideWaiting();
                CmdHelper.callAction("actions.device.303323_opwd", -1, "");
                return    "";
            }
            return getCmd("30", btmode + _setpaswd, btencode);

        }else if (trcd.equals("303331"))
        { // bt
            int idx =  cdev.getInt("idx");
            // The payload is idx as two decimal digits, then the first 6 hex characters of pname's
            // bytes, then the first 14 characters of paswd. For example, idx 3 gives "03".
            String bt_mod = String.format("%02d", idx) +
                    Hex.bytesToHexString( (cdev.get("pname") + "000000").getBytes()).substring(0, 6)+
                    cdev.get("paswd").substring(0, 14);

            return getCmd("38", "01"+bt_mod, btencode);
        }  else if (trcd.equals("303332"))
        {
            int oldidx =  cdev.getInt("idx");
            return getCmd("38", "02" + String.format("%02d", oldidx), btencode);

        }else if (trcd.equals("303333"))
        {
            return getCmd("38", "0300", btencode);

        }else if (trcd.equals("303334"))
        {
            String lockpsw = Password.encode(cdev.get("paswd")).substring(0, 13);

            return getCmd("38", "0400"+lockpsw, btencode);

        }
        else if (trcd.equals("303335"))
        {
            // The name is cut to 13 chars, then to whole code points until its default-charset
            // encoding is at most 13 bytes. With "01" the hex stays within the 30-character
            // payload.
            String bt_name = cdev.get("name");
            if (bt_name.length() > 13) {
                StringBuilder sb = new StringBuilder(bt_name);
                sb.setLength(13);
                bt_name = sb.toString();
            }
            while (bt_name.getBytes().length > 13)
                bt_name = bt_name.substring(0, bt_name.offsetByCodePoints(bt_name.length(), -1));

            _bt_mod_name = bt_name;
            return getCmd("37", "01"+Hex.bytesToHexString(bt_name.getBytes()), btencode);
        }
        else if (trcd.equals("303457"))
        {
            return getCmd("3F", "010000", btencode);

        }else if (trcd.equals("303463"))
        {
            //同步RSSI
            return getCmd("34", "FFFF", false);

        }        else  if (trcd.equals("303461")){
            // Operator "1" writes the six settings bytes with type 11; otherwise type 10 only
            // reads them.
            if  (cdev.get("operator").equals("1")) {
                return getCmd("11", String.format("%02X%02X%02X%02X%02X%02X",
                        cdev.getInt("btpke"),
                        cdev.getInt("btpkerate"),
                        cdev.getInt("rssi_unlock"),
                        cdev.getInt("rssi_lock"),
                        cdev.getInt("key_303130"),
                        cdev.getInt("key_powdey")

                ), false);

            } else {
                return getCmd("10", "00", false);
            }
        } else {
            LogManager.i("not support", trcd);
            return cmdString;
        }
    }
    /**
     * Returns 0 without sending a frame, as bleUnLock and bleShake do.
     */
    @Override
    public  int  bleLock()
    {
        return  0;
    }
    @Override
    public  int    bleUnLock()
    {
        return  0;
    }
    @Override
    public int  bleShake()
    {
        return  0;
    }
    /**
     * Accepts every response, so parseMsg never rejects a frame at this step.
     */
    public   boolean chkRsp(String resp)
    {
        return  true;
    }

    @Override
    public void  sendFirmInfo(String hexfile)
    {
    }
    @Override
    public void  initFrimUpdate(IBleCmd.OnBleMsg bleMsg, int size)
    {
    }

    @Override
    public void  sendFirmUpdate(String hexfile)
    {
    }
    @Override
    public  void   sendFirmCheck(String hexfile)
    {
    }
    @Override
    public  void	sendFirm(String hexfile)
    {
    }
}
