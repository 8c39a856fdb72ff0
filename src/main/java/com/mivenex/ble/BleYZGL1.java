/*
 * Drives a hex Bluetooth protocol to a vehicle controller on top of BleYZ. A request enters
 * through sendCmd(CmdRequest), which runs one timeout tick, stores the request in _req and lets
 * getCmd(type, keys) map its transaction code to a checksummed frame and send it through
 * BluetoothControl. Incoming hex is gathered by onDataRecvice, cut into frames by getResponse and
 * parseMsg, and routed by onMessage. Type 21 status frames update lock, door, engine and trunk
 * flags and finish the pending request once the car reports the commanded state, while FF frames
 * answer info reads and writes. Status confirmations and the delayed reply in sendCmd(String,
 * boolean) clear _req, and runThread reports EC0177 for a request still pending past its deadline.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;

public class BleYZGL1 extends BleYZ  {
	/**
	 * Tick counter bumped by every runThread call; its remainders mod 4 and mod 2 pace validation
	 * sends and RSSI reads.
	 */
	private int _validseq = 0;
	private Timer _timer;
	/**
	 * Time of the latest runThread tick, compared against the pending request's deadlines.
	 */
	private long _stimer;
	/**
	 * Last frame built by getCmd2, kept with _retry, which getCmd2 resets to 0 for each new frame.
	 */
	String _lscmd = "";
	int _retry = 0;
	
	public BleYZGL1() {
	}

	/**
	 * Runs a timeout tick first, so an earlier request whose deadline has passed is reported
	 * before _req is replaced. When btmode is 3 and the link is up, getCmd(trcd, keys) both builds
	 * and sends the frame; otherwise the caller's _hb handler, if set, receives EC0175 and nothing
	 * is sent.
	 */
	public void sendCmd(CmdRequest r1) {
		checkThread();

		if(btmode == 3 && BluetoothControl.isConnected()){
			_cmdlock.lock();
			_req = r1;
			
			// Left empty unless getCmd stamps a sequence number on _req while building a frame.
			r1._seq = "";
		
			String s1 = getCmd(r1._trcd, r1._keys);
			
			_stime = System.currentTimeMillis();
			// Hard deadline 12 seconds after the send, checked by runThread; the frame already
			// went out inside getCmd.
			_thtime = _stime + 12000;
			
			// An empty result means the code is unknown or was sent on the control channel
			// (303335, 303417); _req stays set and only runThread's timeout clears it.
			if(s1.isEmpty()){
				_cmdlock.unlock();
				return;
			}
			
			
			_cmdlock.unlock();
		}else{
			if(r1._hb != null){
				TreeNode r = new TreeNode();
				r.clear();
				UtilsField.setRetCode(r, "EC0175");
	
				Message msg = new Message();
				msg.what = 0;
				msg.obj = r.toJson();
				r1._hb.sendMessage(msg);
			}
			
			_req = null;
		}
	}

	/**
	 * Buffer holds hex text, two characters per byte. Frames of type 21/22/23 are the length byte
	 * plus 8 characters (e.g. "2104…" gives mlen 12); anything over 24 characters has its leading
	 * byte dropped with mlen reset, and the header is read again. FF frames are the length byte times 2 characters,
	 * counted from the start of the buffer.
	 */
	public boolean onDataRecvice(String data) {
		buf += data;
		// At least the two-byte header (4 hex characters) is needed before a length can be read; a
		// shorter tail waits for the next call.
		while(buf.length() >= 4){
			if(buf.substring(0,2).equals("21") || buf.substring(0,2).equals("22") || buf.substring(0,2).equals("23")){
				mlen = Integer.parseInt(buf.substring(2,4), 16) + 8;
                // Example: "2110" gives 16 + 8 = 24 and is kept, while "2111" gives 25, so that 21
                // is treated as noise.
                if (mlen > 24) {
                    mlen = 0;
                    buf = buf.substring(2);
                }
			}else if(buf.substring(0,2).equals("FF")){
				mlen = Integer.parseInt(buf.substring(2,4), 16) * 2;
				// "FF00" declares no length, so the whole buffer is discarded and the loop ends.
				if(mlen == 0){
					buf = "";
                }
			}else{
				// An unknown leading byte is skipped to resync on the next one.
				buf = buf.substring(2);
			}
            if (mlen <= 0)
                continue;

            // onMessage consumes exactly mlen characters through getResponse, so the loop carries
            // on with what follows; an incomplete frame stays buffered and its header is parsed
            // again on the next call.
            if (buf.length() >= mlen) {
                onMessage();
            } else
                break;
		}

		// Returns false for every input.
		return false;
	}

    /**
     * Handles FF replies for _req, or for _qreq when no request is active; with neither, the frame
     * is dropped. The first payload byte is a tag choosing the body field. A result goes to _h as
     * a message whose obj is the request, with the JSON in _rsp; when _h is null it goes as JSON
     * with EC0180 to _hb.
     */
    public void parserFF(IBleCmd.BtMsg msg){
        CmdRequest r1 = _req;
        TreeNode r = new TreeNode();

        if(msg.msg.length() < 2) return;

        String did = "";

        if(r1 == null) {
            if (_qreq == null) {
                return;
            }
            did = _qreq._trcd;
        }else{
            did = r1._trcd;
        }

        try {
            String tag = msg.msg.substring(0, 2);

            if (tag.equals("81")) {
                // Tag 81 decodes the rest of the payload from hex to text as the firmware string.
                r.set("body.firmware", Hex.hexStringToString(msg.msg.substring(2)));
            } else if (tag.equals("82")) {
                r.set("body.brand", msg.msg.substring(2, 4));
            } else if (tag.equals("83")) {
                // Tag 83 takes seven bytes (characters 2 to 16); a shorter payload throws, and the
                // catch drops the frame silently.
                r.set("body.field1", msg.msg.substring(2, 16));
            }else if (tag.equals("86")) {
                r.set("body.303408", Hex.hexStringToString(msg.msg.substring(2, 4)));
            }else if (msg.msg.length() == 4) {
                if(!msg.msg.substring(2).equals("00")) return;

                if(r1 != null){
                    if(r1._h != null) {
                        UtilsField.setRetCode(r, "000000");
                        Message msg1 = new Message();
                        msg1.what = 0;
                        msg1.arg1 = 0;
                        msg1.arg2 = 999;
                        msg1.obj = r1;
                        r1._rsp = r.toJson();
                        r1._h.sendMessage(msg1);
                    }else{
                        UtilsField.setRetCode(r, "EC0180");
                        Message msg1 = new Message();
                        msg1.what = 0;
                        msg1.obj = r.toJson();
                        r1._hb.sendMessage(msg1);
                    }
                }else{
                    UtilsField.setRetCode(r, "EC0101");
                    Message msg1 = new Message();
                    msg1.what = 0;
                    msg1.arg1 = 0;
                    msg1.arg2 = 999;
                    msg1.obj = r1;
                    r1._rsp = r.toJson();
                    r1._h.sendMessage(msg1);
                }
                return;
            }
            
        	// Tagged reads arrive here with their field set; an unknown tag with a longer payload
        	// still reports 000000 with no body field.
        	if(r1 != null){
                if(r1._h != null) {
                    UtilsField.setRetCode(r, "000000");
                    Message msg1 = new Message();
                    msg1.what = 0;
                    msg1.arg1 = 0;
                    msg1.arg2 = 999;
                    msg1.obj = r1;
                    r1._rsp = r.toJson();
                    r1._h.sendMessage(msg1);
                }else{
                    UtilsField.setRetCode(r, "EC0180");
                    Message msg1 = new Message();
                    msg1.what = 0;
                    msg1.obj = r.toJson();
                    r1._hb.sendMessage(msg1);
                }
        	}
        }catch (Exception e1){
        	return;
        }
    }

    /**
     * Only type 21 is decoded, since parseMsg copies type into trcd, so 22 and 23 frames do
     * nothing past the copy. Two status bytes become "1"/"0" flags on a copy of the device's
     * "lloc" node, which goes to SendTcpStatus.onStatusBt. Example: payload "0522" has byte 0 =
     * 0x05 (bit 0x04: eng and acc 1) and byte 1 = 0x22 (0x02: lockst 1; 0x20: trunk 1).
     */
    public void parserStatus(IBleCmd.BtMsg msg){
        TreeNode dev = UtilsField.curdev();
        TreeNode rsp = new TreeNode();
        TreeNode status = new TreeNode();
        char[] chs = Hex.hex2char(msg.msg);

        if(dev == null){
            return;
        }

        if(msg.msg.length() < 2){
            return;
        }

        status.copy(dev.node("lloc"));

        if(msg.trcd.equals("21")){
            if ((chs[0] & 0x04) > 0) {
                status.set("eng", "1");
                status.set("acc", "1");

                // A pending start (303120) finishes when the engine bit reads on, and a stop
                // (303125) in the else branch; commands sent with respond false are confirmed this
                // way.
                if(_req != null && _req._trcd.equals("303120")){
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);

                    MediaUtil.onCommand(_req._trcd);

                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            } else {
                status.set("eng", "0");
                status.set("acc", "0");

                if(_req != null && _req._trcd.equals("303125")){
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);

                    MediaUtil.onCommand(_req._trcd);

                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }

            status.set("dor_rb", ((chs[0] & 0x10) > 0) ? "1" : "0");
			status.set("dor_lb", ((chs[0] & 0x20) > 0) ? "1" : "0");
			status.set("dor_rf", ((chs[0] & 0x40) > 0) ? "1" : "0");
			status.set("dor_lf", ((chs[0] & 0x80) > 0) ? "1" : "0");
			status.set("brk_fot", ((chs[0] & 0x08) > 0) ? "1" : "0");
			status.set("brk_han", ((chs[1] & 0x08) > 0) ? "1" : "0");

			// Either 0x02 or 0x40 in byte 1 counts as locked.
			if(((chs[1] & 0x02) > 0) || ((chs[1] & 0x40) > 0)){
                status.set("lockst", "1");
                if(_req != null && _req._trcd.equals("303110")){
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);

                    MediaUtil.onCommand(_req._trcd);

                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }else{
                status.set("lockst", "0");

                if(_req != null && _req._trcd.equals("303115")){
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);

                    MediaUtil.onCommand(_req._trcd);

                    _req = null;
                    UtilsDialog.hideWaiting();
                }

            }

            // Trunk bit 0x20 confirms 303130 when set and 303131 when clear. Both also get the
            // 1200 ms fallback from sendCmd(String, boolean), and whichever comes first clears
            // _req, so the other does nothing.
            if ((chs[1] & 0x20) > 0) {
                status.set("trunk", "1");

                if(_req != null && _req._trcd.equals("303130")){
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);

                    MediaUtil.onCommand(_req._trcd);

                    _req = null;
					UtilsDialog.hideWaiting();
                }
            } else {
                status.set("trunk", "0");

                if(_req != null && _req._trcd.equals("303131")){
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);

                    MediaUtil.onCommand(_req._trcd);

                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }

            status.set("dor_frn", ((chs[0] & 0x10) > 0) ? "1" : "0");

            SendTcpStatus.onStatusBt(status);
        }
    }

    /**
     * Takes one frame off the buffer and routes it by type byte; frames that fail parsing or carry
     * another type are dropped.
     */
    public void onMessage(){
        IBleCmd.BtMsg msg = new IBleCmd.BtMsg();

        if(!getResponse(msg)){
            return;
        }

        if(msg.trcd == null || msg.type == null){
            return;
        }

        if(msg.type.equals("21")) {
            parserStatus(msg);
        }else if(msg.type.equals("22")) {
            parserStatus(msg);
        }else if(msg.type.equals("23")) {
            parserStatus(msg);
        }else if(msg.type.equals("FF")){
            parserFF(msg);
        }
    }

    public boolean getResponse(IBleCmd.BtMsg r){
        // Zeroing mlen makes onDataRecvice read the next header afresh.
        if(buf.length() >= mlen){
            String s1 = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;

            return parseMsg(s1, r);
        }
        return false;
    }

    /**
     * Every frame passes, so parseMsg relies only on its length test.
     */
    public boolean chkRsp(String s1){
        return true;
    }

    /**
     * Splits a frame into type (byte 0), the length byte stored in trsq, and the rest as payload;
     * with the 4-character minimum these substrings cannot throw. Example: "21020522" gives type
     * 21, trsq 02, msg "0522".
     */
    public boolean parseMsg(String pkg, IBleCmd.BtMsg r) {
        if(pkg.length() < 4){
            return false;
        }

        if(!chkRsp(pkg)){
            return false;
        }

        try{
            r.pack = pkg;
            r.type = pkg.substring(0,2);
            r.trsq = pkg.substring(2,4);
            r.trcd = r.type;
            r.msg = pkg.substring(4);
        }catch (StringIndexOutOfBoundsException ex){
            ex.printStackTrace();
        }catch (NumberFormatException ex){
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * The null check lets this run repeatedly without effect.
     */
    public void clear(){
        if(null != _timer){
            _timer.cancel();
            _timer = null;
        }
    }

    public void checkThread(){
        runThread();
    }

    /**
     * Each call is one tick. While connected, validation is sent every fourth tick only when
     * btmode is below 3, and RSSI is read every second tick. A pending request fails with EC0177
     * once the clock passes _thtime or its _expire less 12, and clearing _req stops status frames
     * and delayed replies from completing it.
     */
    private void runThread(){
        _stimer = System.currentTimeMillis();
        _validseq += 1;

        if(BluetoothControl.isConnected()) {
            if(btmode < 3){
                if (_validseq % 4 == 0) {
                    sendValid();
                }
            }

            if(_validseq % 2 == 0){
                BluetoothControl.onReadRemoteRssi();
            }
        }

        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > (_req._expire - 12)) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception ex) {
            UtilsDialog.hideWaiting();
            ex.printStackTrace();
        }
    }

    /**
     * Short frame: type, payload length in bytes, payload, checksum. Example: type 82, payload
     * 0080 gives "82020080"; byte sum 0x104, low byte 0x04, XOR 0xFF = FB, so "82020080FB". The
     * sequence wraps from 255 to 0 and is stamped on _req but not sent in this frame.
     */
    public String getCmd(String type, String cmd, boolean enc){
        UtilsField.btkey(null);

        gsSequence += 1;
        if(gsSequence > 255) gsSequence = 0;

        if(_req != null){
            _req._seq = String.format("%02X", gsSequence);
        }

        String s1 = String.format("%s%02X%s", type, cmd.length()/2, cmd);

        // checksum: inverted low byte of the byte sum
        char[] ch = Hex.hex2char(s1);
        int crc = 0;
        for(int ii = 0; ii < ch.length; ii++){
            crc += ch[ii];
        }
        s1 += String.format("%02X",(crc % 256) ^ 0xFF);

        return s1;
    }

    /**
     * Long frame whose length byte counts the payload plus 3. Example: type 01, no payload,
     * sequence 5 gives "FA0301"; FA^03^01 = F8, so "FA0301F80A05".
     */
    public String getCmd2(String type, String cmd, boolean enc){
        gsSequence += 1;
        if(gsSequence > 255) gsSequence = 0;

        if(_req != null){
            _req._seq = String.format("%02X", gsSequence);
        }

        String s1 = String.format("FA%02X%s%s", cmd.length()/2 + 3, type, cmd);

        // checksum: XOR of all bytes, followed by 0A and the sequence number
        char[] ch = Hex.hex2char(s1);
        int crc = 0;
        for(int ii = 0; ii < ch.length; ii++){
            crc ^= ch[ii];
        }
        _lscmd = String.format("%s%02X0A%02X", s1, crc % 256, gsSequence);
        _retry = 0;

        return _lscmd;
    }

    /**
     * Type 34, no payload: "3400" with checksum 0x34 ^ 0xFF = CB, giving "3400CB".
     */
    public String cmdTimer(){
        return getCmd("34", "", btencode);
    }

    /**
     * Length is half the hex string's length, so msg needs an even number of hex characters.
     */
    public String cmdBeacon(String msg){
        return getCmd("39", msg, btencode);
    }

    public String getValid(){
        return cmdValid();
    }

    public void setValid(){

    }

    public void sendFirm(String state){
    }

    public void sendFirmCheck(String pack){
    }

    public void sendFirmUpdate(String pack){
    }

    public void sendFirmInfo(String pack){
    }

    public void initFrimUpdate(IBleCmd.OnBleMsg msg, int ver){

    }

    /**
     * Writes the frame at once. With respond set, success for the captured request is posted 1200
     * ms later on the calling thread's Looper, but only while _req is still that request, so one
     * already confirmed, timed out or replaced is not answered twice. An exception while posting
     * is swallowed, leaving the request to a status frame or the timeout.
     */
    public void sendCmd(String cmd, boolean respond){
        BluetoothControl.sendCfg(cmd);
        if(respond){
            try {
                final CmdRequest r1 = _req;
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(respond && r1 != null && _req == r1) {
                            TreeNode r = new TreeNode();
                            r.clear();
                            UtilsField.setRetCode(r, "000000");
                            CmdHelper.sendMessage(r1._slot, 0, r);

                            MediaUtil.onCommand(r1._trcd);

                            _req = null;
                            UtilsDialog.hideWaiting();
                        }
                    }
                }, 1200);
            }catch (Exception ex){
            }
        }
    }

    /**
     * Sends a preface carrying a duration, then the command 1000 ms later. The value comes from
     * "config.devcfg.303413" (default and parse fallback 15, minimum 5), encoded as (dt / 5 - 1)
     * << 5: 15 gives 0x40 and "E1024000AC"; 17 rounds down to the same. Values 5 to 40 fit one
     * byte (0x00 to 0xE0).
     */
    public void sendCmd2(String cmd){
        String str = DataHelper.getcfg("config.devcfg.303413", "15");
        int dt = 15;

        try{
            dt = Integer.parseInt(str);
        }catch (Exception ex){
        }
        if(dt < 5) dt = 5;

        int dt1 = 0xAC;

        int a1 = (dt / 5) - 1;
        int a2 = (a1 << 5);

        BluetoothControl.sendCfg(String.format("E102%02X00%02X", a2, dt1));

        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCfg(cmd);
            }
        }, 1000);
    }

    /**
     * Maps a transaction code to a frame, sends it and returns it. Body-control codes use type 82
     * with a two-byte payload; those sent with respond true get the 1200 ms fallback, the rest
     * rely on parserStatus, parserFF or the timeout.
     */
    public String getCmd(String type, TreeNode keys){
        UtilsField.curdev();

        _trcd = type;
        _t_ctl = System.currentTimeMillis();

        String s1 = "";

        // Both trunk codes send the same 0080 payload; parserStatus tells them apart by which
        // trunk state it confirms.
        if(type.equals("303130")){
            s1 = getCmd("82", "0080", false);
            sendCmd(s1, true);
        }else if(type.equals("303131")){
            s1 = getCmd("82", "0080", false);
            sendCmd(s1, true);
        }else if(type.equals("303125")){//熄火
            s1 = getCmd("82", "0010", false);
            sendCmd(s1, false);
        }else if(type.equals("303120")){//启动
            // Start goes through sendCmd2 with no send-time reply; parserStatus confirms it from
            // the engine bit.
            s1 = getCmd("82", "0010", false);

            sendCmd2(s1);
        }else if(type.equals("303101")){//寻车
            s1 = getCmd("82", "0100", false);
            sendCmd(s1, true);
        }else if(type.equals("303110")){//闭锁
            s1 = getCmd("82", "4000", false);
            sendCmd(s1, false);
        }else if(type.equals("303115")){//解锁
            s1 = getCmd("82", "0800", false);
            sendCmd(s1, false);
        }else if(type.equals("303112")){//闭锁加防
            s1 = getCmd("82", "4000", false);
            sendCmd(s1, false);
        }else if(type.equals("303117")){//解锁撤防
            s1 = getCmd("82", "0800", false);
            sendCmd(s1, false);
        }else if(type.equals("303132")){//开尾箱
            s1 = getCmd("82", "8000", false);
            sendCmd(s1, false);
        } else if(type.equals("303103")){//鸣号
            s1 = getCmd("82", "0008", false);
            sendCmd(s1, true);
        }else if(type.equals("303335")){//修改车牌
            // The name goes as hex of its bytes behind C333; returning "" skips ActionBleSync
            // registration. keys must hold "name".
            BluetoothControl.sendCtrl("C333" + Hex.bytesToHex(keys.get("name").getBytes()));
            return "";
        }else if(type.equals("303417")){//蓝牙匙昵称
            BluetoothControl.sendCtrl("C333" + Hex.bytesToHex(keys.get("name").getBytes()));
            return "";
        }else if(type.equals("303402")){//硬件版本
            // Read types 01, 02, 03 and 06 share their low digit with the reply tags 81, 82, 83
            // and 86 that parserFF decodes.
            s1 = getCmd2("01", "", false);
            sendCmd(s1, false);
        }else if(type.equals("303408")){//品牌
            s1 = getCmd2("06", "", false);
            sendCmd(s1, false);
		}else if(type.equals("303420")){//车架号
            // operator "1" writes field1 with type 05; any other value reads it with type 03. keys
            // must hold "operator".
            if(keys.get("operator").equals("1")) {
                s1 = getCmd2("05", keys.get("field1"), false);
            }else{
                s1 = getCmd2("03", "", false);
            }
            sendCmd(s1, false);
        }else if(type.equals("303424")){//品牌
            if(keys.get("operator").equals("1")) {
                s1 = getCmd2("04", keys.get("brand"), false);
            }else{
                s1 = getCmd2("02", "", false);
            }
            sendCmd(s1, false);
        }

        // Registers with ActionBleSync only a frame actually built for a live request.
        if(!s1.isEmpty()){
            if(_req != null) {
                ActionBleSync.addCtrl(_req);
            }
        }

        return s1;
    }

    /**
     * A shake toggles the lock: stored lockst "1" sends unlock 303115, else lock 303110, and
     * lockst is flipped before any confirmation. The request takes server settings, slot -1, mode
     * 1 and _expire now plus timeout. Returns 0 without sending when validation fails or there is
     * no current device, otherwise 1 after playing "shake".
     */
    public int bleShake(){
        TreeNode dev = UtilsField.curdev();

        if(!isValid() || dev == null) {
            return 0;
        }

        CmdRequest r1 = new CmdRequest();
        r1._keys = new TreeNode();
        r1._ip = Server.getIp();
        r1._domain = Server.getDomain();
        r1._domain2 = Server.getDomain2();
        r1._domain3 = Server.getDomain3();
        r1._port = Server.getPortCmd();
        r1._timeout = Server.getTimeout();
        r1._expire = System.currentTimeMillis() + r1._timeout;
        r1._tmsend = System.currentTimeMillis();
        r1._slot = -1;
        r1._mode = 1;

        if (dev.get("lloc.lockst").equals("1")){
            r1._trcd = "303115";
            dev.set("lloc.lockst", "0");
        } else {
            r1._trcd = "303110";
            dev.set("lloc.lockst", "1");
        }

        sendCmd(r1);
        MediaUtil.onMP("shake", MyApplication.getInstance(), 1);

        return 1;
    }

    public int bleUnLock(){
        return 0;
    }

    public int bleLock(){
        return 0;
    }
}
