/*
 * Runs the phone side of a Bluetooth link to one device: it builds checksummed hex command frames,
 * handles an authentication handshake and turns received hex into fixed 40-character frames that
 * go to status parsing, authentication, configuration replies or request completion. sendCmd keeps
 * one outstanding request in _req and sends its frame. onRecvice collects input in buf, then
 * onMessage calls getResponse and parseMsg to cut, decrypt and split each frame before matching it
 * to _req. runThread runs on each sendCmd and connect, resending authentication, polling RSSI and
 * expiring _req. btmode, btrand and gsSequence are static and so shared by all instances, and
 * sendCmd sends nothing until btmode reaches MODE_VALID.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleBt201 extends IBleCmd {
	@Override
	public void sendFirmInfo(String path) {

	}

	@Override
	public void sendFirmUpdate(String path) {

	}

	@Override
	public void sendFirmCheck(String path) {

	}

	@Override
	public void sendFirm(String path) {

	}

	@Override
	public void initFrimUpdate(OnBleMsg event, int fsize) {

	}

	@Override
	public void setScreen(boolean bOn) {

	}

	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();
	/**
	 * The single outstanding request; each sendCmd replaces it, and completion or timeout sets it
	 * back to null.
	 */
	CmdRequest _req;
	long _stime;			//发送命令开始时间
	/**
	 * Set to _stime + 3000 in sendCmd, so runThread fails a request that gets no reply within 3 s.
	 */
	long _thtime;		// 命令超时时间
	//手机解锁次数
	long _bleunlocked;
	private Lock _lock = new ReentrantLock();
	String buf;
	private Timer _timer;
	/**
	 * Counts runThread calls; the remainders mod 4 and mod 2 pace authentication resends and RSSI
	 * reads.
	 */
	private int _validseq = 0;
	//认证cmd
	static final int MODE_UNKNOWN = 0; //未知状态
	static final int MODE_GET_RAND =1 ;//手机要求获取随机数
	static final int MODE_SET_RAND =2;//从机已经返回随机数
	static final int MODE_VALID =3;//从机认证后
	/**
	 * Incremented before every frame and wrapped to 0 once it passes 0xFF, so after 255 the next
	 * frame carries sequence 00.
	 */
	static int gsSequence = 0;//加密发送命令时seq从1开始
	static int btmode = MODE_UNKNOWN;
	static int gsi = 0;
	static int i;

	final String gsFill = "00000000000000000000000000000000";
	/**
	 * Chooses encrypted frame types 11, 12 or 30 over plain type 00, and also sets the starting
	 * mode on connect.
	 */
	public static boolean btencode = true;
	/**
	 * Expected frame length in hex characters: 40 once a frame header is found, and 0 again after
	 * getResponse takes the frame.
	 */
	int mlen = 0;
	/**
	 * Session key from the authentication reply; type 12 frames use it, and runThread stops
	 * resending authentication once it is 32 characters long.
	 */
	static String btrand = "";
	private long _stimer;

	@Override
	public synchronized void sendCmd(CmdRequest req) {
		checkThread();
		if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
			_cmdlock.lock();
			_req = req;
			// getCmd fills _seq only when it is empty, so clearing it here makes the frame's
			// sequence number be recorded for reply matching.
			req._seq = "";
			String cmd = getCmd(req._trcd, req._keys);
			_thtime = (_stime = System.currentTimeMillis()) + 3000;
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(cmd);
			ControllerHelper.addLoadingText("lang.tips.response");
			_cmdlock.unlock();
		}else if(req._hb != null){
			req._hb.sendEmptyMessage(0);
		}
	}


	@Override
	public void sendValid() {
		if(btmode<MODE_VALID && btmode != MODE_UNKNOWN)
		{
			BluetoothControl.sendCfg(cmdValid());
			gsi++;
		}
		else if(btmode != MODE_VALID && BluetoothControl.connState()== 2 )
		{
			btmode=MODE_GET_RAND;
			BluetoothControl.sendCfg(cmdValid());
			gsi++;
		}
	}

	@Override
	public void setConnect(boolean connect) {
		if(connect)
		{
			if(btencode)
				btmode = MODE_GET_RAND;
			else
				btmode = MODE_VALID;
			_bleunlocked = 0;
			checkThread();
			LogManager.i("conn","BleBt201");
		}
		else
		{
			btmode = MODE_UNKNOWN;
			clear();
		}
		UtilsField.updateBtSt();
	}

	@Override
	public synchronized boolean onRecvice(String str) {
		buf += str;
		while(buf.length()>2) {
			//跳过非包头数据
			while (buf.length()>=4 && (!buf.substring(0,2).equals("FF") || (!buf.substring(2,4).equals("00") &&
					!buf.substring(2,4).equals("11") && !buf.substring(2,4).equals("30") && !buf.substring(2,4).equals("12"))))
				buf = buf.substring(2);
			// Frames have a fixed length of 40 hex characters (20 bytes), whatever their type.
			if(buf.length()>2)
				mlen = 40;

			if(mlen>0)
			{
				if (buf.length() >= mlen)
					onMessage();
				else
					break;
				mlen = 0;
			}else
				break;
		}
			return true;

	}

	/**
	 * Applies a type 69 status frame to the current device's lloc node, then pushes the result
	 * through parseVstStatus and onStatusBt; frames shorter than 10 characters or with no current
	 * device are ignored.
	 */
	public void parserStatus(BtMsg res)
	{
		TreeNode curdev = UtilsField.curdev();
		TreeNode node = new TreeNode();
		String recv = res.msg;
		char c[] = Hex.hex2char(recv);
		if (curdev != null) {
			if (recv.length() >= 10) {
				node.copy(curdev.node("lloc"));
				try {
					String vst = node.get("vst");
					// A missing or all-zero vst is replaced with a default so the 6 characters
					// kept from its end always exist.
					if (vst.length() != 16 || vst.equals("0000000000000000")) {
						vst = "0000001000000000";
					}
					//硬件bit 与现网bit顺序不一致
					String tem = res.msg.substring(2, 8);
					tem += res.msg.substring(10, 12);
					tem += res.msg.substring(8, 10);
					tem += vst.substring(10);
					node.set("vst", tem);

					Log.e("vst",tem);
					// For volt and fuel, both FF and 00 mean no reading; speed excludes only FF,
					// so a speed of 0 is stored.
					if (!res.msg.substring(14, 16).equals("FF") && !res.msg.substring(14, 16).equals("00"))
						node.set("volt", ""+Integer.parseInt(res.msg.substring(14, 16),16));

					if (!res.msg.substring(16, 18).equals("FF"))
						node.set("speed", ""+Integer.parseInt(res.msg.substring(16, 18),16));

					if (!res.msg.substring(18, 20).equals("FF") && !res.msg.substring(18, 20).equals("00"))
						node.set("fuel", ""+Integer.parseInt(res.msg.substring(18, 20),16));

					// Mileage is three bytes; for example "0003E8" is stored as 1000.
					if (!res.msg.substring(20, 26).equals("FFFFFF") && !res.msg.substring(20, 26).equals("000000"))
						node.set("mileage", ""+Integer.parseInt(res.msg.substring(20, 26),16));
					UtilsField.parseVstStatus(node);
					SendTcpStatus.onStatusBt(node);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies _req into _req1 first, because several branches set _req to null but still need the
	 * request's slot and code.
	 */
	public void onMessage() {
		BtMsg res = new BtMsg();
		TreeNode result = new TreeNode();
		CmdRequest _req1 = _req;
		if (getResponse(res)) {
			if (res.trcd != null&&res.type != null) {
				// Status frames come unasked and leave any pending request alone.
				if (res.type.equals("69")) {
					parserStatus(res);
					return;
				} else if (res.type.equals("31") || (res.type.equals("35")) || (res.type.equals("33"))) {
					btmode = MODE_VALID;//鉴权成功
					btrand = res.trsq + res.msg;
					UtilsField.updateBtSt();
					return;
				}else if(res.type.equals("10") || res.type.equals("11")){

					UtilsDialog.hideWaiting();
					String ret = res.msg.substring(0, 2);
					try{
						if (ret.equals("00") && res.msg.length() >= 14) {
							if (res.msg.substring(2, 6).equals("0113"))
							{
								// Bit 0 gives btpke and bit 1 gives pkeengon; a flag byte of 03
								// sets both to "1", matching how getCmd packs them for a 0113
								// write.
								int flg = Integer.parseInt(res.msg.substring(6, 8),16);
                                result.set("body.btpke", (flg & 0x01) > 0 ? "1" : "0");
                                result.set("body.pkeengon", (flg & 0x02) > 0 ? "1" : "0");
                                result.set("body.rssi_unlock", ""+Integer.parseInt(res.msg.substring(8, 10),16));
                                result.set("body.rssi_lock", ""+Integer.parseInt(res.msg.substring(10, 12),16));
                            }
                            else if (res.msg.substring(2, 6).equals("0111"))
							{
								result.set("body.btpke", (res.msg.substring(6, 8).equals("00")) ? "0" : "1");
								TreeNode curdev = UtilsField.curdev();
								if(curdev != null){
									curdev.set("rssi_get",""+Integer.parseInt(res.msg.substring(8, 10),16));
								}
								result.set("body.rssi_get",""+Integer.parseInt(res.msg.substring(8, 10),16));
							}
                            else
							{
								if (_req1 != null) {
									UtilsField.setRetCode(result, "000000");
									CmdHelper.sendMessage(_req1._slot, 0, result);
								}
								return;
							}
						}
						else if (ret.equals("01")) {
							if (_req1 != null) {
								UtilsField.setRetCode(result, "EC0101");
								CmdHelper.sendMessage(_req1._slot, 0, result);
								return;
							}
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						if (_req1 != null) {
							result.clear();
							UtilsField.setRetCode(result, "EC0101");
							CmdHelper.sendMessage(_req1._slot, 0, result);
							_req = null;
						}
						return;
					}
					// Reached after a parsed 0113 or 0111 reply, or when the code is 00 with fewer
					// than 14 characters, or is neither 00 nor 01; all of these report success.
					if (_req1 != null) {
						result.set("req_rsp", "1");
						UtilsField.setRetCode(result, "000000");
						CmdHelper.sendMessage(_req1._slot, 0, result);
						ActionBleSync.addResponse(_req1._trcd, ret);
						_req = null;
					}

				}else{
					// Any other type acknowledges a command sent through sendCmd; _cmdlock keeps
					// this from interleaving with a new send.
					_cmdlock.lock();
					if (_req1 != null) {
						// Replies whose type is 12, the code cmdLock frames use, are taken without
						// checking the sequence. Requests 303112/303113/303117/303118 only clear
						// pkecmd and log a response; they leave _req set and send no slot message.
						if(res.trcd.equals("12")){
							if(_req1._trcd.equals("303117")){
								BLESend._tmunlock = System.currentTimeMillis();
								pkecmd = "";
								ActionBleSync.addResponse(_req1._trcd);
							}else if(_req1._trcd.equals("303118")){
								pkecmd = "";
								ActionBleSync.addResponse(_req1._trcd);
							}else if(_req1._trcd.equals("303112")){
								BLESend._tmlock = System.currentTimeMillis();
								pkecmd = "";
								ActionBleSync.addResponse(_req1._trcd);
							}else if(_req1._trcd.equals("303113")){
								pkecmd = "";
								ActionBleSync.addResponse(_req1._trcd);
							}else{
								if (_req1._hbs != null)
									_req1._hbs.sendEmptyMessage(0);

								_req1._bleparm = "suc";  //已返回，已处理
								UtilsField.setRetCode(result, "000000");
								CmdHelper.sendMessage(_req1._slot, 0, result);
								_req = null;
								UtilsDialog.hideWaiting();
							}
						}else{
							// Other types must carry the sequence number recorded when the request
							// was sent, so late replies to earlier frames are ignored.
							if (_req1._seq.equals(res.trsq)) {
								if(_req1._trcd.equals("303117")){
									BLESend._tmunlock = System.currentTimeMillis();
									pkecmd = "";
								}else{
									if (_req1._hbs != null)
										_req1._hbs.sendEmptyMessage(0);

									_req1._bleparm = "suc";  //已返回，已处理
									UtilsField.setRetCode(result, "000000");
									CmdHelper.sendMessage(_req1._slot, 0, result);
									_req = null;
									UtilsDialog.hideWaiting();
								}


								//命令返回并处理
								ActionBleSync.addResponse(_req1._trcd);
							}
						}
					}
					_cmdlock.unlock();
					return;
				}


			}
		}
		return;
	}

	@Override
	public boolean getResponse(BtMsg res)
	{

		if (buf.length() >= mlen) {
			String pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
				LogManager.i("parse",pack);
				return parseMsg(pack, res);

		}
		return false;
	}

	public boolean parseMsg(String pack, BtMsg res)
	{
		if(pack.length()<6)
			return false;
		String eid = "FF00010101010101010101010101010101010101";//从盒子上返回固定密钥请求PACECKID FF 00 01 01010101010101010101010101010101 38
		// Only an exact match starts key delivery: the mode moves to SET_RAND, the part of a
		// 72-character btkey from index 32 onward is sent, and false is returned so onMessage does
		// nothing else.
		if(pack.equals(eid)){
			String key = UtilsField.btkey(null);
			btmode = MODE_SET_RAND;
			LogManager.i("parsekey","key requested");
			if(key.length() == 72)
				BluetoothControl.sendCfg(key.substring(32));//发送密钥第32位之后的部分
			return false;
		}

		if (chkRsp(pack)) {
			try {
				res.pack = pack;
				// For encrypted types the text from index 6 up to the checksum is decrypted and
				// put back in place. The key is stored with setBtKey just before each decrypt
				// call: the full btkey for 11, btrand for 12, and the first 32 characters of btkey
				// for 30.
				if(btencode){
					String type = pack.substring(2,4);
					if(!type.equals("00"))
						LogManager.e("enkey",""+type);
					if(type.equals("11")){
						String ent = pack.substring(6,pack.length()-2);
						if(ent.length()%32!=0)
							return false;
						String key = UtilsField.btkey(null);
						SpUtil.getInstance().setBtKey(key);
						String dec = BleHelper.decrypt(ent);
						LogManager.e("11 enkey",""+ent+" de:"+dec);
						pack = pack.substring(0,6) + dec + pack.substring(pack.length()-2);
					}else if(type.equals("12")){
						//用认证返回的随机数作为key解密
						String ent = pack.substring(6,pack.length()-2);
						if(ent.length()%32!=0)
							return false;

						SpUtil.getInstance().setBtKey(btrand);
						String dec = BleHelper.decrypt(ent);
						LogManager.e("12 enkey",""+ent+" de:"+dec);
						pack = pack.substring(0,6) + dec + pack.substring(pack.length()-2);
					}else if(type.equals("30")){//0x30 用于 R02501
						String ent = pack.substring(6,pack.length()-2);
						if(ent.length()%32!=0)
							return false;
						String key = UtilsField.btkey(null);
						SpUtil.getInstance().setBtKey(key.substring(0,32));
						String dec = BleHelper.decrypt(ent);
						LogManager.e("30 enkey",""+ent+" de:"+dec);
						pack = pack.substring(0,6) + dec + pack.substring(pack.length()-2);
					}

				}

				// Fixed offsets: type at 4–6, sequence at 6–8, and the payload up to the last two
				// characters, which hold the checksum.
				res.type = pack.substring(4,6);
				res.trsq = pack.substring(6,8);
				res.msg = pack.substring(8,pack.length()-2);
				res.trcd = res.type;
			}
			catch (StringIndexOutOfBoundsException ex)
			{
				ex.printStackTrace();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			// True is returned even after an exception; fields that were not filled stay null, and
			// onMessage checks for that.
			return true;
		}
		return false;
	}

	@Override
	public void clear() {
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	/**
	 * Accepts every packet, so parseMsg never rejects a frame here.
	 */
	public boolean chkRsp(String res) {
		return true;
	}

	@Override
	public void checkThread() {
		runThread();
	}

	private synchronized void runThread() {
		_validseq++;
		_stimer = System.currentTimeMillis();
		if(BluetoothControl.isConnected()) {
			//每4次发送一次认证命令
			if (!(btmode >= MODE_VALID && btrand.length() == 32) && (_validseq % 4) == 0) {
				sendValid();
			}
			//每2次读取一次RSSI
			if ( (_validseq % 2) == 0) {
				BluetoothControl.onReadRemoteRssi();
			}

		}
		try {
			// Two timeouts: past the 3 s deadline the request's _hb is signalled, or EC0177 is
			// sent if there is none; otherwise, once past _expire minus 3, EC0177 is reported and
			// the waiting dialog is hidden.
			if (_req != null && _stimer > _thtime) {
					if (_req._hb != null)
						_req._hb.sendEmptyMessage(0);
					else
						UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
			}else if (_req != null && _stimer > _req._expire - 3) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
			}
		}catch (Exception ex)
		{
			UtilsDialog.hideWaiting();
		}
	}

	/**
	 * Frame layout: FF, mode type, command code, sequence, 30-character payload, checksum. A plain
	 * frame is 2+2+2+2+30+2 = 40 characters, the length onRecvice expects.
	 */
	public String getCmd(String trcd, String txt, boolean encode) {
		String res = "";
		UtilsField.btkey(null);
		gsSequence ++;
		if(gsSequence>0xFF)
			gsSequence=0;
		// Pads with zeros or cuts to exactly 30 characters; for example "01000000" gets 22
		// trailing zeros.
		txt = (txt + "000000000000000000000000000000").substring(0, 30);
		if(_req!=null && _req._seq.isEmpty())
			_req._seq = String.format("%02X",gsSequence);//记录最后一次发送序列号

		if(encode)
		{
			if(btmode < MODE_VALID )
			{
				if(UtilsField.roleid().equals("R02501"))
					res = String.format("FF30%s%02X%s",trcd,gsSequence,txt);
				else
					res = String.format("FF11%s%02X%s",trcd,gsSequence,txt);
			}
			else
				res = String.format("FF12%s%02X%s",trcd,gsSequence,txt);
		}
		else {
			res = String.format("FF00%s%02X%s", trcd, gsSequence, txt);
		}

		LogManager.i("EXTRA_DATA BLE Send",res);
		char c[] = Hex.hex2char(res);
		// The checksum is the low byte of the sum of the plain frame's chars; a sum of 0x1A3 gives
		// A3. It is worked out before encryption, so encrypted frames carry the checksum of their
		// plain text.
		int checksum = 0;
		for(char cc : c)
		{
			checksum += (int) cc;
		}
		checksum %= 256;//累加和取低八位累加和

		// Sequence plus payload (32 characters) is encrypted with the key for the current mode and
		// role, then the frame is rebuilt with the encrypted text in place of both.
		if(encode)
		{
			String btenc = String.format("%02X%s",gsSequence,txt);
			String key;
			if(btmode < MODE_VALID )
			{

				if(UtilsField.roleid().equals("R02501")) {
					key = UtilsField.btkey(null);
					if(key.length()>=32)
						key = key.substring(0,32);
					LogManager.i("cmd 30","key selected");
				}
				else {

					key = UtilsField.btkey(null);
					LogManager.i("cmd 11","key selected");
				}
			}
			else {
				key = btrand;
				LogManager.i("cmd 12","key selected");
			}

			SpUtil.getInstance().setBtKey(key);
			String enc = BleHelper.bleenc(btenc);
			if(btmode < MODE_VALID )
			{
				if(UtilsField.roleid().equals("R02501"))
					res = String.format("FF30%s%s",trcd,enc);
				else
					res = String.format("FF11%s%s",trcd,enc);
			}
			else
			 	res = String.format("FF12%s%s",trcd,enc);

		}

		res = String.format("%s%02X",res,checksum );//包尾 检验和

		return res;
	}

	/**
	 * Command 34 with an empty payload, padded to 30 zeros; it is encrypted when btencode is set.
	 */
	public String cmdTimer() {
		String res;
		res = "34";
		res = getCmd(res, "", btencode);
		return res;
	}

	public void sendTimer() {
		BluetoothControl.sendCfg(cmdTimer());
	}
	//---------------------------------------------------------------------------
	//当接收不到从机返回的认证无响应时循环发送认证
	public String cmdValid() {
		String res;
		String txt = "12";
		if(UtilsField.roleid().equals("R02501"))
		{
			if(UtilsField.tid().length() == 11)
				res = "33";
			else
			{
				res = "35";
				txt = "01";
			}
		}
		else
		{
			if(UtilsField.tid().length() == 11)
				res = "33";
			else
				res = "31";
		}
		return getCmd(res,txt,btencode);
	}

	/**
	 * Every lock-type action goes out as command 12, with the action byte first in the payload.
	 */
	public String cmdLock(String cmd) {
		return getCmd("12",cmd,btencode);
	}

	/**
	 * Adds two duration bytes after the action byte. The first is the positive request value
	 * 303413, else the device config, else 1E, and "00" keeps 1E. The second is config 303410,
	 * with "0" becoming 8. For example 45 and "10" give "2D0A".
	 */
	public String cmdStart(TreeNode data, String cmd) {
		TreeNode curdev = UtilsField.curdev();
		String duration = "1E";
		String value = null;
		boolean pending = false; // 已读取时长但尚未采用
		// On an exception while pending is true, only the first value is sent, giving one duration
		// byte instead of two; an exception after pending is cleared keeps whatever duration held.
		try {
			if (data.getInt("303413") > 0) {
				value = String.format("%02X", data.getInt("303413"));
			} else if (curdev != null) {
				value = DataHelper.getcfg("config.devcfg.303413");
				pending = true;
				value = String.format("%02X", Integer.parseInt(value));
			} else {
				value = "1E";
			}
			pending = true;
			String temdur = DataHelper.getcfg("config.devcfg.303410");
			pending = false;
			if (!value.equals("00"))
				duration = value;
			if (temdur.equals("0"))
				temdur = "8";
			duration += String.format("%02X", Integer.parseInt(temdur));
		}catch (Exception ex){
			// 读取到但未能处理的时长按原值发送
			if (pending)
				duration = value;
		}
		return getCmd("12",cmd + duration,btencode);
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}

	/**
	 * True from connect until disconnect, whether or not authentication has finished.
	 */
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}

	@Override
	public String getValid() {
		return cmdLock("01000000");
	}

	@Override
	public String getCmd(String trcd, TreeNode data) {

		if (trcd.equals("303130"))
			return cmdLock("06");
		else if (trcd.equals("303131"))
			return cmdLock("07");
		else if (trcd.equals("303124"))
			return cmdLock("10");
		else if (trcd.equals("303125"))
			return cmdLock("04");
		else if (trcd.equals("303126"))
			return cmdLock("0E");
		else if (trcd.equals("303127"))
			return cmdLock("0F");
		else if (trcd.equals("303120"))
			return cmdStart(data, "03");
		else if (trcd.equals("303121"))
			return cmdStart(data, "0C");
		else if (trcd.equals("303122"))
			return cmdStart(data, "0D");
		else if (trcd.equals("303101"))
			return cmdLock("05");
		else if (trcd.equals("303103"))
			return cmdLock("61");
		else if (trcd.equals("303110"))
			return cmdLock("01");
		else if (trcd.equals("303111"))
			return cmdLock("0A");
		else if (trcd.equals("303112"))
			return cmdLock("51");
		else if (trcd.equals("303113"))
			return cmdLock("51");
		else if (trcd.equals("303115"))
			return cmdLock("02");
		else if (trcd.equals("303116"))
			return cmdLock("0B");
		else if (trcd.equals("303117"))
			return cmdLock("52");
		else if (trcd.equals("303118"))
			return cmdLock("52");
		else if (trcd.equals("303132"))
			return cmdLock("08");
		else if (trcd.equals("303133"))
			return cmdLock("09");
		else if (trcd.equals("303136"))
			return cmdLock("15");
		else if (trcd.equals("303137"))
			return cmdLock("16");
		else if (trcd.equals("303457"))
		{
			// Sends action 53, then disconnects on the main thread after 200 ms and hides the
			// waiting dialog after 7 s.
			try {
				//延迟0.2秒断开连接，7秒后隐藏等待条
				String res = cmdLock("53");
				UtilsDialog.showWaiting();
				BluetoothControl.setConnDelay(5900);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
					@Override
					public void run() {
						BluetoothControl.disconnect();
						UtilsDialog.showWaiting();//激活等待条
					}
				}, 200);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
					@Override
					public void run() {
						UtilsDialog.hideWaiting();
					}
				}, 7000);
				return res;
			} catch (Exception ex) {
				TreeNode res = new TreeNode();
				res.clear();
				UtilsField.setRetCode(res, "000000");
				CmdHelper.sendMessage(_req._slot, 0, res);
				MediaUtil.onCommand(_req._trcd);
				_req = null;
				UtilsDialog.hideWaiting();
				return "-";
			}
		}

		else if (trcd.equals("303463"))
			return getCmd("10", "0111",true);
		else if (trcd.equals("303461"))
		{
			// Operator "1" writes subcommand 0113 with the packed flag byte and two RSSI
			// thresholds; any other value only reads 0113.
			if ( data.get("operator").equals("1"))
				return getCmd("11", String.format("0113%02X%02X%02X",
						data.getInt("btpke")| (data.getInt("pkeengon")<<1),data.getInt("rssi_unlock"), data.getInt("rssi_lock")),true);
			else
				return getCmd("10", "0113",true);
		}
		return "";
	}



	@Override
	public int sendBleUnlock(){
		if (!UtilsField.isBlePke())
			return 0;
		long tm = System.currentTimeMillis();
		if (Shake.isScreenOn() && _bleunlocked < 3 && tm - _lstime > 900) {
			_lstime = tm;
			BLESend.BleForceUnlock();
			_bleunlocked ++;
			if (_bleunlocked >= 3)
				BLESend._tmunlock = tm;
		} else
			return -1;
		return 0;
	}

	@Override
	public int bleShake() {
		TreeNode curdev = UtilsField.curdev();
		if (curdev == null)
			return 1;
		if (BLESend.isValid() && UtilsField.isShake()) {
			if (curdev.getInt("lloc.lockst") > 0) {
				curdev.set("lloc.lockst", "0");
				BLESend.Unlock();
				MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
				ControllerHelper.sendUpdate(0, null);
			} else {
				BLESend.Lock();
				curdev.set("lloc.lockst", "1");
				MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
				ControllerHelper.sendUpdate(0, null);
			}
		}
		return 1;
	}

	/**
	 * Time of the last forced unlock, which sendBleUnlock compares against its 900 ms gap.
	 */
	public long _lstime = 0;	// 防止短时间锁定2次车门

	@Override
	public int bleLock() {
		return 0;
	}

	@Override
	public int bleUnLock() {
		return 0;
	}

}
