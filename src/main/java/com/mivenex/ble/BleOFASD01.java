/*
 * Drives a Bluetooth link to one device over an ASCII "*HQ...#" frame protocol. Connecting sends a
 * handshake, answers the device's challenge from the stored six-digit password, and moves the
 * static btmode to MODE_VALID on an OK reply. After that, sendCmd turns a request code into a
 * frame and keeps the request in _req until onRecvice, onMessage and parseMsg consume the matching
 * reply or runThread times it out. The received text is held in buf and mlen across calls, and the
 * mode, password and request state are also kept in fields.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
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
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFASD01 extends IBleCmd
{      
    /**
     * The one request awaiting a reply; it is set to null once a reply or a timeout has been
     * reported for it.
     */
    CmdRequest _req;
    /**
     * buf holds received text not yet consumed, and mlen is the length of the complete frame at
     * its head, or 0 while that length is still unknown.
     */
    String buf; int mlen = 0;
    String _lscmd = "";
    /**
     * Stays 1 while the password dialog is open, so repeated rejections don't stack dialogs; both
     * dialog buttons reset it to 0.
     */
    int _clrlock = 0;
    long _stime;
    private Timer _timer;
    private Lock _lock = new ReentrantLock();
    /**
     * Counts runThread ticks; its value modulo 6 and modulo 2 spaces out the handshake retries and
     * the polling.
     */
    private int _validseq = 0;
    final String gsFill = "00000000000000000000000000000000";
   
	public BleOFASD01() {
		mlen = 0;
		_validseq = 0;
		buf = "";
		_getlockunlock = false;
		_getrssi = false;
		_trssi = 0;
	}
	
	public static boolean btencode = true;
	static int gsSequence = 0;
	static int gsi = 0;
	
	static String enbtrand = "";
	static String enbtfirm = "";
	static String btrand = "";
	static String btfirm = "";
	static int btmode = 0;
	static String btrandkey = "";
	static String _paswd = "";
	static String _new_paswd = "";
	static String _cmd = "";
	static String _trcd = "";
	static int _crckey;
	static int _spaswd;
	
	/**
	 * Loads the current device's "bld_paswd" into _paswd; returns -1 and leaves _paswd unchanged
	 * when there is no current device.
	 */
	public static int getkey() {
		TreeNode d = UtilsField.curdev(); if(d == null) return -1;
		_paswd = d.get("bld_paswd");
		return 0;
	}
	
	/**
	 * Handshake states kept in the static btmode, ordered so that btmode < MODE_VALID means not
	 * yet authenticated.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
        	
	boolean _getlockunlock = false;
	boolean _getrssi = false;
	
    /**
     * Sends only when authenticated and connected; otherwise it signals req._hb with no data and
     * drops the request. A result of "-" or "1" from getCmd means the reply was already sent or
     * none is needed. An empty result is reported as unsupported, through the slot for "OF"
     * devices or through the handler for others.
     */
    public synchronized void sendCmd(CmdRequest req) {
    	checkThread();
    	if(btmode == MODE_VALID && BluetoothControl.isConnected()) {
    	    _req = req;
    	    String sndcmd = getCmd(req._trcd, req._keys);
    	    if(sndcmd.equals("1") || sndcmd.equals("-")) {
    	    	UtilsDialog.hideWaiting();
    	    	_req = null;
    	    	return ;
    	    }
    	    if(sndcmd.isEmpty()) {
    	    	TreeNode d = UtilsField.curdev();
    			if(d != null) {
    				if(d.get("dtype").startsWith("OF")) {
    					TreeNode head = new TreeNode();
    					UtilsField.setRetCode(head, "EC0179");
    		    		CmdHelper.sendMessage(req._slot, 0, head);
    		    		_req = null;
    				} else {
	        	    	if(req._hb != null) {
	    	    			TreeNode head = new TreeNode(); head.clear();
	        				UtilsField.setRetCode(head, "EC0175");
	        		    	Message msg = new Message(); msg.what = 0; msg.obj = head.toJson(); 
	        				req._hb.sendMessage(msg); req._hb.sendEmptyMessage(0);
	    				}
	    				_req = null;
    				}
    			}
    	    	return ;
    	    }
        	_stime = System.currentTimeMillis();
        	// Hard reply deadline of five seconds, enforced by runThread.
        	_thtime = _stime + 5 * 1000;
        	_lscmd = sndcmd;
        	BluetoothControl.sendCfgAscii(sndcmd);
    	} else {
	        if(req._hb != null) req._hb.sendEmptyMessage(0);
	    	_req = null; 
    	}
    }
    
    public String cmdValid(String paswd) {
    	return getCmd("FF", paswd, btencode);
    }
    
    public void sendValid() {
    	if(btmode < MODE_VALID && BluetoothControl.isConnected()) {
    		String cmd = "*HQ,S2,hand#";
    		BluetoothControl.sendCfgAscii(cmd);
    	}
    }
    
    String cmdSetPaswd(String paswd) {
    	return getCmd("07", paswd, btencode);
    }
    
    void sendSetPaswd() {
    	BluetoothControl.sendCfgAscii(cmdValid("654321"));
    	SystemClock.sleep(300);
		BluetoothControl.sendCfgAscii(cmdSetPaswd(_paswd));
    }
    
	/**
	 * On disconnect the mode drops to MODE_UNKNOWN and the timer is cancelled. On connect the
	 * password is reloaded before the handshake so the challenge reply in onMessage can use it.
	 */
	public void setConnect(boolean conn) {
		if(!conn) {
			btmode = MODE_UNKNOWN; UtilsField.updateBtSt(); clear();
		} else {
			btmode = MODE_GET_RAND; getkey();
			checkThread(); sendValid(); UtilsField.updateBtSt();
		}
	}
	
	/**
	 * Hex-decodes the chunk and appends it to buf, then splits out whole frames. Bytes are dropped
	 * one at a time until buf starts with "*HQ", and a frame runs up to and including the first
	 * '#'. An "*HQ,RS" frame with no '#' yet is taken as 18 characters once that many have
	 * arrived. The method returns early whenever a frame is still incomplete, so the rest is kept
	 * for the next call.
	 */
	public synchronized boolean onRecvice(String cmd) {
		buf += Hex.hexStringToString(cmd);
		boolean handled = false;
		Log.i("lzhbt recv", Hex.hexStringToString(cmd));
		while(buf.length() > 3) {
			if(buf.startsWith("*HQ")) {
				int ki = buf.indexOf("#");
				if(ki > 0) {
					mlen = ki + 1;
				} else {
					if(buf.startsWith("*HQ,RS")) {
						// RS frames have a fixed length; wait for the rest
						if(buf.length() >= 18)
							mlen = 18;
						else
							return handled;
					} else
						return true; 
				}
			} else
				buf = buf.substring(1);
			// Each complete frame goes to onMessage, which removes it from buf through
			// getResponse, so the loop then looks at what follows.
			if(mlen > 0) {
				if(buf.length() >= mlen) {
					onMessage(); handled = true; continue;
				} else
					return handled;
			}
		}
		return handled;
	}
	
	public String getCmd(String cmd, String paswd, boolean encode) {
		return "";
	}
		
	public String cmdLock(String paswd) {
		return getCmd("3", "5", btencode);
	}
	
	public String cmdUnLock(String paswd) {
		return getCmd("3", "4", btencode);
	}
	
	public boolean isValid() { return btmode == MODE_VALID; }
	
	public boolean isConnect() { return btmode != MODE_UNKNOWN; }
	
	public String getValid() {
		return cmdUnLock("4");
	}
	
	/**
	 * Maps a request code to its ASCII frame; an unknown code gives "". Any non-empty frame is
	 * registered with ActionBleSync.addCtrl before it is returned.
	 */
	public String getCmd(String cmd, TreeNode ctx) {
		String sndcmd = ""; TreeNode d = UtilsField.curdev();
		if(cmd.equals("303130")) {
			sndcmd = "*HQ,S2,15,tr#";
		} else if(cmd.equals("303101")) {
			sndcmd = "*HQ,S2,15,xc#";
		} else if(cmd.equals("303125")) {
			sndcmd = "*HQ,S2,15,xh#";
		} else if(cmd.equals("303120")) {
			sndcmd = "*HQ,S2,15,qd#";
		} else if(cmd.equals("303103")) {
			sndcmd = "*HQ,S2,15,xx#";
		} else if(cmd.equals("303110")) {
			sndcmd = "*HQ,S2,15,gs#";
		} else if(cmd.equals("303115")) {
			sndcmd = "*HQ,S2,15,ks#";
		} else if(cmd.equals("303111")) {
			sndcmd = "*HQ,S2,15,gl#";
		} else if(cmd.equals("303116")) {
			sndcmd = "*HQ,S2,15,kl#";
		} else if(cmd.equals("303102")) {
			sndcmd = "*HQ,S2,15,xl#";
		} else if(cmd.equals("303131")) {
			sndcmd = "*HQ,S2,15,tl#";
		} else if(cmd.equals("303330")) {
			// A password change needs ctx "paswd" to equal the stored password and "new_pwd" to be
			// exactly six characters. Otherwise the error code is sent on the request's slot and
			// "-" is returned, which makes sendCmd stop.
			String paswd = ctx.get("paswd");
			if(!_paswd.equals(paswd)) {
				TreeNode head = new TreeNode(); UtilsField.setRetCode(head, "EC0140"); CmdHelper.sendMessage(_req._slot, 0, head);
				return "-";
			} else if((_new_paswd = ctx.get("new_pwd")).length() != 6) {
				TreeNode head = new TreeNode(); UtilsField.setRetCode(head, "EC0141"); CmdHelper.sendMessage(_req._slot, 0, head);
				return "-";
			} else
				sndcmd = String.format("*HQM%s%s#", _paswd, _new_paswd);
		} else if(cmd.equals("303457")) {
			_req = null; UtilsDialog.hideWaiting(); sndcmd = "*HQ,SA,15,aa#";
		} else if(cmd.equals("303463")) {
			sndcmd = "*HQ,RS,15,cx#";
		} else if(cmd.equals("303461")) {
			// When operator is "1" and ctx has no rssi_unlock, the device's saved value is used.
			// Then, for example, btpke 1, rssi_unlock -70 and rssi_lock -80 give
			// "*HQ,SB,P1,-70,S-80#". Any other operator only queries the settings.
			if(ctx.get("operator").equals("1")) {
				if(ctx.get("rssi_unlock").isEmpty())
					ctx.set("rssi_unlock", d.get("rssi_unlock"));
				sndcmd = String.format(Locale.US, "*HQ,SB,P%d,%d,S%d#",
						ctx.getInt("btpke"), ctx.getInt("rssi_unlock"), ctx.getInt("rssi_lock"));
			} else {
				sndcmd = "*HQ,RS,15,cx#";
			}
		}
		
		if(!sndcmd.isEmpty()) {
			ActionBleSync.addCtrl(_req);
		}
		return sndcmd;
	}
	
	/**
	 * Enabling starts runThread polling with the RS query and sends one query at once. Disabling
	 * only clears the listener.
	 */
	public void getRssiSettingValue(boolean enable, BleRssiListener listener) {
		_getrssi = enable;
		if(enable) {
			_trssi = 0;
			_getlockunlock = true;
			_rssiListener = listener;
			BluetoothControl.sendCfgAscii("*HQ,RS,15,cx#");
		} else
			_rssiListener = null;
	}
	
	public int bleLock() {
		return 0;
	}
	
	public int bleUnLock() {
		return 0;
	}
	
	public int bleShake() {
		return 0;
	}
	
	long _thtime;
	
	/**
	 * The status is decided by the characters at index 0 and 5 of the V1 payload. Two codes leave
	 * the lock unlocked or set engine and acc, and any other code sets lockst "1" with carst 2.
	 * The result is built on a copy of the device's "lloc" node and sent through SendTcpStatus.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode d = UtilsField.curdev(); TreeNode crst = new TreeNode();
		Hex.hex2char(msg.msg);
		if(d != null && msg.msg.length() >= 8) {
			crst.copy(d.node("lloc"));
			String ststr = msg.msg.substring(0, 1) + msg.msg.substring(5, 6);
			int carst = 1;
			crst.set("eng", "0"); crst.set("acc", "0");
			if(ststr.equals("9D")) {
				crst.set("lockst", "0");
			} else if(ststr.equals("D7")) {
				carst = 5; crst.set("eng", "1"); crst.set("acc", "1");
			} else if(ststr.equals("BB")) {
				carst = 3; crst.set("eng", "1"); crst.set("acc", "1");
			} else {
				crst.set("lockst", "1"); carst = 2;
			}
			crst.set("carst", "" + carst);
			crst.set("tid", UtilsField.tid());
			SendTcpStatus.onStatusBt(crst);
		}
	}
	
	public void sendGetPaswd() {
		// Builds the dialog on the UI thread because it may be called from the Bluetooth receive
		// path.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
        	@Override
            public void run() {
        		final EditText inputServer = new EditText(MainActivity._mainAct);
        		inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity._mainAct);
        		builder.setTitle(Lang.get("lang.ble.conn.setmsg")).setIcon(android.R.drawable.ic_dialog_info)
        			.setView(inputServer)
        			.setNegativeButton(Lang.get("lang.common.keys.cancel"), new DialogInterface.OnClickListener() {
        			@Override
					public void onClick(DialogInterface dialog, int which) {
        				// Cancel forgets the paired MAC, saves the devices and disconnects, so the
        				// link is not retried with a wrong password.
        				TreeNode d = UtilsField.curdev();
        				if(d != null) {
	        				d.set("ble_mac", "");
	        				UtilsField.saveDevs(); BluetoothControl.disconnect();
	        				BLESend.setConnect(false);
        				}
        				_clrlock = 0;
        			}
        		});
        		builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
        			@Override
					public void onClick(DialogInterface dialog, int which) {
        				String pwd = inputServer.getText().toString();
        				// A password that isn't six characters is rejected with an alert and not
        				// stored, so the next challenge or ERR reply opens the dialog again.
        				if(pwd.length() != 6) {
        					UtilsDialog.showAlert("lang.ble.alert.paswd_les6", null);
        				} else {
        					UtilsField.curdev().set("bld_paswd", pwd);
        					_paswd = pwd;
        				}
        				_clrlock = 0;
        			}
        		});
                builder.show();
        }});
	}
	
	/**
	 * Reads the pending request once into req before dispatching. RR and RP frames drive the
	 * handshake. S2, SB and RS frames finish the pending request, and V1 frames carry status.
	 */
	public void onMessage() {
		BtMsg msg = new BtMsg(); TreeNode head = new TreeNode();
		TreeNode d = UtilsField.curdev();
		final CmdRequest req = _req;
		if(getResponse(msg) && msg.trcd != null && msg.type != null) {
			if(msg.trcd.equals("RR")) {
				if(btmode != MODE_VALID) {
					getkey();
	    			// Each challenge character is read as a base-36 digit and added to twice the
	    			// matching digit from the reversed password, giving two decimal digits. For
	    			// example, with challenge "A1...." and password "123456", 'A' gives 10 + 6*2 =
	    			// 22 and '1' gives 1 + 5*2 = 11, so the reply starts "*HQR2211".
	    			if(msg.msg.length() == 6 && _paswd.length() == 6) {
	    				// answer the device challenge with digits derived from the stored password
	    				String sndcmd = "*HQR";
	    				for(int i = 0; i < 6; i++) {
	    					int v = msg.msg.charAt(i);
	    					int p = _paswd.charAt(5 - i) - '0';
	    					if(v >= 'A')
	    						v -= 'A' - 10;
	    					else
	    						v -= '0';
	    					sndcmd += String.format(Locale.US, "%02d", (v + p * 2) & 0xff);
	    				}
	    				sndcmd += "#";
	    				BluetoothControl.sendCfgAscii(sndcmd);
	    			} else if(_clrlock == 0) {
	    				_clrlock = 1;
	    				sendGetPaswd();
	    			}
				}
				return ;
			} else if(msg.trcd.equals("RP")) {
				// OK completes authentication; ERR means the password was rejected, so the user is
				// asked for a new one.
				if(msg.msg.equalsIgnoreCase("OK")) {
					btmode = MODE_VALID;
					UtilsField.setBtOnline(UtilsField.tid(), true);
				} else if(msg.msg.equalsIgnoreCase("ERR")) {
					if(_clrlock == 0) {
						_clrlock = 1;
						sendGetPaswd();
					}
				}
				return ;
			} else {
				if(msg.type.equals("S2")) {
					if(req != null) {
						try {
							UtilsField.setRetCode(head, "000000");
		    				MediaUtil.onCommand(req._trcd);
		    				ActionBleSync.addResponse(req._trcd);													
		    				CmdHelper.sendMessage(req._slot, 0, head); _req = null;
						} catch(NullPointerException e) {}
		    			UtilsDialog.hideWaiting();
			    	}
				} else if(msg.type.equals("SB")) {
					if(req != null && req._trcd.equals("303461")) {
	    				head.set("req_rsp", "1"); UtilsField.setRetCode(head, "000000"); CmdHelper.sendMessage(req._slot, 0, head);
	    				ActionBleSync.addResponse(req._trcd, msg.msg);
	    				_req = null;
					}
				} else if(msg.type.equals("RS")) {
					// The payload has the form "rssi,Pk,unlock,Slock", so "-60,P1,-70,S-80" gives
					// host RSSI -60, btpke "1", unlock -70 and lock -80. The first character of
					// the second and fourth fields is skipped. Malformed numbers are ignored, and
					// then no fields are set in head or on the device.
					String[] r = msg.msg.split(",");
					if(r.length >= 4) {
						try {
							UtilsApp.gsIbeacon().setHostRssi(Integer.parseInt(r[0]));
							_req = null;
							head.set("body.btpke", r[1].substring(1).equals("0") ? "0" : "1");
				    		head.set("body.rssi_unlock", "" + Integer.parseInt(r[2]));
				    		head.set("body.rssi_lock", "" + Integer.parseInt(r[3].substring(1)));							
							if(d != null) {
				    			d.set("btpke", r[1].substring(1).equals("0") ? "0" : "1");
								d.set("rssi", Integer.parseInt(r[0]));
								d.set("rssi_unlock", Integer.parseInt(r[2]));
								d.set("rssi_lock", Integer.parseInt(r[3].substring(1)));
							}
						} catch(Exception e) {
						}
					}
					if(req != null) {
						if(req._trcd.equals("303461")) {
		    				head.set("req_rsp", "1"); UtilsField.setRetCode(head, "000000"); CmdHelper.sendMessage(req._slot, 0, head);
		    				ActionBleSync.addResponse(req._trcd, msg.msg);
		    				_req = null;
						} else if(req._trcd.equals("303463")) {
			    			UtilsDialog.hideWaiting();
			    			_req = null; 
						}
					}
				} else if(msg.type.equals("V1")) {
					parserStatus(msg);
				}
				return ;
			}
		}
	}
	
	/**
	 * Cuts exactly mlen characters off buf and resets mlen, so onRecvice must set it again for the
	 * next frame.
	 */
	public boolean getResponse(BtMsg msg) {
		if(buf.length() >= mlen) {
			String sub = buf.substring(0, mlen);
			buf = buf.substring(mlen); mlen = 0;
			return parseMsg(sub, msg);
		}
		return false;
	}
	
	/**
	 * The trailing '#' is stripped first. "*HQR," is tested before "*HQR" because the shorter
	 * prefix also matches OK and ERR replies. For "*HQ,S2,15,tr" the type is "S2" and the payload
	 * is the fourth field "tr". For RS the payload is everything after the seven-character
	 * "*HQ,RS," prefix.
	 */
	public boolean parseMsg(String cmd, BtMsg msg) {
		if(cmd.length() < 6) return false;
		if(cmd.endsWith("#"))
			cmd = cmd.substring(0, cmd.length() - 1);
		if(chkRsp(cmd)) {
			if(cmd.startsWith("*HQR,")) {
				msg.type = "RP"; msg.trcd = "RP"; msg.msg = cmd.substring(5);
			} else if(cmd.startsWith("*HQR")) {
				msg.trcd = "RR"; msg.msg = cmd.substring(4);
				msg.type = msg.trcd;
			} else if(cmd.startsWith("*HQ,S2")) {
				String[] s = cmd.split(",");
				msg.msg = s[3]; msg.trcd = msg.type = s[1];
			} else if(cmd.startsWith("*HQ,V1")) {
				String[] s = cmd.split(",");
				msg.msg = s[2]; msg.trcd = msg.type = s[1];
			} else if(cmd.startsWith("*HQ,RS")) {
				String[] s = cmd.split(",");
				msg.msg = cmd.substring(7); msg.trcd = msg.type = s[1];
			} else if(cmd.startsWith("*HQ,SB")) {
				String[] s = cmd.split(",");
				msg.msg = s[2]; msg.trcd = msg.type = s[1];
			} else {
				Log.e("lzhADS01", "invalid response:" + cmd); return false;
			}
		} else
			return true;
		return true;
	}
	
    /**
     * Guarded by _lock so the timer is cancelled and cleared in one step.
     */
    public void clear() {
    	_lock.lock();
		if(_timer != null) {
			_timer.cancel();
			_timer = null;
		}
    	_lock.unlock();    	
    }
    
	private long _stimer;
	public boolean chkRsp(String cmd) { return true; }
	public synchronized void checkThread() { runThread(); }
	long _trssi = 0;
	
    /**
     * Each tick resends the handshake every sixth call while unauthenticated and reads RSSI every
     * second call. When RSSI polling is enabled, it also sends the RS query every second call, but
     * only while no request is pending.
     */
    public void runThread() {
    	_validseq++;
    	_stimer = System.currentTimeMillis();
		if(BluetoothControl.isConnected()) {
    		if(btmode < MODE_VALID && _validseq % 6 == 0)
    			sendValid();
			if(_validseq % 2 == 0)
    			BluetoothControl.onReadRemoteRssi();
			if(_getlockunlock && _validseq % 2 == 0 && _req == null) {
				BluetoothControl.sendCfgAscii("*HQ,RS,15,cx#");
			}
		}
    	try {
			if(_req != null) {
	    		if(_stimer - _stime > 600) {
	    			if(!_lscmd.isEmpty()) {
	    				_lscmd = "";
	    			}
	    		}
    			// The five-second deadline set in sendCmd is checked first and reported as EC0174,
    			// or through the handler if there is one. A request that passes its own _expire
    			// bound is reported as EC0177.
    			if(_stimer > _thtime) {
    		    	if(_req._hb != null) _req._hb.sendEmptyMessage(0);
	    	    	else UtilsMsg.response(_req._slot, _req._mode, "EC0174");
    				_req = null; 
    				return ;
    			}
    			if(_stimer > _req._expire - 3) {
	    			UtilsDialog.hideWaiting();
	    	    	UtilsMsg.response(_req._slot, _req._mode, "EC0177");
	    	    	_req = null;
    			}
    		}    		
    	} catch(Exception e) {
    		UtilsDialog.hideWaiting();
    	}
    }
        
    public void initFrimUpdate(OnBleMsg msg, int i) { }
    public void sendFirm(String fwver)        { }
    public void sendFirmCheck(String fwver)   { }
    public void sendFirmInfo(String fwver)    { }
    public void sendFirmUpdate(String fwver)  { }
}
