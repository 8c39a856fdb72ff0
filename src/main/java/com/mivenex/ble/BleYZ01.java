/*
 * Runs a Bluetooth command channel to a vehicle device as fixed 40-character hex frames, with a
 * handshake that moves btmode from MODE_GET_RAND to MODE_VALID once a session key arrives.
 * Outgoing requests enter through sendCmd. The two getCmd overloads and the cmd* helpers turn each
 * transaction code into a frame for BluetoothControl.sendCfg, and multi-packet requests go through
 * getCmdSwap and getCmds. Incoming chunks build up in buf through onRecvice, and getResponse cuts
 * one frame, which parseMsg decrypts and splits before onMessage routes it by type to the pending
 * _req or _swapreq. runThread, entered through checkThread, resends the handshake, polls RSSI,
 * sends distance frames and retires stale requests. sendBleLock and sendBleUnlock gate proximity
 * lock and unlock using the shared BLESend counters and timestamps.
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
import com.mivenex.Struct.StructAircond;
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
 * Handles one connection at a time: a single pending request in _req, a single multi-packet
 * request in _swapreq, and one receive buffer.
 */
public class BleYZ01 extends IBleCmd {
	/**
	 * Handshake states are compared by order (btmode < MODE_VALID, btmode >= MODE_VALID), so their
	 * numeric order matters. Any state below MODE_VALID encrypts with the fixed key and makes
	 * runThread resend the validation.
	 */
	static final int MODE_UNKNOWN	= 0;
	static final int MODE_GET_RAND	= 1;
	static final int MODE_SET_RAND	= 2;
	static final int MODE_VALID		= 3;
	public static final char TST_AUTO_LEFT	= ' ';
	public static final int TST_STATUS1		= 1;
	public static final int TST_STATUS2		= 2;
	public static final char TST_VCL_ENG	= '\u0010';
	public static final char TST_VCL_LOK	= ' ';
	/**
	 * Set to MODE_GET_RAND on connect, MODE_SET_RAND by an FF050200 frame, MODE_VALID by a type 33
	 * reply, and MODE_UNKNOWN on disconnect.
	 */
	int btmode					= MODE_UNKNOWN; 
	/**
	 * When true, the handshake, beacon, start/lock/stop, aircon and 3C/3E frames are built
	 * encrypted. parseMsg also decrypts FF11 and FF12 frames only while this is true.
	 */
	public boolean btencode		= true;
	/**
	 * Frame sequence byte, pre-incremented in getCmd: 254 becomes 255, then 256 wraps to 0, so the
	 * byte after FF is 00.
	 */
	int gsSequence				= 0;
	final String gsFill			= "00000000000000000000000000000000";
	/**
	 * Length in hex characters of the frame being collected; 0 means onRecvice must still look for
	 * a frame header.
	 */
	int mlen					= 0;
	/**
	 * Session key taken from the type 33 reply (trsq plus payload, 2 + 30 = 32 hex characters).
	 * runThread treats any other length as not yet validated.
	 */
	String btrand				= "";
	String _lscode				= "";
	long _contime;
	long _stime;
	long _thtime;
	
	String buf;
	/**
	 * Outgoing parts of the current multi-packet request; the E0 reply handling and expiry clear
	 * them.
	 */
	List<String> _cmds			= new ArrayList<String>();
	/**
	 * Reply parts keyed by their two-hex-digit packet index. The TreeMap iterates in key order,
	 * and for two uppercase hex digits string order equals numeric order, so concatenation
	 * rebuilds the payload in sequence.
	 */
	Map<String, String> _cmdrsp	= new TreeMap<String, String>();
	String _paswd;
	long _packseq		= 1;
	String _blelockcmd;
	String _bleshakecmd;
	String _bleunlockcmd;

	/**
	 * The one single-frame request awaiting a reply; sendCmd replaces it and reply handlers or
	 * timeouts null it.
	 */
	CmdRequest _req;
	CmdRequest _swapreq;  //串包发送请求
	private Timer _timer;
	private long _stimer;
	/**
	 * Guards _timer so clear() cancels and nulls it as one step.
	 */
	private Lock _lock					= new ReentrantLock();

	@Override
	public void checkThread() {
		runThread();
	}

	/**
	 * Holds the same monitor as the synchronized sendCmd and onRecvice, so a tick never
	 * interleaves with a send or a frame dispatch. Each call advances _validseq, so the handshake
	 * is retried every fourth call and RSSI is read every second call.
	 */
	private void runThread() {
		synchronized (BleYZ01.this) {
			// Works on a snapshot; both the local and the field are nulled when the request is
			// retired.
			CmdRequest req	= _req;
			
			_validseq++;
			_stimer	= System.currentTimeMillis();
			if (BluetoothControl.isConnected()) {
				if ((btmode < MODE_VALID) || (btrand.length() != 32)) {
					// Example: _validseq reaching 4, 8 or 12 triggers sendValid; 5, 6 and 7 do
					// not.
					if ((_validseq % 4) == 0) {
						sendValid();
					}
				}
				if ((_validseq % 2) == 0) {
					BluetoothControl.onReadRemoteRssi();
				}
			}
			// After more than 8000 ms since BluetoothControl.tmsend, a distance frame is sent, but
			// only if validated (see sendDis).
			if (_stimer - BluetoothControl.tmsend > 8000) {
				sendDis();
			}
			try{
				//处理串包
				if(_swapreq!=null){
					// _expire was set in sendCmd to the send time plus 2500 ms per part. Once it
					// passes, the requester gets arg2 -999 (or an empty message on _hb). The
					// buffers are reset, and because onMessage ignores E0 replies without
					// _swapreq, late parts are dropped.
					if(_stimer-_swapreq._expire>0){
						//串包已过期
						Message m = new Message();
						m.what		= 0;
						m.arg1		= 0;
						m.arg2		= -999;
						m.obj		= _swapreq;
						if (_swapreq._h != null) {
							_swapreq._h.sendMessage(m);
						} else if (_swapreq._hb != null) {
							_swapreq._hb.sendEmptyMessage(0);
						}

						_swapreq	= null;
						_cmds.clear();
						_cmdrsp.clear();
					}
				}
				if (req != null) {
					// These three proximity codes retry instead of timing out. Example: sent at
					// t=0, a tick at 1200 ms resends and marks _ret=11 so it resends only once,
					// and a tick at 2100 ms resends a last time and drops the request.
					if(req._trcd!=null && (req._trcd.equals("303119") || req._trcd.equals("303112") || req._trcd.equals("303117"))){						
						if(_stimer - req._tmsend > 2000){
							//超两秒未收到回复，最后重发一次并放弃
							BluetoothControl.sendCfg(req._blecmd);
							req	= null;
							_req	= null;
						}else if (_stimer - req._tmsend > 1000 && req._ret != 11){
							//超一秒还未收到返回，重发命令
							req._ret = 11;
							BluetoothControl.sendCfg(req._blecmd);
						}
					} else {
						// _thtime is the send time plus 2000 ms. After it, the request is dropped
						// with only an empty message to _hb. Before it, a request whose own
						// _expire (less 3 ms) has passed is answered with EC0177 instead.
						if (_stimer > _thtime) {
							if (req._hb != null) {
								req._hb.sendEmptyMessage(0);
							}
							req	= null;
							_req	= null;
						} else if (_stimer > req._expire - 3) {
							UtilsDialog.hideWaiting();
							UtilsMsg.response(req._slot, req._mode, "EC0177");
							req	= null;
							_req	= null;
						}	
					}
				}				
			}catch(Exception e){
					UtilsDialog.hideWaiting();
			}
		}
	}
	
