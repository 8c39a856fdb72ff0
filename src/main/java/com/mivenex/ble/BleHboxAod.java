/*
 * Drives a Bluetooth box that uses fixed 10-byte frames. Each CmdRequest is mapped to a command
 * byte and a control code, framed with a sequence number and a CRC-16, and sent through
 * BluetoothControl. Only one request may be pending in _req at a time. A request ends in one of
 * three ways: a matching frame in onMessage or parserStatus, a 600 ms delayed success check for
 * some commands, or onTimer, which resends the last frame once and fails the request at its
 * deadline. Incoming hex text collects in buf, is cut into frames by onDataRecvice and
 * getResponse, and is decoded by parseMsg.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;

import org.altbeacon.beacon.logging.LogManager;

public class BleHboxAod extends IBleHBox
{
	/**
	 * Last frame sent. onTimer resends it once, 900 ms after _stime, and then clears it, so there
	 * is never a second resend.
	 */
	String _lscmd = "";
	int _retry = 0;
	
	/**
	 * Seed passed to do_crc_16. It is static, so every instance frames with the same seed.
	 */
	static int _crckey;
	private long _stimer;
	private Timer _timer;
	
	public BleHboxAod()
	{
		_baud = "36";
	}	
	
	public String getBaud()
	{
		return "36";
	}
	
	/**
	 * Returns 0 when a frame was built. Returns -1 when another request is pending, in which case
	 * the caller gets TE2081, or when the transaction code has no mapping.
	 */
	public synchronized int sendCmd(CmdRequest req)
	{ 
	
		int ret=0;

		if(_req!=null) {
			TreeNode rsp = new TreeNode();
			MediaUtil.onError("TE2081");
			UtilsField.setRetCode(rsp, "TE2081"); 
			CmdHelper.sendMessage(req._slot, 0,rsp); 
			return -1;
		} 		
		// _req must be set before getCmd, because getCmd stamps the request's _seq and registers
		// it with ActionBleSync only while a request is pending.
		_req = req;
		_req._seq = "";
		String cmd = getCmd(_req._trcd, _req._keys);		
		
		_stime = System.currentTimeMillis();
		// Absolute deadline checked by onTimer, 12 s from now.
		_thtime = _stime+12000;  
		
		// Unmapped codes give an empty frame. Clearing _req stops later requests from being
		// rejected as busy.
		if(cmd.isEmpty()) { ret=-1; _req = null; }
 
		return ret; 
	} 
	
	public boolean onDataRecvice(String s)
	{
		buf += s;   
		while(buf.length()>=4)
		{ 	
			// frames start with C0AA and are 10 bytes long
			if(buf.substring(0,4).equals("C0AA")) 
				mlen = 20;
			else buf=buf.substring(2); 
			// With mlen at 20 hex characters (10 bytes), the loop waits until the whole frame is
			// buffered, then onMessage consumes it and resets mlen. Bytes before a C0AA header are
			// dropped two characters at a time.
			if(mlen>0)
			{
				if(buf.length()<mlen) break;  
				onMessage(); 
			}
		}
		return false;
	} 
	
	/**
	 * Turns a status frame into device state: trcd 84 is engine/ACC, 82 is lock and 83 is doors,
	 * with msg.type choosing the value. When the state matches the pending request (303120 engine
	 * on, 303125 off, 303110 lock, 303115 unlock), the request is answered 000000 and cleared.
	 */
	public void parserStatus(BtMsg msg)
	{
		TreeNode cur = UtilsField.curdev(); 
		TreeNode st = new TreeNode(); 
		CmdRequest req = _req;
		TreeNode rsp = new TreeNode();  
		Hex.hex2char(msg.msg);
		if (cur == null || msg.msg.length()< 2 ) return;  
		
		// Starts from a copy of the device's lloc node, so fields a frame does not carry keep
		// their last values.
		st.copy(cur.node("lloc")); 
		 
		if(msg.trcd.equals("84"))
		{ 
			if(msg.type.equals("83")){
				st.set("eng", "1"); st.set("acc", "1");
				if(req!=null && req._trcd.equals("303120") ){  
					rsp.clear();
					UtilsField.setRetCode(rsp,"000000"); 
					CmdHelper.sendMessage(req._slot, 0, rsp);  
					MediaUtil.onCommand(req._trcd);
					_req = null; 	   
					UtilsDialog.hideWaiting();    
					ActionBleSync.addStatus(req._trcd);              
				}
			}else{
				st.set("eng", "0"); st.set("acc", "0");
				if(req!=null && req._trcd.equals("303125") ){  
					rsp.clear();
					UtilsField.setRetCode(rsp,"000000"); 
					CmdHelper.sendMessage(req._slot, 0, rsp);  
					MediaUtil.onCommand(req._trcd);
					_req = null; 	   
					UtilsDialog.hideWaiting();    
					ActionBleSync.addStatus(req._trcd);              
				}
			}
			SendTcpStatus.onStatusBt(st);
			return;
		}
		else if(msg.trcd.equals("82"))
		{  
			if(msg.type.equals("80")) {
				st.set("lockst", "1");
				if(req!=null && req._trcd.equals("303110") ){  
					rsp.clear();
					UtilsField.setRetCode(rsp,"000000"); 
					CmdHelper.sendMessage(req._slot, 0, rsp);  
					MediaUtil.onCommand(req._trcd);
					_req = null; 	    
					UtilsDialog.hideWaiting();
					ActionBleSync.addStatus(req._trcd);                    
				}
			}else{
				st.set("lockst", "0");
				st.set("dor_rb", "0");
				st.set("dor_lb", "0");
				st.set("dor_rf", "0");
				st.set("dor_lf", "0");
				if(req!=null && req._trcd.equals("303115") ){  
					rsp.clear();
					UtilsField.setRetCode(rsp,"000000");  
					CmdHelper.sendMessage(req._slot, 0, rsp);  
					MediaUtil.onCommand(req._trcd);
					_req = null; 	    
					UtilsDialog.hideWaiting();   
					ActionBleSync.addStatus(req._trcd);                 
				}
			}
			SendTcpStatus.onStatusBt(st);
			return;
		} 
		else if(msg.trcd.equals("83"))
		{
			// Type 80 reports all four doors as 0 and type 81 as 1. Any other type forwards the
			// copied state unchanged.
			if(msg.type.equals("80")) {
				st.set("dor_rb", "0");
				st.set("dor_lb", "0");
				st.set("dor_rf", "0");
				st.set("dor_lf", "0");
			}else if(msg.type.equals("81")) {
				st.set("dor_rb", "1");
				st.set("dor_lb", "1");
				st.set("dor_rf", "1");
				st.set("dor_lf", "1");
			}
			SendTcpStatus.onStatusBt(st);
			return;
		}  	
	}
	public void onMessage()
	{  
		BtMsg msg = new BtMsg();
		CmdRequest req = _req;  
		if(getResponse(msg) && msg.trcd!=null && msg.type!=null)
		{  
			// Status codes go to parserStatus. An 80 frame acknowledges whatever request is
			// pending, whatever its code.
			if(msg.trcd.equals("82") || msg.trcd.equals("83") |msg.trcd.equals("84")) parserStatus(msg);   
			else if(msg.trcd.equals("80")&&req!=null)
			{ 
				TreeNode node = new TreeNode();
				node.clear();
				UtilsField.setRetCode(node,"000000");
				CmdHelper.sendMessage(req._slot, 0, node);
				MediaUtil.onCommand(req._trcd);
				ActionBleSync.addResponse(req._trcd);
				_req = null; 
			}  
		}
	}
	public boolean chkRsp(String data)
	{ 
		return true;
	}
	/**
	 * Cuts exactly mlen characters off buf and resets mlen to 0, so onDataRecvice looks for the
	 * next header. Returns false while the frame is incomplete.
	 */
	public boolean getResponse(BtMsg msg)
	{
		String pack=""; 
		if(buf.length()>=mlen)
		{
			pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(pack, msg); 
		}
		return false;
	}
	/**
	 * Reads fields at fixed offsets. For a frame laid out like those getCmd builds, e.g.
	 * C0AA030000848300 plus CRC, characters 10-11 give trcd 84, 12-13 give type 83 and 14-15 give
	 * msg 00.
	 */
	public boolean parseMsg(String data,BtMsg msg)
	{    
		if(data.length()<10) return false;  
		if(chkRsp(data)) 
		{ 
			try {
				msg.pack = data;
				msg.trcd = data.substring(10,12);
				msg.type = data.substring(12,14);
				msg.msg = data.substring(14,16);
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	/**
	 * Watchdog for the pending request. It resends _lscmd once after 900 ms and fails the request
	 * with EC0177 once _thtime has passed or now exceeds _req._expire minus 12.
	 */
	public void onTimer()
	{ 
		String cmd = _lscmd;
		_stimer = System.currentTimeMillis(); 
		try {
			if(_req!=null){
				if(_stimer-_stime>900 &&!_lscmd.isEmpty()) { _lscmd="";  BluetoothControl.sendCfg(cmd); }    
				if(_stimer > _thtime) 
				{  
					UtilsDialog.hideWaiting();  
					UtilsMsg.response(_req._slot ,_req._mode, "EC0177"); 
					_req = null;  
				}	
				else if(_stimer > _req._expire-12) 
				{  
					UtilsDialog.hideWaiting();  
					UtilsMsg.response(_req._slot ,_req._mode, "EC0177"); 
					_req = null;  
				}	
			}
		} catch (Exception e) {			
			// Any failure still hides the waiting dialog.
			UtilsDialog.hideWaiting();  
			e.printStackTrace();
		}
	}
	// CRC-16 with polynomial 0x1021
	public int do_crc_16(char[] data, int h) { 
		int ch=0;
		int sh = h; 
		for (int i = 0; i < data.length; i++) {    
			ch=data[i]<<8&0xffff; 
			for (int j = 0; j < 8; j++) {  
				// The signed-short test is non-negative when the top bits of sh and ch agree, so
				// only a differing top bit feeds in the polynomial. Masking keeps both values at
				// 16 bits.
				if(((short)sh ^ (short)ch) >= 0) sh = 0xffff&(sh<<1) ;
				else sh = 0xffff&((sh<<1)^0x1021); 
				ch = 0xffff&(ch << 1);
			}
		}
		return sh&0xffff;
	}
	public String getCmd(String cmd,String ctl,boolean cache){    	

		String pk = "";
		
		// The sequence wraps from 15 to 0. Control 8000 always uses sequence 4 and 8100 always
		// uses 5.
		gsSequence +=1;
		if(gsSequence > 15 ) gsSequence = 0; 
		
		if(ctl.equals("8000")) gsSequence = 4;
		else if(ctl.equals("8100")) gsSequence = 5;
		
		if(_req!=null) _req._seq = String.format("%02X", gsSequence);   
		
		// Example: sequence 3, cmd 84 and ctl 8300 give 030000848300. After the CRC from seed
		// _crckey this becomes C0AA030000848300 plus four CRC digits, 20 characters in all, which
		// is the length onDataRecvice expects.
		pk = String.format("%02X0000%s%s", gsSequence,cmd,ctl);

		int crc=0; 
		try { 
			crc = do_crc_16(Hex.hex2char(pk),_crckey);
		} catch (Exception e) {
			e.printStackTrace();
			// An empty frame here makes sendCmd(CmdRequest) return -1.
			return ""; 
		}  
		
		pk = String.format("C0AA%s%04X", pk,crc);
		
		LogManager.i("send", pk);	 
		
		return pk;    
	} 
	/**
	 * Sends the frame and keeps it for onTimer's resend. With resp set, a main-thread check 600 ms
	 * later treats silence as success. If the same request is still pending, it answers 000000,
	 * records the response and clears _req.
	 */
	public void sendCmd(String pk,boolean resp)
	{    
		CmdRequest req = _req;
		BluetoothControl.sendCfg(pk);  
		_lscmd = pk;
		try {
			if(resp) {
				Handler mhandler = new Handler(Looper.getMainLooper());
				mhandler.postDelayed(
						new Runnable() { 
							@Override
							public void run() {
								if (resp && req != null && _req == req)
								{    	   
									TreeNode rsp = new TreeNode();	
									rsp.clear();
									UtilsField.setRetCode(rsp,"000000");
									CmdHelper.sendMessage(req._slot, 0,rsp); 
									MediaUtil.onCommand(req._trcd);
									ActionBleSync.addResponse(req._trcd);
									_req = null; 
									UtilsDialog.hideWaiting();  
								}   
							}},
						600 
						);		    	 
			} 
		} catch (Exception e) { 
		} 	 
	}
	/**
	 * Maps a transaction code to command and control bytes and sends at once. 303125, 303120,
	 * 303112 and 303117 wait for a device frame or the timeout; the other codes also get the 600
	 * ms assumed success. Unknown codes send nothing and return an empty string.
	 */
	public String getCmd(String cmd,TreeNode keys){ 
		
		UtilsField.curdev();
		CmdRequest req = _req;		
		String pk = ""; 
		_trcd = cmd;
		_t_ctl = System.currentTimeMillis();
		
		if(cmd.equals("303130")) {
			pk = getCmd("83", "8200", false);
			sendCmd(pk, true);	 
		}else if(cmd.equals("303131")) { 
			pk = getCmd("83", "8200", false);
			sendCmd(pk, true);	 
		}else if(cmd.equals("303125")) { 
			pk = getCmd("84", "8000", false);
			sendCmd(pk, false);	 
		}else if(cmd.equals("303120")) { 
			pk = getCmd("84", "8300", false);
			sendCmd(pk, false);	 
		}else if(cmd.equals("303101")) {
			pk = getCmd("82", "8200", false);
			sendCmd(pk, true);	 
		} else if(cmd.equals("303110")) { 
			pk = getCmd("82", "8000", false);
			sendCmd(pk, true);	 
		}else if(cmd.equals("303115")) { 
			pk = getCmd("82", "8100", false);
			sendCmd(pk, true);	 
		}else if(cmd.equals("303112")) { 
			pk = getCmd("82", "8000", false);
			sendCmd(pk, false);	 
		}else if(cmd.equals("303117")) { 
			pk = getCmd("82", "8100", false);
			sendCmd(pk, false);	  
		}  
		if(!pk.isEmpty()) {		
			// Registers the request with ActionBleSync only when a frame was built.
			if(req!=null) ActionBleSync.addCtrl(req);  
		}
		return pk; 		
	} 
	@Override
	public void setConnect(boolean f)
	{
		return;
	}
	@Override
	public int blePKELock() { return 0; }
	@Override
	public int blePKEUnLock() { return 0; }
}
