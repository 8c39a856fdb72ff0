/*
 * Turns app transaction codes into framed, checksummed and usually encrypted hex commands for a
 * Bluetooth vehicle module, and turns the module's byte stream back into replies for the pending
 * request. getCmd and getCmd2 build every frame, choosing the key and header byte from the shared
 * static btmode and btfmode. onRecvice reassembles frames in buf, getResponse and parseMsg cut and
 * decrypt one frame, and onMessage dispatches it. The key handshake runs GET_RAND, then SET_RAND,
 * then VALID: setConnect starts it, sendValid sends each step, replies 6701 and 6702 advance it,
 * and sendCmd sends nothing until it ends. A periodic runThread call retries the handshake, times
 * out the single pending _req and steps the firmware upgrade state machine in checkFirm.
 */
package com.mivenex.ble;

import android.os.Message;
import android.util.Log;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * The handshake state btmode, the session random btrand, the firmware random btfirm and the
 * sequence counter are static, so every instance of this class shares them and sees one
 * connection's handshake.
 */
public class BleCY02 extends IBleCmd {
    /**
     * 蓝牙尝试验证和未连接
     */
    static int btmode = 0;

    /**
     * 未连接
     */
    static final int MODE_UNKNOWN = 0;
    /**
     * 获取随机数
     */
    static final int MODE_GET_RAND = 1;
    /**
     * 设置随机数
     */
    static final int MODE_SET_RAND = 2;
    /**
     * 验证成功，可以控车
     */
    static final int MODE_VALID = 3;
    /**
     * 随机码
     */
    static String btrand = "";
    /**
     * 加密后的随机码
     */
    static String enbtrand = "";
    /**
     * 固件随机码
     */
    static String btfirm = "";
    /**
     * 加密后的固件随机码
     */
    static String enbtfirm = "";

    /**
     * Passed as the encode flag to every getCmd and getCmd2 call here, and also read by parseMsg.
     * While it is true, each frame is padded and encrypted. When it is false, frames go out in
     * plain form with header byte 01 and parseMsg skips decryption.
     */
    static public boolean btencode = true;

    /**
     * 固件升级状态
     */
    static int btfmode = 11;

    static int gsi;

    /**
     * 发送序号
     */
    static int gsSequence;

    /**
     * Firmware upgrade states kept in btfmode. The value 11 means no upgrade is in progress and is
     * compared as a literal elsewhere. Values above 14, from FIRM_PACKET_SET on, make getCmd
     * encrypt with the firmware random btfirm and use header byte 20 instead of the session key.
     */
    static final int FIRM_UNKNOWN = 11;

    static final int FIRM_GET_VER = 12;

    static final int FIRM_GET_RAND = 13;

    static final int FIRM_SET_RAND = 14;

    static final int FIRM_PACKET_SET = 15;

    static final int FIRM_PACKET_GET = 16;

    static final int FIRM_PACKET_FIN = 17;

    static final int FIRM_FIRM_CHECK = 18;

    static final int FIRM_FIRM_RESULT = 19;

    /**
     * 加密数据填充
     */
    final String gsFill = "00000000000000000000000000000000";

    /**
     * The one outstanding request. sendCmd overwrites it, and the reply handlers and the timeout
     * in runThread clear it once they have answered its slot.
     */
    CmdRequest _req;
    /**
     * 发送时间
     */
    long _stime;
    /**
     * 线程检查时间
     */
    private long _stimer;
    /**
     * 超时时间
     */
    long _thtime;

    private Timer _timer;

    /**
     * clear holds this lock while it checks and cancels _timer, so those steps happen as one when
     * several threads call it.
     */
    private Lock _lock = new ReentrantLock();

    /**
     * Receives firmware upgrade progress. checkFirm sends prompts with trcd 3401, 3601, 3701 or
     * 3721, or the failure code 0000, and onFirmRsp forwards the parsed firmware replies.
     */
    public IBleCmd.OnBleMsg _call;

    /**
     * Tick counter for runThread. It only advances while the handshake is unfinished, and it paces
     * handshake retries to every fourth tick.
     */
    private int _validseq = 0;

