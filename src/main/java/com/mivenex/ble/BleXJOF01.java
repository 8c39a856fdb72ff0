/*
 * Turns app requests into hex frames for a Bluetooth module, and turns the module's replies into
 * app responses and status updates. sendCmd asks getCmd(String, TreeNode) for a frame and sends it
 * through BluetoothControl, then holds the request in _req until a reply or a timeout ends it.
 * There are three frame formats: fixed 20-byte FF frames with a byte-sum checksum, 7878 frames
 * with a CRC-16, and EE66 frames that carry text. Incoming hex builds up in onRecvice, which cuts
 * out whole frames; onMessage then parses each frame with parseMsg and dispatches on its type.
 * sendCmd only sends while btmode is MODE_VALID, which a password exchange sets; runThread repeats
 * that exchange and expires stale requests. btmode, btrand and gsSequence are static, so every
 * instance shares them.
 */
package com.mivenex.ble;

import android.os.Message;
import android.util.Log;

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
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Tracks one outstanding request in _req; each sendCmd replaces it, and each reply handler works
 * on the request captured when the reply arrived and clears _req once it has answered the caller.
 */
public class BleXJOF01 extends IBleCmd {
    /**
     * When true, FF frames are sent as FF11 or FF12 with an encrypted body, and incoming FF11 and
     * FF12 frames are decrypted; when false, plain FF00 frames are built.
     */
    public static boolean btencode = true;
    /**
     * Link state shared by all instances: MODE_UNKNOWN while disconnected, MODE_GET_RAND after
     * connecting, MODE_SET_RAND after a rejected password, MODE_VALID after an accepted "33"
     * reply. Tests such as btmode < MODE_VALID depend on the numeric order of these constants.
     */
    static int btmode = 0;
    final static int MODE_UNKNOWN = 0;
    final static int MODE_GET_RAND = 1;
    final static int MODE_SET_RAND = 2;
    final static int MODE_VALID = 3;
    /**
     * Session key taken from the accepted validation reply and used as the key for FF12 frames in
     * both directions; runThread treats any length other than 32 hex chars as not yet known.
     */
    static String btrand = "";
    private Timer _timer;
    /**
     * Serializes frame building in sendCmd against reply handling in onMessage for types 30, 35,
     * 37, 38 and the default branch; _seqlock is taken only inside it, in that default branch.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();

    /**
     * Time of the latest runThread pass, compared against _thtime and the request expiry times.
     */
    private long _stimer;
    long _stime;
    long _thtime;
    long _contime;
    int _init;

    CmdRequest _req;
    /**
     * Request with its own _expire time; once that time passes, runThread notifies its handler and
     * clears _cmds and _cmdrsp.
     */
    CmdRequest _swapreq;
    String _setpaswd;
    /**
     * Name sent with request 303335; the "37" reply copies it into the device's tname and tid.
     */
    static String _bt_mod_name = "";
    char _spaswd;

    static int gsi = 0;

    /**
     * Two copies are appended to every payload and the result is cut to 30 chars, so each FF
     * payload is exactly 15 bytes.
     */
    final String gsFill = "00000000000000000000000000000000";
    /**
     * One-byte frame counter that runs 1..255 and then 0; a request keeps the value in _seq so a
     * reply can be matched by its trsq.
     */
    static int gsSequence = 0;
    String _uuid;
    /**
     * Hex length of the frame being assembled in buf; 0 means its header has not been read yet.
     */
    int mlen = 0;
    String buf;

    /**
     * Validation payload: "01" followed by 28 hex chars, taken either from the device key or from
     * the default password.
     */
    String _paswd = "";
    int _clrlock = 0;
    /**
     * Counts connects that have not validated yet; odd values make getkey choose the default
     * password, and an accepted "33" reply resets it to 0.
     */
    int _recheck = 0;

    List<String> _cmds = new ArrayList<>();
    Map<String, String> _cmdrsp = new TreeMap<String, String>();

    /**
     * Always "01" plus UtilsBt.getPaswd("000000"); getkey rebuilds it on every call.
     */
    String _defpaswd = "";

    @Override
    public void sendCmd(CmdRequest request) {
        // Runs the timeout and handshake pass on every send attempt, before the link state is
        // checked.
        checkThread();
        // When the link is not valid or not connected, nothing is sent; a request with an _hb
        // handler gets an EC0175 result.
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            // The lock stays held while the frame is built, so reply handlers taking _cmdlock
            // cannot answer or clear the request halfway through.
            _cmdlock.lock();
            _stime = System.currentTimeMillis();
            // runThread fails the request with EC0177 if no reply has completed it 5000 ms after
            // this point.
            _thtime = _stime + 5000;
            _req = request;
            // Emptying _seq lets getCmd(String, String, boolean) store the sequence of this frame,
            // e.g. gsSequence 0x2A gives "2A", which reply handlers compare with trsq.
            request._seq = "";
            String cmd;
            try {
                cmd = getCmd(request._trcd, request._keys);
            } catch (RuntimeException e) {
                // The lock is released before the exception is rethrown, so other threads are not
                // left blocked on it.
                _cmdlock.unlock();
                throw e;
            }
            // An empty frame means the code is not mapped or a local check failed; 303330 is
            // skipped here because a password mismatch has already been reported through the
            // 303323_opwd action.
            if (cmd.isEmpty()) {
                if (!request._trcd.equals("303330")) {
                    TreeNode robj = new TreeNode();
                    UtilsField.setRetCode(robj, "EC0179");
                    CmdHelper.sendMessage(request._slot, 0, robj);
                }
                // Clearing _req keeps runThread from timing out a request that was never sent.
                _req = null;
                _cmdlock.unlock();
                return;
            }
            // "-" means the command was already answered locally
            if (!cmd.equals("-")) {
                BluetoothControl.sendCfg(cmd);
            }
            _cmdlock.unlock();
            return;
        }

