/*
 * Drives one Bluetooth LE device through a fixed-length hex frame protocol: sendCmd turns a
 * request's transaction code into a frame via getCmd(trcd, dev), writes it with
 * BluetoothControl.sendCfg and keeps the request in _req until a reply or a timeout. Incoming hex
 * text is buffered by onRecvice and cut into 24-char frames that start with "23" and end with
 * "24". Each frame passes through getResponse and parseMsg to onMessage, which decodes the payload
 * in parserStatus and answers any pending request. runThread, reached through checkThread
 * (including at the start of each sendCmd), sends a status query once more than 25 s have passed
 * since the last one, reads RSSI on alternate ticks and expires stale requests. The static btmode,
 * set by setConnect, gates sending: 7 means connected and ready.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFANASD extends IBleCmd {
    public static boolean btencode = true;

    /**
     * Held by sendCmd while it sets _req and builds and sends the frame.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Timer _timer;
    /**
     * Request awaiting a reply, or null when idle; cleared by a reply in onMessage, a timeout in
     * runThread, a refused send or an unknown code.
     */
    CmdRequest _req;
    long _stime;
    /**
     * Fixed deadline 5000 ms after the last send; once it passes, runThread fails the request with
     * EC0177.
     */
    long _thtime;

    @Override
    public void sendCmd(CmdRequest req) {
        // Runs the housekeeping tick first, so timeouts and the periodic query are checked on
        // every send.
        checkThread();

        // When not ready, the reply goes at once through the request's Handler as JSON in msg.obj
        // with what = 0 and code EC0175; if _hb is null the request is dropped silently.
        if (BleOFANASD.btmode!=7 || !BluetoothControl.isConnected()) {
            if (req._hb != null) {
                TreeNode rs = new TreeNode();
                rs.clear();
                UtilsField.setRetCode(rs, "EC0175");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = rs.toJson();
                req._hb.sendMessage(msg);
            }
            _req = null;
        }
        else {
            _cmdlock.lock();
            _stime = System.currentTimeMillis();
            _thtime = _stime + 5000;

            _req = req;
            req._seq = "";
            String cmd = getCmd(req._trcd, req._keys);
            // An empty frame means getCmd did not recognise the code: 303330 is dropped without an
            // error reply, and every other code gets EC0179.
            if (cmd.isEmpty()) {
                if (!req._trcd.equals("303330")) {
                    TreeNode rs = new TreeNode();
                    UtilsField.setRetCode(rs, "EC0179");
                    CmdHelper.sendMessage(req._slot, 0, rs);
                }
                _req = null;
            }
            else {
                // A "-" result leaves _req set without writing anything, so the request waits for
                // the next incoming frame or the timeout.
                if (!cmd.equals("-")) {
                    lscmd = cmd;
                    BluetoothControl.sendCfg(cmd);
                }
            }
            _cmdlock.unlock();
        }
    }

    @Override
    public synchronized void sendValid() {
    }

    @Override
    public void setConnect(boolean isConnect) {
        // Disconnecting resets btmode to 0, which makes both isConnect and isValid false.
        if (!isConnect) {
            BleOFANASD.btmode = 0;
            clear();
            UtilsField.updateBtSt();
        }
        else {
            BleOFANASD.btmode = 7;
            sendQuery();
            // Backdating the last-query time by 23 s means runThread's 25 s check sends a second
            // query on the first tick more than about 2 s after connecting.
            _qrytimer = System.currentTimeMillis() - 23000;
            UtilsField.updateBtSt();
        }
    }

    /**
     * buf holds received hex text not yet consumed; mlen is the length of the frame found at its
     * start, or 0 while searching.
     */
    String buf = "";
    int mlen = 0;
    @Override
    public boolean onRecvice(String value) {
        buf += value;

        while (true) {
            if (buf.length() < 24) {
                break;
            }

            // A frame is 24 hex chars with "23" first and "24" last; on a mismatch one byte (two
            // chars) is dropped and the scan retries, so a buffer "FF23...24" loses "FF" and then
            // matches.
            if (buf.substring(0, 2).equals("23") &&
                    buf.substring(22, 24).equals("24")) {
                mlen = 24;
            }
            else {
                buf = buf.substring(2);
            }

            if (mlen <= 0) continue;

            if (buf.length() < mlen) break;

            // onMessage consumes the frame through getResponse and resets mlen, so the loop then
            // looks for the next frame.
            onMessage();
        }

        // Always returns false, whatever was parsed.
        return false;
    }

    /**
     * Fills a copy of the current device's lloc node from the payload, so fields not set here keep
     * their stored values, then passes it to UtilsField.parseVstStatus and
     * SendTcpStatus.onStatusBt; data[i] and msg.substring(2i, 2i+2) both refer to payload byte i.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        TreeNode node = new TreeNode();
        char[] data = Hex.hex2char(msg.msg);
        long curtime = System.currentTimeMillis();
        // sdt is stored in whole seconds.
        curtime /= 1000;

        // Without a current device, or with fewer than 8 payload hex chars, nothing is sent.
        if (dev == null || msg.msg.length() < 8) return;

        node.copy(dev.node("lloc"));
        try {
            node.set("sdt", "" + curtime);
            // Byte 0 is a bit field: 0x80 fs_sw, 0x40 flz_sw, 0x08 fs, 0x04 flz, 0x02 dlz_stop,
            // 0x01 dlz_voice; for example 0x8A sets fs_sw, fs and dlz_stop to 1 and the rest to 0.
            node.set("fs", (data[0] & 0x08)==0 ? "0" : "1");
            node.set("flz", (data[0] & 0x04)==0 ? "0" : "1");
            node.set("dlz_stop", (data[0] & 0x02) == 0 ? "0" : "1");
            node.set("dlz_voice", (data[0] & 0x01) == 0 ? "0" : "1");
            node.set("fs_sw", (data[0] & 0x80) == 0 ? "0" : "1");
            node.set("flz_sw", (data[0] & 0x40) == 0 ? "0" : "1");
            // mode keeps byte 1 as its two hex characters, not as a decimal value.
            node.set("mode", msg.msg.substring(2, 4));
            // Byte 2 gives st_lev 1 to 3; any other value falls back to 1.
            if (data[2] == 0x01)
                node.set("st_lev", "1");
            else if (data[2] == 0x02)
                node.set("st_lev", "2");
            else if (data[2] == 0x03)
                node.set("st_lev", "3");
            else
                node.set("st_lev", "1");
            String data7 = msg.msg.substring(6, 8);
            // Byte 3 must be 0x30, 0x60 or 0x90, else 0xAA is used; the conversion below stores it
            // in decimal, so 0x60 gives "96" and an unknown value "170".
            if ((data7.equals("30")) || (data7.equals("60")) || (data7.equals("90")))
                node.set("fs_work", data7);
            else
                node.set("fs_work", "AA");
            //单片机的值转换10进制
            node.set("fs_work", "" + Integer.parseInt(node.get("fs_work"), 16));
            // Bytes 4, 5 and 6 become decimal strings, for example "1E" gives "30".
            node.set("fs_run", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
            node.set("fs_idle", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
            node.set("flz_run", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
            // dlz_mode reads the low nibble of the same byte 6 used for flz_run: 1 gives "1",
            // anything else "2".
            if ((data[6] & 0x0f) == 0x01)
                node.set("dlz_mode", "1");
            else
                node.set("dlz_mode", "2");
            node.set("tid", UtilsField.tid());

            UtilsField.parseVstStatus(node);
            SendTcpStatus.onStatusBt(node);
        } catch (NullPointerException e) {
            // A parse error only logs, and no status is sent for that frame.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads _req once into br. Any valid frame, including a reply to the periodic query, counts as
     * the answer to the pending request: it gets return code 000000 with req_rsp 1, and the
     * payload is passed to ActionBleSync.addResponse under the request's code.
     */
    public void onMessage() {
        BtMsg msg = new BtMsg();
        TreeNode req = new TreeNode();
        CmdRequest br = _req;

        boolean b = getResponse(msg);
        if (!b) return;

        parserStatus(msg);

        if (br != null) {
            req.set("req_rsp", "1");
            UtilsField.setRetCode(req, "000000");
            CmdHelper.sendMessage(br._slot, 0, req);

            ActionBleSync.addResponse(br._trcd, msg.msg);
            _req = null;
        }
    }

    // 判断消息是否有效，如是有效消息则返回true
    @Override
    public boolean getResponse(BtMsg cmd) {
        // Cuts the mlen-char frame off the front of buf and resets mlen to 0, so onRecvice
        // searches afresh.
        if (buf.length() < mlen) return false;

        String msg = buf.substring(0, mlen);
        buf = buf.substring(mlen);
        mlen = 0;

        return parseMsg(msg, cmd);
    }

    /**
     * msg is the payload between the "23" header and the checksum plus "24" trailer: for a 24-char
     * frame that is chars 2 to 19, or 9 bytes. type, also used as trcd, is frame chars 16 and 17,
     * which is payload byte 7.
     */
    public boolean parseMsg(String value, BtMsg cmd) {
        if (value.length() < 24) return false;

        boolean isRsp = chkRsp(value);
        if (isRsp) {
            try {
                cmd.pack = value;
                cmd.type = value.substring(16, 18);
                cmd.trsq = value.substring(0, 2);
                cmd.msg = value.substring(2, value.length()-4);
                cmd.trcd = "" + cmd.type;
            }
            catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    @Override
    public synchronized void clear() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * Sends the fixed status query payload framed by getCmd; nothing is sent without a current
     * device.
     */
    public  void sendQuery() {
        TreeNode dev = UtilsField.curdev();
        if (dev != null) {
            String[] mscmds = {
                    "50000000000000A500",
            };
            String cmd = getCmd(mscmds[0], dev.node("lloc"), btencode);

            BluetoothControl.sendCfg(cmd);
        }
    }

    @Override
    public void checkThread() {
        runThread();
    }

    private long _stimer;
    private static long _qrytimer;
    /**
     * Counts ticks; RSSI is read only on even counts while btmode is 7.
     */
    private int _validseq = 0;
    private void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();

        BluetoothControl.isConnected();

        if (BleOFANASD.btmode == 7) {
            if (_validseq%2==0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        // _qrytimer is static, so the 25 s query spacing is shared by every instance.
        if (_stimer - _qrytimer > 25*1000) {
            _qrytimer = _stimer;
            sendQuery();
        }

        try {
            CmdRequest br = _req;

            //请求处理超时判断
            if (br != null) {
                // Two deadlines apply: the fixed 5 s from sendCmd and the request's own _expire
                // less 3; either one hides the waiting dialog and answers EC0177.
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > br._expire - 3) {                //请求超时
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        }
        catch (Exception e) {
            // An exception here only hides the waiting dialog and logs; _req is left as it is.
            UtilsDialog.hideWaiting();
            e.printStackTrace();
        }
    }

    /**
     * Only 0 (disconnected) and 7 (connected and ready) are set here; sendCmd, runThread, isValid
     * and isConnect read it.
     */
    static int btmode = 0;
    static int gsSequence = 0;
    static String lscmd = "";
    static String lsrecv = "";
    // Frame: "23" + payload + checksum (byte sum mod 256) + "24"
    public String getCmd(String cmd, TreeNode obj, boolean encode) {
        // Keeps gsSequence in 0 to 255, returning to 0 after 255.
        if (++gsSequence> 0xff) gsSequence = 0;

        // An empty cmd builds the 9-byte settings payload: "00", six fields as two uppercase hex
        // digits each, the save_flag text, then "00"; a value above 0xFF gives three digits and
        // shifts every later field, and save_flag must be two hex chars to keep 18 chars.
        if (cmd.isEmpty()) {
            cmd = String.format("00%02X%02X%02X%02X%02X%02X%s00",
                    obj.getInt("mode"),
                    obj.getInt("st_lev"),
                    obj.getInt("fs_work"),
                    obj.getInt("fs_run"),
                    obj.getInt("fs_idle"),
                    obj.getInt("flz_run"),
                    obj.get("save_flag"));
        }

        char[] pl = Hex.hex2char(cmd);
        int ck = 0;
        for (char d : pl) ck += (int) d;
        // Example: payload "500000000000000500" sums to 0x50 + 0x05 = 0x55, giving
        // "235000000000000005005524", the 24-char frame that onRecvice expects.
        cmd = String.format("23%s%02X24", cmd, ck % 256);
        lscmd = cmd;
        return cmd;
    }

    public String cmdBeacon(String sub) {
        return "";
    }

    public String cmdValid() {
        return "";
    }

    public String cmdTimer() {
        return "";
    }

    @Override
    public boolean isValid() {
        // Only btmode 7 counts as valid.
        if (BleOFANASD.btmode != 7) return false;

        return true;
    }

    public boolean isConnect() {
        // Unlike isValid, any nonzero btmode counts as connected.
        if (BleOFANASD.btmode == 0) return false;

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
    public void initFrimUpdate(IBleCmd.OnBleMsg msg, int phone) {
    }

    @Override
    public void sendFirmCheck(String handle) {
    }

    @Override
    public void sendFirmInfo(String handle) {
    }

    @Override
    public void sendFirmUpdate(String handle) {
    }

    @Override
    public void sendFirm(String handle) {
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    /**
     * No content check is made, so the framing in onRecvice is the only filter on incoming frames.
     */
    public boolean chkRsp(String str) {
        return true;
    }

    /**
     * Maps a transaction code to a framed command: some codes send a constant 9-byte payload,
     * others rebuild the settings payload from the current device's lloc with some fields
     * overridden and a save_flag naming the change, and an unknown code returns "", which sendCmd
     * answers with EC0179.
     */
    @Override
    public String getCmd(String trcd, TreeNode dev) {
        String cmd = "";
        TreeNode node = UtilsField.curdev();
        TreeNode obj = new TreeNode();
        // Overrides below are set on obj, a new node filled from the current device's lloc.
        obj.copy(node.node("lloc"));

        if (trcd.equals("303212")) {
            cmd = getCmd("500000000000000500", obj, btencode);

            lsrecv = "235440800000000005000024";
            return cmd;
        } else if (trcd.equals("303213")) {
            cmd = getCmd("A00000000000000500", obj, btencode);

            lsrecv = "235000200000000005000024";
            return cmd;
        } else if (trcd.equals("303216")) {
            cmd = getCmd("050000000000000500", obj, btencode);

            lsrecv = "238820100000000005000024";
            return cmd;
        } else if (trcd.equals("303217")) {
            cmd = getCmd("0A0000000000000500", obj, btencode);

            lsrecv = "235000000000000005000024";
            return cmd;
        } else if (trcd.equals("303218")) {
            // Codes 303218 to 303221 set mode 02, 04, 01 or 08 with save_flag 11 and keep the
            // other stored settings.
            obj.set("mode", "02");
            obj.set("save_flag", "11");
            cmd = getCmd("", obj, btencode);

            lsrecv = "235002000000000005000024";
            return cmd;
        } else if (trcd.equals("303219")) {
            obj.set("mode", "04");
            obj.set("save_flag", "11");
            cmd = getCmd("", obj, btencode);

            lsrecv = "235004000000000005000024";
            return cmd;
        } else if (trcd.equals("303220")) {
            obj.set("mode", "01");
            obj.set("save_flag", "11");
            cmd = getCmd("", obj, btencode);

            lsrecv = "235001000000000005000024";
            return cmd;
        } else if (trcd.equals("303221")) {
            obj.set("mode", "08");
            obj.set("save_flag", "11");
            cmd = getCmd("", obj, btencode);

            lsrecv = "235001000000000005000024";
            return cmd;
        } else if (trcd.equals("303251"))
        {
            // Values come from dev, the request's keys, not from the current device; the payload
            // takes only fs_work, fs_run, fs_idle and flz_run from them, while mode and st_lev
            // come from obj, and save_flag 13 to 16 tells 303251 to 303254 apart.
            obj.set("fs_work", dev.get("lloc.fs_work"));
            obj.set("fs_run", dev.get("lloc.fs_run"));
            obj.set("flz_run", dev.get("lloc.flz_run"));
            obj.set("fs_idle", dev.get("lloc.fs_idle"));
            obj.set("dlz_mode", dev.get("lloc.dlz_mode"));
            obj.set("dlz_stop", dev.get("lloc.dlz_stop"));
            obj.set("dlz_voice", dev.get("lloc.dlz_voice"));
            obj.set("sf_power", dev.get("lloc.sf_power"));
            obj.set("fs_sw", dev.get("lloc.fs_sw"));
            obj.set("flz_sw", dev.get("lloc.flz_sw"));
            obj.set("save_flag", "13");
            cmd = getCmd("", obj, btencode);

            return cmd;
        } else if (trcd.equals("303252"))
        {
            obj.set("fs_work", dev.get("lloc.fs_work"));
            obj.set("fs_run", dev.get("lloc.fs_run"));
            obj.set("flz_run", dev.get("lloc.flz_run"));
            obj.set("fs_idle", dev.get("lloc.fs_idle"));
            obj.set("dlz_mode", dev.get("lloc.dlz_mode"));
            obj.set("dlz_stop", dev.get("lloc.dlz_stop"));
            obj.set("dlz_voice", dev.get("lloc.dlz_voice"));
            obj.set("sf_power", dev.get("lloc.sf_power"));
            obj.set("fs_sw", dev.get("lloc.fs_sw"));
            obj.set("flz_sw", dev.get("lloc.flz_sw"));
            obj.set("save_flag", "14");
            cmd = getCmd("", obj, btencode);

            return cmd;
        } else if (trcd.equals("303253")) {
            obj.set("fs_work", dev.get("lloc.fs_work"));
            obj.set("fs_run", dev.get("lloc.fs_run"));
            obj.set("flz_run", dev.get("lloc.flz_run"));
            obj.set("fs_idle", dev.get("lloc.fs_idle"));
            obj.set("dlz_mode", dev.get("lloc.dlz_mode"));
            obj.set("dlz_stop", dev.get("lloc.dlz_stop"));
            obj.set("dlz_voice", dev.get("lloc.dlz_voice"));
            obj.set("sf_power", dev.get("lloc.sf_power"));
            obj.set("fs_sw", dev.get("lloc.fs_sw"));
            obj.set("flz_sw", dev.get("lloc.flz_sw"));
            obj.set("save_flag", "15");
            cmd = getCmd("", obj, btencode);

            return cmd;
        } else if (trcd.equals("303254")) {
            obj.set("fs_work", dev.get("lloc.fs_work"));
            obj.set("fs_run", dev.get("lloc.fs_run"));
            obj.set("flz_run", dev.get("lloc.flz_run"));
            obj.set("fs_idle", dev.get("lloc.fs_idle"));
            obj.set("dlz_mode", dev.get("lloc.dlz_mode"));
            obj.set("dlz_stop", dev.get("lloc.dlz_stop"));
            obj.set("dlz_voice", dev.get("lloc.dlz_voice"));
            obj.set("sf_power", dev.get("lloc.sf_power"));
            obj.set("fs_sw", dev.get("lloc.fs_sw"));
            obj.set("flz_sw", dev.get("lloc.flz_sw"));
            obj.set("save_flag", "16");
            cmd = getCmd("", obj, btencode);

            return cmd;
        } else if (trcd.equals("303280")) {
            // Codes 303280 to 303287 send constant payloads in which only the first byte differs.
            cmd = getCmd("110000000000000500", obj, btencode);

            return cmd;
        } else if (trcd.equals("303281")) {
            cmd = getCmd("220000000000000500", obj, btencode);

            return cmd;
        } else if (trcd.equals("303282")) {
            cmd = getCmd("030000000000000500", obj, btencode);

            return cmd;
        } else if (trcd.equals("303283")) {
            cmd = getCmd("060000000000000500", obj, btencode);

            return cmd;
        } else if (trcd.equals("303284")) {
            cmd = getCmd("300000000000000500", obj, btencode);

            return cmd;
        } else if (trcd.equals("303285")) {
            cmd = getCmd("600000000000000500", obj, btencode);

            return cmd;
        } else if (trcd.equals("303286")) {
            cmd = getCmd("550000000000000500", obj, btencode);

            return cmd;
        } else if (trcd.equals("303287")) {
            cmd = getCmd("660000000000000500", obj, btencode);

            return cmd;
        } else if (trcd.equals("303290"))
        {
            // 303290 resends the request's own st_lev, 303291 to 303293 force levels 03, 02 and
            // 01, all with save_flag 12.
            obj.set("save_flag", "12");
            obj.set("st_lev", dev.get("lloc.st_lev"));
            cmd = getCmd("", obj, btencode);

            lsrecv = "235001000000000005000024";
            return cmd;
        } else if (trcd.equals("303291")) {
            obj.set("save_flag", "12");
            obj.set("st_lev", "03");
            cmd = getCmd("", obj, btencode);

            lsrecv = "235001000000000005000024";
            return cmd;
        } else if (trcd.equals("303292")) {
            obj.set("save_flag", "12");
            obj.set("st_lev", "02");
            cmd = getCmd("", obj, btencode);

            return cmd;
        } else if (trcd.equals("303293")) {
            obj.set("save_flag", "12");
            obj.set("st_lev", "01");
            cmd = getCmd("", obj, btencode);

            return cmd;
        } else if (trcd.equals("303294"))
        {
            // These four codes frame the one-byte payload "60" as "23606024" (checksum 0x60),
            // shorter than the 24-char format; node is only read when the payload is empty.
            cmd = getCmd("60", node, btencode);

            return cmd;
        } else if (trcd.equals("303295"))
        {
            cmd = getCmd("60", node, btencode);

            return cmd;
        } else if (trcd.equals("303296"))
        {
            cmd = getCmd("60", node, btencode);

            return cmd;
        } else if (trcd.equals("303297"))
        {
            cmd = getCmd("60", node, btencode);

            return cmd;
        }

        // Unmatched codes fall through to here with "".
        return cmd;
    }
}
