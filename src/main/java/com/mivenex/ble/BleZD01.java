/*
 * Drives a Bluetooth vehicle controller by building hex command frames and interpreting its hex
 * replies. On connect, setConnect derives a six-digit password with getkey, and sendValid runs a
 * validation handshake; runThread repeats it every fourth tick until a "0A" reply with status 00
 * sets btmode to MODE_VALID. Only then does sendCmd accept a request: it keeps it in _req, maps
 * its code to a frame through getCmd and sets a three-second deadline. Replies enter through
 * onRecvice, are split by parseMsg and dispatched by onMessage, which answers the request's slot
 * and passes state changes to parserStatus, while runThread fails requests that time out.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * btmode and the password fields are static, so every instance shares one handshake state, while
 * _req holds the single request awaiting a reply.
 */
public class BleZD01 extends IBleCmd {
    /**
     * Handshake stages compared by order: sendValid and runThread act only while btmode is below
     * MODE_VALID.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    final String gsFill = "00000000000000000000000000000000";
    public static boolean btencode = true;
    /**
     * CRC-16，多项式 0x1021
     */
    public int do_crc_16(char[] cmd, int crckey){
        // Polynomial holds the running CRC, seeded with crckey; each char is placed in the high
        // byte of CurByte and fed in one bit at a time, most significant first.
        short Polynomial = 0;
        short CurByte = 0;
        short IsOne = 0;

        Polynomial = (short)crckey;
        for(int lmg = 0;lmg < cmd.length;lmg++)
        {

            CurByte = (short) (cmd[lmg] << 8 & 0xffff);
            for(int i=0;i<8;i++)
            {
                // The XOR is negative as a short exactly when the top bits of the CRC and the data
                // differ, which decides whether 0x1021 is applied after the shift.
                IsOne=(short) ((Polynomial^CurByte)<0?1:0);
                //左移一位crc
                Polynomial = (short) (Polynomial << 1 & 0xffff);
                if(IsOne == 1)
                {
                    Polynomial = (short) (Polynomial^0x1021&0xffff);
                }
                CurByte = (short) (CurByte<<1&0xffff);
            }
        }
        // Masking undoes sign extension of the short, so the result lies in 0..0xFFFF.
        return Polynomial&0xffff;
    }

    /**
     * buf holds the last received text and mlen the length of the frame to take from it; onRecvice
     * sets both to the whole message.
     */
    String buf = "";
    int mlen = 0;
    static int btmode;
    private Lock _lock = new ReentrantLock();
    static int _crckey;
    static int _spaswd;
    static String _cmd = "";
    static String _trcd = "";
    static int gsSequence;
    static String _paswd = "";
    static String btfirm = "";
    static String enbtfirm = "";
    static String btrand = "";
    static String enbtrand = "";
    static String btrandkey = "";
    /**
     * The command awaiting a reply; null when idle, and cleared on success, error or timeout so a
     * later reply is not reported to its slot.
     */
    CmdRequest _req;
    static int gsi;

    private Timer _timer;
    private long _stimer;
    private int _validseq = 0;

    /**
     * _thtime is the absolute deadline, set by sendCmd three seconds after the send time _stime.
     */
    long _stime;
    long _thtime;

    public BleZD01(){

    }
    /**
     * Keeps at most the first six decimal digits of the stored key and pads with "121212" before
     * cutting to six, so "ab12c34" gives "1234121212" and then "123412"; a key with no digits
     * gives "121212". The result is stored hex-encoded in _paswd.
     */
    public static int getkey(){
        char[] rawpas2 = UtilsField.btkey().toCharArray();
        _paswd = "";
        for(int lsi = 0,lmg = 0;lmg < 6 && lsi < rawpas2.length;lsi++)
        {
            if(rawpas2[lsi] >= '0' &&rawpas2[lsi] <= '9')
            {
                _paswd += rawpas2[lsi];
                lmg++;
            }
        }
        _paswd = _paswd+"121212";
        _paswd = _paswd.substring(0, 6);
        _paswd = Hex.printHexString(_paswd.getBytes());
        // A nonzero _spaswd makes sendValid send the validation frame instead of setting the
        // password first.
        _spaswd = 0xff;
        _crckey = 0x5aa5;
        return 0;
    }

