/*
 * Frames, sends and parses hex-string messages for a Bluetooth device. Incoming chunks collect in
 * buf until the length announced in the frame header is reached; onMessage then cuts out one frame
 * through getResponse and parseMsg and dispatches it. A handshake kept in the static btmode moves
 * from MODE_GET_RAND through MODE_SET_RAND to MODE_VALID. setConnect starts it, runThread resends
 * it, and the B0 and B2 replies advance it. Once valid, sendCmd keeps a single pending CmdRequest
 * in _req and sends its frame. The reply handler or the timeout in runThread answers that request
 * and clears _req.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcp;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleNx01 extends IBleCmd {

    /**
     * Appends to buf while a frame is in progress (mlen > 0). Otherwise only a chunk starting with
     * "FF" opens a frame, and other chunks are dropped. Characters left after a consumed frame
     * stay in buf but are replaced when the next "FF" chunk arrives. Always returns false.
     */
    @Override
    public boolean onRecvice(String ss) {
        synchronized (this) {
            if (mlen > 0) {
                buf += ss;
            } else {
                String s = ss.substring(0, 2);
                //------下面是NX01发来协议的起始标记------
                if (s.equals("FF")) {
                    // The second header byte counts bytes, and each byte is two hex characters. A
                    // chunk starting "FF14" therefore expects 0x14 * 2 = 40 characters.
                    mlen = Integer.parseInt(ss.substring(2, 4), 16) * 2;
                    buf = ss;
                }
            }
            if (mlen > 0) {
                if (buf.length() >= mlen) {
                    // onMessage consumes exactly mlen characters through getResponse, so it must
                    // run before mlen is reset here.
                    onMessage();
                    mlen = 0;
                }
            }
        }
        return false;
    }

    @Override
    public void checkThread() {
        // _stimer is the "now" that runThread compares deadlines against. sendCmd is synchronized
        // on the same monitor, so its call into this method re-enters the lock.
        synchronized (this) {
            _stimer = System.currentTimeMillis();
            runThread();
        }
    }

    private long _stimer;

    /**
     * One tick of housekeeping. While connected and not yet valid, _validseq is bumped and the
     * handshake frame is resent on every fourth tick. Because the counter is bumped before the
     * check, the nested tick that sendValid triggers sees a non-multiple of four and does not
     * resend again.
     */
    private void runThread() {
        if (BluetoothControl.isConnected()) {
            if (btmode < MODE_VALID) {
                _validseq++;
                if (_validseq % 4 == 0)
                    sendValid();
            }
            // Once btmode reaches MODE_VALID, _validseq stops changing. The RSSI read then happens
            // on every tick or on none, depending on the last counter value.
            if (_validseq % 4 == 0)
                BluetoothControl.onReadRemoteRssi();
        }
        try {
            if (_req != null) {
                // _thtime is set 10 s after the send in sendCmd. Past it, the request fails with
                // EC0174: through its handler when _hb exists, otherwise as a response message.
                if (_stimer > _thtime) {
                    if (_req._hb != null)
                        _req._hb.sendEmptyMessage(0);
                    else
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            // On an exception, only the dialog is hidden and _req is kept for the next tick.
            UtilsDialog.hideWaiting();
        }
    }


    /**
     * Hex characters of the frame being assembled. It stays null until the first "FF" chunk.
     */
    String buf;
    /**
     * Counted in hex characters; 0 means no frame is being assembled.
     */
    int mlen = 0;        // 应接收的长度

    /**
     * The only outstanding request. A new sendCmd overwrites it, and replies are matched against
     * its _seq.
     */
    CmdRequest _req;


    public BleNx01() {
        btrand = "";
        btrandkey = "";
        enbtrand = "";
        // _paswd is the 16-character value that cmdValid puts in the handshake frame.
        _paswd = "0000000000000000";
    }

    String btrand;
    String btrandkey;
    String enbtrand;
    /**
     * Static, so it is shared by every instance. It is only passed as the enc flag of the
     * handshake frames, and those use module "00", which getCmd never encrypts.
     */
    public static boolean btencode = false;
    static int gsi;
    /**
     * The order matters: code tests btmode < MODE_VALID to mean "handshake not finished".
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    /**
     * Tick counter that paces handshake resends and RSSI reads in runThread.
     */
    private int _validseq;
    /**
     * Encrypts payloads with a module's C6 value in getCmd.
     */
    Ntx ntx = new Ntx();

    @Override
    public void sendValid() {
        // Acts only before validation and when connState() is 2. In MODE_SET_RAND it sends the B2
        // frame from cmdGetRand; otherwise it sends the B0 frame from cmdValid. A full handshake
        // is B0 sent, B0 reply, B2 sent, B2 reply, then valid.
        if (btmode < MODE_VALID) {
            if (BluetoothControl.connState() == 2) {
                if (btmode == MODE_SET_RAND) {
                    String ss = cmdGetRand();
                    BluetoothControl.sendCfg(ss);
                } else {
                    String ss = cmdValid();
                    BluetoothControl.sendCfg(ss);
                }
                checkThread();
            }
        }
    }

    /**
     * Deadline in milliseconds for the pending request, set to send time plus 10000.
     */
    long _thtime;

    @Override
    public synchronized void sendCmd(final CmdRequest cr) {
        // The tick runs before _req is replaced, so a previous request is still checked for
        // timeout first.
        checkThread();
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _req = cr;
            // The two-argument getCmd maps the request code to a frame. It can also null _req when
            // a module serial or key is missing.
            String ss = getCmd(_req._trcd, _req._keys);
            _stime = System.currentTimeMillis();
            _thtime = _stime + 10000L;
            if (!ss.isEmpty()) {
                BluetoothControl.sendCfg(ss);
            } else {
                // An empty frame means no Bluetooth mapping or a missing module value. The
                // request, if still set, is handed to ConnTcp instead.
                if (_req != null)
                    ConnTcp.putRequest(_req);
            }
        } else {
            // When not validated or not connected, the request fails at once with EC0174.
            if (cr._hb != null)
                cr._hb.sendEmptyMessage(0);
            else
                UtilsMsg.response(cr._slot, cr._mode, "EC0174");
            _req = null;
        }
    }


    @Override
    public boolean getResponse(BtMsg btmsg) {
        // Splits the first mlen characters off buf, keeps the rest, resets mlen and parses the
        // split part. Returns false while buf is still shorter than mlen.
        int ii = buf.length();
        int mmlen = ii;
        if (mmlen >= mlen) {
            String ss = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(ss, btmsg);
        }

        return false;
    }


    final String gsFill = "00000000000000000000000000000000";
    /**
     * Frame sequence counter, kept within 0..255. It is pre-incremented, so the first frame uses
     * 01 and 255 wraps to 00.
     */
    int gsSequence = 0;
    /**
     * Sequence and code of the most recently built frame.
     */
    String _lsseq = "kk";
    String _lstrcd = "00";

    /**
     * Builds one frame as hex: "FF", length 0x14, bluetooth, flag "00", sequence, a 10-character
     * serial, trcd, then vval and a checksum. With a 16-character vval this is 38 characters plus
     * 2 for the checksum, which gives 40 characters, the 20 bytes in the header.
     */
    public String getCmd(String trcd, String vmodule, String bluetooth, String vval, boolean enc) {
        String _gsserial = "0000000000";
        UtilsField.btkey(null);
        if (++gsSequence > 255) {
            gsSequence = 0;
        }
        _lsseq = String.format("%02X", gsSequence);
        _lstrcd = trcd;
        // The frame sequence is copied into the pending request only if it has none. onMessage
        // matches replies by comparing it with the reply's trsq.
        if (_req != null) {
            if (_req._seq == null || _req._seq.isEmpty()) {
                _req._seq = String.format("%02X", gsSequence);
            }
        }
        TreeNode curDev = UtilsField.curdev();
        if (curDev == null)
            return "";

        // Any module other than "00" carries the serial stored under module.01, whatever vmodule
        // is. An empty serial triggers the buymod01 action, drops the request and yields "".
        if (!vmodule.equals("00")) {
            _gsserial = curDev.get("module.01.serial");
            if (_gsserial.isEmpty()) {
                CmdHelper.callAction("actions.device.buymod01", -1, _req._cfg.get("session_trans"));
                _req = null;
                UtilsDialog.hideWaiting();
                return "";
            }
        }

        String senc = String.format("FF%02X%s00%02X%s%s%s%s", 20, bluetooth, gsSequence, "", _gsserial, trcd, vval);

        // The encrypted form uses flag "11" and replaces vval with its ntx encoding under the
        // module's C6 value. A missing C6 value aborts the same way as a missing serial.
        if (enc == true && !vmodule.equals("00")) { // 用密钥加密
            String _c6 = curDev.get("module." + vmodule + ".C6");
            if (_c6.isEmpty()) {
                CmdHelper.callAction("actions.device.buymod01", -1, _req._cfg.get("session_trans"));
                _req = null;
                UtilsDialog.hideWaiting();
                return "";
            }
            String msg = ntx.NtxEncode(_c6, vval);
            senc = String.format("FF%02X%s11%02X%s%s%s%s", 20, bluetooth, gsSequence, "", _gsserial, trcd, msg);
        }

        // checksum: sum of the frame bytes modulo 256
        char[] bb = Hex.hex2char(senc);
        int ns = 0;
        for (char b : bb)
            ns += b;
        // Example: bytes summing to 0x1A3 give 0x1A3 % 256 = 0xA3, so "A3" is appended.
        return String.format("%s%02X", senc, (ns % 256));
    }

    public String cmdGetRand() {
        // Handshake frames use module "00", so they carry the zero serial and are never encrypted.
        return getCmd("B2", "00", "03", "0000000000000000", btencode);
    }

    public String cmdValid() {
        return getCmd("B0", "00", "03", _paswd, btencode);
    }

    public String cmdLock(String vval) {
        // Lock and trunk frames use module "01", so they need that module's serial and C6 value
        // and are always encrypted.
        return getCmd("21", "01", "03", "214E000000000000", true);
    }

    public String cmdUnLock(String vval) {
        return getCmd("21", "01", "03", "2159000000000000", true);
    }

    public String cmdTrunkOpen() {
        return getCmd("21", "01", "03", "2100590000000000", true);
    }

    public String cmdTrunkClose() {
        return getCmd("21", "01", "03", "21004E0000000000", true);
    }

    public String cmdStart(String vval) {
        return "";
    }

    public String cmdStop(String vval) {
        return "";
    }

    public String cmdPainc() {
        return "";
    }

    /**
     * Static, so the handshake state is shared by all instances. It is read by isValid, isConnect
     * and the send paths.
     */
    static int btmode = MODE_UNKNOWN;

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    public boolean isConnect() {
        // True from setConnect(true) onward, even before validation completes.
        return btmode != MODE_UNKNOWN;
    }

    @Override
    public String getValid() {
        return cmdUnLock("");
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
    public void initFrimUpdate(OnBleMsg ft, int _updateMode) {
    }

    @Override
    public void sendFirmInfo(String msg) {
    }

    @Override
    public void sendFirmCheck(String msg) {
    }

    @Override
    public void sendFirm(String msg) {
    }

    @Override
    public void sendFirmUpdate(String msg) {
    }

    @Override
    public void setConnect(boolean mode) {
        // Disconnecting resets the handshake and cancels the timer. Connecting restarts the
        // handshake at MODE_GET_RAND, so the next sendValid sends the B0 frame. Both paths refresh
        // the Bluetooth status.
        if (!mode) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            btmode = MODE_GET_RAND;
            checkThread();
            UtilsField.updateBtSt();
        }
    }

    /**
     * Time the last command was sent, set in sendCmd.
     */
    long _stime;
    private Timer _timer;
    private Lock _lock = new ReentrantLock();

    @Override
    public void clear() {
        // _lock makes cancelling and clearing _timer a single step across threads.
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    String _paswd;

    public void onMessage() {
        // Handshake replies come either as type B0/B2 or as type B1 carrying B0/B2 in trcd. B0
        // moves to MODE_SET_RAND and sends the next step; B2 sets MODE_VALID and marks the device
        // online.
        BtMsg btmsg = new BtMsg();
        TreeNode bmsg = new TreeNode();

        if (getResponse(btmsg)) {
            if (btmsg.trcd == null || btmsg.type == null)
                return;

            if (btmsg.type.equals("B0")) {
                btmode = MODE_SET_RAND;
                sendValid();
                return;
            } else if (btmsg.type.equals("B2")) {
                btmode = MODE_VALID;
                UtilsField.setBtOnline(UtilsField.tid(), true);
                return;
            } else if (btmsg.type.equals("B1")) { // 相关命令的回复
                if (btmsg.trcd.equals("B0")) {
                    btmode = MODE_SET_RAND;
                    sendValid();
                    return;
                } else if (btmsg.trcd.equals("B2")) {
                    btmode = MODE_VALID;
                    UtilsField.setBtOnline(UtilsField.tid(), true);
                    return;
                } else
                    if (btmsg.trcd.equals("07") || btmsg.trcd.equals("20") || btmsg.trcd.equals("21") ||
                            btmsg.trcd.equals("28") || btmsg.trcd.equals("22")) { // 控制类指令的回复
                    // Control replies (07, 20, 21, 28, 22) answer the pending request only when
                    // their trsq equals its _seq. A msg starting "59" reports 000000 and fires
                    // _hbs; anything else reports EC0101.
                    if (_req != null && _req._seq != null &&
                            _req._seq.equals(btmsg.trsq)) {
                        // 当前的请求序列一致
                        if (btmsg.msg.substring(0, 2).equals("59")) { // 这是成功的
                            if (_req._hbs != null)
                                _req._hbs.sendEmptyMessage(0);
                            _req._bleparm = "suc";
                            bmsg.clear();
                            UtilsField.setRetCode(bmsg, "000000");
                            CmdHelper.sendMessage(_req._slot, 0, bmsg);
                            _req = null;
                        } else { // 失败
                            _req._bleparm = "suc";
                            bmsg.clear();
                            UtilsField.setRetCode(bmsg, "EC0101");
                            CmdHelper.sendMessage(_req._slot, 0, bmsg);
                        }
                    }
                    // The pending request is cleared and the dialog hidden after any control
                    // reply, even one whose sequence does not match.
                    _req = null;
                    UtilsDialog.hideWaiting();
                    return;
                }
                return;
            } else if (btmsg.mode.equals("01")) {
                parserStatus01(btmsg);
            } else if (btmsg.mode.equals("02")) {
                if (btmsg.trcd.equals("01") || btmsg.trcd.equals("20") || btmsg.trcd.equals("21") ||
                        btmsg.trcd.equals("30")) {
                    return;
                } else if (btmsg.trcd.equals("31")) {
                    return;
                }
            } else if (btmsg.mode.equals("03")) {
                if (btmsg.trcd.equals("01") || btmsg.trcd.equals("02") || btmsg.trcd.equals("03") || btmsg.trcd.equals("04") ||
                        btmsg.trcd.equals("05") || btmsg.trcd.equals("21") || btmsg.trcd.equals("22")) {
                    return;
                }
            }
        }
    }

    // Works on a copy of the device's lloc node; only the vst status is forwarded.
    public void parserStatus01(BtMsg btmsg) {
        TreeNode curDev = UtilsField.curdev();
        TreeNode lloc;

        Hex.hex2char(btmsg.msg);

        lloc = new TreeNode();
        // Needs at least 10 message characters, and the caught exceptions drop any field too short
        // to parse.
        if (curDev != null && btmsg.msg.length() >= 10) {
            lloc.copy(curDev.node("lloc"));
            try {
                if (btmsg.trcd.equals("01")) {
                    String vv = lloc.get("vst");
                    // A missing, wrong-length or all-zero vst is replaced by the default template
                    // before merging.
                    if (vv.isEmpty() || vv.length() != 16 || vv.equals("0000000000000000"))
                        vv = "0000001000000000";
                    // The first three bytes are kept, bytes 3 and 4 are swapped, and the last six
                    // characters come from the stored vst. For example, msg "AABBCCDDEE" gives
                    // "AABBCCEEDD" plus those six.
                    vv = btmsg.msg.substring(0, 6) + btmsg.msg.substring(8, 10) + btmsg.msg.substring(6, 8) + vv.substring(10);
                    lloc.set("vst", vv);
                    UtilsField.parseVstStatus(lloc);
                    SendTcpStatus.onStatusBt(lloc);
                } else if (btmsg.trcd.equals("02")) {
                    // Fields that are all F are skipped and keep their stored value. Others are
                    // hex converted to decimal text, for example "0C80" becomes "3200". Mileage
                    // needs 14 characters of msg.
                    if (!btmsg.msg.substring(0, 4).equals("FFFF")) lloc.set("volt", Integer.parseInt(btmsg.msg.substring(0, 4), 16)+"");
                    if (!btmsg.msg.substring(4, 6).equals("FF")) lloc.set("speed", Integer.parseInt(btmsg.msg.substring(4, 6), 16)+"");
                    if (!btmsg.msg.substring(6, 8).equals("FF")) lloc.set("fuel", Integer.parseInt(btmsg.msg.substring(6, 8), 16)+"");
                    if (!btmsg.msg.substring(8, 14).equals("FFFFFF")) lloc.set("mileage", Integer.parseInt(btmsg.msg.substring(8, 14), 16)+"");
                } else if (btmsg.trcd.equals("03")) {

                } else if (btmsg.trcd.equals("04")) {
                    // Temperature is read from the first byte; characters 2..4 are not read.
                    if (!btmsg.msg.substring(0, 2).equals("FF")) lloc.set("temp", Integer.parseInt(btmsg.msg.substring(0, 2), 16)+"");
                    if (!btmsg.msg.substring(4, 6).equals("FF")) lloc.set("speed", Integer.parseInt(btmsg.msg.substring(4, 6), 16)+"");
                    if (!btmsg.msg.substring(6, 8).equals("FF")) lloc.set("fuel", Integer.parseInt(btmsg.msg.substring(6, 8), 16)+"");
                    if (!btmsg.msg.substring(8, 14).equals("FFFFFF")) lloc.set("mileage", Integer.parseInt(btmsg.msg.substring(8, 14), 16)+"");
                } else if (btmsg.trcd.equals("09") || btmsg.trcd.equals("0A")) {

                } else if (btmsg.trcd.equals("0B")) {

                } else if (btmsg.trcd.equals("21")) {

                } else if (btmsg.trcd.equals("22")) {

                }
            } catch (NullPointerException ee) {
            } catch (Exception e) {
            }
        }
    }

    // Updates the device's lloc node in place and refreshes the device status.
    public void parserStatus02(BtMsg btmsg) {
        // Unlike parserStatus01, changes go straight into the device's own lloc node.
        TreeNode curDev = UtilsField.curdev();

        Hex.hex2char(btmsg.msg);

        if (curDev != null && btmsg.msg.length() >= 10) {
            TreeNode lloc = curDev.node("lloc");
            try {
                if (btmsg.trcd.equals("01")) {
                    String vv = lloc.get("vst");
                    if (vv.isEmpty() || vv.length() != 16 || vv.equals("0000000000000000"))
                        vv = "0000001000000000";
                    vv = btmsg.msg.substring(0, 6) + btmsg.msg.substring(8, 10) + btmsg.msg.substring(6, 8) + vv.substring(10);
                    lloc.set("vst", vv);
                    UtilsField.parseVstStatus(lloc);
                    // After vst is merged, the update is sent and the status is parsed and stored,
                    // in that order.
                    UtilsField.sendUpdate(0, null);
                    UtilsField.parseStatus(lloc);
                    UtilsField.updateDevStatus(lloc);
                } else if (btmsg.trcd.equals("02")) {
                    if (!btmsg.msg.substring(0, 4).equals("FFFF")) lloc.set("volt", Integer.parseInt(btmsg.msg.substring(0, 4), 16)+"");
                    if (!btmsg.msg.substring(4, 6).equals("FF")) lloc.set("speed", Integer.parseInt(btmsg.msg.substring(4, 6), 16)+"");
                    if (!btmsg.msg.substring(6, 8).equals("FF")) lloc.set("fuel", Integer.parseInt(btmsg.msg.substring(6, 8), 16)+"");
                    if (!btmsg.msg.substring(8, 14).equals("FFFFFF")) lloc.set("mileage", Integer.parseInt(btmsg.msg.substring(8, 14), 16)+"");
                } else if (btmsg.trcd.equals("03")) {

                } else if (btmsg.trcd.equals("04")) {
                    if (!btmsg.msg.substring(0, 2).equals("FF")) lloc.set("temp", Integer.parseInt(btmsg.msg.substring(0, 2), 16)+"");
                    if (!btmsg.msg.substring(4, 6).equals("FF")) lloc.set("speed", Integer.parseInt(btmsg.msg.substring(4, 6), 16)+"");
                    if (!btmsg.msg.substring(6, 8).equals("FF")) lloc.set("fuel", Integer.parseInt(btmsg.msg.substring(6, 8), 16)+"");
                    if (!btmsg.msg.substring(8, 14).equals("FFFFFF")) lloc.set("mileage", Integer.parseInt(btmsg.msg.substring(8, 14), 16)+"");
                } else if (btmsg.trcd.equals("09") || btmsg.trcd.equals("0A")) {

                } else if (btmsg.trcd.equals("0B")) {

                } else if (btmsg.trcd.equals("21")) {
                    // Code 21 is decoded with the same layout as code 02.
                    if (!btmsg.msg.substring(0, 4).equals("FFFF")) lloc.set("volt", Integer.parseInt(btmsg.msg.substring(0, 4), 16)+"");
                    if (!btmsg.msg.substring(4, 6).equals("FF")) lloc.set("speed", Integer.parseInt(btmsg.msg.substring(4, 6), 16)+"");
                    if (!btmsg.msg.substring(6, 8).equals("FF")) lloc.set("fuel", Integer.parseInt(btmsg.msg.substring(6, 8), 16)+"");
                    if (!btmsg.msg.substring(8, 14).equals("FFFFFF")) lloc.set("mileage", Integer.parseInt(btmsg.msg.substring(8, 14), 16)+"");
                } else if (btmsg.trcd.equals("22")) {

                }
            } catch (NullPointerException ee) {
            } catch (Exception e) {
            }
        }
    }

    public boolean chkRsp(String pack) {
        return true;
    }

    public boolean parseMsg(String pack, BtMsg btmsg) {
        // Shorter input is rejected. Every frame accepted here is at least 40 characters.
        if (pack.length() < 40)
            return false;

        if (chkRsp(pack)) {
            btmsg.pack = pack;
            // Offsets in characters: 8..10 sequence, 10..12 mode, 12..20 id, 20..22 type. For B1
            // replies, 22..24 holds the answered command code.
            btmsg.trsq = pack.substring(8, 10);
            btmsg.mode = pack.substring(10, 12);
            btmsg.id = pack.substring(12, 20);
            btmsg.type = pack.substring(20, 22);
            btmsg.msg = pack.substring(22, 38);
            btmsg.trcd = btmsg.type;

            if (btmsg.msg == null) btmsg.msg = "";

            if (btmsg.type.equals("B1")) {
                btmsg.trcd = pack.substring(22, 24);
            }

            // Since pack is at least 40 characters, msg always ends as characters 24 up to the
            // last two, which hold the checksum. That is 14 characters for a 40-character frame.
            if (pack.length() > 24) {
                btmsg.msg = pack.substring(24, pack.length() - 2);
            }
            return true;
        }

        return false;
    }


    // Maps a command code to its Bluetooth frame.
    @Override
    public String getCmd(String mode, TreeNode vval) {
        // Codes unknown here return "", which sends the request to ConnTcp. The codes choose a
        // module: 01 for the first group, then 05, 08, 03, 02 and 04. Each frame is encrypted with
        // that module's C6 value and carries the module 01 serial.
        if (mode.equals("303130"))	{
            return getCmd("21", "01", "03", "2100590000000000", true);
        } else if (mode.equals("303131"))	{
            return getCmd("21", "01", "03", "21004E0000000000", true);
        } else if (mode.equals("303101"))	{
            return getCmd("21", "01", "03", "2100005900000000", true);
        } else if (mode.equals("303103"))	{
            return getCmd("21", "01", "03", "2100000059000000", true);
        } else if (mode.equals("303110"))	{
            return getCmd("21", "01", "03", "214E000000000000", true);
        }else if (mode.equals("303111"))	{
            return getCmd("21", "01", "03", "214E000000000000", true);
        } else if (mode.equals("303115"))	{
            return getCmd("21", "01", "03", "2159000000000000", true);
        }else if (mode.equals("303116"))	{
            return getCmd("21", "01", "03", "2159000000000000", true);
        }
        else if (mode.equals("303120"))	{
            // Codes 303120 to 303127 use module 05. The first three send trcd 28 and the last four
            // send trcd 22; every payload here starts with 28.
            return getCmd("28", "05", "03", "2850640500000000", true);
        }else if (mode.equals("303121"))	{
            return getCmd("28", "05", "03", "2850640500000000", true);
        }else if (mode.equals("303122"))	{
            return getCmd("28", "05", "03", "2850640500000000", true);
        } else if (mode.equals("303124"))	{
            return getCmd("22", "05", "03", "2853640500000000", true);
        } else if (mode.equals("303125"))	{
            return getCmd("22", "05", "03", "2853640500000000", true);
        }else if (mode.equals("303126"))	{
            return getCmd("22", "05", "03", "2853640500000000", true);
        } else if (mode.equals("303127"))	{
            return getCmd("22", "05", "03", "2853640500000000", true);
        } else if (mode.equals("303132"))	{
            return getCmd("21", "08", "03", "2159000000000000", true);
        } else if (mode.equals("303133"))	{
            return getCmd("21", "08", "03", "214E000000000000", true);
        } else if (mode.equals("303150"))	{
            return getCmd("21", "03", "03", "2159000000000000", true);
        } else if (mode.equals("303151"))	{
            return getCmd("21", "03", "03", "214E000000000000", true);
        }
        else if (mode.equals("303152"))	{
            return getCmd("21", "02", "03", "2159000000000000", true);
        } else if (mode.equals("303153"))	{
            return getCmd("21", "02", "03", "214E000000000000", true);
        } else if (mode.equals("303154"))	{
            return getCmd("21", "04", "03", "2159000000000000", true);
        } else if (mode.equals("303155"))	{
            return getCmd("21", "04", "03", "214E000000000000", true);
        } else if (mode.equals("303156"))	{
            return getCmd("21", "04", "03", "2100005900000000", true);
        }else if (mode.equals("303157"))	{
            return getCmd("21", "04", "03", "2100004E00000000", true);
        }else if (mode.equals("303158"))	{
            return getCmd("21", "04", "03", "2100590000000000", true);
        } else if (mode.equals("303159"))	{
            return getCmd("21", "04", "03", "21004E0000000000", true);
        } else
            return "";
    }


}
