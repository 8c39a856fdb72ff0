/*
 * Drives a BLE key box over BluetoothControl. sendCmd holds one pending request in _req, and
 * getCmd turns its transaction code into timed control strings that main-looper Handlers send.
 * Incoming hex text builds up in buf. onDataRecvice frames it by head byte and length byte, then
 * getResponse and parseMsg slice each frame into a BtMsg. parserStatus writes ignition, door,
 * lock, trunk, voltage and temperature fields for the node from UtilsField.curdev(). A pending
 * request ends when a status frame shows the matching state, or fails with EC0177 once onTimer
 * finds its deadline passed.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

public class BleHboxKL extends IBleHBox {
    String _setpaswd;
    /**
     * Read only by getCmd for 303130, where a 14-character value beginning "01" selects the
     * four-argument send overload.
     */
    private String _lastst = "";
    /**
     * Clock in milliseconds at the latest onTimer tick.
     */
    private long _stimer;
    @Override
    public void setConnect(boolean status) {

    }

    @Override
    public String getBaud() {
        return "32";
    }

    public BleHboxKL(){
        _baud = "32";
    }

    @Override
    public synchronized int sendCmd(CmdRequest req) {
        // Only one request may be in flight: a second caller gets TE2081 on its own slot and -1,
        // and the first request keeps running.
        if (_req != null){
            TreeNode param = new TreeNode();
            String err = "TE2081";
            MediaUtil.onError(err);
            UtilsField.setRetCode(param, err);
            CmdHelper.sendMessage(req._slot, 0, param);
            return -1;
        }
        _req = req;
        _req._seq = "";
        // getCmd sends or schedules the control strings itself. _stime and _thtime are stamped
        // after it returns, so onTimer's 900 ms and 12 s checks count from dispatch.
        String cmd = getCmd(req._trcd, req._keys);
        _stime = System.currentTimeMillis();
        _thtime = _stime + 12000L;
        // The getCmd shown returns an empty string in every branch, so this returns -1 while _req
        // stays set for parserStatus or onTimer to resolve.
        if (cmd.isEmpty())
            return -1;
        return 0;
    }

    @Override
    public boolean onDataRecvice(String recvData) {
        // buf holds hex text, two characters per byte, and may carry partial frames from earlier
        // calls.
        buf += recvData;  //检查报文格式,设置mlen

        //检查报文合法性
        while(buf.length() >= 4) {
            // Each pass either drops two characters, consumes one frame, or returns to wait for
            // more input. mlen is worked out again whenever the head is a known type byte.
            if (buf.substring(0,2).equals("21") || buf.substring(0,2).equals("22") || buf.substring(0,2).equals("23")) {
                // The frame length in characters is the length byte plus 8. For example, "2104…"
                // gives 0x04 + 8 = 12 characters. Anything over 24 resets the length and drops the
                // head byte.
                mlen = Integer.parseInt(buf.substring(2, 4), 16) + 8;
                if (mlen > 24) {
                    mlen = 0;
                    buf = buf.substring(2);
                    continue;
                }
            }
            else {
                // An unknown head byte is dropped alone, so the parser resyncs on the next byte
                // boundary.
                buf = buf.substring(2);
            }
            if (mlen <= 0)
                continue;
            // onMessage consumes exactly mlen characters through getResponse and resets mlen to 0.
            if (buf.length() >= mlen) {
                onMessage();
            }
            else
                return false;
        }
        return false;
    }

    /**
     * Handles a parsed frame by type: 21 carries state bits in the first two payload bytes, 22 a
     * voltage byte, 23 a two-byte temperature.
     */
    public void parserStatus(IBleCmd.BtMsg resp){
        TreeNode dev = UtilsField.curdev();
        TreeNode node = new TreeNode();
        TreeNode param = new TreeNode();
        char[] st = Hex.hex2char(resp.msg);
        // parseMsg passes only frames of at least 10 characters, so msg has at least 6 characters
        // and both st[0] and st[1] exist here.
        if (dev == null || resp.msg.length() < 2)
            return;
        // param is filled from the lloc node before the bits below overwrite its fields, and it is
        // what goes to SendTcpStatus.onStatusBt.
        param.copy(dev.node("lloc"));
        if (resp.trcd.equals("21"))        //车辆状态
        {
            //点火
            if ((st[0] & 0x04) > 0) {
                // Bit 0x04 of the first byte drives both eng and acc together.
                param.set("eng", "1");
                param.set("acc", "1");
                // A pending request finishes only when the reported state matches it: 303120 on
                // ignition, 303125 off, 303110/303112/303113 locked, 303115/303117/303118 unlocked,
                // 303130/303132 trunk set, 303131/303133 trunk clear.
                if (_req != null && _req._trcd.equals("303120")) {
                    node.clear();
                    UtilsField.setRetCode(node, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, node);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
            else {
                param.set("eng", "0");
                param.set("acc", "0");
                if (_req != null && _req._trcd.equals("303125")) {
                    node.clear();
                    UtilsField.setRetCode(node, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, node);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
            // First byte: 0x10 right rear, 0x20 left rear, 0x40 right front, 0x80 left front door,
            // 0x08 foot brake.
            param.set("dor_rb", (st[0] & 0x10) > 0 ? "1" : "0");
            param.set("dor_lb", (st[0] & 0x20) > 0 ? "1" : "0");
            param.set("dor_rf", (st[0] & 0x40) > 0 ? "1" : "0");
            param.set("dor_lf", (st[0] & 0x80) > 0 ? "1" : "0");
            param.set("brk_fot", (st[0] & 0x08) > 0 ? "1" : "0");

            param.set("brk_han", (st[1] & 0x08) > 0 ? "1" : "0");
            // Either bit 0x02 or bit 0x40 of the second byte reports locked. For example a second
            // byte of 0x40 gives lockst "1".
            if ((st[1] & 0x02) > 0 || (st[1] & 0x40) > 0) {
                param.set("lockst", "1");
                if (_req != null && (_req._trcd.equals("303110") || _req._trcd.equals("303112") || _req._trcd.equals("303113"))) {
                    node.clear();
                    UtilsField.setRetCode(node, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, node);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
            else {
                param.set("lockst", "0");
                if (_req != null && (_req._trcd.equals("303115") || _req._trcd.equals("303117") || _req._trcd.equals("303118"))) {
                    node.clear();
                    UtilsField.setRetCode(node, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, node);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
            // Bit 0x20 of the second byte sets trunk to "1".
            if ((st[1] & 0x20) > 0) {
                if (_req != null && (_req._trcd.equals("303130") || _req._trcd.equals("303132"))) {
                    node.clear();
                    UtilsField.setRetCode(node, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, node);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                param.set("trunk", "1");
            }
            else {
                if (_req != null && (_req._trcd.equals("303131") || _req._trcd.equals("303133"))) {
                    node.clear();
                    UtilsField.setRetCode(node, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, node);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                param.set("trunk", "0");
            }


            // dor_frn reads the same 0x10 bit of the first byte as dor_rb.
            param.set("dor_frn", (st[0] & 0x10) > 0 ? "1" : "0");

            SendTcpStatus.onStatusBt(param);
        }
        else if (resp.trcd.equals("22"))  //电压报文
        {
            // Only a 16-character payload is read, and its fourth byte is the value. For example
            // "0000007D..." gives 0x7D = 125.
            if (resp.msg.length() == 16) {
                TreeNode node1 = dev.node("lloc");
                int bv = Integer.parseInt(resp.msg.substring(6, 8), 16);
                node1.set("volt", "" + bv);
                node1.set("fmvolt", UtilsField.getStVoltStr(node1));
                UtilsField.sendUpdate(0, null);
            }
        }
        else if (resp.trcd.equals("23")) //温度报文
        {
            // Big-endian two bytes minus 1000, then integer division by 10. "05DC" gives 1500 -
            // 1000 = 500, so 50. "0320" gives -200, so -20.
            int bv = Integer.parseInt(resp.msg.substring(0, 2), 16) * 0x100 + Integer.parseInt(resp.msg.substring(2, 4), 16) - 1000;
            bv /= 10;
            TreeNode node1 = dev.node("lloc");
            node1.set("temp", "" + bv);
            node1.set("fmtmp", UtilsField.getStTempStr(node1));
            UtilsField.sendUpdate(0, null);
        }
    }
    //验证报文
    public boolean chkRsp(String recvData) {
        // Accepts every frame, so parseMsg rejects only on length.
        return true;
    }
    public void onMessage() {
        IBleCmd.BtMsg resp = new IBleCmd.BtMsg();
        CmdRequest req = _req;
        if (!getResponse(resp)) {
            return;
        }
        if (resp.trcd == null|| resp.type == null)
            return;
        // All three known types go to parserStatus, which branches again on trcd, a copy of type.
        // Any other type is dropped after being consumed.
        if (resp.type.equals("21")) {
            parserStatus(resp);  //车辆状态
            return;
        }
        if (resp.type.equals("22")) {
            parserStatus(resp);  //电压
            return;
        }
        if (resp.type.equals("23")) {
            parserStatus(resp);  //温度
            return;
        }

    }

    public boolean getResponse(IBleCmd.BtMsg resp){
        String recv = buf;
        if (recv.length() < mlen)
            return false;

        // The frame is cut off the front of buf and mlen is cleared, so the next loop pass reads a
        // fresh length from the new head.
        String str = buf.substring(0, mlen);
        buf = buf.substring(mlen);
        mlen = 0;
        return parseMsg(str, resp);
    }

    public boolean parseMsg(String msg, IBleCmd.BtMsg resp){
        // A length byte of 0 or 1 gives an 8- or 9-character frame. Such a frame is consumed from
        // buf but rejected here.
        if (msg.length() < 10)
            return false;
        if (chkRsp(msg)) {
            try{
                resp.pack = msg;
                // Layout: first byte is the type, second is the length byte kept as trsq, and the
                // rest is the payload.
                resp.type = msg.substring(0, 2);
                resp.trsq = msg.substring(2, 4);
                resp.trcd = resp.type;
                resp.msg = msg.substring(4);
            }
            catch (StringIndexOutOfBoundsException e){
                e.printStackTrace();
            }
            catch (NumberFormatException e){
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    //定时检查请求超时
    @Override
    public void onTimer(){
        _stimer = System.currentTimeMillis();
        String lscmd = _lscmd;
        try {
            if (_req == null)
                return;
            // The local copy is taken before _lscmd is cleared, so a queued config string goes out
            // once, 900 ms after dispatch.
            if (_stimer - _stime > 900 && !_lscmd.isEmpty()) {
                _lscmd = "";
                BluetoothControl.sendCfg(lscmd);
            }
            // Hard limit of 12 s from sendCmd, reported to the caller as EC0177.
            if (_stimer > _thtime) {
                UtilsDialog.hideWaiting();
                UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                _req = null;
                return;
            }
            // The request also fails once the clock passes its own _expire minus 12.
            if (_stimer > _req._expire - 12) {
                UtilsDialog.hideWaiting();
                UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                _req = null;
                return;
            }
        }
        catch (Exception e){
            // On an exception the dialog is hidden, but _req stays set for the next tick.
            UtilsDialog.hideWaiting();
            e.printStackTrace();
        }
    }
    @Override
    public int blePKEUnLock() {
        return 0;
    }

    @Override
    public int blePKELock() {
        return 0;
    }
    /**
     * Sends enter at once, cmd after bdly ms, and exit after dly_cmd seconds plus bdly plus 500
     * ms. Each delay counts from this call, not from the previous step.
     */
    public int sendLock(String enter, final String exit, final String cmd, float dly_cmd, float dly_exit){
        int bdly = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (bdly == 0) bdly = 1;
        // key_powdey is read in tenths of a second, and 0 counts as 1. For example 3 gives 300 ms,
        // unset gives 100 ms.
        bdly = 100 * bdly;//电源继电器组切换时间

        BluetoothControl.sendCtrl(enter); //进入按钮方式

        // Runnables run on the main thread, so BluetoothControl.sendCtrl and hideWaiting are
        // called there.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(cmd);   //发送命令
            }
        }, bdly);
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(exit); //释放按钮
                UtilsDialog.hideWaiting();
            }
        }, (int) (dly_cmd * 1000 + bdly + 500));

        return 0;
    }

    //延时单动作
    public int sendOne(String enter, final String exit, final String cmd, float dly_cmd, float dly_exit){
        int bdly = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (bdly == 0) bdly = 1;
        bdly = 100 * bdly;//电源继电器组切换时间

        BluetoothControl.sendCtrl(enter); //进入按钮方式
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(cmd);   //发送命令
                if (exit != null && !exit.isEmpty()) {
                    UtilsDialog.hideWaiting();
                }
            }
        }, bdly);
        if (exit != null && !exit.isEmpty()) {
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(exit); //释放按钮
                    UtilsDialog.hideWaiting();
                }
            }, (int) (dly_cmd * 1000 + bdly * 2 + 300));
        }
        return 0;
    }

    //延时双动作
    public int sendTwo(String enter, final String exit, final String cmd, float dly_cmd, float dly_exit){
        int bdly = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (bdly == 0) bdly = 1;
        bdly = 100 * bdly;//电源继电器组切换时间

        BluetoothControl.sendCtrl(enter); //进入按钮方式

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(cmd);   //发送命令
            }
        }, bdly);

        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(cmd);  //再次发送命令
                if (exit != null && !exit.isEmpty()) {
                    UtilsDialog.hideWaiting();
                }
            }
        }, (int) ((dly_cmd + dly_exit) * 1000 + bdly));
        if (exit != null && !exit.isEmpty()) {
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(exit); //释放按钮
                    UtilsDialog.hideWaiting();
                }
            }, (int) ((dly_cmd + dly_exit) * 1000 + bdly * 2 + 300));
        }
        return 0;
    }

    public void setValid(){
        // A positive blediscon selects the first control string, otherwise the second.
        int bdly = DataHelper.getcfgInt("config.setting.blediscon", 0);
        if (bdly > 0) {  //要求延时断开蓝牙
            BluetoothControl.sendCtrl("EEC901F101000004B0");
            return;
        }
        BluetoothControl.sendCtrl("EEC901F30000000000");
    }

    //发送加继电器组切换延时
    public int send(String enter, String cmd, String id,  int dly_cmd){
        // A per-key delay from config overrides the caller's default, which is used when the
        // config value is 0 or negative.
        int bmd = DataHelper.getcfgInt("config.devcfg." + id, 0);
        int bdly = DataHelper.getcfgInt("config.devcfg.303000", 0);
        if (bmd < 0.001)
            bmd = dly_cmd;

        // 303000 is in tenths of a second and defaults to 0.3 s when unset.
        float dly_exit = bdly / 10.0F;
        if (dly_exit < 0.001)
            dly_exit = 0.3f;
        // Values above 128 select the double action with 128 removed. 138 with "F4" gives
        // "E7F400000A" and a 1.0 s delay, and 5 gives "E7F4000005" and 0.5 s.
        if (bmd > 128) {
            //延时双动作
            cmd = String.format("E7%s00%04X", cmd, bmd - 128);
            // exit is empty here, so sendTwo sends no release string.
            return  this.sendTwo(enter, "", cmd, (bmd - 128) / 10.0F, dly_exit);
        }
        else {
            cmd = String.format("E7%s00%04X", cmd, bmd);
            float fdly_cmd = bmd / 10.0F;
            // Only key_303110 goes through sendLock, with a fixed release string.
            if (id.equals("key_303110"))
                return this.sendLock(enter, "E7F1000000", cmd, fdly_cmd, dly_exit);
            else
                return sendOne(enter, "", cmd, fdly_cmd, dly_exit);
        }
    }
    /**
     * Same as the four-argument send, except the first argument is sent first and the second
     * becomes the release string passed to sendOne or sendTwo.
     */
    public int send(String exit, String enter, String cmd, String id, int dly_cmd){
        int bmd = DataHelper.getcfgInt("config.devcfg." + id, 0);
        int bdly = DataHelper.getcfgInt("config.devcfg.303000", 0);
        if (bmd < 0.001)
            bmd = dly_cmd;

        float dly_exit = bdly / 10.0F;
        if (dly_exit < 0.001)
            dly_exit = 0.3f;
        if (bmd > 128) {
            //延时双动作
            cmd = String.format("E7%s00%04X", cmd, bmd - 128);
            return  this.sendTwo(exit, enter, cmd, (bmd - 128) / 10.0F, dly_exit);
        }
        else {
            cmd = String.format("E7%s00%04X", cmd, bmd);
            float fdly_cmd = bmd / 10.0F;
            if (id.equals("key_303110"))
                return this.sendLock(exit, "E7F1000000", cmd, fdly_cmd, dly_exit);
            else
                return sendOne(exit, enter, cmd, fdly_cmd, dly_exit);
        }
    }

    /**
     * Maps a transaction code to a send sequence. Codes with no branch send nothing, and every
     * path returns an empty string.
     */
    public String getCmd(String trcd, TreeNode keys){
        UtilsField.curdev();
        if (trcd.equals("303130")){
            if (_lastst.length() == 14) {
                if (_lastst.substring(0, 2).equals("01"))
                    send("E7F1010000", "F2", "key_303130", 80);
                else
                    send("E7F1010000", "E7F1000000", "F2", "key_303130", 80);
            }
            else
                send("E7F1010000", "F2", "key_303130", 80);
        }
        else if (trcd.equals("303110") || trcd.equals("303112") || trcd.equals("303113")){
            // rev1 set to "1" makes lock use the key_303132 delay with default 80 instead of
            // key_303110 with 5, so it skips the sendLock path.
            int bb = DataHelper.getcfg("config.setting.rev1", "0").equals("1") ? 1 : 0;
            if (bb == 0){
                send("E7F1010000", "F4", "key_303110", 5);
            }
            else
                send("E7F1010000", "F4", "key_303132", 80);
        }
        else if (trcd.equals("303115") || trcd.equals("303117") || trcd.equals("303118")){
            if (trcd.equals("303117")) {
                // 303117 also stamps BLESend._tmunlock before the same unlock send used by 303115
                // and 303118.
                BLESend._tmunlock = System.currentTimeMillis();
                send("E7F1010000", "F5", "key_303115", 5);
            }
            else
                send("E7F1010000", "F5", "key_303115", 5);
        }
        else if (trcd.equals("303132"))     //开尾箱
            send("E7F1010000", "F4", "key_303132", 80);
        else if (trcd.equals("303133"))      //关尾箱
            send("E7F1010000", "F5", "key_303133", 80);
        else if (trcd.equals("303409")) {     //声光寻车
            // The F4 pulse is posted at 30 ms and the F5 pulse at 50 ms, so F4 goes out first.
            // "%04X" of 12 gives "000C".
            BluetoothControl.sendCtrl("E7F1010000");
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X", "F5", 12));
                }
            }, 50);
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X", "F4", 12));
                }
            }, 30);

            UtilsDialog.hideWaiting();
            //返回成功
            if (_req != null) {
                TreeNode node = new TreeNode();
                node.clear();
                UtilsField.setRetCode(node, "000000");
                CmdHelper.sendMessage(_req._slot, 0, node);
                _req = null;
            }
        }
        return "";
    }
}
