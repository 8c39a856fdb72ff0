/*
 * Implements a direct Bluetooth command channel: it frames outgoing hex commands with a length
 * byte and checksum, and parses incoming hex frames into device status. sendCmd and the key-based
 * getCmd turn a CmdRequest into a frame and send it through BluetoothControl. onRecvice collects
 * received hex text in buf until a full frame is present, then onMessage updates the current
 * device, reports status through SendTcpStatus and answers the pending request. The link state
 * btmode is static and shared, and checkThread/runThread, called on send, validate and connect,
 * resend validation and expire requests that waited too long.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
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

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFCF1 extends IBleCmd {
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_UNKNOWN = 0;
    static final int MODE_VALID = 3;

    public BleOFCF1() {
    }
    @Override
    public boolean isValid() {
        // btmode reaches MODE_VALID as soon as onRecvice has assembled any complete frame, not
        // only a validation reply.
        return (btmode==MODE_VALID);
    }
    public boolean isConnect() {
        return btmode!=MODE_UNKNOWN;
    }

    @Override
    public String getValid() {
        return cmdValid("");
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

    @Override
    public void initFrimUpdate(OnBleMsg msg, int check) {
        return;
    }

    public boolean chkRsp(String msg) {
        return true;
    }


    public static boolean btencode=true;

    /**
     * Loads the stored password from the current device and normalises _paswd to 12 hex
     * characters: a 6-character password becomes its hex string, and any other length falls back
     * to a fixed default. Always returns 0.
     */
    public static int getkey() {
        TreeNode d = UtilsField.curdev();
        if (d != null) _paswd = d.get("ori_paswd");
        // If there is no current device, _paswd keeps its previous value.
        if (_paswd.length()==6) _paswd = Hex.stringToHexString(_paswd);
        else {
            // The default is cut to 12 hex characters so it has the same length as a converted
            // 6-character password.
            _paswd = "3030303030303030";
            _paswd=_paswd.substring(0, 12);
        }
        return 0;
    }

    @Override
    public synchronized void sendCmd(CmdRequest req) {
        checkThread();
        // If the link is not validated or not connected, the request is dropped at once and its
        // handler, if any, gets an empty message, so the caller stops waiting.
        if (btmode!=MODE_VALID|| !BluetoothControl.isConnected()) {
            if (req._hb!=null) req._hb.sendEmptyMessage(0);
            _req=null;
            return;
        }
        // Only one request is pending at a time; a new send overwrites any earlier one, and
        // onMessage or runThread clears it.
        _req =req;
        String cmd = getCmd(req._trcd, req._keys);

        _stime = System.currentTimeMillis();
        // _thtime is the 3-second deadline that runThread compares against the current time.
        _thtime=_stime+3000;

        ControllerHelper.addLoadingText("lang.tips.command");
        ControllerHelper.addLoadingText("lang.tips.conn_tcp");
        ControllerHelper.addLoadingText("lang.tips.request");
        ControllerHelper.addLoadingText("lang.tips.wait_srv");
        // The progress texts are queued before the frame goes out, and the last one is queued
        // after it.
        BluetoothControl.sendCfg(cmd);
        ControllerHelper.addLoadingText("lang.tips.response");
    }

    public String cmdValid(String paswd) {
        return getCmd("B1", paswd, btencode);
    }

    //**************************************************************
    //                  蓝牙直连处理部分
    //**************************************************************
    static int btmode=MODE_UNKNOWN;
    static String btfirm="",enbtfirm="";
    static String btrand="",enbtrand="";
    static String btrandkey="";
    static String _paswd = "";
    static int _spaswd=0;
    /**
     * Counts runThread calls; it sets how often validation and RSSI reads are repeated.
     */
    private int _validseq=0;
    @Override
    public void sendValid() {
        if (btmode<MODE_VALID) {
            if (BluetoothControl.isConnected()) {
                BluetoothControl.sendCfg(cmdValid(_paswd));
                gsi++;
            }
        }
        checkThread();
    }
    String cmdSetPaswd(String paswd) {
        return getCmd("2", paswd, btencode);
    }
    /**
     * Validates with a fixed password, waits 300 ms on the calling thread, then sends the
     * set-password frame with _paswd, so the device sees them in that order.
     */
    void sendSetPaswd() {
        BluetoothControl.sendCfg(cmdValid("123456"));
        SystemClock.sleep(300);
        BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
    }
    @Override
    public void sendFirm(String msg) {
    }
    @Override
    public void sendFirmCheck(String msg) {
    }
    @Override
    public void sendFirmInfo(String msg) {
    }
    @Override
    public void sendFirmUpdate(String msg) {
    }
    @Override
    public void setConnect(boolean isconn) {
        // On disconnect the shared mode is reset and the timer is cancelled through clear().
        if (!isconn) {
            btmode=MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        } else {
            // On connect the key is loaded before checkThread, because runThread may call
            // sendValid, which sends _paswd.
            btmode=MODE_GET_RAND;
            getkey();
            checkThread();
            UtilsField.updateBtSt();
        }
    }

    final String gsFill="00000000000000000000000000000000";
    String buf="";
    /**
     * Length in hex characters of the frame at the head of buf, or 0 when no header has been found
     * yet.
     */
    int mlen=0;
    private String _setpaswd;

    /**
     * Appends a chunk of hex text and handles every complete frame now in buf. It always returns
     * false, and a partial frame stays buffered for the next call.
     */
    @Override
    public synchronized boolean onRecvice(String msg) {
            // A buffer with an odd number of hex characters has lost byte alignment, so it is
            // dropped before the new chunk is added.
            if (buf.length() % 2 > 0) buf = "";
            buf = buf + msg;

            while (buf.length()>=6) {
                // skip bytes until a known frame header is found
                while (buf.length()>=6) {
                    // Only these headers start a frame. Their second byte is the fixed payload
                    // length for that type, so a frame of another length is not matched and is
                    // skipped one byte at a time.
                    if (buf.substring(0,4).equals("B101")
                            || buf.substring(0,4).equals("B201")
                            || buf.substring(0,4).equals("C101")
                            || buf.substring(0,4).equals("A107")
                            || buf.substring(0,4).equals("A201")
                            || buf.substring(0,4).equals("A301")
                            || buf.substring(0,4).equals("A401")
                            || buf.substring(0,4).equals("A501")
                            || buf.substring(0,4).equals("A601")
                            || buf.substring(0,4).equals("A701")
                            || buf.substring(0,4).equals("A801")
                            || buf.substring(0,4).equals("A901")
                            ) {
                        // Frame length is payload bytes plus type, length and checksum bytes, in
                        // hex characters; for header A107 this is 7*2+6 = 20.
                        mlen=Integer.parseInt(buf.substring(2, 4),16)*2+6;
                        break;
                    }
                    buf = buf.substring(2);
                }
                // If the header scan used up the buffer without a match, mlen stays 0 and the
                // outer loop ends.
                if(mlen>0) {
                    if (buf.length()>=mlen) {
                        onMessage();
                        mlen=0;
                        // Any complete frame marks the link as validated and refreshes the
                        // displayed Bluetooth state once.
                        if (btmode!=MODE_VALID) {
                            btmode=MODE_VALID;
                            UtilsField.updateBtSt();
                        }
                        continue;
                    }
                    // The header stays at the front of buf, so the next call finds it again and
                    // recomputes mlen.
                    return false;
                }
            }
            return false;
    }

    /**
     * Builds a status copy from the device's lloc node and changes one field group chosen by the
     * frame type, setting lock/antenna, acc/engine or trunk from whether the first payload byte is
     * 00.
     */
    public void parserStatus(BtMsg bmsg) {
        TreeNode dev = UtilsField.curdev();
        TreeNode st = new TreeNode();
        Hex.hex2char(bmsg.msg);
        if (dev==null) return;
        if (bmsg.msg.length() < 4) return;
        // Starting from the device's last known status keeps every field this frame does not
        // carry.
        st.copy(dev.node("lloc"));
        if (bmsg.type.equals("02")) {
            if (bmsg.msg.substring(0, 2).equals("00")) {
                st.set("lockst", "1");
                st.set("vcl_ant", "1");
            } else {
                st.set("lockst", "0");
                st.set("vcl_ant", "0");
            }
        }
        else if (bmsg.type.equals("06")) {
            if (bmsg.msg.substring(0,2).equals("00")) {
                st.set("acc", "0");
                st.set("eng", "0");
            } else {
                st.set("acc", "1");
                st.set("eng", "1");
            }
        } else if (bmsg.type.equals("10")) {
            if (bmsg.msg.substring(0,2).equals("00")) {
                st.set("trunk", "0");
            }else{
                st.set("trunk", "1");
            }
        }
        SendTcpStatus.onStatusBt(st);
    }
    /**
     * Decodes a frame of at least five payload bytes into the full vehicle status and sends it on.
     */
    public void parserStatus69(BtMsg bmsg) {
        TreeNode dev = UtilsField.curdev();
        TreeNode st = new TreeNode();
        if (dev==null) return;
        if (bmsg.msg.length() < 10) return;
        char[] bt=Hex.hex2char(bmsg.msg);
        st.copy(dev.node("lloc"));
        st.set("wnd_lf", "0");
        st.set("wnd_lb", "0");
        st.set("wnd_rf", "0");
        st.set("wnd_rb", "0");
        // Bit 0 of the first byte drives acc and engine together.
        if ((bt[0] & 1) > 0) {
            st.set("acc", "1");
            st.set("eng", "1");
        } else {
            st.set("acc", "0");
            st.set("eng", "0");
        }

        // Bits 1 to 4 are the four doors; a set bit means 0 for that door, and dorst becomes 1 if
        // any of the four bits is clear.
        st.set("dorst", "0");
        if ((bt[0] & 2) > 0) {
            st.set("dor_lf", "0");
        }else{
            st.set("dor_lf", "1");
            st.set("dorst", "1");
        }
        if ((bt[0] & 4) > 0) {
            st.set("dor_lb", "0");
        }else{
            st.set("dor_lb", "1");
            st.set("dorst", "1");
        }
        if ((bt[0] & 8) > 0) {
            st.set("dor_rf", "0");
        }else{
            st.set("dor_rf", "1");
            st.set("dorst", "1");
        }
        if ((bt[0] & 0x10) > 0) {
            st.set("dor_rb", "0");
        }else{
            st.set("dor_rb", "1");
            st.set("dorst", "1");
        }

        // Bits 5 and 6 are inverted the same way: a set bit gives lock 0 and trunk 0.
        if ((bt[0] & 0x20) > 0) {
            st.set("lockst", "0");
            st.set("vcl_ant", "0");
        }else{
            st.set("lockst", "1");
            st.set("vcl_ant", "1");
        }

        if ((bt[0] & 0x40) > 0) {
            st.set("trunk", "0");
        }else{
            st.set("trunk", "1");
        }

        // Voltage is the third payload byte in decimal, for example hex 0C gives 12.
        st.set("volt",""+Integer.parseInt(bmsg.msg.substring(4, 6), 16));
        try{
            // The minus sign depends on the fourth byte while the value comes from the fifth; any
            // parse error leaves temp as copied from the device status.
            if (bt[3] > 127) {
                st.set("temp", "-" + Integer.parseInt(bmsg.msg.substring(8, 10), 16));
            } else {
                st.set("temp", "" + Integer.parseInt(bmsg.msg.substring(8, 10), 16));
            }
        }catch (Exception ex) {}
        st.set("fmvolt", UtilsField.getStVoltStr(st));
        st.set("fmtmp", UtilsField.getStTempStr(st));

        SendTcpStatus.onStatusBt(st);
    }

    /**
     * Takes the frame at the head of buf and acts on it by type. B1 and A7 update link state only,
     * while B2 and A-types answer the pending request.
     */
    public void onMessage() {
        BtMsg bmsg = new BtMsg();
        CmdRequest req = _req;
        TreeNode dev = UtilsField.curdev();
        // getResponse removes the frame from buf, so the caller must have made sure mlen
        // characters are present.
        boolean success = getResponse(bmsg);
        if (!success) return;
        if (bmsg.trcd == null || bmsg.type == null) return;
        else if (bmsg.type.equals("B1")) {
            btmode=MODE_VALID;
            UtilsField.setBtOnline(UtilsField.tid(), true);
            return;
        }
        else if (bmsg.type.equals("A7")){
            if (btmode!=MODE_VALID) {
                btmode=MODE_VALID;
                UtilsField.setBtOnline(UtilsField.tid(), true);
            }
            // The first payload byte is stored as decimal text, for example hex 1E becomes 30.
            if (dev!=null) dev.set("blesq", "" + Integer.parseInt(bmsg.msg.substring(0, 2), 16));
            ControllerHelper.sendUpdate(0, null);
            return;
        }
        else if (bmsg.type.startsWith("B2")) {
            if (req!=null) {
                try {
                    TreeNode smsg = new TreeNode();
                    smsg.clear();
                    UtilsField.setRetCode(smsg, "000000");
                    CmdHelper.sendMessage(req._slot, 0, smsg);
                    parserStatus(bmsg);
                    _req=null;
                } catch (NullPointerException ex) {
                }
                UtilsDialog.hideWaiting();
            }
        }
        else  if (bmsg.type.startsWith("A")) {
            if (bmsg.type.equals("A1")) {
                if (dev!=null) {
                    dev.set("303410", bmsg.msg.substring(0, 2));
                    // The second payload byte minus 48 is stored with a leading zero, for example
                    // hex 33 gives 51-48 = 3 and the text 03.
                    dev.set("303461", "0" + (Integer.parseInt(bmsg.msg.substring(2, 4), 16) - 48));
                    dev.set("303435", bmsg.msg.substring(4, 6));
                    dev.set("303411", bmsg.msg.substring(6, 8));
                    dev.set("303431", bmsg.msg.substring(8, 10));
                    Log.e("getvall 303401", bmsg.msg);
                    Log.e("getvall 303410", dev.get("303410"));
                    Log.e("getvall 303461", dev.get("303461"));
                    Log.e("getvall 303435", dev.get("303435"));
                    Log.e("getvall 303411", dev.get("303411"));
                    Log.e("getvall 303431", dev.get("303431"));
                }
            }
            if (req!=null) {
                try {
                    TreeNode smsg = new TreeNode();
                    smsg.clear();
                    UtilsField.setRetCode(smsg , "000000");
                    CmdHelper.sendMessage(req._slot, 0, smsg);
                    parserStatus(bmsg);
                    _req=null;
                } catch (NullPointerException ex) {
                }
                UtilsDialog.hideWaiting();
            }
        }
    }

    /**
     * Cuts the first mlen characters out of buf and parses them; with mlen 0 the empty string
     * fails parseMsg's length check.
     */
    @Override
    public boolean getResponse(BtMsg pack) {
        int l = buf.length();
        if (l>=mlen) {
            String msg = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen=0;
            return parseMsg(msg, pack);
        }
        return false;
    }

    public boolean parseMsg(String msg, BtMsg pack) {
        if (msg.length()<6) return  false;
        if (chkRsp(msg)) {
            // Splits a frame into type byte, length byte (kept as trsq), payload and trailing
            // checksum, which is dropped from msg.
            pack.type = msg.substring(0, 2);
            pack.trsq = msg.substring(2, 4);
            pack.msg = msg.substring(4, msg.length() - 2);
            pack.trcd = pack.type;
            pack.pack = msg;
            return true;
        }
        Log.e("lzhBLECY002", "invalid response:"+msg);
        return false;
    }

    @Override
    public void clear() {
        _lock.lock();
        if (_timer!=null)
        {
            _timer.cancel();
            _timer=null;
        }
        _lock.unlock();
    }
    @Override
    public synchronized void checkThread() {
        runThread();
    }
    CmdRequest _req;

    private long _stimer;
    long _stime;

    long _thtime;

    private Lock _lock = new ReentrantLock();
    private Timer _timer;
    /**
     * Periodic check: while connected it resends validation every fourth call until the link is
     * valid and reads RSSI every second call, then expires the pending request.
     */
    public void runThread() {
        _validseq++;
        _stimer=System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            // sendValid calls checkThread, which re-enters here. The counter then is not a
            // multiple of four, so the nesting stops after one level.
            if (btmode<MODE_VALID&&_validseq%4==0) {
                sendValid();
            }
            if (_validseq%2==0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        try {
            if (_req!=null) {
                // The 3-second deadline from sendCmd wins. The handler is notified if there is
                // one, otherwise the slot gets EC0174.
                if (_stimer>_thtime) {
                    if (_req._hb!=null) _req._hb.sendEmptyMessage(0);
                    else UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    _req=null;
                }
                else if (_stimer>_req._expire-3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req=null;
                }
            }
        }catch (Exception ex) {
            UtilsDialog.hideWaiting();
        }
    }

    static int gsSequence=0;
    static int gsi=0;
    static String _trcd="";
    static String _cmd="";
    static int _crckey=0;
    /**
     * Builds a frame as type, payload length in bytes, payload and checksum. For A6 with payload
     * 03: A60103, the sum of bytes after the first is 1+3 = 4, the complement is FB, and the
     * result is A60103FB.
     */
    public String getCmd(String trcd, String msg, boolean btencode1) {
        gsSequence++;
        if (gsSequence > 255) gsSequence = 0;
        // Payload is hex text, so its byte count is half its character count; an odd length is
        // rounded down.
        String str = String.format("%02X", msg.length()/2);
        str = trcd + str + msg;
        char[] cmd = Hex.hex2char(str);
        // checksum over all bytes after the first
        int crc = 0;
        // The first byte (the type) is left out of the sum.
        for (int i = 1; i<cmd.length; i++) {
            crc += (cmd[i] );
        }
        // Only the low byte of the sum is used, bit-inverted and masked to 0 to 255.
        crc = ~(crc % 256) & 0xFF;
        str += String.format("%02X", crc);
        return str;
    }
    @Override
    public String getCmd(String key, TreeNode vall) {
        String cmd = "";
        if (key.equals("303130")) {
            cmd=getCmd("A6", "03", btencode);
            // send the same command again shortly after
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCfg(getCmd("A6", "03", btencode));
                }
            }, 100);
        }
        else if (key.equals("303131")) {
            cmd=getCmd("A6", "03", btencode);
        }
        else if (key.equals("303101")) {
            cmd=getCmd("A6", "04", btencode);
        }
        else if (key.equals("303161")) {
            cmd=getCmd("A6", "04", btencode);
        }
        else if (key.equals("303125")) {
            cmd=getCmd("A6", "06", btencode);
        }
        else if (key.equals("303120")) {
            cmd=getCmd("A6", "05", btencode);
        }
        else if (key.equals("303110")) {
            cmd=getCmd("A6", "02", btencode);
        }
        else if (key.equals("303115")) {
            cmd=getCmd("A6", "01", btencode);
        }
        else if (key.equals("303143")) {
            cmd=getCmd("A9", "01", btencode);
        }
        else if (key.equals("303144")) {
            cmd=getCmd("A9", "00", btencode);
        }



        else if (key.equals("303401")) {
            cmd=getCmd("A1", "", btencode);
        }
        else if (key.equals("303410")) {
            cmd=getCmd("A2", vall.get("303410"), btencode);
        }
        else if (key.equals("303461")) {
            cmd=getCmd("A3", vall.get("303461")+"", btencode);
        }
        else if (key.equals("303411")) {
            cmd=getCmd("A4", vall.get("303411"), btencode);
        }
        else if (key.equals("303431")) {
            cmd=getCmd("A5", vall.get("303431"), btencode);
        }
        else if (key.equals("303435")) {
            cmd=getCmd("A8", vall.get("303435"), btencode);
        }

        else if (key.equals("303330")) {
            String newpaswd = vall.get("new_pwd");
            String paswd =vall.get("paswd");
            // The new password text is converted to hex before it becomes the B2 payload.
            _setpaswd= Hex.stringToHexString(newpaswd);

            cmd = getCmd("B2", _setpaswd, btencode);
        }
        return cmd;
    }
}
