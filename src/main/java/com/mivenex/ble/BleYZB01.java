/*
 * Runs one BLE vehicle-controller link. It turns transaction codes into 40-hex-character command
 * frames and sends them through BluetoothControl. Incoming hex text is rebuilt into frames,
 * decrypted when needed, and handled by frame type, either to update the current device node or to
 * answer the waiting CmdRequest. A handshake moves btmode to MODE_VALID once a type "33" reply
 * supplies btrand, the key for "FF12" frames. One ordinary request waits in _req, while
 * multi-packet exchanges use _swapreq with _cmds and _cmdrsp. runThread, reached through
 * checkThread, is the periodic tick that revalidates, reads RSSI, keeps the link busy and expires
 * requests.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcp;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsLight;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Subclass of IBleCmd. All state below belongs to the instance except gsi, which is static and so
 * counts validation frames across instances.
 */
public class BleYZB01 extends IBleCmd {
	/**
	 * Several checks compare btmode with <, so this numeric order matters. Any value below
	 * MODE_VALID means frames still use the stored btkey and the "FF11" header.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	
	/**
	 * Bit masks tested against the first byte of a type "69" status message in parserStatus69.
	 */
	public static final int TST_STATUS1 = 0x1;
	public static final int TST_STATUS2 = 0x2;
	
	public static final char TST_AUTO_LEFT	= 0x20;
	public static final char TST_VCL_ENG    = 0x10;
	public static final char TST_VCL_LOK    = 0x20;
	
	/**
	 * Incremented by sendValid each time it sends a validation frame.
	 */
	static int gsi;
	
	/**
	 * Set to MODE_UNKNOWN on disconnect, MODE_GET_RAND on connect, MODE_SET_RAND when parseMsg
	 * sees an "FF050200" frame, and MODE_VALID when a type "33" reply arrives.
	 */
	int btmode = MODE_UNKNOWN;
	
	/**
	 * Passed as the enc flag by most command builders, and checked by parseMsg before it decrypts
	 * "FF11" and "FF12" frames.
	 */
	public boolean btencode = true;
	
	/**
	 * One-byte frame sequence. getCmd increments it before each frame and wraps it from 255 back
	 * to 0, writes it as two hex digits, and copies it into _req._seq so replies can be matched by
	 * trsq.
	 */
	int gsSequence		= 0;
	final String gsFill	= "00000000000000000000000000000000";
	
	/**
	 * Accumulates received hex text. onRecvice appends to it, and getResponse removes exactly mlen
	 * characters per frame.
	 */
	String buf;
	/**
	 * Zero while the code still searches for a frame header. It becomes 40, the fixed frame length
	 * in hex characters, once a header is found.
	 */
	int mlen	= 0;
	
	/**
	 * Session key taken from the type "33" reply. runThread keeps sending validation while its
	 * length is not 32.
	 */
	String  btrand = "";
	
	String _lscode = "";
	
	/**
	 * _cmds holds the packets of the current multi-packet exchange. _cmdrsp holds reply payloads
	 * keyed by their two-hex packet index; as a TreeMap it iterates keys in sorted order, so "01",
	 * "02" and so on join in sequence.
	 */
	List<String> _cmds = new ArrayList<String>();
	Map<String, String> _cmdrsp = new TreeMap<String, String>();
	/**
	 * _req is the single request waiting for a matched reply. _swapreq is the multi-packet
	 * request, which has its own expiry in runThread.
	 */
	CmdRequest _req;
	CmdRequest _swapreq;
	private Timer _timer;
	/**
	 * Not changed in this class, so every multi-packet frame built by getCmdSwap carries sequence
	 * 01.
	 */
	long _packseq = 1;
	/**
	 * _thtime is set to _stime plus 2000 ms when a frame is sent; runThread drops the pending
	 * request after it. _contime records the moment of connection.
	 */
	long _stime, _thtime, _contime;
	/**
	 * Timestamp of the current runThread tick, shared by all the time checks in that tick.
	 */
	private long _stimer;
	/**
	 * Guards _timer in clear().
	 */
	private Lock _lock = new ReentrantLock();
		
	/**
	 * Tick counter for runThread: validation is retried on every 4th tick and RSSI is read on
	 * every 2nd.
	 */
	private int _validseq = 0;
	
	/**
	 * Refuses with EC0175 when the link is not validated or not connected. Codes 303420 and 303402
	 * go out as a multi-packet exchange tracked by _swapreq. Every other code is built into one
	 * frame by getCmd and parked in _req for onMessage to match. checkThread runs first, so each
	 * send also counts as a tick.
	 */
	@Override
	public synchronized void sendCmd(CmdRequest r) {
		checkThread();
		String cmd;
		
		// On refusal, _hb receives the error JSON and then an empty message, and _req is cleared
		// so no stale request gets matched later.
		if(btmode!=MODE_VALID||!BluetoothControl.isConnected()){			
			if(r._hb!=null){
				TreeNode node = new TreeNode();
				
				node.clear();
				UtilsField.setRetCode(node, "EC0175");
				
				Message msg = new Message();
				msg.what = 0;
				msg.obj = node.toJson();
				r._hb.sendMessage(msg);
				
				r._hb.sendEmptyMessage(0);
			}
			_req = null;
			
			return;
		}
		
		// Any previous exchange is dropped. The expiry is now plus 2500 ms per packet, so two
		// packets give now plus 5000. All packets are joined and handed to sendCfg in one call.
		if(r._trcd.equals("303420") || r._trcd.equals("303402")) {
			_cmds.clear();
			_cmdrsp.clear();
			_swapreq = r;
			_cmds = getCmdSwap(r._trcd, r._keys);
			String tmp = "";
			
			_swapreq._expire = System.currentTimeMillis();
			for(int i=0; i<_cmds.size(); i++) {
				_swapreq._expire += 2500;
				tmp += _cmds.get(i);
			}
			BluetoothControl.sendCfg(tmp);
			
			return;
		}
		
		// _req must be set before getCmd, because several getCmd branches write _req._bleparm and
		// some set _req to null.
		_req = r;
		// An empty _seq lets getCmd stamp the new frame sequence into the request.
		r._seq ="";
		cmd = getCmd(r._trcd, r._keys);
		// Null check needed because the 303119 branch of getCmd clears _req.
		if(_req!=null) _req._blecmd = cmd;
		_stime = System.currentTimeMillis();
		_thtime = _stime + 2000;
		
		// An empty command means no frame exists for this code, including 303399 and codes with no
		// mapping. The caller's _hb is released at once.
		if(cmd.isEmpty()) {
			if(r._hb!=null) r._hb.sendEmptyMessage(0);
			_req = null;
			
			return;
		}
		
		// "-" means getCmd already sent the frame or already answered the request, and has cleared
		// _req, so nothing more is sent here.
		if(cmd.equals("-")) {
			return;
		}
		
		ControllerHelper.addLoadingText("lang.tips.command");
		ControllerHelper.addLoadingText("lang.tips.conn_tcp");
		ControllerHelper.addLoadingText("lang.tips.request");
		ControllerHelper.addLoadingText("lang.tips.wait_srv");
		
		BluetoothControl.sendCfg(cmd);
			
		ControllerHelper.addLoadingText("lang.tips.response");
		
		// For 303433 and 303432, _req is cleared right after sending, so no reply is matched
		// against them here; the request still goes to ActionBleSync.
		if(r._trcd.equals("303433") || r._trcd.equals("303432")) _req = null;
		
		ActionBleSync.addCtrl(r);
	}
	