        if (request._hb != null) {
            TreeNode robj = new TreeNode();
            robj.clear();
            UtilsField.setRetCode(robj, "EC0175");
            Message msg = new Message();
            msg.what = 0;
            msg.obj = robj.toJson();
            request._hb.sendMessage(msg);
        }
        _req = null;
    }

    @Override
    public synchronized void clear() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    @Override
    public void checkThread() {
        runThread();
    }

    private int _validseq = 0;

    /**
     * Each call advances _validseq. While connected and not yet validated, every fourth call
     * resends validation, first moving MODE_UNKNOWN to MODE_GET_RAND so sendValid does not return
     * early. It also requests RSSI on each connected pass, then expires the swap request and the
     * current request.
     */
    private void runThread() {
        _validseq++;

        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            // re-send the validation every fourth tick until the session key is known
            if (btmode < MODE_VALID || btrand.length() != 32) {
                // After setConnect resets _validseq to 0, validation is resent on calls 4, 8, 12
                // and so on until btrand has 32 chars.
                if ((_validseq % 4) == 0) {
                    if (btmode == MODE_UNKNOWN) {
                        btmode = MODE_GET_RAND;
                        UtilsField.updateBtSt();
                    }
                    sendValid();
                }
            }

            BluetoothControl.onReadRemoteRssi();
        }

        try {
            // An expired swap request is reported to _h with arg2 -999 and the request as obj, or
            // as an empty message to _hb, and the cached command lists are emptied.
            if (_swapreq != null && (_stimer - _swapreq._expire) > 0) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = 0;
                msg.arg2 = -999;
                msg.obj = _swapreq;
                if (_swapreq._h != null) {
                    _swapreq._h.sendMessage(msg);
                } else if (_swapreq._hb != null) {
                    _swapreq._hb.sendEmptyMessage(0);
                }

                _swapreq = null;

                _cmds.clear();
                _cmdrsp.clear();
            }
            if (_req != null) {
                // The 5000 ms limit set in sendCmd; the early return keeps the second check from
                // reading the _req just cleared.
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();

                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                    return;
                }

                // The second limit is the request's own _expire minus 5 ms; whichever passes first
                // fails the request with EC0177.
                if (_stimer > (_req._expire - 5)) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
            e.printStackTrace();
        }
    }

    /**
     * Wraps text as an EE66 frame: header, text length in bytes as two hex digits, then the text
     * as hex. "PARAM#" gives "EE6606" followed by 12 hex chars, 18 chars in all, the same length
     * onRecvice computes from that header.
     */
    public String getCmdLen(String cmd, boolean crypt) {
        String msg = cmd;
        String hex = Hex.stringToHexString(msg);
        msg = String.format("EE66%02X%s", hex.length() / 2, hex);
        return msg;
    }

    /**
     * MSB-first CRC-16 with polynomial 0x1021, seeded with crc. Each char is treated as a byte and
     * shifted into the high half; casting crc_temp ^ current to short tests bit 15 through the
     * sign. The masks keep both values to 16 bits, so the result is 0..65535.
     */
    public int do_crc_16(char[] data, int crc) {
        int i, j;
        int current;
        short crc_temp = (short) crc;
        for (i = 0; i < data.length; i++) {
            current = (data[i] << 8) & 0xffff;
            for (j = 0; j < 8; j++) {
                if ((short) (crc_temp ^ current) < 0)
                    crc_temp = (short) ((crc_temp << 1) ^ 0x1021);
                else
                    crc_temp <<= 1;
                current <<= 1;

                crc_temp &= 0xffff;
                current &= 0xffff;
            }
        }

        return crc_temp & 0xffff;
    }

    public String getCmd78(String cmd, String msg) {
        UtilsField.btkey(null);

        // The length field counts payload bytes plus 3, the command byte and the two CRC bytes. A
        // 10-hex-char payload gives "0008" and a 20-char prefix; with the 4-char CRC the frame is
        // 24 chars, matching onRecvice's 8 + 8 * 2.
        String ret = String.format("7878%04X%s%s", msg.length() / 2 + 3, cmd, msg);
        // The CRC covers the whole frame before it, header and length included.
        ret = String.format("%s%04X", ret, do_crc_16(Hex.hex2char(ret), 0));
        LogManager.i("Send", ret);
        return ret;
    }

    /**
     * Builds an FF frame. A plain frame is FF00, command, sequence, 15-byte payload and checksum:
     * 40 hex chars, or 20 bytes, the fixed length onRecvice expects. When encoding, sequence plus
     * payload (32 hex chars) goes through BleHelper.bleenc; the key is the connection mask before
     * validation and btrand after it.
     */
    public String getCmd(String cmd, String msg, boolean encode) {
        UtilsField.btkey(null);
        // The value is incremented before the frame is built, so after 255 the next frame carries
        // 0.
        gsSequence++;
        if (gsSequence > 0xff) {
            gsSequence = 0;
        }

        // Longer payloads are cut to 15 bytes; e.g. the 24-char payload of request 303331 is
        // padded to 30.
        msg = msg + gsFill + gsFill;
        msg = msg.substring(0, 30);

        if (_req != null) {

            // Only the first frame built for a request sets _seq, because sendCmd empties it once
            // per request.
            if (_req._seq.isEmpty()) {
                _req._seq = String.format("%02X", gsSequence);
            }
        }

        String tmp = "";
        if (encode) {
            if (btmode < MODE_VALID) {
                tmp = String.format("FF11%s%02X%s", cmd, gsSequence, msg);
            } else {
                tmp = String.format("FF12%s%02X%s", cmd, gsSequence, msg);
            }
        } else {
            tmp = String.format("FF00%s%02X%s", cmd, gsSequence, msg);
        }
        String etmp = tmp;

        LogManager.i("lzn send ", tmp);
        // checksum is taken over the plain frame
        int i = 0;
        // Example: FF00 12 05 00010000 followed by zeros sums 0xFF + 0x12 + 0x05 + 0x01 = 279; 279
        // % 256 = 23, appended as "17".
        char[] vals = Hex.hex2char(tmp);
        for (int v : vals) {
            i += v;
        }
        i = i % 256;

        String ret = "";
        if (encode) {

            etmp = String.format("%02X%s", gsSequence, msg);
            String enkey = "";
            if (btmode < MODE_VALID) {
                String str = BluetoothControl.getMask();
                LogManager.i("enkey", str);
                enkey = str;
            } else {
                enkey = btrand;
            }
            // The key is stored with SpUtil.setBtKey just before BleHelper.bleenc, the same order
            // parseMsg uses before BleHelper.decrypt.
            SpUtil.getInstance().setBtKey(enkey);
            String emsg = BleHelper.bleenc(etmp);
            if (btmode < MODE_VALID) {
                ret = String.format("FF11%s%s", cmd, emsg);
            } else {
                ret = String.format("FF12%s%s", cmd, emsg);
            }
        } else {
            ret = String.format("FF00%s%02X%s", cmd, gsSequence, msg);
        }
        // For encoded frames the checksum follows the ciphertext but was summed over the plain
        // FF11/FF12 frame.
        ret = String.format("%s%02X", ret, i);
        return ret;
    }

    public String cmdTimer() {
        String msg = "";
        // An empty payload is padded to 15 zero bytes under command 34.
        return getCmd("34", msg, btencode);
    }

    public String cmdValid() {
        String msg = "";
        // Sends _paswd as it stands; it is empty until getkey has run.
        msg = _paswd;
        return getCmd("33", msg, btencode);
    }

    public String cmdBeacon(String on_off) {
        return getCmd("39", on_off, btencode);
    }

    public String cmdLock(String flag) {
        // cmdLock, cmdUnLock, cmdStop, cmdTrunkOpen, cmdTrunkClose and cmdPainc all build command
        // 12 frames; only the flag bytes differ.
        return getCmd("12", flag, btencode);
    }

    public String cmdUnLock(String flag) {
        return getCmd("12", flag, btencode);
    }

    public String cmdTrunkOpen() {
        return getCmd("12", "08000000", btencode);
    }

    public String cmdTrunkClose() {
        return getCmd("12", "00080000", btencode);
    }

    /**
     * Appends one byte taken from the current device's stopdelay as two hex digits; a value of 0,
     * or no device, gives "1E". With stopdelay 45, "020000" becomes "0200002D".
     */
    public String cmdStart(String flag) {
        TreeNode car = UtilsField.curdev();
        String stopdelay = "1E";

        if (car != null) {
            stopdelay = car.get("stopdelay");
            stopdelay = String.format("%02X", car.getInt("stopdelay"));
        }

        flag += stopdelay.equals("00") ? "1E" : stopdelay;
        return getCmd("12", flag, btencode);
    }

    public String cmdStop(String flag) {
        return getCmd("12", flag, btencode);
    }

    public String cmdPainc() {
        return getCmd("12", "00000100", btencode);
    }

    @Override
    public boolean isValid() {
        return (btmode == MODE_VALID);
    }

    public boolean isConnect() {
        // Any state except MODE_UNKNOWN counts as connected, including one whose password was
        // rejected.
        return (btmode != MODE_UNKNOWN);
    }

    @Override
    public void sendFirmInfo(String idx) {
    }

    @Override
    public void sendFirmUpdate(String idx) {
    }

    @Override
    public void sendFirm(String d) {
    }

    @Override
    public void sendFirmCheck(String d) {
    }

    @Override
    public void initFrimUpdate(OnBleMsg cb, int offset) {
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    public boolean chkRsp(String rsp) {
        // Accepts every frame; parseMsg calls it only after the rejection check.
        return true;
    }

    @Override
    public int bleLock() {
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }

    @Override
    public int bleShake() {
        return 0;
    }

    @Override
    public String getCmd(String cmd, TreeNode node) {
        UtilsField.curdev();

        if (cmd.equals("303130")) {
            return cmdTrunkOpen();
        } else if (cmd.equals("303131")) {
            return cmdTrunkClose();
        } else if (cmd.equals("303124")) {
            return cmdStop("00002000");
        } else if (cmd.equals("303125")) {
            return cmdStop("00020000");
        } else if (cmd.equals("303126")) {
            return cmdStop("00030000");
        } else if (cmd.equals("303127")) {
            return cmdStop("00070000");

        } else if (cmd.equals("303120")) {
            // 303120 and 303128 build the same frame, as do 303121 and 303129.
            return cmdStart("020000");
        } else if (cmd.equals("303121")) {
            return cmdStart("030000");
        } else if (cmd.equals("303128")) {
            return cmdStart("020000");
        } else if (cmd.equals("303129")) {
            return cmdStart("030000");
        } else if (cmd.equals("303122")) {
            return cmdStart("070000");
        } else if (cmd.equals("303101")) {
            return cmdPainc();
        } else if (cmd.equals("303103")) {
            return cmdStart("00004000");
        } else if (cmd.equals("303110")) {
            // A node mode of "1" selects the other flag bytes for the same command.
            if (node.get("mode").equals("1")) {
                return cmdLock("00800000");
            } else {
                return cmdLock("00010000");
            }
        } else if (cmd.equals("303111")) {
            return cmdLock("00050000");
        } else if (cmd.equals("303115")) {
            if (node.get("mode").equals("1")) {
                return cmdUnLock("80000000");
            } else {
                return cmdUnLock("01000000");
            }
        } else if (cmd.equals("303116")) {
            return cmdUnLock("05000000");
        } else if (cmd.equals("303132")) {
            return cmdStart("00040000");
        } else if (cmd.equals("303133")) {
            return cmdStart("04000000");
        } else if (cmd.equals("303143")) {
            return cmdStart("20000000");
        } else if (cmd.equals("303144")) {
            return cmdStart("00200000");
        } else if (cmd.equals("303112")) {
            return cmdBeacon("00010000000A");
        } else if (cmd.equals("303117")) {
            return cmdBeacon("01000000000B");
        } else if (cmd.equals("303167")) {
            _req._bleparm = "303167";
            // 3C frames are sent unencrypted; the slot index becomes one hex byte, and _bleparm
            // records which request is waiting.
            return getCmd("3C", "9301" + String.format("%02X", node.getInt("idx")), false);
        } else if (cmd.equals("303168")) {

            _req._bleparm = "303168";
            return getCmd("3C", "9302" + String.format("%02X", node.getInt("idx")), false);
        } else if (cmd.equals("303169")) {
            _req._bleparm = "303169";
            return getCmd("3C", "9304", false);
        } else if (cmd.equals("303330")) {
            String mode = UtilsApp.gsAppCfg().get("application.sys.ble_mode");
            String devkey = UtilsBt.getBlePaswd();
            String newkey = UtilsBt.getPaswd(node.get("paswd"));

            // The change goes ahead when the password given in the node matches the stored device
            // password, or when one fixed pair of values matches.
            if ((devkey.equals("3030303030303030303030303030")
                    && newkey.equals("C984AED014AEC7623A54F0591DA0"))
                    || devkey.equals(newkey)) {
                _setpaswd = UtilsBt.getPaswd(node.get("new_pwd"));
                // One fixed new value is replaced by another before it is sent.
                if (_setpaswd.equals("C984AED014AEC7623A54F0591DA0")) {
                    _setpaswd = "3030303030303030303030303030";
                }
                // The payload is the ble_mode setting followed by the new password.
                return getCmd("30", mode + _setpaswd, btencode);
            } else {
                UtilsDialog.hideWaiting();
                CmdHelper.callAction("actions.device.303323_opwd", -1, "");
                return "";
            }
        } else if (cmd.equals("303331")) {
            // Example: idx 3 and pname "AB" give "0103" plus the hex of "AB0", "414230", followed
            // by the first 14 chars of the node's paswd.
            String devname = "01" + String.format("%02d", node.getInt("idx"));
            devname = devname + Hex.bytesToHexString((node.get("pname") + "000000").getBytes()).substring(0, 6);
            return getCmd("38", devname + node.get("paswd").substring(0, 14), btencode);
        } else if (cmd.equals("303332")) {
            return getCmd("38", "02" + String.format("%02d", node.getInt("idx")), btencode);
        } else if (cmd.equals("303333")) {
            return getCmd("38", "0300", btencode);
        } else if (cmd.equals("303334")) {
            // The encoded password is cut to 13 chars after the "0400" prefix.
            return getCmd("38", "0400" + Password.encode(node.get("paswd")).substring(0, 13), btencode);
        } else if (cmd.equals("303335")) {
            String devname = node.get("name");
            if (devname.length() > 13) {
                devname = devname.substring(0, 13);
            }

            // The name is kept so the "37" reply can store it on the device.
            _bt_mod_name = devname;
            return getCmd("37", "01" + Hex.bytesToHexString(devname.getBytes()), btencode);
        } else if (cmd.equals("303457")) {
            UtilsApp.gsBtCtrl();
            // If the device is not bound, a 3F frame is sent; otherwise the request succeeds
            // locally and "-" tells sendCmd not to send anything.
            if (!BluetoothControl.isBound(UtilsField.tid())) {
                return getCmd("3F", "010000", btencode);
            }

            TreeNode robj = new TreeNode();

            robj.clear();
            UtilsField.setRetCode(robj, "000000");
            CmdHelper.sendMessage(_req._slot, 0, robj);
            MediaUtil.onCommand(_req._trcd);
            _req = null;

            UtilsDialog.hideWaiting();
            return "-";
        } else if (cmd.equals("303459")) {
            return getCmd("13", "A000", false);
        } else if (cmd.equals("303402")) {
            return getCmd("13", "0202", false);
        } else if (cmd.equals("303463")) {
            return getCmd("34", "FFFF", false);
        } else if (cmd.equals("303461")) {
            if (node.get("operator").equals("1")) {
                return getCmd("11", String.format("%02X%02X%02X%02X%02X%02X",
                        node.getInt("btpke"), node.getInt("btpkerate"), node.getInt("rssi_unlock"),
                        node.getInt("rssi_lock"), node.getInt("key_303130"), node.getInt("key_powdey")), false);
            }
            return getCmd("10", "00", false);
        } else if (cmd.equals("303528")) {
            // Each of the two chars maps to ON for '1' and OFF otherwise; "10" gives
            // "RELAYUNLOCK,ON,OFF#".
            if (node.get("303528").length() == 2) {
                String param = "RELAYUNLOCK,";
                param += node.get("303528").charAt(0) == '1' ? "ON" : "OFF";
                param += node.get("303528").charAt(1) == '1' ? ",ON" : ",OFF";
                param += "#";
                return getCmdLen(param, false);
            }
            return "";

        } else if (cmd.equals("303528")) {
            if (node.get("303528").length() == 2) {
                String param = "RELAYUNLOCK,";
                param += node.get("303528").charAt(0) == '1' ? "ON" : "OFF";
                param += node.get("303528").charAt(1) == '1' ? ",ON" : ",OFF";
                param += "#";
                return getCmdLen(param, false);
            }
            return "";

        } else if (cmd.equals("303458")) {
            return getCmdLen("PARAM,?#", false);
        } else if (cmd.equals("30343A")) {
            return getCmdLen("RELAYPWD," + node.get("30343A") + "#", false);
        } else if (cmd.equals("301601")) {
            if (node.get("301601").equals("1")) {
                return getCmdLen("GSENSOR,1#", false);
            } else {
                return getCmdLen("GSENSOR,0#", false);
            }
        } else if (cmd.equals("303429")) {
            if (node.get("303429").equals("1")) {
                return getCmdLen("OEPKE,1#", false);
            } else {
                return getCmdLen("OEPKE,0#", false);
            }

        } else if (cmd.equals("303428")) {
            return getCmdLen("PARAM#", false);
        } else if (cmd.equals("303421")) {
            if (node.get("303421").equals("1")) {
                return getCmdLen("OE,ON#", false);
            } else {
                return getCmdLen("OE,OFF#", false);
            }

        } else if (cmd.equals("303530")) {
            return getCmdLen("GSENSORLVL," + node.get("303530") + "#", false);
        } else if (cmd.equals("301603")) {
            return getCmdLen("GSENSORLVL," + node.get("301603") + "#", false);
        } else if (cmd.equals("301532")) {
            return getCmdLen("GSENSORLVL," + node.get("301603") + "#", false);
        } else if (cmd.equals("301623")) {
            return getCmdLen("GSENSORLVL," + node.get("301603") + "#", false);
        } else if (cmd.equals("303442")) {
            String retcmd = "";
            // The transfer id counts up to 9999; past that it restarts at a value from 0 to 665,
            // since Math.random() * 666 is below 666 and % 1000 leaves it unchanged.
            BLESend._ussid++;
            if (BLESend._ussid > 9999) {
                BLESend._ussid = (int) (Math.random() * 666) % 1000;
            }

            BluetoothControl.setMtu(256);
            // The payload is a 4-byte id, the file size in bytes (hex length / 2) and the file
            // name as hex; a 2048-char _ufile gives "00000400". The MTU is raised to 256 before
            // this header goes out.
            retcmd = String.format("%08X%08X%s", BLESend._ussid, BLESend._ufile.length() / 2, Hex.stringToHexString(BLESend._ufname));
            retcmd = getCmd78("E2", retcmd);
            return retcmd;

        }

        return "";
    }

    public void sendDis() {
        // Sends plain command 34 with payload "0041" straight to the link, without sendCmd, a
        // request or the validity check.
        BluetoothControl.sendCfg(getCmd("34", "0041", false));
    }

    @Override
    public synchronized void sendValid() {
        if (btmode >= MODE_VALID || btmode == MODE_UNKNOWN) {
            return;
        }

        if (_paswd == null || _paswd.isEmpty()) {
            getkey();
        }
        if (_paswd == null || _paswd.isEmpty()) {
            return;
        }

        BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
    }

    /**
     * Always returns 0; its work is choosing _paswd. With a 40-char device key and _recheck 0,
     * _paswd becomes "01" plus the key's first 28 chars; with _recheck 1, or a key shorter than 28
     * chars, it becomes the default password.
     */
    int getkey() {
        int ret = 0;
        String tid = UtilsField.tid();
        String key = UtilsField.btkey(tid);

        // alternate between the default password and the device key on re-checks
        _defpaswd = "01" + UtilsBt.getPaswd("000000");
        if ((_recheck != 0 && (_recheck % 2) != 0) || key == null || key.length() < 28) {
            _paswd = _defpaswd;
        } else {
            _paswd = "01" + key.substring(0, 28);
        }

        return ret;
    }

    @Override
    public void setConnect(boolean cb) {
        if (!cb) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            btmode = MODE_GET_RAND;
            getkey();
            _validseq = 0;
            sendValid();
            _recheck++;
            UtilsField.updateBtSt();
        }
    }

    @Override
    public boolean onRecvice(String rcv) {
        buf += rcv;
        while (buf.length() >= 8) {
            if (mlen > 0
                    && (buf.startsWith("FF00")
                    || buf.startsWith("FF01")
                    || buf.startsWith("FF02")
                    || buf.startsWith("FF11")
                    || buf.startsWith("FF12")
                    || buf.startsWith("7878")
                    || buf.startsWith("EE66"))) {
                if (buf.length() < mlen) {
                    break;
                }
            } else {
                // skip bytes until a known frame header
                while (buf.length() >= 8) {
                    if (buf.startsWith("FF00")
                            || buf.startsWith("FF01")
                            || buf.startsWith("FF02")
                            || buf.startsWith("FF11")
                            || buf.startsWith("FF12")
                            || buf.startsWith("7878")
                            || buf.startsWith("EE66")) {
                        break;
                    }
                    buf = buf.substring(2);
                }

                if (buf.length() >= 8) {
                    if (buf.startsWith("7878")) {
                        // 7878 length field in bytes: "78780008…" gives 8 + 8 * 2 = 24 chars.
                        mlen = (8 + Integer.parseInt(buf.substring(4, 8), 16) * 2);
                    } else if (buf.startsWith("EE66")) {
                        // EE66 length byte: "EE6606…" gives 6 + 6 * 2 = 18 chars.
                        mlen = (6 + Integer.parseInt(buf.substring(4, 6), 16) * 2);
                    } else {
                        if (btmode == MODE_VALID) {
                            // FF frames are always 40 hex chars, the 20 bytes getCmd builds,
                            // whatever the link state.
                            mlen = (40);
                        } else {
                            mlen = (40);
                        }
                    }
                }
            }

            // When the resync loop leaves fewer than 8 chars, mlen stays 0 and continue goes back
            // to the loop test, which then ends the loop.
            if (mlen <= 0) {
                continue;
            }

            if (buf.length() < mlen) {
                break;
            }

            onMessage();
        }

        return false;
    }

    /**
     * Merges a status frame into a copy of the current device's lloc state and passes it to
     * SendTcpStatus.onStatusBt. Offsets below are in hex chars, so substring(12, 14) is payload
     * byte 6.
     */
    public void parserStatus(BtMsg rmsg) {

        TreeNode car = UtilsField.curdev();

        TreeNode state = new TreeNode();
        char[] vals = Hex.hex2char(rmsg.msg);
        if (car == null) {
            return;
        }
        if (rmsg.msg.length() < 10) {
            return;
        }

        state.copy(car.node("lloc"));
        try {
            int flag = vals[0];
            String vst = state.get("vst");
            // A stored vst that is not 16 chars, or is all zeros, is replaced by a default before
            // the merge.
            if (vst.length() != 16 || vst.equals("0000000000000000")) {
                vst = "0000001000000000";
            }
            // Payload bytes 1 to 3 are kept in order, bytes 4 and 5 are swapped, and the last 6
            // chars of the prior vst are kept: 6 + 2 + 2 + 6 = 16.
            vst = rmsg.msg.substring(2, 8) + rmsg.msg.substring(10, 12) + rmsg.msg.substring(8, 10) + vst.substring(10);
            state.set("vst", vst);

            // gpsol is saved and restored around parseVstStatus so this pass leaves it unchanged.
            String ps = state.get("gpsol");
            UtilsField.parseVstStatus(state);
            state.set("gpsol", ps);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            int val = 0;
            int speed = 0;
            int mileage = 0;
            int temp = 0;

            // FF, or FFFFFF for mileage, means no reading; the field keeps the value copied from
            // lloc.
            if (!rmsg.msg.substring(12, 14).equals("FF")) {
                val = Integer.parseInt(rmsg.msg.substring(12, 14), 16);
                state.set("volt", "" + val);
            }
            if (!rmsg.msg.substring(14, 16).equals("FF")) {
                speed = Integer.parseInt(rmsg.msg.substring(14, 16), 16);
                state.set("speed", "" + speed);
            }
            if (!rmsg.msg.substring(16, 18).equals("FF")) {
                val = Integer.parseInt(rmsg.msg.substring(16, 18), 16);
                state.set("fuel", "" + val);
            }
            if (!rmsg.msg.substring(18, 24).equals("FFFFFF")) {

                mileage = Integer.parseInt(rmsg.msg.substring(18, 24), 16);

                state.set("mileage", "" + mileage);
            }
            if (!rmsg.msg.substring(26, 28).equals("FF")) {
                // The raw byte is offset by 40: 0x3C = 60 gives 20.
                temp = Integer.parseInt(rmsg.msg.substring(26, 28), 16) - 40;
                state.set("temp", "" + temp);
                state.set("fmtmp", UtilsField.getStTempStr(state));
            }
        } catch (Exception e) {
            // a short status frame still gets reported without these readings
        }

        try {
            state.set("tid", UtilsField.tid());

            // The state is parsed again, now with the new readings, before it is forwarded.
            UtilsField.parseVstStatus(state);
            SendTcpStatus.onStatusBt(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes one frame from buf and dispatches on its type. Handlers use rq, the request
     * captured at entry. Status frames (type 69) and the 78 upload frames are handled whether or
     * not a request is waiting.
     */
    public void onMessage() {
        BtMsg msg = new BtMsg();
        TreeNode robj = new TreeNode();
        TreeNode car = UtilsField.curdev();
        CmdRequest rq = _req;

        if (!getResponse(msg) || msg.trcd == null || msg.type == null) {
            return;
        }
        if (msg.type.equals("69")) {
            parserStatus(msg);
            return;
        }

        if (msg.type.equals("78E1")) {
            // A 78E1 reply moves the upload position past the last chunk and hands the frame to
            // the upload callback.
            BLESend._upos += BLESend._ulen;
            if (BLESend._ucb != null) {
                BLESend._ucb.onBleMsg(msg);
                return;
            }
        } else if (msg.type.equals("78E3")) {

            // Offset and size arrive in bytes and are doubled to index hex chars: offset 0x100 and
            // size 0x80 take _ufile chars 512 to 768.
            int offset = Integer.parseInt(msg.msg.substring(8, 16), 16) * 2;
            int size = Integer.parseInt(msg.msg.substring(16, 20), 16) * 2;
            String ret = "";

            // A chunk request past the end of the file, or with no file loaded, sends nothing.
            if (BLESend._ufile != null && (offset + size <= BLESend._ufile.length())) {
                BLESend._upos = offset + size;
                BLESend._ulen = size;
                // The reply echoes the first 10 bytes of the request followed by the chunk, in an
                // E0 frame.
                ret = String.format("%s%s", msg.msg.substring(0, 20), BLESend._ufile.substring(offset, offset + size));
                ret = getCmd78("E0", ret);
                BluetoothControl.sendCfgDo(ret, 0);

                if (BLESend._ucb != null) {
                    BLESend._ucb.onBleMsg(msg);
                    return;
                }
            }
        } else if (msg.type.equals("78E5")) {

            if (BLESend._ucb != null) {
                BLESend._ucb.onBleMsg(msg);
                return;
            }
        } else if (msg.type.equals("30")) {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if (rq != null) {
                if (rq._hbs != null) {
                    rq._hbs.sendEmptyMessage(0);
                }
                rq._bleparm = "suc";
                robj.clear();
                UtilsField.setRetCode(robj, "000000");
                CmdHelper.sendMessage(rq._slot, 0, robj);
                _req = null;
            }
            // After the password-change acknowledgement, the device's stored password is emptied
            // and the device list is saved.
            car.set("paswd", "");
            UtilsField.saveDevs();
            _cmdlock.unlock();

            return;
        } else if (msg.type.equals("33")) {
            // A first payload byte of 01 is a rejection: the stored password is cleared and the
            // state drops to MODE_SET_RAND, so runThread keeps resending validation.
            if (msg.msg.substring(0, 2).equals("01")) {
                UtilsBt.setPaswd("");
                _paswd = "";
                btmode = MODE_SET_RAND;
                return;
            }

            // A 2-char sequence plus the 30-char payload gives the 32 chars that runThread
            // requires of btrand.
            btrand = msg.trsq + msg.msg;
            btmode = MODE_VALID;
            UtilsField.updateBtSt();
            // If the default password was accepted and the device key has at least 28 chars,
            // command 30 is sent with the device key; since the state is now MODE_VALID, it goes
            // out as FF12 under btrand.
            if (_paswd.equals(_defpaswd)) {
                String tid = UtilsField.tid();
                String key = UtilsField.btkey(tid);
                if (key.length() >= 28) {
                    _paswd = "01" + key.substring(0, 28);
                    // replace the default password with the device key
                    BluetoothControl.sendCfg(getCmd("30", _paswd, btencode));
                }
            }
            _recheck = 0;

            return;
        } else if (msg.type.equals("13")) {
            if (rq != null && car != null) {
                // The first 2 payload bytes are a subtype. For 303402 with "0202", the rest is
                // decoded as text and returned to _h as the firmware value in rq._rsp.
                String t = msg.msg.substring(0, 4);
                _req = null;
                if (rq._trcd.equals("303402") && t.equals("0202")) {
                    String s = Hex.hexStringToString(msg.msg.substring(4)).toString();
                    robj.set("body.firmware", s);

                    if (rq._h != null) {
                        UtilsField.setRetCode(robj, "000000");
                        Message msg1 = new Message();
                        msg1.what = 0;
                        msg1.arg1 = 0;
                        msg1.obj = rq;
                        rq._rsp = robj.toJson();
                        rq._h.sendMessage(msg1);
                        return;
                    }
                } else {
                    if (rq._hbs != null) {
                        rq._hbs.sendEmptyMessage(0);
                    }
                    rq._bleparm = "suc";
                    robj.clear();
                    UtilsField.setRetCode(robj, "000000");
                    CmdHelper.sendMessage(rq._slot, 0, robj);
                    MediaUtil.onCommand(rq._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
        } else if (msg.type.equals("37")) {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if (rq != null) {
                // A name-change acknowledgement copies the name sent with 303335 onto the device
                // and saves it.
                if (rq._trcd.equals("303335")) {
                    car.set("tname", _bt_mod_name);
                    car.set("tid", _bt_mod_name);
                    UtilsField.saveDevs(null);
                }

                if (rq._hbs != null) {
                    rq._hbs.sendEmptyMessage(0);
                }
                rq._bleparm = "suc";
                robj.clear();
                UtilsField.setRetCode(robj, "000000");
                CmdHelper.sendMessage(rq._slot, 0, robj);
                _req = null;
            }
            _cmdlock.unlock();
        } else if (msg.type.equals("39")) {
            // The unlock time is stamped on every 39 reply; 303112 also stamps the lock time, and
            // the listed codes clear pkecmd.
            BLESend._tmunlock = System.currentTimeMillis();
            if (rq != null) {
                if (rq._hbs != null) {
                    rq._hbs.sendEmptyMessage(0);
                }
                rq._bleparm = "suc";
                robj.clear();
                UtilsField.setRetCode(robj, "000000");
                CmdHelper.sendMessage(rq._slot, 0, robj);
                MediaUtil.onCommand(rq._trcd);
                _req = null;
                UtilsDialog.hideWaiting();

                if (rq._trcd.equals("303117")) {
                    BLESend._tmunlock = System.currentTimeMillis();
                    pkecmd = "";
                    return;
                } else if (rq._trcd.equals("303112")) {
                    BLESend._tmlock = System.currentTimeMillis();
                    pkecmd = "";
                    return;
                } else if (rq._trcd.equals("303119")) {
                    pkecmd = "";
                }
            }
        } else if (msg.type.equals("38")) {

            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if (rq != null) {
                if (rq._trcd.equals("303331")) {
                    // After request 303331, MyApplication.setBtIdle is given a time 60000 ms
                    // ahead.
                    MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60000);
                }

                if (rq._hbs != null) {
                    rq._hbs.sendEmptyMessage(0);
                }
                rq._bleparm = "suc";
                robj.clear();
                UtilsField.setRetCode(robj, "000000");
                CmdHelper.sendMessage(rq._slot, 0, robj);
                _req = null;
            }
            _cmdlock.unlock();
        } else if (msg.type.equals("10")
                || msg.type.equals("11")) {
            UtilsDialog.hideWaiting();
            String s = msg.msg.substring(0, 2);
            try {
                // Settings are read only when the status byte is 00 and at least 7 bytes arrived;
                // each byte is reported in decimal, and btpke is "0" only when its byte is 00.
                if (s.equals("00") && msg.msg.length() >= 14) {
                    String pke = "1";
                    if (msg.msg.substring(2, 4).equals("00")) {
                        pke = "0";
                    }
                    robj.set("body.btpke", pke);
                    robj.set("body.btpkerate", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));
                    robj.set("body.rssi_unlock", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
                    robj.set("body.rssi_lock", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
                    robj.set("body.key_303130", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
                    robj.set("body.key_powdey", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
                }
            } catch (Exception e) {
            }

            if (rq != null) {
                robj.set("req_rsp", "1");
                UtilsField.setRetCode(robj, "000000");
                CmdHelper.sendMessage(rq._slot, 0, robj);
                // ActionBleSync receives the status byte for the request code.
                ActionBleSync.addResponse(rq._trcd, s);
                _req = null;
            }
            return;
        } else if (msg.type.equals("35")) {
            _cmdlock.lock();
            if (rq != null) {
                // A reply whose sequence differs only hides the waiting dialog; the request stays
                // pending until runThread's timeouts.
                if (rq._seq == null && msg.trcd.equals("35")) {
                    if (rq._hbs != null) {
                        rq._hbs.sendEmptyMessage(0);
                    }
                    rq._bleparm = "suc";
                    robj.clear();
                    UtilsField.setRetCode(robj, "000000");
                    CmdHelper.sendMessage(rq._slot, 0, robj);
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else if (rq._seq.equals(msg.trsq)) {
                    if (rq._hbs != null) {
                        rq._hbs.sendEmptyMessage(0);
                    }
                    rq._bleparm = "suc";
                    robj.clear();
                    UtilsField.setRetCode(robj, "000000");
                    CmdHelper.sendMessage(rq._slot, 0, robj);
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else {
                    UtilsDialog.hideWaiting();
                }
            }
            _cmdlock.unlock();
        } else if (msg.type.equals("34")) {
            String pre = "";
            if (rq == null) {
                return;
            }
            if (msg.msg.length() < 6) {
                return;
            }
            pre = msg.msg.substring(0, 4);
            // Only replies starting with FFFF, the payload request 303463 sends, are used; the
            // next byte becomes the host RSSI unchanged.
            if (!pre.equals("FFFF")) {
                return;
            }

            String sv = msg.msg.substring(4, 6);
            int v = Integer.parseInt(sv, 16);

            UtilsApp.gsIbeacon().setHostRssi(v);
            UtilsDialog.hideWaiting();
            _req = null;
        } else if (msg.type.equals("3C")) {
            if (rq == null) {
                return;
            }

            // Only requests whose codes start with 30316 take this reply.
            if (!rq._trcd.startsWith("30316")) {
                return;
            }

            robj.clear();
            // Payload byte 1 is the result code and byte 2 the slot index or state.
            String ret = msg.msg.substring(2, 4);
            String idx = msg.msg.substring(4, 6);

            // Result 01 with index FF gives TE0211, FF gives TE0213, F2 gives TE0212, and 01, 02,
            // 04 or any other code succeed; 04 reports the byte as body.st.
            if (ret.equals("01")) {
                if (idx.equals("FF")) {

                    robj.set("body.idx", idx);
                    UtilsField.setRetCode(robj, "TE0211");
                    MediaUtil.onCommand(rq._trcd);
                } else {

                    robj.set("body.idx", idx);
                    UtilsField.setRetCode(robj, "000000");
                    MediaUtil.onCommand(rq._trcd);
                }
            } else if (ret.equals("FF")) {
                UtilsField.setRetCode(robj, "TE0213");
                MediaUtil.onCommand(rq._trcd);
            } else if (ret.equals("02")) {

                robj.set("body.idx", idx);
                UtilsField.setRetCode(robj, "000000");
                MediaUtil.onCommand(rq._trcd);
            } else if (ret.equals("F2")) {

                robj.set("body.idx", idx);
                UtilsField.setRetCode(robj, "TE0212");
                MediaUtil.onCommand(rq._trcd);
            } else if (ret.equals("04")) {
                robj.set("body.st", idx);
                robj.set("sys_head.code", rq._trcd);
                UtilsField.setRetCode(robj, "000000");
                MediaUtil.onCommand(rq._trcd);
            } else {
                robj.set("body.idx", idx);
                UtilsField.setRetCode(robj, "000000");
                CmdHelper.sendMessage(rq._slot, 0, robj);
                MediaUtil.onCommand(rq._trcd);
            }

            {
                // Every branch ends here: rq._h gets a message with arg2 999, and the result JSON
                // is stored in rq._rsp.
                Message msg1 = new Message();
                msg1.what = 0;
                msg1.arg1 = 0;
                msg1.arg2 = 999;
                msg1.obj = rq;
                rq._rsp = robj.toJson();

                rq._h.sendMessage(msg1);
                _req = null;
                UtilsDialog.hideWaiting();
                return;
            }
        } else if (msg.type.equals("3F")) {
            if (rq != null) {
                if (rq._hbs != null) {
                    rq._hbs.sendEmptyMessage(0);
                }
                rq._bleparm = "suc";
                robj.clear();
                UtilsField.setRetCode(robj, "000000");
                CmdHelper.sendMessage(rq._slot, 0, robj);
                _req = null;
                UtilsDialog.hideWaiting();
            }
        } else if (msg.type.equals("sms")) {//蓝牙设置扩展指令
            try {
                // The reply is comma-separated text and needs at least 10 fields. Field 1 becomes
                // the device version, and fields 3, 4, 5, 6 and 9 become config values, with ON
                // mapped to "1"; a silent swap action and a save follow.
                String tmp = Hex.hexStringToString(msg.msg);
                String[] vals = tmp.split(",");
                if (vals.length >= 10) {
                    car.set("version", vals[1]);
                    DataHelper.setcfg("role.devrole.301601", vals[3].equals("ON") ? "1" : "0");
                    DataHelper.setcfg("config.devcfg.303530", vals[4]);
                    DataHelper.setcfg("config.devcfg.GS401_30343A", vals[5]);
                    DataHelper.setcfg("role.devrole.303421", vals[6].equals("ON") ? "1" : "0");
                    DataHelper.setcfg("role.devrole.303427", vals[9].equals("ON") ? "1" : "0");
                    Log.e("lsss", vals[9].equals("ON") ? "1" : "0");
                    UtilsApp.gsSwap().set("device.dinfo", car.get("lloc.dinfo"));
                    CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                    UtilsField.save();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (rq != null) {
                if (rq._hbs != null) {
                    rq._hbs.sendEmptyMessage(0);
                }
                rq._bleparm = "suc";
                robj.clear();
                UtilsField.setRetCode(robj, "000000");
                CmdHelper.sendMessage(rq._slot, 0, robj);
                MediaUtil.onCommand(rq._trcd);
                _req = null;
                UtilsDialog.hideWaiting();
            }
        } else {
            // Command-12 replies complete the request whatever their sequence. Replies of any
            // other type complete it only when their sequence equals rq._seq; unmatched ones leave
            // it to runThread's timeouts.
            _cmdlock.lock();
            if (rq != null) {
                _seqlock.lock();
                if (rq._trcd.equals("303117")) {
                    BLESend._tmunlock = System.currentTimeMillis();
                    pkecmd = "";
                } else if (rq._trcd.equals("303112")) {
                    BLESend._tmlock = System.currentTimeMillis();
                    pkecmd = "";
                } else if (rq._trcd.equals("303119")) {
                    pkecmd = "";
                }

                if (rq._seq == null && msg.trcd.equals("12") /*命令回应*/) {
                    if (rq._hbs != null) {
                        rq._hbs.sendEmptyMessage(0);
                    }
                    rq._bleparm = "suc";
                    robj.clear();
                    UtilsField.setRetCode(robj, "000000");
                    CmdHelper.sendMessage(rq._slot, 0, robj);
                    MediaUtil.onCommand(rq._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else if (rq._seq.equals(msg.trsq)/*序号回应*/) {
                    if (rq._hbs != null) {
                        rq._hbs.sendEmptyMessage(0);
                    }
                    rq._bleparm = "suc";
                    robj.clear();
                    UtilsField.setRetCode(robj, "000000");
                    CmdHelper.sendMessage(rq._slot, 0, robj);
                    MediaUtil.onCommand(rq._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else if (msg.trcd.equals("12")) {/*其他指令 返回 默认当做 REST 操作 不检验返回的序号*/
                    if (rq._hbs != null) {
                        rq._hbs.sendEmptyMessage(0);
                    }
                    rq._bleparm = "suc";
                    robj.clear();
                    UtilsField.setRetCode(robj, "000000");
                    CmdHelper.sendMessage(rq._slot, 0, robj);
                    MediaUtil.onCommand(rq._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                _seqlock.unlock();
            }
            _cmdlock.unlock();
        }
    }

    @Override
    public boolean getResponse(BtMsg m) {
        boolean ret = false;

        if (buf.length() >= mlen) {
            String pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(pack, m);
        }

        return ret;
    }

    /**
     * Switches between the two passwords and resends validation. If the default password was just
     * rejected, _recheck returns to 0, so getkey picks the device key when it has at least 28
     * chars; otherwise the default password is tried next.
     */
    public void clearPaswd() {
        if (!_defpaswd.isEmpty() && _defpaswd.equals(_paswd)) {
            _recheck = 0;
            getkey();
            btmode = MODE_SET_RAND;
            sendValid();
            return;
        }

        _paswd = _defpaswd;
        btmode = MODE_SET_RAND;
        sendValid();
    }

    public boolean parseMsg(String rmsg, BtMsg msg) {
        // Frames shorter than 5 bytes are dropped.
        if (rmsg.length() < 10) {
            return false;
        }

        // the module rejected the password before validation
        if (rmsg.startsWith("FF01010101")) {
            // Once validated, the same prefix is parsed as an ordinary frame.
            if (btmode != MODE_VALID) {
                clearPaswd();
                return false;
            }
        }

        if (!chkRsp(rmsg)) {
            return false;
        }

        try {
            msg.pack = rmsg;
            if (rmsg.startsWith("7878")) {
                // For 7878 frames, trsq holds the 2-byte length field, type is "78" plus the
                // command byte, and msg lies between the command byte and the CRC, which is not
                // checked here.
                msg.type = "78" + rmsg.substring(8, 10);
                msg.trsq = rmsg.substring(4, 8);
                msg.msg = rmsg.substring(10, rmsg.length() - 4);
                msg.trcd = msg.type;
                return true;
            } else if (rmsg.startsWith("EE66")) {
                msg.trcd = "sms";
                msg.type = "sms";
                // For EE66 frames, msg drops the 3-byte header and the last 4 hex chars.
                msg.msg = rmsg.substring(6, rmsg.length() - 4);
                return true;
            }

            if (btencode) {
                // Byte 2 selects the key: 11 uses the connection mask and 12 uses btrand. The body
                // between the command byte and the checksum must be whole 16-byte blocks, and the
                // decrypted text is spliced back so the frame has the FF00 layout.
                String sub = rmsg.substring(2, 4);
                if (sub.equals("11")) {
                    sub = rmsg.substring(6, rmsg.length() - 2);
                    if ((sub.length() % 32) != 0) {
                        return false;
                    }
                    String enkey = BluetoothControl.getMask();
                    SpUtil.getInstance().setBtKey(enkey);
                    sub = BleHelper.decrypt(sub);
                    rmsg = rmsg.substring(0, 6) + sub + rmsg.substring(rmsg.length() - 2);
                } else if (sub.equals("12")) {
                    sub = rmsg.substring(6, rmsg.length() - 2);
                    if ((sub.length() % 32) != 0) {
                        return false;
                    }
                    String enkey = btrand;
                    SpUtil.getInstance().setBtKey(enkey);
                    sub = BleHelper.decrypt(sub);
                    rmsg = rmsg.substring(0, 6) + sub + rmsg.substring(rmsg.length() - 2);
                }
                LogManager.i("lzhEXTRA_DATA decode", rmsg);
            }
            // In a plain 40-char frame, type is the command byte, trsq the sequence and msg the
            // 30-char payload, with the checksum dropped unchecked.
            msg.type = rmsg.substring(4, 6);
            msg.trsq = rmsg.substring(6, 8);
            msg.msg = rmsg.substring(8, rmsg.length() - 2);

            msg.trcd = msg.type;
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return true;
    }
}
