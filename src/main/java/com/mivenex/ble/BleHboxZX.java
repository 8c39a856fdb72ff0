/*
 * Drives one Bluetooth device through a hex-string frame protocol. sendCmd builds an FF55-prefixed
 * frame with getCmd, records the request as the single pending one in _req, and sends the frame.
 * Incoming hex text collects in buf through onDataRecvice, which syncs on FF55, sets the expected
 * frame length in mlen and cuts out frames. onMessage parses each frame, passes it to parserStatus
 * to update the current device, and completes _req when the reply type matches. onTimer resends
 * _lscmd once after 900 ms and fails the request with EC0177 once a deadline passes.
 */
package com.mivenex.ble;

import android.view.Gravity;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

public class BleHboxZX extends IBleHBox
{
	public BleHboxZX() {
		_baud = "36";
	}

	@Override
	public String getBaud() {
		return "36";
	}

	/**
	 * Returns 0 once the frame is handed to BluetoothControl. Returns -1 when another request is
	 * pending or the trcd has no command. In the busy case the new request's slot still gets a
	 * TE2081 reply, so its caller is not left waiting.
	 */
	@Override
	public synchronized int sendCmd(CmdRequest request)
	{
		// only one request may be pending at a time
		if ( _req != null ) {
			TreeNode tNode = new TreeNode();
			MediaUtil.onError("TE2081");
			UtilsField.setRetCode(tNode, "TE2081");
			CmdHelper.sendMessage(request._slot, 0, tNode);
			return -1;
		}
		
		// _req is set before getCmd runs, because getCmd writes _blecmd and _seq into it. It stays
		// set until a reply arrives or onTimer clears it, and is cleared at once if no command is built.
		_req = request;
		request._seq = "";
		String cmd = getCmd(request._trcd, request._keys);
		_stime = System.currentTimeMillis();
		// This is the overall deadline that onTimer checks: 12000 ms after the frame is built.
		_thtime = _stime + 12000;
		
		if ( cmd.isEmpty() ) {
			_req = null;
			return -1;
		}
		
		BluetoothControl.sendCfg(cmd);
		return 0;
	}
	
	/**
	 * Handles at most one buffered frame. request is read from _req before parsing, so completion
	 * applies to the request that was pending when the frame arrived. A 0A frame completes any
	 * pending request whatever its _blecmd; other types update status and then reach the _blecmd
	 * match below.
	 */
	public void onMessage()
	{
		BtMsg msg = new BtMsg();
		TreeNode tNode = new TreeNode();
		CmdRequest request = _req;
		
		if ( !getResponse(msg) ) {
			return;
		}
		
		// A pack too short for parseMsg's substrings (under 14 hex chars) leaves type or trcd
		// null, and such a frame is dropped here.
		if ( msg.trcd==null || msg.type==null ) {
			return;
		}
		
		if ( !msg.type.equals("0A") ){ // 状态上报及其他帧
			parserStatus(msg);
		}else if ( msg.type.equals("0A")) { //接收的发送命令的应答
			parserStatus(msg);
			if ( request != null ) {
				if ( request._hbs != null ) {
					request._hbs.sendEmptyMessage(0);
				}
				_req._bleparm = "suc";
				tNode.clear();
				UtilsField.setRetCode(tNode, "000000");
				CmdHelper.sendMessage(request._slot, 0, tNode);
				_req = null;
				UtilsDialog.hideWaiting();
			}
			return;
		}
		
		// Any other frame completes the pending request only when it is that request's reply
		// (_blecmd); a 00 status report does not.
		if ( request != null && msg.type.equals(request._blecmd) ) {
			if ( request._hbs != null ) {
				request._hbs.sendEmptyMessage(0);
			}
			
			request._bleparm = "suc";
			tNode.clear();
			UtilsField.setRetCode(tNode, "000000");
			CmdHelper.sendMessage(request._slot, 0, tNode);
			UtilsDialog.hideWaiting();
			_req = null;
		}
	}