	/**
	 * The type 34 frame carries the iBeacon distance byte, unencrypted, and goes out only in
	 * MODE_VALID.
	 */
	private void sendDis() {
		if (btmode == MODE_VALID) {
			BluetoothControl.sendCfg(cmdTimer());
		}
	}
	
	/**
	 * On disconnect, the mode is reset and the timer cancelled. On connect, the connect time is
	 * recorded, the handshake restarts at MODE_GET_RAND and one tick runs, which sends the
	 * validation only if the new _validseq is a multiple of 4.
	 */
	@Override
	public void setConnect(boolean on) {
		if (!on) {
			btmode	= MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		} else {
			_contime	= System.currentTimeMillis();
			btmode	= MODE_GET_RAND;
			checkThread();
			UtilsField.updateBtSt();
		}
	}
	
	/**
	 * Tick counter that spaces handshake retries (every 4th tick) and RSSI reads (every 2nd).
	 */
	private int _validseq		= 0;
	/**
	 * Counts validation frames sent; being static, it is shared by every instance.
	 */
	static int gsi;

	@Override
	public void clear() {
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer		= null;
		}
		_lock.unlock();
	}

	public BleYZ01() {
	}

	/**
	 * Records the code under the device's lsscmd key before checking the link. Without MODE_VALID
	 * and a live connection, the caller gets an EC0175 JSON reply and then an empty message on
	 * _hb, and nothing is sent.
	 */
	@Override
	public synchronized void sendCmd(CmdRequest req) {
		TreeNode dev = UtilsField.curdev();
		checkThread();
		if (dev != null) {
			dev.set("lsscmd", req._trcd);
		}
		if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
			if (req._hb != null) {
				TreeNode node = new TreeNode();
				node.clear();
				UtilsField.setRetCode(node, "EC0175");
				Message m = new Message();
				m.what	= 0;
				m.obj	= node.toJson();
				req._hb.sendMessage(m);
				
				req._hb.sendEmptyMessage(0);
			}
			_req	= null;
			return;
		}
		// Multi-packet path: all parts go out in one sendCfg call, and the deadline grows by 2500
		// ms per part. For example, two parts give the send time plus 5000 ms.
		if (req._trcd.equals("303420") || req._trcd.equals("303402")) {		//串包命令：发送多条
			_cmds.clear();
			_cmdrsp.clear();
			_cmds	= getCmdSwap(req._trcd, req._keys);
			_swapreq = req;
			
			String cmd		= "";
			_swapreq._expire = System.currentTimeMillis();
			for (int i = 0; i < _cmds.size(); i++) {
				_swapreq._expire	+= 2500;
				cmd		= cmd + _cmds.get(i);
			}
			BluetoothControl.sendCfg(cmd);
		} else {
			_req	= req;
			// Cleared so the frame builder stamps this frame's sequence byte onto the request for
			// matching replies.
			_req._seq		= "";
			String cmd	= getCmd(_req._trcd, _req._keys);
			
			// getCmd can null _req itself (the 303119 path), hence the recheck.
			if (_req != null) {
				_req._blecmd	= cmd;
			}
			
			_stime	= System.currentTimeMillis();
			// Two-second reply window enforced by runThread for codes without their own retry
			// schedule.
			_thtime	= _stime + 2000;
			
			// An empty string means an unmapped code or 303399: the caller's _hb is released and
			// nothing is sent. "-" means getCmd already handled the request.
			if (cmd.isEmpty()) {
				if (req._hb != null) {
					req._hb.sendEmptyMessage(0);
				}
				_req	= null;
			} else if (!cmd.equals("-")) {
				ControllerHelper.addLoadingText("lang.tips.command");
				ControllerHelper.addLoadingText("lang.tips.conn_tcp");
				ControllerHelper.addLoadingText("lang.tips.request");
				ControllerHelper.addLoadingText("lang.tips.wait_srv");
				BluetoothControl.sendCfg(cmd);
				ControllerHelper.addLoadingText("lang.tips.response");
				
				// These two codes are not kept as pending, so no reply will be matched to them.
				if (req._trcd.equals("303433") || req._trcd.equals("303432")) {
					_req	= null;
				}
				// ActionBleSync is told about every frame sent here, including those not kept
				// pending.
				ActionBleSync.addCtrl(req);
			}
		}
	}

	/**
	 * For 303420, an operator of "1" sends the address plus value, and any other value sends only
	 * the address. The byte after EF is the data length plus one. Example: addr 0010 and value AB
	 * give data 0010AB (3 bytes) and pack EF04570010AB.
	 */
	public List<String> getCmdSwap(String trcd, TreeNode keys) {
		List<String> cmds	= new ArrayList<String>();
		int idx				= 1;
		if (trcd.equals("303420")) {
			String data	= keys.get("addr") + keys.get("value");
			String pack;
			if (keys.get("operator").equals("1")) {
				pack	= String.format("EF%02X57", data.length() / 2 + 1) + data;
			} else {
				pack	= String.format("EF%02X52", keys.get("addr").length() / 2 + 1) + keys.get("addr");
			}
			//总包数，每包最多12字节
			int total	= pack.length() / 24 + (pack.length() % 24 > 0 ? 1 : 0);
			while (!pack.isEmpty()) {
				String part;
				if (pack.length() > 24) {
					part	= pack.substring(0, 24);
					pack	= pack.substring(24);
				} else {
					part	= pack;
					pack	= "";
				}
				cmds.add(getCmds("E0", _packseq, total, idx, part, false));
				idx++;
			}
		} else if (trcd.equals("303402")) {
			// 303402 is a fixed one-part request whose reply carries the firmware text.
			String pack	= String.format("EF%02X3F", 1);
			cmds.add(getCmds("E0", _packseq, 1, 1, pack, false));
		}
		return cmds;
	}

	/**
	 * Payload is total, index and part length in bytes, then the part, zero-padded and cut to 30
	 * hex characters. A 24-character part plus its 6 header characters fills it exactly.
	 * Unencrypted, FF00 + E0 + seq + 30 + checksum comes to 40 characters, the frame size
	 * onRecvice expects.
	 */
	private String getCmds(String trcd, long seq, int total, int idx, String data, boolean mode) {
		UtilsField.btkey(null);
		String msg	= (String.format("%02X%02X%02X", total, idx, data.length() / 2) + data + "0000000000000000000000000000").substring(0, 30);
		// Only the first part stamps the sequence onto the multi-packet request.
		if (_swapreq != null && (_swapreq._seq == null || _swapreq._seq.isEmpty())) {
			_swapreq._seq	= String.format("%02X", seq);
		}
		String dl;
		if (mode) {
			dl	= String.format("FF12%s%02X%s", trcd, seq, msg);
		} else {
			dl	= String.format("FF00%s%02X%s", trcd, seq, msg);
		}
		LogManager.i("EXTRA_DATA BLE Send", dl);
		
		//校验和按明文帧计算
		int sum = 0;
		char[] sendbuf		= Hex.hex2char(dl);
		// Example: a frame whose bytes sum to 0x1F3 gives checksum F3.
		for (char b : sendbuf) {
			sum += b;
		}
		sum %= 256;
		
		if (mode) {
			String plain	= String.format("%02X%s", seq, msg);
			// Encrypted variant: the 32 hex characters of sequence plus payload are encrypted with
			// the session key, and the checksum still covers the unencrypted frame.
			SpUtil.getInstance().setBtKey(btrand);
			String str	= BleHelper.bleenc(plain);
			if (btmode < MODE_VALID) {
				dl	= String.format("FF11%s%s", trcd, str);
			} else {
				dl	= String.format("FF12%s%s", trcd, str);
			}
		} else {
			dl	= String.format("FF00%s%02X%s", trcd, seq, msg);
		}
		return String.format("%s%02X", dl, sum);
	}

	/**
	 * MODE_VALID returns at once. MODE_UNKNOWN proceeds only when BluetoothControl.connState()
	 * reports 2, and then restarts at MODE_GET_RAND. MODE_GET_RAND and MODE_SET_RAND always send.
	 */
	@Override
	public void sendValid() {
		if (btmode >= MODE_VALID || btmode == MODE_UNKNOWN) {
			if (btmode != MODE_VALID && BluetoothControl.connState() == 2) {
				btmode	= MODE_GET_RAND;
			} else {
				return;
			}
		}
		BluetoothControl.sendCfg(cmdValid());
		gsi++;
	}

	/**
	 * Chunks accumulate in buf. With no frame in progress, one byte (2 hex characters) at a time
	 * is dropped until buf starts with FF00, FF11 or FF12 or fewer than 6 characters remain, and
	 * the frame length is then fixed at 40. Returns true only when a whole frame was present and
	 * dispatched; at most one frame is handled per call and any surplus stays in buf.
	 */
	@Override
	public synchronized boolean onRecvice(String pack) {
		buf	= buf + pack;
		LogManager.i("EXTRA_DATA recv", pack);
		
		if (buf.length() > 2) {
			if (mlen == 0) {
				while (buf.length() >= 6 && (!buf.substring(0, 4).equals("FF00") && !buf.substring(0, 4).equals("FF11") && !buf.substring(0, 4).equals("FF12"))) {
					buf	= buf.substring(2);
				}
				if (buf.length() >= 6) {
					mlen	= 6 + 34;
				}
			}
			if (mlen > 0) {
				if (buf.length() >= mlen) {
					onMessage();
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Works on a copy of the device's lloc node and publishes it through SendTcpStatus. The first
	 * payload byte selects the layout: bit 2 means vehicle status, bit 8 with second byte 82 means
	 * aircon. A byte of FF or 00 means the field is absent, and a payload too short for a field
	 * throws and is silently dropped.
	 */
	public void parserStatus69(BtMsg msg) {
		TreeNode dev = UtilsField.curdev();
		TreeNode lloc = new TreeNode();
		char[] cs 	= Hex.hex2char(msg.msg);
		if (dev != null && msg.msg.length() >= 10) {
			LogManager.i("EXTRA_DATA st69", msg.msg);
			lloc.copy(dev.node("lloc"));
			try {
				if ((cs[0] & 2) > 0) {
					String vst = lloc.get("vst");
					if (vst.length() != 16 || vst.equals("0000000000000000")) {
						vst	= "0000001000000000";
					}
					// New vst is payload characters 2 to 8, then the bytes at 10 to 12 and 8 to 10
					// in swapped order, then the previous vst from index 10, with a default used
					// when that is malformed.
					lloc.set("vst", msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + vst.substring(10));
					if (!msg.msg.substring(12, 14).equals("FF") && !msg.msg.substring(12, 14).equals("00")) {
						lloc.set("volt", String.valueOf(Integer.parseInt(msg.msg.substring(12, 14), 16)));
						lloc.set("fmvolt", UtilsField.getStVoltStr(lloc));
					}
					if (!msg.msg.substring(14, 16).equals("FF")) {
						lloc.set("speed", String.valueOf(Integer.parseInt(msg.msg.substring(14, 16), 16)));
					}
					String fuelst	= msg.msg.substring(16, 18);
					if (!fuelst.equals("FF") && !fuelst.equals("00")) {
						// Fuel byte times ten; for example 05 becomes 50.
						lloc.set("fuel", String.valueOf(Integer.parseInt(fuelst, 16) * 10));
					}
					String fuelblk	= msg.msg.substring(18, 20);
					if (!fuelblk.equals("FF") && !fuelblk.equals("00")) {
						lloc.set("fuel_avg", String.valueOf(Integer.parseInt(fuelblk, 16)));
					}
					
					String licheng	= msg.msg.substring(20, 26);
					if(!licheng.equals("FFFFFF") && !licheng.equals("000000")){
						// Three-byte mileage; for example 0186A0 becomes 100000.
						lloc.set("mileage",String.valueOf(Integer.parseInt(licheng,16)));
					}
					String temp		= msg.msg.substring(26, 28);
					if (!temp.equals("FF") && !temp.equals("00")) {
						lloc.set("temp", String.valueOf(Integer.parseInt(temp, 16)));
						lloc.set("fmtmp", UtilsField.getStTempStr(lloc));
					}
					// Engine state before parseVstStatus updates it, so a change from 0 to 1 can
					// be detected.
					String engoff	= lloc.get("eng");
					long now		= System.currentTimeMillis()/1000;
					//解析车辆状态
					UtilsField.parseVstStatus(lloc);
					
					if (engoff.equals("0") && lloc.get("eng").equals("1")) {
						// An engine start within 60 seconds of the last 303120 send (s_303120,
						// stored by getCmd), with rdt_sdt older than that send, starts a countdown
						// of stopTime() minutes in seconds, or 750 if that is not positive.
						if (now - dev.getLong("s_303120") < 60 && dev.getLong("rdt_sdt") < dev.getLong("s_303120")) {
							int endt	= stopTime() * 60;
							lloc.set("lstart", now + "");
							if (endt <= 0) {
								endt	= 750; 
							}
							lloc.set("dsdt", "" + endt);
							dev.set("lloc.dsdt", endt);
							dev.set("rdt", endt);
							dev.set("rdt_sdt", now + "");
							Log.e("lzhvst",dev.get("tid")+"upd timeout1"+endt);
						}
					} else if (lloc.get("eng").equals("1")) {
						if (now - dev.getLong("dsdt") <= 0 && dev.getLong("rdt_sdt") <= 0) { //发动机一直开着
							int endt	= stopTime() * 60;
							if (endt <= 0) endt = 0;
							Log.e("lzhvst",dev.get("tid")+"upd timeout"+endt);
							lloc.set("dsdt", endt+"");
							dev.set("lloc.dsdt", endt+"");
							dev.set("rdt", endt+"");
							dev.set("rdt_sdt", now+"");
						}
					} else {
						lloc.set("dsdt", "0");
						lloc.set("rdt_sdt", "0");
					}
					SendTcpStatus.onStatusBt(lloc);
					return;
				}	
				if ((cs[0] & 8) > 0 && msg.msg.substring(2, 4).equals("82") && msg.msg.length() >= 30) {
					String tmp	= msg.msg.substring(4, 30);//截取aircond状态信息字段，13字节
					lloc.get("airclean");
					// Characters 14 to 17 and 17 to 20 are read as 3-digit values, widened to 4
					// digits and byte-swapped. For example 123 becomes 0123 and then 2301, so the
					// 26-character block becomes 28 characters (14 bytes) before Base64 encoding.
					int h	= Integer.parseInt(tmp.substring(14, 17), 16);
					int l	= Integer.parseInt(tmp.substring(17, 20), 16);
					String hs	= String.format("%04X", h);
					String ls	= String.format("%04X", l);
					hs	= hs.substring(2, 4) + hs.substring(0, 2);
					ls	= ls.substring(2, 4) + ls.substring(0, 2);
					tmp	= tmp.substring(0, 14) + hs + ls + tmp.substring(20, 26);
					// Temperature byte offset by 40; for example 5A (90) gives 50.
					lloc.set("temp", String.valueOf(Integer.parseInt(tmp.substring(10, 12), 16) - 40));
					lloc.set("fmtmp", UtilsField.getStTempStr(lloc));
					lloc.set("airclean", Base64Encoder.encode(Hex.hexToBytes(tmp)));
					SendTcpStatus.onStatusBt(lloc);
					return;
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Uses a snapshot of _req. Each branch that answers a request nulls the field, so later frames
	 * of the same type no longer match it.
	 */
	public void onMessage() {
		BtMsg msg	= new BtMsg();
		TreeNode rep	= new TreeNode();
		CmdRequest req	= _req;
		
		//协议解析处理
		if (getResponse(msg) && msg.trcd != null && msg.type != null) {
			if (msg.type.equals("69")) {
				parserStatus69(msg);
				return;
			}
			if (msg.type.equals("33")) { //认证返回
				// Saves the session key and enters MODE_VALID; getCmd then switches from FF11 to
				// FF12 frames.
				btrand = msg.trsq + msg.msg;
				btmode	= MODE_VALID;
				UtilsField.updateBtSt();
				return;
			}
			if (msg.type.equals("34")) {
				if (req != null && msg.msg.length() >= 6)	{
					// An FFFF prefix marks the RSSI answer to 303463; the third byte is stored on
					// the device and passed to the iBeacon host.
					if (msg.msg.substring(0, 4).equals("FFFF")) {
						TreeNode node	= UtilsField.curdev();
						if (node != null) {
							node.set("rssi_get", String.valueOf(Integer.parseInt(msg.msg.substring(4, 6), 16)));
						}
						UtilsApp.gsIbeacon().setHostRssi(Integer.parseInt(msg.msg.substring(4, 6), 16));
						UtilsDialog.hideWaiting();
						_req	= null;
						return;
					} 						
				}
			} else if (msg.type.equals("10") || msg.type.equals("11")) {
				UtilsDialog.hideWaiting(); 
				int pke		= 0;
				int rate	= 0;
				int rssiopen	= 0;
				int rssiclose  = 0;
				int timeout	= 0;				
				int vol		= 0;
				// The first byte is a result code. Only 00 with at least 14 characters fills the
				// settings, yet the caller is still told 000000, while ActionBleSync gets the raw
				// code.
				String ret 	= msg.msg.substring(0, 2);
				try {
					if (ret.equals("00") && msg.msg.length() >= 14) {
						pke	= msg.msg.substring(2, 4).equals("00") ? 0 : 1;
						rep.set("body.btpke", "" + pke);
						rate	= Integer.parseInt(msg.msg.substring(4, 6), 16);
						rep.set("body.btpkerate", "" + rate);
						rssiopen	= Integer.parseInt(msg.msg.substring(6, 8), 16);
						rep.set("body.rssi_unlock", "" + rssiopen);
						rssiclose	= Integer.parseInt(msg.msg.substring(8, 10), 16);
						rep.set("body.rssi_lock", "" + rssiclose);
						timeout	= Integer.parseInt(msg.msg.substring(10, 12), 16);
						rep.set("body.key_303130", timeout + "");
						vol		= Integer.parseInt(msg.msg.substring(12, 14), 16);
						rep.set("body.key_powdey", vol + "");
					}
				} catch (Exception e) {
				}
				if (req == null) {
					return;
				}
				rep.set("req_rsp", "1");
				UtilsField.setRetCode(rep, "000000");
				
				if (req != null) {
					CmdHelper.sendMessage(req._slot, 0, rep);	
					ActionBleSync.addResponse(req._trcd, ret);
				}
				_req = null;
				return;
			} else if (msg.type.equals("14")) {
				if (req != null) {
					// Matched on the sequence byte getCmd stamped onto the request.
					if (req._seq.equals(msg.trsq)) {
						if (req._hbs != null) {
							req._hbs.sendEmptyMessage(0);
						}
						req._bleparm		= "suc";
						rep.clear();
						UtilsField.setRetCode(rep, "000000");
						
						CmdHelper.sendMessage(req._slot, 0, rep);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						return;
					}
				}
			} else if (msg.type.equals("15")) {
				if (req != null) {
					if (msg.msg.length() >= 26) {
						rep.clear();
						// Eleven one-byte settings at characters 4 to 26, in the order that 303337
						// writes them.
						rep.set("body.key_powdey", String.valueOf(Integer.parseInt(msg.msg.substring(4, 6), 16)));
						rep.set("body.key_powoff", String.valueOf(Integer.parseInt(msg.msg.substring(6, 8), 16)));
						rep.set("body.key_303000", String.valueOf(Integer.parseInt(msg.msg.substring(8, 10), 16)));
						rep.set("body.key_303110", String.valueOf(Integer.parseInt(msg.msg.substring(10, 12), 16)));	
						rep.set("body.key_303115", String.valueOf(Integer.parseInt(msg.msg.substring(12, 14), 16)));	
						rep.set("body.key_303130", String.valueOf(Integer.parseInt(msg.msg.substring(14, 16), 16)));	
						rep.set("body.key_303131", String.valueOf(Integer.parseInt(msg.msg.substring(16, 18), 16)));	
						rep.set("body.key_303132", String.valueOf(Integer.parseInt(msg.msg.substring(18, 20), 16)));	
						rep.set("body.key_303133", String.valueOf(Integer.parseInt(msg.msg.substring(20, 22), 16)));	
						rep.set("body.key_303120", String.valueOf(Integer.parseInt(msg.msg.substring(22, 24), 16)));	
						rep.set("body.key_303125", String.valueOf(Integer.parseInt(msg.msg.substring(24, 26), 16)));
						rep.set("req_rsp", "1");
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						
						// Delivered only through _h, with arg2 999 and the JSON in _rsp.
						if (req._h != null) {
							UtilsField.setRetCode(rep, "000000");
							Message m	= new Message();
							m.what		= 0;
							m.arg1		= 0;
							m.arg2		= 999;
							m.obj		= req;
							req._rsp	= rep.toJson();
							req._h.sendMessage(m);
							return;
						}
					}
				}
			} else if (msg.type.equals("3F")) {	//空调状态
				TreeNode node = new TreeNode();
				node = UtilsField.curdev();
				if (node != null) {
					// Raw aircon bytes are re-encoded as Base64 for StructAircond, which fills the
					// device's aircond node.
					byte[] b	= Hex.getBytes(Hex.decodeHex(msg.msg.toCharArray()));
					node.node("lloc");
					try {
						StructAircond cpk = new StructAircond();
						cpk.explode(Base64Encoder.encode(b), node.node("aircond"));
						UtilsField.sendUpdate(0, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (msg.type.equals("E0")) { // 串包返回
				if(_swapreq!=null){
					String cmd		= "";
					try {
						//第1字节为包序号，第2字节为数据长度
						if(msg.msg.substring(2,4).equals("01")){
							// Payload byte 0 is the total, byte 1 the packet index and byte 2 the
							// data length. Example: length 05 gives end 5*2+6 = 16, so characters
							// 6 to 16; packet 01 starts at 10 instead, skipping two more bytes.
							_cmdrsp.put(msg.msg.substring(2,4), msg.msg.substring(10,(Integer.parseInt(msg.msg.substring(4,6),16))*2+6));
						}else{
							_cmdrsp.put(msg.msg.substring(2,4), msg.msg.substring(6,(Integer.parseInt(msg.msg.substring(4,6),16))*2+6));
						}
						//获知总包数
						if(_cmdrsp.size() == Integer.parseInt(msg.msg.substring(0,2), 16)){
							cmd = "";
							for(String key:_cmdrsp.keySet()){
								cmd += _cmdrsp.get(key);
							}
							
							if(_swapreq._trcd.equals("303420")){
								_swapreq._keys.get("value");
								rep.clear();
								// At least 38 characters are needed: characters 2 to 6 give the
								// address and the rest the value.
								if(cmd.length()>=38){
									rep.set("body.addr", cmd.substring(2,6));
									rep.set("body.value", cmd.substring(6));
								}else{
									ToastUtil.makeText("无效数据长度", 0x11);
								}
									
								if (_swapreq._h != null) {
									UtilsField.setRetCode(rep, "000000");
									Message m	= new Message();
									m.what		= 0;
									m.arg1		= 0;									
									m.arg2		= 999;
									m.obj		= _swapreq;
									_swapreq._rsp	= rep.toJson();
									_swapreq._h.sendMessage(m);
								} else {
									UtilsField.setRetCode(rep, "EC0180");
									Message m = new Message();
									m.what	= 0;
									m.obj	= rep.toJson();								
									_swapreq._hb.sendMessage(m);
								}
								
								_swapreq	= null;
								_cmds.clear();
								_cmdrsp.clear();
							}else if(_swapreq._trcd.equals("303402")){
								// A reply starting with 76 carries the firmware text in the
								// remaining hex.
								if(cmd.length()>=6&&cmd.substring(0,2).equals("76")){
									rep.set("body.firmware", Hex.hexStringToString(cmd.substring(2)).toString());
								}else{
									ToastUtil.makeText("invalid ", 0x11);
								}
									
								if (_swapreq._h != null) {
									UtilsField.setRetCode(rep, "000000");
									Message m	= new Message();
									m.what		= 0;
									m.arg1		= 0;									
									m.obj		= _swapreq;
									_swapreq._rsp	= rep.toJson();
									_swapreq._h.sendMessage(m);
								} else {
									UtilsField.setRetCode(rep, "EC0180");
									Message m = new Message();
									m.what	= 0;
									m.obj	= rep.toJson();								
									_swapreq._hb.sendMessage(m);
								}
								
								_swapreq	= null;
								_cmds.clear();
								_cmdrsp.clear();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			} else if (msg.type.equals("39")) {
				if (req != null) {
					// Proximity acknowledgements record when the lock or unlock was confirmed in
					// BLESend, which sendBleLock and sendBleUnlock consult. With no pending
					// request, pkecmd set in getCmd tells which command this acknowledges.
					if(req._trcd.equals("303117")){
						BLESend._tmunlock	= System.currentTimeMillis();
						pkecmd	= "";
						ActionBleSync.addResponse("303117");
					}else if(req._trcd.equals("303112")){
						BLESend._tmlock		= System.currentTimeMillis();
						pkecmd	= "";
						ActionBleSync.addResponse("303112");
					}else if(req._trcd.equals("303119")){
						pkecmd	= "";
						ActionBleSync.addResponse("303119");
					}
					_req = null;
				} else {
					if (pkecmd.equals("303117")) {
						BLESend._tmunlock	= System.currentTimeMillis();
						pkecmd	= "";
						ActionBleSync.addResponse("303117");
					} else if(pkecmd.equals("303112")){
						BLESend._tmlock		= System.currentTimeMillis();
						pkecmd	= "";
						ActionBleSync.addResponse("303112");
					} else if(pkecmd.equals("303119")){
						pkecmd	= "";
						ActionBleSync.addResponse("303119");
					}
				} 
			}else if(msg.type.equals("3A")){
				if(req!=null){
					if(req._seq == null && msg.trcd.equals("12")){
						if (req._hbs != null) {
							req._hbs.sendEmptyMessage(0);
						}
						req._bleparm		= "suc";
						rep.clear();
						UtilsField.setRetCode(rep, "000000");
						
						CmdHelper.sendMessage(req._slot, 0, rep);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						return;
					}
					// Answers the request whose stamped sequence byte matches this frame.
					if(req._seq.equals(msg.trsq)){
						if (req._hbs != null) {
							req._hbs.sendEmptyMessage(0);
						}
						req._bleparm		= "suc";
						rep.clear();
						UtilsField.setRetCode(rep, "000000");
						
						CmdHelper.sendMessage(req._slot, 0, rep);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();

						return;
					} 
				}
			}else if(msg.type.equals("3C")){
				if(req!=null&&req._seq.equals(msg.trsq)) {

					if (req._hbs != null) {
						req._hbs.sendEmptyMessage(0);
					}
					req._bleparm = "suc";
					rep.clear();
					// The second payload byte selects the result code and the third is returned as
					// idx (or st for 04). An unknown selector still retires the request but sends
					// no reply.
					String idx		= msg.msg.substring(2,4);
					String value	= msg.msg.substring(4,6);

					rep.set("sys_head.code",req._trcd);
					if(idx.equals("01")){
						if(value.equals("FF")){
							rep.set("body.idx",value);
							UtilsField.setRetCode(rep, "TE0211");
							CmdHelper.sendMessage(req._slot, 0, rep);
							MediaUtil.onCommand(req._trcd);
						}else {
							rep.set("body.idx",value);
							UtilsField.setRetCode(rep, "000000");
							CmdHelper.sendMessage(req._slot, 0, rep);
							MediaUtil.onCommand(req._trcd);
						}
						ControllerHelper.onNotify(rep,rep);
					}else if(idx.equals("FF")){
						UtilsField.setRetCode(rep, "TE0213");
						CmdHelper.sendMessage(req._slot, 0, rep);
						MediaUtil.onCommand(req._trcd);
						ControllerHelper.onNotify(rep,rep);
					}else if(idx.equals("02")){
						rep.set("body.idx",value);
						UtilsField.setRetCode(rep, "000000");
						CmdHelper.sendMessage(req._slot, 0, rep);
						MediaUtil.onCommand(req._trcd);
						ControllerHelper.onNotify(rep,rep);
					}else if(idx.equals("F2")){
						rep.set("body.idx",value);
						UtilsField.setRetCode(rep, "TE0212");
						CmdHelper.sendMessage(req._slot, 0, rep);
						MediaUtil.onCommand(req._trcd);
						ControllerHelper.onNotify(rep,rep);
					}else if(idx.equals("04")){
						rep.set("body.st",value);
						UtilsField.setRetCode(rep, "TE0212");
						CmdHelper.sendMessage(req._slot, 0, rep);
						MediaUtil.onCommand(req._trcd);
						ControllerHelper.onNotify(rep,rep);
					}

					_req = null;
					UtilsDialog.hideWaiting();

					return;
				}
			}else if(msg.type.equals("3B")){
				// Only airclean requests pass: their _bleparm values (303210 and so on) contain
				// 3032, while for example 303167 does not.
				if(req!=null && req._bleparm.contains("3032")){
					if (req._hbs != null) {
						req._hbs.sendEmptyMessage(0);
					}
					req._bleparm		= "suc";
					rep.clear();
					UtilsField.setRetCode(rep, "000000");
					
					CmdHelper.sendMessage(req._slot, 0, rep);
					UtilsDialog.hideWaiting();
					_req = null;
					return;
				}
			} else {
				// Any other type answers the pending request by sequence match.
				if (req != null) {
					if(req._seq == null && msg.trcd.equals("12")){
						if (req._hbs != null) { 
							req._hbs.sendEmptyMessage(0);
						}
						req._bleparm		= "suc";
						rep.clear();
						UtilsField.setRetCode(rep, "000000");						
						CmdHelper.sendMessage(req._slot, 0, rep);
						_req = null;
						UtilsDialog.hideWaiting();
						return;
					}
					if(req._seq.equals(msg.trsq)){
						if (req._hbs != null) {
							req._hbs.sendEmptyMessage(0);
						}
						req._bleparm		= "suc";
						rep.clear();
						UtilsField.setRetCode(rep, "000000");						
						CmdHelper.sendMessage(req._slot, 0, rep);
						_req = null;
						UtilsDialog.hideWaiting();
						return;
					}
				}
			}
		}
	}
	
	@Override
	public boolean getResponse(BtMsg msg) {
		String pack	= "";
		// Cuts exactly one frame off the front and resets mlen so the next onRecvice call rescans
		// for a header.
		if (buf.length() >= mlen) {
			pack	= buf.substring(0, mlen);
			buf	= buf.substring(mlen);
			mlen	= 0;
			return parseMsg(pack, msg);
		}
		return false;
	}
	
	/**
	 * Returns true even when splitting threw, leaving msg fields unset; onMessage checks trcd and
	 * type for null.
	 */
	public boolean parseMsg(String pack, BtMsg msg) {
		if (pack.length() < 6) {
			return false;
		}
		else if (pack.substring(0, 8).equals("FF050200")) {
			btmode = MODE_SET_RAND;
			return false;
		}
		else if (chkRsp(pack)) {
			try {
				msg.pack	= pack;
				
				if (btencode) {
					String mode = pack.substring(2, 4);
					if (mode.equals("11")) {
						// For a 40-character frame the encrypted body is characters 6 to 38, 32
						// characters, exactly one multiple of 32. Mode 11 uses the fixed key and
						// mode 12 the session key.
						String decstr = pack.substring(6,  pack.length() - 2);
						if (decstr.length() % 32 != 0) {
							return false;
						}
						
						String key  = UtilsField.btkey(null);
						SpUtil.getInstance().setBtKey(key);
						String str	= BleHelper.decrypt(decstr);
						
						pack		= pack.substring(0, 6) + str + pack.substring(pack.length() - 2);
					}else if (mode.equals("12")) {
						String decstr = pack.substring(6,  pack.length() - 2);
						if (decstr.length() % 32 != 0) {
							return false;
						}
						
						SpUtil.getInstance().setBtKey(btrand);
						String str	= BleHelper.decrypt(decstr);
						pack		= pack.substring(0, 6) + str + pack.substring(pack.length() - 2);
					}
				} 
						
				// After decryption, type sits at 4 to 6, sequence at 6 to 8, and payload at 8 up
				// to the checksum (30 characters for a 40-character frame).
				msg.type	= pack.substring(4, 6);
				msg.trsq	= pack.substring(6, 8);
				msg.msg		= pack.substring(8, pack.length() - 2);
				msg.trcd	= msg.type;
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
	 * Returns true for every pack, so acceptance rests on the length and FF050200 checks in
	 * parseMsg.
	 */
	public boolean chkRsp(String pack) {

		return true;
	}

	/**
	 * Builds one 40-character frame: FF, mode, type, sequence, a 30-character payload and the
	 * checksum. Longer payloads are cut to 30 characters and shorter ones zero-padded. It also
	 * stamps the new sequence on _req when sendCmd left it empty.
	 */
	public String getCmd(String trcd, String msg, boolean mode) {
		UtilsField.btkey(null);
		if (++gsSequence > 255) {
			gsSequence	= 0;
		}
		
		msg 		= (msg + "0000000000000000000000000000").substring(0, 30);
		String dl	= String.format("%02X", gsSequence);
		
		if (_req != null && _req._seq.isEmpty()) {
			_req._seq	= dl;
		}
		
		//FF+(00明文, 11固定密钥, 12随机密钥)+$CMD+$SerialNo+msg(30位)
		if (mode) {
			// 加密
			if (btmode < MODE_VALID) {
				dl	= String.format("FF11%s%02X%s", trcd, gsSequence, msg);
			} else {
				dl	= String.format("FF12%s%02X%s", trcd, gsSequence, msg);
			}
		} else {
			// 非加密
			dl		= String.format("FF00%s%02X%s", trcd, gsSequence, msg);
		}
		
		LogManager.i("Send", dl);
		
		//校验和按明文帧计算
		int len = 0;
		char[] sendbuf		= Hex.hex2char(dl);
		for (char b : sendbuf) {
			len += b;
		}
		len %= 256;
		
		// Sequence plus payload (32 hex characters) is encrypted with the fixed key before
		// validation and with btrand after it, and the header is rebuilt without a separate
		// sequence byte.
		if (mode) {
			// 加密
			dl	= String.format("%02X%s", gsSequence, msg);
			String btkey2 = "";
			if (btmode < MODE_VALID) {
				// 使用固定密钥
				btkey2	= UtilsField.btkey(null);
			} else {
				// 使用随机密钥
				btkey2	= btrand;
			}
			
			SpUtil.getInstance().setBtKey(btkey2);
			String str	= BleHelper.bleenc(dl);
			if (btmode < MODE_VALID) {
				dl			= String.format("FF11%s%s", trcd, str);
			} else {
				dl			= String.format("FF12%s%s", trcd, str);
			}
		} else {
			// 非加密
			dl		= String.format("FF00%s%02X%s", trcd, gsSequence, msg);
		}
		
		dl += String.format("%02X", len);
		return dl;
	}
	
	public String cmdTimer() {
		// Distance as one hex byte, sent unencrypted as type 34.
		return getCmd("34", String.format("%02X", UtilsApp.gsIbeacon().getDis()), false);
	}
	
	/**
	 * The handshake frame goes out as FF11 with the fixed key while btmode is below MODE_VALID.
	 */
	public String cmdValid() {
		_paswd		= "303030303030";
		return getCmd("33", "303030303030", btencode);
	}
	
	public String cmdBeacon(String value) {
		return getCmd("39", value, btencode);
	}
	
	/**
	 * Wraps a payload as AA55, length (payload bytes + 2), payload and a checksum over the bytes
	 * from the length on. Example: 0102 gives AA5504010207, since 04+01+02 = 07, which is then
	 * sent as type 35.
	 */
	public String cmdMake(String msg) {
		String dl	= String.format("%02X", msg.length() / 2 + 2);
		dl			= "AA55" + dl;
		dl			+= msg;
		
		char[] sendbuf		= Hex.hex2char(dl);
		int sum = 0;
		for (int i = 2; i < sendbuf.length; i++) {
			sum += sendbuf[i];
		}
		sum %= 256;
		
		dl			+= String.format("%02X", sum);
		dl			= getCmd("35", dl, btencode);
		return dl;
	}

	/**
	 * The duration byte comes from the request's 303413 when positive (also saved to config), else
	 * from config 303413 parsed as decimal, else 1E without a device. A value of 00 becomes 1E,
	 * and config 303410 is appended. Example: config 20 and 5 give mode plus 1405.
	 */
	public String cmdStart(TreeNode req, String mode) {
		String dl	= "1E";
		TreeNode node		= UtilsField.curdev();
		String sdt;
		boolean custom;
		try {
			custom	= req.getInt("303413") > 0;
			if (custom) {
				sdt		= String.format("%02X", req.getInt("303413"));
			} else if (node == null) {
				sdt		= "1E";
			} else {
				sdt		= DataHelper.getcfg("config.devcfg.303413");
			}
		} catch (Exception e) {
			// If the request value cannot be read, the default 1E duration is sent.
			return getCmd("3A", mode + dl, btencode);
		}
		try {
			if (custom) {
				DataHelper.setcfg("config.devcfg.303413", req.getInt("303413") + "");
			} else if (node != null) {
				sdt		= String.format("%02X", Integer.parseInt(sdt));
			}
		} catch (Exception e) {
			//出错时直接使用已读取的值
			return getCmd("3A", mode + sdt, btencode);
		}
		try {
			if (!sdt.equals("00")) {
				dl		= sdt;
			}
			if (node != null) {
				node.set("l_303413", dl);
			}
			dl		= dl + String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
		} catch (Exception e) {
		}
		return getCmd("3A", mode + dl, btencode);
	}
	
	public String cmdLock(String mode) {
		return getCmd("3A", mode, btencode);
	}
	
	public String cmdStop(String mode) {
		return getCmd("3A", mode, btencode);
	}
	
	public String cmdPainc() {
		return getCmd("3A", "00000100", btencode);
	}
	
	public String cmdAirclean(String mode) {
		return getCmd("3B", "82" + mode, btencode);
	}
	
	/**
	 * True only after a type 33 reply; sendCmd refuses to send otherwise.
	 */
	@Override
	public boolean isValid() {
		return (btmode == MODE_VALID);
	}
	
	public boolean isConnect() {
		return (btmode != MODE_UNKNOWN);
	}
	
	@Override
	public String getValid() {
		return cmdValid();
	}

	/**
	 * Maps a transaction code to a frame. An empty string means nothing to send, and "-" means the
	 * request was already handled here. Codes that set _bleparm need the _req that sendCmd assigns
	 * first.
	 */
	@Override
	public String getCmd(String trcd, TreeNode keys) {
		long sec	=System.currentTimeMillis()/1000;
		_lscode		= "";
		if (trcd.equals("303130")) {
			return cmdLock("08000000");
		}
		
		if (trcd.equals("303131")) {
			return cmdLock("00080000");
		}

		if (trcd.equals("303124")) {
			return cmdStop("00002000");
		}
		
		if (trcd.equals("303125")) {
			return cmdStop("00020000");
		}
		
		if (trcd.equals("303126")) {
			return cmdStop("00030000");
		}
		
		if (trcd.equals("303127")) {
			return cmdStop("00070000");
		}
		
		if (trcd.equals("303120")) {
			TreeNode dev = UtilsField.curdev();
			if (dev != null) {
				long now = System.currentTimeMillis()/1000;
				// Send time in seconds, read by parserStatus69 to tie an engine start to this
				// command.
				dev.set("s_303120",now+"");
			}
			return cmdStart(keys, "020000");
		}
		
		if (trcd.equals("303121")) {
			return cmdStart(keys, "030000");
		}
		
		if (trcd.equals("303122")) {
			return cmdStart(keys, "070000");
		}
		
		if (trcd.equals("303101")) {
			return cmdPainc();
		}
		
		if(trcd.equals("303103")){
			return cmdLock("00004000");
		}
		
		if(trcd.equals("303110")){
			if(keys.get("mode").equals("1")){
				return cmdLock("00800000");
			}else{
				return cmdLock("00010000");
			}
		}
		
		if(trcd.equals("303111")){
			return cmdLock("00050000");
		}
		
		if(trcd.equals("303115")){
			if(keys.get("mode").equals("1")){
				return cmdLock("80000000");
			}else{
				return cmdLock("01000000");
			}
			
		}
		
		if(trcd.equals("303116")){
			return cmdLock("05000000");
		}
		
		if(trcd.equals("303119")){
			// Sent through UtilsLight rather than BluetoothControl; clearing _req and returning
			// "-" keeps sendCmd from sending or waiting.
			UtilsLight.send(cmdLock("05000000"),100);
			_req = null;
			return "-";
		}
		
		if(trcd.equals("303132")){
			return cmdLock("00040000");
		}
		
		if(trcd.equals("303133")){
			return cmdLock("04000000");
		}
		
		if(trcd.equals("303432")){
			_req._bleparm	= "303432";
			return getCmd("3E", "02"+keys.get("data0")+keys.get("data1"), btencode);
		}
		
		if(trcd.equals("303433")){
			_req._bleparm	= "303433";
			return getCmd("3E", "01", btencode);
		}
		
		if(trcd.equals("303112") || trcd.equals("303113")){
			// Stores the frame and pkecmd so a type 39 acknowledgement arriving with no pending
			// request can still be attributed.
			_blelockcmd			= cmdBeacon("00010000");
			pkecmd				= "303112";
			return _blelockcmd;
		}
		
		if(trcd.equals("303117") || trcd.equals("303118")){
			_bleunlockcmd			= cmdBeacon("01000000");
			pkecmd				= "303117";
			return _bleunlockcmd;
		}
		
		if(trcd.equals("303119")){
			_bleshakecmd		= cmdBeacon("80000000");
			pkecmd				= "303119";
			return _bleshakecmd;
		}
		
		if(trcd.equals("303167")){
			_req._bleparm	= "303167";
			return getCmd("3C", "9301" + String.format("%02X", keys.getInt("idx")), btencode);
		}
		
		if(trcd.equals("303168")){
			_req._bleparm	= "303168";
			return getCmd("3C", "9302" + String.format("%02X", keys.getInt("idx")), btencode);
		}
		
		if(trcd.equals("303210")){
			_req._bleparm	= "303210";
			// Airclean payloads end with the current time formatted as ymdhis.
			return cmdAirclean("01"+String.format("%04X", keys.getInt("delay"))+"00000000"+DateTime.format(sec, "ymdhis", 0));
		}
		
		if(trcd.equals("303211")){
			_req._bleparm	= "303211";
			return cmdAirclean("09000000000000" + DateTime.format(sec, "ymdhis", 0));
		}
		
		if(trcd.equals("303212")){
			_req._bleparm	= "303212";
			return cmdAirclean("02000000000000" + DateTime.format(sec, "ymdhis", 0));
		}
		
		if(trcd.equals("303213")){
			_req._bleparm	= "303213";
			return cmdAirclean("0A000000000000" + DateTime.format(sec, "ymdhis", 0));
		}
		
		if(trcd.equals("303214")){
			_req._bleparm	= "303214";
			return cmdAirclean("03000000000000" + DateTime.format(sec, "ymdhis", 0));
		}
		
		if(trcd.equals("303215")){
			_req._bleparm	= "303215";
			return cmdAirclean("0B000000000000" + DateTime.format(sec, "ymdhis", 0));
		}
		
		if(trcd.equals("303220")){
			_req._bleparm	= "303220";
			return cmdAirclean("010F0100000000" + DateTime.format(sec, "ymdhis", 0));
		}
		
		if(trcd.equals("303222")){
			_req._bleparm	= "303222";
			return cmdAirclean("04000000000000" + DateTime.format(sec, "ymdhis", 0));
		}
		
		if(trcd.equals("303223")){
			_req._bleparm	= "303223";
			String mod		= keys.get("mode");
			if(mod.equals("09")){
				return cmdAirclean("08000000000000" + DateTime.format(sec, "ymdhis", 0));
			}else if(mod.equals("08")){
				return cmdAirclean("07000000000000" + DateTime.format(sec, "ymdhis", 0));
			}else if(mod.equals("07")){
				return cmdAirclean("06000000000000" + DateTime.format(sec, "ymdhis", 0));
			}else{
				return cmdAirclean("05000000000000" + DateTime.format(sec, "ymdhis", 0));
			}
		}
		
		if(trcd.equals("303337")){
			if(keys.get("operator").equals("1")){
				// Settings write (type 14) or read (type 15), always unencrypted; byte order
				// matches the type 15 reply parser.
				return getCmd("14", "1000"+ 
										String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X", 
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
										keys.getInt("key_303125")), false);
			}else {
				return getCmd("15", "1000", false);
			}
		}
		
		if(trcd.equals("303399")){
			_req._bleparm	= "303399";
			return "";
		}
		
		if(trcd.equals("303221")){
			_req._bleparm	= "303221";
			return cmdAirclean("100000"+String.format("%04X%04X", keys.getInt("upload1"), keys.getInt("upload2"))+DateTime.format(sec, "ymdhis", 0));
		}
		
		if(trcd.equals("303457")){
			try {
				return getCmd("3F","010000",btencode);
			} catch (Exception e) {
				TreeNode rep = new TreeNode();
				rep.clear();
				UtilsField.setRetCode(rep, "000000");
				CmdHelper.sendMessage(_req._slot, 0, rep);
				MediaUtil.onCommand(_req._trcd);
				_req = null;
				UtilsDialog.hideWaiting();
				return "-";
			}
			
		}else if(trcd.equals("303463")){
			// RSSI query, answered by a type 34 frame starting FFFF.
			return getCmd("34", "FFFF", false);
		}else if(trcd.equals("303461")){
			// Proximity settings write (type 11) or read (type 10); both are answered in the 10/11
			// branch of onMessage.
			if (keys.get("operator").equals("1")) {
				return getCmd("11", String.format("%02X%02X%02X%02X%02X%02X",
						keys.getInt("btpke"),
						keys.getInt("btpkerate"),
						keys.getInt("rssi_unlock"),
						keys.getInt("rssi_lock"),
						keys.getInt("key_303130"),
						keys.getInt("key_powdey")), false);
			} else {
				return getCmd("10", "00", false);
			}
		}else{
			return "";
		}
	}
	
	/**
	 * Marks a lock as done without sending anything when an unlock is outstanding and more than
	 * 4000 ms old; returns 0 then and -1 otherwise.
	 */
	@Override
	public int sendBleLockSet() {
		if (!UtilsField.isBlePke()) {
			return -1;
		}
		
		if (BLESend._unlocked > BLESend._locked) {
			if (BLESend._timeunlock > 0 && (System.currentTimeMillis() - BLESend._timeunlock) > 4000) {
				BLESend._locked		= BLESend._unlocked;
				BLESend._tmlock	= BLESend._timelock	= System.currentTimeMillis();
				return 0;
			}
		}
		
		return -1;
		
	}
	
	/**
	 * Sends 303112 when an unlock is outstanding, or when the counters are equal with no confirmed
	 * lock and at least 900 ms since the last lock. In both cases the last unlock must be over
	 * 4000 ms old. The request has slot -1, and the counters are updated even though sendCmd may
	 * have refused to send.
	 */
	@Override
	public int sendBleLock() {
		if (!UtilsField.isBlePke()) {
			return -1;
		}
		if (!isValid()) {
			return -1;
		}
		if ((BLESend._unlocked != BLESend._locked || BLESend._tmlock != 0) && BLESend._unlocked <= BLESend._locked) {
			return -1;
		}
		if (BLESend._unlocked <= BLESend._locked
				&& (BLESend._tmlock != 0 || (System.currentTimeMillis() - BLESend._timelock) < 900)) {
			return -1;
		}
		if (!(BLESend._timeunlock > 0 && (System.currentTimeMillis() - BLESend._timeunlock) > 4000)) {
			return -1;
		}
		
		CmdRequest r	= new CmdRequest();
		r._keys	= new TreeNode();
		r._ip			= "";
		r._domain		= "";
		r._domain2		= "";
		r._domain3		= "";
		r._port			= Server.getPortCmd();
		r._timeout		= Server.getTimeout();
		r._expire		= System.currentTimeMillis() + r._timeout;
		r._slot			= -1;
		r._mode			= 1;
		r._trcd			= "303112";
		
		sendCmd(r);
		
		BLESend._locked		= BLESend._unlocked;
		BLESend._tmlock		= 0;
		BLESend._timelock	= System.currentTimeMillis();
		
		return 0;
	}
	
	@Override
	public int sendBleUnlock() {
		if (!UtilsField.isBlePke()) {
			return -1;
		}
		if (!isValid()) {
			return -1;
		}
		
		// Equal counters: the very first unlock (both 0) is sent, any later one is refused.
		// Unequal: a confirmed unlock or one under 2200 ms old is refused; past 4000 ms it is
		// marked confirmed and refused; between 2200 and 4000 ms it is resent.
		if (BLESend._unlocked == BLESend._locked) {
			if (BLESend._unlocked > 0) {
				return -1;
			}
		} else {
			if (BLESend._tmunlock != 0) {
				return -1;
			}
			if ((System.currentTimeMillis() - BLESend._timeunlock) < 2200) {
				return -1;
			}
			if ((System.currentTimeMillis() - BLESend._timeunlock) > 4000) {
				BLESend._tmunlock	= System.currentTimeMillis();
				return -1;
			}
		}
		
		CmdRequest r	= new CmdRequest();
		r._keys	= new TreeNode();
		r._ip			= "";
		r._domain		= "";
		r._domain2		= "";
		r._domain3		= "";
		r._port			= Server.getPortCmd();
		r._timeout		= Server.getTimeout();
		r._expire		= System.currentTimeMillis() + r._timeout;
		r._slot			= -1;
		r._mode			= 1;
		r._trcd			= "303117";
		
		sendCmd(r);
		
		// Puts unlocked one ahead of locked, which is the outstanding state that sendBleLock and
		// sendBleLockSet look for.
		BLESend._unlocked		= BLESend._locked + 1;
		BLESend._tmunlock		= 0;
		BLESend._timeunlock		= System.currentTimeMillis();
		return 0;
	}
	
	/**
	 * Returns 0 without sending; proximity traffic goes through sendBleLock and sendBleUnlock.
	 */
	@Override
	public int bleShake() {
		return 0;
	}
	
	@Override
	public int bleUnLock() {
		return 0;
	}
	
	@Override
	public int bleLock() {
		return 0;
	}

	/**
	 * Firmware update calls have no effect for this device.
	 */
	@Override
	public void initFrimUpdate(OnBleMsg l, int port) {
	}
	
	@Override
	public void sendFirmInfo(String data) {
	}

	@Override
	public void sendFirmUpdate(String data) {
	}
	
	@Override
	public void sendFirmCheck(String data) {
	}

	@Override
	public void sendFirm(String data) {
		
	}
	
}
