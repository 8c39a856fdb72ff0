/*
 * Drives a BLE device link by building fixed-size hex-string frames, sending them through
 * BluetoothControl.sendCfg and decoding the hex text that onRecvice receives. The link starts in
 * an unknown mode and moves to a key-request mode on connect. It becomes valid once the device
 * answers a type 33 frame with the random key that later encrypts FF12 frames. sendCmd maps a
 * transaction code to a frame and holds the request in _req, or in _swapreq for split pass-through
 * commands, until onMessage matches a reply or runThread times it out. onRecvice reassembles
 * frames in buf and mlen, and getResponse and parseMsg cut, decrypt and split each one before
 * onMessage dispatches on its type byte.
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
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * The send path, the receive path and runThread all share the mutable state here: btmode, btrand,
 * buf, mlen, _req, _swapreq and the sequence counters. sendCmd, onRecvice and runThread are
 * synchronized on the instance.
 */
public class BleYZ201  extends IBleCmd {

    /**
     * Link modes in order of progress. Code compares with < MODE_VALID, so MODE_GET_RAND and
     * MODE_SET_RAND both count as a pending handshake, and any new mode must keep this ordering.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    /**
     * Counts the validation frames that sendValid sends; the field is static, so every instance
     * adds to one count.
     */
    static int  gsi = 0;

    public BleYZ201() {
    }


    //长度
    int mlen = 0;

    /**
     * Random key sent by the device in a type 33 reply, built from its sequence byte plus the
     * payload: 2 + 30 hex chars gives the 32 chars runThread waits for before it stops resending
     * validation.
     */
    String btrand = "";
    /**
     * Handshake mode: setConnect(false) resets it to MODE_UNKNOWN, a connect sets MODE_GET_RAND,
     * an FF050200 frame sets MODE_SET_RAND and a type 33 reply sets MODE_VALID.
     */
    int btmode = MODE_UNKNOWN;
    /**
     * When false, cmdValid, cmdBeacon, cmdStart and cmdLock build plain FF00 frames, and parseMsg
     * leaves FF11 and FF12 payloads undecrypted.
     */
    public boolean btencode = true; //蓝牙加密测试用


    String 		_blelockcmd;
    String 		_bleshakecmd;
    String 		_bleunlockcmd;
    String 		_paswd;
    /**
     * Request awaiting a reply. onMessage and runThread work on a snapshot of it and set it to
     * null once it is answered or timed out, so only one ordinary command is tracked at a time.
     */
    CmdRequest 	_req;
    String 		_lscode = "";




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


