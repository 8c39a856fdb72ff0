/*
 * Builds and parses hex-text frames for a Bluetooth device link and tracks one pending command at
 * a time. sendCmd maps a request code to a payload and wraps it in an A5 frame with a rolling
 * sequence byte, a length byte and a checksum, then sends it. onRecvice gathers incoming hex,
 * splits it into complete frames and passes each to onMessage. onMessage turns status frames into
 * a field tree for the app and completes the pending request, while runThread drops a request
 * whose deadline has passed. btmode, lscmd and gsSequence are static, so every instance shares
 * them.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFAN1 extends IBleCmd {
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    private Timer _timer;
    private long _stimer;
    CmdRequest _req;
    /**
     * Hex text received but not yet consumed as a frame; onRecvice appends to it and getResponse
     * removes one frame from the front.
     */
    String  buf;
    /**
     * Expected length, in hex characters, of the frame at the head of buf, or 0 when not yet read;
     * getResponse resets it after consuming a frame.
     */
    int     mlen = 0;
    String  _paswd = null;
    private int _validseq = 0;
    /**
     * _stime is when the current command was sent and _thtime is five seconds later, the deadline
     * runThread uses to drop the pending request.
     */
    long    _stime, _thtime;

    // 连接模式
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    static public boolean btencode = true;
    /**
     * Last frame built by getCmd, kept so it can be sent again.
     */
    static String lscmd = "";
    static int btmode = MODE_UNKNOWN;
    /**
     * Rolling frame sequence byte shared by all instances; getCmd raises it before each frame and
     * wraps from 255 back to 0.
     */
    static int gsSequence = 0;

    /**
     * Cuts exactly mlen characters off the front of buf and parses them; while buf is still
     * shorter, nothing is consumed and false is returned.
     */
    public boolean getResponse(BtMsg bm) {
        if (buf.length() >= mlen) {
            String ms = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(ms, bm);
        }

        return false;
    }

    public boolean chkRsp(String pack) {
        return true;
    }

    /**
     * Splits a frame by position: characters 2-4 are the sequence byte, 6-8 the command byte used
     * as both type and trcd, and 8 up to the last two characters (the checksum) become msg. On a
     * frame of 6 to 8 characters, substring throws before trcd is set; the exception is printed
     * and true is still returned, and onMessage then drops the frame.
     */
    public boolean parseMsg(String vi, BtMsg mc) {
        if (vi.length() < 6)
            return false;
        if (chkRsp(vi)) {
            try {
                mc.pack = vi;
                mc.type = vi.substring(6, 8);
                mc.trsq = vi.substring(2, 4);
                mc.msg = vi.substring(8, vi.length()-2);
                mc.trcd = mc.type;
            } catch (StringIndexOutOfBoundsException npe) {
                npe.printStackTrace();
            } catch (NumberFormatException npe) {
                npe.printStackTrace();
            }
            return true;
        }

        return false;
    }

    public synchronized void clear() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    public void checkThread() {
        runThread();
    }

    private void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();

        BluetoothControl.isConnected();

        try {
            // The five-second deadline from sendCmd comes first; once it passes, the request is
            // dropped and the method returns at once.
            if (_req != null && _stimer > _thtime) {
                UtilsDialog.hideWaiting();
                _req = null;
                return;
            }

            // A request is also dropped once the current time in milliseconds passes its own
            // _expire value minus 3.
            if (_req != null && _stimer > _req._expire-3) {
                UtilsDialog.hideWaiting();
                _req = null;
            }
        } catch (Exception ex) {
            UtilsDialog.hideWaiting();
            ex.printStackTrace();
        }

    }

    public void sendCmd(CmdRequest r) {
        // Expires any stale pending request before this one replaces it.
        checkThread();

        // Commands are refused unless the link is in MODE_VALID and still connected; the caller's
        // handler _hb gets return code EC0175 and any pending request is discarded.
        if (btmode != MODE_VALID || BluetoothControl.isConnected() == false) {
            if (r._hb != null) {
                TreeNode resp = new TreeNode();
                resp.clear();
                UtilsField.setRetCode(resp, "EC0175");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = resp.toJson();
                r._hb.sendMessage(msg);
            }
            _req = null;
            return;
        }

        // One sender at a time updates _req, the deadline and lscmd.
        _cmdlock.lock();
        _stime = System.currentTimeMillis();
        _thtime = _stime + 5 * 1000;
        _req = r;
        _req._seq = "";
        String pakc = getCmd(r._trcd, r._keys);
        // An empty frame means getCmd has no mapping for the code; EC0179 goes back to the
        // request's slot, except for 303330, which is dropped without a reply.
        if (pakc.isEmpty()) {
            if (r._trcd.equals("303330") == false) {
                TreeNode resp = new TreeNode();
                UtilsField.setRetCode(resp, "EC0179");
                CmdHelper.sendMessage(r._slot, 0, resp);
            }
            _req = null;
            _cmdlock.unlock();
            return;
        }

        // A result of "-" is not sent, but the request stays pending until a reply arrives or its
        // deadline passes.
        if (pakc.equals("-") == false) {
            lscmd = pakc;
            BluetoothControl.sendCfg(pakc);
        }
        _cmdlock.unlock();
    }

    public synchronized void sendValid() {
    }

    /**
     * Connecting sets MODE_VALID directly; disconnecting resets to MODE_UNKNOWN and cancels the
     * timer. Either way the app's Bluetooth state is refreshed.
     */
    public void setConnect(boolean b) {
        if (b == false) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            btmode = MODE_VALID;
            UtilsField.updateBtSt();
        }
    }

    /**
     * Frame length in hex characters is the length byte times 2 plus 8 for A5, sequence, length
     * and checksum; a length byte of 04 gives mlen 16. It always returns false, and frames are
     * handled through onMessage.
     */
    public boolean onRecvice(String inmsg) {
        buf = buf + inmsg;
        while (buf.length() >= 6) {
            // A known length with A5 still at the head means a frame is only partly received, so
            // it waits for the rest.
            if (mlen > 0 && "A5".equals(buf.substring(0, 2))) {
                if (buf.length() < mlen)
                    return false;
            } else {
                // Otherwise it drops one byte (two hex characters) at a time until A5 leads,
                // resynchronising after noise.
                while (buf.length() >= 4) {
                    if ("A5".equals(buf.substring(0, 2)))
                        break;
                    buf = buf.substring(2);
                }

                // 长度字节位于第 4~6 个字符
                if (buf.length() >= 6)
                    mlen = Integer.parseInt(buf.substring(4, 6), 16) * 2 + 8;
            }

            if (mlen <= 0) continue;

            if (buf.length() < mlen)
                return false;

            // onMessage consumes exactly mlen characters and resets mlen, so the loop goes on to
            // any further frame already in buf.
            onMessage();
        }

        return false;
    }

    public void parserStatus(BtMsg bm) {
        TreeNode node = UtilsField.curdev();
        TreeNode resp = new TreeNode();
        char[] mv = Hex.hex2char(bm.msg);

        // The status payload needs at least four bytes; a fifth byte is optional.
        if (node == null || bm.msg.length() < 8)
            return;

        resp.copy(node.node("lloc"));
        try {
            resp.set("fs", (mv[0] & 0x01) == 0 ? "0" : "1");
            // The lowest set bit among 0x02 to 0x10 wins, so 0x0C gives st_lev "3" even though
            // 0x08 is also set.
            if ((mv[0] & 0x02) > 0) {
                resp.set("st_lev", "4");
            } else if ((mv[0] & 0x04) > 0) {
                resp.set("st_lev", "3");
            } else if ((mv[0] & 0x08) > 0) {
                resp.set("st_lev", "2");
            } else if ((mv[0] & 0x10) > 0) {
                resp.set("st_lev", "1");
            } else {
                resp.set("st_lev", "0");
            }
            resp.set("flz", (mv[0] & 0x20) == 0 ? "0" : "1");
            // auto is two characters, bit 0x40 then bit 0x80, so 0x40 alone gives "10".
            resp.set("auto", ((mv[0] & 0x40) == 0 ? "0" : "1") + ((mv[0] & 0x80) == 0 ? "0" : "1"));

            if ((mv[1] & 0x01) > 0) {
                resp.set("st_lef", "4");
            } else if ((mv[1] & 0x02) > 0) {
                resp.set("st_lef", "3");
            } else if ((mv[1] & 0x04) > 0) {
                resp.set("st_lef", "2");
            } else if ((mv[1] & 0x08) > 0) {
                resp.set("st_lef", "1");
            } else {
                resp.set("st_lef", "0");
            }
            resp.set("st_elec", (mv[1] & 0x20) == 0 ? "0" : "1");
            // summer is inverted: a clear 0x40 bit reports "1".
            resp.set("summer", (mv[1] & 0x40) == 0 ? "1" : "0");

            // Bytes 2 and 3 are written as the characters they decode to, via %c, not as decimal
            // numbers.
            resp.set("opt_idle", String.format("%c", mv[2]));
            resp.set("opt_work", String.format("%c", mv[3]));
            if(bm.msg.length()>=10){
                resp.set("ctrl_bg",bm.msg.substring(8,10));
            }else {
                resp.set("ctrl_bg","00");
            }
            resp.set("tid", UtilsField.tid());

            UtilsField.parseVstStatus(resp);
            SendTcpStatus.onStatusBt(resp);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }

    public void onMessage() {
        BtMsg bm = new BtMsg();
        TreeNode vi = new TreeNode();
        // The pending request is captured before parsing, so the reply completes the request that
        // was pending when the frame arrived.
        CmdRequest req = _req;

        if (getResponse(bm) == false || bm.trcd == null)
            return;

        if (bm.type == null) {
            return;
        }

        if (bm.type.equals("60")) {
            parserStatus(bm);
        } else if (bm.type.equals("70") && bm.msg.length()>=4) {
            // A type 70 reply starting FFFF makes the last built frame go out again.
            if(bm.msg.substring(0,4).equals("FFFF")){
                BluetoothControl.sendCfg(lscmd);
            }
        }

        // Any parsed frame, including a status frame, completes the pending request with code
        // 000000; the reply is not matched to it by sequence or type.
        if (req == null)
            return;

        if (req._hbs != null)
            req._hbs.sendEmptyMessage(0);
        req._bleparm = "suc";
        vi.clear();
        UtilsField.setRetCode(vi, "000000");
        CmdHelper.sendMessage(req._slot, 0, vi);
        MediaUtil.onCommand(req._trcd);
        _req = null;
        UtilsDialog.hideWaiting();

        return;
    }

    // 帧格式: A5 序号 长度 命令+参数 [空闲时间 工作时间] 校验和
    public String getCmd(String cmd, String cfg, boolean bencode) {
        if (++gsSequence > 255)
            gsSequence = 0;

        TreeNode vi = UtilsField.curdev();
        int opt_idle = 180;
        int opt_work = 20;

        String bp = "";
        // A three-byte cfg, such as 10 followed by idle and work from code 303221, already carries
        // its option bytes, so none are appended.
        if (6 == cfg.length()) {
            // The length byte counts the bytes of cmd plus cfg here, plus the two option bytes
            // below.
            bp = String.format("A5%02X%02X%s", gsSequence, (cmd + cfg).length() / 2, cmd + cfg);
        } else {
            if (vi != null) {
                opt_idle = vi.getInt("lloc.opt_idle");
                opt_work = vi.getInt("lloc.opt_work");
            }

            if (opt_idle < 1) opt_idle = 1;
            if (opt_work < 1) opt_work = 1;
            // Other payloads get the device's stored idle and work times appended, defaulting to
            // 180 and 20 with no device and raised to at least 1. With sequence 01, cmd 60 and cfg
            // 08 and no device, this builds A501046008B414.
            bp = String.format("A5%02X%02X%s%02X%02X", gsSequence, (cmd + cfg).length() / 2 + 2, cmd + cfg, opt_idle, opt_work);
        }

        // The checksum is the sum of every decoded byte after the leading A5, mod 256:
        // 01+04+60+08+B4+14 is 309, giving 35, so the frame is A501046008B41435.
        char[] mv = Hex.hex2char(bp);
        int sum = 0;
        for (int it = 1; it < mv.length; it++)
            sum += mv[it];

        lscmd = String.format("%s%02X", bp, sum % 256);

        return lscmd;
    }

    //设备时间校对命令
    public String cmdTimer() {
        return getCmd("34", "", btencode);
    }

    public String cmdValid() {
        return getCmd("33", _paswd, btencode);
    }

    //设置蓝牙信标发送
    public String cmdBeacon(String strfmt) {
        return getCmd("39", strfmt, btencode);
    }

    public String cmdLock(String strfmt) {
        return getCmd("12", strfmt, btencode);
    }

    public String cmdUnLock(String strfmt) {
        return getCmd("12", strfmt, btencode);
    }

    public String cmdTrunkOpen() {
        return getCmd("12", "08000000", btencode);
    }

    public String cmdTrunkClose() {
        return getCmd("12", "00080000", btencode);
    }

    public String cmdStart(String strfmt) {
        // Appends a stop-delay byte from the device's stopdelay field; 1E (30) is used when there
        // is no device or the value formats as 00.
        TreeNode vi = UtilsField.curdev();
        String tsp = "1E";
        if (vi != null) {
            vi.get("stopdelay");
            tsp = String.format("%02X", vi.getInt("stopdelay"));
        }
        if(tsp.equals("00")){
            tsp="1E";
        }
        return getCmd("12", strfmt+tsp, btencode);
    }

    public String cmdStop(String strfmt) {
        return getCmd("12", strfmt, btencode);
    }

    public String cmdPainc() {
        return getCmd("12", "00000100", btencode);
    }

    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    /**
     * True in any mode but MODE_UNKNOWN, while isValid needs MODE_VALID.
     */
    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    public String getValid() {
        return cmdValid();
    }

    /**
     * Maps a request code to a one-byte subcommand under command 60. 303221 instead sends 10
     * followed by the idle and work times from sub. Unknown codes return an empty string, which
     * sendCmd reports as EC0179.
     */
    public String getCmd(String sunit, TreeNode sub) {
        UtilsField.curdev();

        if (sunit.equals("303212"))
            return getCmd("60", "08", btencode);
        else if (sunit.equals("303213"))
            return getCmd("60", "09", btencode);
        else if (sunit.equals("303216"))
            return getCmd("60", "02", btencode);
        else if (sunit.equals("303217"))
            return getCmd("60", "03", btencode);
        else if (sunit.equals("303218"))
            return getCmd("60", "0E", btencode);
        else if (sunit.equals("303219"))
            return getCmd("60", "0B", btencode);
        else if (sunit.equals("303220"))
            return getCmd("60", "0A", btencode);
        else if (sunit.equals("303221"))
            return getCmd("60", String.format("10%02X%02X", sub.getInt("opt_idle"), sub.getInt("opt_work")), btencode);
        else if (sunit.equals("303222"))
            return getCmd("60", "12", btencode);
        else if (sunit.equals("303223"))
            return getCmd("60", "11", btencode);
        else if (sunit.equals("303291"))
            return getCmd("60", "07", btencode);
        else if (sunit.equals("303292"))
            return getCmd("60", "06", btencode);
        else if (sunit.equals("303293"))
            return getCmd("60", "05", btencode);
        else if (sunit.equals("303294"))
            return getCmd("60", "04", btencode);
        else if (sunit.equals("303295"))
            return getCmd("60", "0C", btencode);
        else if (sunit.equals("303296"))
            return getCmd("60", "0D", btencode);
        else if (sunit.equals("303297"))
            return getCmd("60", "0F", btencode);
        else
            return "";
    }

    public int bleUnLock() {
        return 0;
    }

    public int bleLock() {
        return 0;
    }

    public int bleShake() {
        return 0;
    }

    public void initFrimUpdate(OnBleMsg onBleMsg, int i) {
    }

    public void sendFirmInfo(String s) {
    }

    public void sendFirmUpdate(String s) {
    }

    public void sendFirm(String s) {
    }

    public void sendFirmCheck(String s) {
    }
}