    @Override
    public synchronized void  sendCmd(CmdRequest req) {
        checkThread();
        // Refused requests still signal the caller's handler with message 0 so it does not wait
        // for a reply.
        if (btmode != MODE_VALID || BluetoothControl.isConnected() == false) {
            if(req._hb!=null) {
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
            return;
        }
        // _req must be set before getCmd, which writes the expected reply type into it.
        this._req = req;
        String cmd = getCmd(req._trcd, req._keys);
        _stime = System.currentTimeMillis();
        // runThread compares the current time against this deadline and reports EC0177 once it
        // passes.
        _thtime = _stime + 3000;
        ControllerHelper.addLoadingText("lang.tips.command");
        ControllerHelper.addLoadingText("lang.tips.conn_tcp");
        ControllerHelper.addLoadingText("lang.tips.request");
        ControllerHelper.addLoadingText("lang.tips.wait_srv");
        BluetoothControl.sendCfg(cmd);
        ControllerHelper.addLoadingText("lang.tips.response");
    }

    public String cmdValid(String cmd)
    {
        return getCmd("0A",cmd,btencode);
    }
    @Override
    public void sendValid(){
        // Sends only while not yet validated and while BluetoothControl.connState() returns 2.
        if(btmode < this.MODE_VALID && BluetoothControl.connState() == 2)
        {
            // _spaswd is zero after the device replies "1F" or rejects validation, so the password
            // is set again before the next attempt.
            if (_spaswd == 0) {
                sendSetPaswd();
            } else {
                String cmd = cmdValid("01"+_paswd);
                BluetoothControl.sendCfg(cmd);
            }
            // gsi counts handshake attempts and is not reset here.
            gsi += 1;
        }
        // checkThread may call sendValid again, but each nested runThread increments _validseq
        // first, so at most one nested send follows.
        checkThread();
    }
    String cmdSetPaswd(String paswd)
    {
        return getCmd("0B","303030303030"+paswd,btencode);
    }
    /**
     * Sends a fixed raw frame, a validation frame with a fixed payload, then a type "0B" frame
     * carrying the fixed prefix and the derived password, pausing 100 ms between writes; the "0B"
     * reply makes onMessage set _spaswd and validate again.
     */
    void sendSetPaswd(){
        String cmd = cmdValid("01303030303030");
        BluetoothControl.sendCfg("CD0A0130303030303000");
        SystemClock.sleep(100);
        BluetoothControl.sendCfg(cmd);
        SystemClock.sleep(100);
        cmd = cmdSetPaswd(_paswd);
        BluetoothControl.sendCfg(cmd);
    }
    /**
     * 设置连接状态
     * @param blConnected
     */
    @Override
    public void setConnect(boolean blConnected){
        // Disconnect resets the handshake to MODE_UNKNOWN so commands are refused until validation
        // succeeds again.
        if(blConnected == false)
        {
            btmode = this.MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        }
        else
        {
            btmode = this.MODE_GET_RAND;
            // The key must be derived before sendValid, which sends _paswd.
            BleZD01.getkey();
            checkThread();
            sendValid();
            UtilsField.updateBtSt();
        }
    }
    /**
     * 定时线程
     */
    @Override
    public synchronized void checkThread() {
        runThread();
    }
    public void runThread()
    {
        TreeNode _json_pdu = new TreeNode();
        _validseq++;
        _stimer = System.currentTimeMillis();
        // Retries the handshake on every fourth tick while connected and not yet validated.
        if(BluetoothControl.isConnected() == true && btmode < this.MODE_VALID)
        {
            if( (_validseq % 4) == 0)
                sendValid();
        }
        try {
            if (_req != null) {
                // Past the three-second deadline the request is failed with EC0177 and dropped;
                // parserStatus(null) reads the device node but publishes nothing.
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    _json_pdu.clear();
                    UtilsField.setRetCode(_json_pdu, "EC0177");
                    CmdHelper.sendMessage(_req._slot, 0, _json_pdu);
                    parserStatus(null);
                    _req = null;
                    return;
                }
                // A request also fails once the clock passes its own _expire less 3, compared
                // directly against the millisecond clock.
                if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    _json_pdu.clear();
                    UtilsField.setRetCode(_json_pdu, "EC0177");
                    CmdHelper.sendMessage(_req._slot, 0, _json_pdu);
                    parserStatus(null);
                    _req = null;
                }
            }
        }
        catch (Exception Ex){
            UtilsDialog.hideWaiting();
        }
    }
    /**
     * 清理线程
     */
    @Override
    public void clear(){
        // The lock makes cancelling and nulling _timer happen together.
        _lock.lock();
        if(_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }
    /**
     * 获取命令封装：CD + 类型 + 数据 + 累加和
     */
    public String getCmd(String seq, String cmd,boolean isencode){
        char[] cmdbuf = null;
        String datalen = String.format("%02x", cmd.length() / 2);
        String curCmd = "";
        // Each frame built advances gsSequence, wrapping from 255 back to 0.
        if (++gsSequence > 0xff)
            gsSequence = 0;
        // Frame layout is CD, the type byte, then the payload hex; the checksum byte is appended
        // after.
        curCmd = "CD"+ seq  + cmd;
        cmdbuf = Hex.hex2char(curCmd);
        int crcCount = 0;
        int i = 0;
        // The checksum is the plain sum of the decoded chars of header, type and payload, taken
        // modulo 256; a sum of 413 gives 157, written as "9D".
        for (i = 0; i < cmdbuf.length; i++) {
            crcCount += cmdbuf[i];
        }
        // Records the payload on the pending request when one exists.
        if(_req != null) {
            _req._bleparm = cmd;
        }
        curCmd +=String.format("%02X",crcCount % 256);
        return curCmd;
    }

    @Override
    public boolean isValid(){
        if(btmode == this.MODE_VALID)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    public boolean isConnect(){
        if(btmode != this.MODE_UNKNOWN)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    @Override
    public String getValid(){
        return getCmd("01","c2",btencode);
    }
    /**
     * Maps a transaction code to a type "0d" frame with payload C1, C2, C3, C4, C5 or C6; 303103
     * and unknown codes return an empty string. Most branches set _req._seq to "0d", so _req must
     * be non-null; the 303120 to 303122 branches leave _seq unchanged.
     */
    @Override
    public String getCmd(String trcd, TreeNode kv){
        String cmd = "";


        if (trcd.equals("303130")) {
            cmd = getCmd("0d","C3",btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303131")) {
            cmd = getCmd("0d","C3",btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303101")) {
            cmd = getCmd("0d","C4",btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303124")) {
            cmd = getCmd("0d","C6",btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303125")) {
            cmd = getCmd("0d","C6",btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303126")) {
            cmd = getCmd("0d","C6",btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303127")) {
            cmd = getCmd("0d","C6",btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303120")) {    //启动电瓶车
            TreeNode curdev = UtilsField.curdev();
            String lockTime = "1E";
            if(curdev != null){
                // Records the start request time in seconds; parserStatus uses it to tell whether
                // an engine-on report follows this request within 60 s.
                curdev.set("s_303120",System.currentTimeMillis()/1000+"");
                // Lock time comes from the request when positive and is saved to config, otherwise
                // from config; 45 becomes "2D", and "00" falls back to "1E". The frame payload
                // stays C5 either way.
                int t=kv.getInt("303413");
                if(t>0){
                    lockTime=String.format("%02X",kv.getInt("303413"));
                    DataHelper.setcfg("config.devcfg.303413", kv.getInt("303413")+"");
                }else if(curdev != null){
                    lockTime=String.format("%02X",Integer.parseInt(DataHelper.getcfg("config.devcfg.303413")));
                }

                if(lockTime.equals("00")){

                    lockTime="1E";
                }
                curdev.set("l_303413",lockTime);
            }
            cmd = getCmd("0d","C5",btencode);
        } else if (trcd.equals("303121")) {
            cmd = getCmd("0d","C5",btencode);
        } else if (trcd.equals("303122")) {
            cmd = getCmd("0d","C5",btencode);
        }else if(trcd.equals("303103")){
            cmd = "";
        }else if (trcd.equals("303110")) {    //上锁
            cmd = getCmd("0d","C1",btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303111")) {
            cmd = getCmd("0d","C1",btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303115")) {
            cmd = getCmd("0d","C2",btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303116")) {
            cmd = getCmd("0d","C2",btencode);
            _req._seq = "0d";
        } else {
            cmd = "";
        }


        return cmd;
    }
    public boolean chkRsp(String cmd){
        return true;
    }
    /**
     * 数据处理
     */
    @Override
    public synchronized boolean  onRecvice(String msg){
        boolean ret = false;
        buf = msg;
        // Taking the whole message as one frame makes the length check below pass for any
        // non-empty input; an empty message returns false.
        mlen = buf.length();
        if (mlen > 0) {
            if (buf.length() >= mlen) {
                this.onMessage();
                ret = true;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * 返回数据
     */
    @Override
    public boolean getResponse(BtMsg t_msg){
        // Consumes mlen chars from buf and resets mlen so the same frame is not parsed twice.
        int len = buf.length();
        if (len >=mlen) {
            String t_cmd = buf.substring(0,mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return  this.parseMsg(t_cmd,t_msg);
        } else {
            return false;
        }
    }
    /**
     * 处理复杂指令消息
     */
    public boolean parseMsg( String cmd,BtMsg t_msg){
        // A frame needs at least 8 hex chars: leading byte, type, one payload byte and checksum.
        if (cmd.length() < 8)
            return false;
        if (chkRsp(cmd)) {
            // For the 10-char frame CD0A0000 plus two checksum chars, type is "0A" and msg is
            // "0000", the text between type and the final two chars.
            t_msg.type = cmd.substring(2,4);
            t_msg.msg = cmd.substring(4,cmd.length()-2);
            t_msg.trcd =  t_msg.type;
            if (t_msg.msg == null)
                t_msg.msg = "";
            return true;
        } else {
            Log.e("BLEZD001", "invalid response:" + cmd);
        }
        return false;
    }
    @Override
    public int bleUnLock(){
        return 0;
    }
    @Override
    public int bleLock(){
        return 0;
    }
    @Override
    public int bleShake(){
        return 0;
    }


    /**
     *固件升级相关
     */
    @Override
    public void initFrimUpdate(OnBleMsg pMsg,int nprogress)
    {
    }
    @Override
    public void sendFirm(String cmd){

    }
    @Override
    public void sendFirmCheck(String cmd){

    }
    @Override
    public void sendFirmInfo(String cmd){

    }
    @Override
    public void sendFirmUpdate(String cmd){

    }

    /**
     * Copies the device's lloc node, applies the state carried by a 0D reply or A1 push, marks
     * key_in, and sends the result to SendTcpStatus; a null message or a payload shorter than one
     * byte publishes nothing.
     */
    public void parserStatus(BtMsg bt_msg) {
        TreeNode curdev = UtilsField.curdev();
        TreeNode t_sts = new TreeNode();
        String veh_sdt;
        if (curdev != null) {
            t_sts.copy(curdev.node("lloc"));
            String oldEng = t_sts.get("eng");
            if (bt_msg != null) {
                String msg;
                Hex.hex2char(bt_msg.msg);
                if (bt_msg.msg.length() >= 2) {
                    msg = bt_msg.msg.substring(0, 2);
                } else {
                    return;
                }
                // Only the first payload byte selects the state: C1 and C2 set lockst and vcl_ant,
                // C5, C6 and A1 00 or 01 set acc and eng.
                if(bt_msg.type.equals("0D")) {
                    if (msg.equals("C1")) {// 上锁
                        t_sts.set("lockst", "1");
                        t_sts.set("vcl_ant", "1");
                    } else if (msg.equals("C2")) { // 解锁
                        t_sts.set("lockst", "0");
                        t_sts.set("vcl_ant", "0");
                    }else if (msg.equals("C5")) { // 启动
                        t_sts.set("acc", "1");
                        t_sts.set("eng", "1");
                    }else if (msg.equals("C6")) { // 熄火
                        t_sts.set("acc", "0");
                        t_sts.set("eng", "0");
                    }
                }else if(bt_msg.type.equals("A1")) {
                    if (msg.equals("00")) { // 启动
                        t_sts.set("acc", "1");
                        t_sts.set("eng", "1");
                    }else if(msg.equals("01")){	// 熄火
                        t_sts.set("acc", "0");
                        t_sts.set("eng", "0");
                    }
                }
                long now = (System.currentTimeMillis() / 1000);
                t_sts.set("key_in", "1");
                // When the engine goes from off to on within 60 s of a start request not yet
                // credited (rdt_sdt older than s_303120), dsdt becomes stopTime() times 60 and
                // rdt_sdt is set to now; a start at 1000 s reported at 1030 s qualifies.
                if(oldEng.equals("0") && t_sts.get("eng").equals("1")){
                    if(now - curdev.getLong("s_303120") < 60 && curdev.getLong("rdt_sdt") < curdev.getLong("s_303120")) {
                        t_sts.set("lstart", now+"");
                        veh_sdt = stopTime()*60 +"";
                        t_sts.set("dsdt",veh_sdt);
                        curdev.set("lloc.dsdt", veh_sdt);
                        curdev.set("rdt", veh_sdt);
                        curdev.set("rdt_sdt", now + "");
                    }
                }
                // After the block above sets rdt_sdt to now, this test fails unless now is below
                // s_303120, so it takes effect when the first did not, such as an engine already
                // on; the value is clamped at zero, and engine off sets dsdt to 0.
                if(t_sts.get("eng").equals("1")){
                    if(now - curdev.getLong("s_303120")<60&&curdev.getLong("rdt_sdt") < curdev.getLong("s_303120")) {
                        int stime=stopTime()*60;
                        stime = stime<=0?0:stime;
                        t_sts.set("dsdt", stime+"");
                        curdev.set("lloc.dsdt", stime+"");
                        curdev.set("rdt", stime+"");
                        curdev.set("rdt_sdt",now+"");
                    }
                }else{
                    t_sts.set("dsdt","0");
                }
                SendTcpStatus.onStatusBt(t_sts);
            }
        }
    }
    public void onMessage() {
        BtMsg bt_msg = new BtMsg();
        TreeNode _json_pdu = new TreeNode();
        if(getResponse(bt_msg) == false) {
            return;
        }
        if(bt_msg.trcd == null || bt_msg.type == null) {
            return;
        }
        // "1F" clears _spaswd and moves to MODE_SET_RAND, so the next sendValid sets the password
        // first.
        if(bt_msg.type.equals("1F"))
        {
            this._spaswd = 0;
            btmode = this.MODE_SET_RAND;
            return ;
        }
        else if(bt_msg.type.equals("0A")) {
            // Validation succeeds only for a two-byte reply whose first byte is 00, such as
            // "0001"; anything else clears _spaswd and retries at once through the
            // password-setting path.
            if(bt_msg.msg.length() == 4 && bt_msg.msg.substring(0, 2).equals("00")){
                btmode = this.MODE_VALID;
                UtilsField.setBtOnline(UtilsField.tid(), true);
                return ;
            }
            else
            {
                this._spaswd = 0;
                sendValid();
                return ;
            }
        }
        else if(bt_msg.type.equals("0B"))
        {
            // The password was accepted, so validation is retried with it.
            this._spaswd = 1;
            sendValid();
            return ;
        }
        else if(bt_msg.type.equals("A1"))
        {
            parserStatus(bt_msg);
            return ;
        }
        else if(bt_msg.type.equals("0D")) {
            if (_req != null) {
                try {
                    // The second payload byte is the result: "C100" answers the slot with 000000
                    // and parserStatus records lockst 1; any other reply gives EC0101.
                    if (bt_msg.msg.length() == 4 && bt_msg.msg.substring(2, 4).equals("00")) {
                        _json_pdu.clear();
                        UtilsField.setRetCode(_json_pdu, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, _json_pdu);
                        _req = null;

                    } else {
                        _json_pdu.clear();
                        UtilsField.setRetCode(_json_pdu, "EC0101");
                        CmdHelper.sendMessage(_req._slot, 0, _json_pdu);
                        _req = null;
                    }
                } catch (NullPointerException Ne) {
                }
                UtilsDialog.hideWaiting();
            }
            parserStatus(bt_msg);
        }
        else
        {

            // Other types complete the request only when they match the reply type getCmd stored
            // in _seq; a null _seq is caught and the waiting dialog is still hidden.
            if (_req != null) {
                try {
                    if (_req._seq.equals(bt_msg.type)) {
                        _json_pdu.clear();
                        UtilsField.setRetCode(_json_pdu, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, _json_pdu);
                        parserStatus(bt_msg);
                        _req = null;
                    }
                } catch (NullPointerException ne) {

                }
                UtilsDialog.hideWaiting();
            }
        }
    }
}
