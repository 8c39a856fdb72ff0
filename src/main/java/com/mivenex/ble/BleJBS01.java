/*
 * Implements a BLE command layer for one device. Outgoing commands are framed as hex packets with
 * a byte-sum checksum, and the payload is encrypted with HMAes key 1 or key 2. Incoming hex is
 * reassembled into fixed 40-character frames, decrypted and dispatched by type. A static btmode
 * state machine gates the work: connecting sets MODE_GET_RAND, a D1/A2 reply installs key-2
 * material and moves to MODE_SET_RAND, and a D1/A5 reply with 01 reaches MODE_VALID, after which
 * sendCmd accepts requests. One request at a time is held in _req until a reply, a status frame or
 * a runThread timeout completes it.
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

public class BleJBS01 extends IBleCmd {
    /**
     * Static, so it switches payload encryption for every instance; several builders in
     * getCmd(String, TreeNode) pass true explicitly regardless of it.
     */
    public static boolean btencode = true;
	/**
	 * The single pending request: sendCmd sets it, reply handlers and runThread timeouts clear it,
	 * and several builders in getCmd(String, TreeNode) write into it, so it must be set before
	 * those run.
	 */
	CmdRequest _req;
	private long _stimer;
	private  Timer  _timer;
	private Lock 	_cmdlock=new ReentrantLock();
	final String gsFill="00000000000000000000000000000000";
	/**
	 * Hex-character receive buffer; onRecvice appends to it and getResponse removes whole frames
	 * from its front.
	 */
	String buf="";
	/**
	 * Length in hex characters of the frame at the front of buf; onRecvice sets it to 40 just
	 * before onMessage and getResponse reads it, so it is 0 between frames.
	 */
	int mlen=0;
	/**
	 * When true, any change of engine or lock state plays a sound even without a matching request;
	 * setConnect clears it and each announced change clears it again.
	 */
	boolean init_st=false;
	long 	_bleunlocked=0;
	/**
	 * Default validation password; after a successful A5/01 reply, equality with _paswd triggers
	 * sending the stored key to the device.
	 */
	String 	_defpaswd="A30601020304050608090A0B0C0D0E0F";
	private Lock 	_lock=new ReentrantLock();
	/**
	 * Password sent in D1 validation frames, always 32 hex characters starting with A306.
	 */
	private String _paswd;
	/**
	 * Builds _paswd from the stored key or a fixed fallback and keeps the first 32 characters. A
	 * 32-character key gives A306 plus its first 28 characters, and the fallback gives 4+34=38
	 * characters cut to 32. Returns 0 in every case.
	 */
	int getkey(){
		String key=UtilsField.btkey();
		_paswd=("A306"+(key.isEmpty()?"01020304050608090A0B0C0D0E0F000102":key)).substring(0,32);
		return 0;
	}
	@Override
	public void sendValid() {
		if (btmode<=MODE_GET_RAND) BluetoothControl.sendCfg("BE11D1A10102030405060708090A0B0C0D0E0FB9");
		else if (btmode<MODE_VALID) {
			BluetoothControl.sendCfg(cmdValid());
    		gsi++;
		}else if (btmode==MODE_VALID){
		
		}else if (BluetoothControl.connState()==2) {
    		btmode=MODE_GET_RAND;
    		BluetoothControl.sendCfg("BE11D1A10102030405060708090A0B0C0D0E0FB9");
    		gsi++;
		}
	}
	/**
	 * On disconnect this resets the state machine and cancels the timer. On connect it restarts
	 * the handshake from MODE_GET_RAND, reloads the password from the stored key and runs one
	 * runThread tick, which can already send validation. Both paths refresh the shown Bluetooth
	 * status.
	 */
	@Override
    public void setConnect(boolean st) {//mode:0 disconnect 1;new-connect;2:new-connect/recv rand;3:connect/aes-key
       	if (!st){
    		btmode=MODE_UNKNOWN;
    		clear();
    		UtilsField.updateBtSt();
    		return;
		}
		btmode=MODE_GET_RAND;
		init_st=false;
        _bleunlocked=0;
    	getkey();
		checkThread();
		LogManager.i("conn","BleMH01");
		UtilsField.updateBtSt();
	}
	/**
	 * Random payload from the last D1/A2 frame; static like btmode, so all instances share it.
	 */
	static String btrand="";
	/**
	 * Handshake states in order; the code compares them with < and <=, so their numeric order
	 * matters.
	 */
	static final int MODE_UNKNOWN =0;
	static final int MODE_GET_RAND=1;
	static final int MODE_SET_RAND=2;
	static final int MODE_VALID   =3;
	static int btmode=MODE_UNKNOWN;
	/**
	 * Appends a hex chunk and extracts every complete frame. Leading characters are dropped two at
	 * a time until the buffer starts with BE11 or BE00, and each frame is taken as 40 hex
	 * characters. For example, buf "00BE11" plus 36 more characters loses "00" and then holds one
	 * full frame for onMessage. A partial frame stays in buf for the next call. Returns true in
	 * every case.
	 */
	@Override
    public synchronized boolean onRecvice(String val) {
		buf += val;
		LogManager.i("recv", val);
		for (; buf.length() > 2; ) {
			// skip bytes until a packet header BE11 or a key-exchange header BE00
			while (buf.length() >= 4) {
				if (!buf.substring(0, 2).equals("BE")
						|| (!buf.substring(2, 4).equals("11") && !buf.substring(2, 4).equals("00"))) {
					buf = buf.substring(2);
				} else break;
			}
			// mlen must be set before onMessage because getResponse cuts the frame by it;
			// resetting it when the frame is incomplete keeps it 0 until more data arrives.
			if (buf.length() > 2) mlen = 40;
			if (mlen <= 0) break;
			if (buf.length() >= mlen) {
				onMessage();
				mlen = 0;
				continue;
			} else {
				mlen = 0;
				break;
			}
		}
		return true;
    }
	/**
	 * Builds a command-12 frame whose payload getCmd pads with zeros to 32 hex characters.
	 */
	public String cmdLock(String no) {
		return  getCmd("12",no,btencode);
	}
	static int gsi=0;
	static int gsSequence=0;
	/**
	 * Status poll frame (D4/A1); D4 replies whose payload starts with A3 are parsed by
	 * parserStatus.
	 */
	public String cmdTimer(){
		return  getCmd("D4","A1",btencode);
	}
	/**
	 * Both branches build the same D1 frame from _paswd, encrypted with the key for the current
	 * mode.
	 */
	public String cmdValid(){
		if (UtilsField.tid().length()==11) return getCmd("D1",_paswd,btencode);
		else return getCmd("D1",_paswd,btencode);
	}
	public void sendTimer(){
		BluetoothControl.sendCfg(cmdTimer());
	}
	@Override
	public boolean isValid() {
		return btmode==MODE_VALID;
	}
	public boolean isConnect() {
		return btmode!=MODE_UNKNOWN;
	}
	@Override
	public String getValid() {
		return cmdLock("01000000");
	}
	@Override
	public boolean getResponse(BtMsg m){
		if (buf.length()>=mlen) {
			String msg=buf.substring(0,mlen);
			buf=buf.substring(mlen);
			mlen=0;
			return parseMsg(msg, m);
		}
		return false;
	}
    /**
     * Returns true for every frame, so parseMsg goes on to decrypt each one.
     */
    public boolean chkRsp(String msg) {
		return true;
	}
	/**
	 * A frame is BE, 11, a two-character type, a 32-character payload and a two-character
	 * checksum. The payload is decrypted with key 1 until MODE_VALID and with key 2 afterwards,
	 * except D2 frames and D1 frames whose raw payload starts with A5. Exceptions are caught and
	 * true is still returned, so onMessage checks type and trcd for null.
	 */
	public boolean parseMsg(String msg,BtMsg m){
		if (msg.length()<6) return false;
		// Key-exchange frame: if the stored key data is 72 characters, its last 40 (one frame) are
		// sent back. The state moves to MODE_SET_RAND and false is returned, so onMessage handles
		// nothing else.
		if (msg.equals("BE00010101010101010101010101010101010101")){
    		String cmd=UtilsField.btkey(null);
    		btmode=MODE_SET_RAND;
    		LogManager.i("parsekey", "len=" + cmd.length());
    		if (cmd.length()==72) BluetoothControl.sendCfg(cmd.substring(32));
    		return false;
    	}
		if (!chkRsp(msg)) return false;
		try {
			m.pack=msg;
			if (btencode){
				String sfx;
				int vmode=btmode;
				if (vmode<=MODE_GET_RAND){
					sfx=msg.substring(6,msg.length()-2);
					LogManager.i("recve",sfx);
					sfx=HMAes.AES_Key1_Decryption(Hex.hex2char(sfx),16);
					msg=msg.substring(0,6)+sfx+msg.substring(msg.length()-2);
					LogManager.i("recv",msg);
				}else if (vmode<MODE_VALID) {
					sfx=msg.substring(6,msg.length()-2);
					LogManager.i("recv2e",sfx);
					sfx=HMAes.AES_Key1_Decryption(Hex.hex2char(sfx),16);
					msg=msg.substring(0,6)+sfx+msg.substring(msg.length()-2);
					LogManager.i("recv2",msg);
				}else if (!msg.substring(4,6).equals("D2")&&!msg.substring(4,8).equals("D1A5")) {
					// D2 and D1A5 packets arrive unencrypted once validated
					sfx=msg.substring(6,msg.length()-2);
					LogManager.i("recv3e",sfx);
					sfx=HMAes.AES_Key2_Decryption(Hex.hex2char(sfx),16);
					msg=msg.substring(0,6)+sfx+msg.substring(msg.length()-2);
					LogManager.i("recv3",msg);
				}
			}
			// m.pack keeps the raw frame as received; m.msg drops the six-character header and the
			// two-character checksum.
			m.type=msg.substring(4,6);
			m.trsq=m.type;
			m.msg=msg.substring(6,msg.length()-2);
			m.trcd=m.type;
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Completes the pending request from a status frame: success code to its slot, _req cleared,
	 * waiting dialog hidden and the trcd recorded via ActionBleSync.addStatus. rsp is cleared
	 * first so only the return code is sent.
	 */
	private void onStatusDone(CmdRequest request,TreeNode rsp){
		rsp.clear();
		UtilsField.setRetCode(rsp, "000000");
		CmdHelper.sendMessage(request._slot, 0, rsp);
		_req = null;
		UtilsDialog.hideWaiting();
		ActionBleSync.addStatus(request._trcd);
	}
	/**
	 * Applies a D4/A3 status payload to a copy of the device's lloc node, so the previous lockst
	 * and eng stay available for change detection. A change plays a sound only if the old value
	 * was non-empty and either init_st is set or the pending request asked for that state. Returns
	 * with nothing done when there is no device or the payload is under 10 hex characters.
	 */
	public void parserStatus(BtMsg msg){
		CmdRequest request=_req;
		TreeNode dev=UtilsField.curdev();
		TreeNode lloc=new TreeNode();
		TreeNode rsp=new TreeNode();
		char[] data=Hex.hex2char(msg.msg);
		if (dev==null||msg.msg.length()<10) return;
		lloc.copy(dev.node("lloc"));
		String lockst=lloc.get("lockst");
		String eng=lloc.get("eng");
		lloc.set("tid",dev.get("tid"));
		try{
			// byte 4 bit 1: engine / acc on
			if ((data[4]&2)>0){
				lloc.set("eng","1");
				lloc.set("acc","1");
				// eng was read before the update, so this holds only on a real change from a known
				// state.
				if (!lloc.get("eng").equals(eng)&&!eng.isEmpty()){
					if (init_st||(request!=null&&request._trcd.equals("303120"))) MediaUtil.onSuccess("303120");
					init_st=false;
				}
				// Completed even when the state did not change, so a request for the current state
				// succeeds at once.
				if (request!=null&&request._trcd.equals("303120")) onStatusDone(request,rsp);
			}else{
				lloc.set("eng","0");
				lloc.set("acc","0");
				if (!lloc.get("eng").equals(eng)&&!eng.isEmpty()){
					if (init_st||(request!=null&&request._trcd.equals("303125"))) MediaUtil.onSuccess("303125");
					init_st=false;
				}
				if (request!=null&&request._trcd.equals("303125")) onStatusDone(request,rsp);
			}
			// byte 5 bit 0: lock state
			if ((data[5]&1)==0){
				lloc.set("lockst","0");
				if (!lloc.get("lockst").equals(lockst)&&!lockst.isEmpty()){
					if (init_st||(request!=null&&request._trcd.equals("303115"))) MediaUtil.onSuccess("303115");
					init_st=false;
				}
				if (request!=null&&request._trcd.equals("303115")) onStatusDone(request,rsp);
			}else{
				lloc.set("lockst","1");
				if (!lloc.get("lockst").equals(lockst)&&!lockst.isEmpty()){
					if (init_st||(request!=null&&request._trcd.equals("303110"))) MediaUtil.onSuccess("303110");
					init_st=false;
				}
				if (request!=null&&request._trcd.equals("303110")) onStatusDone(request,rsp);
			}
			// Payload byte 6; FF and 00 keep the old voltage, and for example 0C stores volt 12.
			String volt=msg.msg.substring(12,14);
			if (!volt.equals("FF")&&!volt.equals("00")){
				lloc.set("volt",""+Integer.parseInt(volt,16));
				lloc.set("fmvolt",UtilsField.getStVoltStr(lloc));
			}
			// sdt stamps the update in epoch milliseconds before the copy is forwarded.
			lloc.set("sdt",""+System.currentTimeMillis());
			LogManager.i("upd","lloc.st");
			SendTcpStatus.onStatusBt(lloc);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Parses one frame and dispatches on its type: D4 status, D1 handshake, D2 command
	 * acknowledgement and D3 configuration replies. request is read from _req once at entry, so
	 * clearing _req inside a branch does not affect the local copy.
	 */
	public void onMessage(){
		BtMsg msg = new BtMsg();
		TreeNode rsp=new TreeNode();
		CmdRequest request=_req;

		if (getResponse(msg)){
			if (msg.trcd == null) return;
			if (msg.type == null) return;

			if (msg.type.equals("D4")) {
				String head=msg.msg.substring(0,2);
				if (head.equals("A3")) parserStatus(msg);
			}else if (msg.type.equals("D1")) {
				// validation handshake
				String head=msg.msg.substring(0,2),data=msg.msg.substring(2,4);
				// A2 carries the device random, which becomes key-2 material; with btmode now
				// MODE_SET_RAND, sendValid sends the password frame.
				if (head.equals("A2")){
					btmode=MODE_SET_RAND;
					btrand=msg.msg;
					HMAes.AES_Chang_Key2(Hex.hex2char(msg.msg));
					
    				sendValid();
    				UtilsField.updateBtSt();
				}else if (head.equals("A5")){
					// 01 accepts the password. If the default password was used and a 32-character
					// key is stored, the key goes out in an A406 frame encrypted with key 2, since
					// btmode is already MODE_VALID, and _paswd switches to it for later
					// validations.
					if (data.equals("01")){
						btmode=MODE_VALID;
						UtilsField.updateBtSt();
						if (_paswd.equals(_defpaswd)) {
							String key=UtilsField.btkey();
    						if (key.length()==32){
								String novalue=("A406"+key.substring(0,28));
								BluetoothControl.sendCfg(getCmd("D1",novalue,true));
								_paswd=("A306"+key).substring(0,32);
							}
						}
					}else if (data.equals("02")){
						_paswd=_defpaswd;
						sendValid();
					}else if (data.equals("06")){//密码输入错误超5次，请断电后再上电重试
						ToastUtil.makeText("密码输入错误超5次,请断电后再上电重试",17);
					}
				}
			}else if (msg.type.equals("D2")) {
				// Acknowledgement of the pending command: success goes to the request's slot and
				// ActionBleSync.addResponse records the trcd.
				if (request != null) {
					MediaUtil.onCommand(request._trcd);
					if (request._hbs!=null) request._hbs.sendEmptyMessage(0);
					request._bleparm = "suc";
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(request._slot, 0, rsp);
					_req = null;
					UtilsDialog.hideWaiting();
					ActionBleSync.addResponse(request._trcd);
				}else{
					String head = msg.msg.substring(0, 2), data = msg.msg.substring(2, 4);
					TreeNode dev = UtilsField.curdev();
					if (head.equals("A3") && dev != null) {
						TreeNode lloc = dev.node("lloc");
						if (data.equals("01")) lloc.set("lockst", "0");
						else lloc.set("lockst", "1");
						SendTcpStatus.onStatusBt(lloc);
					}
				}
			}else if (msg.type.equals("D3")) {
				TreeNode dev = UtilsField.curdev();
				// Needs both a pending request and a device; otherwise only A3/11 NFC reports are
				// handled. _req is cleared before any branch, so this reply completes the request
				// whatever it contains.
				if (request != null && dev != null){
					String head = msg.msg.substring(0, 2), data = msg.msg.substring(2, 4);
					_req = null;
					Log.e("nfcsst", head+"-"+data);
					UtilsDialog.hideWaiting();
					ActionBleSync.addResponse(request._trcd);
					if (request._trcd.equals("303457")){
						// answered when the command was built
					}else if (!(request._trcd.equals("303167") || request._trcd.equals("303168") || request._trcd.equals("303169")) && !(head.equals("A3") && data.equals("11"))){
						if (request._trcd.equals("303430")){
							DataHelper.setcfg("config.devcfg.303430",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("303431")){
							DataHelper.setcfg("config.devcfg.303431",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("30342A")){
							DataHelper.setcfg("config.devcfg.30342A",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("30342B")){
							DataHelper.setcfg("config.devcfg.30342B",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("30342C")){
							DataHelper.setcfg("config.devcfg.30342C",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("30342E")){
							DataHelper.setcfg("config.devcfg.30342E",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("303539")){
							DataHelper.setcfg("config.devcfg.303539",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("303438")){
							// Gearbox is stored on the device's lloc with a bdt timestamp and the
							// controller is refreshed instead of writing config.
							dev.set("lloc.gearbox",request._bleparm);
							dev.set("lloc.bdt",""+System.currentTimeMillis());
							LogManager.i("upd","lloc.st");
							ControllerHelper.sendUpdate(0,null);
						}else if (request._trcd.equals("301506")){
							DataHelper.setcfg("config.devcfg.301506",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("30342D")){
							DataHelper.setcfg("config.devcfg.30342D",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("30341C")){
							DataHelper.setcfg("config.devcfg.30341C",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("303538")){
							DataHelper.setcfg("config.devcfg.303538",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("303461")){
							DataHelper.setcfg("config.devcfg.303461",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("303462")){
							DataHelper.setcfg("config.devcfg.303462",request._bleparm);
							UtilsApp.gsSwap().set("device.dinfo",dev.get("lloc.dinfo"));
							CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
							UtilsField.save();
						}else if (request._trcd.equals("303402") && data.equals("00")){
							rsp.set("body.firmware", Hex.hexStringToString(msg.msg.substring(4)).toString());
							if (request._h!=null) {
								UtilsField.setRetCode(rsp, "000000");
								Message video = new Message();
								video.what = 0;
								video.arg1 = 0;
								video.obj = request;
								request._rsp = rsp.toJson();
								request._h.sendMessage(video);
							}
							return;
						}
						// Common success path for every trcd that did not return above, including
						// trcds not listed in the chain.
						if (request._hbs!=null) request._hbs.sendEmptyMessage(0);
						request._bleparm = "suc";
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(request._slot, 0, rsp);
						ConnTcp.putRequest(request);
					}else{
						// NFC card status bits
                        String ret = msg.msg.substring(6,8);
                        TreeNode nfcs = rsp.node("body.nfcs");
                        byte[] buff = Hex.hex2byte(ret);
                        int i = 0;
                        // Payload characters 6-8 form one byte, and bits 0 to 6 set entries [0000]
                        // to [0006]; for example 05 marks [0000] and [0002] as 1 and the rest 0.
                        for(;i < 7;i ++) {
                            nfcs.set("[" + String.format("%04X",i)+ "].status", (buff[0] & ( 1 << i )) > 0? "1": "0");
                        }
                        rsp.set("body.st", msg.msg.substring(6,8));
                        Log.e("nfcsst", ret);
                        // The notification is coded 303169 whichever request reached this branch.
                        rsp.set("sys_head.code","303169");
                        rsp.set("code","303169");
                        if (request._hbs!=null) request._hbs.sendEmptyMessage(0);
                        request._bleparm = "suc";
                        UtilsField.setRetCode(rsp, "000000");
                        CmdHelper.sendMessage(request._slot, 0, rsp);
                        ControllerHelper.onNotify(rsp,rsp);
					}
				}else{
					// Without a pending request only an A3/11 report becomes an NFC notification,
					// and nothing is sent to a slot.
					String head = msg.msg.substring(0, 2), data = msg.msg.substring(2, 4);
					if (head.equals("A3") && data.equals("11")){
						String ret = msg.msg.substring(6,8);
						TreeNode nfcs = rsp.node("body.nfcs");
						byte[] buff = Hex.hex2byte(ret);
						int i = 0;
						for(;i < 7;i ++) {
							nfcs.set("[" + String.format("%04X",i)+ "].status", (buff[0] & ( 1 << i )) > 0? "1": "0");
						}
						rsp.set("body.st", msg.msg.substring(6,8));
						Log.e("nfcsst", ret);
						rsp.set("sys_head.code","303169");
						rsp.set("code","303169");
						ControllerHelper.onNotify(rsp,rsp);
					}
				}
			}
    	}
	}
	@Override
	public void clear(){
		_lock.lock();
		if(_timer !=null){
			_timer.cancel();
			_timer =null;
		}
		_lock.unlock();
	}
	@Override
	public void checkThread() {
		runThread();
	}
	/**
	 * _stime is when the last command was built; _thtime is that plus 3000 ms, the deadline
	 * runThread checks.
	 */
	long _stime,_thtime;
	/**
	 * Tick counter; its remainders pick which periodic actions run on a tick.
	 */
	private int _validseq;
	/**
	 * While connected, every 4th tick resends validation until MODE_VALID, every 2nd reads RSSI
	 * and every 10th polls status once valid. The pending request is then answered with EC0177
	 * when the tick is past _thtime or past its _expire minus 3. A command built at time t times
	 * out on the first tick after t+3000. Only the _expire path hides the waiting dialog.
	 */
	private synchronized void runThread(){
		_validseq++;
		_stimer=System.currentTimeMillis();
		if(BluetoothControl.isConnected()){
			if (btmode<MODE_VALID&&_validseq%4==0) sendValid();
			if (_validseq%2==0) BluetoothControl.onReadRemoteRssi();
			if (btmode==MODE_VALID&&_validseq%10==0) sendTimer();
		}
		try{
			if(_req !=null){
				if(_stimer >_thtime){
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req =null;
				}else if(_stimer >_req._expire-3){
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req =null;
				}
			}
		}catch(Exception e){
			UtilsDialog.hideWaiting();
		}
	}

    /**
     * Builds BE, 11 (17 in hex), the two-character code and the payload zero-padded or cut to 32
     * characters. A checksum follows and, if wBtEncode, the payload is encrypted with key 1 up to
     * MODE_GET_RAND and key 2 after. Every branch forms the same plain frame; only the key depends
     * on btmode.
     */
    public String getCmd(String code,String no,boolean wBtEncode){
		String src,enc;
		// The sequence runs 1 to 255, then 0, and wraps; it advances on every frame, including
		// handshake frames and polls.
		++gsSequence;
		if (gsSequence > 255)
			gsSequence = 0;

		String sfx=(no+"000000000000000000000000000000000000").substring(0,32);

		// Only the first frame built for a request gets a sequence, since sendCmd clears _seq
		// before building.
		if (_req != null && _req._seq.isEmpty())
			_req._seq = String.format("%02X", gsSequence);

		if(wBtEncode)
		{
			int vmode = btmode;
			if (vmode <= MODE_GET_RAND) {
				src = String.format("BE%02X%s%s",17,code,sfx);
			}else if(vmode < MODE_VALID){
				if (UtilsField.roleid().equals("R02501")){
					src = String.format("BE%02X%s%s",17,code,sfx);
				}else src = String.format("BE%02X%s%s",17,code,sfx);
			}else {
				src = String.format("BE%02X%s%s",17,code,sfx);
			}
		}else src = String.format("BE%02X%s%s",17,code,sfx);

		// checksum over the plain packet
		char[] vencode = Hex.hex2char(src);
		int len = 0;
		for (char b : vencode) len += b;
		enc = String.format("%02X",len&0x000000FF);

		//AES
		if (wBtEncode) {
			LogManager.i("send", src);
			// Only characters after the six-character header are encrypted; the header stays
			// plain, as parseMsg expects on received frames.
			String content=src.substring(6);

			int vmode = btmode;
			if (vmode<=MODE_GET_RAND){
				content=HMAes.AES_Key1_Encryption(Hex.hex2char(content),16);
			}else if(vmode<MODE_VALID){
				if (UtilsField.roleid().equals("R02501")){
					content=HMAes.AES_Key2_Encryption(Hex.hex2char(content),16);
				}else content=HMAes.AES_Key2_Encryption(Hex.hex2char(content),16);
			}else {
				content=HMAes.AES_Key2_Encryption(Hex.hex2char(content),16);
			}
			src=src.substring(0,6)+content;
			LogManager.i("send en", src);
		}
		return src + enc;
	}
	@Override
    public synchronized void sendCmd(final CmdRequest request) {
		checkThread();
		if (btmode!=MODE_VALID||!BluetoothControl.isConnected()){
			if (request._hb!=null) request._hb.sendEmptyMessage(0);
			return;
		}

		_cmdlock.lock();
		_req =request;
		_req._seq="";

		String cmd=getCmd(request._trcd,request._keys);
		_stime= System.currentTimeMillis();
		// Deadline read by runThread: 3000 ms after the frame was built.
		_thtime=_stime+3000;
		LogManager.i("cmd", request._trcd);
		
		BluetoothControl.sendCfg(cmd);
		
		_cmdlock.unlock();
    }

	@Override
	public int bleShake() {
		TreeNode dev=UtilsField.curdev();
		if (dev!=null&&BLESend.isValid()&&UtilsField.isShake()){
			if (dev.getInt("lloc.lockst")>0){
				dev.set("lloc.lockst","0");
				BLESend.Unlock();
				MediaUtil.onMP("shake",MyApplication.getInstance(),1);
				ControllerHelper.sendUpdate(0,null);
			}else{
				BLESend.Lock();
				dev.set("lloc.lockst","1");
				MediaUtil.onMP("shake",MyApplication.getInstance(),1);
				ControllerHelper.sendUpdate(0,null);
			}
		}
		return 1;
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
    public void setScreen(boolean val) {

	}

	@Override
	public void initFrimUpdate(OnBleMsg pmsg, int ts) {

	}

	@Override
	public void sendFirmUpdate(String cmd) {

    }

	@Override
	public void sendFirm(String cmd) {

	}

	@Override
	public void sendFirmInfo(String cmd) {

	}

	@Override
	public void sendFirmCheck(String cmd) {

	}

	@Override
	public String getCmd(String trcd, TreeNode rsp) {
		if(trcd.equals("303130")) {
			return getCmd("D2", "A102",true);
		}
		if(trcd.equals("303131")) {
			return getCmd("D2", "A102",true);
		}
		if(trcd.equals("303101")) {
			return getCmd("D2", "A103",true);
		}
		if(trcd.equals("303110")) {
			return getCmd("D2", "A100",true);
		}
		if(trcd.equals("303115")) {
			return getCmd("D2", "A101",true);
		}
		if(trcd.equals("303402")) {
			return getCmd("D3","A100",btencode);
		}
		if(trcd.equals("303424")) {
			return getCmd("D3","A102"+String.format("%02X",rsp.getInt("brand")),btencode);
		}
		// For the NFC requests _bleparm holds the trcd itself rather than a value.
		if(trcd.equals("303169")) {
			_req._bleparm = "303169";
			return getCmd("D3","A11100",btencode);
		}
		if(trcd.equals("303167")) {
			_req._bleparm = "303167";
			// idx is appended as one byte after the sub-command; idx 3 gives A2110103.
			return getCmd("D3","A21101"+String.format("%02X",rsp.getInt("idx")),btencode);
		}
		if(trcd.equals("303168")) {
			_req._bleparm = "303168";
			return getCmd("D3","A21102"+String.format("%02X",rsp.getInt("idx")),btencode);
		}
		if(trcd.equals("303143")) {
			return getCmd("D3","A21401",true);
		}
		if(trcd.equals("303144")) {
			return getCmd("D3","A21400",true);
		}
		if(trcd.equals("303457")) {
			// start bonding and answer the request right away
			final String cmd =  getCmd("D3","A22001",btencode);
			UtilsApp.gsBtCtrl();
			// Bonding starts one second later on the main looper only if the device is not yet
			// bonded; a RuntimeException from createBond is ignored.
			if (!BluetoothControl.isBound(UtilsField.tid())) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							UtilsApp.gsBtCtrl().createBond();
						} catch (RuntimeException e) {
						}
					}
				}, 1000);
			}
			// The request is answered as successful before the frame is sent, and _req is cleared,
			// so neither runThread nor a D3 reply completes it again.
			TreeNode retmsg=new TreeNode();
            retmsg.clear();
			UtilsField.setRetCode(retmsg, "000000");
			CmdHelper.sendMessage(_req._slot, 0, retmsg);
			MediaUtil.onCommand(_req._trcd);
			_req=null;
			UtilsDialog.hideWaiting();
			return cmd;
		}
		if(trcd.equals("303461")) {
			_req._bleparm = rsp.get("btpke");
			return getCmd("D3","A221"+String.format("%02X",rsp.getInt("btpke")),true);
		}
		if(trcd.equals("303462")) {
			_req._bleparm = rsp.get("btpkerate");
			return getCmd("D3","A222"+String.format("%02X",rsp.getInt("btpkerate")),true);
		}
		if(trcd.equals("303430")) {
			_req._bleparm = rsp.get("303430");
			return getCmd("D3","A224"+String.format("%02X",rsp.getInt("303430")),true);
		}
		if(trcd.equals("303431")) {
			_req._bleparm = rsp.get("303431");
			return getCmd("D3","A225"+String.format("%02X",rsp.getInt("303431")),true);
		}
		if(trcd.equals("30342A")) {
			_req._bleparm = rsp.get("30342A");
			return getCmd("D3","A226"+String.format("%02X",rsp.getInt("30342A")),true);
		}
		if(trcd.equals("30342B")) {
			_req._bleparm = rsp.get("30342B");
			return getCmd("D3","A227"+rsp.get("30342B"),true);
		}
		if(trcd.equals("30342C")) {
			_req._bleparm = rsp.get("30342C");
			return getCmd("D3","A228"+rsp.get("30342C"),true);
		}
		if(trcd.equals("30342E")) {
			_req._bleparm = rsp.get("30342E");
			return getCmd("D3","A229"+rsp.get("30342E"),true);
		}
		if(trcd.equals("301506")) {
			_req._bleparm = rsp.get("301506");
			return getCmd("D3","A22E"+rsp.get("301506"),true);
		}
		if(trcd.equals("303539")) {
			_req._bleparm = rsp.get("303539");
			// 303539 and 303438 format in lowercase hex, so 10 gives 0a.
			return getCmd("D3","A22D"+String.format("%02x",rsp.getInt("303539")),true);
		}
		if(trcd.equals("303438")) {
			_req._bleparm = rsp.get("gearbox");
			// The gearbox frame uses code D6 rather than D3.
			return getCmd("D6","A101"+String.format("%02x",rsp.getInt("gearbox")),true);
		}
		if(trcd.equals("30342D")) {
			_req._bleparm = rsp.get("30342D");
			return getCmd("D3","A22A"+rsp.get("30342D"),true);
		}
		if(trcd.equals("30341C")) {
			_req._bleparm = rsp.get("30341C");
			return getCmd("D3","A22B"+rsp.get("30341C"),true);
		}
		if(trcd.equals("303538")) {
			_req._bleparm = rsp.get("303538");
			return getCmd("D3","A22C"+rsp.get("303538"),true);
		}
		// Unmatched trcds return an empty string, which sendCmd still passes to sendCfg.
		return "";
	}

}