	/**
	 * Returns true when at least one complete frame was handled during this call. mlen is the
	 * expected frame length in hex chars and is non-zero only while buf starts with a synced FF55
	 * header.
	 */
	@Override
	public boolean onDataRecvice(String msg)
	{
		if ( mlen>0 && buf.substring(0,2).equals("FF") && buf.substring(2,4).equals("55") ) {
			buf += msg;
		} else {
			buf += msg;
	
			// Drops one byte (two hex chars) at a time until buf starts with FF55. With fewer than
			// 6 chars left it stops and waits for more data, even if buf is not yet synced.
			while ( buf.length() >= 6 && (!buf.substring(0,2).equals("FF") || !buf.substring(2,4).equals("55")) ) {
				buf = buf.substring(2);
			}
			
			if ( buf.length() >= 6 ) {
				// The third byte is the payload byte count plus 2. The frame also holds FF55, that
				// byte, the sequence, the checksum and the tail. Example: length byte 07 gives
				// 7*2+8 = 22 hex chars, the size getCmd produces for a 5-byte payload.
				mlen = Integer.parseInt(buf.substring(4,6), 16)*2 + 8;
			}
		}
		
		// One frame is handled here. Any further complete frame already in buf is handled by the
		// call below without waiting for new data.
		if ( mlen>0 && buf.length()>=mlen ) {
			onMessage();
			onDataRecvice("");
			return true;
		}
		
		return false;
	}