	/**
	 * Builds the payload "EF" + length byte + op byte + data, then cuts it into 24-hex-character
	 * chunks. Example: when operator is "1", addr "0010" and value "AABBCCDD" give 12 data
	 * characters, so the length byte is 12/2+1 = 7, the frame is "EF0757" plus 12 characters = 18,
	 * and that makes one packet. Other operators send only addr with op "52", and 303402 sends
	 * "EF013F". Unknown codes return an empty list.
	 */
	public List<String> getCmdSwap(String trcd, TreeNode keys){
		List<String> lst = new ArrayList<String>();
		String cmd = "", cmds;
		int cnt, seq=1;
		
		if(trcd.equals("303420")) {
			cmd = keys.get("addr") + keys.get("value");

			if(keys.get("operator").equals("1")) {
				cmds = String.format("EF%02X57", cmd.length()/2+1);
			}else {
				cmds = String.format("EF%02X52", keys.get("addr").length()/2+1);
				cmd = keys.get("addr");
			}
			cmds += cmd;
		}else if(trcd.equals("303402")) {
			cmds = String.format("EF%02X3F", 1);
		}else {
			return lst;	
		}
	
		// Ceiling division. A 30-character payload gives 30/24 = 1 plus 1 for the remainder 6, so
		// two packets of 24 and 6 characters.
		cnt = cmds.length()/24+(cmds.length()%24>0?1:0);
		
		while(!cmds.isEmpty()) {
			if(cmds.length()>24) {
				lst.add(getCmds("E0", _packseq, cnt, seq++, cmds.substring(0, 24), false));
				cmds = cmds.substring(24);
			}else {
				lst.add(getCmds("E0", _packseq, cnt, seq++, cmds, false));
				cmds = "";
			}
		}
		
		return lst;
	}
	
	/**
	 * Builds one packet of a multi-packet exchange. The body is count, index and byte length of
	 * the chunk, then the chunk, zero-padded and cut to 30 characters. Example: count 1, index 1
	 * and chunk "EF013F" give "010103EF013F" plus 18 zeros. With type "E0" and seq 1 the plain
	 * frame is "FF00E001" plus the body, 38 characters, and the checksum brings it to 40.
	 */
	private String getCmds(String type, long seq, int cmds, int idx, String cmd, boolean enc){
		char data[];
		String result="";
		int csum = 0;
		
		UtilsField.btkey(null);
		
		result = String.format("%02X%02X%02X", cmds, idx, cmd.length()/2)
				+cmd
				+"0000000000000000000000000000";
		result = result.substring(0,30);//128bit
		
		// The first packet built stamps its sequence into _swapreq, but only when _seq is null or
		// empty.
		if(_swapreq!=null && (_swapreq._seq==null||_swapreq._seq.isEmpty())) {
			_swapreq._seq = String.format("%02X", seq);
		}
		
		if(enc){
			result = String.format("FF12%s%02X%s", type, seq, result);
		}else{
			result = String.format("FF00%s%02X%s", type, seq, result);
		}
		
		LogManager.i("EXTRA_DATA BLE Send", result);
		
		// The checksum is the byte sum of the plaintext frame modulo 256. For the frame FF 00 E0
		// 01 01 01 03 EF 01 3F the sum is 788, and 788 % 256 = 20, which is appended as "14".
		data = Hex.hex2char(result);
		for(char d : data) {
			csum += (int)d;
		}
		csum = csum%256;
		
		// btrand is stored with setBtKey just before bleenc encrypts the sequence plus frame.
		// Before validation the header is "FF11", and after it "FF12".
		if(enc) {
			String btkey, data1 = String.format("%02X%s", seq, result);

			btkey = btrand;
			SpUtil.getInstance().setBtKey(btkey);
			
			data1 = BleHelper.bleenc(data1);

			if(btmode<MODE_VALID){
				result = String.format("FF11%s%s", type, data1);
			}else{
				result = String.format("FF12%s%s", type, data1);
			}
		}else{
			// The unencrypted frame is rebuilt from the same header around the last 30 body
			// characters.
			result = String.format("FF00%s%02X%s", type, seq, result.substring(result.length()-30));
		}
		
		// The checksum is always computed on the plaintext, even when the sent body is encrypted.
		result = String.format("%s%02X", result, csum);
		
		return result;
	}
	
	@Override
	public void sendValid(){
		if(btmode<MODE_VALID && btmode!=MODE_UNKNOWN){
			BluetoothControl.sendCfg(cmdValid());
			gsi++;
		}else if(btmode != MODE_VALID && BluetoothControl.connState() == 2){
			btmode = MODE_GET_RAND;
			BluetoothControl.sendCfg(cmdValid());
			gsi++;
		}
	}
	
	@Override
	public void setConnect(boolean connect) {
		if(!connect) {
			btmode = MODE_UNKNOWN;
			
			clear();
			
			UtilsField.updateBtSt();
		}else {
			_contime = System.currentTimeMillis();
			btmode = MODE_GET_RAND;
			
			checkThread();
			
			UtilsField.updateBtSt();
		}
	}
	
