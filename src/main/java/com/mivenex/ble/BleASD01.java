/*
 * Runs an ASCII command protocol over a Bluetooth LE link to a vehicle device, with a
 * challenge-response login. On connect it sends a hand frame. The device's random challenge is
 * answered from the stored password. An OK reply moves the shared btmode to MODE_VALID, and only
 * then does sendCmd turn requests into frames. Incoming hex data builds up in buf, is cut into
 * frames by onRecvice and getResponse, is decoded by parseMsg, and is sent back to the pending
 * _req by onMessage. checkThread, called on each send and connect, resends the hand frame, polls
 * RSSI and times out stale requests.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.export.UtilsDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleASD01 extends IBleCmd {
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	/**
	 * Login state shared by every instance: MODE_UNKNOWN when disconnected, MODE_GET_RAND while
	 * logging in, MODE_VALID after the device answers OK.
	 */
	static int btmode;
	static int _crckey;
	static int _spaswd;
	static String _paswd = "";
	static String _trcd = "";
	static String _cmd = "";
	static int gsi;
	static int gsSequence;
	
	final String gsFill = "00000000000000000000000000000000";
	
	/**
	 * buf holds decoded text not yet used as frames. mlen is the length of the frame found at its
	 * head, or 0 while no frame boundary is known yet.
	 */
	String buf = "";
	int mlen = 0;
	
	String _lscmd = "";
	
	private long _stimer;
	long _stime;
	long _thtime;
	
	int _clrlock = 0;
	/**
	 * The one request waiting for a reply. It is cleared on reply, timeout or failure, so a later
	 * send replaces any earlier one.
	 */
	CmdRequest _req;
	
	private Lock _lock = new ReentrantLock();
	private Timer _timer;
	private int _validseq = 0;
	
	public static boolean	btencode = true;
	
	static String _new_paswd = "";

	/**
	 * Picks the password in this order: the current device's ble_paswd, then the stored "paswd"
	 * preference, then a built-in default. Returns -1 without touching _paswd when there is no
	 * current device.
	 */
	public static int getkey() {
		TreeNode dv = UtilsField.curdev();
		if (dv == null) return -1;
		_paswd = dv.get("ble_paswd");
		if (_paswd.isEmpty()) {
			_paswd = UtilsBt.getString("paswd");
			if (_paswd.isEmpty()) _paswd = "654321"; // default
		}
		return 0;
	}
	
	@Override
	public synchronized void sendCmd(CmdRequest req) {
		String cmd;
		// Runs the timeout pass first, so a request that has already expired is reported before
		// _req is replaced.
		checkThread();
		if ((btmode == MODE_VALID) && BluetoothControl.isConnected()) {
			// _req must be set before getCmd, because the password-change branch reports its
			// errors through _req._slot.
			_req = req;
			cmd = getCmd(req._trcd, req._keys);
			// "1" and "-" mean getCmd has already shown a tip or sent an error code itself, so
			// only the waiting dialog is closed here.
			if (cmd.equals("1") || cmd.equals("-")) { // Proc
				UtilsDialog.hideWaiting();
				_req = null;
				return;
			}

			// An empty command means the transaction code has no frame. Devices whose dtype starts
			// with "OF" get EC0179; others get their handler message or EC0175.
			if (cmd.isEmpty()) {
				TreeNode dv = UtilsField.curdev();
				if (dv != null) {
					if (dv.get("dtype").startsWith("OF")) {
						TreeNode dat = new TreeNode();
						UtilsField.setRetCode(dat, "EC0179");
						CmdHelper.sendMessage(req._slot, 0, dat);
					} else {
						if (req._hb != null)
							req._hb.sendEmptyMessage(0);
						else {
							TreeNode dat1 = new TreeNode();
							UtilsField.setRetCode(dat1, "EC0175");
							CmdHelper.sendMessage(req._slot, 0, dat1);
						}
						_req = null;
					}
				}
				_req = null;
				return;
			}
			
			_stime = System.currentTimeMillis();
			// The reply deadline is five seconds after sending. For example, a send at t=1000 ms
			// sets _thtime to 6000, and the first runThread pass after that fails the request.
			_thtime = _stime + 5000;
			_lscmd = cmd;
			BluetoothControl.sendCfgAscii(cmd);
			LogManager.i("send", cmd);
		} else {
			if (req._hb != null) req._hb.sendEmptyMessage(0);
			_req = null;
		}
	}
	
	public String getCmd(String trcd, String keys, boolean btenc) {
		return "";
	}
	
	@Override
	public String getCmd(String trcd, TreeNode keys) {
		String res;
		String ft;
		UtilsField.curdev();
		if (trcd.equals("303130")) {
			res = "*HQ,S2,15,tr#";
		} else if (trcd.equals("303101")) {
			res = "*HQ,S2,15,xc#";
		} else if (trcd.equals("303125")) {
			res = "*HQ,S2,15,xh#";
		} else if (trcd.equals("303103")) {
			res = "*HQ,S2,15,xx#";
		} else if (trcd.equals("303110")) {
			res = "*HQ,S2,15,GS#";
		} else if (trcd.equals("303115")) {
			res = "*HQ,S2,15,KS#";
		} else if (trcd.equals("303111")) {
			res = "*HQ,S2,15,gl#";
		} else if (trcd.equals("303116")) {
			res = "*HQ,S2,15,kl#";
		} else if (trcd.equals("303102")) {
			res = "*HQ,S2,15,xl#";
		} else if (trcd.equals("303131")) {
			res = "*HQ,S2,15,tl#";
		} else if (trcd.equals("303330")) {
			// Password change: the old password in keys must equal _paswd (else EC0140), and the
			// new one must be exactly six characters (else EC0141). The frame is "*HQM", the old
			// password, the new one and "#".
			ft = keys.get("paswd");
			if (!_paswd.equals(ft)) {
				TreeNode dat1 = new TreeNode();
				UtilsField.setRetCode(dat1, "EC0140");
				CmdHelper.sendMessage(_req._slot, 0, dat1);
				return "-";
			}

			// The new password is only kept in _new_paswd here. It is committed when a V6 reply
			// starting with "mm0" arrives in onMessage.
			_new_paswd = keys.get("new_pwd");
			if (_new_paswd.length() != 6) {
				TreeNode dat1 = new TreeNode();
				UtilsField.setRetCode(dat1, "EC0141");
				CmdHelper.sendMessage(_req._slot, 0, dat1);
				return "-";
			}
			
			res = "*HQM" + String.format("%s%s#", _paswd, _new_paswd);
		} else if (trcd.equals("303457")) { // BT Paired
			UtilsApp.gsBtCtrl();
			// When the device is not yet bonded, bonding starts on the main thread after 500 ms
			// and the pairing frame is sent. When it is already bonded, no frame is sent.
			if (!BluetoothControl.isBound(UtilsField.tid()))
			{
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						try{
							UtilsApp.gsBtCtrl().createBond();
						}
						catch(RuntimeException e){}
					}
				}, 500);
				
				res = "*HQ,SA,15,aa#";
			} else {
				res = "";
			}
			UtilsDialog.hideWaiting();
		} else if (trcd.equals("303463")) { // PKE强度
			res = "*HQ,RS,15,cx#";
		} else if (trcd.equals("303461")) { // RSSI
			// With operator "1", a saved rssi_get value is needed to build the SB set frame from
			// btpke, rssi_get and rssi_lock. Any other operator sends the RS query instead.
			if (keys.get("operator").equals("1")) {
				if (keys.get("rssi_get").isEmpty()) {
					UtilsDialog.hideWaiting();
					UtilsTips.showTips("请先查询当前位置信号强度!");
					return "1";
				}
				res = String.format(Locale.US, "*HQ,SB,P%d,%d,S%d#", 
						keys.getInt("btpke"), 
						keys.getInt("rssi_get"),
						keys.getInt("rssi_lock"));
			} else {
				res = "*HQ,RS,15,cx#";
			}
		} else {
			res = "";
		}
		if (!res.isEmpty()) ActionBleSync.addCtrl(_req);
		return res;
	}
	
	public String cmdValid(String ps) {
		return getCmd("FF", ps, btencode);
	}
	
	String cmdSetPaswd(String ps) {
		return getCmd("07", ps, btencode);
	}
	
	void sendSetPaswd() {
		BluetoothControl.sendCfgAscii(getCmd("FF", "654321", btencode));
		SystemClock.sleep(300);
		BluetoothControl.sendCfgAscii(cmdSetPaswd(_paswd));
	}	
	
	@Override
	public void setConnect(boolean st) {
		if (!st) {
			btmode = MODE_UNKNOWN;
			UtilsField.updateBtSt();
			clear();
			return;
		}
		btmode = MODE_GET_RAND;
		getkey();
		checkThread();
		sendValid();
		
		UtilsField.updateBtSt();
	}

	@Override
	public void sendValid() {
		// The hand frame is only sent before login finishes, so calls from runThread stop once
		// MODE_VALID is reached.
		if (btmode >= MODE_VALID) return;
		if (BluetoothControl.isConnected()) {
			BluetoothControl.sendCfgAscii("*HQ,S2,hand#");
		}
	}
	
	@Override
	public void sendFirmCheck(String filename) {
	}

	@Override
	public void sendFirm(String filename) {
	}

	@Override
	public void sendFirmInfo(String filename) {
	}

	@Override
	public void sendFirmUpdate(String filename) {
	}

	@Override
	public boolean isValid() {
		return (btmode == MODE_VALID);
	}
	
	@Override
	public String getValid() {
		return cmdUnLock("4");
	}
	
	/**
	 * True from the start of login onward, while isValid is true only after the device has
	 * accepted the password.
	 */
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}
	
	@Override
	public synchronized boolean onRecvice(String msg) {
		int i;
		buf += Hex.hexStringToString(msg);
		LogManager.i("send", Hex.hexStringToString(msg));	
		while (buf.length() > 3) {
			if (buf.startsWith("*HQ")) {
				i = buf.indexOf("#");
				if (i > 0) mlen = i + 1;
				else if (buf.startsWith("*HQ,RS")) {
					if (buf.length() >= 18) mlen = 18;
					// wait for the rest of a short frame
					else if (mlen <= 0) return false;
				} else
					return true;
			} else buf = buf.substring(1);
			if (mlen > 0) {
				if (buf.length() >= mlen) {
					onMessage();
					return true;
				} else return false;
			}
		}
		return false;
	}

	/**
	 * Builds a status record from the device's "lloc" node. It is keyed on the first and sixth
	 * characters of the message: for example "9xxxxDxx" gives "9D", which sets lockst 0 and carst
	 * 1. Any pair not listed gives lockst 1 and carst 2. Messages shorter than 8 characters, or a
	 * missing device, are ignored.
	 */
	public void parserStatus(BtMsg mf) {
		int carst = 0;
		TreeNode dv = UtilsField.curdev();

		TreeNode msg = new TreeNode();
		Hex.hex2char(mf.msg);
		if ( (dv == null) || (mf.msg.length() < 8))
			return;
		msg.copy(dv.node("lloc"));
		String st = mf.msg.substring(0, 1) + mf.msg.substring(5, 6);
		msg.set("eng", "0");
		msg.set("acc", "0");
		if (st.equals("9D")) {
			msg.set("lockst", "0");
			carst = 1;
		} else if (st.equals("D7")) {
			msg.set("eng", "1");
			msg.set("acc", "1");
			carst = 5;
		} else if (st.equals("BB")) {
			msg.set("eng", "1");
			msg.set("acc", "1");
			carst = 3;
		} else {
			msg.set("lockst", "1");
			carst = 2;
		}
		msg.set("carst", "" + carst);
		msg.set("tid", UtilsField.tid());
		SendTcpStatus.onStatusBt(msg);
	}

	@Override
	public boolean getResponse(BtMsg mf) {
		// Cuts the first mlen characters off buf and resets mlen, so onRecvice will look for the
		// next frame boundary.
		if (buf.length() >= mlen) {
			String s = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(s, mf);
		}
		return false;
	}

	/**
	 * Strips the trailing '#' and sorts the frame by its prefix. For example, "*HQ,S2,15,tr"
	 * splits into four fields, giving type "S2" and msg "tr". RS keeps everything after "*HQ,RS,",
	 * and V1, V6 and SB keep their third field. Frames under six characters, or with an unknown
	 * prefix, return false.
	 */
	public boolean parseMsg(String msg, BtMsg mf) {
		String s;
		if (msg.length() < 6)
			return false;
		if (msg.endsWith("#"))
			s = msg.substring(0, msg.length() - 1);
		else
			s = msg;
		if (chkRsp(s)) {
			// The "*HQR," test must come before "*HQR", because every login reply also starts with
			// the random-challenge prefix.
			if (s.startsWith("*HQR,")) {
				mf.type = "RP";
				mf.trcd = "RP";
				mf.msg = s.substring(5);
			} else if (s.startsWith("*HQR")) { // Random
				mf.trcd = "RR";
				mf.msg = s.substring(4);
				mf.type = "RR";
			} else if (s.startsWith("*HQ,S2")) {
				String[] res = s.split(",");
				mf.msg = res[3];
				mf.type = mf.trcd = res[1];
			} else if (s.startsWith("*HQ,V1")) {
				String[] ff = s.split(",");
				mf.msg = ff[2];
				mf.type = mf.trcd = ff[1];
			} else if (s.startsWith("*HQ,V6")) {
				String[] ff = s.split(",");
				mf.msg = ff[2];
				mf.type = mf.trcd = ff[1];
			} else if (s.startsWith("*HQ,RS")) {
				String[] ff = s.split(",");
				mf.msg = s.substring(7);
				mf.type = mf.trcd = ff[1];
			} else if (s.startsWith("*HQ,SB")) {
				String[] ff = s.split(",");
				mf.msg = ff[2];
				mf.type = mf.trcd = ff[1];
			} else {
				Log.e("lzhADS01", "invalid response:" + s);
				return false;
			}
		}
		return true;
	}

	
	public void onMessage() {
		BtMsg mf = new BtMsg();
		TreeNode dat1 = new TreeNode();
		int i;
		int pp;
		int ram;
		
		CmdRequest req = _req;
		TreeNode dv = UtilsField.curdev();
		if (getResponse(mf) && (mf.trcd != null) && (mf.type != null)) {
			if (mf.trcd.equals("RR")) { // Random
				if (btmode != MODE_VALID) {
					getkey();
					// Each challenge character is read as a hex digit and raised by twice the
					// matching password digit, taken in reverse order, then printed as two decimal
					// digits. For example, challenge 'A' (10) with password digit '6' gives
					// 10+12=22, so "22" is appended.
					if ((mf.msg.length() == 6) && (_paswd.length() == 6)) {
						// answer the random challenge with the password digits
						String sf = "*HQR";
						for (i = 0;i < 6;i++) {
							pp = mf.msg.charAt(i);
							ram = _paswd.charAt(5 - i);
							if (pp >= 65)pp -= 55;else pp -= 48;
							sf += String.format(Locale.US, "%02d", (char)(pp + ((ram-48)*2)) & 0xFF);
						}
						BluetoothControl.sendCfgAscii(sf + "#");
						return;
					} else {
						// _clrlock keeps a second password dialog from opening while one is still
						// shown. The dialog's buttons reset it.
						if (_clrlock == 0) {
							_clrlock = 1;
							sendGetPaswd();
							return;
						}
					}
				}
			} else {
				if (mf.type.equals("V1")) {
					parserStatus(mf);
					return;
				}
				if (mf.trcd.equals("RP")) {
					if (mf.msg.equalsIgnoreCase("OK")) {
						// An OK reply finishes login. From now on sendCmd accepts requests and
						// runThread stops resending the hand frame.
						btmode = MODE_VALID;
						UtilsField.setBtOnline(UtilsField.tid(), true);
						return;
					} else if (mf.msg.equalsIgnoreCase("ERR")) {
						if (_clrlock == 0) {
							_clrlock = 1;
							sendGetPaswd();
							return;
						}
					}
				} else if (mf.type.equals("S2")) {
					if (req != null) {
						try {
							UtilsField.setRetCode(dat1, "000000");
							MediaUtil.onCommand(req._trcd);
							ActionBleSync.addResponse(req._trcd);
							CmdHelper.sendMessage(req._slot, 0, dat1);
							_req = null;
						} catch (NullPointerException ex) {
						}
						UtilsDialog.hideWaiting();
					}
				} else if (mf.type.equals("SB")) {
					if ((req != null) && req._trcd.equals("303461")) {
						dat1.set("req_rsp", "1");
						UtilsField.setRetCode(dat1, "000000");
						CmdHelper.sendMessage(req._slot, 0, dat1);
						ActionBleSync.addResponse(req._trcd, mf.msg);
						_req = null;
					}
				} else if (mf.type.equals("RS")) {
					// The RS payload needs at least four comma fields. The first character of the
					// second and fourth fields is dropped before parsing. For example,
					// "-60,P0,-72,S-85" gives btpke 0, rssi_unlock -72 and rssi_lock -85. Any
					// parse failure is swallowed, so no device fields change.
					String[] aa = mf.msg.split(",");
					if (aa.length >= 4) {
						try {
							// 	get rssi
							UtilsApp.gsIbeacon().setHostRssi(Integer.parseInt(aa[0]));
							_req = null;
							
							dat1.set("body.btpke", aa[1].substring(1).equals("0") ? "0" : "1" );
							dat1.set("body.rssi_unlock", ""+Integer.parseInt(aa[2]));
							dat1.set("body.rssi_lock", ""+Integer.parseInt(aa[3].substring(1)));
							
							if (dv != null) {
								dv.set("btpke", aa[1].substring(1).equals("0") ? "0" : "1" );
								dv.set("rssi", Integer.parseInt(aa[0]));
								dv.set("rssi_get", Integer.parseInt(aa[0]));
								dv.set("rssi_unlock", Integer.parseInt(aa[2]));
								dv.set("rssi_lock", Integer.parseInt(aa[3].substring(1)));
								
								// 	update rssi 
								BluetoothControl.sendCfgAscii(String.format(Locale.US, "*HQ,SB,P%d,99,S%d#", 
										dv.getInt("btpke"), dv.getInt("rssi_lock")));
								
								new Handler().postDelayed(new Runnable() {
									public void run() {
										BluetoothControl.sendCfgAscii(String.format(Locale.US, "*HQ,SB,P%d,%d,S%d#", 
												dv.getInt("btpke"), dv.getInt("rssi_get"), dv.getInt("rssi_lock")));
									}
								}, 2000);
							}
						} catch (Exception e){}
					}
					if (req != null) {
						if (req._trcd.equals("303461")) {
							dat1.set("req_rsp", "1");
							UtilsField.setRetCode(dat1, "000000");
							CmdHelper.sendMessage(req._slot, 0, dat1);
							ActionBleSync.addResponse(req._trcd, mf.msg);
							_req = null;
						} else if (req._trcd.equals("303463")) { // PKE强度
							UtilsDialog.hideWaiting();
							_req = null;
						}
					}
				} else if (mf.type.equals("V6") && (req != null)) {
					// A reply starting with "mm0" confirms the password change: _new_paswd becomes
					// the working password and is saved to the device and to preferences. Any
					// other V6 reply reports EC0142.
					if (mf.msg.startsWith("mm0")) {
						UtilsField.setRetCode(dat1, "000000");
						CmdHelper.sendMessage(req._slot, 0, dat1);
						ActionBleSync.addResponse(req._trcd, mf.msg);
						_req = null;
						if (dv != null) {
							_paswd = _new_paswd;
							dv.set("ble_paswd", _paswd);
							UtilsBt.setString("paswd", _new_paswd);
							UtilsField.saveDevs();
						}
						return;
					} else {
						UtilsField.setRetCode(dat1, "EC0142");
						CmdHelper.sendMessage(req._slot, 0, dat1);
						ActionBleSync.addResponse(req._trcd, mf.msg);
						_req = null;
					}
				}
			}
		}
	}
	
	/**
	 * Asks the user for the device password on the UI thread. OK with exactly six characters
	 * stores it on the device, under "paswd" and under a key made from the terminal id, and sets
	 * _paswd. Either button re-enables the prompt.
	 */
	public void sendGetPaswd() {
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			public void run() {
				final EditText inputServer = new EditText(MainActivity._mainAct);
				inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity._mainAct);
				builder.setTitle(Lang.get("lang.ble.conn.setmsg")).setIcon( android.R.drawable.ic_dialog_info).setView(inputServer)
				.setNegativeButton(Lang.get("lang.common.keys.cancel"), new DialogInterface.OnClickListener() { 
				    public void onClick(DialogInterface dialog, int which) {
				    	UtilsField.curdev();
				    	_clrlock = 0;
				    }
				});
				builder.setPositiveButton(Lang.get("lang.common.keys.ok"),new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) { 
				    	String sp = inputServer.getText().toString();
				    	if (sp.length() != 6) {
				    		UtilsDialog.showAlert("lang.ble.alert.paswd_les6", null);
				    	} else {
					    	UtilsField.curdev().set("ble_paswd", sp);
					    	UtilsBt.setString("paswd", sp);
					    	UtilsField.saveDevs();

							UtilsBt.setString(UtilsField.tid() + "_bp", sp);
							_paswd = sp;
				    	}
				    	_clrlock = 0;
				    }
				});
				builder.show();
			}
		});
	}
	
	@Override
	public void initFrimUpdate(OnBleMsg omsg, int btv) {
	}

	public String cmdLock(String paswd) {
		String mlock = "5";
		return getCmd("3", mlock, btencode);
	}

	public String cmdUnLock(String paswd) {
		String res;

		res = "4";
		return getCmd("3", res, btencode);
	}

	@Override
	public void clear() {
		// The timer is cancelled under _lock, so two calls to clear cannot both cancel and null it
		// at the same time.
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}
	
	@Override
	public synchronized void checkThread() {
		runThread();
	}

	/**
	 * _validseq counts the passes. With mds=12, every sixth pass resends the hand frame while not
	 * logged in, and every second pass asks for the remote RSSI.
	 */
	public void runThread() {
        int i;
		final int mds = 12;

		_validseq++;
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			if ((btmode < MODE_VALID) && ((_validseq % (mds/2)) == 0))
				sendValid();
			if ((_validseq % (mds/6)) == 0) 
				BluetoothControl.onReadRemoteRssi();
		
			i = _validseq % mds;
		}
		try {
			if (_req != null) {
				// The last command text is forgotten once 600 ms have passed since sending, while
				// the request stays open.
				if (((_stimer - _stime) > 600) && !_lscmd.isEmpty()) {
					_lscmd = "";
				}
				// The five-second reply deadline is checked first and reports EC0174, or the
				// request's handler message. Otherwise, reaching three milliseconds before
				// _req._expire reports EC0177.
				if (_stimer > _thtime) {
					if (_req._hb != null)
						_req._hb.sendEmptyMessage(0);
					else
						UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					_req = null;
				} else if (_stimer > (_req._expire - 3) ){
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		} catch(Exception ex) {
			UtilsDialog.hideWaiting();
		}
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

		return 0;
	}
	
	public boolean chkRsp(String sf) {
		return true;
	}

}