    /**
     * The firmware-update hooks in this class do nothing. The upgrade exchange runs through
     * getCmd's 303442 case, getCmd78 and the 78E1, 78E3 and 78E5 replies in onMessage.
     */
    @Override
    public void initFrimUpdate(OnBleMsg ucb, int ufdt) {

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //获取升级信息
    @Override
    public void sendFirm(String type) {

    }
    //升级校验
    @Override
    public void sendFirmCheck(String size){

    }

    //升级
    @Override
    public void sendFirmUpdate(String size) {

    }

    //升级信息
    @Override
    public void sendFirmInfo(String parm) {

    }
	/////////////////////////////////////////////////////////////////////////////////////////////////////


    CmdRequest _swapreq;
    /**
     * Frames of the current split pass-through command, in chunk order.
     */
    List<String> _cmds = new ArrayList<String>();
    /**
     * Reply chunks keyed by their two-hex-digit chunk number. TreeMap's string order matches
     * numeric order for equal-width hex keys, so iteration rebuilds the payload in order. A
     * repeated chunk overwrites its entry instead of raising the count.
     */
    Map<String, String> _cmdrsp = new TreeMap<String, String>();
    /**
     * Sequence byte written into pass-through frames; getCmdSwap passes the same value to every
     * chunk of one command.
     */
    long 		_packseq  = 1;

    @Override
    public synchronized void sendCmd(CmdRequest req) {
        // Runs one pass of the timeout and keep-alive checks before sending, so a stale request is
        // expired before _req is replaced.
        checkThread();
        // Nothing is sent before the handshake completes or while disconnected. The callback gets
        // an EC0175 result followed by an empty message, and _req is cleared.
        if(btmode!=MODE_VALID||!BluetoothControl.isConnected()){
            if(req._hb!=null){
                TreeNode rsp = new TreeNode();
                rsp.clear();
                UtilsField.setRetCode(rsp, "EC0175");
                Message m = new Message();
                m.what = 0;
                m.obj = rsp.toJson();
                req._hb.sendMessage(m);
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
            return;
        }

        String cmd = "";

        // The two pass-through codes are split into chunks and tracked in _swapreq instead of
        // _req, so they can run alongside an ordinary command.
        if(req._trcd.equals("303420") || req._trcd.equals("303402")){
            _cmds.clear();
            _cmdrsp.clear();
            _cmds = getCmdSwap(req._trcd, req._keys);
            _swapreq = req;

            cmd = "";
            // The deadline grows by 2500 ms per chunk from now, so a three-chunk command expires
            // 7500 ms after sending; req and _swapreq are the same object here.
            req._expire = System.currentTimeMillis();
            for(int i=0; i<_cmds.size(); i++){
                _swapreq._expire += 2500;
                cmd += _cmds.get(i);
            }
            // All chunks go out in one sendCfg call as a single concatenated string.
            BluetoothControl.sendCfg(cmd);
            return;
        }else{
            _req = req;
            // Clearing _seq lets getCmd stamp the sequence byte of the frame it builds; reply
            // handlers compare that byte with trsq.
            req._seq = "";
            cmd = getCmd(req._trcd, req._keys);
            // The built frame is kept so that runThread can resend it for the beacon lock and
            // unlock codes.
            if(_req!=null) _req._blecmd = cmd;

            _stime = System.currentTimeMillis();
            // runThread drops the request once the clock passes this point, 5 seconds after
            // sending.
            _thtime = _stime+5000;

            // An empty string means getCmd has no mapping for this code. "-" means getCmd already
            // answered the request itself, so nothing is sent.
            if(cmd.isEmpty()){
                if(req._hb!=null) req._hb.sendEmptyMessage(0);
                _req = null;
            }else if(!cmd.equals("-")){
                ControllerHelper.addLoadingText("lang.tips.command");
                ControllerHelper.addLoadingText("lang.tips.conn_tcp");
                ControllerHelper.addLoadingText("lang.tips.request");
                ControllerHelper.addLoadingText("lang.tips.wait_srv");

                BluetoothControl.sendCfg(cmd);

                ControllerHelper.addLoadingText("lang.tips.response");
                // These two codes expect no reply, so the request is released right after sending.
                if(req._trcd.equals("303433")||req._trcd.equals("303432")) _req = null;
                ActionBleSync.addCtrl(req);
            }
        }
    }



    /**
     * Builds the pass-through payload and splits it into frames of at most 24 hex chars (12 bytes)
     * each. For 303420 with operator 1 the payload is EF, a length byte counting the 57 byte plus
     * the address and value bytes, 57, then address and value. Otherwise it is EF, a length for 52
     * plus the address, 52 and the address alone. Example: addr "0010" and value "AB" give
     * "0010AB", three bytes, so the header is EF0457 and the 12-char payload fits one frame with a
     * chunk count of 1. An unknown code gives an empty list.
     */
    public List<String> getCmdSwap(String cmd, TreeNode keys){
        String code = "";
        List<String> lst = new ArrayList<String>();

        if(cmd.equals("303420"))    //透传
        {
            code = keys.get("addr") + keys.get("value");
            if(keys.get("operator").equals("1"))                            //001写指令
                code = String.format("EF%02X57", 1+code.length()/2) + code;
            else
                code = String.format("EF%02X52", 1+keys.get("addr").length()/2) + keys.get("addr");
        }
        else if(cmd.equals("303402"))           //获取设备固件版本
        {
            code = String.format("EF%02X3F", 1);
        }

        // The chunk count is the ceiling of the length over 24; for example, 30 chars give 1 + 1 =
        // 2 chunks of 24 and 6 chars. Chunk numbers start at 1.
        int cts = code.length()/24 + (code.length()%24>0?1:0), ct = 1;
        while(!code.isEmpty()){
            String s = "";
            if(code.length()>24) { s = code.substring(0, 24); code = code.substring(24); }
            else{ s = code; code = ""; }
            String str = getCmds("E0", _packseq, cts, ct++, s, false);
            lst.add(str);
        }
        return lst;
    }

    /**
     * Builds one frame for a pass-through chunk. Its 15-byte data field holds the chunk count, the
     * chunk number and the chunk byte length, followed by the zero-padded chunk. With enc false,
     * the frame is FF00, the code byte, the sequence byte, the data and a checksum.
     */
    private String getCmds(String trcd, long sequence, int cts, int ct, String msg, boolean enc){
        String code = "";
        String buf = "0000000000000000000000000000";

        UtilsField.btkey(null);

        // Example: 2 chunks, chunk 1, 24 chars gives "020112" plus 24 chars, exactly 30. Shorter
        // chunks are filled from the 28 zeros and cut back to 30 chars.
        code = String.format("%02X%02X%02X", cts, ct, msg.length()/2) + msg;
        code+= buf;
        code = code.substring(0, 30);
        String data = code;

        // Only the first built chunk stamps its sequence, as two hex digits, on the request.
        if(_swapreq!=null&&(_swapreq._seq == null || _swapreq._seq.isEmpty()))
            _swapreq._seq = String.format("%02X", sequence);

        if(enc)
            code = String.format("FF12%s%02X%s", trcd, sequence, data);
        else
            code = String.format("FF00%s%02X%s", trcd, sequence, data);
        LogManager.i("EXTRA_DATA BLE Send", code);

        // The checksum is the byte sum of the plain frame modulo 256. It is taken before any
        // encryption and appended after it.
        char[] cmds = Hex.hex2char(code);
        int i = 0, sum = 0;
        for(i=0; i<cmds.length; i+=1) sum+=cmds[i];
        sum = sum%0x100;
        if(enc){

            // Encryption covers the sequence byte and the data, 16 bytes in all, and uses the
            // device key btrand.
            String srcData = String.format("%02X%s", sequence, data);

            String btkey = btrand;
            SpUtil.getInstance().setBtKey(btkey);
            String str = BleHelper.bleenc(srcData);

            if (btmode<MODE_VALID)
                code = String.format("FF11%s%s", trcd, str);
            else
                code = String.format("FF12%s%s", trcd, str);
        } else {
            code = String.format("FF00%s%02X%s", trcd, sequence, data);
        }


        code+= String.format("%02X", sum);
        return code;
    }
    //////////////////////////////////////////////////
    //简单通讯

    @Override
    public void sendValid(){
        // While a key request is pending (GET_RAND or SET_RAND), the validation frame is sent
        // again. From MODE_UNKNOWN it starts only when connState() reports 2, and the mode first
        // moves to MODE_GET_RAND so later calls take the first branch.
        if (btmode<MODE_VALID&&btmode!=MODE_UNKNOWN) {
            BluetoothControl.sendCfg(cmdValid());
            gsi++;
        }else if(btmode!=MODE_VALID&&BluetoothControl.connState()==2){
            btmode = MODE_GET_RAND;
            BluetoothControl.sendCfg(cmdValid());
            gsi++;
        }
    }

    @Override
    public void setConnect(boolean conn) {
        // On disconnect isValid turns false, so getCmd falls back to FF11 frames until a new type
        // 33 reply arrives.
        if(!conn){
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        }else{
            // The connect time is kept in _contime, and one runThread pass runs at once.
            _contime = System.currentTimeMillis();
            btmode = MODE_GET_RAND;
            checkThread();

            UtilsField.updateBtSt();
        }
    }


    /**
     * Received hex text not yet consumed: onRecvice appends to it and getResponse cuts whole
     * frames off its front.
     */
    String buf;
    /**
     * Reassembles received hex text into frames. Once a complete frame sits at the front of buf,
     * it hands that frame to onMessage and returns true; otherwise it returns false and keeps the
     * partial data. At most one frame is processed per call, so data for further frames waits for
     * the next call.
     */
    @Override
    synchronized public boolean onRecvice(String msg) {
        boolean ret = false;
        buf += msg;
        while(buf.length()>2){
            // mlen 0 means no frame is being assembled. Drop one byte (two hex chars) at a time
            // until buf starts with a known header or fewer than 6 chars remain.
            if(mlen==0){        //搜索发送数据包起始值
                while(buf.length()>=6){
                    if(buf.substring(0, 4).equals("FF00") || buf.substring(0, 4).equals("7878")||buf.substring(0, 4).equals("FF11") || buf.substring(0,4).equals("FF12")) {
                        break;
                    }
                    else buf = buf.substring(2);
                }
                // The length is fixed only once 4 bytes are present. An upgrade frame carries a
                // two-byte length after 7878 counting the bytes after those four; for example,
                // 0010 gives 8 + 32 = 40 chars. Every FF frame is 20 bytes, which is 40 hex chars.
                if(buf.length()>=8){
                    if(buf.startsWith("7878")){        //升级数据包格式
                        String data = buf.substring(4,8);
                        int len = 2*Integer.parseInt(data, 16);
                        mlen = 8+len;
                    }
                    else{               //标准数据长度
                        mlen = 5*4*2;
                    }
                }
            }
            // Wait for more data when no header was found or the frame is still incomplete.
            if(mlen<=0) break;
            if(buf.length()<mlen) break;
            // A status 69 header starting inside the candidate frame marks the current start as an
            // empty packet; one byte is dropped and the header search restarts.
            if(buf.substring(0, mlen).indexOf("FF0069", 2)>0){      //空包
                mlen = 0;
                buf = buf.substring(2);
            }else{
                ret = true;
                break;
            }
        }
        if(ret) onMessage();
        return ret;
    }

    /**
     * Merges a type 69 status frame into st, which is filled from the current device's lloc node,
     * and passes st to SendTcpStatus.onStatusBt. Bit 1 of the first byte marks a vehicle status
     * frame. Bit 3 marks a feature frame whose next byte selects air-clean data. When both bits
     * are set, only the vehicle branch runs. Any exception silently ends parsing.
     */
    public void parserStatus69(IBleCmd.BtMsg msg){
        TreeNode devw = UtilsField.curdev();
        TreeNode st = new TreeNode();
        char[] cms = Hex.hex2char(msg.msg);

        // Frames shorter than 10 chars (5 bytes), or arriving with no current device, are ignored.
        if(devw==null||msg.msg.length()<10)
            return ;

        LogManager.i("EXTRA_DATA st69", msg.msg);

        st.copy(devw.node("lloc"));

        try {

            if ((cms[0] & (1<<1)) > 0)
            {
                String vst = st.get("vst");

                // vst must be 16 hex chars (8 bytes); an invalid or all-zero value is replaced by
                // a default before merging.
                if (vst.length()!=16||vst.equals("0000000000000000"))
                    vst = "0000001000000000";

                // The new vst is frame bytes 1 to 3, old vst byte 3, frame byte 4, then old vst
                // bytes 5 to 7, keeping 16 chars (6 + 2 + 2 + 6).
                vst = msg.msg.substring(2, 8) + vst.substring(6, 8) + msg.msg.substring(8, 10) + vst.substring(10);
                st.set("vst", vst);

                // Byte 6 is the voltage; FF and 00 count as no reading and keep the old value.
                if (!msg.msg.substring(12, 14).equals("FF")
                        && !msg.msg.substring(12, 14).equals("00")) {
                    st.set("volt", ""+Integer.parseInt(msg.msg.substring(12, 14), 16));
                    st.set("fmvolt", UtilsField.getStVoltStr(st));
                }

                if (!msg.msg.substring(14, 16).equals("FF"))
                    st.set("speed", ""+Integer.parseInt(msg.msg.substring(14, 16), 16));

                if (!msg.msg.substring(16, 18).equals("FF"))
                    st.set("fuel", "" + (Integer.parseInt(msg.msg.substring(16, 18), 16)) + "%");

                // Byte 13 is the temperature with an offset of 40, so 0x41 (65) becomes 25.0; FF
                // and 00 mean no reading.
                String op = msg.msg.substring(26, 28);
                if(!op.equals("FF") && !msg.msg.substring(26, 28).equals("00")){
                    float op2 = Integer.parseInt(op, 16)-40.0f;
                    st.set("temp", ""+op2);
                    st.set("fmtmp", UtilsField.getStTempStr(st));
                }

                // The engine flag is read before parseVstStatus so that a change from 0 to 1 can
                // be seen after the new vst is applied.
                String eng = st.get("eng");
                long ts = System.currentTimeMillis()/1000;

                UtilsField.parseVstStatus(st);

                // On an engine start, the start is timed only if a 303120 command went out within
                // the last 60 seconds and is not yet counted in rdt_sdt. It then records the start
                // time and a run duration of stopTime() times 60, and stamps rdt_sdt so the same
                // start is counted once.
                if(eng.equals("0")&&st.get("eng").equals("1")){
                    if(ts-devw.getLong("s_303120")<60&&devw.getLong("rdt_sdt")<devw.getLong("s_303120")){
                        st.set("lstart", ""+ts);
                        String strdsdt = ""+stopTime()*60;
                        st.set("dsdt", strdsdt);
                        devw.set("lloc.dsdt", strdsdt);
                        devw.set("rdt", strdsdt);
                        devw.set("rdt_sdt", ""+ts);
                    }
                }else if(st.get("eng").equals("1")) {

                    // With the engine already running, the duration is filled from stopTime()
                    // times 60, clamped at 0, when devw's dsdt is not below the current second
                    // count and no rdt_sdt stamp is set.
                    if(ts-devw.getLong("dsdt")<=0 && devw.getLong("rdt_sdt")<=0){
                        int tmt = stopTime()*60;
                        if(tmt<=0) tmt = 0;

                        Log.e("lzhvst", ""+devw.get("tid")+"upd timeout"+tmt);
                        st.set("dsdt", ""+tmt);

                        devw.set("lloc.dsdt", ""+tmt);
                        devw.set("rdt", ""+tmt);
                        devw.set("rdt_sdt", ""+ts);
                    }
                }else{
                    // With the engine off, the run duration and its stamp are zeroed.
                    st.set("dsdt", "" + 0);
                    st.set("rdt_sdt", "" + 0);
                }

                SendTcpStatus.onStatusBt(st);

                return ;
            }

            if ((cms[0]&(1<<3))>0)
            {
                // Sub-type 82 carries 13 bytes of air-clean data, from char 4 to char 30.
                if (msg.msg.substring(2, 4).equals("82")) {
                    if (msg.msg.length() < 30) return;

                    String buf = msg.msg.substring(4, 30);            //12 85 12 02 01 0A 00 6200017056535E5600 00
                    st.get("airclean");

                    // Two 12-bit values at chars 14 to 17 and 17 to 20 are widened to 16 bits and
                    // written low byte first, so 0x123 becomes "2301". The rebuilt block is 28
                    // chars, which is 14 bytes.
                    int h = Integer.parseInt(buf.substring(14, 17), 16);
                    int l = Integer.parseInt(buf.substring(17, 20), 16);

                    String s1 = String.format("%04X", h);
                    String s2 = String.format("%04X", l);

                    buf = buf.substring(0, 14) + s1.substring(2, 4) + s1.substring(0, 2) + s2.substring(2, 4) + s2.substring(0, 2) +buf.substring(20,26);
                    // Byte 5 of the block is the temperature, with the same offset of 40.
                    st.set("temp", "" + (Integer.parseInt(buf.substring(10, 12), 16)-40));
                    st.set("fmtmp", UtilsField.getStTempStr(st));


                    // The rebuilt block is stored Base64-encoded.
                    st.set("airclean", Base64Encoder.encode(Hex.hexToBytes(buf)));
                    SendTcpStatus.onStatusBt(st);

                }


                return ;
            }

        }catch (Exception e){}
    }

    /**
     * Takes one frame through getResponse and dispatches on its type: status and upgrade frames,
     * handshake and signal replies, pass-through chunks, and replies to the pending request. req
     * is a snapshot of _req taken first, and handlers that finish a request set _req to null. Most
     * request handlers return early when no request is pending or the sequence byte differs.
     */
    public void onMessage(){
        IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
        TreeNode rsp   = new TreeNode();

        CmdRequest req   = _req;

        if(!getResponse(msg)) return;
        if(msg.trcd==null||msg.type==null) return;


        if(msg.type.equals("69"))
        {
            parserStatus69(msg);
            return;
        }

        // 78E1 means the device accepted a block, so the upload position advances by the last
        // block length.
        if(msg.type.equals("78E1")) {       //升级开始
            BLESend._upos += BLESend._ulen;

            if(BLESend._ucb!=null) BLESend._ucb.onBleMsg(msg);
            return;
        }
        // 78E3 asks for a block by byte offset (4 bytes) and byte length (2 bytes). Both are
        // doubled to index the hex-string file, so offset 0x100 and length 0x80 select chars 512
        // to 768. A request past the end of the file is ignored.
        if(msg.type.equals("78E3")) {       //升级开始

            int pos = 2*Integer.parseInt(msg.msg.substring(8, 16), 16);
            int len = 2*Integer.parseInt(msg.msg.substring(16, 20),16);

            if(pos+len<=BLESend._ufile.length()){
                BLESend._upos = pos;
                BLESend._ulen = len;

                // The reply repeats the first 10 bytes of the request ahead of the file data.
                String buf = String.format("%s%s", msg.msg.substring(0, 20), BLESend._ufile.substring(BLESend._upos, BLESend._upos+BLESend._ulen));

                String s = getCmd78("E0", buf);
                BluetoothControl.sendCfg(s);

                if(BLESend._ucb!=null) BLESend._ucb.onBleMsg(msg);
            }

            return;
        }
        // 78E5 sets the upload position to the length of _ufname and notifies the callback.
        if(msg.type.equals("78E5")) {       //升级开始
            BLESend._upos = BLESend._ufname.length();

            if(BLESend._ucb!=null) BLESend._ucb.onBleMsg(msg);
            return;
        }

        //透传信息
        if(msg.type.equals("33")){          //设备返回随机密钥
            // The random key is the sequence byte plus the 15-byte payload, 32 hex chars. From now
            // on getCmd encrypts with FF12 and this key.
            btrand = msg.trsq+msg.msg;
            btmode = MODE_VALID;
            UtilsField.updateBtSt();
            return;
        }
        // A signal reply counts only with a pending request and an FFFF prefix; the byte after the
        // prefix is stored as the host RSSI.
        if(msg.type.equals("34")){          //设备当前信号
            if(req==null||msg.msg.length()<6) return;
            if(!msg.msg.substring(0,4).equals("FFFF")) return;
            UtilsApp.gsIbeacon().setHostRssi(Integer.parseInt(msg.msg.substring(4,6), 16));
            UtilsDialog.hideWaiting();
            _req = null;
            return;
        }

        // Replies to the settings codes 303463 and 303461. With status 00 and at least 7 bytes,
        // sub-code 0110 carries a flag byte (bit 0 btpke, bit 1 pkeengon) followed by the unlock
        // and lock RSSI thresholds, the same layout that 303461 writes. Sub-code 0112 carries
        // btpke and the read RSSI.
        if(msg.type.equals("10")||msg.type.equals("11")){
            UtilsDialog.hideWaiting();
            String st = msg.msg.substring(0,2);
            try{
                if(st.equals("00") && msg.msg.length()>=14) {
                    if(msg.msg.substring(2,6).equals("0110")){
                        int b = Integer.parseInt(msg.msg.substring(6, 8), 16);
                        rsp.set("body.btpke", (b&1)>0?"1":"0");
                        rsp.set("body.pkeengon", (b&2)>0?"1":"0");
                        rsp.set("body.rssi_unlock", ""+Integer.parseInt(msg.msg.substring(8,10), 16));
                        rsp.set("body.rssi_lock", ""+Integer.parseInt(msg.msg.substring(10,12), 16));
                    }
                    if(msg.msg.substring(2,6).equals("0112")){
                        rsp.set("body.btpke", (msg.msg.substring(6,8).equals("00")?"0":"1"));
                        TreeNode devw = UtilsField.curdev();
                        if(devw!=null) devw.set("rssi_get", ""+Integer.parseInt(msg.msg.substring(8,10), 16));
                        rsp.set("body.rssi_get", ""+Integer.parseInt(msg.msg.substring(8,10), 16));
                    }
                }
            }
            catch (Exception e){}

            // Without a pending request the reply is parsed but not reported.
            if(req!=null){
                rsp.set("req_rsp", "1");
                UtilsField.setRetCode(rsp, "000000");
                CmdHelper.sendMessage(req._slot, 0, rsp);
                ActionBleSync.addResponse(req._trcd, st);

                _req = null;
                return;
            }
        }
        else if(msg.type.equals("14")) {        //清场成功
            // Type 14 completes the request only when its sequence byte matches.
            if(req==null) return;

            if(req._seq.equals(msg.trsq)){

                if(req._hbs!=null) req._hbs.sendEmptyMessage(0);

                req._bleparm = "suc";

                rsp.clear();
                UtilsField.setRetCode(rsp, "000000");
                CmdHelper.sendMessage(req._slot, 0, rsp);
                MediaUtil.onCommand(req._trcd);
                _req = null;

                UtilsDialog.hideWaiting();

                return;
            }
        }
        else if(msg.type.equals("15")){     //查询蓝牙清场
            // The key-settings reply needs at least 13 bytes; bytes 2 to 12 map one to one onto
            // the body fields.
            if(req==null) return;
            if(msg.msg.length()<26) return;

            req._bleparm = "suc";

            rsp.clear();
            rsp.set("body.key_powdey",	msg.msg.substring( 4, 6));
            rsp.set("body.key_powoff",	msg.msg.substring( 6, 8));
            rsp.set("body.key_303000", 	msg.msg.substring(8,10));
            rsp.set("body.key_303110", 	msg.msg.substring(10,12));
            rsp.set("body.key_303115", 	msg.msg.substring(12,14));
            rsp.set("body.key_303130", 	msg.msg.substring(14,16));
            rsp.set("body.key_303131", 	msg.msg.substring(16,18));
            rsp.set("body.key_303132", 	msg.msg.substring(18,20));
            rsp.set("body.key_303133", 	msg.msg.substring(20,22));
            rsp.set("body.key_303120", 	msg.msg.substring(22,24));
            rsp.set("body.key_303125", 	msg.msg.substring(24,26));
            MediaUtil.onCommand(req._trcd);
            _req = null;
            UtilsDialog.hideWaiting();
            //回调
            if(req._h!=null){
                UtilsField.setRetCode(rsp, "000000");
                Message m = new Message();
                m.what = 0; m.arg1 = 0; m.arg2 = 999;
                m.obj  = req;
                req._rsp = rsp.toJson();
                req._h.sendMessage(m);
            }
            return;
        }

        else if(msg.type.equals("3F")){
            // Type 3F needs no pending request. It stores the raw payload bytes Base64-encoded
            // under lloc.aircond and triggers UtilsField.sendUpdate.
            byte[] bt;
            TreeNode devw = UtilsField.curdev();
            if(devw==null) return;
            bt = Hex.getBytes(Hex.decodeHex(msg.msg.toCharArray()));

            TreeNode st = devw.node("lloc");

            try{
                st.set("aircond", Base64Encoder.encode(bt));

                UtilsField.sendUpdate(0, null);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return;

        }

        else if(msg.type.equals("E0")){     //透传回复
            // A pass-through reply chunk holds the chunk count in byte 0, the chunk number in byte
            // 1, the data length in byte 2 and the data from byte 3. Chunk 1 skips two more bytes
            // of its data, so a length of 0x10 takes chars 10 to 38.
            if(_swapreq == null) return;
            String buf = "";
            try
            {

                if (msg.msg.substring(2, 4).equals("01"))
                {
                    buf = msg.msg.substring(10, 6 + Integer.parseInt(msg.msg.substring(4, 6), 16) * 2);
                    _cmdrsp.put(msg.msg.substring(2, 4), buf);
                }
                else
                {
                    buf = msg.msg.substring(6, 6 + Integer.parseInt(msg.msg.substring(4, 6), 16) * 2);
                    _cmdrsp.put(msg.msg.substring(2, 4), buf);
                }

                int ccts = Integer.parseInt(msg.msg.substring(0, 2), 16);
                // Once the number of distinct chunks equals the count, the chunks are joined in
                // key order.
                if (_cmdrsp.size() == ccts)
                {
                    String str = "";
                    Iterator<String> it = _cmdrsp.keySet().iterator();
                    while(it.hasNext()){
                        String key = it.next();
                        str+=_cmdrsp.get(key);
                    }

                    if(_swapreq._trcd.equals("303420"))    //透传
                    {
                        _swapreq._keys.get("value");
                        rsp.clear();
                        // A 303420 reply shorter than 38 chars (19 bytes) raises a toast, and the
                        // callback still gets a success result with an empty body.
                        if (str.length() >= 38)
                        {
                            rsp.set("body.addr", str.substring(2, 6));
                            rsp.set("body.value", str.substring(6));
                        }
                        else
                        {
                            ToastUtil.makeText("无效数据长度", 17);
                        }

                        // With a full callback handler, the request object goes back with arg2
                        // 999; otherwise _hb gets EC0180. Either way the pass-through state is
                        // cleared.
                        if(_swapreq._h!=null) {
                            UtilsField.setRetCode(rsp, "000000");
                            Message m = new Message();
                            m.what = 0; m.arg1 = 0; m.arg2 = 999;
                            m.obj  = _swapreq;
                            _swapreq._rsp = rsp.toJson();
                            _swapreq._h.sendMessage(m);
                            _swapreq = null;
                            _cmds.clear();
                            _cmdrsp.clear();
                            return;
                        }else{
                            UtilsField.setRetCode(rsp, "EC0180");    //透传错误
                            Message m = new Message();
                            m.what = 0;
                            m.obj = rsp.toJson();
                            _swapreq._hb.sendMessage(m);
                            _swapreq = null;
                            _cmds.clear();
                            _cmdrsp.clear();
                            return;
                        }
                    }
                    else if(_swapreq._trcd.equals("303402"))                    //获取设备固件版本
                    {
                        // A firmware reply must start with 76; the rest is hex text converted to a
                        // string.
                        if (str.length() >= 6 && str.substring(0, 2).equals("76"))
                        {
                            rsp.set("body.firmware", Hex.hexStringToString(str.substring(2)).toString());
                        }
                        else
                        {
                            ToastUtil.makeText("invalid ", 17);
                        }

                        if(_swapreq._h!=null) {
                            UtilsField.setRetCode(rsp, "000000");
                            Message m = new Message();
                            m.what = 0; m.arg1 = 0;
                            m.obj  = _swapreq;
                            _swapreq._rsp = rsp.toJson();
                            _swapreq._h.sendMessage(m);

                            _swapreq = null;
                            _cmds.clear();
                            _cmdrsp.clear();
                        }else{
                            UtilsField.setRetCode(rsp, "EC0180");    //透传错误
                            Message m = new Message();
                            m.what = 0;
                            m.obj = rsp.toJson();
                            _swapreq._hb.sendMessage(m);
                            _swapreq = null;
                            _cmds.clear();
                            _cmdrsp.clear();
                        }
                        return;
                    }

                }
            }
            catch (Exception e){
                e.printStackTrace();
                return;
            }
        }
        else if(msg.type.equals("39")){
            if(req!=null){
                if(req._trcd.equals("303117")){     //蓝牙立即开锁
                    BLESend._tmunlock = System.currentTimeMillis();
                    pkecmd = "";
                    ActionBleSync.addResponse("303117");
                }else if(req._trcd.equals("303112")) {  //蓝牙立即关锁
                    BLESend._tmlock = System.currentTimeMillis();
                    pkecmd = "";
                    ActionBleSync.addResponse("303112");
                }else if(req._trcd.equals("303119")) { //蓝牙断电：点火
                    pkecmd = "";
                    ActionBleSync.addResponse("303119");
                }

                _req = null;

                return;
            }

            if(pkecmd.equals("303117")){ //蓝牙他控开锁
                BLESend._tmunlock = System.currentTimeMillis();
                pkecmd = "";
                ActionBleSync.addResponse("303117");
                return;
            }

            if(pkecmd.equals("303112")){ //蓝牙立即关锁
                BLESend._tmlock = System.currentTimeMillis();
                pkecmd = "";
                ActionBleSync.addResponse("303112");
                return;
            }
            if(pkecmd.equals("303119")) { //蓝牙断电：点火
                pkecmd = "";
                ActionBleSync.addResponse("303119");
                return;
            }
        }

         else if(msg.type.equals("12")){
            if(req==null) return;
            // A request with no sequence is accepted here; otherwise the sequence byte must match.
            // Since msg.trcd equals msg.type, every type 12 frame passes the first test.
            if(req._seq==null && msg.trcd.equals("12")){
            }
            else{
                if(!req._seq.equals(msg.trsq)) return;
            }
            if(req._hbs!=null) req._hbs.sendEmptyMessage(0);

            req._bleparm = "suc";

            rsp.clear();
            UtilsField.setRetCode(rsp, "000000");
            CmdHelper.sendMessage(req._slot, 0, rsp);
            MediaUtil.onCommand(req._trcd);
            _req = null;

            UtilsDialog.hideWaiting();

            return;
        }
         else if(msg.type.equals("3C")){
            if(req==null) return;

            if(!req._seq.equals(msg.trsq)) return;

            if(req._hbs!=null) req._hbs.sendEmptyMessage(0);

            req._bleparm = "suc";

            rsp.clear();

            // Byte 1 is the pairing sub-command and byte 2 its index or status.
            String rspCmd = msg.msg.substring(2,4);
            String st = msg.msg.substring(4,6);

            // Each sub-code maps to one result code. 01 gives TE0211 when the index is FF and
            // 000000 otherwise; FF gives TE0213; 02 gives 000000; F2 and 04 give TE0212. Any other
            // sub-code reports nothing but still clears the request.
            if(rspCmd.equals("01")){
                if(st.equals("FF")){            //配对信息已满
                    rsp.set("body.idx", st);
                    UtilsField.setRetCode(rsp, "TE0211");
                    CmdHelper.sendMessage(req._slot, 0, rsp);
                    MediaUtil.onCommand(req._trcd);
                }else{                          //添加成功
                    rsp.set("body.idx", st);
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(req._slot, 0, rsp);
                    MediaUtil.onCommand(req._trcd);
                }
            }else if(rspCmd.equals("FF")){
                UtilsField.setRetCode(rsp, "TE0213");       //无效
                CmdHelper.sendMessage(req._slot, 0, rsp);
                MediaUtil.onCommand(req._trcd);
            }else if(rspCmd.equals("02")) {    //加载成功
                rsp.set("body.idx", st);
                UtilsField.setRetCode(rsp, "000000");
                CmdHelper.sendMessage(req._slot, 0, rsp);
                MediaUtil.onCommand(req._trcd);
            }else if(rspCmd.equals("F2")) {         //无设备信息
                rsp.set("body.idx", st);
                UtilsField.setRetCode(rsp, "TE0212");
                CmdHelper.sendMessage(req._slot, 0, rsp);
                MediaUtil.onCommand(req._trcd);
            }else if(rspCmd.equals("04")) {         //删除结果
                rsp.set("body.st", st);
                UtilsField.setRetCode(rsp, "TE0212");
                CmdHelper.sendMessage(req._slot, 0, rsp);
                MediaUtil.onCommand(req._trcd);
            }

            _req = null;

            UtilsDialog.hideWaiting();

            return;
        }
        else if(msg.type.equals("3B")){
             // Type 3B completes only a request whose _bleparm contains 3032.
             if(req==null) return;
            if(!req._bleparm.contains("3032")) return;

            if(req._hbs!=null) req._hbs.sendEmptyMessage(0);

            req._bleparm = "suc";

            rsp.clear();
            UtilsField.setRetCode(rsp, "000000");
            CmdHelper.sendMessage(req._slot, 0, rsp);
            UtilsDialog.hideWaiting();

            _req = null;
            return;

        }
        else {
            // Any other type completes the pending request with success when the sequence byte
            // matches.
            if(req==null) return;
            if(req._seq==null && msg.trcd.equals("12")){
            }
            else{
                if(!req._seq.equals(msg.trsq)) return;
            }
            if(req._hbs!=null) req._hbs.sendEmptyMessage(0);

            req._bleparm = "suc";

            rsp.clear();
            UtilsField.setRetCode(rsp, "000000");
            CmdHelper.sendMessage(req._slot, 0, rsp);
            _req = null;

            UtilsDialog.hideWaiting();

            return;
        }
    }


    /**
     * Cuts one mlen-char frame off the front of buf and resets mlen to 0 so that onRecvice
     * searches for the next header. With less data than mlen it returns false.
     */
    @Override
    public boolean getResponse(IBleCmd.BtMsg msg) {
        if(buf.length()>=mlen) {
            String pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;

            return parseMsg(pack, msg);
        }

        return false;
    }

    /**
     * Splits a frame into type, sequence and payload, decrypting FF11 and FF12 payloads first. An
     * FF050200 frame only moves the handshake to MODE_SET_RAND and is not dispatched. A parse
     * error is logged and still returns true with the fields left null, and onMessage rejects
     * those.
     */
    public boolean parseMsg(String pack, IBleCmd.BtMsg msg){

        if(pack.length()<6) return false;

        if(pack.substring(0,8).equals("FF050200")){
            btmode = MODE_SET_RAND;
            return false;
        }

        if(chkRsp(pack)){
            try {
                msg.pack = pack;
                // In an upgrade frame, the type is 78 plus the command byte and trsq holds the
                // length field. The payload excludes the 2-byte CRC.
                if(pack.startsWith("7878")){
                    msg.type = "78"+pack.substring(8,10);
                    msg.trsq = pack.substring(4,8);
                    msg.msg  = pack.substring(10, pack.length()-4);
                    msg.trcd = msg.type;
                }
                else{
                    if(btencode){
                        String k = pack.substring(2,4);
                        // The encrypted part runs from char 6 to just before the checksum and must
                        // be whole 16-byte blocks, which is 32 chars for a 40-char frame. FF11
                        // uses the key from UtilsField.btkey and FF12 uses the device key btrand.
                        // The decrypted text replaces the encrypted part between header and
                        // checksum.
                        if(k.equals("11")){
                            String str = pack.substring(6,pack.length()-2);
                            if(str.length()%32!=0) return false;
                            String btkey = UtilsField.btkey(null);
                            SpUtil.getInstance().setBtKey(btkey);
                            String de = BleHelper.decrypt(str);
                            pack = pack.substring(0,6) + de + pack.substring(pack.length() - 2);
                            LogManager.e("11 enkey", ""+str+" de:"+de);
                        }else if(k.equals("12")){
                            String str = pack.substring(6,pack.length()-2);
                            if(str.length()%32!=0) return false;
                            SpUtil.getInstance().setBtKey(btrand);
                            String de = BleHelper.decrypt(str);
                            pack = pack.substring(0,6) + de + pack.substring(pack.length() - 2);
                            LogManager.e("11 enkey", ""+str+" de:"+de);
                        }
                    }

                            Log.e("lzhble response", "" + pack);

                            // The type is byte 2, the sequence byte 3, and the payload runs from
                            // byte 4 up to the checksum, 15 bytes in a 20-byte frame.
                            msg.type = pack.substring(4,6);
                            msg.trsq = pack.substring(6,8);
                            msg.msg  = pack.substring(8, pack.length()-2);
                            msg.trcd = msg.type;

                }
            }catch (StringIndexOutOfBoundsException e){
                e.printStackTrace();
            }catch (NumberFormatException ne){
                ne.printStackTrace();
            }

            return true;
        }

        return false;
    }

    /**
     * Only FF0069 status frames are checked: the byte sum of all but the last byte, modulo 256,
     * must equal the last byte. Every other frame passes.
     */
    public boolean chkRsp(String pack){
        if(pack.substring(0,6).equals("FF0069")){

            char[] data = Hex.hex2char(pack);
            int i,len=data.length,chk=0;
            for(i=0; i<len-1; i++)
                chk+=data[i];
            chk=chk%256;
            if((char)chk==data[len-1]) return true;

            return false;
        }

        return true;
    }

    ////////////////////////////////////////////////////////////////////

    @Override
    public void clear(){
        // Cancels and releases the timer while holding _lock.
        _lock.lock();
        if(_timer!=null) { _timer.cancel(); _timer = null; }
        _lock.unlock();
    }

    /**
     * _stime is the send time of the current request and _thtime its hard deadline; _contime is
     * the connect time.
     */
    long 		_contime, _stime, _thtime;
    private long 		_stimer;
    private Timer 		_timer;
    private Lock           _lock = new ReentrantLock();
    /**
     * Counts runThread passes: every 4th pass may resend validation and every 2nd pass requests an
     * RSSI read.
     */
    private int 		_validseq = 0;

    @Override
    public void checkThread() {
        runThread();
    }

    /**
     * Runs one housekeeping pass: validation retries, RSSI polling and distance updates, then
     * pass-through expiry, then retries or timeouts for the request snapshot.
     */
    synchronized private void runThread(){
        CmdRequest req = _req;

        _validseq++;
        _stimer = System.currentTimeMillis();

        if(BluetoothControl.isConnected()){
            // Validation repeats until the mode is valid and btrand holds 32 chars.
            if((btmode<MODE_VALID||btrand.length()!=32)&&_validseq%4==0)
                sendValid();

            if(_validseq%2==0){
                BluetoothControl.onReadRemoteRssi();
            }
        }

        // If nothing has been sent for over 5 seconds, sendDis sends a distance frame, but only on
        // a valid link.
        if((_stimer-BluetoothControl.tmsend)>5000)
            sendDis();


        try {
            // An expired pass-through request is reported to _h with arg2 -999, or to _hb as an
            // empty message, and its chunks are dropped.
            if(_swapreq!=null&&_stimer>_swapreq._expire){
                Message m = new Message();
                m.what = 0; m.arg1 = 0; m.arg2 = -999;
                m.obj  = _swapreq;
                if(_swapreq._h!=null) _swapreq._h.sendMessage(m);
                else if(_swapreq._hb!=null) _swapreq._hb.sendEmptyMessage(0);
                _swapreq = null;
                _cmds.clear();
                _cmdrsp.clear();
            }

            if(req==null) return;

            // The beacon codes are retried from req._tmsend. One resend follows after 1 second,
            // flagged by _ret 11 so it happens once, and a final resend after 2 seconds also
            // releases the request. These codes skip the other timeouts.
            if(req._trcd!=null && (req._trcd.equals("303119")||req._trcd.equals("303112")||req._trcd.equals("303117"))  ){
                if(_stimer-req._tmsend>2000){
                    BluetoothControl.sendCfg(req._blecmd);
                    _req = null;
                }else if(_stimer-req._tmsend>1000){
                    if(req._ret!=11){       //超时重发
                        req._ret = 11;
                        BluetoothControl.sendCfg(req._blecmd);
                    }
                }
                return;
            }

            else if(_stimer>_thtime){
                // Past the 5-second send deadline, the request is released with an empty message
                // to _hb and no result code.
                if(req._hb!=null) req._hb.sendEmptyMessage(0);
                _req = null;
            }
            else if(_stimer>req._expire-3){
                // Otherwise, from 3 ms before req._expire, the request fails with EC0177.
                UtilsDialog.hideWaiting();
                UtilsMsg.response(req._slot, req._mode, "EC0177");
                _req = null;
            }
        }catch (Exception e){
            UtilsDialog.hideWaiting();
        }
    }

    private void sendDis(){
        if(btmode==MODE_VALID){
             BluetoothControl.sendCfg(cmdTimer());
        }
    }


    /**
     * Computes a 16-bit CRC with polynomial 0x1021, most significant bit first, over every char of
     * PuchMsg. The int argument only seeds the register, and the result is the register's final
     * value. Each byte is moved to the top of Data so that its bits can be XORed with the
     * register's top bit one at a time.
     */
    public int do_crc_16(char[] PuchMsg, int Len) {
        int Data = 0;
        for (int num = 0; num < PuchMsg.length; num++) {
            Data = (PuchMsg[num] << 8) & 0xFFFF;
            for (int i = 0; i < 8; i++) {
                if (((Data ^ Len) & 0x8000) == 0x8000)
                    Len = (Len << 1) ^ 0x1021;
                else
                    Len <<= 1;
                Len = Len & 0xFFFF;
                Data <<= 1;
                Data = Data & 0xFFFF;
            }
        }
        return Len & 0xFFFF;
    }

    /**
     * Builds an upgrade frame: 7878, a 2-byte length equal to 2 plus the payload bytes, the
     * command byte, the payload, and then the CRC of all of that seeded with 0. For example, a
     * 10-byte payload gives length 000C.
     */
    public String getCmd78(String cmd, String msg){
        String code = "";
        UtilsField.btkey(null);

        code = String.format("7878%04X%s%s", 2+msg.length()/2, cmd, msg);
        code = String.format("%s%04X", code, do_crc_16(Hex.hex2char(code),0));
        LogManager.i("Send", code);

        return code;
    }

    ////////////////////////////////////////////////////////////////////

    int gsSequence= 0;
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Builds a 20-byte frame: the FF marker, a mode byte (00 plain, 11 or 12 encrypted), the code
     * byte, a sequence byte, a 15-byte data field and a checksum. The payload is zero-padded to 15
     * bytes, and a longer payload is cut. In an encrypted frame, the sequence and data (16 bytes)
     * are replaced by BleHelper.bleenc's output. The key is UtilsField.btkey before the handshake
     * finishes and btrand after it.
     */
    public String getCmd(String cmdnm, String cmd, boolean enc){
        String code = "";
        UtilsField.btkey(null);

        // The sequence advances one step per frame built, running 1 to 255 and then wrapping to 0.
        if(++gsSequence>0xFF) gsSequence = 0;

        code = cmd+"0000000000000000000000000000";
        code = code.substring(0, 30);
        String data = code;

        // Only an empty _seq is stamped. sendCmd clears it before building, so the pending request
        // records the sequence its reply must carry.
        if(_req!=null&&_req._seq.isEmpty())
            _req._seq = String.format("%02X", gsSequence);

        if(enc){
            if(btmode<MODE_VALID)
                code = String.format("FF11%s%02X%s", cmdnm, gsSequence, data);
            else
                code = String.format("FF12%s%02X%s", cmdnm, gsSequence, data);
        }
        else
            code = String.format("FF00%s%02X%s", cmdnm, gsSequence, data);
        LogManager.i("Send", code);

        // Checksum example: the plain frame FF 00 34 01 05 followed by zeros sums to 0x139, giving
        // 39. The checksum covers the plain frame even when the body sent is encrypted.
        char[] cmds = Hex.hex2char(code);
        int i = 0, sum = 0;
        for(i=0; i<cmds.length; i+=1) sum+=cmds[i];
        sum = sum%0x100;
        if(enc){

            String srcData = String.format("%02X%s", gsSequence, data);
            String btkey = "";
            if(btmode<MODE_VALID)
            {
                btkey = UtilsField.btkey(null);
            }
            else
            {
                btkey = btrand;
            }

            SpUtil.getInstance().setBtKey(btkey);
            String str = BleHelper.bleenc(srcData);
            if (btmode < MODE_VALID)
                code = String.format("FF11%s%s", cmdnm, str);
            else
                code = String.format("FF12%s%s", cmdnm, str);
        } else {
            code = String.format("FF00%s%02X%s", cmdnm, gsSequence, data);
        }


        code+= String.format("%02X", sum);
        return code;
    }

    /**
     * Sends the distance from UtilsApp's beacon, as hex, in an unencrypted type 34 frame.
     */
    public String cmdTimer(){
        String str;
        int dis = UtilsApp.gsIbeacon().getDis();
        str = String.format("%02X", dis);
        str = getCmd("34", str, false);
        return str;
    }

    /**
     * Builds a type 33 validation frame with a fixed six-byte payload, encrypted when btencode is
     * set; the device answers it with the random key.
     */
    public String cmdValid(){
        String pw = "303030303030";
        _paswd = pw;
        return getCmd( "33", pw, btencode);
    }

    public String cmdBeacon(String cmd){
        return getCmd("39", cmd, btencode);
    }

    /**
     * Appends two bytes to a start command. The first comes from the request's 303413 value when
     * positive, and that value is also saved to config; otherwise it comes from config, and 00
     * becomes 1E. The second byte comes from config 303410. Example: 303413 = 20 and 303410 = 1
     * with cmd 03 give the payload 031401. If parsing fails, whatever st held at that point is
     * sent.
     */
    public String cmdStart(TreeNode req, String cmd){
        TreeNode devw = UtilsField.curdev();
        String st = "1E";
        try{
            if(req.getInt("303413")>0){
                st = String.format("%02X", req.getInt("303413"));
                DataHelper.setcfg("config.devcfg.303413", ""+req.getInt("303413"));
            }else{
                if(devw==null) st = "1E";
                else {
                    st = DataHelper.getcfg("config.devcfg.303413");
                    st = String.format("%02X", Integer.parseInt(st));
                }
            }
            if(st.equals("00")) st = "1E";
            if(devw!=null) devw.set("l_303413", st);
            st = st + String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
        }catch (Exception e){
        }
        return getCmd("12", cmd+st, btencode);
    }

    public String cmdLock(String cmd){
        return getCmd("12", cmd, btencode);
    }

    /**
     * Builds an air-clean command: a type 3B frame with sub-code 82 in front of the given bytes.
     */
    public String cmdAirclean(String cmd){
        return getCmd("3B", "82"+cmd, btencode);
    }


    @Override
    public boolean isValid(){ return btmode==MODE_VALID; }
    /**
     * True from connect until disconnect, including while the handshake is still pending.
     */
    public boolean isConnect(){ return btmode!=MODE_UNKNOWN; }
    @Override
    public String getValid(){
        return cmdValid();
    }


    public static final int TST_STATUS1 = 1;
    public static final int TST_STATUS2 = 2;
    public static final char TST_VCL_LOK = ' ';
    public static final char TST_VCL_ENG = (char)0x10;
    public static final char TST_AUTO_LEFT  = ' ';



    /**
     * Maps a transaction code to a frame. Most door, window and light codes become type 12 lock
     * frames with a one-byte sub-code, and the engine codes go through cmdStart. 303117 goes out
     * as a type 39 beacon frame, the settings codes use unencrypted types 10 and 11, and 303442
     * starts an upgrade. An unknown code returns an empty string, which sendCmd treats as nothing
     * to send.
     */
    @Override
    public String getCmd(String trcd, TreeNode req){
        String cmd = "";

        if(trcd.equals("303130")){          //关左门
            cmd = cmdLock("06");
        }
        else if(trcd.equals("303131")){     //关右门
            cmd = cmdLock("07");
        }
        else if(trcd.equals("303124")){      //左门遥控
            cmd = cmdLock("10");
        }
        else if(trcd.equals("303125")){      //右门解锁
            cmd = cmdLock("04");
        }
        else if(trcd.equals("303126")){     //车门自开
            cmd = cmdLock("0E");
        }
        else if(trcd.equals("303127")){     //车门锁闭
            cmd = cmdLock("0F");
        }else if(trcd.equals("303120")){    //启动发电机
            // A start also stamps s_303120 in seconds and clears the run-time fields;
            // parserStatus69 uses these to time the engine start.
            TreeNode devw = UtilsField.curdev();
            if (devw != null) {
                devw.set("s_303120", "" + System.currentTimeMillis()/1000);
                devw.set("lloc.dsdt", "0");
                devw.set("rdt", "0");
                devw.set("rdt_sdt", "0");
            }
            cmd = cmdStart(req, "03");
        }else if(trcd.equals("303121")){    //发电机开关
            cmd = cmdStart(req, "0C");
        }else if(trcd.equals("303122")){    //发电机运行
            cmd = cmdStart(req, "0D");
        }else if(trcd.equals("303101")){    //打开车门
            cmd = cmdLock("05");
        }
        else if(trcd.equals("303103")){ //左门快速解锁
            cmd = cmdLock("61");
        }
        else if(trcd.equals("303110")){     //车门遥控布防
            // Mode 1 selects the alternative sub-code.
            if(req.get("mode").equals("1")){
                cmd = cmdLock("21");
            }
            else{
                cmd = cmdLock("01");
            }
        }
        else if(trcd.equals("303111")){     //车门集控解锁
            cmd = cmdLock("0A");
        }
        else if(trcd.equals("303112")){     //布防
            cmd = cmdLock("51");
        }else if(trcd.equals("303113")){     //视频布防
            cmd = cmdLock("51");
        }
        else if(trcd.equals("303115")){     //车窗遥控关窗
            if(req.get("mode").equals("1")){
                cmd = cmdLock("22");
            }
            else{
                cmd = cmdLock("02");
            }
        }
        else if(trcd.equals("303116")){     //车门集控上锁
            cmd = cmdLock("0B");
        }
        else if(trcd.equals("303117")){     //解防
            cmd = cmdBeacon("52");
        }
        else if(trcd.equals("303118")){     //集控布防
            cmd = cmdLock("52");
        }
        else if(trcd.equals("303132")){     //关闭左侧电动门
            cmd = cmdLock("08");
        }
        else if(trcd.equals("303133")){     //关闭右侧电动门
            cmd = cmdLock("09");
        }
        else if(trcd.equals("303136")){     //开左电动门
            cmd = cmdLock("15");
        }
        else if(trcd.equals("303137")){     //开右电动门
            cmd = cmdLock("16");
        }
        else if(trcd.equals("303143")){     //前氛围灯
            cmd = cmdLock("13");
        }
        else if(trcd.equals("303144")){     //后氛围灯
            cmd = cmdLock("14");
        }
        else if(trcd.equals("303457")){     //静音解锁
            try {
                cmd = cmdLock("53");
            }catch (Exception e){
                // If building fails, the request is answered with success here, and "-" tells
                // sendCmd not to send.
                TreeNode rsp = new TreeNode();
                rsp.clear();
                UtilsField.setRetCode(rsp, "000000");
                CmdHelper.sendMessage(_req._slot, 0, rsp);
                MediaUtil.onCommand(_req._trcd);
                _req = null;
                UtilsDialog.hideWaiting();

                return "-";
            }
        }
        else if(trcd.equals("303463")){     //蓝牙查询设置
           return getCmd("10", "0111", false);
        }
        else if(trcd.equals("303461")){     //蓝牙解锁设置
            if(req.get("operator").equals("1")){
                // The flag byte packs btpke in bit 0 and pkeengon in bit 1, so both set to 1 give
                // 03; the unlock and lock RSSI bytes follow.
                return getCmd("11", String.format("0110%02X%02X%02X", req.getInt("btpke")|(req.getInt("pkeengon")<<1), req.getInt("rssi_unlock"), req.getInt("rssi_lock")), false);
            }
            else{
                return getCmd("10", String.format("0110"), false);
            }

        }
        else if(trcd.equals("303442")){     //蓝牙升级
            // The upload session id increments and, past 9999, wraps to a random value from 0 to
            // 665. The payload is the id, the file size in bytes (the hex string length halved)
            // and _ufname.
            BLESend._ussid++;
            if(BLESend._ussid>9999) BLESend._ussid = (int)(666.0*Math.random())%1000;
                return getCmd78("E2",String.format("%04X%04X%s", BLESend._ussid, BLESend._ufile.length()/2, BLESend._ufname));
        }

        return cmd;
    }


    ////////////////////////////////////////////////////////////////////
    //人工操作
    @Override
    public int sendBleLockSet(){ //需要确认有没有蓝牙
        // Records a lock locally without sending it. When PKE is enabled, an unlock is not yet
        // matched by a lock, and more than 4 seconds have passed since that unlock, the lock
        // counter catches up, both lock stamps are set and 0 is returned; otherwise -1.
        if(!UtilsField.isBlePke()) return -1;                       //不支持无钥匙

        if(BLESend._unlocked<=BLESend._locked) return -1;          //没有开锁不必要关锁

        if(BLESend._timeunlock>0){
            if(System.currentTimeMillis()-BLESend._timeunlock>4000){
                BLESend._locked   = BLESend._unlocked;
                BLESend._tmlock = BLESend._timelock = System.currentTimeMillis();

                return 0;
            }

            return -1;
        }

        return -1;
    }



    /**
     * Sends a 303112 lock for PKE when the link is valid and more than 4 seconds have passed since
     * the last unlock. It returns 0 after syncing the lock counter, and -1 otherwise.
     */
    @Override
    public int sendBleLock(){ //需要确认有没有蓝牙
        if(!UtilsField.isBlePke()) return -1;                        //不支持无钥匙
        if(!isValid()) return -1;                                  //蓝牙未连接

        // With differing counters or a lock stamp set, a lock is allowed only after an unlock not
        // yet locked.
        if(BLESend._unlocked!=BLESend._locked || BLESend._tmlock!=0){
            if(BLESend._unlocked<= BLESend._locked) return -1;          //没有开锁不必要关锁
        }

        // Reaching here with equal counters means _tmlock is 0, so only the 900 ms gap since the
        // last lock blocks a repeat.
        if(BLESend._unlocked<= BLESend._locked)
            if(BLESend._tmlock!=0 || System.currentTimeMillis()-BLESend._timelock<900) return -1;

        if(BLESend._timeunlock>0)
            if(System.currentTimeMillis()-BLESend._timeunlock>4000){

                CmdRequest req = new CmdRequest();
                req._keys = new TreeNode();
                req._ip = "";
                req._domain = "";
                req._domain2 = "";
                req._domain3 = "";
                req._port = Server.getPortCmd();
                req._timeout = Server.getTimeout();
                req._expire = System.currentTimeMillis()+req._timeout;
                req._slot = -1;
                req._mode = 1;
                req._trcd = "303112";


                sendCmd(req);

                // Equal counters mark the link locked; _tmlock 0 and _timelock set to now start
                // the 900 ms guard.
                BLESend._locked   = BLESend._unlocked;
                BLESend._tmlock   = 0;
                BLESend._timelock = System.currentTimeMillis();
                return 0;
            }

        return -1;
    }

    /**
     * Sends a 303117 unlock for PKE when the link is valid, returning 0; it returns -1 when a
     * guard blocks it.
     */
    @Override
    public int sendBleUnlock(){ //需要确认有没有蓝牙
        if(!UtilsField.isBlePke()) return -1;                       //不支持无钥匙
        if(!isValid()) return -1;                                  //蓝牙未连接

        // When already unlocked, it refuses while _tmunlock is set or within 2.2 s of the last
        // unlock. After 4 s it stamps _tmunlock and refuses. Between 2.2 and 4 s the unlock is
        // sent again.
        if(BLESend._unlocked!=BLESend._locked){                    //已开锁
            if(BLESend._tmunlock!=0) return -1;                   //没超时，不能开锁
            if(System.currentTimeMillis()-BLESend._timeunlock<2200) return -1;
            if(System.currentTimeMillis()-BLESend._timeunlock>4000){
                BLESend._tmunlock = System.currentTimeMillis();
                return -1;
            }
        }else if(BLESend._unlocked>0){
            return -1;
        }

        CmdRequest req = new CmdRequest();
        req._keys = new TreeNode();
        req._ip = "";
        req._domain = "";
        req._domain2 = "";
        req._domain3 = "";
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis()+req._timeout;
        req._slot = -1;
        req._mode = 1;
        req._trcd = "303117";

        sendCmd(req);
        // Setting unlocked one above locked keeps the two apart until a lock catches up, and
        // _timeunlock starts the 2.2 s and 4 s windows.
        BLESend._unlocked = BLESend._locked+1;
        BLESend._tmunlock = 0;
        BLESend._timeunlock = System.currentTimeMillis();

        return 0;
    }
}
