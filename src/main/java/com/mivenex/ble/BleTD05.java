/*
 * Speaks a hex-string framed protocol to a Bluetooth vehicle device, both building outgoing frames
 * and reassembling incoming ones. A connect sets the mode to get-random, loads the pairing key and
 * sends validation (setting a password first when the device asks for one). Commands are sent only
 * once the device reports valid. Incoming text is buffered by onRecvice until one whole frame is
 * present; onMessage then dispatches on the frame type: handshake replies change the static mode,
 * status frames are pushed to the server, and other types complete the pending request whose
 * expected type was recorded by getCmd(id, node). runThread serves as the periodic tick for
 * revalidation, RSSI reads and request timeouts.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleTD05 extends IBleCmd  {
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    public static boolean btencode = true;
    /**
     * Static handshake state shared by every instance; it moves from unknown to get-random,
     * set-random and then valid, and isValid/isConnect read it.
     */
    static int btmode = MODE_UNKNOWN;
    static String btfirm = "";
    static String btrand = "";

    //******** for device *********
    static int gsSequence = 0;
    static int gsi = 0;
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Holds received hex text not yet consumed as a frame; mlen is the expected frame length in
     * hex characters, and zero means no header has been found yet.
     */
    String buf = "";
    int mlen = 0; // the length of the message
    private Lock _lock = new ReentrantLock();
    /**
     * Send time of the pending request; _thtime is that time plus 2000 ms and marks the request as
     * timed out.
     */
    long _stime;
    long _thtime;
    private Timer _timer;
    /**
     * Counts ticks of runThread so that revalidation and RSSI reads happen only on every fourth
     * and every second tick.
     */
    private int _validseq = 0;
    private long _stimer;

    /**
     * The one request awaiting a reply; it is cleared on reply, on timeout, or when sending is
     * refused.
     */
    CmdRequest _req;

    public BleTD05() {
        buf = "";
        mlen = 0;
        _validseq = 0;
    }

    /**
     * CRC-16 with polynomial 0x1021, most significant bit first, starting from val. Each char is
     * moved into the high byte, and for each of its 8 bits the register shifts left, XORing in the
     * polynomial when bit 15 of register XOR data is set. The sign test on the short casts reads
     * that bit 15. getCmd passes _crckey as the start value.
     */
    public int do_crc_16(char[] buf, int val) {
        int num1, num2 = 0;
        int num3 = val;
        for (num1 = 0; num1 < buf.length; ++num1) {
            num2 = ((int) buf[num1] << 8) & 65535;
            byte num6 = 8;
            for (byte index = 0; (int) index < (int) num6; ++index) {
                num3 = ((short) num3 ^ (short) num2) < (short) 0 ? ((num3 << 1) ^ 4129) & 65535 : (num3 << 1) & 65535;
                num2 = (num2 << 1) & 65535;
            }
        }
        return num3 & 65535;
    }

    //******************************* for device config *******************************
    static String btrandkey = "";
    static String enbtrand = "";
    static String enbtfirm = "";
    static String _paswd = "";
    static String _cmd = "";
    static String _trcd = "";
    static int _spaswd = 0;
    static int _crckey = 0;
    /**
     * Derives the validation password from UtilsField.btkey(). It keeps at most the first six
     * decimal digits, pads with fixed digits to exactly six, then hex-encodes their bytes into 12
     * hex characters. For example, a key "A1B2C3" gives "123" and then "123121". It also resets
     * _spaswd to 0xff (meaning validate directly, without setting a password first) and the CRC
     * start value.
     */
    public static int getkey() {
        int i;
        char[] ba = UtilsField.btkey().toCharArray();
        _paswd = "";
        for (i=0; _paswd.length() < 6 && i < ba.length; ++i) {
            if (ba[i]>='0' && ba[i]<='9') {
                _paswd += ba[i];
            }
        }
        _paswd = (_paswd+"121212").substring(0,6);
        _paswd = Hex.printHexString(_paswd.getBytes());

        _spaswd = 0xff;
        _crckey = 0x5aa5;
        return 0;
    }

    /**
     * Sends the request's frame only when the handshake is valid and the link is up, and starts
     * the 2000 ms reply window that runThread checks. Otherwise it fails at once, either through
     * the request's handler or with code EC0174, so callers always hear back.
     */
    public synchronized void sendCmd(CmdRequest req) {
        checkThread();
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _req = req;
            String cmd = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            _thtime = _stime + 2000;
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(cmd);
            ControllerHelper.addLoadingText("lang.tips.response");
        } else {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            } else {
                UtilsMsg.response(req._slot, req._mode, "EC0174");
            }
            _req = null;
        }
    }

    public String cmdValid(String ps) {
        return getCmd("30", ps, btencode);
    }

    /**
     * Acts only in the two intermediate handshake modes. When _spaswd is zero (set after the
     * device answers with type 1F), it sets the password before validating; otherwise it sends
     * validation with the derived password.
     */
    public void sendValid() {
        if (btmode < MODE_VALID && BleTD05.btmode != MODE_UNKNOWN) {
            if (_spaswd == 0) {
                sendSetPaswd();
            } else {
                BluetoothControl.sendCfg(cmdValid(_paswd));
            }
            ++gsi;
        }
        checkThread();
    }

    String cmdSetPaswd(String ps) {
        return getCmd("31", ps, btencode);
    }

    /**
     * Validates with a fixed password first, then after a 100 ms pause sets the derived one. The
     * device's type 31 reply then sets _spaswd to 1 and triggers a fresh sendValid with the new
     * password.
     */
    void sendSetPaswd() {
        BluetoothControl.sendCfg(cmdValid("313233343536"));
        SystemClock.sleep(100);
        BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
    }

    /**
     * Disconnecting resets the shared mode and cancels the timer. Connecting must call getkey
     * before sendValid so that _paswd and _crckey are ready when the frame is built.
     */
    public void setConnect(boolean con) {
        if (!con) {
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        } else {
            btmode = MODE_GET_RAND;
            getkey();

            checkThread();
            sendValid();
            UtilsField.updateBtSt();
        }
    }

    /**
     * Appends incoming hex text and, while no header is known, drops one byte at a time until the
     * buffer starts with FF55. A length byte L gives a frame of 8 + 2·L hex chars; for example, 07
     * gives 22 chars. A complete frame is handled, and the recursive call with "" processes any
     * further frame already buffered. The method returns true only when a frame was consumed.
     */
    public synchronized boolean onRecvice(String msg) {
        if (mlen > 0) {
            buf += msg;
        } else {
            buf += msg;

            // Matches only uppercase hex, and leaves the scan when fewer than 6 chars remain, so
            // the header check is retried on the next chunk.
            while (buf.length() >= 6 && !(buf.substring(0, 2).equals("FF") && buf.substring(2, 4).equals("55"))) {
                buf = buf.substring(2);
            }
            if (buf.length() >= 6) {
                mlen = 8 + 2 * Integer.parseInt(buf.substring(4, 6), 16);
            }
        }
        if (mlen > 0) {
            if (buf.length() >= mlen) {
                onMessage();
                onRecvice("");
                return true;
            }
        }
        return false;
    }
    //******************************* end *******************************

    //********************************* parse BLE response **************************************
    public void parserStatusSt(BtMsg msg) {
        TreeNode cur = UtilsField.curdev();
        TreeNode node = new TreeNode();

        if (cur == null || msg.msg.length() < 12) {
            return;
        }

        node.copy(cur.node("lloc"));
        node.set("st", msg.msg.substring(0, 8));
        node.set("sdt", "" + System.currentTimeMillis());
        node.set("temp", "" + (Integer.parseInt(msg.msg.substring(8, 10), 16) - 5));
        node.set("volt", "" + (Integer.parseInt(msg.msg.substring(10, 12), 16)));

        node.node("vst").clear();

        UtilsField.parseTDStatus(node);

        try {
            SendTcpStatus.onStatusBt(node);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch ( Exception ex2 ) {
            ex2.printStackTrace();
        }
        return;
    }

    /**
     * Handles a reply to a lock (02), start (06), trunk (10) or light (11) command. A 6-char body
     * carries a state byte, where 00 means locked for lock, off for start and closed for trunk. A
     * 10-char body carries a result byte at chars 6–8, and a non-00 result returns "TE20" plus the
     * error byte. Both paths read _req._trcd, so a pending request is required, and onMessage's
     * NullPointerException catch covers its absence. Returns "000000" on success.
     */
    public String parserStatus(BtMsg msg) {
        TreeNode cur = UtilsField.curdev();
        TreeNode node = new TreeNode();

        if (cur == null || msg.msg.length() < 4) {
            return "000000";
        }

        node.copy(cur.node("lloc"));
        if (msg.type.equals("02")) {   //lock
            if (msg.msg.length() == 6) {//success
                if (msg.msg.substring(0, 2).equals("00")) { //status
                    node.set("lockst", "1");
                    node.set("vcl_ant", "1");
                } else {
                    node.set("lockst", "0");
                    node.set("vcl_ant", "0");
                }
                MediaUtil.onCommand(_req._trcd);
            } else if (msg.msg.length() == 10) {
                String rt = msg.msg.substring(6, 8);
                String err = msg.msg.substring(8, 10);
                if (!rt.equals("00")) {
                    err = "TE20" + err;
                    MediaUtil.onError(err);
                    return err;
                } else {//success
                    MediaUtil.onCommand(_req._trcd);
                }
            }
        } else if (msg.type.equals("06")) {  //start
            if (msg.msg.length() == 6) {//success
                if (msg.msg.substring(0, 2).equals("00")) {//status
                    node.set("acc", "0");
                    node.set("eng", "0");
                } else {
                    node.set("acc", "1");
                    node.set("eng", "1");
                }
                MediaUtil.onCommand(_req._trcd);
            } else if (msg.msg.length() == 10) {
                String rt = msg.msg.substring(6, 8);
                String err = msg.msg.substring(8, 10);
                if (!rt.equals("00")) {
                    err = "TE20" + err;
                    MediaUtil.onError(err);
                    return err;
                } else {//success
                    MediaUtil.onCommand(_req._trcd);
                }
            }
        } else if (msg.type.equals("10")) { //trunk
            if (msg.msg.length() == 6) {//success
                if (msg.msg.substring(0, 2).equals("00")) {//status
                    node.set("trunk", "0");
                } else {
                    node.set("trunk", "1");
                }
                MediaUtil.onCommand(_req._trcd);
            } else if (msg.msg.length() == 10) {
                String rt = msg.msg.substring(6, 8);
                String err = msg.msg.substring(8, 10);
                if (!rt.equals("00")) {
                    err = "TE20" + err;
                    MediaUtil.onError(err);
                    return err;
                } else {//success
                    MediaUtil.onCommand(_req._trcd);
                }
            }
        } else if (msg.type.equals("11")) {//light
            if (msg.msg.length() == 6) {//success
                MediaUtil.onCommand(_req._trcd);
            } else if (msg.msg.length() == 10) {
                String rt = msg.msg.substring(6, 8);
                String err = msg.msg.substring(8, 10);
                if (!rt.equals("00")) {
                    err = "TE20" + err;
                    MediaUtil.onError(err);
                    return err;
                } else {//success
                    MediaUtil.onCommand(_req._trcd);
                }
            }
        }

        SendTcpStatus.onStatusBt(node);
        return "000000";
    }

    /**
     * Takes a snapshot of _req first, because parserStatus and timeouts may clear the field.
     * Handshake types update the mode and password flag. Any other type counts as a reply only
     * when it equals the _seq that getCmd(id, node) stored; otherwise the request stays pending
     * until runThread times it out.
     */
    public void onMessage() {
        CmdRequest req = _req;
        BtMsg msg = new BtMsg();

        if (getResponse(msg) && msg.trcd != null && msg.type != null) {
            if (msg.type.equals("1F")) { //get seed
                _spaswd = 0;
                btmode = MODE_SET_RAND;
            } else if (msg.type.equals("30")) { //valid
                btmode = MODE_VALID;
                UtilsField.setBtOnline(UtilsField.tid(), true);
            } else if (msg.type.equals("31")) { //set pswd
                _spaswd = 1;
                sendValid();
            } else if (msg.type.equals("8F")) { // status
                parserStatusSt(msg);
            } else if (req != null) { // command response
                try {
                    if (req._seq.equals(msg.type)) {
                        String err = parserStatus(msg);
                        TreeNode node = new TreeNode();
                        UtilsField.setRetCode(node, err);

                        CmdHelper.sendMessage(req._slot, 0, node);
                        _req = null;
                    }
                } catch (NullPointerException ex) {

                }
                UtilsDialog.hideWaiting();
            }
        }
    }
    //****************************************** end **********************************************

    public boolean getResponse(BtMsg msg) {
        // Consumes exactly mlen chars and resets mlen, so the next onRecvice scans for a new
        // header.
        if (buf.length() >= mlen) {
            String ret = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(ret, msg);
        }
        return false;
    }

    /**
     * Frames shorter than 8 bytes are rejected. The body runs from after the type byte to before
     * the last two bytes, so it still includes the two CRC bytes; a 22-char frame yields a 10-char
     * body.
     */
    public boolean parseMsg(String buf, BtMsg msg) {
        if (buf.length() < 16) {
            return false;
        }
        if (chkRsp(buf)) {
            msg.type = buf.substring(6, 8);
            msg.msg = buf.substring(8, buf.length() - 4);
            msg.trcd = msg.type;
            return true;
        } else {
            Log.e("appBLECY002", "invalid response:" + buf);
        }
        return false;
    }

    /**
     * Uses the lock so that cancelling and nulling the timer happen as one step against other
     * threads.
     */
    public void clear() {
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    public void checkThread() {
        runThread();
    }

    /**
     * The periodic tick. While connected it resends validation every fourth call until the
     * handshake is valid and reads RSSI every second call. Then it expires the pending request:
     * past the 2000 ms window it answers EC0174 (or signals the handler); otherwise, past
     * _req._expire - 3, it hides the wait dialog and answers EC0177.
     */
    public synchronized void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            //******************** check valid status ******************************************
            if (btmode < MODE_VALID && _validseq%4 == 0) {
                sendValid();
            }
            if (_validseq%2 == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }
        //***************** check request timeout ***********************************
        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    } else {
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    }
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();

                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception ex) {
            UtilsDialog.hideWaiting();
        }
    }

    public boolean chkRsp(String rsp) {
        return true;
    }

    /**
     * Builds FF55, then a length byte of 4 plus the payload bytes, then the type and payload, then
     * the CRC, a byte checksum and a trailing 00. For type 01 with payload 000000 the length byte
     * is 07, which gives a 22-char frame that matches the receive-side length rule. Returns "" if
     * the hex conversion fails.
     */
    public String getCmd(String trcd, String ps, boolean enPwd) {
        int len = ps.length() / 2;
        ++gsSequence;
        if (gsSequence > 255) {
            gsSequence = 0;
        }
        String value = String.format("FF55%02X%s%s", 4 + len, trcd, ps);

        int sum, count = 0;
        try {
            count = do_crc_16(Hex.hex2char(value), _crckey);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        String tmp = String.format("%04X", count);
        // Emits the CRC low byte first; for example, 0x1234 becomes "3412".
        tmp = tmp.substring(2, 4) + tmp.substring(0, 2);
        String ret = value + tmp;

        sum = 0;
        char[] hex = Hex.hex2char(ret);
        // Starts at index 2 so the FF55 header is left out of the checksum, and only the low 8
        // bits of the sum are kept.
        for (int i = 2, m = hex.length; i < m; ++i) {
            sum += (int) hex[i];
        }

        sum %= 256;
        ret = String.format("%s%02X00", ret, sum);
        return ret;
    }

    public void sendUnlock() {
        cmdUnLock("");
    }

    public void sendFirm(String erand) {
    }

    public void sendFirmInfo(String order) {

    }

    public void sendFirmUpdate(String force) {

    }

    public void sendFirmCheck(String version) {

    }

    public void initFrimUpdate(IBleCmd.OnBleMsg hb, int type) {

    }

    public String cmdLock(String comparm) {
        return getCmd("01", "000000", btencode);
    }

    public String cmdUnLock(String comparm) {
        return getCmd("01", "010000", btencode);
    }

    public String cmdTrunkClose() {
        return getCmd("12", "00080000", btencode);
    }

    /**
     * Builds a start payload of 01, a two-digit decimal stop delay and B0. A delay of 15 gives
     * "0115B0", and a delay of 0 is replaced by 30.
     */
    public String cmdStart(String ff) {
        TreeNode node = UtilsField.curdev();
        String cmd = "30";
        if ( node != null ) {
            String val = node.get("stopdelay");
            val = String.format("%02d",node.getInt("stopdelay"));
            cmd = val.equals("00") ? "30" : val;
        }
        cmd = "01" + cmd + "B0";
        return getCmd("05", cmd, btencode);
    }

    public int bleLock() {
        return 0;
    }

    public int bleUnLock() {
        return 0;
    }

    public int bleShake() {
        return 0;
    }

    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    /**
     * Produces the same unlock frame as cmdUnLock, since that method's payload is fixed.
     */
    public String getValid() {
        return cmdUnLock("01000000");
    }

    /**
     * Maps a command id to a frame and records in _req._seq the reply type that onMessage will
     * accept. Type 01 commands expect 02, type 05 expects 06, and types 10 and 11 expect
     * themselves. The caller must set _req before calling, or no expected type is recorded.
     * Unknown ids return "".
     */
    public String getCmd(String id,TreeNode node) {
        String cmd = "";
        if ( id.equals("303101") ) {
            cmd = getCmd("11","000000",btencode);
            if (_req != null) {
                _req._seq = "11";
            }
        } else if ( id.equals("303124") ) {
            cmd = getCmd("05","0000B0",btencode);
            if (_req != null) {
                _req._seq = "06";
            }
        } else if ( id.equals("303125") ) {
            cmd = getCmd("05","0000B0",btencode);
            if (_req != null) {
                _req._seq = "06";
            }
        } else if ( id.equals("303126") ) {
            cmd = getCmd("05","0000B0",btencode);
            if (_req != null) {
                _req._seq = "06";
            }
        } else if ( id.equals("303127") ) {
            cmd = getCmd("05","0000B0",btencode);
            if (_req != null) {
                _req._seq = "06";
            }
        } else if ( id.equals("303131") ) {
            cmd = getCmd("10","010000",btencode);
            if (_req != null) {
                _req._seq = "10";
            }
        } else if ( id.equals("303130") ) {
            cmd = getCmd("10","000000",btencode);
            if (_req != null) {
                _req._seq = "10";
            }
        } else if ( id.equals("303120")  ) {
            cmd = cmdStart("020000");
            if (_req != null) {
                _req._seq = "06";
            }
        } else if ( id.equals("303121")  ) {
            cmd = cmdStart("030000");
            if (_req != null) {
                _req._seq = "06";
            }
        } else if ( id.equals("303122") ) {
            cmd = cmdStart("070000");
            if (_req != null) {
                _req._seq = "06";
            }
        } else if ( id.equals("303111") ) {
            cmd = getCmd("01","000000",btencode);
            if (_req != null) {
                _req._seq = "02";
            }
        }  else if ( id.equals("303110")  ) {
            cmd = getCmd("01","000000",btencode);
            if (_req != null) {
                _req._seq = "02";
            }
        } else if ( id.equals("303116") ) {
            cmd = getCmd("01","010000",btencode);
            if (_req != null) {
                _req._seq = "02";
            }
        }  else if ( id.equals("303115") ) {
            cmd = getCmd("01","010000",btencode);
            if (_req != null) {
                _req._seq = "02";
            }
        } else if ( id.equals("303133") ) {

        }  else if ( id.equals("303132") ) {

        } else if ( id.equals("303103") ) {

        }
        return cmd;
    }
}
