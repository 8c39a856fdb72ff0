/*
 * Drives a Bluetooth vehicle box with a one-request-at-a-time protocol over hex-text frames of the
 * form AA55, length byte, type byte, data, checksum. sendCmd(CmdRequest) stores the pending
 * request in _req, and getCmd(trcd, req) builds and sends the frame; onTimer resends it once and
 * later times it out. Incoming text collects in buf and is split into frames by onDataRecvice,
 * getResponse and parseMsg. onMessage then completes _req on an acknowledgement, or hands status
 * frames to parserStatus, which completes _req when the reported state matches the requested
 * action.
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

import org.altbeacon.beacon.logging.LogManager;

public class BleHboxXJ extends IBleHBox {
	private long _stimer;
	
	public BleHboxXJ() {
		_baud = "33";
	}
	
	@Override
	public void setConnect(boolean val)
	{
	}
	
	@Override
	public String getBaud() {
		return "33";
	}  
	
	@Override
	public synchronized int sendCmd(CmdRequest req) 
	{
		if (_req != null) 
		{
			TreeNode ret = new TreeNode();
			MediaUtil.onError("TE2081");
			UtilsField.setRetCode(ret, "TE2081");
			CmdHelper.sendMessage(req._slot, 0, ret);
			return -1;
		}
		_req = req;
		req._seq = "";
		String t = getCmd(_req._trcd, _req._keys);
		_stime = System.currentTimeMillis();
		_thtime = _stime + 12*1000;
		if(!t.isEmpty())
		{
			return 0;
		}
		_req = null;
		return -1;
	}

	/**
	 * Keeps the frame in _lscmd so onTimer can resend it. With suc set, the request is reported
	 * successful after 600 ms on the main looper without waiting for a reply. Every call shown
	 * here passes false.
	 */
	public void sendCmd(String data, boolean suc) {
		final CmdRequest req = _req;
		_lscmd = data;
		BluetoothControl.sendCfg(data);
		if (suc) {
			try {
				Handler handlerDelayed = new Handler(Looper.getMainLooper());
				handlerDelayed.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (suc) {
									if (_req != null) {
										TreeNode ret = new TreeNode();
										ret.clear();
										UtilsField.setRetCode(ret, "000000");
										CmdHelper.sendMessage(req._slot, 0, ret);
										MediaUtil.onCommand(req._trcd);
										ActionBleSync.addResponse(req._trcd);
										_req = null;
										UtilsDialog.hideWaiting();
									}
								}
							}}, 600);
			}catch (Exception e){}
		}
	}
	
	@Override
	public boolean onDataRecvice(String data)
	{
		// Frames arrive as hex text and may be split across calls, so text is accumulated and only
		// whole frames are consumed.
		buf += data;
		while(true) 
		{
			if(buf.length() >= 6) 
			{
				if(buf.substring(0,4).equals("AA55")) 
				{
					// The length byte counts itself, the type, the data and the checksum. Adding 4
					// covers the AA55 header, and each byte is two characters. For "AA5504..."
					// that gives 4*2+4 = 12 characters.
					mlen = Integer.parseInt(buf.substring(4,6), 16)*2+4;
				}
				else 
				{
					// Not at a header, so one byte (two characters) is dropped to resync.
					buf = buf.substring(2);
				}
				if(mlen > 0) 
				{
					if(buf.length() < mlen)
					{
						break;
					}
					else 
					{
						onMessage();
					}
				}
			}
			else {
				break;
			}
		}
		return false;
	}
	
	public void onMessage() 
	{
		IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
		final CmdRequest req = _req;
		// Returns early when the frame is shorter than 10 characters.
		if(!getResponse(msg)) 
		{
			return;
		}
		if(msg.trcd == null || msg.type == null) 
		{
			return;
		}
		// Types 28, 29 and 2A all go to parserStatus, but that method only acts on 28.
		if(msg.type.equals("28")) 
		{
			parserStatus(msg);
			return;
		}
		if(msg.type.equals("2A")) 
		{
			parserStatus(msg);
			return;
		}
		if(msg.type.equals("29")) 
		{
			parserStatus(msg);
			return;
		}
		if(msg.type.equals("2B")) 
		{
			return;
		}
		if(msg.type.equals("21")) 
		{
			return;
		}
		// These types match the command types that getCmd sends (20, 23, 26, 27). They are taken
		// as acknowledgements that complete whichever request is pending.
		if(msg.type.equals("23") || msg.type.equals("20") || msg.type.equals("27") || msg.type.equals("26")) 
		{
			if(req == null) 
			{
				return;
			}
			TreeNode ret = new TreeNode();
			ret.clear();
			UtilsField.setRetCode(ret, "000000");
			CmdHelper.sendMessage(req._slot, 0, ret);
			MediaUtil.onCommand(req._trcd);
			_req = null;
		}
	}
	
	public void parserStatus(IBleCmd.BtMsg msg) 
	{
		TreeNode car = UtilsField.curdev();
		TreeNode ret = new TreeNode();
		TreeNode ele = new TreeNode();
		final CmdRequest req = _req;
		// The request is captured up front so each branch below checks the same pending request.
		char[] dat = Hex.hex2char(msg.msg);
		if(car==null || msg.msg.length()<2) 
		{
			return;
		}
		ele.copy(car.node("lloc"));
		if(msg.trcd.equals("28")) 
		{
			// Bits of the first status byte: 0x10 is engine/acc, 0x40 is locked, 0x01 is trunk
			// open, 0x20 is all four doors and 0x04 is all four windows. A pending action
			// completes only when the reported state matches its goal; for example, 303120
			// completes once bit 0x10 is set.
			if((dat[0] & 0x10)>0) 
			{
				ele.set("eng", "1");
				ele.set("acc", "1");
				if(req!=null && req._trcd.equals("303120")) 
				{
					ret.clear();
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(req._slot, 0, ret);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}
			else 
			{
				ele.set("eng", "0");
				ele.set("acc", "0");
				if(req!=null && req._trcd.equals("303125")) 
				{
					ret.clear();
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(req._slot, 0, ret);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}
			if((dat[0] & 0x40)>0) 
			{
				ele.set("lockst", "1");
				if(req!=null && req._trcd.equals("303110")) 
				{
					ret.clear();
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(req._slot, 0, ret);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}
			else 
			{
				ele.set("lockst", "0");
				if(req!=null && req._trcd.equals("303115")) 
				{
					ret.clear();
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(req._slot, 0, ret);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}
			if((dat[0] & 0x1)>0) 
			{
				if(req!=null && req._trcd.equals("303130")) 
				{
					ret.clear();
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(req._slot, 0, ret);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				ele.set("trunk", "1");
			}
			else 
			{
				if(req!=null && req._trcd.equals("303131")) 
				{
					ret.clear();
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(req._slot, 0, ret);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				ele.set("trunk", "0");
			}
			ele.set("dor_rb", (dat[0] & 0x20)>0 ? "1" : "0");
			ele.set("dor_lb", (dat[0] & 0x20)>0 ? "1" : "0");
			ele.set("dor_rf", (dat[0] & 0x20)>0 ? "1" : "0");
			ele.set("dor_lf", (dat[0] & 0x20)>0 ? "1" : "0");
			ele.set("wnd_rb", (dat[0] & 0x4)>0 ? "1" : "0");
			ele.set("wnd_lb", (dat[0] & 0x4)>0 ? "1" : "0");
			ele.set("wnd_rf", (dat[0] & 0x4)>0 ? "1" : "0");
			ele.set("wnd_lf", (dat[0] & 0x4)>0 ? "1" : "0");
			// Status is forwarded whether or not a request was completed.
			SendTcpStatus.onStatusBt(ele);
		}
	}
	
	public boolean chkRsp(String rsp) 
	{
		// Accepts every frame, so checksums of incoming frames are not verified.
		return true;
	}
	
	public boolean getResponse(IBleCmd.BtMsg msg) 
	{
		if(buf.length()<mlen) 
		{
			return false;
		}
		String rsp = buf.substring(0, mlen);
		buf = buf.substring(mlen);
		mlen = 0;
		return parseMsg(rsp, msg);
	}
	
	public boolean parseMsg(String rsp, IBleCmd.BtMsg msg) 
	{
		if(rsp.length()<10) 
		{
			return false;
		}
		if(chkRsp(rsp)) 
		{
			try {
				msg.pack = rsp;
				// Characters 6–8 are the type byte after the length. The data runs up to the final
				// checksum byte.
				msg.type = rsp.substring(6,8);
				msg.trcd = msg.type;
				msg.msg = rsp.substring(8,rsp.length()-2);
			} catch (StringIndexOutOfBoundsException i) {
				i.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onTimer()
	{
		_stimer = System.currentTimeMillis();
		final String lst = _lscmd;
		try
		{
			if (_req == null) 
			{
				return;
			}
			// After 900 ms the last frame is resent once. Clearing _lscmd first keeps it from
			// being sent again on later ticks.
			if((_stimer-_stime)>900) 
			{
				if(!_lscmd.isEmpty()) 
				{
					_lscmd = "";
					BluetoothControl.sendCfg(lst);
				}
			}
			// Both the 12-second deadline and the request's own expiry end the request with
			// EC0177.
			if(_stimer > _thtime) 
			{
				UtilsDialog.hideWaiting();
				UtilsMsg.response(_req._slot, _req._mode, "EC0177");
				_req = null;
				return;
			}
			if(_stimer > _req._expire-12)
			{
				UtilsDialog.hideWaiting();
				UtilsMsg.response(_req._slot, _req._mode, "EC0177");
				_req = null;
			}
		} catch (Exception e)
		{
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}
		return;
	}
	
	public String getCmd(String trcd, String type, boolean suc) 
	{
		// The length byte is the payload bytes plus 2 (itself and the checksum). The checksum is
		// the low byte of the sum of the length, type and data bytes. For "23","01": length 04,
		// bytes 04+23+01 = 0x28, so the frame is AA5504230128.
		String ret = String.format("%02X%s%s", 
				(trcd.length() + type.length()) / 2 + 2,
				trcd, type);
		int dsum = 0;
		char[] dat = Hex.hex2char(ret);
		for(int i=0;i<dat.length;i++) 
		{
			dsum += dat[i];
		}
		ret = String.format("AA55%s%02X", ret, dsum % 256);
		LogManager.i("send", ret);
		return ret;
	}
	
	public String getCmd(String trcd, TreeNode req) 
	{
		UtilsField.curdev();
		String param = "";
		// The local copy shadows the field. From sendCmd(CmdRequest) it is already the new
		// request, so addCtrl receives it.
		final CmdRequest _req = this._req;
		_trcd = trcd;
		_t_ctl = System.currentTimeMillis();
		if(trcd.equals("303101"))
		{
			param = getCmd("20", "01", false);
			sendCmd(param, false);
		} 
		else if(trcd.equals("303110")) // 关闭所有门
		{
			param = getCmd("23", "01", false);
			sendCmd(param, false);
		} 
		else if(trcd.equals("303112"))
		{
			param = getCmd("23", "01", false);
			sendCmd(param, false);
		} 
		else if(trcd.equals("303113"))
		{
			param = getCmd("23", "01", false);
			sendCmd(param, false);
		} 
		else if(trcd.equals("303115"))
		{
			param = getCmd("23", "02", false);
			sendCmd(param, false);
		} 
		else if(trcd.equals("303117"))
		{
			param = getCmd("23", "02", false);
			sendCmd(param, false);
		} 
		else if(trcd.equals("303118"))
		{
			param = getCmd("23", "02", false);
			sendCmd(param, false);
		} 
		else if(trcd.equals("303120")) // 点火
		{
			param = getCmd("26", "01", false);
			sendCmd(param, false);
			// Ignition frames are not resent by onTimer.
			_lscmd = "";
		} 
		else if(trcd.equals("303125")) // 熄火
		{
			param = getCmd("26", "02", false);
			sendCmd(param, false);
			_lscmd = "";
		} 
		else if(trcd.equals("303130")) // 开后备箱
		{
			param = getCmd("27", "01", false);
			sendCmd(param, false);
		} 
		else if(trcd.equals("303131")) // 关后备箱
		{
			// Sends the same frame as 303130; which request completes depends on the trunk bit
			// reported back.
			param = getCmd("27", "01", false);
			sendCmd(param, false);
		} 
		else
		{
			param = "";
		}
		if(!param.isEmpty() && _req != null) 
		{
			ActionBleSync.addCtrl(_req);
		}
		return param;
	}

	@Override
	public int blePKELock() {
		return 0;
	}

	@Override
	public int blePKEUnLock() {
		return 0;
	}
}