	/**
	 * Lock, ignition and door state go into a copy of the device's lloc node, which is then passed
	 * to SendTcpStatus.onStatusBt. Setting replies are written straight onto the device node
	 * instead. Any exception, such as a payload shorter than a branch's substring, is printed and
	 * skips onStatusBt.
	 */
	public void parserStatus(BtMsg msg)
	{
		TreeNode node = UtilsField.curdev();
		TreeNode status = new TreeNode();
		
		Hex.hex2char(msg.msg);

		if ( node==null || msg.msg.length()<4 ) {
			return ;
		}

		status.copy(node.node("lloc"));
		
		try {
			// The first payload byte selects lockst/acc/eng; 05 and any unlisted value keep what
			// was copied from lloc. A second byte of 01 marks all doors 1; any other value marks
			// them 0.
			if ( msg.trcd.equals("00") || msg.trcd.equals("0A")) {
				String status1 = msg.msg.substring(0,2);
	 			String status2 = msg.msg.substring(2,4);
	 			
		   		if( status1.equals("01") ) {
		   			status.set("lockst", "0");
					status.set("acc",    "1");
					status.set("eng",    "1");
		   		} else if( status1.equals("02") ) {
		   			status.set("lockst", "0");
					status.set("acc",    "1");
					status.set("eng",    "0");
		   		} else if( status1.equals("03") ) {
		   			status.set("lockst", "0");
					status.set("acc",    "0");
					status.set("eng",    "0");
		   		} else if( status1.equals("04") ) {
		   			status.set("lockst", "0");
					status.set("acc",    "0");
					status.set("eng",    "0");
		   		} else if( status1.equals("05") ) {
		   		} else if( status1.equals("06") ) {
		   			status.set("lockst", "1");
					status.set("acc",    "0");
					status.set("eng",    "0");
		   		} else if( status1.equals("07") ) {
		   			status.set("lockst", "1");
					status.set("acc",    "0");
					status.set("eng",    "0");
		   		} else if( status1.equals("09") ) {
		   			status.set("lockst", "0");
					status.set("acc",    "0");
					status.set("eng",    "0");
		   		} else if( status1.equals("0A") ) {
		   			status.set("lockst", "1");
					status.set("acc",    "1");
					status.set("eng",    "1");
		   		}

	 			if( status2.equals("01") ) {
	 				status.set("dorst",   "1");
	 				status.set("dor_lf",  "1");
	 				status.set("dor_lb",  "1");
	 				status.set("dor_rf",  "1");
	 				status.set("dor_rb",  "1");
		   		} else {
		   			status.set("dorst",   "0");
		   			status.set("dor_lf",  "0");
		   			status.set("dor_lb",  "0");
		   			status.set("dor_rf",  "0");
		   			status.set("dor_rb",  "0");
		   		}
			} else if ( msg.trcd.equals("0D")) {
				String event = msg.msg.substring(0,2);
				String param = msg.msg.substring(2,4);
				if (event.equals("01")) {
					ToastUtil.makeText("震动报警", Gravity.CENTER);
				} else if ( event.equals("02") ) {
					ToastUtil.makeText("非法开门", Gravity.CENTER);
				} else if ( event.equals("03") ) {
					ToastUtil.makeText("非法点火", Gravity.CENTER);
				} else if ( event.equals("04") ) {
					ToastUtil.makeText("非法操作", Gravity.CENTER);
				}
			} else if ( msg.trcd.equals("22") ) { // 开关入状态1
				char[] data1 = Hex.decodeHex( msg.msg.toCharArray() );
				
				node.set("bit0", (data1[0]&0x01)>0?"1":"0");
				node.set("bit1", (data1[0]&0x02)>0?"1":"0");
				node.set("bit2", (data1[0]&0x04)>0?"1":"0");
				node.set("bit3", (data1[0]&0x08)>0?"1":"0");
				node.set("bit4", (data1[0]&0x10)>0?"1":"0");
				node.set("bit5", (data1[0]&0x20)>0?"1":"0");
				node.set("bit6", (data1[0]&0x40)>0?"1":"0");
				node.set("bit7", (data1[0]&0x80)>0?"1":"0");
				
				// The second byte packs multi-bit fields as two-char strings, high bit first, and
				// bit 5 is not read. Example: 0x96 gives bit10 0, bit12 11, bit14 10 and bit17 10.
				// getCmd for 303421 rebuilds this byte from the same keys.
				node.set("bit10", (data1[1]&0x01)>0?"1":"0");
				node.set("bit12", ((data1[1]&0x04)>0?"1":"0")+((data1[1]&0x02)>0?"1":"0"));
				node.set("bit14", ((data1[1]&0x10)>0?"1":"0")+((data1[1]&0x08)>0?"1":"0"));
				node.set("bit17", ((data1[1]&0x80)>0?"1":"0")+((data1[1]&0x40)>0?"1":"0"));
			} else if ( msg.trcd.equals("24") ) { // 开关入状态2
				node.set("flag303422", msg.msg.substring(0, 6));
			} else if ( msg.trcd.equals("10") ) { // 脉冲1输出延时
				// Setting replies store each hex field as a decimal string, under the same keys
				// that getCmd reads when writing the setting.
				node.set("303413_delay", ""+Long.parseLong(msg.msg.substring(0,2), 16));
			} else if ( msg.trcd.equals("12") ) { // 脉冲2输出延时
				node.set("303410_delay", ""+Long.parseLong(msg.msg.substring(0,2), 16));
			} else if ( msg.trcd.equals("14") ) { // 中控延时
				node.set("303430_times", ""+Long.parseLong(msg.msg.substring(0,2), 16));
				node.set("303430_delay", ""+Long.parseLong(msg.msg.substring(2,4), 16));
			} else if ( msg.trcd.equals("16") ) { // 边灯延时
				node.set("303434_enable", ""+Long.parseLong(msg.msg.substring(0,2), 16));
				node.set("303434_times", ""+Long.parseLong(msg.msg.substring(2,4), 16));
				node.set("303434_delay", ""+Long.parseLong(msg.msg.substring(4,6), 16));
			} else if ( msg.trcd.equals("18") ) { // 脉冲3输出延时
				node.set("303481_fld1", ""+Long.parseLong(msg.msg.substring(0,2), 16));
				node.set("303481_fld2", ""+Long.parseLong(msg.msg.substring(2,4), 16));
			} else if ( msg.trcd.equals("1A") ) { // 脉冲4输出延时
				node.set("303482_fld1", ""+Long.parseLong(msg.msg.substring(0,2), 16));
				node.set("303482_fld2", ""+Long.parseLong(msg.msg.substring(2,4), 16));
			} else if ( msg.trcd.equals("1C") ) { // 静默布防
				node.set("303483_fld1", ""+Long.parseLong(msg.msg.substring(0,2), 16));
				// fld2 is a two-byte field. Example: payload 0A012C gives fld1 10 and fld2 300.
				node.set("303483_fld2", ""+Long.parseLong(msg.msg.substring(2,6), 16));
			} else if ( msg.trcd.equals("1E") ) { // 静默撤防
				node.set("303484_fld1", ""+Long.parseLong(msg.msg.substring(0,2), 16));
				node.set("303484_fld2", ""+Long.parseLong(msg.msg.substring(2,6), 16));
			}
			
			SendTcpStatus.onStatusBt(status);
		} catch ( NullPointerException e ) {
			e.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	@Override
	public int blePKELock() {
		return 0;
	}

	@Override
	public int blePKEUnLock() {
		return 0;
	}

	public boolean chkRsp(String msg) {
		return true;
	}
	
	/**
	 * Cuts the first mlen chars off buf as one frame and resets mlen, so the next onDataRecvice
	 * call resyncs on what remains. With mlen 0 the pack is empty and parseMsg rejects it.
	 */
	public boolean getResponse(BtMsg msg)
	{
		if ( buf.length()>=mlen ) {
			String pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return this.parseMsg(pack, msg);
		}
		
		return false;
	}

	/**
	 * Splits a frame into three parts: type, the first payload byte at chars 6-8; the body up to
	 * the sequence byte; and trsq, the byte before checksum and tail. It returns true even after a
	 * substring exception, leaving null fields that onMessage checks.
	 */
	public boolean parseMsg(String pack, BtMsg msg)
	{
		if ( pack.length()<6 ) {
			return false;
		}
		
		if ( !this.chkRsp(pack) ) {
			return false;
		}
		try {
			msg.pack = pack;
			msg.type = pack.substring(6,8);
			msg.trsq = pack.substring(pack.length()-6, pack.length()-4);
			msg.msg = pack.substring(8, pack.length()-6);
			msg.trcd = msg.type;
			
			if ( msg.msg == null ) {
				msg.msg = "";
			}
		} catch ( StringIndexOutOfBoundsException e ) {
			e.printStackTrace();
		} catch ( NumberFormatException e ) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	@Override
	public void setConnect(boolean connect) {
	}
	
	/**
	 * With no request pending this does nothing. The local copy of _lscmd is kept and the field is
	 * cleared before resending, so each value placed in _lscmd is resent at most once, after 900
	 * ms.
	 */
	@Override
	public void onTimer() 
	{
		String cmd = _lscmd;
		
		_stimer = System.currentTimeMillis();
		
		try {
			if ( _req == null ) {
				return;
			}
			
			if ( _stimer-_stime>900 && !_lscmd.isEmpty() ) {
				_lscmd = "";
				BluetoothControl.sendCfg(cmd);
			}

			if ( _stimer>_thtime ) {
				UtilsDialog.hideWaiting();
				UtilsMsg.response(_req._slot, _req._mode, "EC0177");
				_req = null;
				return;
			}

			// A second timeout, taken from the request's own _expire, checked after the 12-second
			// one.
			if ( _stimer>_req._expire-12 ) {
				UtilsDialog.hideWaiting();
				UtilsMsg.response(_req._slot, _req._mode, "EC0177");
				_req = null;
			}
		} catch ( Exception e ) {
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}
	}	
	
	/**
	 * Frames msg as FF55, a length byte (payload bytes + 2), the payload, the sequence, the
	 * checksum and a 00 tail; msg must have an even length. Example: payload 0500000000 with
	 * sequence 01 gives header FF5507050000000001. The checksum is 07+05+01 = 0D, so the frame is
	 * FF55070500000000010D00.
	 */
	public String getCmd(String rtype, String msg, boolean is18)
	{
		int sum = 0;
		String header = "FF55";
		String tail = "00";
		char[] bs;
		
		UtilsField.btkey(null);
		
		// Incremented before use, so values run from 0 to 255 and wrap to 0 after FF.
		gsSequence++;
		if ( gsSequence>0xff ) {
			gsSequence = 0;
		}
		
		// _seq is set only when empty. sendCmd clears it, so each request records the sequence of
		// its own frame.
		if ( _req!=null && _req._seq.isEmpty() ) {
			_req._seq = String.format("%02X", gsSequence);
		}
		
		header = String.format("FF55%02X%s%02X", msg.length()/2+2,msg,gsSequence);
		
		// checksum over all bytes after the FF55 prefix
		bs = Hex.hex2char(header);
		for ( int i=2; i<bs.length; i++ ) {
			sum += bs[i];
		}
		
		msg = String.format("%s%02X%s", header,(sum%256),tail);
		
		return msg;
	}
	
	public String getCmd(String value)
	{
		return getCmd("12", value, true);
	}

	/**
	 * Maps a transaction code to a 5-byte payload and sets _req._blecmd to the frame type
	 * onMessage will accept as the reply, so _req must be non-null. An operator of 1 sends flag 01
	 * with values from node; otherwise the flag is 00, except in 303103. The reply type is often
	 * the command byte plus one, e.g. 0F gives 10. An unknown trcd returns an empty string, which
	 * makes sendCmd drop the request.
	 */
	public String getCmd(String trcd, TreeNode node)
	{
		if ( trcd.equals("303125") ) { // 解防
			_req._blecmd = "06";
			return getCmd("0500000000");
		} else if ( trcd.equals("303120") ) { // 设防
			_req._blecmd = "06";
			return getCmd("0501000000");
		} else if ( trcd.equals("303124") ) { // 上电
			_req._blecmd = "06";
			return getCmd("0301000000");
		} else if ( trcd.equals("303110") ) { // 解锁
			_req._blecmd = "02";
			return getCmd("0100000000");
		} else if ( trcd.equals("303115") ) { // 应急解锁
			_req._blecmd = "02";
			return getCmd("0101000000");		
		} else if ( trcd.equals("303130") ) { // 车灯常亮无鸣叫
			_req._blecmd = "02";
			return getCmd("0102000000");
		} else if ( trcd.equals("303131") ) { // 车灯常亮一声鸣叫
			_req._blecmd = "02";
			return getCmd("0103000000");
		} else if ( trcd.equals("303135") ) { // 锁车
			_req._blecmd = "02";
			return getCmd("0104000000");
		} else if ( trcd.equals("303136") ) { // 解锁
			_req._blecmd = "02";
			return getCmd("0105000000");
		} else if ( trcd.equals("303132") ) { // 开车窗无鸣叫
			_req._blecmd = "02";
			return getCmd("0106000000");
		} else if ( trcd.equals("303133") ) { // 关车窗无鸣叫
			_req._blecmd = "02";
			return getCmd("0107000000");
		} else if ( trcd.equals("303101") ) { // 启动
			_req._blecmd = "0A";
			return getCmd("0907000000");
		} else if ( trcd.equals("303103") ) { // 升窗
			if ( node.get("operator").equals("1") ) {
				_req._blecmd = "52";
				return getCmd("5101000000");
			} else {
				_req._blecmd = "52";
				return getCmd("5101000000");
			}
		} else if ( trcd.equals("303410") ) { // 车灯设置
			if ( node.get("operator").equals("1") ) {
				_req._blecmd = "12";
				// Values formatted with %02X must be 0-255 to keep the payload at 5 bytes.
				return getCmd("1101" + String.format("%02X", node.getInt("303410_delay"))+"0000");
			} else {
				_req._blecmd = "12";
				node.get("303410_delay");
				return getCmd("1100" + String.format("%02X", node.getInt("303410_delay"))+"0000");
			}
		} else if ( trcd.equals("303165") ) { // 转向灯鸣叫设置
			if ( node.get("operator").equals("1") ) {
				_req._blecmd = "12";
				return getCmd("0701"+node.get("303165_flg")+"0000");
			} else {
				_req._blecmd = "12";
				return getCmd("0700000000");
			}
		} else if ( trcd.equals("303413") ) { // 脉冲1
			_req._blecmd = "10";
			if ( node.get("operator").equals("1") ) {
				node.get("303413_delay");
				return getCmd("0F01" + String.format("%02X", node.getInt("303413_delay"))+"0000");
			} else {
				node.get("303413_delay");
				return getCmd("0F00" + String.format("%02X", node.getInt("303413_delay"))+"0000");
			}
		} else if ( trcd.equals("303430") ) { // 中控灯延时
			_req._blecmd = "14";
			if ( node.get("operator").equals("1") ) {
				node.get("303430_times");
				return getCmd("13"+String.format("%02X%02X", node.getInt("303430_times"), node.getInt("303430_delay"))+"0000");
			} else {
				node.get("303430_times");
				return getCmd("1300000000");
			}
		} else if ( trcd.equals("303434") ) { // 边灯延时
			_req._blecmd = "16";
			if ( node.get("operator").equals("1") ) {
				node.get("303434_times");
				// Three one-byte values fill the payload, so only one 00 pad follows.
				return getCmd("15"+String.format("%02X%02X%02X", node.getInt("303434_enable"), node.getInt("303434_times"), node.getInt("303434_delay"))+"00");
			} else {
				node.get("303434_times");
				return getCmd("1500000000");
			}
		} else if ( trcd.equals("303481") ) { // 脉冲3
			_req._blecmd = "18";
			if ( node.get("operator").equals("1") ) {
				return getCmd("1701"+String.format("%02X%02X", node.getInt("303481_fld1"), node.getInt("303481_fld2"))+"00");
			} else {
				return getCmd("1700000000");
			}
		} else if ( trcd.equals("303482") ) { // 脉冲4
			_req._blecmd = "1A";
			if (node.get("operator").equals("1")) {
				return getCmd("1901" + String.format("%02X%02X", node.getInt("303482_fld1"), node.getInt("303482_fld2")) + "00");
			}else {
				return getCmd("1900000000");
			}
		} else if ( trcd.equals("303483") ) { // 静默布防
			_req._blecmd = "1C";
			if (node.get("operator").equals("1")) {
				// fld2 takes two bytes (%04X), which fills the payload with no pad.
				return getCmd("1B01" + String.format("%02X%04X", node.getInt("303483_fld1"), node.getInt("303483_fld2"))) ;
			}else {
				return getCmd("1B00000000");
			}
		} else if ( trcd.equals("303484") ) { // 静默撤防
			_req._blecmd = "1E";
			if (node.get("operator").equals("1")) {
				return getCmd("1D01" + String.format("%02X%04X", node.getInt("303484_fld1"), node.getInt("303484_fld2"))) ;
			}else {
				return getCmd("1D00000000");
			}
		} else if ( trcd.equals("303421") ) { // IO输入状态1
			_req._blecmd = "22";
			if ( node.get("operator").equals("1") ) {
				// Packs bit7 down to bit0 into one byte. Each getBoolStr value must be a binary
				// digit, or parseLong throws.
				long data1 = Long.parseLong(node.getBoolStr("bit7") +
						node.getBoolStr("bit6")+
						node.getBoolStr("bit5")+
						node.getBoolStr("bit4")+
						node.getBoolStr("bit3")+
						node.getBoolStr("bit2")+
						node.getBoolStr("bit1")+
						node.getBoolStr("bit0"), 2);
				
				// Rebuilds the byte that parserStatus splits for trcd 22. bit17 goes in bits 7-6,
				// 0 in bit 5, bit14 in bits 4-3, bit12 in bits 2-1 and bit10 in bit 0. The two-bit
				// keys must be two-digit strings to keep this layout.
				long data2 = Long.parseLong(node.get("bit17") +
						"0"+
						node.get("bit14")+
						node.get("bit12")+
						node.getBoolStr("bit10") , 2);
				
				return getCmd("2101"+String.format("%02X%02X", data1, data2)+"00");
			} else {
				return getCmd("2100000000");
			}
		} else if ( trcd.equals("303422") ) { // IO输入状态2
			_req._blecmd = "24";
			if ( node.get("operator").equals("1") ) {
				// flag303422 holds the 6 hex chars stored from a trcd 24 reply, which complete the
				// 5-byte payload.
				return getCmd("2301" + node.get("flag303422"));
			} else {
				return getCmd("2300000000");
			}
		} else {
			return  "";
		}
	}
	
	/**
	 * Time of the latest onTimer call, in milliseconds.
	 */
	private long _stimer;
}