    /**
     * Maps a six-character transaction code to the hex string to send. Most codes become framed
     * commands through getCmd or getCmd2. Codes 303457, 303461 and 303463 instead send plain text
     * converted to hex with no FF55 frame, and their replies are recognised separately in
     * onRecvice and parseMsg. Unknown codes yield an empty string. Fields from body are written
     * with %02X, so a value above 255 takes three digits and shifts every later field in the
     * frame.
     */
    @Override
    public String getCmd(String trcd, TreeNode body) {
        String ret = "";

        if (trcd.equals("303130")) {                    //后备箱打开
            ret = cmdTrunkOpen();
        } else if (trcd.equals("303131")) {             //后备箱关闭
            ret = cmdTrunkClose();
        } else if (trcd.equals("303125")) {             //开启静音模式
            ret = cmdStart("02");
        } else if (trcd.equals("303126")) {             //开启自然通风模式
            ret = cmdStart("14");
        } else if (trcd.equals("303127")) {             //开启智能通风模式
            ret = cmdStart("15");
        } else if (trcd.equals("303120")) {             //开启制冷模式
            ret = cmdStart("01");
        } else if (trcd.equals("303121")) {             //开启除湿模式
            ret = cmdStart("12");
        } else if (trcd.equals("303122")) {             //开启制热模式
            ret = cmdStart("13");
        } else if (trcd.equals("303123")) {             //开启电加热模式
            ret = cmdStart("18");
        } else if (trcd.equals("303101")) {             //一键启动
            ret = cmdPainc();
        } else if (trcd.equals("303106")) {             //透明模式
            // The 2F commands carry type 2F, an action id and optional parameter bytes. Here id 22
            // with one data byte selects between two modes, 01 and 00.
            ret = getCmd("2F", "22", "01", btencode);
        } else if (trcd.equals("303107")) {             //正常模式
            ret = getCmd("2F", "22", "00", btencode);
        } else if (trcd.equals("303108")) {             //空调待机
            ret = getCmd("2F", "21", "0000", btencode);
        } else if (trcd.equals("303110")) {             //开启送风模式
            ret = cmdStart("03");
        } else if (trcd.equals("303111")) {             //发动机上电
            ret = cmdLock("10");
        } else if (trcd.equals("303115")) {             //开启智能模式
            ret = cmdStart("04");
        } else if (trcd.equals("303116")) {             //电源关闭模式
            ret = cmdUnLock("11");
        } else if (trcd.equals("303104")) {             //发动机熄火
            ret = cmdUnLock("21");
        } else if (trcd.equals("303105")) {             //行李箱开启
            ret = cmdUnLock("22");
        } else if (trcd.equals("303112")) {             //已落锁提示
            ret = cmdUnLock("03");
        } else if (trcd.equals("303117")) {             //车内有人提示
            ret = cmdUnLock("04");
        } else if (trcd.equals("303118")) {             //已落锁门已打开提示
            ret =  cmdUnLock("04");
        } else if (trcd.equals("303113")) {             //静默落锁
            ret = cmdUnLock("03");
        } else if (trcd.equals("303132")) {             //AEB关闭
            ret = cmdCommand("08", "02");
        } else if (trcd.equals("303133")) {             //AEB开启
            ret = cmdCommand("09", "02");
        } else if (trcd.equals("303136")) {             //雨刮手动档
            ret = cmdCommand("20", "01");
        } else if (trcd.equals("303137")) {             //雨刮自动档
            ret = cmdCommand("20", "02");
        } else if (trcd.equals("303143")) {             //取消防盗
            ret = cmdUnLock("0E");
        } else if (trcd.equals("303144")) {             //防盗布防
            ret = cmdUnLock("0F");
        } else if (trcd.equals("303457")) {             //校验蓝牙钥匙密码
            // Only the first eight characters of the stored Bluetooth key are sent. If the key has
            // eight characters or fewer, nothing is built and ret stays empty.
            String pwd = UtilsField.btkey(null);
            if(pwd.length() > 8) {
                ret = String.format("CHKPWD,%s", pwd.substring(0, 8));
                ret = Hex.bytesToHex(ret.getBytes());
            }
        } else if (trcd.equals("303461")) {             //设置获取蓝牙(PKE/PKG)的功能
            // An operator of 1 writes the three PKE settings as comma-separated decimals, and any
            // other value asks for them. onRecvice parses the reply text and fills btpke,
            // rssi_unlock and rssi_lock in the same order. Example: btpke 1, rssi_unlock 70 and
            // rssi_lock 90 give the text PKESET,1,70,90 before hex conversion.
            if (body.get("operator").equals("1")) {
                ret = String.format("PKESET,%d,%d,%d",
                        body.getInt("btpke"), body.getInt("rssi_unlock"),
                        body.getInt("rssi_lock"));
                ret = Hex.bytesToHex(ret.getBytes());
                LogManager.i("send", ret);
            } else {
                ret = "PKEGET";
                ret = Hex.bytesToHex(ret.getBytes());
                LogManager.i("send", ret);
            }
        } else if (trcd.equals("303463")) {            //查询接收信号强度
            ret = "CHKRSSI";
            ret = Hex.bytesToHex(ret.getBytes());
        } else if (trcd.equals("303167")) {            //喇叭开启
            ret = getCmd("2F", "28", "00", btencode);
        } else if (trcd.equals("303168")) {            //喇叭关闭
            ret = getCmd("2F", "29", "00", btencode);
        } else if (trcd.equals("303169")) {            //查询和设置定时关机时间
            // Setting sends type 2E, id 11, with the time as one byte (45 becomes 2D). Querying
            // sends type 22, id 1E, and onMessage turns its 621E reply back into body.time.
            if (body.get("operator").equals("1")) {
                ret =  getCmd("2E", "11",
                        String.format("%02X", body.getInt("time")), btencode);
            } else {
                ret =  getCmd("22", "1E","", btencode);
            }
        } else if (trcd.equals("303180")) {            //防盗状态查询和设置
            if(body.get("operator").equals("0")){
                ret =  getCmd("2F", "24", "00", btencode);
            }else{
                ret =  getCmd("2F", "23", "00", btencode);
            }
        } else if (trcd.equals("303181")) {            //查询发动机转速
            // The operator is sent here as a number in one hex byte, so operator 3 becomes data
            // 03.
            ret =  getCmd("2F", "2B",
                    String.format("%02X",body.getInt("operator")), btencode);
        } else if (trcd.equals("303182")) {            //查询发动机水温
            ret =  getCmd("2F", "2C",
                    String.format("%02X",body.getInt("operator")), btencode);
        } else if (trcd.equals("303183")) {            //查询和设置后镜加热
            ret =  getCmd("2F", "2D",
                    String.format("%02X",body.getInt("operator")), btencode);
        } else if (trcd.equals("303186")) {            //制冷
            // Several climate codes share command 21 with two bytes: temperature, then fan level.
            // lf_temp 24 and fanlevel 3 give data 1803.
            ret =  cmdCommand("21",
                    String.format("%02X%02X", body.getInt("lf_temp"),
                    body.getInt("fanlevel")));
        } else if (trcd.equals("303189")) {            //制热
            if (body.get("operator").equals("1")) {
                ret =  getCmd("2F", "23", "00", btencode);
            } else {
                ret =  getCmd("2F", "24", "00", btencode);
            }
        } else if (trcd.equals("30318C")) {            //送风模式
            ret =  cmdCommand("21",
                    String.format("%02X%02X",body.getInt("lf_temp"),
                    body.getInt("fanlevel")));
        } else if (trcd.equals("303184")) {            //设定电暖
            ret =  cmdCommand("21",
                    String.format("%02X%02X",body.getInt("lf_temp"),
                            body.getInt("fanlevel")));
        } else if (trcd.equals("30318A")) {            //空气循环
            ret =  cmdCommand("21",
                    String.format("%02X%02X",body.getInt("lf_temp"),
                    body.getInt("fanlevel")));
        } else if (trcd.equals("303187")) {            //外循环
            ret =  cmdCommand("25", "01");
        } else if (trcd.equals("303188")) {            //内循环
            ret =  cmdCommand("25", "00");
        } else if (trcd.equals("303400")) {            //获取当前车辆位置
            // getCmd2 differs from getCmd only in the outer header byte used once the key is
            // valid, here 32. The 2E/22 pairs below are set and query forms, and parserStatus15,
            // 16 and 19 decode their 62 replies.
            ret =  getCmd2("2E", "09", "", "32", btencode);
        } else if (trcd.equals("303402")) {            //获取固件版本
            ret =  getCmd("22", "05", "", btencode);
        } else if (trcd.equals("303425")) {            //查询\设置空调相关信息
            if (body.get("operator").equals("1")) {
                // Twelve one-byte values in a fixed order. parserStatus16 reads the reply back in
                // this same order, so the two must change together.
                ret =  String.format("%02X%02X%02X%02X",
                        body.getInt("stime"),
                        body.getInt("rstime1"),
                        body.getInt("rstime2"),
                        body.getInt("rstime3")) +
                        String.format("%02X%02X%02X%02X",
                                body.getInt("wndup"),
                                body.getInt("wnddown"),
                                body.getInt("door"),
                                body.getInt("trunk"));
                ret =  getCmd2("2E", "06", ret +
                        String.format("%02X%02X%02X%02X",
                        body.getInt("lock"),
                        body.getInt("unlock"),
                        body.getInt("hand"),
                        body.getInt("horn")), "32", btencode);
            } else {
                ret =  getCmd2("22", "16", "", "32", btencode);
            }
        } else if (trcd.equals("303426")) {            //查询/设置静默行车参数设置
            if (body.get("operator").equals("1")) {
                // The flags are concatenated as given, not formatted, so each must already be a
                // two-digit hex string for the byte layout to hold. parserStatus15 returns them in
                // the same raw form.
                ret = body.get("flag1") +
                        body.get("flag2") +
                        body.get("flag3") +
                        body.get("flag4");
                ret =  getCmd2("2E", "05",ret +
                        String.format("%02X%02X%02X%02X%02X",
                        body.getInt("stop1"),
                        body.getInt("stop2"),
                        body.getInt("stop3"),
                        body.getInt("wnducent"),
                        body.getInt("oilon")), "32", btencode);
            } else {
                ret =  getCmd2("22", "15", "", "32", btencode);
            }
        } else if (trcd.equals("303420")) {            //查询/设置车灯控制
            if (body.get("operator").equals("1")) {
                ret = body.get("flag1") +
                        body.get("flag2") +
                        body.get("flag3") +
                        body.get("flag4");
                // parserStatus19 returns the reply as flag1 and flag2 of one byte each, plus flag3
                // spanning five bytes.
                ret =  getCmd2("2E", "0A", ret, "32", btencode);
            } else {
                ret =  getCmd2("22", "19","", "32", btencode);
            }
        } else {
            ret = "";
        }

        return ret;
    }

    /**
     * cmdLock, cmdUnLock, cmdStop, cmdPainc and the trunk commands all build the same 2F frame
     * with no data. Only the id chosen by the caller differs.
     */
    public String cmdLock(String v) {
        return getCmd("2F", v, "", btencode);
    }

    public String cmdUnLock(String v) {
        return getCmd("2F", v, "", btencode);
    }

    public String cmdTrunkOpen() {
        return getCmd("2F", "05", "", btencode);
    }

