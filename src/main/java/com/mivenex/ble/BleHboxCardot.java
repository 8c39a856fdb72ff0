/*
 * Drives a Bluetooth box whose frames start with 28 and end with 29, carry a length byte and use
 * an XOR checksum. Each CmdRequest maps to one control byte under command 31, and the built frame
 * is kept in _lscmd. While a request is pending, onTimer resends that frame once after 900 ms,
 * polls state with timerQuery and fails the request on timeout. onMessage turns C1, C2 and C3
 * status frames into device state and warning tips, and treats any other frame as the reply that
 * completes the pending request.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.export.UtilsDialog;

import org.altbeacon.beacon.logging.LogManager;

public class BleHboxCardot extends IBleHBox
{
	private long _stimer;

	public BleHboxCardot()
	{
		_baud = "34";
	}
	
	public String getBaud()
	{
		return "34";
	}
	
	/**
	 * Uses the same single-request gate: TE2081 to the caller when busy, -1 for an unmapped code,
	 * and a 12 s deadline in _thtime.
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
		_req = req;
		_req._seq = "";
		// Builds the frame into _lscmd. _stime is set after this call, so onTimer's 900 ms resend
		// and 1200 ms query are timed from here.
		String cmd = getCmd(_req._trcd, _req._keys);		
		
		_stime = System.currentTimeMillis();
		_thtime = _stime+12000; 
		
		if(cmd.isEmpty()) { _req = null; ret=-1; }
			
		return ret; 
	}

	@Override
	public void setConnect(boolean f)
	{
		
	}
	
	public boolean onDataRecvice(String s)
	{  
		buf += s;  
		while(buf.length()>=4)
		{ 	
			// frames start with 0x28 followed by the payload length
			if(buf.substring(0,2).equals("28"))
				mlen = Integer.parseInt(buf.substring(2,4),16)*2+8;
			else buf=buf.substring(2); 
			// Header 28 with length byte L gives mlen = L*2+8 hex characters. For example, L=03
			// gives 14 characters: 28, L, three payload bytes, the checksum and 29.
			if(mlen>0)
			{
				if(buf.length()<mlen) break; 
				onMessage();
			}
		}
		return false;
	}
	
	public void parserStatus(BtMsg msg)
	{
		TreeNode cur = UtilsField.curdev();
		TreeNode st = new TreeNode();
		// Requires at least one status byte; only the first byte is tested.
		if (cur == null || msg.msg.length()< 1 ) return; 
		char[] sts = Hex.hex2char(msg.msg); 	
		
		st.copy(cur.node("lloc")); 
		
		if(msg.type.equals("C1")) 
		{ 
			// In C1, bit 0x04 sets both ACC and engine, and bit 0x08 sets the lock state.
			if((0x04&sts[0])>0) {st.set("acc", "1"); st.set("eng", "1");}
			else {st.set("acc", "0");st.set("eng", "0");} 	    			
			if((0x08&sts[0])>0) st.set("lockst", "1"); 	    			
			else st.set("lockst", "0"); 	    			

			SendTcpStatus.onStatusBt(st);
			UtilsField.updateBtSt();
		}else if(msg.type.equals("C2")) { 
			// In C2, bits 0x01 to 0x20 each raise a warning tip, and 0x01 and 0x02 show the same
			// text. C3 is accepted but changes nothing.
			if((0x01&sts[0])>0) UtilsTips.showTips("", Lang.get("lang.device.tooltip.301601"), "images/icon_warn.png");	    			
			if((0x02&sts[0])>0) UtilsTips.showTips("", Lang.get("lang.device.tooltip.301601"), "images/icon_warn.png");		    			
			if((0x04&sts[0])>0) UtilsTips.showTips("", Lang.get("lang.device.tooltip.301609"), "images/icon_warn.png");	    			
			if((0x08&sts[0])>0) UtilsTips.showTips("", Lang.get("lang.device.tooltip.30160X"), "images/icon_warn.png");	    			
			if((0x10&sts[0])>0) UtilsTips.showTips("", Lang.get("lang.device.tooltip.301603"), "images/icon_warn.png");	    			
			if((0x20&sts[0])>0) UtilsTips.showTips("", Lang.get("lang.device.tooltip.301511"), "images/icon_warn.png");	    			
		}else if(msg.type.equals("C3")) {		    		
		}
	} 
	
	public void onMessage()
	{   
		CmdRequest req = _req;
		BtMsg msg = new BtMsg();
		TreeNode rsp = new TreeNode(); 
		if(getResponse(msg) && msg.trcd!=null && msg.type!=null)
		{  
			// Any frame that is not C1, C2 or C3 is taken as the reply to the pending request,
			// whatever its content.
			if(msg.type.equals("C1") && msg.trsq.equals("28")) parserStatus(msg);
			else if(msg.type.equals("C2") && msg.trsq.equals("28")) parserStatus(msg);
			else if(msg.type.equals("C3") && msg.trsq.equals("28")) parserStatus(msg);
			else if(req!=null)
			{  
				// For 303117 and 303112, the completion time is stored in BLESend and pkecmd is
				// cleared.
				if(req._trcd.equals("303117")) {
					BLESend._tmunlock = System.currentTimeMillis();
					pkecmd = "";
				}else if(req._trcd.equals("303112")) {
					BLESend._tmlock = System.currentTimeMillis();
					pkecmd = "";
				}
				rsp.clear();
				UtilsField.setRetCode(rsp,"000000");
				CmdHelper.sendMessage(req._slot, 0, rsp);
				MediaUtil.onCommand(req._trcd);
				_req = null;	
				UtilsDialog.hideWaiting();
				// Every completed request is followed by a status query.
				timerQuery();
				ActionBleSync.addResponse(req._trcd);
			}
		}	
	}
	
	public boolean chkRsp(String data)
	{ 
		return true;
	}
	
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
	 * For a 28 frame, type and trcd are the byte after the length, and msg runs from there up to
	 * the last three bytes. Example: 28033120053F29 gives type 31 and msg 20.
	 */
	public boolean parseMsg(String data,BtMsg msg)
	{  
		if(data.length()<10) return false;  
		if(chkRsp(data)) 
		{ 
			try { 
				msg.pack = data;   
				msg.type = data.substring(2,4);
				msg.trsq = data.substring(0,2);
				if(msg.trsq.equals("28")) {
					msg.type = data.substring(4,6); 
					msg.trcd = msg.type; 
					msg.msg = data.substring(6,data.length()-6 );
				}else{
					msg.trcd = msg.type; 
					msg.msg = data.substring(4);
				}
				
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	/**
	 * Counts ticks in _timerseq. While a request is pending, it resends once after 900 ms, fails
	 * with EC0177 past _thtime or past _expire minus 12, and queries on every tick after 1200 ms.
	 * When idle, it queries on every fifth tick.
	 */
	public void onTimer()
	{
		
		_timerseq += 1;
		_stimer = System.currentTimeMillis();	 
		String cmd = _lscmd;
		try { 
			if(_req!=null) {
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
				if(_stimer - _stime>1200) timerQuery();
			}else if(_timerseq%5==0) { 
				timerQuery();
			}
		} catch (Exception e) {			
			UtilsDialog.hideWaiting();	
			e.printStackTrace();
		} 
	}  
	/**
	 * Each call, status polls included, replaces _lscmd (the frame onTimer would resend) and
	 * resets _retry.
	 */
	public String getCmd(String cmd,String ctl,boolean key){    	

		int crc=0; 
		String pk = ""; 
		UtilsField.btkey(null);
		gsSequence +=1;
		// One-byte sequence that wraps from 255 to 0; it is also stamped into a pending request's
		// _seq.
		if(gsSequence > 255 ) gsSequence = 0;  
		
		if(_req!=null) _req._seq = String.format("%02X", gsSequence);   
		
		// The length byte counts the control bytes plus the command and sequence bytes. Example:
		// cmd 31, ctl 20 and sequence 05 give 2803312005. XOR 28^03^31^20^05 = 3F, so the frame is
		// 28033120053F29.
		pk = String.format("28%02X%s%s%02X", ctl.length()/2+2,cmd,ctl,gsSequence);
 
		// XOR checksum over the frame bytes
		char[] chs = Hex.hex2char(pk); 		
		for(int i=0;i<chs.length;i++) crc = crc ^ (int)chs[i];
		pk = String.format("%s%02X29",pk, crc%256);
		
		LogManager.i("send", pk);
		_lscmd = pk;
		_retry = 0;
		
		return pk;    
	}  
	/**
	 * Sends the frame and restarts the _stime clock. With resp set, 600 ms later it answers 000000
	 * if the same request is still pending, and it hides the waiting dialog either way.
	 */
	public void sendCmd(String pk,boolean resp)
	{
		CmdRequest req = _req;
		
		_stime = System.currentTimeMillis(); 
 
		_lscmd = pk;
		BluetoothControl.sendCfg(pk);   

		try {
			if(resp) {
				Handler mhandler = new Handler(Looper.getMainLooper());
				mhandler.postDelayed(
						new Runnable() { 
							@Override
							public void run() {
								if (req !=null && _req == req)
								{   	   
									TreeNode rsp = new TreeNode();	
									rsp.clear();
									UtilsField.setRetCode(rsp,"000000");
									CmdHelper.sendMessage(req._slot, 0,rsp);
									MediaUtil.onCommand(req._trcd);	  
									_req = null;	
								}
								UtilsDialog.hideWaiting();	
							}},
						600 
						);		    	 
			} 
		} catch (Exception e) { 
		} 	 
	}
	
	@Override  
	public int blePKELock() {return 0;}
	@Override 
	public int blePKEUnLock() {return 0;}
	
	/**
	 * Builds its poll (command 31, control 01) through getCmd, so each poll advances gsSequence
	 * and replaces _lscmd.
	 */
	public void timerQuery() {  
		BluetoothControl.sendCfgCheck(getCmd("31","01",false)); 
	}

	public String getCmd(String cmd,TreeNode keys){ 

		UtilsField.curdev(); 
		CmdRequest req = _req;	
		String pk = ""; 

		_trcd = cmd;
		_t_ctl = System.currentTimeMillis();


		// 303130/303131, 303110/303112 and 303115/303117 share control bytes 20, 80 and 40.
		if(cmd.equals("303130")) pk = getCmd("31","20",false);
		else if(cmd.equals("303131")) pk = getCmd("31","20",false);
		else if(cmd.equals("303125")) pk = getCmd("31","04",false);
		else if(cmd.equals("303120")) pk = getCmd("31","08",false);

		else if(cmd.equals("303101")) pk = getCmd("31","10",false);

		else if(cmd.equals("303110")) pk = getCmd("31","80",false);
		else if(cmd.equals("303115")) pk = getCmd("31","40",false);

		else if(cmd.equals("303112")) pk = getCmd("31","80",false);
		else if(cmd.equals("303117")) pk = getCmd("31","40",false);

		if(!pk.isEmpty() && req!=null) ActionBleSync.addCtrl(req);

		return pk;
	}

}