	@Override
	public synchronized boolean onRecvice(String buffer) {
		boolean ret = false;
		
		buf += buffer;
		
		LogManager.i("EXTRA_DATA recv", buffer);
		
		if( buf.length()>2 ){
			if( mlen==0 ){
				while(buf.length()>=6 && !buf.substring(0,4).equals("FF00") && !buf.substring(0,4).equals("FF11")&& !buf.substring(0,4).equals("FF12")){
					buf = buf.substring(2);
				}
				// Fewer than 6 characters are too few to check a header, so it waits for the next
				// chunk with mlen still 0.
				if(buf.length()<6){
					return ret;
				}
				
				mlen = 40;//fixed frame length
			}
		}else{
			return ret;
		}
		
		if(mlen>0){
			if( buf.length()>=mlen ){
				onMessage();
				
				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * Validation hook called by parseMsg. It accepts every frame.
	 */
	public boolean chkRsp(String msg){
		return true;
	}
	
	/**
	 * Takes one frame through getResponse and handles it by its two-hex type. r holds _req as it
	 * was on entry, so the handlers can still use the request after they set _req to null.
	 */
	public void onMessage(){		
		BtMsg btmsg = new BtMsg();
		CmdRequest r = _req;

		if(!getResponse(btmsg)) {
			return;
		}
		if(btmsg.trcd==null||btmsg.type==null) {
			return;
		}
		
		// Status frames are parsed whether or not a request is waiting.
		if(btmsg.type.equals("69")) {//状态
			parserStatus69(btmsg);
		}else if(btmsg.type.equals("33")) {//Valid 
			// Ends the handshake. In a 40-character frame, trsq is 2 characters and msg is 30, so
			// btrand comes to the 32 characters runThread checks for.
			btrand = btmsg.trsq+btmsg.msg;
			btmode = MODE_VALID;
			UtilsField.updateBtSt();
		}else if(btmsg.type.equals("34") && r!=null) {
			if(btmsg.msg.length()>=6 && btmsg.msg.substring(0, 4).equals("FFFF")) {
				TreeNode curdev = UtilsField.curdev();
				
				if(curdev!=null) curdev.set("rssi_get", ""+Integer.parseInt(btmsg.msg.substring(4,6), 16));
				UtilsApp.gsIbeacon().setHostRssi(Integer.parseInt(btmsg.msg.substring(4,6), 16));

				UtilsDialog.hideWaiting();
			}else {
				return;
			}

			_req = null;
			
			return;
		}else if(btmsg.type.equals("10") || btmsg.type.equals("11")){
			TreeNode node = new TreeNode();

			UtilsDialog.hideWaiting();
			
			String lmode = "", st1 = btmsg.msg.substring(0, 2);
			
			try {
				if(st1.equals("00") && btmsg.msg.length()>=14) {
					lmode = btmsg.msg.substring(2, 4);

					node.set("body.btpke", lmode.equals("00")?"0":"1");
					node.set("body.btpkerate", ""+Integer.parseInt(btmsg.msg.substring(4,6),16));
					node.set("body.rssi_unlock", ""+Integer.parseInt(btmsg.msg.substring(6,8), 16));
					node.set("body.rssi_lock", ""+Integer.parseInt(btmsg.msg.substring(8,10), 16));
					node.set("body.key_303130", ""+Integer.parseInt(btmsg.msg.substring(10,12), 16));
					node.set("body.key_powdey", ""+Integer.parseInt(btmsg.msg.substring(12,14), 16));
				}
			}catch(Exception e) {
				
			}

			if(r!=null){
				node.set("req_rsp", "1");
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(r._slot, 0, node);
				ActionBleSync.addResponse(r._trcd, st1);
				
				_req = null;
			}
			
			return;
		}else if(btmsg.type.equals("14")) {
			if(r!=null){
				if(r._hbs!=null) r._hbs.sendEmptyMessage(0);
				r._bleparm="suc";
				
				TreeNode urCmdResult = new TreeNode();
				urCmdResult.clear();
				UtilsField.setRetCode(urCmdResult, "000000");
				CmdHelper.sendMessage(r._slot, 0, urCmdResult);
				MediaUtil.onCommand(r._trcd);

				if(r._trcd.equals("303902")) {
					if(r._hb!=null) {
						r._hb.sendEmptyMessage(0);
					}else {
						ConnTcp.putRequest(r);
					}
				}

				_req = null;
				
				UtilsDialog.hideWaiting();
			}
		}else if(btmsg.type.equals("15")) {
			TreeNode node = new TreeNode();
			
			if(r!=null && btmsg.msg.length()>=26) {
				node.clear();
				
				node.set("body.key_powdey", ""+Integer.parseInt(btmsg.msg.substring(4,6), 16));
				node.set("body.key_powoff", ""+Integer.parseInt(btmsg.msg.substring(6,8), 16));

				node.set("body.key_303000", ""+Integer.parseInt(btmsg.msg.substring(8,10), 16));
				node.set("body.key_303110", ""+Integer.parseInt(btmsg.msg.substring(10,12), 16));
				node.set("body.key_303115", ""+Integer.parseInt(btmsg.msg.substring(12,14), 16));
				node.set("body.key_303130", ""+Integer.parseInt(btmsg.msg.substring(14,16), 16));
				node.set("body.key_303131", ""+Integer.parseInt(btmsg.msg.substring(16,18), 16));
				node.set("body.key_303132", ""+Integer.parseInt(btmsg.msg.substring(18,20), 16));
				node.set("body.key_303133", ""+Integer.parseInt(btmsg.msg.substring(20,22), 16));
				node.set("body.key_303120", ""+Integer.parseInt(btmsg.msg.substring(22,24), 16));
				node.set("body.key_303125", ""+Integer.parseInt(btmsg.msg.substring(24,26), 16));
				
				node.set("req_rsp", "1");
				MediaUtil.onCommand(r._trcd);

				_req = null;
				
				UtilsDialog.hideWaiting();

				if(r._h!=null) {
					UtilsField.setRetCode(node, "000000");
					
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = 0;
					msg.arg2 = 999;
					msg.obj = r;
					r._rsp = node.toJson();
					r._h.sendMessage(msg);
				}
			}
		}else if(btmsg.type.equals("3F") ) {
			TreeNode node = new TreeNode();
			TreeNode curDev = UtilsField.curdev();
			
			if(curDev==null) return;
			
	    	byte[]      data;
	    	
	        data = Hex.getBytes(Hex.decodeHex(btmsg.msg.toCharArray()));
	    	data = Hex.getBytes(data);
	    	     
	    	node = curDev.node("lloc");
	    	
	    	try{
	    		node.set("aircond", Base64Encoder.encode(data));
				
				UtilsField.sendUpdate(0, null);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
		}else if(btmsg.type.equals("E0")) {
			String recv = "";
			
			if(_swapreq==null) return;
				
			//判断包序
			try {
				if(btmsg.msg.substring(2,4).equals("01")) {
					_cmdrsp.put(btmsg.msg.substring(2,4), btmsg.msg.substring(10, 6+Integer.parseInt(btmsg.msg.substring(4,6),16)*2));
				}else {
					_cmdrsp.put(btmsg.msg.substring(2,4), btmsg.msg.substring(6, 6+Integer.parseInt(btmsg.msg.substring(4,6),16)*2));
				}
				
				int cnt = Integer.parseInt(btmsg.msg.substring(0,2),16);
				
				// The payload is joined only when every packet index has arrived. The TreeMap's
				// sorted keys restore packet order.
				if(_cmdrsp.size()==cnt) {
			    	for (String key : _cmdrsp.keySet()) {  
			    		recv += _cmdrsp.get(key);
			    	}
			    	
			    	//解析报文	
			    	if(_swapreq._trcd.equals("303420")) {
						TreeNode ctrl, node = new TreeNode();
						ctrl = _swapreq._keys;
						String value = ctrl.get("value");
						
						node.clear();
						if(recv.length()>=38) {
							node.set("body.addr", recv.substring(2,6));
							node.set("body.value", recv.substring(6));
						}else {
							ToastUtil.makeText("无效数据长度", 0x11);
						}

						if(_swapreq._h!=null) {
							UtilsField.setRetCode(node, "000000");
							
							Message msg = new Message();
							msg.what = 0;
							msg.arg1 = 0;
							msg.arg2 = 999;
							msg.obj = _swapreq;
							_swapreq._rsp = node.toJson();
							_swapreq._h.sendMessage(msg);
							
							_swapreq = null;
							_cmds.clear();
							_cmdrsp.clear();
						}else {
							UtilsField.setRetCode(node, "EC0180");
							
							Message msg = new Message();
							msg.what = 0;
							msg.obj = node.toJson();
							_swapreq._hb.sendMessage(msg);
							
							_swapreq = null;
							_cmds.clear();
							_cmdrsp.clear();
						}
			    	}else if(_swapreq._trcd.equals("303402")) {
						TreeNode node = new TreeNode();

						if(recv.length()>=6 && recv.substring(0,2).equals("76")) {
							node.set("body.firmware", Hex.hexStringToString(recv.substring(2)).toString());
						}else {
							ToastUtil.makeText("invalid ", 0x11);
						}

						if(_swapreq._h!=null) {
							UtilsField.setRetCode(node, "000000");
							
							Message msg = new Message();
							msg.what = 0;
							msg.arg1 = 0;
							msg.obj = _swapreq;
							_swapreq._rsp = node.toJson();
							_swapreq._h.sendMessage(msg);
							
							_swapreq = null;
							_cmds.clear();
							_cmdrsp.clear();
						}else {
							UtilsField.setRetCode(node, "EC0180");
							
							Message msg = new Message();
							msg.what = 0;
							msg.obj = node.toJson();
							_swapreq._hb.sendMessage(msg);
							
							_swapreq = null;
							_cmds.clear();
							_cmdrsp.clear();
						}
			    	}
				}
			}catch(Exception e) {
				e.printStackTrace();
				
				return;
			}
		}else if(btmsg.type.equals("39")){//beacon lock unlock
			if(r!=null) {
				if(r._trcd.equals("303117")) {
					BLESend._tmunlock = System.currentTimeMillis();
					pkecmd = "";
					ActionBleSync.addResponse("303117");
				}else if(r._trcd.equals("303112")) {
					BLESend._tmlock = System.currentTimeMillis();
					pkecmd = "";
					ActionBleSync.addResponse("303112");
				}else if(r._trcd.equals("303119")){
					pkecmd = "";
					ActionBleSync.addResponse("303119");
				}
				_req = null;
			}else if(pkecmd.equals("303117")) {
				BLESend._tmunlock = System.currentTimeMillis();
				pkecmd = "";
				ActionBleSync.addResponse("303117");
			}else if(pkecmd.equals("303112")) {
				BLESend._tmlock = System.currentTimeMillis();
				pkecmd = "";
				ActionBleSync.addResponse("303112");
			}else if(pkecmd.equals("303119")) {
				pkecmd = "";
				ActionBleSync.addResponse("303119");
			}
			
			return;
		}else if(btmsg.type.equals("3A") && r!=null) {//control
			TreeNode node = new TreeNode();
			
			if(r._seq==null && btmsg.trcd.equals("12")) {
				if(r._hbs!=null) r._hbs.sendEmptyMessage(0);
				r._bleparm="suc";
				
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(r._slot, 0, node);
				MediaUtil.onCommand(r._trcd);

				_req = null;
				
				UtilsDialog.hideWaiting();
				
				return;
			}
			
			if(r._seq.equals(btmsg.trsq)){
				if(r._hbs!=null) r._hbs.sendEmptyMessage(0);
				r._bleparm="suc";
				
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(r._slot, 0, node);
				MediaUtil.onCommand(r._trcd);
				
				_req = null;
				
				UtilsDialog.hideWaiting();
				
				return;
			}
		}else if(btmsg.type.equals("3C") && r!=null) {
			TreeNode node = new TreeNode();
			
			if(r._seq.equals(btmsg.trsq)){
				if(r._hbs!=null) r._hbs.sendEmptyMessage(0);
				r._bleparm="suc";
				
				node.clear();
				String st1, st2;
				st1 = btmsg.msg.substring(2, 4);
				st2 = btmsg.msg.substring(4, 6);
				
				node.set("sys_head.code", r._trcd);
				
				if(st1.equals("01")) {
					if(st2.equals("FF")) {
						node.set("body.idx", st2);
						
						UtilsField.setRetCode(node, "TE0211");
						CmdHelper.sendMessage(r._slot, 0, node);
						MediaUtil.onCommand(r._trcd);
					}else {
						node.set("body.idx", st2);
						
						UtilsField.setRetCode(node, "000000");
						CmdHelper.sendMessage(r._slot, 0, node);
						MediaUtil.onCommand(r._trcd);
					}
					ControllerHelper.onNotify(node, node);
				}else if(st1.equals("FF")) {
					UtilsField.setRetCode(node, "TE0213");
					CmdHelper.sendMessage(r._slot, 0, node);
					MediaUtil.onCommand(r._trcd);
					ControllerHelper.onNotify(node, node);
				}else if(st1.equals("02")) {
					node.set("body.idx", st2);
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(r._slot, 0, node);
					MediaUtil.onCommand(r._trcd);
					ControllerHelper.onNotify(node, node);
				}else if(st1.equals("F2")) {
					node.set("body.idx", st2);
					UtilsField.setRetCode(node, "TE0212");
					CmdHelper.sendMessage(r._slot, 0, node);
					MediaUtil.onCommand(r._trcd);
					ControllerHelper.onNotify(node, node);
				}else if(st1.equals("04")) {
					node.set("body.st", st2);
					UtilsField.setRetCode(node, "TE0212");
					CmdHelper.sendMessage(r._slot, 0, node);
					MediaUtil.onCommand(r._trcd);
					ControllerHelper.onNotify(node, node);
				}
				
				_req = null;
				
				UtilsDialog.hideWaiting();
				
				return;
			}
		}else if(btmsg.type.equals("3B") && r!=null) {//control
			TreeNode node = new TreeNode();
			
			if(r._bleparm.contains("3032")){
				if(r._hbs!=null) r._hbs.sendEmptyMessage(0);
				r._bleparm="suc";
				
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(r._slot, 0, node);
				
				_req = null;
				
				UtilsDialog.hideWaiting();
				
				return;
			}
		}else if(r!=null) {
			TreeNode node = new TreeNode();
			
			if(r._seq==null && btmsg.trcd.equals("12")) {
				if(r._hbs!=null) r._hbs.sendEmptyMessage(0);
				r._bleparm="suc";
				
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(r._slot, 0, node);
				
				_req = null;
				
				UtilsDialog.hideWaiting();
				
				return;
			}
			
			if(r._seq.equals(btmsg.trsq)){
				if(r._hbs!=null) r._hbs.sendEmptyMessage(0);
				r._bleparm="suc";
				
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(r._slot, 0, node);
				
				_req = null;
				
				UtilsDialog.hideWaiting();
				
				return;
			}
		}
	}
	
	@Override
	public boolean getResponse(BtMsg btmsg){
		boolean ret = false;
		
		if(buf.length()>=mlen){
			String    cmd  = buf.substring(0,mlen);
			
			buf  = buf.substring(mlen);
			mlen = 0;
			ret = parseMsg(cmd,btmsg);
		}
		return ret;
	}
	
	/**
	 * The frame is "FF", then mode, then type. An "FF050200" frame only switches to MODE_SET_RAND.
	 * When btencode is set, mode "11" is decrypted with the stored btkey and mode "12" with
	 * btrand. The body between the 6-character header and the 2-character checksum must be a
	 * multiple of 32 hex characters. After decryption, type is characters 4-6, trsq 6-8 and msg
	 * the rest before the checksum.
	 */
	public boolean parseMsg(String pack, BtMsg btmsg){
		if(pack.length()<6) return false;
		
		if(pack.substring(0,8).equals("FF050200")){
			btmode = MODE_SET_RAND;
			return false;
		}
		if(!chkRsp(pack)) return false;
		
		try {
			btmsg.pack = pack;
			if(btencode){
				String rand;
				String mode = pack.substring(2,4);
				if(mode.equals("11")){
					rand = pack.substring(6,pack.length()-2);
					if(rand.length()%32 !=0) return false;
					String keyStr =UtilsField.btkey(null);
					SpUtil.getInstance().setBtKey(keyStr);
					rand = BleHelper.decrypt(rand);
					pack = pack.substring(0,6)+rand+pack.substring(pack.length()-2);
				}else if(mode.equals("12")){
					rand = pack.substring(6,pack.length()-2);
					if(rand.length()%32 !=0) return false;
					SpUtil.getInstance().setBtKey(btrand);
					rand = BleHelper.decrypt(rand);
					pack = pack.substring(0,6)+rand+pack.substring(pack.length()-2);
				}
			}
			
			btmsg.type = pack.substring(4,6);
			btmsg.trsq = pack.substring(6,8);
			btmsg.msg  = pack.substring(8,pack.length()-2);
			btmsg.trcd = btmsg.type;
		}catch( StringIndexOutOfBoundsException e ){
			e.printStackTrace();
		}catch( NumberFormatException e ){
			e.printStackTrace();
		}
		
		return true;
	}

	@Override
	public void clear() {//close timer
		_lock.lock();
		if(_timer!=null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	@Override
	public void checkThread() {
		runThread();
	}
	
	/**
	 * One tick. It retries validation and reads RSSI on the tick multiples, and sends a keep-alive
	 * when more than 8000 ms have passed since BluetoothControl.tmsend. It expires the swap
	 * request (arg2 -999 to _h, or an empty message to _hb) and ages the waiting request.
	 */
	private synchronized void runThread(){
		CmdRequest r = _req;

		_validseq++;
		_stimer = System.currentTimeMillis();
		if( BluetoothControl.isConnected() ){
			if((btmode<MODE_VALID || btrand.length()!=32) && (_validseq%4) == 0){
				sendValid();
			}
			if((_validseq%2) == 0){
				BluetoothControl.onReadRemoteRssi();
			}
		}
		if( _stimer-BluetoothControl.tmsend>8000 ){
			sendDis();
		}
		
		try {
			if(_swapreq!=null && _stimer - _swapreq._expire > 0) {
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = 0;
				msg.arg2 = -999;
				msg.obj = _swapreq;
				
				if(_swapreq._h!=null) _swapreq._h.sendMessage(msg);
				else if(_swapreq._hb!=null) _swapreq._hb.sendEmptyMessage(0);
				
				_swapreq = null;
				_cmds.clear();
				_cmdrsp.clear();
			}
			
			if(r!=null){
				// The beacon codes are resent once after 1000 ms, with r._ret set to 11 so this
				// happens only once, and a last time after 2000 ms, when the request is dropped.
				if(r._trcd!=null&&(r._trcd.equals("303119")||r._trcd.equals("303112")||r._trcd.equals("303117"))) {
					if(_stimer - r._tmsend > 2000) {
						BluetoothControl.sendCfg(r._blecmd);
						_req = null;
					}else if(_stimer - r._tmsend > 1000 && r._ret!=11){
						r._ret = 11;
						BluetoothControl.sendCfg(r._blecmd);
					}
				}else if( _stimer > _thtime ){
					if(r._hb!=null) r._hb.sendEmptyMessage(0);
					_req = null;
				}else if( _stimer > r._expire - 3){
					UtilsDialog.hideWaiting();
					UtilsMsg.response(r._slot, r._mode, "EC0177");
					_req = null;
				}
			}
		}catch(Exception e) {
			UtilsDialog.hideWaiting();
		}
	}

	/**
	 * Keep-alive is sent only on a validated link. It is a type "34" frame carrying the beacon
	 * distance.
	 */
	private void sendDis(){
		if(btmode==MODE_VALID){
			BluetoothControl.sendCfg(cmdTimer());
		}
	}
	
	/**
	 * A first byte with TST_STATUS2 set means vehicle status. The 16-character vst takes msg
	 * characters 2-8, then the two bytes at 8-12 swapped, then the last 6 characters of the
	 * previous vst, or of a default when the old one is invalid. Fields equal to "FF" or "00" are
	 * skipped. Fuel is scaled by 10, so "05" gives 50, and mileage is 3 bytes, so "0003E8" gives
	 * 1000.
	 */
	public void parserStatus69(BtMsg btmsg) {
		TreeNode curDev = UtilsField.curdev();
		TreeNode node = new TreeNode();
		
		char[] data = Hex.hex2char(btmsg.msg);
		
		if(curDev==null) return;
		if(btmsg.msg.length()<10) return;
			
		LogManager.i("EXTRA_DATA st69", btmsg.msg);
		
		node.copy(curDev.node("lloc"));
		
		try {
			if( (data[0] & TST_STATUS2)>0 ){
				String st = node.get("vst");
			
				if(st.length()!=16 || st.equals("0000000000000000")){//状态不正确时使用默认值
					st = "0000001000000000";
				}

				node.set("vst", btmsg.msg.substring(2, 8)+btmsg.msg.substring(10, 12)+btmsg.msg.substring(8, 10)+st.substring(10));
				
				//电压
				if( !btmsg.msg.substring(12, 14).equals("FF") && !btmsg.msg.substring(12, 14).equals("00") ) {
					node.set("volt", ""+Integer.parseInt(btmsg.msg.substring(12, 14), 16));
					node.set("fmvolt", UtilsField.getStVoltStr(node));
				}

				//车速
				if( !btmsg.msg.substring(14, 16).equals("FF")  ) {
					node.set("speed", ""+Integer.parseInt(btmsg.msg.substring(14, 16), 16));
				}
				
				//油耗
				String tmp = btmsg.msg.substring(16, 18); 
				if( !tmp.equals("FF")  && !tmp.equals("00") ) {
					node.set("fuel", ""+Integer.parseInt(tmp, 16)*10);
				}
				
				//均油
				tmp = btmsg.msg.substring(18, 20); 
				if( !tmp.equals("FF")  && !tmp.equals("00") ) {
					node.set("fuel_avg", ""+Integer.parseInt(tmp, 16));
				}
				
				//总里程
				tmp = btmsg.msg.substring(20, 26); 
				if( !tmp.equals("FFFFFF") && !tmp.equals("000000")  ) {
					node.set("mileage", ""+Integer.parseInt(tmp, 16));
				}
				
				//温度
				tmp = btmsg.msg.substring(26, 28); 
				if( !tmp.equals("FF")  && !tmp.equals("00") ) {
					node.set("temp", ""+Integer.parseInt(tmp, 16));
					node.set("fmtmp", UtilsField.getStTempStr(node));
				}
				
				String lstate = node.get("eng");
				long now = System.currentTimeMillis()/1000;
				
				UtilsField.parseVstStatus(node);

				// An engine change from 0 to 1 within 60 s of sending 303120 (s_303120), with no
				// start recorded since then (rdt_sdt), records the start time and sets dsdt to
				// stopTime()*60.
				if(lstate.equals("0") &&  node.get("eng").equals("1") && (now-curDev.getLong("s_303120"))<60 && curDev.getLong("rdt_sdt")<curDev.getLong("s_303120") ){
					node.set("lstart", ""+now);//设置临时开关车时间                         
					long dsdt = stopTime()*60;
					node.set("dsdt", ""+dsdt);
					
					curDev.set("lloc.dsdt", ""+dsdt);
					curDev.set("rdt", ""+dsdt);
					curDev.set("rdt_sdt", ""+now);
				}	
				
				if( node.get("eng").equals("1") ){
					if( (now-curDev.getLong("s_303120"))<60 && curDev.getLong("rdt_sdt")<curDev.getLong("s_303120") ){
						long dsdt = stopTime()*60;
						if(dsdt<=0) dsdt = 0;
						
						node.set("dsdt", ""+dsdt);
						
						curDev.set("lloc.dsdt", ""+dsdt);
						curDev.set("rdt", ""+dsdt);
						curDev.set("rdt_sdt", ""+now);
					}
				}else{
					node.set("dsdt", "0");
				}
				
				SendTcpStatus.onStatusBt(node);
			}else if( (data[0] & 8)>0 ){
				if( btmsg.msg.substring(2,4).equals("82") && btmsg.msg.length()>=30 ){
					Object args[] = new Object[1];
					String tmp = btmsg.msg.substring(4,30);
					String tmp1, tmp2, tmp3, temp;
					int heat, cold;
							
					node.get("airclean");
					
					heat = Integer.parseInt(tmp.substring(14, 17), 16);
					cold = Integer.parseInt(tmp.substring(17, 20), 16);
					
					args[0] = heat;
					tmp1 = String.format("%04X", args);
	
					args[0] = cold;
					tmp2 = String.format("%04X", args);
					
					tmp3 = tmp.substring(0,14)+tmp1.substring(2,4)+tmp1.substring(0,2)+tmp2.substring(2,4)+tmp2.substring(0,2)+tmp.substring(20,26);

					temp = tmp3.substring(10, 12);
					temp = ""+(Integer.parseInt(temp, 16)-40);
					node.set("temp", temp);
					node.set("fmtmp", UtilsField.getStTempStr(node));
					
					node.set("airclean", Base64Encoder.encode(Hex.hexToBytes(tmp3)));
					
					SendTcpStatus.onStatusBt(node);
				}
			}
		}catch(Exception e) {
		}
	}
	
	/**
	 * Builds one frame. The sequence is advanced, and the payload is zero-padded and cut to 30
	 * characters. Example, unencrypted: trcd "34", sequence 5 and parm "FFFF" give "FF003405FFFF"
	 * plus zeros, 38 characters, then the checksum. The header is "FF00" when plain, "FF11" before
	 * validation and "FF12" after.
	 */
	public String getCmd(String trcd, String parm, boolean enc){
		String  result="", cmdstr;
		char    data[];
		int     csum = 0;
		
		UtilsField.btkey(null);
		
		if(++gsSequence>0xff) gsSequence = 0x0;
		
		result = parm+"0000000000000000000000000000";
		result = result.substring(0,30);//128bit
		
		if(_req!=null && _req._seq.isEmpty()) {
			_req._seq = String.format("%02X", gsSequence);
		}
			
		if(enc){
			if(btmode<MODE_VALID){
				result = String.format("FF11%s%02X%s", trcd, gsSequence, result);
			}else{
				result = String.format("FF12%s%02X%s", trcd, gsSequence, result);
			}
		}else{
			result = String.format("FF00%s%02X%s", trcd, gsSequence, result);
		}
		
		LogManager.i("Send", result);
		
		// The checksum is the byte sum of the plaintext frame modulo 256, taken before any
		// encryption.
		data = Hex.hex2char(result);
		for(char d : data) {
			csum += (int)d;
		}
		csum = csum%256;
		
		// The encrypted part is the sequence plus the plaintext frame. The key is the stored btkey
		// until validation and btrand afterwards, and it is set in SpUtil just before bleenc.
		if(enc) {
			String btkey, data1 = String.format("%02X%s", gsSequence, result);

			btkey = btmode<MODE_VALID?UtilsField.btkey(null):btrand;
			SpUtil.getInstance().setBtKey(btkey);
			
			data1 = BleHelper.bleenc(data1);

			if(btmode<MODE_VALID){
				cmdstr = String.format("FF11%s%s", trcd, data1);
			}else{
				cmdstr = String.format("FF12%s%s", trcd, data1);
			}
		}else{
			cmdstr = String.format("FF00%s%02X%s", trcd, gsSequence, result);
		}
		
		cmdstr = String.format("%s%02X", cmdstr, csum);
		return cmdstr;
	}
	
	public String cmdTimer() {
		String cmd;
		
		// The distance is sent as a single byte, unencrypted.
		cmd = getCmd("34", String.format("%02X", UtilsApp.gsIbeacon().getDis()), false);

		return cmd;
	}
	
	public String cmdValid() {
		// Fixed validation payload. It is also kept in _paswd.
		String cmd="303030303030";
		
		_paswd = cmd;
		cmd = getCmd("33", _paswd, btencode);
		
		return cmd;
	}
	
	public String cmdBeacon(String parm) {
		String cmd;
		
		// Type "39" frames trigger the lock and unlock reply handled in onMessage.
		if( (cmd = getCmd("39", parm, btencode))==null ) return null;
		
		return cmd;
	}
	
	/**
	 * Wraps cmd as "AA55" + length + cmd + checksum and sends it as type "35". The length is the
	 * byte count plus 2, and the checksum sums the bytes after "AA55". Example: "0102" gives
	 * "AA55040102", and 4+1+2 = 7 gives "07".
	 */
	public String cmdMake(String cmd) {
		String cmdstr;
		Object args[]=new Object[1];
		char[] data;
		int csum=0;
		
		args[0] = cmd.length()/2+2;
		cmdstr = String.format("%s%02X", "AA55", args)+cmd;
		
		data = Hex.hex2char(cmdstr);
		for(int i=2; i<data.length; i++) {
			csum += (int)data[i];
		}
		csum = csum%256;
		
		cmdstr = getCmd("35", cmdstr+String.format("%02X", csum), btencode);
		
		return cmdstr;
	}
	/**
	 * Appends two bytes to cmd. The first comes from keys 303413, which is then saved to config,
	 * or from config 303413; "00" becomes "1E", and the value is stored on the device as l_303413.
	 * The second comes from config 303410. Example: 20 and "3" give "1403". On a parse error the
	 * bytes built so far are kept.
	 */
	public String cmdStart(TreeNode r, String cmd) {
		TreeNode curDev = UtilsField.curdev();
		String s1 = "1E";

		try {
			if(r.getInt("303413")>0){
				s1 = String.format("%02X", r.getInt("303413"));
				
				DataHelper.setcfg("config.devcfg.303413", ""+r.getInt("303413"));
			}else if(curDev!=null){
				//默认从配置读取
				String cfg = DataHelper.getcfg("config.devcfg.303413");
				s1 = String.format("%02X",Integer.parseInt(cfg));
			}
			if(s1.equals("00")) s1 = "1E";//取默认值
			if(curDev!=null) curDev.set("l_303413", s1);
			
			s1 += String.format("%02X",Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
		}catch(Exception e) {		
		}
		
		cmd += (s1);		
		
		return getCmd("3A", cmd, btencode);
	}
	
	/**
	 * cmdLock, cmdStop and cmdPainc all build type "3A" frames, which are matched by sequence in
	 * onMessage.
	 */
	public String cmdLock(String cmd){
		return getCmd("3A", cmd, btencode);
	}
	
	public String cmdStop(String cmd){
		return getCmd("3A", cmd, btencode);
	}
	
	public String cmdPainc(){
		return getCmd("3A", "00000100", btencode);
	}
	
	/**
	 * Type "3B" frames are matched by _bleparm rather than by sequence.
	 */
	public String cmdAirclean(String cmd){
		return getCmd("3B", "82"+cmd, btencode);
	}
	
	@Override
	public boolean isValid(){
		return btmode == MODE_VALID;
	}
	
	/**
	 * True for any mode except MODE_UNKNOWN, including the middle of the handshake.
	 */
	public boolean isConnect() {
		return (btmode != MODE_UNKNOWN);
	}
	
	@Override
	public String getValid(){
		return cmdValid();
	}
	
	/**
	 * The last beacon frames built for lock, unlock and shake.
	 */
	String _paswd, _blelockcmd, _bleshakecmd, _bleunlockcmd;
	/**
	 * Maps a transaction code to a frame. Many branches write _req._bleparm, so _req must already
	 * be set, as sendCmd does. Codes with no mapping give "", and codes that were already sent or
	 * answered give "-".
	 */
	@Override
	public String getCmd(String trcd, TreeNode keys) {
		String cmd="";
		long now = System.currentTimeMillis()/1000;
		
		_lscode = "";
		
		if( trcd.equals("303130") ){
			cmd = cmdLock("08000000");
		}else if( trcd.equals("303131") ){
			cmd = cmdLock("00080000");
		}else if( trcd.equals("303124") ){
			cmd = cmdStop("00002000");
		}else if( trcd.equals("303125") ){
			cmd = cmdStop("00020000");
		}else if( trcd.equals("303126") ){
			cmd = cmdStop("00030000");
		}else if( trcd.equals("303127") ){
			cmd = cmdStop("00070000");
		}else if( trcd.equals("303120") ){
			TreeNode curDev = UtilsField.curdev();
			// This timestamp opens the 60-second window in which parserStatus69 treats an engine
			// change from 0 to 1 as a remote start.
			if(curDev!=null) curDev.set("s_303120", ""+System.currentTimeMillis()/1000);//设置发送时的系统时间

			cmd = cmdStart(keys, "020000");
		}else if( trcd.equals("303121") ){
			cmd = cmdStart(keys, "030000");
		}else if( trcd.equals("303122") ){
			cmd = cmdStart(keys, "070000");
		}else if( trcd.equals("303101") ){
			cmd = cmdPainc();
		}else if( trcd.equals("303103") ){
			cmd = cmdLock("00004000");
		}else if( trcd.equals("303110") ){
			if( keys.get("mode").equals("1") ) cmd = cmdLock("00800000");
			else cmd = cmdLock("00010000");
		}else if( trcd.equals("303111") ){
			cmd = cmdLock("00050000");
		}else if( trcd.equals("303115") ){
			if( keys.get("mode").equals("1") ) cmd = cmdLock("80000000");
			else cmd = cmdLock("01000000");
		}else if( trcd.equals("303116") ){
			cmd = cmdLock("05000000");
		}else if( trcd.equals("303119") ){
			// Sent through UtilsLight with 100. _req is cleared and "-" tells sendCmd to stop.
			UtilsLight.send( cmdLock("05000000"), 100);
			
			_req = null;
			
			return "-";
		}else if( trcd.equals("303132") ){
			cmd = cmdLock("00040000");
		}else if( trcd.equals("303133") ){
			cmd = cmdLock("04000000");
		}else if( trcd.equals("303432") ){
			_req._bleparm = "303432";
			cmd = getCmd("3E", "02"+keys.get("data0")+keys.get("data1"), btencode);
		}else if( trcd.equals("303433") ){
			_req._bleparm = "303433";
			cmd = getCmd("3E", "01", btencode);
		}else if( trcd.equals("303112") || trcd.equals("303113") ){
			_blelockcmd = cmdBeacon("00010000");
			// pkecmd lets a type "39" reply be credited even after _req has been dropped.
			pkecmd = "303112";
			cmd = _blelockcmd;
		}else if( trcd.equals("303117") || trcd.equals("303118") ){
			_bleunlockcmd = cmdBeacon("01000000");
			pkecmd = "303117";
			cmd = _bleunlockcmd;
		}else if( trcd.equals("303119") ){
			_bleshakecmd = cmdBeacon("80000000");
			pkecmd = "303119";
			cmd = _bleshakecmd;
		}else if( trcd.equals("303167") ){
			_req._bleparm = "303167";
			cmd = getCmd("3C", "9301"+String.format("%02X", keys.getInt("idx")), btencode);
		}else if( trcd.equals("303168") ){
			_req._bleparm = "303168";
			cmd = getCmd("3C", "9302"+String.format("%02X", keys.getInt("idx")), btencode);
		}else if( trcd.equals("303210") ){
			_req._bleparm = "303210";
			// Airclean payloads are a subcommand byte, padding fields and the current time
			// formatted as "ymdhis". Here the delay takes four hex digits, so 300 becomes "012C".
			cmd = cmdAirclean("01"+String.format("%04X", keys.getInt("delay"))+"00000000"+DateTime.format(now, "ymdhis", 0));
		}else if( trcd.equals("303211") ){
			_req._bleparm = "303211";
			cmd = cmdAirclean("09"+"00000000"+"0000"+DateTime.format(now, "ymdhis", 0));
		}else if( trcd.equals("303212") ){
			_req._bleparm = "303212";
			cmd = cmdAirclean("02"+"00000000"+"0000"+DateTime.format(now, "ymdhis", 0));
		}else if( trcd.equals("303213") ){
			_req._bleparm = "303213";
			cmd = cmdAirclean("0A"+"00000000"+"0000"+DateTime.format(now, "ymdhis", 0));
		}else if( trcd.equals("303214") ){
			_req._bleparm = "303214";
			cmd = cmdAirclean("03"+"00000000"+"0000"+DateTime.format(now, "ymdhis", 0));
		}else if( trcd.equals("303215") ){
			_req._bleparm = "303215";
			cmd = cmdAirclean("0B"+"00000000"+"0000"+DateTime.format(now, "ymdhis", 0));
		}else if( trcd.equals("303220") ){
			_req._bleparm = "303220";
			cmd = cmdAirclean("010F01"+"00000000"+DateTime.format(now, "ymdhis", 0));
		}else if( trcd.equals("303222") ){
			_req._bleparm = "303222";
			cmd = cmdAirclean("04"+"00000000"+"0000"+DateTime.format(now, "ymdhis", 0));
		}else if( trcd.equals("303223") ){
			_req._bleparm = "303223";
			
			String m = keys.get("mode");
			
			// Modes "09", "08" and "07" map to subcommands "08", "07" and "06"; any other mode
			// gives "05".
			if(m.equals("09")) {
				cmd = cmdAirclean("08"+"00000000"+"0000"+DateTime.format(now, "ymdhis", 0));
			}else if(m.equals("08")) {
				cmd = cmdAirclean("07"+"00000000"+"0000"+DateTime.format(now, "ymdhis", 0));
			}else if(m.equals("07")) {
				cmd = cmdAirclean("06"+"00000000"+"0000"+DateTime.format(now, "ymdhis", 0));
			}else {
				cmd = cmdAirclean("05"+"00000000"+"0000"+DateTime.format(now, "ymdhis", 0));
			}
		}else if( trcd.equals("303337") ){
			// Operator "1" writes eleven key bytes as an unencrypted type "14" frame. Otherwise a
			// type "15" read is sent. Both replies are handled in onMessage.
			if(keys.get("operator").equals("1")) {
				cmd = getCmd("14", "1000"+String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X", 
						keys.getInt("key_powdey"),
						keys.getInt("key_powoff"),
						keys.getInt("key_303000"),
						keys.getInt("key_303110"),
						keys.getInt("key_303115"),
						keys.getInt("key_303130"),
						keys.getInt("key_303131"),
						keys.getInt("key_303132"),
						keys.getInt("key_303133"),
						keys.getInt("key_303120"),
						keys.getInt("key_303125")
						), false);
			}else {
				cmd = getCmd("15", "1000", false);
			}
		}else if( trcd.equals("303399") ){
			_req._bleparm = "303399";
			
			cmd = "";
		}else if( trcd.equals("303221") ){
			_req._bleparm = "303221";
			cmd = cmdAirclean("100000"+String.format("%04X%04X", keys.getInt("upload1"), keys.getInt("upload2"))+DateTime.format(now, "ymdhis", 0));
		}else if( trcd.equals("303457") ){
			// If building the frame throws, success is reported anyway and "-" stops sendCmd.
			try {
				cmd = getCmd("3F", "010000", btencode);
			}catch(Exception e) {
				TreeNode urCmdResult = new TreeNode();
				urCmdResult.clear();
				UtilsField.setRetCode(urCmdResult, "000000");
				CmdHelper.sendMessage(_req._slot, 0, urCmdResult);
				MediaUtil.onCommand(_req._trcd);

				_req = null;
				
				UtilsDialog.hideWaiting();
				
				return "-";
			}
		}else if(trcd.equals("303463")) {
			// An unencrypted "FFFF" query answered by the type "34" branch with an RSSI byte.
			cmd = getCmd("34", "FFFF", false);
		}else if(trcd.equals("303461")) {
			// Operator "1" writes six settings as type "11", in the same order the "10"/"11" reply
			// is parsed. Otherwise a type "10" read is sent.
			if(keys.get("operator").equals("1")) {
				cmd = getCmd("11", String.format("%02X%02X%02X%02X%02X%02X", 
						keys.getInt("btpke"),
						keys.getInt("btpkerate"),
						keys.getInt("rssi_unlock"),
						keys.getInt("rssi_lock"),
						keys.getInt("key_303130"),
						keys.getInt("key_powdey")
						), false);
			}else {
				cmd = getCmd("10", "00", false);
			}
		}else if(trcd.equals("303902")) {
			// Same eleven-byte layout as the 303337 write, so its reply also arrives as type "14".
			cmd = getCmd("14", "1000"+String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X", 
					keys.getInt("key_powdey"),
					keys.getInt("key_powoff"),
					keys.getInt("key_303000"),
					keys.getInt("key_303110"),
					keys.getInt("key_303115"),
					keys.getInt("key_303130"),
					keys.getInt("key_303131"),
					keys.getInt("key_303132"),
					keys.getInt("key_303133"),
					keys.getInt("key_303120"),
					keys.getInt("key_303125")
					), false);
		}
		
		return cmd;
	}

	@Override
	public void initFrimUpdate(OnBleMsg msg, int l) {
	}
	/**
	 * These return 0 without sending anything.
	 */
	@Override
	public int bleShake() {
		return 0;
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
	public int sendBleLockSet() {
		if(!UtilsField.isBlePke()) return -1;
		if(BLESend._unlocked <= BLESend._locked) return -1;
		if(BLESend._timeunlock>0 && (System.currentTimeMillis()-BLESend._timeunlock)>4000){
			BLESend._tmlock = BLESend._timelock = System.currentTimeMillis();//同步锁车状态
			BLESend._locked = BLESend._unlocked;
			return 0;
		}
		
		return -1;
	}
	
	@Override
	public int sendBleLock() {
		CmdRequest r;
		
		if(!UtilsField.isBlePke() || !isValid()) return -1;
		
		if( (BLESend._unlocked == BLESend._locked && BLESend._tmlock == 0)
				|| BLESend._unlocked > BLESend._locked){}
		else return -1;
		
		// Blocks a second lock while the counters are already equal and either a lock reply time
		// exists or the last lock is under 900 ms old.
		if(BLESend._unlocked <= BLESend._locked && (BLESend._tmlock!=0 || (System.currentTimeMillis()-BLESend._timelock)<900) ){
			return -1;
		}
		
		if(BLESend._timeunlock>0 && (System.currentTimeMillis()-BLESend._timeunlock)>4000){
		}else{
			return -1;
		}
		
		r = new CmdRequest();
		r._keys = new TreeNode();
		r._ip = "";
		r._domain = "";
		r._domain2 = "";
		r._domain3 = "";
		r._port = Server.getPortCmd();
		r._timeout = Server.getTimeout();
		r._expire = System.currentTimeMillis() + r._timeout;
		r._slot = -1;
		r._mode = 1;
		r._trcd = "303112";
		
		sendCmd(r);
		
		BLESend._locked = BLESend._unlocked;
		BLESend._tmlock = 0;
		BLESend._timelock = System.currentTimeMillis();
		
		return 0;
	}
	@Override
	public int sendBleUnlock() {
		CmdRequest r;
		
		if(!UtilsField.isBlePke() || !isValid()) return -1;
		
		if( BLESend._unlocked != BLESend._locked){
			if(BLESend._tmunlock!=0) return -1;
			if( (System.currentTimeMillis()-BLESend._timeunlock)<2200 ) return -1;
			
			if((System.currentTimeMillis()-BLESend._timeunlock)>4000){
				BLESend._tmunlock = System.currentTimeMillis();
				return -1;
			}
		}else if(BLESend._unlocked>0){
			return -1;
		}

		r = new CmdRequest();
		r._keys = new TreeNode();
		r._ip = "";
		r._domain = "";
		r._domain2 = "";
		r._domain3 = "";
		r._port = Server.getPortCmd();
		r._timeout = Server.getTimeout();
		r._expire = System.currentTimeMillis() + r._timeout;
		r._slot = -1;
		r._mode = 1;
		r._trcd = "303117";
		
		sendCmd(r);
		
		BLESend._unlocked = BLESend._locked+1;
		BLESend._tmunlock = 0;
		BLESend._timeunlock = System.currentTimeMillis();
		
		return 0;
	}
	/**
	 * These firmware methods do nothing in this class.
	 */
	@Override
	public void sendFirmCheck(String firm){
	}
	@Override
	public void sendFirmUpdate(String firm){
	}
	@Override
	public void sendFirmInfo(String res) {
	}
	
	@Override
	public void sendFirm(String res) {
	}
}
