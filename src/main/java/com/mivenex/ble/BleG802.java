/*
 * Drives a Bluetooth link to a device using hex-encoded frames. On connect it loads a six-digit
 * code and sends an authentication frame, and only a type "31" reply whose body is "31" marks the
 * link valid so that sendCmd forwards requests. Incoming chunks build up in buf: onRecvice finds
 * frame starts and lengths, getResponse and parseMsg cut and split each frame, and onMessage
 * routes it to authentication, status parsing or completion of the pending request. btmode,
 * gsPassword and gsSequence are static, so every instance shares them. The single pending
 * CmdRequest sits in _req and is timed out by runThread, which checkThread calls from most entry
 * points.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleG802 extends IBleCmd {
    public static boolean btencode = true;

    /**
     * Builds gsPassword from the first six ASCII digits of UtilsField.btkey() and skips every
     * other character, so "x9-87 6543 21" yields "987654". With fewer than six digits it falls
     * back to a fixed default code. It also resets gsValidPswCode to nonzero, so sendValid sends
     * the plain validation frame. It always returns 0.
     */
    public static int getkey() {
        char[] key = UtilsField.btkey().toCharArray();

        gsPassword = "";

        // i counts the digits kept and m scans the key, so the loop stops at six digits or at the
        // end of the key, whichever comes first.
        for (int i = 0, m = 0; i < 6 && m < key.length; m++) {
            if ((key[m] >= 48) && (key[m] <= 57)) {
                gsPassword += "" + key[m];
                i++;
            }
        }
        if (gsPassword.length() < 6)
            gsPassword = "123456";

        gsPassword = gsPassword.substring(0, 6);

        // A nonzero gsValidPswCode selects cmdValid in sendValid. onMessage sets it to 0 after a
        // rejected validation, so the next attempt goes through sendSetPaswd instead.
        gsValidPswCode = 0xff;
        gsValidCrcKey = 0x5aa5;

        return 0;
    }

    /**
     * Frame sequence counter advanced by getCmd and kept in the range 0..255.
     */
    static int gsSequence;

    /**
     * One of the MODE_* values below. They are ordered so that "< MODE_VALID" means the handshake
     * is still in progress.
     */
    static int btmode;

    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    static int validSendCount = 0;
    static String enbtfirm = "";
    static String btfirm = "";
    static String enbtrand = "";
    static String btrand = "";
    static String btrandkey = "";

    static int gsValidPswCode;

    static int gsValidCrcKey;

    static String gsPassword = "";

    static String _cmd = "";
    static String _trcd = "";

    final String gsFill = "00000000000000000000000000000000";

    /*
     * 发送命令
     */
    CmdRequest _req;
    /**
     * _thtime is the deadline 3000 ms after sendCmd; runThread drops the pending request once a
     * tick passes it.
     */
    long _stime, _thtime;

    @Override
    synchronized public void sendCmd(CmdRequest req) {
        checkThread();

        if ((btmode != MODE_VALID) || (!BluetoothControl.isConnected())) {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }

            _req = null;
            return;
        }

        // _req must be set before getCmd runs, because getCmd stamps the frame sequence into the
        // pending request's _seq.
        _req = req;

        String cmd = getCmd(req._trcd, req._keys);

        _stime = System.currentTimeMillis();
        _thtime = _stime + 3000;

        ControllerHelper.addLoadingText("lang.tips.command");
        ControllerHelper.addLoadingText("lang.tips.conn_tcp");

        ControllerHelper.addLoadingText("lang.tips.request");
        ControllerHelper.addLoadingText("lang.tips.wait_srv");

        BluetoothControl.sendCfg(cmd);

        ControllerHelper.addLoadingText("lang.tips.response");
    }

    /*
     * 发送设备码认证命令
     */
    public String cmdValid(String code) {
        return getCmd("1", code, btencode);
    }

    @Override
    public void sendValid() {
        // Once validated or disconnected it only ticks the timer logic. The nested call ends
        // because runThread increments _validseq first, so it cannot land on a multiple of four
        // twice in a row.
        if ((btmode >= MODE_VALID) || (!BluetoothControl.isConnected())) {
            checkThread();
            return;
        }

        // After a rejection the device gets the set-code sequence; otherwise it gets the
        // validation frame carrying gsPassword.
        if (gsValidPswCode == 0) {
            sendSetPaswd();
        } else {
            BluetoothControl.sendCfg(cmdValid(gsPassword));
        }

        validSendCount++;
        checkThread();
    }

    /*
     * 设置新的设备码
     */
    String cmdSetPaswd(String code) {
        // Builds a transaction "2" frame carrying the new code.
        return getCmd("2", code, btencode);
    }

    void sendSetPaswd() {
        // Validates with the fixed default code first, then sends the new code 300 ms later,
        // blocking the calling thread in between.
        BluetoothControl.sendCfg(cmdValid("123456"));

        SystemClock.sleep(300);

        BluetoothControl.sendCfg(cmdSetPaswd(gsPassword));
    }

    @Override
    public boolean getResponse(BtMsg bm) {
        // Cuts the first mlen characters off buf and resets mlen. When buf is shorter, buf is left
        // unchanged and false is returned.
        if (buf.length() >= mlen) {
            String s = buf.substring(0, mlen);

            buf = buf.substring(mlen);

            mlen = 0;

            return parseMsg(s, bm);
        }

        return false;
    }

    /*
     * 设置连接模式
     */
    @Override
    public void setConnect(boolean connected) {
        // On disconnect the mode returns to MODE_UNKNOWN and the timer is cancelled.
        if (!connected) {
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
            return;
        }

        btmode = MODE_GET_RAND;

        // getkey must run before sendValid so the validation frame carries the current code and
        // gsValidPswCode is reset.
        getkey();

        checkThread();

        sendValid();

        UtilsField.updateBtSt();
    }

    /**
     * Starts from a copy of the current device's "lloc" node, updates it from the reply type and
     * from whether the body's first two characters are "00", and passes it to
     * SendTcpStatus.onStatusBt. For example, type "02" with body "00..." sets lockst to "1", and
     * type "10" with "00" sets trunk to "0". It returns without reporting when there is no current
     * device or the body is under 4 characters.
     */
    public void parserStatus(BtMsg bm) {
        TreeNode tldev = UtilsField.curdev();
        TreeNode tlloc;

        TreeNode tlnew = new TreeNode();

        Hex.hex2char(bm.msg);

        if ((tldev == null) || (bm.msg.length() < 4))
            return;

        tlloc = tldev.node("lloc");

        tlnew.copy(tlloc);

        if (bm.type.equals("02")) {
            if (bm.msg.substring(0, 2).equals("00")) {
                tlnew.set("lockst", "1");
                tlnew.set("", "1");
            } else {
                tlnew.set("lockst", "0");
                tlnew.set("", "0");
            }

        } else if (bm.type.equals("06")) {
            if (bm.msg.substring(0, 2).equals("00")) {
                tlnew.set("", "0");
                tlnew.set("", "0");
            } else {
                tlnew.set("", "1");
                tlnew.set("", "1");
            }
        } else if (bm.type.equals("10")) {
            if (bm.msg.substring(0, 2).equals("00")) {
                tlnew.set("trunk", "0");
            } else {
                tlnew.set("trunk", "1");
            }
        }

        SendTcpStatus.onStatusBt(tlnew);
    }

    /**
     * Handles type "34" frames. It decodes the hex body to text and reads flags by character
     * position (1, 2 and 4); positions 0 and 3 are not used. dorst is always reported as "0". For
     * example, decoded text "x1..." sets lockst to "1". The flags change only when the decoded
     * text has at least 5 characters.
     */
    public void parserStatus69(BtMsg bm) {
        TreeNode tldev = UtilsField.curdev();
        TreeNode tlloc;

        TreeNode tlnew = new TreeNode();

        if ((tldev == null) || (bm.msg.length() < 10))
            return;

        String msg = Hex.hexStringToString(bm.msg);

        tlloc = tldev.node("lloc");

        tlnew.copy(tlloc);
        tlnew.set("dorst", "0");

        Log.e("", msg);

        if (msg.length() >= 5) {
            if (msg.charAt(1) == '1') {
                tlnew.set("lockst", "1");
                tlnew.set("", "1");
            } else {
                tlnew.set("lockst", "0");
                tlnew.set("", "0");
            }
            if (msg.charAt(2) == '0') {
                tlnew.set("", "0");
                tlnew.set("", "0");
            } else {
                tlnew.set("", "1");
                tlnew.set("", "1");
            }
            if (msg.charAt(4) == '0') {
                tlnew.set("", "0");
            } else {
                tlnew.set("", "1");
            }
        }

        SendTcpStatus.onStatusBt(tlnew);
    }

    @Override
    public synchronized boolean onRecvice(String s) {
        buf += s;

        while (true) {
            if (buf.length() < 6)
                break;

            while (true) {
                if (buf.length() < 6) {
                    break;
                } else if (!buf.substring(0, 2).equals("28")) {
                    buf = buf.substring(2);
                } else if (buf.substring(2, 4).equals("34")) {
                    mlen = 32;
                    break;
                } else if (buf.substring(2, 4).equals("39")) {
                    mlen = 26;
                    break;
                } else {
                    mlen = 18;
                    break;
                }
            }

            // mlen is still zero only when the data ran out before a start marker was found.
            if (mlen <= 0) {
                break;
            }

            if (buf.length() >= mlen) {
                onMessage();
                mlen = 0;
                continue;
            }
            return false;
        }
        return false;
    }

    /*
     * 消息接收回应
     */

    public void onMessage() {
        BtMsg bm = new BtMsg();

        CmdRequest req = _req;

        if ((!getResponse(bm)) || (bm.trcd == null) || (bm.type == null))
            return;

        if (bm.type.equals("31")) {
            if (bm.msg.equals("31")) {
                btmode = MODE_VALID;
                UtilsField.setBtOnline(UtilsField.tid(), true);

                return;
            }

            gsValidPswCode = 0;

            sendValid();

            return;
        }

        if (bm.type.equals("34")) {
            parserStatus69(bm);
            return;
        }

        if (bm.type.equals("32") || (req == null)) {
            return;
        }

        try {
            TreeNode err_tl = new TreeNode();

            err_tl.clear();

            UtilsField.setRetCode(err_tl, "000000");

            CmdHelper.sendMessage(req._slot, 0, err_tl);

            parserStatus(bm);

            _req = null;
        } catch (NullPointerException e) {
        }

        UtilsDialog.hideWaiting();


    }

    /*
     * 接收数据
     */
    String buf = "";
    int mlen = 0;

    /**
     * Frames shorter than 18 characters are rejected. Characters 2-4 hold the type, 6-12 the
     * sequence, and 14 up to the last two the body, so an 18-character frame carries a
     * two-character body.
     */
    public boolean parseMsg(String buf, BtMsg bm) {
        if (buf.length() < 18)
            return false;

        if (chkRsp(buf)) {
            bm.type = buf.substring(2, 4);
            bm.trsq = buf.substring(6, 12);
            bm.msg = buf.substring(14, buf.length() - 2);
            bm.trcd = bm.type;
            bm.pack = buf;
        } else {
            Log.e("lzhBLECY002", "invalid response:" + buf);
            return false;
        }
        return true;
    }

    /*
     * 校验
     */
    public boolean chkRsp(String buf) {
        // Accepts every frame.
        return true;
    }

    /*
     * 轮询检测
     */
    private Timer _timer;
    private long _stimer;
    private Lock _lock = new ReentrantLock();

    @Override
    public void clear() {
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    /**
     * Tick counter advanced by runThread: every fourth tick resends validation while not yet
     * valid, and every second tick reads RSSI.
     */
    private int _validseq = 0;

    @Override
    synchronized public void checkThread() {
        runThread();
    }

    /**
     * Records the tick time, then expires the pending request. Past _thtime, it notifies the
     * handler or sends an empty response. Otherwise, past req._expire - 3, it sends an empty
     * response and hides the waiting dialog. For example, sendCmd at 10000 ms sets 13000, and a
     * tick at 13001 drops the request. Any exception only hides the dialog.
     */
    public void runThread() {
        _validseq++;

        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            if ((btmode < MODE_VALID) && (_validseq % 4 == 0)) {
                sendValid();
            }

            if (_validseq % 2 == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        try {
            CmdRequest req = _req;
            if (req == null) {
                return;
            }

            if (_stimer > _thtime) {
                if (req._hb != null) {
                    _req._hb.sendEmptyMessage(0);
                } else {
                    UtilsMsg.response(_req._slot, _req._mode, "");
                }

                _req = null;
                return;
            }

            if (_stimer > (req._expire - 3)) {
                UtilsDialog.hideWaiting();

                UtilsMsg.response(_req._slot, _req._mode, "");

                _req = null;
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
        }
    }

    @Override
    public boolean isValid() {
        return (btmode == MODE_VALID);
    }

    public boolean isConnect() {
        return (btmode != MODE_UNKNOWN);
    }

    /**
     * Advances gsSequence, stamps it into the pending request, formats trcd, the sequence and the
     * payload, and returns the bytes of the result in hex via Hex.printHexString.
     */
    public String getCmd(String trcd, String in, boolean encode) {
        int size = in.length() / 2;
        gsSequence++;

        // A counter of 255 becomes 256 and is reset to 0, so the sequence fits in one byte.
        if (gsSequence > 255)
            gsSequence = 0;
        if ((_req) != null) {
            (_req)._seq = String.format(Locale.getDefault(), "", gsSequence);
        }

        String msg = String.format(Locale.getDefault(), "", trcd, gsSequence, in);
        msg = Hex.printHexString(msg.getBytes());
        return msg;
    }


    @Override
    public String getCmd(String key, TreeNode value) {
        String cmd = "";

        if (key.equals(""))
            cmd = getCmd("3", "3", btencode);
        else if (key.equals(""))
            cmd = getCmd("3", "4", btencode);
        else if (key.equals(""))
            cmd = getCmd("3", "5", btencode);
        else if (key.equals(""))
            cmd = getCmd("3", "2", btencode);
        else if (key.equals(""))
            cmd = getCmd("3", "1", btencode);

        return cmd;
    }

    /**
     * The argument is ignored; the frame always carries payload "5".
     */
    public String cmdLock(String in) {
        return getCmd("3", "5", btencode);
    }

    /**
     * The argument is ignored; the frame always carries payload "4".
     */
    public String cmdUnLock(String in) {
        return getCmd("3", "4", btencode);
    }

    @Override
    public void sendFirmInfo(String info) {

    }

    @Override
    public void sendFirmCheck(String info) {

    }

    @Override
    public void sendFirmUpdate(String info) {

    }

    @Override
    public void sendFirm(String firm) {

    }

    @Override
    public void initFrimUpdate(OnBleMsg cb, int ms) {

    }

    @Override
    public String getValid() {
        return cmdUnLock("4");
    }

    @Override
    public int bleShake() {
        return 0;
    }

    @Override
    public int bleLock() {
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }
}