    public String cmdTrunkClose() {
        return getCmd("2F", "06", "", btencode);
    }

    public String cmdCommand(String c, String v) {
        return getCmd("2F", c, v, btencode);
    }

    /**
     * Builds a climate start command: the mode id, then an auto-off time byte, then one more byte
     * when config 303410 parses. Example: 303413 = "45" and 303410 = "3" give data 2D03. With no
     * current device, tmp keeps 1E, so the data is 1E03.
     */
    public String cmdStart(String mode) {
        TreeNode curdev = UtilsField.curdev();
        // 1E is 30 in hex, the default delay that the comment below gives in minutes.
        String time = "1E";
        String tmp = "1E";
        //空调开启自动延迟关闭时间，默认为30分钟
        if(curdev != null) {
            try {
                // If reading the config throws, the command goes out at once with only the default
                // 1E and without the 303410 byte.
                tmp = DataHelper.getcfg("config.devcfg.303413");
            } catch (Exception e) {
                return getCmd("2F", mode, time, btencode);
            }
            try {
                // A value that is not a decimal integer is sent unconverted, again without the
                // 303410 byte.
                tmp = String.format("%02X", Integer.parseInt(tmp));
            } catch (Exception e) {
                // 配置值无法解析时原样发送
                return getCmd("2F", mode, tmp, btencode);
            }
        }

        // A configured zero falls back to the default 1E, so a 00 delay is never sent.
        if (!tmp.equals("00")) {
            time = tmp;
        }
        try {
            // A failure here is ignored, and the command then carries only the time byte.
            time += String.format("%02X",  Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
        } catch (Exception e) {
        }

        return getCmd("2F", mode, time, btencode);
    }

    public String cmdStop(String v) {
        return getCmd("2F", v, "", btencode);
    }

    public String cmdPainc() {
        return getCmd("2F", "07", "", btencode);
    }

    /**
     * 获取密钥随机串
     *
     * @return
     */
    public String cmdGetBtRand() {
        // Step one of the key handshake (2701). Its 6701 reply carries the module's random, which
        // onMessage reads. The data 0110 is also the prefix of the step-two payload.
        return getCmd("27", "01", "0110", btencode);
    }

    /**
     * 发送密钥随机串
     *
     * @return
     */
    public String cmdSetBtRand() {
        // Step two (2702) sends enbtrand, the module random that onMessage encrypts when 6701
        // arrives. Calling this before then sends an empty random.
        return getCmd("27", "02", "0110" + enbtrand, btencode);
    }

    /**
     * 获取固件随机串
     *
     * @return
     */
    public String cmdGetFireRand() {
        // Firmware-upgrade counterpart of cmdGetBtRand. It sends the frame itself and does not
        // update s_time.
        String cmd = getCmd("27", "03", "0110", btencode);
        BluetoothControl.sendCfg(cmd);
        return cmd;
    }

    /**
     * 发送固件随机串
     */
    public String cmdSetFirmRand() {
        // Sends enbtfirm, which onFirmRsp sets from the 6703 reply. Like cmdGetFireRand, it leaves
        // s_time unchanged.
        String cmd = getCmd("27", "04","0110" + enbtfirm, btencode);
        BluetoothControl.sendCfg(cmd);
        return cmd;
    }

    @Override
    public boolean isValid() {
        // True only after a 6702 reply with status 01. setConnect resets it.
        return btmode == MODE_VALID;
    }

    @Override
    public String getValid() {
        // Returns a frame without sending it.
        return cmdUnLock("04");
    }

    @Override
    public int bleLock() {
        // These three methods return 0 and take no action in this class.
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
    public synchronized void sendCmd(CmdRequest req) {
        // The frame is built before the mode check, so gsSequence advances even when the command
        // is dropped.
        String cmd = getCmd(req._trcd, req._keys);

        // Before the handshake finishes, the request is dropped without notice. _req keeps
        // whatever it held, and this method gives the caller no reply.
        if (btmode != MODE_VALID) {
            return;
        }

        if (BluetoothControl.isConnected()) {
            _req = req;
            _stime = System.currentTimeMillis();
            // The reply deadline is two seconds after sending. runThread compares it with its tick
            // time and reports EC0174 once it passes.
            _thtime = _stime + 2000;
            ControllerHelper.addLoadingText("lang.tips.loading");
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(cmd);
            ControllerHelper.addLoadingText("lang.tips.response");
        } else {
            // Without a link, the new request is never stored and any earlier pending one is
            // dropped, so runThread reports a timeout for neither.
            _req = null;
        }
    }

    /**
     * 发送认证
     */
    @Override
    public void sendValid() {
        String cmd;
        // UNKNOWN and GET_RAND both request a random, and once VALID nothing is sent. Each call
        // sends one step, and runThread repeats it every fourth tick until the replies move btmode
        // on.
        if (btmode < MODE_SET_RAND) {
            cmd = cmdGetBtRand();
        } else if (btmode == MODE_SET_RAND) {
            cmd = cmdSetBtRand();
        } else {
            return;
        }

        BluetoothControl.sendCfg(cmd);
    }

    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    @Override
    public void setConnect(boolean isConnect) {
        // Losing the link resets the handshake to UNKNOWN, and gaining it starts at GET_RAND.
        // Either way, one tick runs right away, and it sends a handshake step only if that tick
        // lands on a fourth count.
        if (isConnect == false) {
            btmode = MODE_UNKNOWN;
        } else {
            btmode = MODE_GET_RAND;
        }
        checkThread();
    }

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
        return;
    }

    private void runThread() {
        // Stored as the tick time that the timeout checks below use.
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            // Retries also run while VALID if btrand is not 32 hex characters, that is, 16 bytes.
            if (btmode < MODE_VALID || btrand.length() != 32) {
                _validseq++;
                // Example: _validseq values 1, 2 and 3 send nothing, 4 sends a handshake step and
                // 8 sends the next, so retries go out every fourth tick.
                if ((_validseq % 4) == 0) {
                    sendValid();
                }
            }

            // Once authenticated, _validseq stops changing, so this test then gives the same
            // result on every tick.
            if ((_validseq % 2) == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        // A pending request ends either at its two-second reply deadline or shortly before its own
        // _expire, whichever test holds first.
        if (_req != null) {
            // 等待响应超时
            if (_stimer > _thtime) {
                // A request with its own handler gets an empty message 0 instead of the EC0174
                // response.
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

        // The firmware state machine advances once per tick, after the request checks.
        checkFirm();
    }

    /**
     * Undecoded hex received so far. onRecvice appends to it, and getResponse removes each frame
     * from its front.
     */
    String buf;
    /**
     * Length in hex characters of the frame at the front of buf, or 0 when no header has been read
     * yet.
     */
    int mlen = 0;

    /**
     * Appends the new hex chunk and keeps cutting complete frames off buf. It returns true only
     * when a text reply has started but its end marker has not yet arrived. Otherwise it returns
     * false after handling every complete frame.
     */
    @Override
    public synchronized boolean onRecvice(String msg) {
        CmdRequest req = _req;

        // A frame may arrive over several calls, and the partial data stays here until a later
        // call completes it.
        buf += msg;

        while (true) {
            // Six characters or fewer cannot hold a header and length byte, so the loop waits for
            // more data.
            if (buf.length() <= 6) {
                break;
            }

            // The front of buf is resynchronised and a new length read only when no frame length
            // is known yet.
            if (mlen == 0) {
                //直包
                while (buf.length() >= 6 && !buf.substring(0,4).equals("FF55") && !buf.substring(0,6).equals("525353")) {
                    // This prefix marks the PKE text reply. It is handled here, ahead of the byte
                    // skipping below, because it has no FF55 header.
                    if (buf.startsWith("504B45534554")) {
                        // The text ends at the first 23. The part before it is converted back to
                        // text, its first seven characters are dropped and the rest is split on
                        // commas. Fewer than three values still answer the request, only without
                        // the body fields.
                        if (buf.indexOf("23") > 0) {
                            if (req != null) {
                                String s = buf.substring(0, buf.indexOf("23"));
                                s = Hex.hexStringToString(s).substring(7);
                                String[] values = s.split(",");
                                TreeNode resp = new TreeNode();
                                if(values.length >= 3){
                                    resp.set("body.btpke", values[0]);
                                    resp.set("body.rssi_unlock", values[1]);
                                    resp.set("body.rssi_lock", values[2]);
                                }
                                resp.set("req_rsp", "1");
                                UtilsField.setRetCode(resp, "000000");
                                CmdHelper.sendMessage(req._slot, 0, resp);
                                ActionBleSync.addResponse(req._trcd, buf);
                                _req = null;
                            }
                            // Only the first three bytes are removed here. The loop then discards
                            // the rest of the text byte by byte until it finds a header.
                            buf = buf.substring(6);
                            continue;
                        } else if (buf.length() > 30) {
                            buf = buf.substring(6);
                            continue;
                        } else {
                            // Returns with the partial text left in buf so the next chunk can
                            // complete it.
                            return true;
                        }
                    }
                    // Any byte that starts no known header is discarded one byte, two hex
                    // characters, at a time.
                    buf = buf.substring(2);
                }

                //验证直包
                if (buf.length() >= 6) {
                    // The 525353 form is a fixed seven-byte reply of 14 hex characters, and
                    // parseMsg reads a signal strength from it.
                    if (buf.substring(0, 6).equals("525353")) {       //直包
                        mlen = 14;
                    } else {
                        // In FF55 frames, the byte after the header is the length field, and the
                        // whole frame is that value plus 4 bytes: FF55, the checksum and the
                        // trailing 00. Example: FF5513... gives (0x13 + 4) * 2 = 46 characters,
                        // the size getCmd produces for a command with no data.
                        mlen = (Integer.parseInt(buf.substring(4, 6), 16) + 4) * 2;
                    }
                }
            }

            if (mlen > 0) {
                if (buf.length() >= mlen) {
                    // onMessage takes the frame through getResponse, which also resets mlen to 0
                    // so the next pass looks for a new header.
                    onMessage();
                } else {
                    break;
                }
            }
        }

        // Reached once buf holds less than a full frame.
        return false;
    }

    /**
     * Handles one complete frame by parsing it and routing it by reply type and id. Type 62
     * replies with ids 01 and 03 are status pushes and leave _req alone. Ids 05, 15, 16, 19 and 1E
     * answer the pending request, and other replies answer it with an empty body. Handshake
     * replies 6701 and 6702 are processed only while not yet VALID, and firmware replies reach
     * onFirmRsp only while btfmode is not 11.
     */
    public void onMessage() {
        TreeNode s;
        CmdRequest req = _req;
        BtMsg msg = new BtMsg();

        // A frame that fails to parse is dropped, because getResponse has already cut it from buf.
        if (!getResponse(msg)) {
            return;
        }

        if (msg.trcd == null || msg.type == null || msg.id == null) {
            return;
        }

        if (msg.type.equals("62")) {
            if (msg.id.equals("01")) {
                parserStatus(msg);         //获取车辆状态
                return;
            } else if (msg.id.equals("03")) {
                parserStatus03(msg);
                return;
            } else if (msg.id.equals("05") && req != null) {
                s = new TreeNode();
                s.set("body.firmware", Hex.hexStringToString(msg.msg.substring(6)).toString());
                UtilsField.setRetCode(s, "000000");
                Message o = new Message();
                o.what = 0;
                o.arg1 = 0;
                o.obj = req;
                req._rsp = s.toJson();
                req._h.sendMessage(o);
                _req = null;
                return;
            } else if (msg.id.equals("15")) {           //静默行车参数查询
                parserStatus15(msg);
                _req = null;
                UtilsDialog.hideWaiting();
                return;
            } else if (msg.id.equals("16")) {           //空调相关参数设置
                parserStatus16(msg);
                _req = null;
                UtilsDialog.hideWaiting();
                return;
            } else if (msg.id.equals("19")) {           //灯光相关参数查询
                parserStatus19(msg);
                _req = null;
                UtilsDialog.hideWaiting();
                return;
            } else if (msg.id.equals("1E") && req != null) {
                s = new TreeNode();
                s.set("body.time", Integer.parseInt(msg.msg.substring(2, 4), 16));
                UtilsField.setRetCode(s, "000000");
                Message o = new Message();
                o.what = 0;
                o.arg1 = 0;
                o.obj = req;
                req._rsp = s.toJson();
                req._h.sendMessage(o);
                _req = null;
                return;
            }

            // Any other 62 reply completes the pending request with no body.
            if (req != null) {
                CmdHelper.sendMessage(req._slot, 0, null);
                _req = null;
                UtilsDialog.hideWaiting();
            }

            // During an upgrade, the same reply also goes to onFirmRsp. A 6205 version reply
            // reaches this point only when no request is pending, because the branch above takes
            // it when one is.
            if(btfmode != 11){
                onFirmRsp(msg);
                return;
            }
        } else {
            // Replies of type 6E with ids 05 and 06 answer the 2E 05 and 2E 06 settings sent for
            // 303426 and 303425.
            if (msg.type.equals("6E")) {
                if (msg.id.equals("05")) {    //必须是485
                    if (req != null) {
                        CmdHelper.sendMessage(req._slot, 0, null);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                } else if (msg.id.equals("06")) {    //485
                    if (req != null) {
                        CmdHelper.sendMessage(req._slot, 0, null);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
            }

            // Before the key is valid, only the handshake replies among non-62 frames are acted
            // on, apart from the 6E handling above.
            if (btmode != MODE_VALID) {
                if (msg.trcd.equals("6702") && msg.msg.length() >= 2) {    //有效性
                    // A first data byte of 01 means success. A failure drops back to GET_RAND and
                    // starts the handshake again at once.
                    if (msg.msg.substring(0, 2).equals("01")) {
                        btmode = MODE_VALID;
                        UtilsField.updateBtSt();
                        Log.w("BLECY002", "btget key valid success " + msg.pack);
                    } else {
                        btmode = MODE_GET_RAND;
                        sendValid();
                        Log.e("lzhBLECY002", "btget key valid failed " + msg.pack);
                    }
                } else if (msg.trcd.equals("6701") && msg.msg.length() > 3) {     //随机数
                    if (msg.msg.substring(0, 2).equals("01")) {
                        btmode = MODE_SET_RAND;
                        btrand = msg.msg.substring(6);
                        // Throughout this class, the stored key is set just before each bleenc or
                        // decrypt call, and that call uses it.
                        SpUtil.getInstance().setBtKey(UtilsField.btkey());
                        enbtrand = BleHelper.bleenc(btrand);
                        UtilsVar.setBTRand(btrand);
                        sendValid();
                        Log.w("BLECY002", "btget key success [" + msg.pack);
                    } else {
                        Log.e("lzhBLECY002", "btget key failed " + msg.pack);
                    }
                }
            } else {
                // Once valid, any reply not of type 62 completes the pending request with an empty
                // body.
                if (req != null) {
                    CmdHelper.sendMessage(req._slot, 0, null);
                    _req = null;
                }

                if(btfmode != 11){
                    onFirmRsp(msg);
                }
            }
        }
    }

    /**
     * Decodes a vehicle status push (6201) into a copy of the device's lloc node and forwards it.
     * Any exception during decoding drops the update without notice. Substring offsets are in hex
     * characters, two per byte, while pos holds whatever Hex.hex2char returns for the data.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode curdev = UtilsField.curdev();
        TreeNode lloc = new TreeNode();
        int n;
        String s;
        char[] pos = Hex.hex2char(msg.msg);

        // Needs at least 44 hex characters (22 bytes). Shorter frames, and the case with no
        // current device, are ignored.
        if (curdev == null || msg.msg.length() < 44) {
            return;
        }

        lloc.copy(curdev.node("lloc"));

        try {
            String vst = lloc.get("vst");

            // An empty or all-zero previous vst is replaced by a default, so the substrings below
            // always have 16 characters to take from.
            if (vst.isEmpty() || vst.equals("0000000000000000")) {
                vst = "0000001000000000";
            }

            // Example: an element value of 123 gives volt "1230".
            s = ""+pos[6]*10;
            lloc.set("volt", s);

            // Four bytes, big-endian: 0001E240 gives mileage 123456.
            String tmp = msg.msg.substring(12,20);
            n = Integer.parseInt(tmp, 16);
            s = "" + n;
            lloc.set("mileage", s);

            // One byte: 3C gives speed 60.
            tmp = msg.msg.substring(28,30);
            n = Integer.parseInt(tmp, 16);
            s =""+n;
            lloc.set("speed", s);

            if(msg.msg.length() > 64) {
                // The 16-character vst mixes new and kept bytes: frame bytes 0 and 1, frame byte
                // 3, byte 3 of the old vst, frame byte 2, frame byte 20, then the old vst from
                // byte 6 on. The shorter form below has no byte 20 and keeps old bytes 5 to 7
                // instead.
                s = msg.msg.substring(0, 4) +
                        msg.msg.substring(6, 8) +
                        vst.substring(6, 8) +
                        msg.msg.substring(4, 6) +
                        msg.msg.substring(40, 42) +
                        vst.substring(12);
                lloc.set("vst", s);
                s = String.format(Locale.getDefault(),"%d", (int)pos[21]);
                lloc.set("power", s);
                s = msg.msg.substring(50,64);
                Log.e("lzhbt aircond", s+"0000000000000000");
                // Frame bytes 25 to 31 are padded with eight zero bytes to 15 bytes, then Base64
                // encoded.
                s = Base64Encoder.encode(Hex.hexToBytes(s+"0000000000000000"));
                lloc.set("aircond", s);
            }else{
                s = msg.msg.substring(0, 4) +
                        msg.msg.substring(6, 8) +
                        vst.substring(6, 8) +
                        msg.msg.substring(4, 6) +
                        vst.substring(10);
                lloc.set("vst", s);
            }

            // parseVstStatus runs on the updated copy before it is passed on.
            UtilsField.parseVstStatus(lloc);
            SendTcpStatus.onStatusBt(lloc);
        } catch (Exception e) {
        }
    }

    /**
     * Decodes the 6203 push the same way as parserStatus, except that vst always takes the short
     * form without frame byte 20 and power is not set.
     */
    public void parserStatus03(BtMsg msg) {
        TreeNode curdev = UtilsField.curdev();
        TreeNode lloc = new TreeNode();
        String s;
        char[] pos = Hex.hex2char(msg.msg);

        if (curdev == null || msg.msg.length() < 44) {
            return;
        }

        lloc.copy(curdev.node("lloc"));

        try {
            String vst = lloc.get("vst");

            if (vst.isEmpty() || vst.equals("0000000000000000")) {
                vst = "0000001000000000";
            }

            s = msg.msg.substring(0,4) +
                    msg.msg.substring(6,8) +
                    vst.substring(6,8) +
                    msg.msg.substring(4,6) +
                    vst.substring(10);
            lloc.set("vst", s);

            s = "" + pos[6] * 10;
            lloc.set("volt", s);

            String tmp = msg.msg.substring(12, 20);
            int n = Integer.parseInt(tmp, 16);
            s = "" + n;
            lloc.set("mileage", s);

            tmp = msg.msg.substring(28, 30);
            n = Integer.parseInt(tmp, 16);
            s = "" + n;
            lloc.set("speed", s);

            if (msg.msg.length() > 64) {
                s = msg.msg.substring(50, 64);
                s = Base64Encoder.encode(Hex.hexToBytes(s + "0000000000000000"));
                lloc.set("aircond", s);
                LogManager.i("aircond", s);
            }


            UtilsField.parseVstStatus(lloc);
            SendTcpStatus.onStatusBt(lloc);
        } catch (Exception e) {
        }
    }

    /**
     * 静默行车参数查询
     *
     * @param msg
     */
    public void parserStatus15(BtMsg msg) {
        // Decodes the 6215 reply to the 303426 query and answers the pending request's slot, and
        // onMessage clears _req afterwards. It needs 20 hex characters: a skipped leading byte,
        // four raw flag bytes and five values reported in decimal. With no pending request,
        // nothing is sent.
        TreeNode body;
        TreeNode json = new TreeNode();

        if(msg.msg.length() < 20){
            return;
        }

        CmdRequest req = _req;
        if(req == null){
            return;
        }
        int slot = req._slot;

        UtilsField.setRetCode(json, "000000");
        body = json.node("body");
        json.set("req_rsp", "1");

        try{
            body.set("flag1", msg.msg.substring(2,4));
            body.set("flag2", msg.msg.substring(4,6));
            body.set("flag3", msg.msg.substring(6,8));
            body.set("flag4", msg.msg.substring(8,10));

            // Example: byte 1E becomes stop1 "30".
            body.set("stop1", "" + Integer.parseInt(msg.msg.substring(10,12), 16));
            body.set("stop2", "" + Integer.parseInt(msg.msg.substring(12,14), 16));
            body.set("stop3", "" + Integer.parseInt(msg.msg.substring(14,16), 16));
            body.set("wnducent", "" + Integer.parseInt(msg.msg.substring(16,18), 16));
            body.set("oilon", "" + Integer.parseInt(msg.msg.substring(18,20), 16));

            CmdHelper.sendMessage(slot, 0, json);
        }catch (Exception e){
            LogManager.i("st15", msg.msg+e.getLocalizedMessage());
        }
    }

    /**
     * 空调相关参数设置
     *
     * @param msg
     */
    public void parserStatus16(BtMsg msg) {
        // Decodes the 6216 reply into the twelve fields that 303425 sends, skipping the leading
        // byte, and needs 26 hex characters. Example: a wndup byte of 0A is reported as 10.
        TreeNode body;
        TreeNode json = new TreeNode();

        if(msg.msg.length() < 26){
            return;
        }

        CmdRequest req = _req;
        if(req == null){
            return;
        }
        int slot = req._slot;

        UtilsField.setRetCode(json, "000000");
        body = json.node("body");
        json.set("req_rsp", "1");

        try{
            body.set("stime", "" + Integer.parseInt(msg.msg.substring(2,4), 16));
            body.set("rstime1", "" + Integer.parseInt(msg.msg.substring(4,6), 16));
            body.set("rstime2", "" + Integer.parseInt(msg.msg.substring(6,8), 16));
            body.set("rstime3", "" + Integer.parseInt(msg.msg.substring(8,10), 16));
            body.set("wndup", "" + Integer.parseInt(msg.msg.substring(10,12), 16));
            body.set("wnddown", "" + Integer.parseInt(msg.msg.substring(12,14), 16));
            body.set("door", "" + Integer.parseInt(msg.msg.substring(14,16), 16));
            body.set("trunk", "" + Integer.parseInt(msg.msg.substring(16,18), 16));
            body.set("lock", "" + Integer.parseInt(msg.msg.substring(18,20), 16));
            body.set("unlock", "" + Integer.parseInt(msg.msg.substring(20,22), 16));
            body.set("hand", "" + Integer.parseInt(msg.msg.substring(22,24), 16));
            body.set("horn", "" + Integer.parseInt(msg.msg.substring(24,26), 16));

            CmdHelper.sendMessage(slot, 0, json);
        }catch (Exception e){
            LogManager.i("st16", msg.msg+e.getLocalizedMessage());
        }
    }

    /**
     * Decodes the 6219 reply for 303420. flag1 and flag2 are one byte each, and flag3 keeps bytes
     * 3 to 7 as raw hex. Frames under 26 characters are ignored, though only the first 16 are
     * read.
     */
    public void parserStatus19(BtMsg msg) {
        TreeNode body;
        TreeNode json = new TreeNode();

        if(msg.msg.length() < 26){
            return;
        }

        CmdRequest req = _req;
        if(req == null){
            return;
        }
        int slot = req._slot;

        UtilsField.setRetCode(json, "000000");
        body = json.node("body");
        json.set("req_rsp", "1");

        try{
            body.set("flag1", msg.msg.substring(2,4));
            body.set("flag2", msg.msg.substring(4,6));
            body.set("flag3", msg.msg.substring(6,16));

            CmdHelper.sendMessage(slot, 0, json);
        }catch (Exception e){
            LogManager.i("st16", msg.msg+e.getLocalizedMessage());
        }
    }

    /**
     * Builds one framed command as a hex string. The inner plaintext is type, id, sequence, inner
     * length, pad count, data with padding, and a checksum. With encoding on, it is encrypted and
     * wrapped after the FF55 header as length, 30, a mode byte, ciphertext, a second checksum and
     * 00. The key and mode byte depend on state: btfirm and 20 from FIRM_PACKET_SET on, the
     * Bluetooth key and 10 before the handshake is valid, and btrand and 30 after.
     */
    public String getCmd(String type, String id, String data,
                         boolean encode) {
        UtilsField.btkey(null);
        // Data length in bytes, so data must have an even number of hex characters.
        int len = data.length() / 2;

        // Each frame gets the next sequence number, shared with getCmd2. After 255 it wraps to 0,
        // so it stays one byte.
        gsSequence++;

        if (gsSequence > 0xFF) {
            gsSequence = 0;
        }

        String senddata;
        String info;
        int fillsize;
        int dlen;
        if (encode) {
            // Padding makes the plaintext a whole number of 16-byte blocks, and the 6 counts the
            // bytes besides data (type, id, sequence, length, pad count and checksum). Example:
            // data 0110 is 2 bytes and 8 % 16 = 8, so 8 zero bytes are added and the plaintext is
            // 16 bytes. No data needs 10 padding bytes, and 10 data bytes need none.
            fillsize = (len + 6) % 16;
            if (fillsize > 0) {
                fillsize = 16 - fillsize;
                senddata = data + gsFill.substring(0, fillsize * 2);
            } else {
                senddata = data;
            }

            // Example with no data: tlen 10, dlen 11 and len 19 (0x13). len counts the outer
            // length byte, the 30 and mode bytes, and the 16 encrypted bytes.
            int tlen = len + fillsize;
            dlen = tlen + 1;
            len = tlen + 8 + 1;
            if(btfmode > 14){
                info = String.format("20%s%s%02X%02X%02X%s", type, id, gsSequence, dlen, fillsize, senddata);
            } else {
                // The checksum covers info, which starts with the mode byte, while the ciphertext
                // built below leaves that byte out.
                if (btmode < MODE_VALID) {
                    info = String.format("10%s%s%02X%02X%02X%s", type, id, gsSequence, dlen, fillsize, senddata);
                } else {
                    info = String.format("30%s%s%02X%02X%02X%s", type, id, gsSequence, dlen, fillsize, senddata);
                }
            }
        } else {
            dlen = len + 1;
            len = len + 8 + 1;
            info = String.format("01%s%s%02X%02X%02X%s", type, id,
                    gsSequence, dlen, 0, data);
            senddata = data;
            fillsize = 0;
        }

        // ////////////////////////
        // 校验和
        char[] expr = Hex.hex2char(info);

        // The checksum is the sum of the values Hex.hex2char returns for the string, kept to its
        // lowest byte by the modulo.
        int calc = 0;
        for (char c : expr) {
            calc += c;
        }
        calc = calc % 256;

        // The plaintext to encrypt is everything in info except the leading mode byte, plus the
        // checksum.
        String ciphertext = String.format("%s%s%02X%02X%02X%s%02X", type, id,
                gsSequence, dlen, fillsize, senddata, calc);
        LogManager.i("send", ciphertext);

        String expressbt;
        if (encode) {
            // The key is stored just before bleenc runs, so whichever branch runs decides which
            // key encrypts the frame.
            if(btfmode > 14){
                SpUtil.getInstance().setBtKey(BleCY02.btfirm);
                ciphertext = BleHelper.bleenc(ciphertext);
                expressbt = String.format("%02X3020%s", len, ciphertext);
            } else if (btmode < MODE_VALID) {
                SpUtil.getInstance().setBtKey(UtilsField.btkey(null));
                ciphertext = BleHelper.bleenc(ciphertext);
                expressbt = String.format("%02X3010%s", len, ciphertext);
            } else {
                SpUtil.getInstance().setBtKey(BleCY02.btrand);
                ciphertext = BleHelper.bleenc(ciphertext);
                expressbt = String.format("%02X3030%s", len, ciphertext);
            }
        } else {
            // Unencoded frames use mode byte 01 and carry no padding.
            expressbt = String.format("%02X3001%s", len, ciphertext);
        }

        // ////////////////////////
        // 校验和
        expr = Hex.hex2char(expressbt);

        // The outer checksum covers the length byte through the ciphertext, leaving FF55 and the
        // trailing 00 outside it. Both branches below build the same frame.
        calc = 0;
        for (char c : expr) {
            calc += c;
        }
        calc = calc % 256;

        if (encode) {
            expressbt = String.format("FF55%s%02X00", expressbt, calc);
        } else {
            expressbt = String.format("FF55%s%02X00", expressbt, calc);
        }

        return expressbt;
    }

    /**
     * Builds the same frame as getCmd, except that seg replaces the mode byte of the outer header
     * when the session key is used. The inner info still starts with 30, and the 20 and 10 cases
     * are unchanged.
     */
    public String getCmd2(String type, String id, String data, String seg,
                         boolean encode) {
        UtilsField.btkey(null);
        int len = data.length() / 2;

        gsSequence++;

        if (gsSequence > 0xFF) {
            gsSequence = 0;
        }

        String senddata;
        String info;
        int fillsize;
        int dlen;
        if (encode) {
            fillsize = (len + 6) % 16;
            if (fillsize > 0) {
                fillsize = 16 - fillsize;
                senddata = data + gsFill.substring(0, fillsize * 2);
            } else {
                senddata = data;
            }

            int tlen = len + fillsize;
            dlen = tlen + 1;
            len = tlen + 8 + 1;
            if(btfmode > 14){
                info = String.format("20%s%s%02X%02X%02X%s", type, id, gsSequence, dlen, fillsize, senddata);
            } else {
                if (btmode < MODE_VALID) {
                    info = String.format("10%s%s%02X%02X%02X%s", type, id, gsSequence, dlen, fillsize, senddata);
                } else {
                    info = String.format("30%s%s%02X%02X%02X%s", type, id, gsSequence, dlen, fillsize, senddata);
                }
            }
        } else {
            dlen = len + 1;
            len = len + 8 + 1;
            info = String.format("01%s%s%02X%02X%02X%s", type, id,
                    gsSequence, dlen, 0, data);
            senddata = data;
            fillsize = 0;
        }

        // ////////////////////////
        // 校验和
        char[] expr = Hex.hex2char(info);

        int calc = 0;
        for (char c : expr) {
            calc += c;
        }
        calc = calc % 256;

        String ciphertext = String.format("%s%s%02X%02X%02X%s%02X", type, id,
                gsSequence, dlen, fillsize, senddata, calc);
        LogManager.i("cy02 send", ciphertext);

        String expressbt;
        if (encode) {
            if(btfmode > 14){
                SpUtil.getInstance().setBtKey(BleCY02.btfirm);
                ciphertext = BleHelper.bleenc(ciphertext);
                expressbt = String.format("%02X3020%s", len, ciphertext);
            } else if (btmode < MODE_VALID) {
                SpUtil.getInstance().setBtKey(UtilsField.btkey(null));
                ciphertext = BleHelper.bleenc(ciphertext);
                expressbt = String.format("%02X3010%s", len, ciphertext);
            } else {
                SpUtil.getInstance().setBtKey(BleCY02.btrand);
                ciphertext = BleHelper.bleenc(ciphertext);
                // Example: seg 32 makes the header read 3032 where getCmd writes 3030.
                expressbt = String.format("%02X30%s%s", len, seg, ciphertext);
            }
        } else {
            expressbt = String.format("%02X3001%s", len, ciphertext);
        }

        // ////////////////////////
        // 校验和
        expr = Hex.hex2char(expressbt);

        calc = 0;
        for (char c : expr) {
            calc += c;
        }
        calc = calc % 256;

        if (encode) {
            expressbt = String.format("FF55%s%02X00", expressbt, calc);
        } else {
            expressbt = String.format("FF55%s%02X00", expressbt, calc);
        }

        return expressbt;
    }

    /**
     * Cuts the mlen characters at the front of buf into one frame and resets mlen, even if parsing
     * then fails.
     */
    @Override
    public boolean getResponse(BtMsg msg) {
        String req = "";

        if (buf.length() >= mlen) {
            req = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
        } else {
            return false;
        }

        return parseMsg(req, msg);
    }

    /**
     * Checks one frame and decodes it into msg. For FF55 frames, the encrypted part between the
     * five-byte header and the last two bytes is decrypted and put back in place. Type, id, pad
     * count and data are then read from fixed offsets.
     */
    public boolean parseMsg(String pack, BtMsg msg) {
        if (pack.length() < 13) {
            return false;
        }

        // The two bytes after the five-byte prefix are read as text and parsed as a number. A
        // parse failure is ignored and leaves the request pending.
        if(pack.startsWith("525353493A")){   //信号强度
            try{
                int rssi = Integer.parseInt(Hex.hexStringToString(pack.substring(10,14)));
                UtilsApp.gsIbeacon().setHostRssi(rssi);
                UtilsDialog.hideWaiting();
                _req = null;
            }catch (Exception e){}
        }

        // chkRsp returns true for every pack, so no frame is rejected here.
        if(chkRsp(pack)){
            try {
                msg.pack = pack;

                if (btencode) {                                     //加密字节判定
                    // Character 8 is the first hex digit of the mode byte: 1 for Bluetooth-key
                    // frames, 2 or 3 for frames under the session random. Any other value leaves
                    // the frame as received.
                    String tmpt = pack.substring(8,9);
                    String expressbt;
                    String rstr;

                    if (tmpt.equals("2")) {
                        expressbt = pack.substring(10, pack.length() - 4);
                        // The ciphertext must be whole 16-byte blocks of 32 hex characters each,
                        // or the frame is rejected.
                        if ((expressbt.length() % 32) != 0) {
                            Log.e("lzhble invalid response", pack);
                            return false;
                        }

                        // Both 2 and 3 decrypt with btrand.
                        SpUtil.getInstance().setBtKey(BleCY02.btrand);

                        rstr = BleHelper.decrypt(expressbt);
                        pack = pack.substring(0, 10) + rstr +
                                pack.substring(pack.length() - 4);
                    } else if(tmpt.equals("3")){
                        expressbt = pack.substring(10, pack.length() - 4);
                        if ((expressbt.length() % 32) != 0) {
                            Log.e("lzhble invalid response", pack);
                            return false;
                        }

                        SpUtil.getInstance().setBtKey(BleCY02.btrand);

                        rstr = BleHelper.decrypt(expressbt);
                        pack = pack.substring(0, 10) + rstr +
                                pack.substring(pack.length() - 4);
                    } else if (tmpt.equals("1")) {                  //蓝牙钥匙验证
                        expressbt = pack.substring(10, pack.length() - 4);
                        if ((expressbt.length() % 32) != 0) {
                            Log.e("lzhble invalid response", pack);
                            return false;
                        }

                        // Handshake replies are decrypted with the Bluetooth key, matching the
                        // mode 10 frames that getCmd sends before the key is valid.
                        SpUtil.getInstance().setBtKey(UtilsField.btkey());

                        rstr = BleHelper.decrypt(expressbt);
                        pack = pack.substring(0, 10) + rstr +
                                pack.substring(pack.length() - 4);
                    }
                    Log.e("lzhble recven", pack);
                }

                msg.type = pack.substring(10, 12);
                msg.id = pack.substring(12, 14);
                // After decryption, the fifth plaintext byte (characters 18 and 19) is the pad
                // count.
                msg.flen = Integer.parseInt(pack.substring(18, 20), 16);
                // end drops the pad bytes, the inner checksum, and the outer checksum with its 00
                // from the back. Example: a 46-character frame with pad count 10 gives 46 - 6 - 20
                // = 20, so msg.msg is empty. A value of 20 is allowed, but anything lower is
                // rejected.
                int end = pack.length() - 6 - msg.flen * 2;
                if (end < 20) {
                    Log.e("lzhble invalid response", pack);
                    return false;
                }
                // The data begins after type, id, sequence, length and pad count, five bytes from
                // character 10.
                msg.msg = pack.substring(20, end);
                // trcd joins type and id, such as 6702, and is the value onMessage and onFirmRsp
                // compare.
                msg.trcd = (msg.type + msg.id);
                LogManager.i("cy02 recv", msg.type+""+msg.id+msg.msg);
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                return false;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        } else {
            Log.e("lzhBLECY002", "invalid response:" + pack);
            return false;
        }
    }

    public boolean chkRsp(String pack) {
        return true;
    }

    /**
     * 检查升级
     */
    public void checkFirm() {
        // Called once per runThread tick. States 12 to 14 resend their frame on every tick until
        // onFirmRsp moves on. The transfer states prompt _call to send data after a quiet period
        // measured from s_time, the time of the last recorded firmware send.
        switch (btfmode){
            case FIRM_GET_VER:                              //获取固件版本
                getVersion();
                break;
            case FIRM_GET_RAND:                             //获取固件随机数
                cmdGetFireRand();
                break;
            case FIRM_SET_RAND:                             //设置固件随机数
                cmdSetFirmRand();
                break;
            case FIRM_PACKET_SET:                           //请求发送固件信息
                // s_time is set by sendFirmInfo, sendFirm and the other send methods that record
                // it, so the prompt repeats only after three quiet seconds.
                if(System.currentTimeMillis() - s_time < 3000){
                    break;
                }

                // n_retry counts prompts. While it is 0 to 5, the prompt goes out. On the seventh
                // quiet period, when it is 6, the caller gets 0000 and the upgrade stops.
                // onFirmRsp resets it on a 7401 success.
                if(n_retry ++ > 5){
                    if(_call != null){
                        IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
                        msg.trcd = "0000";
                        _call.onBleMsg(msg);
                    }
                    btfmode = 11;
                    return;
                }

                // 3401 asks the caller to send the firmware information through sendFirmInfo.
                if(_call != null){
                    IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
                    msg.trcd = "3401";
                    _call.onBleMsg(msg);
                }
                break;
            // Same retry rule with a two-second wait. 3601 asks for the next packet through
            // sendFirm.
            case FIRM_PACKET_GET:                           //请求发送包数据
                if(System.currentTimeMillis() - s_time < 2000){
                    break;
                }

                if(n_retry ++ > 5){
                    if(_call != null){
                        IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
                        msg.trcd = "0000";
                        _call.onBleMsg(msg);
                    }
                    btfmode = 11;
                    return;
                }

                if(_call != null){
                    IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
                    msg.trcd = "3601";
                    _call.onBleMsg(msg);
                }
                break;
            // After two seconds without a send, the caller is told 3701 and the 3701 check frame
            // goes out. That send resets s_time, so it repeats every two seconds until the 7701
            // reply.
            case FIRM_FIRM_CHECK:                           //固件检查
                if(System.currentTimeMillis() - s_time < 2000){
                    break;
                }

                if(_call != null){
                    IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
                    msg.trcd = "3701";
                    _call.onBleMsg(msg);
                }

                sendFirmCheckSend();
                break;
            // There is no wait here: the 3721 update frame is sent and 3721 reported on every tick
            // until a 7721 reply sets btfmode back to 11.
            case FIRM_FIRM_RESULT:
                if(_call != null){
                    IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
                    msg.trcd = "3721";
                    _call.onBleMsg(msg);
                }

                sendFirmUpdateSend();                       //固件升级
                break;
            default:
                break;
        }
    }

    /**
     * Advances the upgrade on each firmware reply and forwards the reply to _call. Replies are
     * ignored if there is no callback or less than one data byte. A failed status for 6205, 6703,
     * 6704 or 7401 returns without forwarding, while failures of 7601 and 7701 are forwarded, as
     * is every 7721.
     */
    public void onFirmRsp(BtMsg msg){
        if(msg.msg == null || msg.msg.length() < 2
        || _call == null){
            return;
        }

        // Version reply: the hex after the first three bytes is returned as msg.value, and the
        // upgrade state goes back to idle.
        if (msg.trcd.equals("6205") && msg.msg.length() > 6) { //固件版本
            if (msg.msg.substring(0, 2).equals("01")) {
                msg.value = msg.msg.substring(6);
                Log.w("BLECY002", "btget version valid success " + msg.pack);
                btfmode = 11;
            }else{
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                return;
            }
        }else if(msg.trcd.equals("6703") && msg.msg.length() >= 2){ //固件随机数
            if (msg.msg.substring(0, 2).equals("01")) {
                btfmode = FIRM_SET_RAND;
                // The firmware random runs from the fourth byte on. It is encrypted with the
                // Bluetooth key into enbtfirm and sent back at once, and checkFirm keeps resending
                // while the state is FIRM_SET_RAND.
                btfirm = msg.msg.substring(6);
                SpUtil.getInstance().setBtKey(UtilsField.btkey());
                enbtfirm = BleHelper.bleenc(btfirm);
                cmdSetFirmRand();
                Log.w("BLECY002", "btget version valid success " + msg.pack);
            }else{
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                return;
            }
        }else if(msg.trcd.equals("6704") && msg.msg.length() >= 2){ //固件设置随机数
            if (msg.msg.substring(0, 2).equals("01")) {
                // From this state on, getCmd encrypts with btfirm and uses mode byte 20.
                btfmode = FIRM_PACKET_SET;
            }else{
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                return;
            }
        }else if(msg.trcd.equals("7401") && msg.msg.length() >= 2){ //设置固件信息
            if (msg.msg.substring(0, 2).equals("01")) {
                // The firmware information was accepted, so packet transfer starts with a fresh
                // retry count.
                btfmode = FIRM_PACKET_GET;
                n_retry = 0;
            }else{
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                return;
            }
        }else if(msg.trcd.equals("7401") && msg.msg.length() >= 2){
            if (!msg.msg.substring(0, 2).equals("01")) {
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
            }
        }else if(msg.trcd.equals("7601") && msg.msg.length() >= 2){ //固件包数据
            if (!msg.msg.substring(0, 2).equals("01")) {
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
            } else {
                // Each accepted packet resets the retry count, so only consecutive prompts without
                // an accepted packet count toward the limit.
                n_retry = 0;
            }
        }else if(msg.trcd.equals("7701") && msg.msg.length() >= 2){ //固件升级检查
            if (msg.msg.substring(0, 2).equals("01")) {
                // The check passed, so the update step starts on the next tick through
                // FIRM_FIRM_RESULT.
                sendFirmUpdate("");
            }else{
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
            }
        }else if(msg.trcd.equals("7721") && msg.msg.length() >= 2){ //固件升级
            // The upgrade ends here whatever the status.
            btfmode = 11;
            if (!msg.msg.substring(0, 2).equals("01")) {
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
            }
        }else{
            return;
        }

        if (_call != null) {
            _call.onBleMsg(msg);
        }
    }

    /**
     * 启动一个固件升级
     * @param call
     * @param mode
     */
    @Override
    public void initFrimUpdate(OnBleMsg call, int mode) {
        // A null callback clears _call and stops any upgrade.
        if(call == null) {
            _call = call;
            btfmode = 11;
            return;
        }

        _call = call;
        n_retry = 0;
        // Mode 0 only queries the version, and mode 1 starts the full upgrade with the firmware
        // random. Other modes store the callback and reset n_retry but leave btfmode unchanged.
        if(mode == 0){
            btfmode = 12;
            getVersion();
        }else if(mode == 1){
            btfmode = 13;
            cmdGetFireRand();
        }
    }

    /**
     * Sends the same frames as cmdGetFireRand and cmdSetFirmRand, but these also record s_time.
     */
    public void sendFirmGetRand() {
        String cmd = getCmd("27", "03", "0110", btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    public void sendFirmSetRand() {
        String cmd = getCmd("27", "04", "0110" + enbtfirm, btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    public void getVersion() {               //获取固件版本
        // onFirmRsp handles the 6205 reply while FIRM_GET_VER is set, and checkFirm resends this
        // request each tick until the reply arrives.
        String cmd = getCmd("22", "05", "01FF", btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    public void sendCmd(String type, String id, String data) {
        String cmd = getCmd("27", "03", "0110", btencode);
        BluetoothControl.sendCfg(cmd);
    }

    /**
     * 设置固件信息
     */
    @Override
    public void sendFirmInfo(String info) {
        // Prefixes the info with 01 and its byte count. Example: info AABBCC gives 0103AABBCC.
        String d = String.format("01%02X%s",info.length() / 2, info);
        String cmd = getCmd("34", "01", d, btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    /**
     * 发送固件包数据
     */
    @Override
    public void sendFirm(String data) {
        // Recording s_time holds off checkFirm's next 3601 prompt for two seconds.
        String cmd = getCmd("36", "01", data, btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    /**
     * 固件检查
     */
    @Override
    public void sendFirmCheck(String info) {
        // Only changes state. checkFirm sends the check frame on a later tick, once two seconds
        // have passed since s_time.
        btfmode = FIRM_FIRM_CHECK;
    }

    public void sendFirmCheckSend() {
        String cmd = getCmd("37", "01", "", btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    /**
     * 固件升级
     */
    @Override
    public void sendFirmUpdate(String info) {
        // Only changes state. checkFirm sends 3721 on the next tick.
        btfmode = FIRM_FIRM_RESULT;
    }

    public void sendFirmUpdateSend() {
        String cmd = getCmd("37", "21", "", btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    /**
     * 过程记录时间
     */
    public long s_time = 0;

    /**
     * 错误后退次数
     */
    public int n_retry = 0;
}
