/*
 * Drives a Bluetooth link to a vehicle device. It authenticates the session, turns app command
 * codes into hex frames, reassembles the device's hex replies and applies them to the current
 * device node and the stored device configuration. setConnect starts a handshake that moves the
 * static btmode from MODE_GET_RAND to MODE_VALID when an A5 frame of type 11 carries 01, and
 * sendCmd refuses to send before then. Repeated checkThread calls resend authentication, poll
 * status, read RSSI and expire the single pending request held in _req. Incoming text enters
 * through onRecvice, which cuts frames and hands each to onMessage via getResponse and parseMsg;
 * onMessage updates device fields and completes _req with a result code.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Protocol state is split. The authentication stage and the key values are static, so every
 * instance shares them, while the receive buffer and the pending request belong to one instance.
 */
public class BleBLXA1 extends IBleCmd {
	static int gsSequence = 0;
	static int gsi = 0;
	/**
	 * Authentication text sent after "A511" or "A591". getkey fills it from the first 16
	 * characters of the stored Bluetooth key.
	 */
	static String _paswd = "";
	public static boolean btencode = true;
	static int _spaswd = 0;
	/**
	 * Seed for do_crc_16 when getCmd2 frames a command; set by getkey.
	 */
	static int _crckey = 0;
	/**
	 * Unparsed received hex text. onRecvice appends to it and getResponse removes whole frames
	 * from its front.
	 */
	String buf = "";
	/**
	 * Length in hex characters of the frame at the head of buf, or 0 when no frame has been sized
	 * yet. getResponse resets it after each frame.
	 */
	int mlen = 0;
	/**
	 * Cleared when the device rejects the random value (reply type 91 not equal to 01), which
	 * stops sendValid until the next connect.
	 */
	boolean _canbind = true;
	/**
	 * Polling stage used by sendQuery: 0 asks with A506, 1 asks with A505, 2 stops polling.
	 * Replies of type 06 and 05 advance it.
	 */
	int _initst = 0;
	
	long _tqry = 0;						//上次状态查询
	
	static final int MODE_UNKNOWN = 0;		//蓝牙协议不明
	static final int MODE_GET_RAND = 1;		//蓝牙协议确定，获取随机数
	static final int MODE_SET_RAND = 2;		//蓝牙协议确定，设置随机数
	static final int MODE_VALID = 3;			//蓝牙协议已通过认证
	/**
	 * isValid and sendCmd both depend on this reaching MODE_VALID.
	 */
	static int btmode = MODE_UNKNOWN;	
	
	private Lock _lock = new ReentrantLock();
	
	/**
	 * The only outstanding command. Replies, runThread's timeout and a refused send all clear it,
	 * and a second sendCmd overwrites the first.
	 */
	CmdRequest _req;
	private Timer _timer;

	/**
	 * Tick counter for runThread; its remainder modulo 4 or 2 spaces out resends and polls.
	 */
	private int _validseq = 0;
	private long _stimer;
	long _stime;
	long _thtime;
	
	/**
	 * CRC-16 with polynomial 0x1021, processed bit by bit with the most significant bit first;
	 * each char is taken as one byte. Example: seed 0 and the single byte 0x80 give 0x1021 after
	 * the first bit, then shifts and one more polynomial step end at 0x9188.
	 */
	public int do_crc_16(char[] pData, int CRC){
		int DATA;
        int counter;
        for ( int i=0; i<pData.length; i++ ){
        	// The byte goes into the high half so that its bits meet bit 15 of CRC as DATA shifts
        	// left. Casting both values to short makes bit 15 the sign bit, so the XOR is negative
        	// exactly when the polynomial must be applied.
        	DATA = (pData[i] << 8) & 0xffff;
            for ( counter = 0; counter < 8; counter++ ) {
                // top bits of CRC and DATA differ
                if ( ((short) CRC ^ (short) DATA) < 0 )
                    CRC = ((CRC << 1) ^ 0x1021);
                else
                    CRC <<= 1;
                // Masking keeps CRC within 16 bits, so the short cast on the next round reads the
                // right top bit.
                CRC &= 0xffff;
                DATA <<= 1;
                DATA &= 0xffff; 
            }
        }
        return CRC & 0xffff;
    }
	
