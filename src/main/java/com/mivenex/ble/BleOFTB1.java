/*
 * Turns app transaction codes into framed Bluetooth configuration commands, and turns the device's
 * framed replies back into fields on the current device. sendCmd builds a frame through getCmd,
 * writes it through BluetoothControl and keeps the request in _req. onRecvice buffers incoming hex
 * text, cuts it into frames and passes each to onMessage, which parses it through getResponse and
 * parseMsg, stores any decoded value and completes _req. runThread runs before every send and
 * fails a pending request once its deadline has passed. The mode btmode is static, so every
 * instance shares it.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFTB1 extends IBleCmd {
	public static boolean btencode = true;
	static String _bt_mod_name = "";
	
	String _uuid;
    String buf;
    static int gsSequence = 0;
    static int gsi = 0;
	final String gsFill = "00000000000000000000000000000000";
	int _init;
	int mlen = 0;

    @Override
    public void sendCmd(CmdRequest r) {
    	// Runs the timeout check first, so a request still pending from an earlier send can be
    	// failed before _req is replaced.
    	checkThread();
    	if (!BluetoothControl.isConnected()) {
			// Without a link the caller is answered with EC0175 at once: through its own handler
			// as JSON when _hb is set, otherwise through UtilsMsg.
			if (r._hb != null) {
				TreeNode d = new TreeNode();
				d.clear();
				UtilsField.setRetCode(d, "EC0175");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = d.toJson();
				r._hb.sendMessage(msg);
			} else
				UtilsMsg.response(r._slot, r._mode, "EC0175");
			_req = null;
			return;
		}
    	_cmdlock.lock();
    	_stime = System.currentTimeMillis();
    	// runThread compares the clock against this 5000 ms reply deadline.
    	_thtime = _stime + 5000;
    	_req = r;
		r._seq = "";
    	String cmd;
    	try {
    		cmd = getCmd(r._trcd, r._keys);
    	} catch (RuntimeException e) {
    		_cmdlock.unlock();
    		throw e;
    	}
    	// An empty frame comes from a code getCmd does not build, or from "303130"; the caller
    	// gets EC0179 and nothing is written.
    	if (cmd.isEmpty()) {
    		TreeNode d = new TreeNode();
			UtilsField.setRetCode(d, "EC0179");
    		CmdHelper.sendMessage(r._slot, 0, d);
    		_req = null;
    		_cmdlock.unlock();
    		return;
    	}
    	if (!cmd.equals("-")) {
    		BluetoothControl.sendCfg(cmd);
		}
    	_cmdlock.unlock();
    }
    
    @Override
	public String getCmd(String trcd, TreeNode d) {
		UtilsField.curdev();
		if (trcd.equals("303130")) {
			return "";
		}
		if (trcd.equals("303335")) {
			String v = d.get("303335");
			_bt_mod_name = v.length() > 13 ? v.substring(0, 13) : v;
			// The stored name is not placed in the frame: a type 0F request with no data is sent,
			// and onMessage stores the reply as blename.
			return getCmd("0F", "", btencode);
		}
		if (trcd.equals("303341")) {
			return getCmd("01", d.get("303341"), btencode);
		}
		if (trcd.equals("303342")) {
			return getCmd("02", d.get("303342"), btencode);
		}
		if (trcd.equals("303343")) {
			return getCmd("03", d.get("303343"), btencode);
		}
		if (trcd.equals("303344")) {
			return getCmd("04", d.get("303344"), btencode);
		}
		if (trcd.equals("303345")) {
			return getCmd("05", d.get("303345"), btencode);
		}
		if (trcd.equals("303349")) {
			return getCmd("F1", "", btencode);
		}
		if (trcd.equals("30334A")) {
			return getCmd("F2", "", btencode);
		}
		if (trcd.equals("303463")) {
			return getCmd("02", "FFFF", false);
		}
		if (trcd.equals("303461")) {
			// With operator "1", six integer settings are packed as two hex digits each, so
			// 1,2,3,4,5,6 give "010203040506". getCmd then sends the characters of that text,
			// making the length byte 0C. Any other operator sends type 10 with "00".
			if (d.get("operator").equals("1")) {
				String v1 = String.format("%02X%02X%02X%02X%02X%02X", 
	    			    		d.getInt("btpke"), d.getInt("btpkerate"),
	    			    		d.getInt("rssi_unlock"), d.getInt("rssi_lock"), 
	    			    		d.getInt("key_303130"), d.getInt("key_powdey"));
				return getCmd("11", v1, false);
			}
			return getCmd("10", "00", false);
		}
		return "";
	}
    
    /**
     * The length field is the byte count of value, printed as two hex digits, so it fits only
     * for 0 to 255 bytes. For example, type "0F" with an empty value gives "2A0F0023".
     */
    public String getCmd(String type, String value, boolean encode) {
    	// getBytes uses the platform default charset, so the length counts encoded bytes, not
    	// characters.
    	byte[] data = value.getBytes();
    	return String.format(Locale.getDefault(), "2A%s%02X%s23",
    		type, data.length, Hex.bytesToHexString(data));
    }
	    
    @Override
    public void setConnect(boolean ok) {
    	if (!ok) {
    		btmode = MODE_UNKNOWN;
    		clear();
			UtilsField.updateBtSt();
		} else {
			btmode = MODE_VALID;
			_validseq = 0;
			UtilsField.updateBtSt();
		}
	}
    
    @Override
	public boolean onRecvice(String msg) {
    	// A frame is hex text: 2A, a type byte, a length byte, that many data bytes, then 23. Its
    	// size in characters is therefore length*2+8.
    	buf += msg;
		while (buf.length() >= 6) {
			if (mlen > 0 && buf.substring(0, 2).equals("2A")) {
				if (buf.length() < mlen) {
					break;
				}
			} else {
				// Drops one byte (two hex characters) at a time until the buffer starts with 2A.
				while (buf.length() >= 6 && !buf.substring(0, 2).equals("2A")) {
					buf = buf.substring(2);
				}
				if (buf.length() >= 6) {
					// For "2A0F0023" the length is 00, so mlen is 8; a length of 05 gives 18.
					mlen = Integer.parseInt(buf.substring(4, 6), 16) * 2 + 8;
					if (mlen > 100) { // 为了判断数据区是否对齐，判断长度是否过长
						// A length over 46 bytes is taken as a false start: the 2A is dropped and
						// the search for a header resumes.
						mlen = 0;
						buf = buf.substring(2);
					}
				}
			}
			if (mlen <= 0) continue;
			if (buf.length() >= mlen) {
				onMessage();
			} else if (buf.length() < mlen - 6) {
				break;
			} else if (buf.substring(mlen - 8, mlen - 6).equals("23")) {
				mlen -= 6;
				onMessage();
			} else {
				break;
			}
		}
    	return false;
	}

    @Override
	public boolean getResponse(BtMsg info) {
		boolean result = false;
		if (buf.length() >= mlen) {
			String value = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			result = parseMsg(value, info);
		}
		return result;
	}
    
	public boolean parseMsg(String pack, BtMsg info) {

        if (pack.length() < 6)
        	return false;
        if (chkRsp(pack)) {
	        try {
	    		info.pack = pack;
	    		info.type = pack.substring(2, 4);
	    		info.trsq = pack.substring(2, 4);
	    		// trcd is set last, so if a substring fails, trcd stays null. onMessage then
	    		// ignores the frame, even though true is returned.
	    		info.msg = pack.substring(6, pack.length() - 2);
	    		info.trcd = info.type;
			}  catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
	        return true;
        }
        return false;
	}

    CmdRequest _req;
    long _stime;
    long _thtime;
    
	public void onMessage() {
    	BtMsg info = new BtMsg();
    	TreeNode head = new TreeNode();
    	CmdRequest r = _req;
		TreeNode curdev = UtilsField.curdev();
		if (getResponse(info)) {
			if (info.trcd != null) {
				if (info.type != null) {
					if (info.type.equals("0F")) {
						if (curdev != null) {
							curdev.set("blename", Hex.hexStringToString(info.msg)); 
							ControllerHelper.sendUpdate(0, null);
						}
					} else if (info.type.equals("01")) {
						if (curdev != null) {
							curdev.set("server", Hex.hexStringToString(info.msg)); 
							ControllerHelper.sendUpdate(0, null);
						}
					} else if (info.type.equals("02")) {
						if (curdev != null) {
							curdev.set("port", Hex.hexStringToString(info.msg)); 
							ControllerHelper.sendUpdate(0, null);
						}
					} else if (info.type.equals("03")) {
						if (curdev != null) {
							curdev.set("apn", Hex.hexStringToString(info.msg)); 
							ControllerHelper.sendUpdate(0, null);
						}
					} else if (info.type.equals("04")) {
						if (curdev != null) {
							curdev.set("apn_usr", Hex.hexStringToString(info.msg)); 
							ControllerHelper.sendUpdate(0, null);
						}
					} else if (info.type.equals("05")) {
						if (curdev != null) {
							curdev.set("apn_paswd", Hex.hexStringToString(info.msg)); 
							ControllerHelper.sendUpdate(0, null);
						}
					}
					// Every parsed frame completes the pending request with 000000 and clears
					// _req, whatever its type. Frames that arrive with no request pending only
					// update device fields.
					if (r != null) {
						if (r._hbs != null) {
							r._hbs.sendEmptyMessage(0);
						}
						r._bleparm = "suc";
						UtilsField.setRetCode(head, "000000");
						CmdHelper.sendMessage(r._slot, 0, head);
						_req = null;
						UtilsDialog.hideWaiting();
					}
				}
			}
		}
	}

    @Override
    public void sendFirmInfo(String data) {
    }
    
    @Override
    public void sendFirm(String data) {
    }
    
    @Override
    public void sendFirmUpdate(String data) {
    }
    
    @Override
    public void initFrimUpdate(OnBleMsg bleMsg, int id) {
    }
    
    @Override
    public void sendFirmCheck(String data) {
    }
    
    @Override
	public boolean isValid() {
    	return btmode == MODE_VALID;
    }

    @Override
    public synchronized void sendValid() {
    }
    
    @Override
	public synchronized void clear() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}
    
    final static int MODE_UNKNOWN = 0;
    final static int MODE_GET_RAND = 1;
    final static int MODE_SET_RAND = 2;
    final static int MODE_VALID = 3;
    String _paswd = "";
    
    static int btmode = MODE_UNKNOWN;
    static String btrand = "";
    public boolean isConnect() {
    	return btmode != MODE_UNKNOWN;
    }
    
    @Override
    public String getValid() {
		return cmdValid();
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
    /* ---------------------------------
	 * 验证
	 //--------------------------------- */
    public String cmdValid() {
		return getCmd("33", _paswd, btencode);
	}
    
    public String cmdTimer() {
		return getCmd("34", "", btencode);
	}
    
	public boolean chkRsp(String pack) {
		return true;
	}
	
	
	private Timer _timer;
	int _clrlock;
	int _recheck;
	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();
	char _spaswd;
	String _setpaswd;
	List<String> _cmds = new ArrayList<String>();
	Map<String, String> _cmdrsp = new TreeMap<String, String>();
	private int _validseq = 0;
	private long _stimer;

	@Override
	public void checkThread() {
		runThread();
	}
	
	private void runThread() {
		_validseq++;
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			// While the mode is not yet valid or btrand is not 32 characters, every fourth call
			// moves an unknown mode to MODE_GET_RAND and calls sendValid, which here sends
			// nothing.
			if (btmode < MODE_VALID || btrand.length() != 32) {
				if (_validseq % 4 == 0) {
					if (btmode == MODE_UNKNOWN) {
						btmode = MODE_GET_RAND;
						UtilsField.updateBtSt();
					}
					sendValid();
				}
			}
			BluetoothControl.onReadRemoteRssi();
		}
		try {
			// A timeout is noticed only when this runs. A request fails with EC0177 once it is
			// past the deadline set in sendCmd, or past its own _expire less 5.
			if (_req != null) {
				if (_stimer > _thtime) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				} else if (_stimer > _req._expire - 5) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}
	}

}
