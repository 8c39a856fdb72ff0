/*
 * Drives a Bluetooth LE device with hex-string frames. getCmd builds each command as "AE", a
 * one-byte checksum, then a header with the type and length, and hands it to
 * BluetoothControl.sendCfg. onRecvice appends incoming hex text, cuts it into whole frames using
 * the header length, and passes each to onMessage, which updates the connection mode, battery
 * fields or the pending request. The static btmode moves to MODE_GET_RAND on connect and to
 * MODE_VALID once a "61" or "60" reply arrives; sendCmd refuses requests until then. runThread,
 * reached through checkThread, resends validation, polls the battery and times out the single
 * pending request _req.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFAG1 extends IBleCmd {
    /**
     * Passed as the enbt argument of every three-argument getCmd call in this class; it is public
     * and static, so one setting covers all instances.
     */
    public static boolean btencode = true;

    /**
     * _validseq starts at 0, so the first runThread call makes it 1 (odd) and the first validation
     * resend comes on the second call.
     */
    public BleOFAG1() {
        gsFill = "00000000000000000000000000000000";
        _lock = new ReentrantLock();
        _validseq = 0;
        _sendst = 0;
    }

    private Lock _lock;
    private Timer _timer;
    /**
     * Time of the last battery reply (type "27"), or 0 right after connect; runThread polls again
     * only once more than 600 ms have passed since it.
     */
    private long _sendst;
    /**
     * Counts runThread calls; even values trigger validation resends and multiples of 6 trigger
     * battery polls. It is reset to 0 when validation succeeds.
     */
    private int _validseq;
    /**
     * Time of the latest runThread call, compared against the pending request's deadlines.
     */
    private long _stimer;
    /**
     * Set by sendCmd to 3000 ms after sending; once it has passed, runThread fails the pending
     * request with EC0174.
     */
    long _thtime;

    static String btfirm = "";
    static String enbtfirm = "";
    static String btrand = "";
    static String enbtrand = "";
    static String btrandkey = "";
    static String _trcd = "";

    static String _paswd = "";
    static String _cmd = "";
    static int _spaswd;
    static int _crckey;

    final String gsFill;

    /**
     * Received hex text not yet consumed; onRecvice appends to it and getResponse cuts complete
     * frames from its front.
     */
    String buf = "";
    /**
     * Length in hex characters of the frame at the head of buf, or 0 while no header has been
     * read.
     */
    int mlen = 0;

    /**
     * Connection state shared by all instances; only the MODE_ constants are assigned to it.
     */
    static int btmode = 0;
    static int gsSequence;
    static int gsi;

    /**
     * The one request awaiting a reply. A new sendCmd replaces it, and a reply, a timeout or a
     * send failure sets it back to null.
     */
    CmdRequest _req;

    long _stime;

    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;


    /**
     * Takes the first six decimal digits of the device key, padded with the "1212..." filler. For
     * example, key "a1b2c3" gives digits "123", then "1231212121212", cut to "123121". It always
     * returns 0.
     */
    static public int getkey() {
        String tmpkey = UtilsField.btkey();
        char[] btkey = tmpkey.toCharArray();

        _paswd = "";
        // collect up to 6 digits from the key
        int cnt = 0;
        for (int i=0; cnt<6 && i<btkey.length; i++) {
            if (btkey[i] >= '0' && btkey[i] <= '9') {
                _paswd += btkey[i];
                cnt++;
            }
        }
        // Padding guarantees at least six characters, so substring(0,6) cannot throw even when the
        // key has no digits.
        _paswd += "1212121212";
        _paswd = _paswd.substring(0,6);

        _spaswd = 0xFF;
        _crckey = 0x5AA5;
        return 0;
    }

    public synchronized void sendCmd(CmdRequest req) {
        // Runs the timeout check first, so a previous request that has already expired gets its
        // error before _req is replaced.
        checkThread();
        if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
            if (req._hb != null) req._hb.sendEmptyMessage(0);
            else UtilsMsg.response(req._slot, req._mode, "EC0174");
            _req = null;
            return;
        }

        _req = req;
        // Uses the TreeNode overload below. An empty result means the request code has no mapping,
        // and it fails the same way as a missing link.
        String strdata = getCmd(req._trcd, req._keys);
        if (strdata.isEmpty()) {
            if (req._hb != null) req._hb.sendEmptyMessage(0);
            else UtilsMsg.response(req._slot, req._mode, "EC0174");
            _req = null;
            return;
        }
        _stime = System.currentTimeMillis();
        _thtime = _stime + 3000;
        BluetoothControl.sendCfg(strdata);
        return;
    }

    /**
     * Builds a type "60" frame with data "00" followed by the uid twice as 12-digit hex; uid "255"
     * gives "000000000000FF0000000000FF". Long.parseLong throws NumberFormatException if the uid
     * is not decimal. The key argument is not read.
     */
    public String cmdValid (String key) {
        if (UtilsField.curdev() != null) {
            return getCmd("60", String.format("00%012X%012X",
                    Long.parseLong(UtilsField.uid()),
                    Long.parseLong(UtilsField.uid())), btencode);
        } else return "";
    }
    public void syncDate() {
        // Expects 14 digits: year, month, day, hour, minute, second.
        String strtmp = DateTime.format("YMdhis");
        String stryear = String.format("%04X", Integer.parseInt(strtmp.substring(0,4)));
        // The year is sent low byte first and the other fields as single hex bytes. For 2024-03-05
        // 14:09:30, "07E8" becomes "E807", followed by "03050e091e".
        String tmplock = String.format(Locale.getDefault(), "%s%02x%02x%02x%02x%02x",
                stryear.substring(2,4)+stryear.substring(0,2),
                Integer.parseInt(strtmp.substring(4, 6)),
                Integer.parseInt(strtmp.substring(6, 8)),
                Integer.parseInt(strtmp.substring(8, 10)),
                Integer.parseInt(strtmp.substring(10, 12)),
                Integer.parseInt(strtmp.substring(12, 14)));
        BluetoothControl.sendCfg(getCmd("02", tmplock, btencode));
    }
    public void send29() {
        BluetoothControl.sendCfg(getCmd("29", "80", btencode));
    }
    public void syncState() {
        BluetoothControl.sendCfg(getCmd("16", "00", btencode));
    }
    public void sendValid() {
        BluetoothControl.sendCfg(cmdValid(_paswd));
        gsi++;
    }
    String cmdSetPaswd(String oldPwd) {
        return getCmd("2", oldPwd, btencode);
    }

    /**
     * Disconnect drops to MODE_UNKNOWN and cancels the timer. Connect re-derives the key, clears
     * _sendst so the first battery poll is not throttled, and starts validation.
     */
    public void setConnect(boolean conn) {
        if (!conn) {
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        } else {
            _sendst = 0;
            btmode = MODE_GET_RAND;
            getkey();
            // checkThread may itself send validation when the incremented _validseq is even,
            // before the unconditional sendValid below.
            checkThread();
            sendValid();
            gsi = 0;
            UtilsField.updateBtSt();
        }
    }

    /**
     * Always returns false; complete frames are handled through onMessage during the call.
     */
    public synchronized boolean onRecvice(String data) {
        buf += data;
        while (buf.length() >= 12) {
            if (mlen == 0) {
                // Resynchronises by dropping one byte (two hex chars) at a time until a frame
                // starts with "AE".
                while (buf.length() >= 12 && !buf.substring(0,2).equals("AE")) {
                    buf = buf.substring(2);
                }
                if (buf.length() >= 12) {
                    // Length is a little-endian 16-bit byte count at header bytes 4 and 5, doubled
                    // for hex chars, plus the 12-char header. Low "05" and high "00" give 10 + 0 +
                    // 12 = 22 characters.
                    int msgl = Integer.parseInt(buf.substring(8,10), 16);
                    msgl *= 2;
                    msgl = msgl + 512*Integer.parseInt(buf.substring(10,12), 16) + 12;
                    mlen = msgl;
                }
            }

            if (mlen > 0) {
                if (buf.length() >= mlen) {
                    onMessage();
                    mlen = 0;
                } else {
                    // Partial frame: mlen is kept, so the next call waits for the rest without
                    // reading the header again.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Copies the device's "lloc" node and overrides fields according to the reply type; any other
     * type forwards the copy unchanged. It needs at least one full byte of payload.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode d = UtilsField.curdev();
        TreeNode tmpNode = new TreeNode();
        Hex.hex2char(msg.msg);

        if (d == null || msg.msg.length() < 4) return;

        tmpNode.copy(d.node("lloc"));
        if (msg.type.equals("02")) {
            if (msg.msg.substring(0, 2).equals("00")) {
                tmpNode.set("lockst", "1");
                tmpNode.set("vcl_ant", "1");
            } else {
                tmpNode.set("lockst", "0");
                tmpNode.set("vcl_ant", "0");
            }
        } else if (msg.type.equals("60")) {
            btmode = MODE_VALID;
            syncDate();
        } else if (msg.type.equals("06")) {
            if (msg.msg.substring(0, 2).equals("00")) {
                tmpNode.set("acc", "0");
                tmpNode.set("eng", "0");
            } else {
                tmpNode.set("acc", "1");
                tmpNode.set("eng", "1");
            }
        } else if (msg.type.equals("10")) {
            if (msg.msg.substring(0, 2).equals("00")) {
                tmpNode.set("trunk", "0");
            } else {
                tmpNode.set("trunk", "1");
            }
        }
        SendTcpStatus.onStatusBt(tmpNode);
    }

    /**
     * Decodes the first status byte bit by bit. A set door bit means closed ("0"), and any clear
     * door bit sets dorst to "1". Bit 0x20 set means unlocked, and bit 0x40 set means the trunk is
     * closed. Window fields are always reported as "0".
     */
    public void parserStatus69(BtMsg msg) {
        TreeNode d = UtilsField.curdev();
        TreeNode tmpNode = new TreeNode();
        if (d == null || msg.msg.length() < 10) return;
        char[] status = Hex.hex2char(msg.msg);
        tmpNode.copy(d.node("lloc"));
        tmpNode.set("wnd_lf", "0");
        tmpNode.set("wnd_lb", "0");
        tmpNode.set("wnd_rf", "0");
        tmpNode.set("wnd_rb", "0");

        if ((status[0]&0x01)>0) {
            tmpNode.set("acc", "1");
            tmpNode.set("eng", "1");
        } else {
            tmpNode.set("acc", "0");
            tmpNode.set("eng", "0");
        }
        tmpNode.set("dorst", "0");
        if ((status[0]&0x02)>0) {
            tmpNode.set("dor_lf", "0");
        } else {
            tmpNode.set("dor_lf", "1");
            tmpNode.set("dorst", "1");
        }
        if ((status[0]&0x04)>0) {
            tmpNode.set("dor_lb", "0");
        } else {
            tmpNode.set("dor_lb", "1");
            tmpNode.set("dorst", "1");
        }
        if ((status[0]&0x08)>0) {
            tmpNode.set("dor_rf", "0");
        } else {
            tmpNode.set("dor_rf", "1");
            tmpNode.set("dorst", "1");
        }
        if ((status[0]&0x10)>0) {
            tmpNode.set("dor_rb", "0");
        } else {
            tmpNode.set("dor_rb", "1");
            tmpNode.set("dorst", "1");
        }
        if ((status[0]&0x20)>0) {
            tmpNode.set("lockst", "0");
            tmpNode.set("vcl_ant", "0");
        } else {
            tmpNode.set("lockst", "1");
            tmpNode.set("vcl_ant", "1");
        }
        if ((status[0]&0x40)>0) {
            tmpNode.set("trunk", "0");
        } else {
            tmpNode.set("trunk", "1");
        }
        // Voltage is the third payload byte printed in decimal, e.g. "7B" gives "123".
        tmpNode.set("volt", ""+Integer.parseInt(msg.msg.substring(4,6),16));
        try {
            // The sign comes from the fourth byte and the magnitude from the fifth; bytes 0x80 and
            // 0x05 give "-5". A parse failure leaves temp as copied from the device node.
            if (status[3] > 0x7F) //温度
                tmpNode.set("temp", "-" + Integer.parseInt(msg.msg.substring(8, 10), 16));
            else tmpNode.set("temp", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
        } catch(Exception e) {}
        tmpNode.set("fmvolt", UtilsField.getStVoltStr(tmpNode));
        tmpNode.set("fmtmp", UtilsField.getStTempStr(tmpNode));
        SendTcpStatus.onStatusBt(tmpNode);
    }

    public void onMessage() {
        TreeNode d = UtilsField.curdev();
        BtMsg msg = new BtMsg();
        // Works on a snapshot of the pending request taken on entry.
        CmdRequest req = _req;

        if (!getResponse(msg)) {
            return;
        }

        if (msg.trcd == null || msg.type == null) return;

        // Validation accepted: the mode becomes valid, the clock is synced, and a battery request
        // follows after 200 ms. Handler() binds to the calling thread's Looper, so this thread
        // must have one.
        if (msg.type.equals("61")) {
            btmode = MODE_VALID;
            UtilsField.updateBtSt();
            syncDate();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    send29();
                }
            }, 200);
            // Restarts the runThread counter, so the next battery poll comes after six more calls.
            _validseq = 0;
            return;
        }
        if (msg.type.equals("27")) {
            // Records the reply time before the length check, so even a short reply throttles the
            // next poll.
            _sendst = System.currentTimeMillis();
            if (d == null || msg.msg.length() < 4) return;
            d.set("lloc.bat_charge", msg.msg.substring(0, 2));
            // Charge is stored as its raw two hex digits; power is the second byte converted to
            // decimal.
            d.set("lloc.power", Integer.parseInt(msg.msg.substring(2, 4), 16));
            UtilsField.setPowerLev(d.node("lloc"));
            ControllerHelper.sendUpdate(0, null);
            return;
        }
        if (msg.type.equals("28")) {
            return;
        }

        // Any other reply while a request is pending counts as success "000000" for that slot; the
        // status it carries is forwarded too.
        if (req != null) {
            try {
                TreeNode retNode = new TreeNode();
                retNode.clear();
                UtilsField.setRetCode(retNode, "000000");
                CmdHelper.sendMessage(req._slot, 0, retNode);
                parserStatus(msg);
                _req = null;
            } catch (NullPointerException e) {
            }
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * Removes exactly one mlen-character frame from buf and resets mlen; with mlen 0 the empty
     * frame fails parseMsg.
     */
    public boolean getResponse(BtMsg msg) {
        if (buf.length() < mlen) return false;

        String data = buf.substring(0,mlen);
        buf = buf.substring(mlen);
        mlen = 0;

        return parseMsg(data, msg);
    }

    /**
     * Layout: type in header byte 3, checksum and zero byte as trsq, payload after the 12-char
     * header. chkRsp accepts every frame in this class.
     */
    public boolean parseMsg(String data, BtMsg msg) {
        if (data.length() < 12) return false;
        if (!chkRsp(data)) {
            Log.e("lzhBLECY002", "invalid response:"+data);
            return false;
        }
        msg.type = data.substring(6, 8);
        msg.trsq = data.substring(2, 6);
        msg.msg = data.substring(12);
        msg.trcd = msg.type;
        msg.pack = data;
        return true;
    }

    public void initFrimUpdate(OnBleMsg onmsg, int itype) {
    }
    public void sendFirmInfo(String firm) {
    }
    public void sendFirmCheck(String total) {
    }
    public void sendFirm(String firm) {
    }
    public void sendFirmUpdate(String firm) {
    }
    /**
     * Cancels under _lock, so concurrent callers do not cancel the timer twice.
     */
    public void clear() {
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    public synchronized void checkThread() {
        runThread();
    }

    /**
     * Handles both timeouts: the 3-second send deadline is tested before the request's own
     * _expire, so EC0174 takes precedence over EC0177.
     */
    public void runThread() {
        long cltim = System.currentTimeMillis();
        _stimer = cltim;
        ++_validseq;
        // Modes below MODE_VALID (unknown, get-rand, set-rand) resend validation every second
        // call. Once valid, every sixth call polls the battery unless a "27" reply arrived within
        // 600 ms.
        if (_validseq % 2 == 0 && btmode < MODE_VALID) {
            sendValid();
        } else if (btmode == MODE_VALID && (_validseq % 6 == 0) && (cltim - _sendst) > 600) {   // periodically request battery level
            send29();
        }
        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    } else {
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    }
                    _req = null;
                } else if (_stimer > _req._expire-3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * Frames data as "00", type, byte count, "00", data, and prefixes "AE" with the low byte of
     * the body's byte sum. Type "16" with data "00" gives body "0016010000", sum 0x17, frame
     * "AE170016010000".
     */
    public String getCmd(String trcd, String data, boolean enbt) {
        int dl = data.length() / 2;
        String str;

        gsSequence++;
        // Wraps the counter within 0..255.
        if (gsSequence > 0xFF) gsSequence = 0;
        str = String.format("00%s%02X00%s", trcd, dl, data);

        // prefix with header and byte checksum
        char[] cs = Hex.hex2char(str);
        int chksum = 0;
        for (char c : cs) chksum += c;
        str = "AE" + String.format("%02X", chksum&0xFF) + str;

        return str;
    }

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    /**
     * True in every mode except unknown, including before validation completes.
     */
    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    @Override
    public String getValid() {
        return "";
    }

    @Override
    public String getCmd(String trcd, TreeNode req) {
        String str = "";
        if (trcd.equals("303130"))
            str = getCmd("90", "02" + req.get("operator"), btencode);
        else if (trcd.equals("303131"))
            str = getCmd("90", "02" + req.get("operator"), btencode);
        else if (trcd.equals("303101"))
            str = getCmd("90", "03" + req.get("operator"), btencode);
        else if (trcd.equals("303110"))
            str = getCmd("90", "00" + req.get("operator"), btencode);
        else if (trcd.equals("303115"))
            str = getCmd("90", "01" + req.get("operator"), btencode);
        else if (trcd.equals("303132"))
            str = getCmd("90", "0A" + req.get("operator"), btencode);
        else if (trcd.equals("303133"))
            str = getCmd("90", "0B" + req.get("operator"), btencode);
        else if (trcd.equals("303120"))
            str = getCmd("90", "04" + req.get("operator"), btencode);
        if (str.isEmpty()) {

        }
        return str;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }

    @Override
    public int bleLock() {
        return 0;
    }

    @Override
    public int bleShake() {
        return 0;
    }

    public boolean chkRsp(String rsp) {
        return true;
    }
}