	/**
	 * Loads the authentication values: _paswd from UtilsField.btkey(), _spaswd as 0xFF and _crckey
	 * as 0x5AA5. setConnect calls it before the handshake starts. substring throws if the key is
	 * shorter than 16 characters.
	 */
	public static int getkey() {
		_paswd = UtilsField.btkey().substring(0, 16);
		_spaswd = Integer.valueOf("ff", 16);
		_crckey = Integer.valueOf("5aa5", 16);
		return 0;
	}
	
	//发送配置命令,需要进行等待
	@Override
	public synchronized void sendCmd(CmdRequest req) {
		String buf = "";
		TreeNode ndev = UtilsField.curdev();
		checkThread();
		int st = 0;
		// A command is sent only after authentication and on a live link. Otherwise the caller's
		// handler gets message 0 and nothing is kept.
		if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
			if (req._hb != null) {
				req._hb.sendEmptyMessage(st);
			}
			_req = null;
			return;
		}
		// _req is stored before getCmd runs because getCmd writes the expected reply code and the
		// parameter into _req._seq and _req._bleparm.
		_req = req;
		buf = getCmd(req._trcd, req._keys);
		_stime = System.currentTimeMillis();
		// Once the clock passes this point, 2000 ms after sending, runThread drops the request
		// without a reply.
		_thtime = _stime + 2000;			//设置硬超时时间，防止出错
		//等待连接
		ControllerHelper.addLoadingText("lang.tips.command");
		ControllerHelper.addLoadingText("lang.tips.conn_tcp");
		ControllerHelper.addLoadingText("lang.tips.request");
		ControllerHelper.addLoadingText("lang.tips.wait_srv");
		
