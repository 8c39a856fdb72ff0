/*
 * Runs a Bluetooth command channel to a vehicle unit. Requests become 40-hex-character frames: a
 * clear "BE11" header plus a flag byte, an AES-encrypted type and payload, and a byte-sum
 * checksum. Incoming hex text is buffered, split into frames at each "BE11" header, decrypted and
 * routed by type to status parsers, handshake steps or completion of the single pending request in
 * _req. A static btmode drives the handshake: setConnect(true) moves to GET_RAND, an A2 reply to
 * SET_RAND, and a successful A5 result to VALID. Each checkThread call does the periodic work:
 * validation retries, RSSI reads, the validation deadline and request timeouts.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcp;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.gls.HMAes;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleXY01 extends IBleCmd {
    /**
     * Held by sendCmd while it swaps in the new request and builds and sends its frame.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Timer _timer;
    /**
     * Time the last request was sent; _thtime, set 3500 ms later, is the deadline runThread
     * checks.
     */
    long _stime;

    /**
     * Time of the latest runThread call, compared against _thtime, _req._expire and _rs_recvt.
     */
    private long _stimer;
    long _thtime;
    /**
     * The one request awaiting a device reply. It is set by sendCmd and cleared on completion, on
     * timeout, or at once by getCmd for fire-and-forget codes.
     */
    CmdRequest _req;
    /**
     * Static, so it is shared by all instances. getCmd wraps it from 255 back to 0.
     */
    static int gsSequence = 0;

    final String gsFill = "00000000000000000000000000000000";
    /**
     * Receive buffer of hex text. onRecvice appends to it and getResponse removes whole frames
     * from its front.
     */
    String buf = "";
    /**
     * Expected frame length in hex characters: 40 while a frame is being taken, otherwise 0.
     */
    int mlen = 0;

    boolean init_st = false;
    /**
     * Password sent in the A3 validation frame. It is loaded by getkey and switched to _defpaswd
     * or to the stored key during the A5 handling in onMessage.
     */
    private String _paswd;
    long _bleunlocked = 0;
    /**
     * Fallback password. onMessage compares _paswd to it to decide whether to push the stored key
     * to the device.
     */
    String _defpaswd = "0601020304050608090A0B0C0D0E0F";

    /**
     * Set when a connection opens. runThread disconnects if validation is not done 8000 ms after
     * it.
     */
    long _rs_recvt = 0;


    /**
     * Sends only after validation and while connected; otherwise the request's _hb handler gets an
     * empty message 0 and nothing is sent.
     */
    @Override
    public synchronized void sendCmd(CmdRequest request) {
        // Runs a timeout pass first, so an expired earlier request is answered before _req is
        // overwritten.
        checkThread();

        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _cmdlock.lock();
            _req = request;
            // A blank _seq lets getCmd stamp this request with the next sequence number.
            request._seq = "";
            // getCmd may clear _req again (for example 303106) or report success at once (303457),
            // so _req can be null after this line.
            String cmd = getCmd(request._trcd, request._keys);
            _stime = System.currentTimeMillis();
            _thtime = _stime + 3500;
            LogManager.i("cmd", request._trcd);
            BluetoothControl.sendCfg(cmd);
            _cmdlock.unlock();
            return;
        }

        // Fallback path when the link is not validated or not connected.
        if (request._hb != null) request._hb.sendEmptyMessage(0);
    }

    /**
     * Builds _paswd as "06" followed by the stored key, cut to 30 hex characters. For a
     * 32-character key that is "06" plus the key's first 28 characters. A fixed literal is used
     * when no key is stored.
     */
    int getkey() {

        String s = UtilsField.btkey();

        if (s.isEmpty()) s = "01020304050608090A0B0C0D0E0F000102";

        _paswd = "06"+s;
        _paswd = _paswd.substring(0,30);

        return 0;
    }

    @Override
    public void sendFirmCheck(String dat) {

    }

    @Override
    public void initFrimUpdate(OnBleMsg callback, int total) {

    }

    @Override
    public void sendFirmUpdate(String dat) {

    }


    @Override
    public void sendFirmInfo(String ver) {

    }


    @Override
    public void sendFirm(String file) {

    }


    /**
     * Sends the next handshake frame for the current btmode: an unencrypted A1 request while in
     * GET_RAND or earlier, or the A3 password frame in SET_RAND. gsi counts the frames sent.
     */
    @Override
    public void sendValid() {
        if (btmode <= MODE_GET_RAND)
            BluetoothControl.sendCfg(getCmd("A1", "0102030405060708090A0B0C0D0E0F", false)); //获取随机码
        else if (btmode < MODE_VALID) {
            BluetoothControl.sendCfg(cmdValid());
            gsi += 1;
        } else if (btmode != MODE_VALID) {
            if (BluetoothControl.connState() == 2) {
                btmode = MODE_GET_RAND;
                BluetoothControl.sendCfg(getCmd("A1", "0102030405060708090A0B0C0D0E0F", false)); //获取随机码
                gsi += 1;
            }
        }
    }


    /**
     * True from setConnect(true) on, even before validation succeeds; isValid is the stricter
     * test.
     */
    public boolean isConnect() {

        return btmode != MODE_UNKNOWN;
    }

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }


    /**
     * Takes exactly mlen characters from the front of buf and parses them. With mlen 0 the length
     * test passes and parseMsg rejects the empty string.
     */
    @Override
    public boolean getResponse(BtMsg msg_recv) {
        if (buf.length() >= mlen) {
            String pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(pack, msg_recv);
        }

        return false;
    }


    /**
     * The order of these values matters, because getCmd, sendValid and runThread compare btmode
     * with < and <=.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = MODE_UNKNOWN + 1; //获取随机码
    static final int MODE_SET_RAND = MODE_UNKNOWN + 2; //设置随机码
    static final int MODE_VALID = MODE_UNKNOWN + 3; //验证通过

    /**
     * Static handshake state shared by every instance. btencode picks encryption for the many
     * getCmd calls that pass it.
     */
    static String btrand = "";
    static public boolean btencode = true;
    static int btmode = MODE_UNKNOWN;

    public boolean chkRsp(String rsp) {
        return true;
    }


    /**
     * Last firmware string decoded from a 303402 reply.
     */
    static String _lrecv = "";

    /**
     * Every frame is 40 hex characters. Bytes are dropped two characters at a time until the
     * buffer starts with "BE11", and each complete frame is handed to onMessage. A partial frame
     * stays in buf for the next call.
     */
    @Override
    public synchronized boolean onRecvice(String s) {
        buf = buf + s;
        LogManager.i("recv", s);

        while (buf.length() > 2) {
            // skip until a frame header
            while (buf.length() >= 4 && (!buf.substring(0, 2).equals("BE") || !buf.substring(2, 4).equals("11"))) {
                buf = buf.substring(2);
            }

            // The length is fixed at 40: "BE", length byte 11, flag, type, 15 payload bytes and
            // the checksum.
            if (buf.length() > 2) mlen = 40;

            if (mlen <= 0) break;

            if (buf.length() >= mlen) {
                try {
                    // getResponse strips the frame from buf before parsing, so a frame that throws
                    // here is still consumed and the loop moves on.
                    onMessage();
                } catch (Exception e) {
                    LogManager.d("llexp", e.getMessage() + e.getLocalizedMessage());
                }
            } else {
                // wait for the rest of the frame
                mlen = 0;
                break;
            }
            mlen = 0;
        }
        return true;
    }

    /**
     * Decrypts the 32 hex characters between the 6-character head and the checksum, choosing by
     * the flag byte: 00 is clear, 01 uses key 1 and 02 uses key 2. It then splits the frame into
     * type (hex characters 6-8) and payload (8 to length-2, 15 bytes in a 40-character frame). A
     * false result stops onMessage.
     */
    public boolean parseMsg(String msg, BtMsg msg_recv) {

        if (msg.length() < 6) return false;

        // A fixed literal frame makes this method send part of btkey(null): the characters after
        // the first 32, and only when it is 72 characters long. It also moves to SET_RAND and
        // reports no message.
        if (msg.equals("BE00010101010101010101010101010101010101")) {
            String head = UtilsField.btkey(null);
            btmode = MODE_SET_RAND; //设置随机码
            LogManager.i("parsekey", "len " + head.length());
            if (head.length() == 72) {
                BluetoothControl.sendCfg(head.substring(32));
            }
            return false;
        }

        if (chkRsp(msg)) {
            try {

                msg_recv.pack = msg;

                if (btencode) {
                    String code = msg.substring(4, 6);
                    if (code.equals("00")) {
                        //未加密
                    } else if (code.equals("01")) {
                        String s = msg.substring(6, msg.length() - 2);
                        s = HMAes.AES_Key1_Decryption(Hex.hex2char(s), 16);
                        msg = msg.substring(0, 6) + s + msg.substring(msg.length() - 2);
                    } else if (code.equals("02")) {
                        String s = msg.substring(6, msg.length() - 2);
                        s = HMAes.AES_Key2_Decryption(Hex.hex2char(s), 16);
                        msg = msg.substring(0, 6) + s + msg.substring(msg.length() - 2);

                        // Before validation, a key-2 frame that decrypts to type 00 is renamed to
                        // type A5, so onMessage handles it as the password result.
                        if (btmode < MODE_VALID) {
                            if (msg.startsWith("BE110200")) {
                                msg = "BE1102A5" + msg.substring(8);
                            }
                        }
                    }
                }

                // trsq and trcd are just copies of the type byte; the checksum byte is not
                // verified.
                msg_recv.type = msg.substring(6, 8);
                msg_recv.trsq = msg_recv.type;
                msg_recv.msg = msg.substring(8, msg.length() - 2);
                msg_recv.trcd = msg_recv.type;

                LogManager.i("lzh recv", msg_recv.trsq + " pak: " + msg);

            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return true;
    }


    static int gsi = 0;


    /**
     * Cancels the timer under _lock; it is called from setConnect(false).
     */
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

    /**
     * Counts calls in _validseq so that periodic actions can run on every 2nd or 4th call. Request
     * timeouts are checked on every call, whether connected or not.
     */
    synchronized private void runThread() {

        _validseq++;

        _stimer = System.currentTimeMillis();

        if (BluetoothControl.isConnected()) {
            if (btmode < MODE_VALID) {
                // Validation must finish within 8000 ms of setConnect(true), or the link is
                // dropped.
                if (_stimer - _rs_recvt > 8000) {
                    BluetoothControl.disconnect();
                    return;
                }

                // Handshake frames are resent only on every 4th call, so a reply can arrive
                // between retries.
                if (_validseq % 4 == 0) sendValid();
            }

            if (_validseq % 2 == 0) BluetoothControl.onReadRemoteRssi();
            if ((btmode == MODE_VALID) && (_validseq % 10) == 00) {


            }

        }

        try {
            if (_req != null) {

                // Two deadlines apply: 3500 ms after sendCmd (_thtime), or the request's own
                // _expire minus 3. Either one answers the slot with EC0177 and drops the request.
                if (_stimer > _thtime) {
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;

                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            // An exception here, such as _req being cleared by another thread mid-check, only
            // hides the waiting dialog.
            UtilsDialog.hideWaiting();

        }

    }

    @Override
    public String getValid() {

        return getCmd("D5", "01000000", true);
    }

    /**
     * Maps a transaction code to a device frame. Most codes become a D5 control, D3 switch or D6
     * setting frame with a small payload. Branches that touch _req rely on sendCmd having stored
     * the request first. An unmatched code returns an empty string.
     */
    @Override
    public String getCmd(String trcd, TreeNode request) {

        // 303130 and 303131 produce the same D5 frame.
        if (trcd.equals("303130")) {
            return getCmd("D5", "02FF", true);
        }

        if (trcd.equals("303131")) {
            return getCmd("D5", "02FF", true);
        }
        if (trcd.equals("303125")) {
            return getCmd("D5", "05FF", true);
        }

        // The start command adds a shutdown byte worked out by cmdStart from the 303413 preheat
        // value.
        if (trcd.equals("303120")) {
            return cmdStart(request, "04");
        }
        if (trcd.equals("303101")) {
            return getCmd("D5", "03FF", true);
        }
        if (trcd.equals("303103")) {
            return getCmd("D5", "0AFF", true);
        }
        if (trcd.equals("303110")) {
            return getCmd("D5", "00FF", true);
        }
        if (trcd.equals("303115")) {
            return getCmd("D5", "01FF", true);
        }
        if (trcd.equals("303132")) {
            return getCmd("D5", "07FF", true);
        }
        if (trcd.equals("303133")) {
            return getCmd("D5", "08FF", true);
        }
        if (trcd.equals("303136")) {
            return getCmd("D5", "0901", true);
        }
        if (trcd.equals("303137")) {
            return getCmd("D5", "0903", true);
        }
        if (trcd.equals("303143")) {
            return getCmd("D3", "A21401", true);
        }
        if (trcd.equals("303144")) {
            return getCmd("D3", "A21400", true);
        }
        // These D3 codes clear _req before sending, so no reply completes them and runThread never
        // times them out.
        if (trcd.equals("303106")) {
            _req = null;
            UtilsDialog.hideWaiting();
            return getCmd("D3", "0101", btencode);
        }

        if (trcd.equals("303107")) {
            _req = null;
            UtilsDialog.hideWaiting();
            return getCmd("D3", "0100", btencode);
        }
        if (trcd.equals("303188")) {
            _req = null;
            UtilsDialog.hideWaiting();
            return getCmd("D3", "0401", btencode);
        }
        if (trcd.equals("303187")) {
            _req = null;
            UtilsDialog.hideWaiting();
            return getCmd("D3", "0400", btencode);
        }

        if (trcd.equals("30318A")) {
            _req = null;
            UtilsDialog.hideWaiting();
            return getCmd("D3", "0200", btencode);
        }
        if (trcd.equals("303184")) {
            _req = null;
            UtilsDialog.hideWaiting();
            return getCmd("D3", "0201", btencode);
        }

        if (trcd.equals("303186")) {
            _req = null;
            UtilsDialog.hideWaiting();
            return getCmd("D3", "0301", btencode);
        }

        if (trcd.equals("30318C")) {
            _req = null;
            UtilsDialog.hideWaiting();
            return getCmd("D3", "0300", btencode);
        }

        if (trcd.equals("303189")) {
            _req = null;
            UtilsDialog.hideWaiting();

            // An operator of "0" selects 0500; any other value selects 0501.
            if (request.get("operator").equals("0"))
                return getCmd("D3", "0500", btencode);
            else
                return getCmd("D3", "0501", btencode);
        }

        if (trcd.equals("303402")) {
            return getCmd("D6", "00", btencode);
        }

        // An operator of "0" queries with 0202; anything else sets with 0201 followed by the
        // caller's brand hex.
        if (trcd.equals("303424")) {//品牌
            if (request.get("operator").equals("0"))
                return getCmd("D6", "0202", btencode);
            else {

                return getCmd("D6", "0201" + request.get("brand"), btencode);
            }
        }

        if (trcd.equals("303426")) {
            if (request.get("operator").equals("0"))
                return getCmd("D6", "0302", btencode);
            else {

                // The index becomes one uppercase hex byte followed by the raw val string; for
                // example idx 5 and val "AB" give "0301" "05AB".
                String cmd = String.format("%02X%s", request.getInt("idx"), request.get("val"));
                return getCmd("D6", "0301" + cmd, btencode);
            }
        }

        // _bleparm marks these as NFC requests for onMessage; 303167 and 303168 add the card index
        // as a hex byte (idx 10 gives "0A").
        if (trcd.equals("303169") || trcd.equals("100140")) {

            _req._bleparm = "303169";
            return getCmd("D6", "1100", btencode);
        } else if (trcd.equals("303167")) {

            _req._bleparm = "303167";
            return getCmd("D6", "110101" + String.format("%02X", request.getInt("idx")), btencode);
        } else if (trcd.equals("303168")) {

            _req._bleparm = "303168";
            return getCmd("D6", "110102" + String.format("%02X", request.getInt("idx")), btencode);
        } else if (trcd.equals("303457")) {

            // Completes at once. It starts a bond after 1000 ms on the main thread if the device
            // is not bound, and ignores a RuntimeException from createBond. It reports 000000 to
            // the slot and clears _req, then returns the frame for sendCmd to send.
            String cmd = getCmd("D6", "200101", btencode);
            UtilsApp.gsBtCtrl();
            if (!BluetoothControl.isBound(UtilsField.tid())) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UtilsApp.gsBtCtrl().createBond();
                        } catch (RuntimeException e) {
                        }
                    }
                }, 1000);
            }

            TreeNode rsp = new TreeNode();
            rsp.clear();
            UtilsField.setRetCode(rsp, "000000");
            CmdHelper.sendMessage(_req._slot, 0, rsp);

            MediaUtil.onCommand(_req._trcd);
            _req = null;

            UtilsDialog.hideWaiting();

            return cmd;
        } else if (trcd.equals("303461")) {

            return getCmd("D6", "2101" + String.format("%02X", request.getInt("btpke")), true);
        } else if (trcd.equals("303462")) {

            // Each setting keeps its value in _bleparm, so that onMessage's D6 branch can store it
            // in config.devcfg only after the device acknowledges. Integers go out as one hex
            // byte, for example 12 as "0C". The 30342B-303538 values are appended as given.
            _req._bleparm = request.get("btpkerate");
            return getCmd("D6", "2201" + String.format("%02X", request.getInt("btpkerate")), true);
        } else if (trcd.equals("303464")) {

            _req._bleparm = request.get("303464");
            return getCmd("D6", "3001" + String.format("%02X", request.getInt("303464")), true);
        } else if (trcd.equals("303465")) {

            _req._bleparm = request.get("303465");
            return getCmd("D6", "3101" + String.format("%02X", request.getInt("303465")), true);
        } else if (trcd.equals("303430")) {

            _req._bleparm = request.get("303430");
            return getCmd("D6", "2401" + String.format("%02X", request.getInt("303430")), true);
        } else if (trcd.equals("303431")) {

            _req._bleparm = request.get("303431");
            return getCmd("D6", "2501" + String.format("%02X", request.getInt("303431")), true);
        } else if (trcd.equals("303539")) {

            _req._bleparm = request.get("303539");
            return getCmd("D6", "A101" + String.format("%02x", request.getInt("303539")), true);
        } else if (trcd.equals("303438")) {

            // Shares the A101 sub-command with 303539 but keeps the gearbox value, which onMessage
            // writes to lloc.gearbox instead of the config.
            _req._bleparm = request.get("gearbox");
            return getCmd("D6", "A101" + String.format("%02x", request.getInt("gearbox")), true);


        } else if (trcd.equals("30342A")) {

            _req._bleparm = request.get("30342A");
            return getCmd("D6", "2601" + String.format("%02X", request.getInt("30342A")), true);
        } else if (trcd.equals("30342B")) {

            _req._bleparm = request.get("30342B");
            return getCmd("D6", "2701" + request.get("30342B"), true);
        } else if (trcd.equals("30342C")) {

            _req._bleparm = request.get("30342C");
            return getCmd("D6", "2801" + request.get("30342C"), true);
        } else if (trcd.equals("30342E")) {

            _req._bleparm = request.get("30342E");
            return getCmd("D6", "2901" + request.get("30342E"), true);
        } else if (trcd.equals("30342D")) {

            _req._bleparm = request.get("30342D");
            return getCmd("D6", "2A01" + request.get("30342D"), true);
        } else if (trcd.equals("30341C")) {

            _req._bleparm = request.get("30341C");
            return getCmd("D6", "2B01" + request.get("30341C"), true);
        } else if (trcd.equals("303538")) {

            _req._bleparm = request.get("303538");
            return getCmd("D6", "2C01" + request.get("303538"), true);
        }

        return "";
    }


    /**
     * Disconnect resets btmode and cancels the timer. Connect restarts the handshake in GET_RAND,
     * starts the 8000 ms validation window and loads the password.
     */
    @Override
    public void setConnect(boolean connected) {

        if (!connected) {
            btmode = MODE_UNKNOWN;

            clear();

            UtilsField.updateBtSt();

            return;
        }

        btmode = MODE_GET_RAND; //获取随机码
        init_st = false;

        _bleunlocked = 0;

        _rs_recvt = System.currentTimeMillis();

        // getkey must run before checkThread, because the first validation retry sends cmdValid,
        // which reads _paswd.
        getkey();
        checkThread();
        LogManager.i("conn", "BleMH01");

        UtilsField.updateBtSt();
    }


    private Lock _lock = new ReentrantLock();

    /**
     * Decodes the D1 payload bits into door, window, light, ignition, engine and lock flags
     * ("1"/"0") on a new node seeded from curdev's lloc node. It stamps sdt and passes the node to
     * SendTcpStatus.onStatusBt.
     */
    public void parserStatus(BtMsg msg) {

        TreeNode curdev = UtilsField.curdev();
        TreeNode prt = new TreeNode();
        TreeNode sts = new TreeNode();

        char[] c = Hex.hex2char(msg.msg);

        // A payload shorter than 10 hex characters (5 bytes) is ignored, since bytes 0-4 are read
        // below.
        if (curdev == null) return;
        if (msg.msg.length() < 10) return;
        prt.copy(curdev.node("lloc"));

        prt.get("lockst");

        prt.get("eng");

        prt.set("tid", curdev.get("tid"));

        try {

            // Byte 0 bits 0-5 are the four doors, trunk and dor_frn; bit 6 is vcl_ant.
            prt.set("dor_lf", (c[0] & 0x01) > 0 ? "1" : "0");
            prt.set("dor_lb", (c[0] & 0x02) > 0 ? "1" : "0");
            prt.set("dor_rf", (c[0] & 0x04) > 0 ? "1" : "0");
            prt.set("dor_rb", (c[0] & 0x08) > 0 ? "1" : "0");
            prt.set("trunk", (c[0] & 0x10) > 0 ? "1" : "0");
            prt.set("dor_frn", (c[0] & 0x20) > 0 ? "1" : "0");

            prt.set("wnd_lf", (c[1] & 0x01) > 0 ? "1" : "0");
            prt.set("wnd_lb", (c[1] & 0x02) > 0 ? "1" : "0");
            prt.set("wnd_rf", (c[1] & 0x04) > 0 ? "1" : "0");
            prt.set("wnd_rb", (c[1] & 0x08) > 0 ? "1" : "0");
            prt.set("wnd_top", (c[1] & 0x10) > 0 ? "1" : "0");

            // Both light fields are taken from bit 0 of byte 2.
            prt.set("lig_big", (c[2] & 0x01) > 0 ? "1" : "0");
            prt.set("lig_sml", (c[2] & 0x01) > 0 ? "1" : "0");

            prt.set("acc", (c[3] & 0x01) > 0 ? "1" : "0");

            if ((c[3] & 0x02) > 0) {
                prt.set("eng", "1");

            } else {
                prt.set("eng", "0");
            }

            if ((c[0] & 0x40) > 0) {
                prt.set("vcl_ant", "1");


            } else {
                prt.set("vcl_ant", "0");
            }

            // Either of the two low bits of byte 4 counts as locked; for example 0x02 & 0x03 = 2
            // gives "1".
            if ((c[4] & 0x03) > 0) {
                prt.set("lockst", "1");
            } else {
                prt.set("lockst", "0");
            }

            prt.set("sdt", "" + System.currentTimeMillis());

            LogManager.i("upd", "lloc.st");
            SendTcpStatus.onStatusBt(prt);

        } catch (Exception e) {
            e.printStackTrace();

            return;
        }

    }

    /**
     * Decodes D2 payload fields as little-endian byte groups. For example, bytes 3-5 of 10 27 00
     * give mileage 0x10 + 256*0x27 = 10000, and fuel bytes 7B 00 give "12.3". A short payload
     * throws partway through; the catch still sends what was set, stamped sdt instead of bdt.
     */
    public void parserMileage(BtMsg msg) {

        TreeNode curdev = UtilsField.curdev();
        TreeNode prt = new TreeNode();

        char[] c = Hex.hex2char(msg.msg);

        if (curdev == null) return;
        if (msg.msg.length() < 10) return;

        prt.copy(curdev.node("lloc"));

        prt.set("tid", curdev.get("tid"));

        try {

            // Speed is payload byte 2, read from hex characters 4-6.
            int i = Integer.parseInt(msg.msg.substring(4, 6), 16);
            prt.set("speed", i);

            long mi = c[3] + 256 * c[4] + 256 * 256 * c[5];
            prt.set("mileage", mi);

            // Fuel values are in tenths: a raw 123 becomes "12.3".
            int fuel = (c[6] + 256 * c[7]);
            prt.set("fuel_avg", "" + (1.0 * fuel) / 10);

            mi = c[8] + 256 * c[9];
            prt.set("mil_srv", mi);

            fuel = c[10] + 256 * c[11];
            prt.set("fuel", "" + (1.0 * fuel) / 10);

            // Bytes 12-14 are the last three of a 15-byte payload.
            prt.set("power", c[12]);
            prt.set("volt", "" + (long) c[13]);
            prt.set("gearbox", "" + (long) c[14]);

            prt.set("bdt", "" + System.currentTimeMillis());

            LogManager.i("upd", "lloc.st");
            SendTcpStatus.onStatusBt(prt);

        } catch (Exception e) {
            e.printStackTrace();
            prt.set("sdt", "" + System.currentTimeMillis());
            LogManager.i("upd exc", "lloc.st");
            SendTcpStatus.onStatusBt(prt);
            return;
        }

    }

    /**
     * Holds the last raw temperature byte from parserStatusAir.
     */
    static int i = 0;

    /**
     * Writes air-conditioning flags and levels straight into curdev's aircond and lloc nodes, then
     * sends the lloc node through SendTcpStatus.onStatusBt.
     */
    public void parserStatusAir(BtMsg msg) {

        TreeNode curdev = UtilsField.curdev();
        TreeNode prt = null;
        char[] c = Hex.hex2char(msg.msg);

        if (curdev == null) return;
        if (msg.msg.length() < 10) return;

        prt = curdev.node("lloc");
        TreeNode air = curdev.node("aircond");


        if ((c[0] & 0x02) > 0) {
            prt.set("vcl_air", "1");
        } else {
            prt.set("vcl_air", "0");
        }

        if ((c[0] & 0x04) > 0) {
            air.set("ac", "1");
        } else {
            air.set("ac", "0");
        }

        if ((c[0] & 0x08) > 0) {
            air.set("cycle", "1");
        } else {
            air.set("cycle", "0");
        }

        if ((c[0] & 0x10) > 0) {
            air.set("fw_fog", "1");
        } else {
            air.set("fw_fog", "0");
        }


        float f = 0;

        // Temperature byte mapping: 0x1F gives 32 and 0 gives 0. 0x01-0x1D give 18 + 0.5 per step
        // (0x05 gives 20.0, 0x1D gives 32.0). 0x20-0x23 give 16 + 0.5 per step (0x22 gives 17.0).
        // Any other value leaves 0.
        i = c[1];

        if (c[1] == 0x1f) {
            f = 32;
        } else if (c[1] == 0x0)
            f = 0;
        else if (c[1] <= 0x1d)
            f = 18 + 0.5f * (c[1] - 1);
        else if (c[1] >= 0x20 && c[1] <= 0x23)
            f = 16 + 0.5f * (c[1] - 32);

        // One temperature value is written to both sides.
        air.set("rf_temp", "" + f);
        air.set("lf_temp", "" + f);

        // Fan level is the low nibble of byte 2.
        air.set("fan", "" + (c[2] & 0x0F));

        air.set("lf_fan", "" + ((c[5] & 0x03) ));
        // Bytes 5 and 6 pack the left side in bits 0-1 and the right side in bits 4-5; for example
        // 0x21 gives left 1 and right 2.
        air.set("rf_fan", "" + ((c[5]  & 0x30)  >> 4));

        air.set("lf_hot", "" + ((c[6] & 0x03) ));
        air.set("rf_hot", "" + ((c[6]  & 0x30)  >> 4));

        Log.e("aircond bt",air.toJson());

        prt.set("sdt", "" + System.currentTimeMillis());

        SendTcpStatus.onStatusBt(prt);

    }

    /**
     * Reads payload byte 3 (hex characters 6-8) as a bitmap of seven card slots. Bit n sets entry
     * "[000n].status", so 0x05 marks entries 0 and 2. The node is then tagged 303169 and passed to
     * ControllerHelper.onNotify. onMessage passes its fresh rsp node here, not the device.
     */
    public void initNfc(TreeNode curdev, BtMsg msg) {
        String nfcst = msg.msg.substring(6, 8);
        TreeNode nfcs = curdev.node("body.nfcs");
        byte[] b = Hex.hex2byte(nfcst);

        for (int i = 0; i < 7; i++) {
            nfcs.set("[" + String.format("%04X", i) + "].status", (b[0] & (1 << i)) > 0 ? "1" : "0");
        }
        curdev.set("body.st", msg.msg.substring(6, 8));
        Log.e("nfcsst", nfcst);
        curdev.set("sys_head.code", "303169");
        curdev.set("code", "303169");
        ControllerHelper.onNotify(curdev, curdev);

    }

    /**
     * Takes one frame via getResponse and routes it by type. D1 and D2 are status reports. A2, A5
     * and type 01 carry handshake steps. D5, D3 and D6 complete the pending request, captured in
     * request first because handlers clear _req.
     */
    public void onMessage() {
        BtMsg msg_recv = new BtMsg();

        TreeNode curdev = null;

        TreeNode rsp = new TreeNode();


        CmdRequest request = _req;
        // A false result also covers the special handshake frame that parseMsg already handled.
        if (!getResponse(msg_recv))
            return;

        if (msg_recv.trcd == null) return;


        if (msg_recv.type == null) return;

        Log.e("lzh", msg_recv.type + ":f3" + msg_recv.msg);

        if (msg_recv.type.equals("D1")) {  //状态查询
            parserStatus(msg_recv);
            return;
        }

        if (msg_recv.type.equals("D2")) {  //状态查询
            parserMileage(msg_recv);
            return;
        }

        // The random code arrived. Its bytes, prefixed with A2, are fed to HMAes.AES_Chang_Key2,
        // and sendValid in SET_RAND then sends the A3 password frame encrypted with key 2.
        if (msg_recv.type.equals("A2")) {  //生成随机码
            btmode = MODE_SET_RAND;
            btrand = "A2" + msg_recv.msg;
            HMAes.AES_Chang_Key2(Hex.hex2char("A2" + msg_recv.msg));
            sendValid();

            UtilsField.updateBtSt();
            return;
        }

        if (msg_recv.type.equals("A5")) {  //验证密码
            String ret = msg_recv.msg.substring(0, 2);
            // Result byte 01 means the password was accepted. 02 retries with _defpaswd, and 06
            // shows the repeated-failure message. Any other value is not handled.
            if (ret.equals("01")) {
                btmode = MODE_VALID;

                UtilsField.updateBtSt();

                // When the default password was accepted and a 32-character key is stored, that
                // key is sent as the new password in an A4 frame. The leading "06" and the
                // 30-character payload limit leave room for its first 28 characters.
                if (_paswd.equals(_defpaswd)) {

                    String key = UtilsField.btkey();

                    if (key.length() == 32) {
                        BluetoothControl.sendCfg(getCmd("A4", "06" + key.substring(0, 32 - 4), true));
                        _paswd = "06" + key;
                        _paswd = _paswd.substring(0, 32);
                        return;
                    }
                }

            } else if (ret.equals("02")) {
                _paswd = _defpaswd;

                sendValid();

                return;
            } else if (ret.equals("06")) {
                ToastUtil.makeText("蓝牙密码输入错误超5次,请断电后再上电重试", 17);

                return;
            }

        }


        // Same handshake carried inside a type 01 frame: payload byte 0 names the step (A2 or A5)
        // and byte 1 holds the result. The new password goes out as a D1 frame with an A4 prefix.
        if (msg_recv.type.equals("01")) {
            String startKey = msg_recv.msg.substring(0, 2);
            String ret = msg_recv.msg.substring(2, 4);

            if (startKey.equals("A2")) {  //生成随机码
                btmode = MODE_SET_RAND;
                btrand = "" + msg_recv.msg;
                HMAes.AES_Chang_Key2(Hex.hex2char(msg_recv.msg));
                sendValid();

                UtilsField.updateBtSt();
                return;
            }

            if (startKey.equals("A5")) {  //验证密码
                if (ret.equals("01")) {
                    btmode = MODE_VALID;

                    UtilsField.updateBtSt();

                    if (_paswd.equals(_defpaswd)) {

                        String key = UtilsField.btkey();

                        if (key.length() == 32) {
                            BluetoothControl.sendCfg(getCmd("D1", "A406" + key.substring(0, 32 - 4), true));
                            _paswd = "A306" + key;
                            _paswd = _paswd.substring(0, 32);
                            return;
                        }
                    }

                } else if (ret.equals("02")) {
                    _paswd = _defpaswd;

                    sendValid();

                    return;
                } else if (ret.equals("06")) {

                    ToastUtil.makeText("密码输入错误超5次,请断电后再上电重试", 17);

                    return;
                }

            }

        }

        // A D5 acknowledgement completes the pending request with 000000. Without a pending
        // request the frame is ignored.
        if (msg_recv.type.equals("D5")) { //控制
            if (request != null) {

                MediaUtil.onCommand(request._trcd);

                if (request._hbs != null) request._hbs.sendEmptyMessage(0);
                request._bleparm = "suc";
                UtilsField.setRetCode(rsp, "000000");
                CmdHelper.sendMessage(request._slot, 0, rsp);
                _req = null;

                UtilsDialog.hideWaiting();
                ActionBleSync.addResponse(request._trcd);
            }
            return;
        } else if (msg_recv.type.equals("D3")) {  //A/C
            // A D3 frame always updates the air-conditioning state, and it also completes any
            // pending request.
            parserStatusAir(msg_recv);
            if (request != null) {

                MediaUtil.onCommand(request._trcd);

                if (request._hbs != null) request._hbs.sendEmptyMessage(0);
                request._bleparm = "suc";
                UtilsField.setRetCode(rsp, "000000");
                CmdHelper.sendMessage(request._slot, 0, rsp);
                _req = null;

                UtilsDialog.hideWaiting();
                ActionBleSync.addResponse(request._trcd);
            }
            return;
        } else if (msg_recv.type.equals("D6")) {

            curdev = UtilsField.curdev();
            // func and sec are payload bytes 0 and 1.
            String func = msg_recv.msg.substring(0, 2);
            String sec = msg_recv.msg.substring(2, 4);

            Log.e("lzh", msg_recv.type + ":f3" + request + " f2:" + msg_recv.msg);

            // Card-list data fills rsp before the request check, so the 303169 path below can
            // return it.
            if (func.equals("11")) {//nfc

                initNfc(rsp, msg_recv);
            }
            // Without a pending request or a current device, only a card list (func A3, sec 11) is
            // decoded; everything else is dropped.
            if (request == null || curdev == null) {
                if (func.equals("A3")) {


                    if (sec.equals("11")) {  //nfc

                        initNfc(rsp, msg_recv);
                    }

                }
                return;
            }

            // 303457 was already answered inside getCmd.
            if (request._trcd.equals("303457")) return;

            // Replies to card-list requests go back to the slot as code 303169 and are also
            // broadcast through ControllerHelper.onNotify.
            if (request._trcd.equals("303167") || request._trcd.equals("303168")
                    || request._trcd.equals("303169") || func.equals("11")) {//nfc
                rsp.set("sys_head.code", "303169");
                rsp.set("code", "303169");

                if (request._hbs != null) request._hbs.sendEmptyMessage(0);
                request._bleparm = "suc";
                UtilsField.setRetCode(rsp, "000000");
                CmdHelper.sendMessage(request._slot, 0, rsp);
                ControllerHelper.onNotify(rsp, rsp);
                _req = null;
                return;
            }

            // Settings acknowledged by the device are stored under config.devcfg with the value
            // saved in _bleparm. The device info is copied into the swap node and the silent swap
            // action is run, then the generic completion at the end follows.
            if (request._trcd.equals("303430")) {
                DataHelper.setcfg("config.devcfg.303430", request._bleparm);
                UtilsApp.gsSwap().set("device.dinfo", curdev.get("lloc.dinfo"));
                CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                UtilsField.save();

            } else if (request._trcd.equals("303431")) {
                DataHelper.setcfg("config.devcfg.303431", request._bleparm);
                UtilsApp.gsSwap().set("device.dinfo", curdev.get("lloc.dinfo"));
                CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                UtilsField.save();

            } else if (request._trcd.equals("303539")) {
                DataHelper.setcfg("config.devcfg.303539", request._bleparm);
                UtilsApp.gsSwap().set("device.dinfo", curdev.get("lloc.dinfo"));
                CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                UtilsField.save();

            } else if (request._trcd.equals("303438")) {
                // The gearbox setting is applied to the current device's status rather than the
                // config, and a UI update is pushed.
                curdev.set("lloc.gearbox", request._bleparm);
                curdev.set("lloc.bdt", "" + System.currentTimeMillis());
                LogManager.i("upd", "lloc.st");

                ControllerHelper.sendUpdate(0, null);
            } else if (request._trcd.equals("30342A")) {
                DataHelper.setcfg("config.devcfg.30342A", request._bleparm);
                UtilsApp.gsSwap().set("device.dinfo", curdev.get("lloc.dinfo"));
                CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                UtilsField.save();

            } else if (request._trcd.equals("30342B")) {
                DataHelper.setcfg("config.devcfg.30342B", request._bleparm);
                UtilsApp.gsSwap().set("device.dinfo", curdev.get("lloc.dinfo"));
                CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                UtilsField.save();

            } else if (request._trcd.equals("30342C")) {
                DataHelper.setcfg("config.devcfg.30342C", request._bleparm);
                UtilsApp.gsSwap().set("device.dinfo", curdev.get("lloc.dinfo"));
                CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                UtilsField.save();

            } else if (request._trcd.equals("30342E")) {
                DataHelper.setcfg("config.devcfg.30342E", request._bleparm);
                UtilsApp.gsSwap().set("device.dinfo", curdev.get("lloc.dinfo"));
                CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                UtilsField.save();

            } else if (request._trcd.equals("30342D")) {
                DataHelper.setcfg("config.devcfg.30342D", request._bleparm);
                UtilsApp.gsSwap().set("device.dinfo", curdev.get("lloc.dinfo"));
                CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                UtilsField.save();

            } else if (request._trcd.equals("30341C")) {
                DataHelper.setcfg("config.devcfg.30341C", request._bleparm);
                UtilsApp.gsSwap().set("device.dinfo", curdev.get("lloc.dinfo"));
                CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                UtilsField.save();

            } else if (request._trcd.equals("303538")) {
                DataHelper.setcfg("config.devcfg.303538", request._bleparm);
                UtilsApp.gsSwap().set("device.dinfo", curdev.get("lloc.dinfo"));
                CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                UtilsField.save();

            } else if (request._trcd.equals("303424")) {//品牌
                // Query results go back through the request's own Handler: a Message with obj set
                // to the request and the JSON in _rsp. These branches clear _req but skip the
                // waiting dialog and ActionBleSync steps of the generic path.
                rsp.set("body.brand", msg_recv.msg.substring(4, 6));
                _req = null;
                if (request._h == null) return;

                UtilsField.setRetCode(rsp, "000000");

                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = 0;
                msg.obj = request;
                request._rsp = rsp.toJson();
                request._h.sendMessage(msg);

                return;
            } else if (request._trcd.equals("303426")) {
                // flag1 is payload bytes 2-9 as 16 hex characters.
                rsp.set("body.flag1", msg_recv.msg.substring(4, 20));
                _req = null;
                if (request._h == null) return;

                UtilsField.setRetCode(rsp, "000000");

                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = 0;
                msg.obj = request;
                request._rsp = rsp.toJson();
                request._h.sendMessage(msg);
                return;
            } else if (request._trcd.equals("303402") && func.equals("00")) {

                // Firmware text comes from the hex after the first two payload bytes; it is
                // answered only when func is 00, and any other func falls to the generic
                // completion.
                _lrecv = Hex.hexStringToString(msg_recv.msg.substring(4)).toString();
                rsp.set("body.firmware", _lrecv);
                _req = null;
                if (request._h == null) return;

                UtilsField.setRetCode(rsp, "000000");

                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = 0;
                msg.obj = request;
                request._rsp = rsp.toJson();
                request._h.sendMessage(msg);
                return;
            }

            // Generic completion for the remaining D6 replies, including the stored settings. It
            // also passes the request to ConnTcp.putRequest.
            if (request._hbs != null) request._hbs.sendEmptyMessage(0);
            request._bleparm = "suc";
            UtilsField.setRetCode(rsp, "000000");
            CmdHelper.sendMessage(request._slot, 0, rsp);

            ConnTcp.putRequest(request);
            _req = null;

            UtilsDialog.hideWaiting();
            ActionBleSync.addResponse(request._trcd);
            return;
        }

    }

    /**
     * Builds a D4 frame with sub-command A1; sendTimer sends it without touching _req.
     */
    public String cmdTimer() {
        return getCmd("D4", "A1", btencode);
    }

    public void sendTimer() {

        BluetoothControl.sendCfg(cmdTimer());
    }

    /**
     * Builds the A3 validation frame carrying _paswd, with the header flag and key picked by
     * getCmd from btmode.
     */
    public String cmdValid() {
        if (UtilsField.tid().length() == 11) {
            return getCmd("A3", _paswd, btencode);
        } else {
            return getCmd("A3", _paswd, btencode);
        }
    }


    /**
     * Works out the shutdown byte from the preheat value in hex: preheat/5 - 1, floored at 0. A
     * request value of 20 gives 0x14, 20/5-1 = 3 and "03"; the default 0x1E gives 30/5-1 = "05". A
     * positive 303413 in the request is also saved to the config. Otherwise the saved config value
     * is used when a device is selected.
     */
    public String cmdStart(TreeNode request, String cmd) {

        String preamt = "1E";
        String flameout = "03";
        TreeNode curdev = UtilsField.curdev();
        try {
            // A missing or unparsable value throws, and the catch keeps whatever preamt and
            // flameout held, so "03" is used when the failure comes before the calculation.
            int ii = request.getInt("303413");
            if (ii > 0) {

                preamt = String.format("%02X", request.getInt("303413"));

                DataHelper.setcfg("config.devcfg.303413", "" + request.getInt("303413"));

            } else if (curdev != null) {
                preamt = String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303413")));
            }

            // A preheat of "00" is treated as the default 1E.
            int l = Integer.parseInt(preamt.equals("00") ? "1E" : preamt, 16);

            int ll = l / 5 - 1;
            if (ll < 0) ll = 0;
            flameout = String.format("%02X", ll);

        } catch (Exception e) {
        }

        String cmdx = cmd + flameout;

        return getCmd("D5", cmdx, btencode);
    }


    /**
     * Frame layout: "BE", length byte 11 (l + 1 = 17), a flag, the 2-character type and a
     * 30-character payload, then a checksum byte. The flag is 00 in clear, 01 with key 1 in
     * GET_RAND or before, and 02 with key 2 after. Only the type and payload, 16 bytes, are
     * encrypted; the 6-character head stays readable for onRecvice and parseMsg.
     */
    public String getCmd(String type, String c, boolean b) {
        int l = 16;

        // The payload is zero-padded or truncated to exactly 30 hex characters, so every frame
        // comes out at 40 characters.
        c = (c + "000000000000000000000000000000000000").substring(0, 30);

        String cmd = "";

        // Every frame advances the shared counter, but only the first frame built for a request
        // (whose _seq sendCmd blanked) records it.
        gsSequence += 1;
        if (gsSequence > 255) gsSequence = 0;

        if (_req != null) {
            if (_req._seq.isEmpty()) {
                _req._seq = String.format("%02X", gsSequence);
            }
        }

        if (b) {
            if (btmode <= MODE_GET_RAND) {
                cmd = String.format("BE%02X01%s%s", l + 1, type, c);
            } else if (btmode < MODE_VALID) {

                if (UtilsField.roleid().equals("R02501")) {
                    cmd = String.format("BE%02X02%s%s", l + 1, type, c);
                } else cmd = String.format("BE%02X02%s%s", l + 1, type, c);

            } else {
                cmd = String.format("BE%02X02%s%s", l + 1, type, c);
            }
        } else
            cmd = String.format("BE%02X00%s%s", l + 1, type, c);

        //加密
        if (b) {

            LogManager.i("send", cmd);

            String head = cmd.substring(0, 6);
            if (btmode <= MODE_GET_RAND) {
                cmd = cmd.substring(6);
                cmd = HMAes.AES_Key1_Encryption(Hex.hex2char(cmd), 16);
            } else if (btmode < MODE_VALID) {
                cmd = cmd.substring(6);
                cmd = HMAes.AES_Key2_Encryption(Hex.hex2char(cmd), 16);
            } else {
                cmd = cmd.substring(6);
                cmd = HMAes.AES_Key2_Encryption(Hex.hex2char(cmd), 16);
            }
            cmd = head + cmd;

            LogManager.i("send en", cmd);
        } else {
            cmd = String.format("BE%02X00%s%s", l + 1, type, c);
        }


        // The checksum is the sum of all frame bytes after encryption, mod 256. For an unencrypted
        // D5 frame with payload 02FF, BE+11+00+D5+02+FF = 190+17+0+213+2+255 = 677, and 677 % 256
        // = 165 appends "A5".
        char[] cmdc = Hex.hex2char(cmd);
        int chk = 0;
        for (int i = 0; i < cmdc.length; i++) {
            chk += cmdc[i];
        }

        int chkx = chk % 256;
        cmd = String.format("%s%02X", cmd, chkx);

        return cmd;
    }


    /**
     * Both lock methods return 0 and send nothing; bleShake goes through BLESend instead.
     */
    @Override
    public int bleUnLock() {

        return 0;
    }

    @Override
    public int bleLock() {

        return 0;
    }

    /**
     * Toggles the lock when the current device exists, BLESend reports valid and shaking is
     * enabled. The stored lockst is flipped at once and a sound is played before any reply.
     * Returns 1 in every case.
     */
    @Override
    public int bleShake() {

        TreeNode curdev = UtilsField.curdev();

        if (curdev == null || !BLESend.isValid() || !UtilsField.isShake()) return 1;


        // A positive stored lockst counts as locked, so the shake unlocks and records 0; otherwise
        // it locks and records 1.
        if (curdev.getInt("lloc.lockst") > 0) {
            curdev.set("lloc.lockst", "0");
            BLESend.Unlock();
            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);

            ControllerHelper.sendUpdate(0, null);
        } else {
            BLESend.Lock();
            curdev.set("lloc.lockst", "1");
            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
            ControllerHelper.sendUpdate(0, null);
        }

        return 1;
    }


    @Override
    public void setScreen(boolean isBright) {

    }


}
