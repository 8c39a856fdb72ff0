/*
 * Drives one BLE device type over BluetoothControl. sendCmd goes ahead only when connected and
 * btmode is 7; otherwise it answers the caller's handler with EC0175. For most codes, getCmd(trcd,
 * TreeNode) schedules the timed control frames itself and returns an empty string, so only the
 * password change goes out through sendCfg. Replies build up as hex text in buf, are cut into
 * 18-character E7A1 frames, parsed into BtMsg and matched against the pending _req. runThread,
 * reached through checkThread, is a tick: it validates before btmode 7, and afterwards it polls
 * RSSI and steps device setup in initSend.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;

public class BleAT05 extends BleAT {
	//发送时间控制
	private long _stimer;
	private Timer _timer;
	//判断上一次锁的状态
	private String _lastst = "";
	//初始化设置
	private int _setinit = 0;
	//发送设置
	private int _setsend = 0;
	//发送有效命令
	private int _validseq = 0;
	String lscmd = "";

	public BleAT05() {
	}
	
	@Override
	public void sendCmd(CmdRequest req) {
		// Each send also counts as a tick, so a timeout may clear the previous request before the
		// new one is registered below.
		checkThread();
		
		String sbuf;
		
		if (btmode == 7 && BluetoothControl.isConnected()) {
			// An empty _seq lets the three-argument getCmd stamp it with the next sequence number
			// if a framed command is built.
			req._seq = "";
			ActionBleSync.addCtrl(req);
			
			//添加新的
			_req = req;

			// The TreeNode overload sends most frames on its own and returns an empty string; only
			// a non-empty result, the password change, reaches sendCfg below.
			sbuf = getCmd(req._trcd, req._keys);
			_stime = System.currentTimeMillis();
			// The reply gets 5 seconds: a request sent at t ms is dropped on the first tick after
			// t + 5000.
			_thtime = _stime + 5 * 1000;

			if (sbuf.isEmpty()) {
				return;
			}
			
			//发送
			BluetoothControl.sendCfg(sbuf);
		} else {
			//请先连接并配对后再操作                     EC0175
			if (req._hb != null) {
				// The caller's handler gets retcode EC0175 as JSON in message 0, and any pending
				// request is dropped.
				TreeNode rspd = new TreeNode();
				rspd.clear();
				UtilsField.setRetCode(rspd, "EC0175");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = rspd.toJson();
				req._hb.sendMessage(msg);
			}
			
			_req = null;
		}
	}
	
	@Override
	public boolean onDataRecvice(String msg) {
		CmdRequest req = _req;
		
		// The bare reply 2B4F4B completes whatever request is pending, whatever its code; with
		// nothing pending it is buffered like other data.
		if (msg.equals("2B4F4B")) {
			if (_req != null) {
				TreeNode rspd = new TreeNode();
				req._bleparm = "suc";
				rspd.clear();
				UtilsField.setRetCode(rspd, "000000");
				CmdHelper.sendMessage(req._slot, 0, rspd);
				//声音提示
				MediaUtil.onCommand(req._trcd);
				_req = null;
				UtilsDialog.hideWaiting();
				return true;
			}
		}
		
		this.buf += msg;

		// Once the buffer starts with "E7A1", a frame is the first 18 hex chars (9 bytes).
		// Otherwise one byte (2 chars) is dropped per pass until fewer than 4 chars remain.
		while (this.buf.length() >= 4) {
			if (this.buf.startsWith("E7A1")) {
				mlen = 18;
			} else {
				this.buf = this.buf.substring(2);
			}
			if (mlen > 0) {				
				if (this.buf.length() < mlen)
					break;
				// onMessage removes the first mlen chars through getResponse, and the loop goes on
				// with the rest; e.g. 40 buffered chars that start with E7A1 yield one frame and
				// leave 22.
				this.onMessage();
			}
		}

		return false;
	}
	
	public void parserStatus (BtMsg rsp) {
		TreeNode curdev = UtilsField.curdev();

		new TreeNode();

		Hex.hex2char(rsp.msg);
		
		if (curdev != null) {
			rsp.msg.length();
		}
		
	}

	@Override
	public void onMessage() {
		BtMsg msg = new BtMsg();
		TreeNode rspd = new TreeNode();
		CmdRequest req = _req;
		
		// parseMsg splits an E7A1 frame into trsq E7, type A1 and a 14-char msg, which is 7
		// payload bytes.
		if (getResponse(msg)) {
			if (msg.trcd == null || msg.type == null)
				return;
			
			if (msg.type.equals("A1")) {
				// Only a full 14-char status is kept; getCmd reads its first byte to choose the
				// 303130 frames.
				if (msg.msg.length() == 14)
					_lastst = msg.msg;

				if (req == null)
					return;
					
				String trcd = req._trcd;
				
				if (req._hbs != null) {
					req._hbs.sendEmptyMessage(0);
				}

				// Each code tests a different payload byte for 00: 303110 chars 6-8, 303115 chars
				// 8-10, 303130 chars 2-4. Any other value, and codes with no branch such as
				// 303112, leave _req pending until 2B4F4B arrives or runThread times it out.
				if (trcd.equals("303110")) {
					if (msg.msg.substring(6, 8).equals("00")) {
						rspd = new TreeNode();						
						req._bleparm = "suc";
						rspd.clear();
						UtilsField.setRetCode(rspd, "000000");
						CmdHelper.sendMessage(req._slot, 0, rspd);
						//声音提示
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						return;
					}
				} else if (trcd.equals("303115")) {
					if (msg.msg.substring(8, 10).equals("00")) {
						rspd = new TreeNode();
						req._bleparm = "suc";
						rspd.clear();
						UtilsField.setRetCode(rspd, "000000");
						CmdHelper.sendMessage(req._slot, 0, rspd);
						//声音提示
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						return;
					}
				} else if (trcd.equals("303130")) {
					if (msg.msg.substring(2, 4).equals("00")) {
						//操作成功
						rspd = new TreeNode();						
						req._bleparm = "suc";
						rspd.clear();
						UtilsField.setRetCode(rspd, "000000");
						CmdHelper.sendMessage(req._slot, 0, rspd);
						//声音提示
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						return;
					}
				}
			} else if (msg.type.equals("33")) {
				String mode;
				
				// The first payload byte of a type 33 reply is a mode; 01 wipes the saved password
				// and drops btmode to 2.
				mode = msg.msg.substring(0, 2);
				if (mode.equals("01")) {
					//密码不正确
					UtilsBt.setPaswd("");
					_paswd = "";
					btmode = 2;
					return;
				}
			
				// Any other mode validates the link, and trsq plus payload become btrand, the key
				// getCmd encrypts with once btmode is 7.
				btrand = msg.trsq + msg.msg;
				btmode = 7;
				
				UtilsField.updateBtSt();
					
				_recheck = 0;
			}
		}
		
	}
	
	@Override
	public boolean getResponse(BtMsg msg) {
		String pack;
		
		// With mlen at 0 the pack is empty and parseMsg rejects it. mlen is reset after each cut,
		// so the next frame needs a fresh E7A1 match.
		if (this.buf.length() >= mlen) {
			pack = this.buf.substring(0, mlen);
			this.buf = this.buf.substring(mlen);
			mlen = 0;
			return parseMsg(pack, msg);
		}
		
		return false;
	}
	
	@Override
	public boolean parseMsg(String pack, BtMsg bt) {
		BtMsg rsp;		
		
		rsp = bt;
		
		if (pack.length() < 4)
			return false;

		//校验
		if (chkRsp(pack)) {
			try {
				rsp.pack = pack;
				rsp.type = pack.substring(2, 4);
				rsp.trsq = pack.substring(0, 2);
				rsp.trcd = rsp.type;
				rsp.msg = pack.substring(4);
			} catch (StringIndexOutOfBoundsException ex) {
				ex.printStackTrace();
			} catch (NumberFormatException ne) {
				ne.printStackTrace();
			}
			return true;
		}

		return false;
	}
	
	@Override
	public boolean chkRsp(String msg) {
		return true;
	}
	
	@Override
	public void clear() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}
	
	/**
	 * Sends one setup frame per call and advances _setinit. Steps 0-1 send fixed frames, 2-3 carry
	 * the key_303115 time and 5-6 the key_303110 time (clamped to at least 1, with 30 added in the
	 * first of each pair), and 4 and 7 only pass a tick. Later calls set tid()_init to 1 and clear
	 * _setsend; _setinit stays past 7 until setValid resets it.
	 */
	public void initSend() {
		String sndbuf;
		int delay;
		
		switch (_setinit) {
			case 0:
				BluetoothControl.sendCtrl("EECB00500101F901FFFF");
				_setinit++;
				break;
			case 1:
				BluetoothControl.sendCtrl("EECC00500101F900FFFF");
				_setinit++;
				break;
			case 2:
				delay = DataHelper.getcfgInt("config.devcfg." + "key_303115", 0);
				if (delay < 1) {
					delay = 1;
				}
				// The time goes in as 4 hex digits; e.g. key_303115 = 5 gives 35, 0023, here and
				// 0005 in step 3.
				sndbuf = String.format("EECA00050101F901%04X", delay + 30);
				BluetoothControl.sendCtrl(sndbuf);
				_setinit++;
				break;
			case 3:
				delay = DataHelper.getcfgInt("config.devcfg." + "key_303115", 0);
				if (delay < 1) {
					delay = 1;
				}
				sndbuf = String.format("EECA000A0201FB01%04X", delay);
				BluetoothControl.sendCtrl(sndbuf);
				_setinit++;
				break;
			case 4:
				_setinit++;
				break;
			case 5:
				delay = DataHelper.getcfgInt("config.devcfg." + "key_303110", 0);
				if (delay < 1) {
					delay = 1;
				}
				sndbuf = String.format("EEC9001E0101F901%04X", delay + 30);
				BluetoothControl.sendCtrl(sndbuf);
				_setinit++;
				break;
			case 6:
				delay = DataHelper.getcfgInt("config.devcfg." + "key_303110", 0);
				if (delay < 1) {
					delay = 1;
				}
				sndbuf = String.format("EEC900230201F801%04X", delay);
				BluetoothControl.sendCtrl(sndbuf);
				_setinit++;
				break;
			case 7:
				_setinit++;
				break;
			default:
				//初始化完成
				UtilsBt.setString(UtilsField.tid() + "_init", "1");
				_setsend = 0;
		}
	}
	
	@Override
	public void checkThread() {
		runThread();
	}
	
	/**
	 * Runs only while connected. _stimer stamps the tick for the timeout checks; _validseq sets
	 * validation to every 4th tick and RSSI reads to every 2nd.
	 */
	private void runThread() {
		if (BluetoothControl.isConnected()) {
			_validseq++;
			_stimer = System.currentTimeMillis();
	
			if (btmode < 7) {
				//有效性
				if ((_validseq % 4) == 0) {
					sendValid();
				}
			}
		
			if (btmode == 7) {
				//RSSI
				if ((_validseq % 2) == 0) {
					BluetoothControl.onReadRemoteRssi();
				}
				
				//系统设置检查
				if (_setsend > 0 || !UtilsBt.getString(UtilsField.tid() + "_init").equals("1")) {
					initSend();
				}
			
				//超时取消
				try {
					if (_req != null) {
						// There are two limits, 5 seconds after sendCmd or 3 ms before the
						// request's own millisecond _expire. Either one drops the request and
						// sends it no reply here.
						if (_stimer > _thtime) {
							UtilsDialog.hideWaiting();
							_req = null;
							return;
						}
						
						if (_stimer > _req._expire - 3) {
							UtilsDialog.hideWaiting();
							_req = null;
						}
					}
				} catch (Exception ex) {
					UtilsDialog.hideWaiting();
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds a hex frame: header FF00 (plain), FF11 (encrypted, before validation) or FF12
	 * (encrypted, validated), then trcd, a one-byte sequence, 15 bytes of params and a one-byte
	 * checksum. When encrypting, bleenc output replaces sequence and params, but the checksum
	 * still covers the plain frame.
	 */
	public String getCmd(String trcd, String keys, boolean enc) {
		char[] sbuf;
		int si, checksum;
		String rawdata;
		String checksumstr;
		String ecdata;
		String params;
		String ccode = "";
		
		//清空
		UtilsField.btkey(null);
		
		//序列号
		gsSequence++;
		// The shared sequence wraps from 255 to 0; a pending request keeps the first number it was
		// given.
		if (gsSequence > 255)
			gsSequence = 0;
		
		//参数
		params = (keys + "000000000000000000000000000000").substring(0, 30);
		
		if (_req != null) {
			if (_req._seq.isEmpty()) {
				_req._seq = String.format("%02X", gsSequence);
			}
		}
		
		if (enc) {
			if (btmode < 7) {
				rawdata = String.format("FF11%s%02X%s", trcd, gsSequence, params);
			} else {
				rawdata = String.format("FF12%s%02X%s", trcd, gsSequence, params);
			}
		} else {
			rawdata = String.format("FF00%s%02X%s", trcd, gsSequence, params);
		}
		
		sbuf = Hex.hex2char(rawdata);
		
		//校验码（按未加密数据计算）
		checksum = 0;
		// Sums the values hex2char returns and keeps the low byte; e.g. a total of 312 gives 56,
		// 38 in hex.
		for (si = 0; si < sbuf.length; si++) {
			checksum += sbuf[si];
		}
		checksum %= 256;
		
		ecdata = "";

		
		if (enc) {
			ccode = "";

			// The key is the BluetoothControl mask before validation and btrand afterwards; SpUtil
			// holds it for BleHelper.bleenc.
			if (btmode < 7) {
				ccode = BluetoothControl.getMask();
				ecdata = String.format("%02X%s", gsSequence, params);
			} else {
				ccode = btrand;
				ecdata = String.format("%02X%s", gsSequence, params);
			}

			SpUtil.getInstance().setBtKey(ccode);
			ecdata = BleHelper.bleenc(ecdata);
			
			if (btmode < 7) {
				rawdata = String.format("FF11%s%s", trcd, ecdata);
			} else {
				rawdata = String.format("FF12%s%s", trcd, ecdata);
			}
		}
		
		//校验码
		checksumstr = String.format("%02X", checksum);
		
		//返回值
		return String.format("%s%s", rawdata, checksumstr);
	}
	
	public String cmdTimer(){
		//设定时间命令
		return getCmd("34", "", btencode);
	}
	
	/**
	 * The saved password is sent as params, so it is padded or cut to 30 hex chars like any keys.
	 */
	public String cmdValid() {
		return getCmd("33", _paswd, btencode);
	}
	
	public String cmdBeacon(String uuid) {
		return getCmd("39", uuid, btencode);
	}
	
	@Override
	public boolean isValid() {
		return (btmode == 7);
	}
	
	@Override
	public boolean isConnect() {
		return btmode != 0;
	}
	
	@Override
	public String getValid() {
		return cmdValid();
	}
	
	/**
	 * Schedules frames on the main looper: warn1 now, warning after key_powdey × 100 ms (0 counts
	 * as 1), and cmdkey after timer seconds + that delay + 500 ms, which also hides the waiting
	 * dialog. E.g. key_powdey 0 and timer 0.5 give 0, 100 and 1100 ms.
	 */
	public int sendLock(final String warn1, final String cmdkey, final String warning, final float timer, final float delaytimer){
		int keydelay;
		int delay;
		
		delay = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
		if (delay == 0)
			delay = 1;
		
		keydelay = 100 * delay;
		
		BluetoothControl.sendCtrl(warn1);
	
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){  
			@Override  
			public void run() {  
				BluetoothControl.sendCtrl(warning);
			}  
		}, keydelay);
		
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){  
			@Override  
			public void run() {  
				BluetoothControl.sendCtrl(cmdkey);
				UtilsDialog.hideWaiting();
			}  
		}, (int)(timer * 1000 + keydelay + 500));
		
		return 0;
	}
	
	/**
	 * Sends warn1 now and warning after key_powdey × 100 ms. A non-empty cmdkey follows at 200 ms
	 * × key_powdey + timer seconds + 300 ms, e.g. 0, 200 and 8700 ms for key_powdey 2 and timer
	 * 8.0. With an empty cmdkey the waiting dialog is never hidden here.
	 */
	public int sendOne(final String warn1, final String cmdkey, final String warning, final float timer, final float delaytimer){
		int keydelay;
		int delay;
		
		delay = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
		if (delay == 0)
			delay = 1;
		
		keydelay = 100 * delay;
		
		BluetoothControl.sendCtrl(warn1);
		
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){  
			@Override  
			public void run() {  
				BluetoothControl.sendCtrl(warning);
				if (cmdkey != null && !cmdkey.isEmpty()) {
					UtilsDialog.hideWaiting();
				}
			}
		}, keydelay);
		
		if (cmdkey != null && !cmdkey.isEmpty()) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){  
				@Override  
				public void run() {  
					BluetoothControl.sendCtrl(cmdkey);
					UtilsDialog.hideWaiting();
				}
			}, (int)(200 * delay + timer * 1000 + 300));
		}
		
		return 0;
	}
	
	/**
	 * Sends warning twice, at key_powdey × 100 ms and again after a further timer + delaytimer
	 * seconds. E.g. key_powdey 1, timer 7.2 and delaytimer 0.3 give 100 and 7600 ms.
	 */
	public int sendTwo(final String warn1, final String cmdkey, final String warning, final float timer, final float delaytimer){
		int keydelay;
		int delay;
		
		delay = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
		if (delay == 0)
			delay = 1;
				
		keydelay = 100 * delay;
		
		BluetoothControl.sendCtrl(warn1);
		
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){  
			@Override  
			public void run() {  
				BluetoothControl.sendCtrl(warning);
			}  
		}, keydelay);

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){  
			@Override  
			public void run() {  
				BluetoothControl.sendCtrl(warning);
				if (cmdkey != null && !cmdkey.isEmpty()) {
					UtilsDialog.hideWaiting();
				}
			}  
		}, (int)(keydelay + (timer + delaytimer) * 1000));
		
		if (cmdkey != null && !cmdkey.isEmpty()) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){  
				@Override  
				public void run() {					
					BluetoothControl.sendCtrl(cmdkey);
					UtilsDialog.hideWaiting();
				}  
			}, (int)((timer + delaytimer) * 1000 + 200 * delay + 300));
		}
		
		return 0;
	}
	
	@Override
	public void setValid() {
		_setinit = 0;
	}

	/**
	 * time is in tenths of a second, and the config value of key replaces it when positive. t1,
	 * config 303000 in tenths, falls back to 0.3 s when not positive. E.g. warn2 FA and time 80
	 * give EED201FA010050, held for 8.0 s.
	 */
	public int send(String warn1, String warn2, String key, int time){
		float t1, t2, t3;
		int cfgtime;
		
		//key 为配置项，配置值有效时替换默认时间 time
		cfgtime = DataHelper.getcfgInt("config.devcfg." + key, 0);
		t3 = 0.3f;
		t2 = DataHelper.getcfgInt("config.devcfg." + "303000", 0);
		if (cfgtime > 0)
			time = cfgtime;
		t1 = t2 / 10.0f;
		if (t1 < 0.001)
			t1 = t3;
		
		// Above 128, the time less 128 goes through sendTwo; e.g. 200 becomes 72, 0048, a timer of
		// 7.2 s.
		if(time > 128){
			int t4 = time - 128;

			return sendTwo(warn1, "", String.format("EED201%s01%04X", warn2, t4), t4 / 10.0f, t1);
		}

		float timer = time / 10.0f;
		String cmdkey = String.format("EED201%s01%04X", warn2, time);

		// Only key_303110 uses sendLock, which ends with the fixed EED201F9000000 frame.
		if(key.equals("key_303110")){
			return sendLock(warn1, "EED201F9000000", cmdkey, timer, t1);
		}else{
			return sendOne(warn1, "", cmdkey, timer, t1);
		}
	}

	/**
	 * Keeps the same time and t1 rules, but the timed frame is E7 + warn3 + 00 + time, e.g.
	 * E7F2000050 for F2 and 80, and warn2 is passed as the final frame.
	 */
	public int send(String warn1, String warn2, String warn3, String key, int time){
		float t1, t2, t3;
		int cfgtime;
		cfgtime = DataHelper.getcfgInt("config.devcfg." + key, 0);
		t3 = 0.3f;
		t2 = DataHelper.getcfgInt("config.devcfg." + "303000", 0);
		if (cfgtime > 0)
			time = cfgtime;
		t1 = t2 / 10.0f;
		if (t1 < 0.001)
			t1 = t3;

		if(time > 128){
			int t4 = time - 128;

			return sendTwo(warn1, warn2, String.format("E7%s00%04X", warn3, t4), t4 / 10.0f, t1);
		}

		float timer = time/10.0f;
		String cmdkey = String.format("E7%s00%04X", warn3, time);

		if(key.equals("key_303110")){
			return sendLock(warn1, "EED201F9000000", cmdkey, timer, t1);
		}else{
			return sendOne(warn1, warn2, cmdkey, timer, t1);
		}
	}

	/**
	 * Dispatches on the code and does most of the sending itself, returning an empty string; only
	 * 303330 returns a framed command.
	 */
	@Override
	public String getCmd(String trcd, TreeNode cmd) {
		String valid = "";
		TreeNode curdev = UtilsField.curdev();

		if (trcd.equals("303130")) {
			int time = 80;

			// A full last status whose first byte is not 01 selects the F2 variant; no status, or
			// 01, selects FA.
			if(_lastst.length() == 14){
				if (_lastst.substring(0,2).equals("01")) {
					send("EED201F9010000", "FA", "key_303130", time);
				}else{
					send("EED201F9010000", "EED201F9000000","F2" ,"key_303130", time);
				}
			}else{
				send("EED201F9010000", "FA", "key_303130", time);
			}
			valid = "";
		} else if (trcd.equals("303110") || trcd.equals("303112") || trcd.equals("303113")) {
			// rev1 = 1 switches to key_303132 timing, which avoids sendLock; otherwise key_303110
			// at 5 tenths uses it.
			int flag = DataHelper.getcfg("config.setting.rev1", "0").equals("1") ? 1 : 0;
			if (flag == 1) {
				send("EED201F9010000", "F8", "key_303132", 80);
			} else {
				send("EED201F9010000", "F8", "key_303110"
						, 5);
			}

			// EED301 follows 200 ms later, separate from the timings that send schedules.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
				@Override
				public void run() {
					BluetoothControl.sendCtrl("EED301");
				}
			}, 200);

			valid = "";

		} else if (trcd.equals("303115") || trcd.equals("303117") || trcd.equals("303118")) {
			valid = "";

			if (trcd.equals("303117")) {
				// Only 303117 stamps BLESend._tmunlock; all three codes send the same frames.
				BLESend._tmunlock =  System.currentTimeMillis();//开锁时间
				send("EED201F9010000", "FB", "key_303115", 5);
			} else {
				send("EED201F9010000", "FB", "key_303115",  5);
			}

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
				@Override
				public void run() {
					BluetoothControl.sendCtrl("EED300");
				}
			}, 200);


			valid = "";

		}else if (trcd.equals("303132")) {
			int time = 80;

			send("EED201F9010000", "F8", "key_303132", time);

			valid = "";

		}else if (trcd.equals("303133")) {
			send("EED201F9010000" ,"FB" ,"key_303133", 80);

			valid = "";

		}else if (trcd.equals("303409")) {
			BluetoothControl.sendCtrl("EED201F9010000");
			// Sends E7F500000C at 50 ms and E7F400000C at 100 ms, then reports success at once
			// with no device reply; _req stays until a reply or timeout.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
				@Override
				public void run() {
					int time = 12;
					String warn3 = "F5";
					String cmdkey = String.format("E7%s00%04X",warn3, time);
					BluetoothControl.sendCtrl(cmdkey);
				}
			}, 50);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
				@Override
				public void run() {
				int time = 12;
				String warn3 = "F4";
				String cmdkey = String.format("E7%s00%04X",warn3, time);
				BluetoothControl.sendCtrl(cmdkey);
			}
		}, 100);

			UtilsDialog.hideWaiting();
			if (_req != null) {
				TreeNode rspd = new TreeNode();
				rspd.clear();
				UtilsField.setRetCode(rspd, "000000");
				CmdHelper.sendMessage(_req._slot, 0, rspd);
			}

		}else if(trcd.equals("303461")){
			BluetoothControl.sendCtrl("EED1" + cmd.get("flag"));
			// Makes the next validated tick call initSend, which repeats setup only if setValid
			// has reset _setinit.
			_setsend = 1;
			valid = "";
		} else if (trcd.equals("303335")) {
			//名称
			BluetoothControl.sendCtrl("C333" + Hex.bytesToHex(cmd.get("name").getBytes()));
			valid = "";
		} else if (trcd.equals("303330")) {
			// A wrong old password ends in the 303323_opwd action and an empty string. Otherwise
			// the mode string plus the new password go out as trcd 30.
			String cpaswd = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
			if (!UtilsBt.getBlePaswd().equals(UtilsBt.getPaswd(cmd.get("paswd")))) {
				//原密码不正确
				UtilsDialog.hideWaiting();
				CmdHelper.callAction("actions.device.303323_opwd", -1, "");
				return "";
			}

			_setpaswd = UtilsBt.getPaswd(cmd.get("new_pwd"));
			valid = getCmd("30", cpaswd + _setpaswd, btencode);
		}

		return valid;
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
	public int bleShake() {
		// Works only when validated and with a current device, and returns 1 then. Builds a
		// request from Server settings that expires timeout ms from now, with slot -1.
		TreeNode curdev = UtilsField.curdev();
		CmdRequest ctrl;
		String trcd = "";

		if (!isValid() || curdev == null)
			return 0;

		ctrl = new CmdRequest();
		ctrl._keys = new TreeNode();
		ctrl._ip = Server.getIp();
		ctrl._domain = Server.getDomain();
		ctrl._domain2 = Server.getDomain2();
		ctrl._domain3 = Server.getDomain3();
		ctrl._port = Server.getPortCmd();
		ctrl._timeout = Server.getTimeout();
		ctrl._expire = System.currentTimeMillis() + ctrl._timeout;
		ctrl._tmsend = System.currentTimeMillis();
		ctrl._slot = -1;
		ctrl._mode = 1;

		//根据记录的锁状态切换指令
		if (curdev.get("lloc.lockst").equals("1")) {
			trcd = "303118";
			curdev.set("lloc.lockst", "0");
		} else {
			trcd = "303113";
			curdev.set("lloc.lockst", "1");
		}
		
		ctrl._trcd = trcd;
		sendCmd(ctrl);
		MediaUtil.onMP("shake", MyApplication.getInstance(), 1);

		return 1;
	}
}