		BluetoothControl.sendCfg(buf);
		// The send time is kept in "lstm" so parserStatus can skip the alarm tip for status frames
		// that arrive within a second of the app's own command.
		ndev.set("lstm", System.currentTimeMillis());
		ControllerHelper.addLoadingText("lang.tips.response");
	}
	/**
	 * Builds the framed command "30" with the given text as payload, through getCmd2.
	 */
	public String cmdValid(String imei) {
		return getCmd("30", imei, btencode);
	}
	@Override
	public void sendValid() {
		if (!_canbind) {
			return;
		}
		// Only the two intermediate stages resend the password. MODE_UNKNOWN means there is no
		// link, and MODE_VALID needs nothing.
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
			BluetoothControl.sendCfg("A511" + _paswd);
			gsi++;
		}
		checkThread();
	}
	/**
	 * Firmware transfer has no implementation here; these four overrides return without action.
	 */
	@Override
	public void sendFirm(String path) {

	}
	@Override
	public void sendFirmInfo(String path) {

	}
	@Override
	public void sendFirmCheck(String path) {

	}
	@Override
	public void sendFirmUpdate(String path) {

	}
	@Override
	public void setConnect(boolean connect) {
		// On disconnect the stage returns to MODE_UNKNOWN and the timer is cancelled.
		if (!connect) {
			btmode = MODE_UNKNOWN;
			UtilsField.updateBtSt();
			clear();
			return;
		}
		// A new connection restarts the handshake from MODE_GET_RAND. It resets binding, the
		// polling stage and the query time before sending the first authentication frame.
		btmode = MODE_GET_RAND;
		getkey();
		checkThread();
		_canbind = true;
		_initst = 0;
		_tqry = 0;
		sendValid();
		UtilsField.updateBtSt();
	}
	//收到新的一组串，校验完整性并调用onMessage进行处理
	@Override
	public synchronized boolean onRecvice(String tp) {
		// Chunks may split or join frames, so text is collected and frames are cut only when
		// complete. The method returns false in every case.
		buf += tp;
		//处理记录*****************************************************************************************************
		while (buf.length() > 4) {
			//掐头
			while (buf.length() >= 4 && !buf.substring(0, 2).equals("A5") && !buf.substring(0, 2).equals("A8")) {
				// Drops one byte (two hex characters) at a time until the head is A5 or A8.
				buf = buf.substring(2, buf.length());
			}
			//检测完整性
			if (buf.length() >= 4) {
				// Lengths are in hex characters: A514 takes 8, A505 takes 10 and every other A5 or
				// A8 frame takes 6. Example: "00A50601A511" loses "00" and yields the frame
				// "A50601". The loop needs more than 4 characters, so "A511" waits for more text.
				if (buf.substring(0, 2).equals("A8")) {
					mlen = 6;
				} else if (buf.substring(0, 4).equals("A514")) {
					mlen = 8;
				} else if (buf.substring(0, 4).equals("A505")) {
					mlen = 10;
				} else if (buf.substring(2, 4).equals("11")) {
					mlen = 6;
				} else {
					mlen = 6;
				}
			}
			if (mlen > 0) {
				if (buf.length() >= mlen) {
					onMessage();
					//继续执行
				} else {
					// An incomplete frame stays in buf for the next chunk, and mlen keeps its
					// size.
					return false;
				}
			}
		}
		return false;
	}
	/**
	 * Needs 12 hex characters: 8 go to "st", then one byte each for temperature and voltage,
	 * stored as decimal text. For example, "000000001A7D" gives temp "26" and volt "125". It works
	 * on a copy of the "lloc" node.
	 */
	public void parserStatusSt(BtMsg msg) {
		TreeNode ndev = UtilsField.curdev();
		TreeNode nVSt = new TreeNode();
		if (ndev != null && msg.msg.length() >= 12) {
			nVSt.copy(ndev.node("lloc"));
			nVSt.set("st", msg.msg.substring(0, 8));
			nVSt.set("temp", Integer.parseInt(msg.msg.substring(8, 10), 16) + "");
			nVSt.set("volt", Integer.parseInt(msg.msg.substring(10, 12), 16) + "");
			nVSt.set("fmvolt", UtilsField.getStVoltStr(nVSt));
			UtilsField.parseTDStatus(nVSt);
			SendTcpStatus.onStatusBt(nVSt);
		}
	}
	/**
	 * Reads the first payload byte as flags: bit 0 lock, bit 1 ignition, bit 2 overspeed alarm,
	 * bit 3 mute, bit 4 auto lock, bit 5 auto engine stop. Example: 0x13 sets lockst, eng and
	 * autolock to "1" and the rest to "0".
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode ndev = UtilsField.curdev();
		char[] bytes = Hex.hex2char(msg.msg);
		long curtime = System.currentTimeMillis();
		msg.msg.substring(0, 1);
		if (ndev != null && msg.msg.length() >= 2) {
			TreeNode nVSt = ndev.node("lloc");
			if ((bytes[0] & 1) == 0x01) {
				nVSt.set("lockst", "1");
				nVSt.set("vcl_ant", "1");
			} else {
				nVSt.set("lockst", "0");
				nVSt.set("vcl_ant", "0");
			}
			if ((bytes[0] & 2) == 0x02) {
				nVSt.set("acc", "1");
				nVSt.set("eng", "1");
			} else {
				nVSt.set("acc", "0");
				nVSt.set("eng", "0");
			}
			if ((bytes[0] & 4) == 0x04) {				//超速报警
				ndev.set("overspd", "1");
			} else {
				ndev.set("overspd", "0");
			}
			if ((bytes[0] & 8) == 0x08) {				//静音
				ndev.set("slient", "1");
			} else {
				ndev.set("slient", "0");
			}
			if ((bytes[0] & 0x10) == 0x10) {			//自动锁车
				ndev.set("autolock", "1");
			} else {
				ndev.set("autolock", "0");
			}
			if ((bytes[0] & 0x20) == 0x20) {			//自动熄火
				ndev.set("autostop", "1");
			} else {
				ndev.set("autostop", "0");
			}
			//验车报警
			if (nVSt.get("eng").equals("1") && nVSt.get("lockst").equals("1")) {	//已锁车状态下发现震动
				if (curtime - ndev.getLong("lstm") > 1000) {						//超过1秒
					ConfigActivity.topActivity().showTips("车辆报警", null, 10000);
				}
			}
			// Each flag is compared with its stored config entry. Changed entries are written, and
			// bChg makes the save and the broadcast happen once at the end.
			boolean bChg = false;
			LogManager.e("appbt autostop", ndev.get("autostop"));
			//配置变动
			if (!DataHelper.getcfg("config.devcfg.303417").equals(ndev.get("slient"))) {		//静音
				DataHelper.setcfg("config.devcfg.303417", ndev.get("slient"));
				bChg = true;
			}
			if (!DataHelper.getcfg("config.devcfg.303419").equals(ndev.get("autostop"))) {		//自动熄火
				DataHelper.setcfg("config.devcfg.303419", ndev.get("autostop"));
				bChg = true;
			}
			if (!DataHelper.getcfg("config.devcfg.303415").equals(ndev.get("autolock"))) {		//自动锁车
				DataHelper.setcfg("config.devcfg.303415", ndev.get("autolock"));
				bChg = true;
			}
			if (!DataHelper.getcfg("config.devcfg.301506").equals(ndev.get("overspd"))) {		//超速报警
				DataHelper.setcfg("config.devcfg.301506", ndev.get("overspd"));
				bChg = true;
			}
			if (bChg) {
				UtilsField.saveConfig();
				UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
				CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
			}
			// Records when status last arrived.
			_tqry = System.currentTimeMillis();
			SendTcpStatus.onStatusBt(nVSt);
			ControllerHelper.sendUpdate(0, null);
		}
	}
	public void parserStatus60(BtMsg msg) {
		
	}
	/**
	 * The first byte is the low-voltage threshold and the second is the mute mode, both stored as
	 * decimal text; "0C02" gives "12" and "2". At least 4 hex characters are needed.
	 */
	public void parserStatus05(BtMsg msg) {
		TreeNode ndev = UtilsField.curdev();
		if (ndev != null && msg.msg.length() >= 4) {
			boolean bChg = false;
			String _r = "" + Integer.parseInt(msg.msg.substring(0, 2), 16);
			if (!DataHelper.getcfg("config.devcfg.303539").equals(_r)) {		//电压低报警
				DataHelper.setcfg("config.devcfg.303539", _r);
				bChg = true;
			}
			//静音模式
			_r = "" + Integer.parseInt(msg.msg.substring(2, 4), 16);
			if (!DataHelper.getcfg("config.devcfg.303461").equals(_r)) {		//静音模式切换
				DataHelper.setcfg("config.devcfg.303461", _r);
				bChg = true;
			}
			// The device field "303461" is written on every reply, even when the stored config
			// already matches.
			ndev.set("303461", _r);
			Log.e("appbt 303461 set", _r);
			if (bChg) {
				UtilsField.saveConfig();
				UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
				CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
			}
		}
	}
	/**
	 * Takes one complete frame from buf and acts on it by its leading byte: A8 frames acknowledge
	 * immediate commands, while A5 frames carry authentication, settings and status. The pending
	 * request is read into req once at the start.
	 */
	public void onMessage() {
		BtMsg msg = new BtMsg();
		TreeNode node = new TreeNode();
		CmdRequest req = _req;
		TreeNode ndev = UtilsField.curdev();
		if (getResponse(msg) && msg.trcd != null && msg.type != null) {
			Log.e("appbt btr", msg.rsp);
			if (msg.trcd.equals("A8")) {
				// A8 replies are applied only while a command is pending and a device is selected.
				// The type byte matches the second byte of the keys built in getCmd, so "A845" is
				// answered by type 45.
				if (req != null && ndev != null) {
					TreeNode nVSt = new TreeNode();
					nVSt.copy(ndev.node("lloc"));
					if (msg.type.equals("45")) {							//临时设防
						nVSt.set("lockst", "1");
						nVSt.set("eng", "0");
						nVSt.set("acc", "0");
						SendTcpStatus.onStatusBt(nVSt);
					} else if (msg.type.equals("85")) {						//正式设防
						nVSt.set("lockst", "0");
						nVSt.set("eng", "0");
						nVSt.set("acc", "0");
						SendTcpStatus.onStatusBt(nVSt);
					} else if (msg.type.equals("15")) {
						nVSt.set("eng", "1");								//点火上报
						nVSt.set("acc", "1");
						SendTcpStatus.onStatusBt(nVSt);
					} else if (msg.type.equals("65")) {						//紧急设防
						nVSt.set("lockst", "1");
						SendTcpStatus.onStatusBt(nVSt);
					} else if (msg.type.equals("83")) {
						
					} else if (msg.type.equals("D3")) {						//打开静音
						DataHelper.setcfg("config.devcfg.303417", "1");
						UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					} else if (msg.type.equals("D4")) {						//关闭静音
						DataHelper.setcfg("config.devcfg.303417", "0");
						UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					} else if (msg.type.equals("F3")) {						//打开自动熄火
						DataHelper.setcfg("config.devcfg.303419", "1");
						UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					} else if (msg.type.equals("F4")) {						//关闭自动熄火
						DataHelper.setcfg("config.devcfg.303419", "0");
						UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					} else if (msg.type.equals("E3")) {						//打开自动落锁
						DataHelper.setcfg("config.devcfg.303415", "1");
						UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					} else if (msg.type.equals("E4")) {						//关闭自动落锁
						DataHelper.setcfg("config.devcfg.303415", "0");
						UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					} else if (msg.type.equals("33")) {						//打开超速报警
						DataHelper.setcfg("config.devcfg.301506", "1");
						UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					} else if (msg.type.equals("34")) {						//关闭超速报警
						DataHelper.setcfg("config.devcfg.301506", "0");
						UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					}
					// Every A8 reply, even an unlisted type, completes the request with "000000".
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(req._slot, 0, node);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			} else if (msg.trcd.equals("A5")) {
				if (msg.type.equals("11")) {			//授权结果
					// A failed result resends the password with A591 instead of A511.
					if (!msg.msg.equals("01")) {		//认证失败重来
						BluetoothControl.sendCfg("A591" + _paswd);
					} else {							//认证成功，获取终端状态
						// Success unlocks sendCmd and switches runThread from authentication
						// resends to status polling.
						btmode = MODE_VALID;
						UtilsField.setBtOnline(UtilsField.tid(), true);
						UtilsApp.gsBtCtrl();
						if (!BluetoothControl.isBound(UtilsField.tid())) {	//如果没有连接
							// Bonding is started on the UI thread.
							MainActivity.runUiThread(new Runnable() {
								@Override
								public void run() {
									UtilsApp.gsBtCtrl().createBond();
								}
							});
						}
					}
					// Authentication replies never complete a pending command.
					return;
				} else if (msg.type.equals("14") && msg.msg.length() > 2) {		//静音设置应答，已经是新版了
					// The payload holds the mute value in its first byte and a validity flag of
					// "01" in its second.
					if (msg.msg.substring(2, 4).equals("01")) {			//有效值
						DataHelper.setcfg("config.devcfg.30341B", msg.msg.substring(0, 2));
						UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
						ControllerHelper.sendUpdate(0, null);
						if (req == null && ndev != null) {
							return;
						}
					} else {
						//无效值
						if (req == null && ndev != null) {
							return;
						}
						UtilsField.setRetCode(node, "EC0180");
						CmdHelper.sendMessage(req._slot, 0, node);
						_req = null;
						UtilsDialog.hideWaiting();
						return;
					}
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(req._slot, 0, node);
					_req = null;
					UtilsDialog.hideWaiting();
				} else if (msg.type.equals("06")) {	//终端状态
					// Type 06 moves the polling stage to at least 1, so the next poll uses A505.
					// Type 05 ends polling at stage 2.
					if (_initst < 1) {
						_initst = 1;
					}
					//结果处理
					parserStatus(msg);
				} else if (msg.type.equals("05")) {	//电阻状态
					_initst = 2;
					//结果处理
					parserStatus05(msg);
				}
				// A request finishes here only for the setting replies 03 and 01, or for the
				// status reply that matches its query code: 06 for 303467 and 05 for 303468.
				if (req != null && req._seq != null && (msg.type.equals("03") || msg.type.equals("01")
						|| (msg.type.equals("06") && req._trcd.equals("303467")) || (msg.type.equals("05") && req._trcd.equals("303468")))) {
					if (msg.type.equals("03")) {			//静音设置应答
						// getCmd set _req._seq to "01" or "00" when it built the mute command.
						if (req._seq.equals("01") ) {		//打开静音
							ndev.set("303461", "1");
							DataHelper.setcfg("config.devcfg.303461", "1");
							DataHelper.setcfg("config.devcfg.30341B", "1");
						} else {							//关闭静音
							ndev.set("303461", "0");
							DataHelper.setcfg("config.devcfg.303461", "0");
						}
						UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
						// new Handler() binds to the calling thread's Looper, so this must run on
						// a thread that has one. The screen refresh follows 300 ms later.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								ControllerHelper.sendUpdate(0, null);
							}
						}, 300);
					} else if (msg.type.equals("01")) {		//电压低阀值设置
						// _bleparm holds the threshold that getCmd stored for 303539.
						DataHelper.setcfg("config.devcfg.303539", req._bleparm);
						UtilsApp.gsSwap().set("device.dinfo", ndev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					}
					//返回应答
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(req._slot, 0, node);
					_req = null;
				}
				// The waiting indicator is hidden after every A5 frame except type 11, whether or
				// not a request is pending.
				UtilsDialog.hideWaiting();
			} else {
				// Type 91 reports whether the random value was accepted. A failure clears
				// _canbind, so sendValid stops.
				if (msg.type.equals("91")) {			//配置随机数结果
					if (!msg.msg.equals("01")) {		//配置失败
						_canbind = false;
					}
					return;
				} else if (msg.type.equals("06")) {			//终端状态应答
					//更新状态
					_initst = 1;
					parserStatus(msg);
				} else if (msg.type.equals("8F")) {		//电压电量应答
					//更新状态
					parserStatusSt(msg);
				} else if (msg.type.equals("60")) {		//缺陷树应答
					//更新状态
					parserStatus60(msg);
				} else {
					// Other types complete a pending request with success and parse the payload as
					// status flags.
					if (req != null) {
						//强制应答
						try {
							//返回应答
							UtilsField.setRetCode(node, "000000");
							CmdHelper.sendMessage(req._slot, 0, node);
							//更新状态
							parserStatus(msg);
							_req = null;
						} catch (NullPointerException e) {
						}
						UtilsDialog.hideWaiting();
					}
					//更新状态
					parserStatus(msg);
				}
			}
		}
	}
	//从缓冲区中取结果
	@Override
	public boolean getResponse(BtMsg msg) {
		// Cuts the frame sized by onRecvice off the front of buf. mlen goes back to 0 so that the
		// next frame is sized afresh.
		String rsp = "";
		if (buf.length() >= mlen) {
			rsp = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(rsp, msg);
		}
		return false;
	}
	/**
	 * Splits a frame: the first byte goes to trcd, the second to type, the rest to msg and the
	 * whole frame to rsp. "A50601" gives "A5", "06" and "01". Frames under 4 characters are
	 * rejected.
	 */
	public boolean parseMsg(String rsp, BtMsg msg) {
		boolean loaded = false;
		if (rsp.length() < 4) {
			return loaded;
		}
		// chkRsp returns true, so every frame of at least 4 characters loads.
		if (chkRsp(rsp)) {
			msg.type = rsp.substring(2, 4);
			msg.msg = rsp.substring(4);
			msg.trcd = rsp.substring(0, 2);
			msg.rsp = rsp;
			loaded = true;
		} else {
			Log.e("appBLECY002", "invalid response:" + rsp);
			loaded = false;
		}		
		return loaded;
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
	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}
	/**
	 * True from MODE_GET_RAND onward, before authentication ends. isValid requires MODE_VALID.
	 */
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}
	@Override
	public String getValid() {
		return "";
	}
	public String getCmd(String cmd, String keys, boolean encrypt) {
		return getCmd2(cmd, keys, encrypt);	
	}
	/**
	 * Builds "FF55", a length byte, the command and the payload, then a CRC and a checksum. The
	 * length is the payload bytes plus 4, so command "1A" with "010000" starts "FF55071A010000".
	 */
	public String getCmd2(String cmd, String keys, boolean encrypt) {
		int count = keys.length() / 2 + 4;
		gsSequence++;
		if (gsSequence > 255) {
			gsSequence = 0;
		}
		
		String buf = String.format("FF55%02X%s%s", count, cmd, keys);
		
		//校验码
		int crc;
		try {
			// The CRC covers every byte, including FF55, seeded with _crckey. A hex parse failure
			// returns "".
			crc = do_crc_16(Hex.hex2char(buf), _crckey);
		} catch (Exception e1) {
			e1.printStackTrace();
			return "";
		}
		String _r = String.format("%04X", crc);
		// The CRC is appended low byte first, so 0x1234 adds "3412".
		buf += _r.substring(2, 4) + _r.substring(0, 2);
		
		//cs，跳过FF55头
		int cs = 0x00;
		char[] bytes = Hex.hex2char(buf);
		// The sum skips the FF55 header but includes the length, command, payload and CRC. The
		// frame ends with the sum modulo 256 and a "00" byte.
		for (int i = 2; i < bytes.length; i++) {
			cs += bytes[i];
		}
		buf = String.format("%s%02X00", buf, (cs % 256));
		
		return buf;
	}
	/**
	 * Polls by stage: A506 until a 06 reply, then A505 until a 05 reply, then nothing until
	 * setConnect resets _initst.
	 */
	public void sendQuery() {
		if (_initst < 1) {
			BluetoothControl.sendCfg("A506");
		} else if (_initst < 2) {
			BluetoothControl.sendCfg("A505");
		}
	}
	@Override
	public void checkThread() {
		runThread();
	}
	/**
	 * Runs on every checkThread call. Before authentication every fourth tick resends the
	 * password; after it every second tick polls status. While connected, every second tick
	 * requests RSSI. sendValid calls back into this method, but _validseq rises on each pass,
	 * which ends the mutual calls after one resend.
	 */
	public synchronized void runThread() {
		_validseq += 1;
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			if (btmode < MODE_VALID) {
				if	(_validseq % 4 == 0) {
					sendValid();
				}
			} else {
				if	(_validseq % 2 == 0) {
					sendQuery();
				}
			}
			if (_validseq % 2 == 0) {
				BluetoothControl.onReadRemoteRssi();
			}
		}
		
		//超时检测
		try {
			// The 2000 ms hard limit is checked first and drops the request silently. Otherwise, a
			// request whose time has passed _expire minus 3 gets error "EC0177" through UtilsMsg.
			if (_req != null) {
				if (_stimer > _thtime) {
					_req = null;
				} else if (_stimer > _req._expire - 3) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		} catch (Exception ex) {
			// A failure in the timeout check only hides the waiting indicator.
			UtilsDialog.hideWaiting();
		}
	}
	
	public boolean chkRsp(String msg) {
		return true;
	}
	@Override
	public String getCmd(String cmd, TreeNode node) {
		String keys= "";
		if (cmd.equals("303130")) {				//锁车
			keys = "A883";
			if (_req != null) {
				_req._seq = "83";
			}
		} else if (cmd.equals("303131")) {		//开锁
			keys = "A883";
			if (_req != null) {
				_req._seq = "83";
			}
		} else if (cmd.equals("303101")) {		//寻车
			keys = "A875";
			if (_req != null) {
				_req._seq = "75";
			}
		} else if (cmd.equals("303103")) {		//鸣笛
			keys = "A899";
			if (_req != null) {
				_req._seq = "99";
			}
		} else if (cmd.equals("303125")) {		//熄火
			keys = "A815";
			if (_req != null) {
				_req._seq = "15";
			}
		} else if (cmd.equals("303120")) {		//点火
			keys = "A815";
			if (_req != null) {
				_req._seq = "15";
			}
		} else if (cmd.equals("303110")) {		//临时设防
			keys = "A845";
			if (_req != null) {
				_req._seq = "45";
			}
		} else if (cmd.equals("303114")) {		//紧急设防
			keys = "A865";
			if (_req != null) {
				_req._seq = "65";
			}
		} else if (cmd.equals("303115")) {		//正式设防
			keys = "A885";
			if (_req != null) {
				_req._seq = "85";
			}
		} else if (cmd.equals("301506")) {		//超速报警
			if (node.get("301506").equals("1")) {
				keys = "A833";
				if (_req != null) {
					_req._seq = "33";
				}
			} else {
				keys = "A834";
				if (_req != null) {
					_req._seq = "34";
				}
			}
		} else if (cmd.equals("303461")) {		//静音
			if (node.get("303461").equals("1")) {
				keys = "A50301";
				if (_req != null) {
					_req._seq = "01";
				}
			} else {
				keys = "A50300";
				if (_req != null) {
					_req._seq = "00";
				}
			}
		} else if (cmd.equals("30341B")) {		//静音
			// Without a pending request this branch yields "". Otherwise the mode is sent as two
			// hex digits, so mode 3 gives "A51403".
			keys = "";
			if (_req != null) {
				_req._bleparm = node.get("mode");
				keys = "A514" + String.format("%02X", node.getInt("mode"));
				_req._seq = "" + node.getInt("mode");
			}
		} else if (cmd.equals("303539")) {		//电压低阀值
			keys = "";
			if (_req != null) {
				_req._bleparm = node.get("303539");
				// A threshold of 12 gives "A5010C".
				keys = "A501" + String.format("%02X", node.getInt("303539"));
				_req._seq = "01";
			}
		} else if (cmd.equals("303417")) {		//静音
			if (node.get("303417").equals("1")) {
				keys = "A8D3";
				if (_req != null) {
					_req._seq = "D3";
				}
			} else {
				keys = "A8D4";
				if (_req != null) {
					_req._seq = "D4";
				}
			}
		} else if (cmd.equals("303419")) {		//自动熄火
			if (node.get("303419").equals("1")) {
				keys = "A8F3";
				if (_req != null) {
					_req._seq = "01";
				}
			} else {
				keys = "A8F4";
				if (_req != null) {
					_req._seq = "00";
				}
			}
		} else if (cmd.equals("303415")) {		//自动落锁
			if (node.get("303415").equals("1")) {
				keys = "A8E3";
				if (_req != null) {
					_req._seq = "01";
				}
			} else {
				keys = "A8E4";
				if (_req != null) {
					_req._seq = "00";
				}
			}
		} else if (cmd.equals("303343")) { 		//参数设置包括服务器地址
			if (node.get("operator").equals("1")) {
				// getBytes() uses the platform default charset, so the payload is the hex of
				// "apn,usr,pwd" in that encoding.
				keys = Hex.bytesToHexString((node.get("apn") + "," + node.get("usr") + "," + node.get("pwd")).getBytes());
				return getCmd("51", keys, btencode);
			} else {
				return getCmd("50", "000000", btencode);
			}
		} else if (cmd.equals("303457")) {		//开关路灯
			return getCmd("1A", "010000", btencode);
		} else if (cmd.equals("303458")) {		//开关路灯
			return getCmd("1A", "000000", btencode);
		} else if (cmd.equals("30313C")) {		//关门
			return getCmd("17", "000000", btencode);
		} else if (cmd.equals("30313D")) {		//开门
			return getCmd("17", "050000", btencode);
		} else if (cmd.equals("303147")) {
			return getCmd("15", "010000", btencode);
		} else if (cmd.equals("303148")) {
			return getCmd("15", "000000", btencode);
		} else if (cmd.equals("303436")) {
			_req._bleparm = node.get("303436");
			return getCmd("1C", String.format("%02X", node.getInt("303436")) + "0000", btencode);
		} else if (cmd.equals("303530")) {
			_req._bleparm = node.get("303530");
			return getCmd("18", String.format("%02X", node.getInt("303530")) + "0000", btencode);
		} else if (cmd.equals("303538")) {
			_req._bleparm = node.get("303538");
			return getCmd("17", String.format("%02X", node.getInt("303538")) + "0000", btencode);
		} else if (cmd.equals("303467")) {		//电压电量
			return "A506";
		} else if (cmd.equals("303468")) {		//状态查询
			return "A505";
		}

		// Empty keys mean no command was built, so "" goes back to sendCmd.
		if (keys.isEmpty()) {
			return "";
		}
		
		return keys;
	}
	/**
	 * Builds command "05" with payload "01", the stop delay as two decimal digits, then "B0". A
	 * missing device or a delay of 0 uses "30", and a delay of 15 gives "0115B0".
	 */
	public String cmdStart(String cards) {
		String buf = "";
		TreeNode ndev = UtilsField.curdev();
		if (ndev != null) {
			ndev.get("stopdelay");
			buf = String.format("%02d", ndev.getInt("stopdelay"));
		} else {
			buf = "30";
		}
		if (buf.equals("00")) {
			buf = "30";
		}
		return getCmd("05", "01" + buf + "B0", btencode);
	}
	@Override
	public int bleUnLock() {
		return 0;
	}
	@Override
	public int bleShake() {
		return 0;
	}
	@Override
	public void initFrimUpdate(OnBleMsg cb, int pos) {
	}
	@Override
	public int bleLock() {
		return 0;
	}
}
