/*
 * Implements one BLE device protocol as an IBleCmd. sendCmd turns an app command code into a hex
 * frame (FF 55, length, payload, sequence, checksum, 00), sends it and keeps the request in _req.
 * Incoming hex text goes to onRecvice, which resyncs on the FF 55 header and waits for the
 * declared length; onMessage then cuts and parses the frame into a BtMsg. parserStatus writes
 * lock, door and setting fields for the current device, and a reply whose type equals the
 * request's _blecmd completes that request with return code 000000. setConnect and sendValid set
 * the shared static btmode, which gates sending.
 */
package com.mivenex.ble;

import android.view.Gravity;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleZX01 extends IBleCmd {
	int			_init;
	String		_uuid;
	String		_paswd;
	String		_setpaswd;
	char		_spaswd;
	/**
	 * The single request awaiting a reply: sendCmd sets it, onMessage clears it when a reply of
	 * the expected type arrives, and the frame builders write its _blecmd and _seq.
	 */
	CmdRequest	_req;
	/**
	 * _stime is the send time in milliseconds and _thtime is five seconds after it; sendCmd sets
	 * both on each send.
	 */
	long _stime, _thtime;
	private long _stimer;
	private Timer		_timer;

	/**
	 * Static, so every instance shares one connection mode; sendCmd transmits only while it equals
	 * MODE_VALID.
	 */
	static int			btmode	= BleZX01.MODE_UNKNOWN;
	static String		btfirm	= "";
	static String		btrand	= "";
	static String		btrandkey	= "";
	static String		enbtfirm	= "";
	static String		enbtrand	= "";
	static public boolean btencode = true;

	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();

	/**
	 * Builds _paswd from the configured mode: 01 prefixes the BLE password, 02 prefixes the first
	 * 28 characters of the BT key, and 03 prefixes the first 14 characters of the BLE password
	 * followed by the client MAC. Mode 02 needs a key of at least 28 characters and mode 03 a
	 * password of at least 14, or substring throws. With no matching mode or an empty source,
	 * _paswd keeps its old value. The result is always 0.
	 */
	int getkey() {
		int result = 0;

		String k = UtilsField.btkey();
		_uuid = UtilsUUID.getClientBtMac();
	
		String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
		if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "01" + UtilsBt.getBlePaswd();
		}else if (mode.equals("02") && !k.isEmpty()) {
			_paswd = "02" + k.substring(0, 28);
		}else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
		}

		return result;
	}

	public void sendCmd(CmdRequest req) {
		checkThread();
		if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
			_cmdlock.lock();
			// _req must be set and its _seq emptied before the frame is built, because the
			// builders write the expected reply type into _req and stamp the new sequence number
			// only when _seq is empty.
			_req = req;
			_req._seq = "";
			String cmd = getCmd(req._trcd, req._keys);
			_stime = System.currentTimeMillis();
			_thtime = _stime + 5000L;
			// An empty frame means the command code had no mapping, so the caller's slot gets
			// EC0179 and nothing is sent.
			if (cmd.isEmpty()) {
				TreeNode ret = new TreeNode();
				UtilsField.setRetCode(ret, "EC0179");
				CmdHelper.sendMessage(req._slot, 0, ret);
			}else {
				BluetoothControl.sendCfg(cmd);
			}
			_cmdlock.unlock();
		}else {
			// When the link is not valid, the request's _hb handler gets message 0 and no request
			// stays pending.
			if (req._hb != null)
				req._hb.sendEmptyMessage(0);
			_req = null;
		}
	}
	
	public void sendFirmInfo(String firmware) {
	}
	public void sendFirmCheck(String firmware) {
	}
	public void sendFirmUpdate(String firmware) {
	}

	public void sendFirm(String firmware) {
	}
	
	public void initFrimUpdate(OnBleMsg hb, int slot) {
		
	}
	
	public void sendValid() {
		btmode = MODE_VALID;
		checkThread();
	}

	/**
	 * A disconnect resets btmode to MODE_UNKNOWN, cancels the timer through clear and publishes
	 * btol=0. A connect sets MODE_VALID and btol=1. Both cases then call sendUpdate(0, null) so
	 * listeners see the change.
	 */
	public void setConnect(boolean connect) {
		if (!connect) {
			btmode = MODE_UNKNOWN;
			clear();
			UtilsApp.gsSwap().set("btol", "0");
			UtilsField.sendUpdate(0, null);
		}else {
			btmode = MODE_VALID;
			UtilsApp.gsSwap().set("btol", "1");
			UtilsField.sendUpdate(0, null);
		};
	}

	/**
	 * buf holds received hex text not yet consumed, two characters per byte. mlen is the length in
	 * characters of the frame at its head, or 0 while that length is unknown.
	 */
	String buf;
	int mlen = 0;
	int	_clrlock;
	private Lock _lock	  = new ReentrantLock();

	public boolean onRecvice(String msg) {
		if (mlen > 0 && buf.substring(0, 2).equals("FF") && buf.substring(2, 4).equals("55")) {
			buf += msg;
		}else {
			buf += msg;
			// Drops one byte (two hex characters) at a time until buf starts with FF55, and stops
			// below 6 characters so a partial header is kept.
			while (buf.length() >= 6 && (!buf.substring(0, 2).equals("FF") || !buf.substring(2, 4).equals("55"))) {
				buf = buf.substring(2);
			}
			if (buf.length() >= 6) {
				// The frame length in characters is the length byte times two plus 8 for FF, 55,
				// the length byte and the trailing 00; a length of 07 gives 7*2+8 = 22.
				mlen = Integer.parseInt(buf.substring(4, 6), 16) * 2 + 8;
			}
		}
		// Each call handles one frame at most; extra characters stay in buf with mlen reset to 0
		// and are framed on the next call.
		if (mlen > 0 && buf.length() >= mlen) {
			onMessage();
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Lock, ignition and door state go into a copy of the device's lloc node, which is pushed with
	 * onStatusBt; setting replies are written straight onto the device node. Nothing happens
	 * without a current device or with a payload under 4 hex characters.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode		cur = UtilsField.curdev();
		TreeNode		node = new TreeNode();
		

		Hex.hex2char(msg.msg);
		if (cur != null && msg.msg.length() >= 4) {
			node.copy(cur.node("lloc"));
			try {
				if (msg.trcd.equals("00") || msg.trcd.equals("0A")) {
					String m = msg.msg.substring(0, 2);
					String lh = msg.msg.substring(2, 4);
					// The first byte is a state code. 01 and 0A turn acc and eng on, 02 turns on
					// acc only, 06, 07 and 0A set lockst, and 03, 04 and 09 clear all three. 05
					// and unlisted codes keep the values copied from lloc.
					if (m.equals("01")) {
						node.set("lockst", "0");
						node.set("acc",    "1");
						node.set("eng",    "1");
					}else if (m.equals("02")) {
						node.set("lockst", "0");
						node.set("acc",    "1");
						node.set("eng",    "0");
					}else if (m.equals("03")) {
						node.set("lockst", "0");
						node.set("acc",    "0");
						node.set("eng",    "0");
					}else if (m.equals("04")) {
						node.set("lockst", "0");
						node.set("acc",    "0");
						node.set("eng",    "0");
					}else if (m.equals("05")) {
					}else if (m.equals("06")) {
						node.set("lockst", "1");
						node.set("acc",    "0");
						node.set("eng",    "0");
					}else if (m.equals("07")) {
						node.set("lockst", "1");
						node.set("acc",    "0");
						node.set("eng",    "0");
					}else if (m.equals("09")) {
						node.set("lockst", "0");
						node.set("acc",    "0");
						node.set("eng",    "0");
					}else if (m.equals("0A")) {
						node.set("lockst", "1");
						node.set("acc",    "1");
						node.set("eng",    "1");
					}
					// The second byte sets dorst and all four doors together: 01 makes them all 1,
					// and any other value makes them all 0.
					if (lh.equals("01")) {
						node.set("dorst", "1");
						node.set("dor_lf", "1");
						node.set("dor_lb", "1");
						node.set("dor_rf", "1");
						node.set("dor_rb", "1");
					} else {
						node.set("dorst", "0");
						node.set("dor_lf", "0");
						node.set("dor_lb", "0");
						node.set("dor_rf", "0");
						node.set("dor_rb", "0");
					}
				}else if (msg.trcd.equals("0D")) {
					String m = msg.msg.substring(0, 2);
					String lh = msg.msg.substring(2, 4);
					// Alarm codes 01 to 04 only show a centred toast and change no field.
					if (m.equals("01")) {
						ToastUtil.makeText("震动报警", Gravity.CENTER);
					}else if (m.equals("02")) {
						ToastUtil.makeText("非法开门", Gravity.CENTER);
					}else if (m.equals("03")) {
						ToastUtil.makeText("非法点火", Gravity.CENTER);
					}else if (m.equals("04")) {
						ToastUtil.makeText("非法操作", Gravity.CENTER);
					}
				}else if (msg.trcd.equals("22")) {
					long fg, kv;
					// Bits 0 to 7 of the first byte become bit0..bit7 as 0 or 1. In the second
					// byte, bit 0 is bit10 and bits 2-1, 4-3 and 7-6 become the two-character
					// fields bit12, bit14 and bit17; bit 5 is not read. 0xC5 gives bit10=1,
					// bit12=10, bit14=00 and bit17=11.
					char[] arr = Hex.decodeHex(msg.msg.toCharArray());
					fg = arr[0];
					kv = (fg & 1) > 0 ? 1 : 0;
					cur.set("bit0", kv + "");
					kv = (fg & 2) > 0 ? 1 : 0;
					cur.set("bit1", kv + "");
					kv = (fg & 4) > 0 ? 1 : 0;
					cur.set("bit2", kv + "");
					kv = (fg & 8) > 0 ? 1 : 0;
					cur.set("bit3", kv + "");
					kv = (fg & 0x10) > 0 ? 1 : 0;
					cur.set("bit4", kv + "");
					kv = (fg & 0x20) > 0 ? 1 : 0;
					cur.set("bit5", kv + "");
					kv = (fg & 0x40) > 0 ? 1 : 0;
					cur.set("bit6", kv + "");
					kv = (fg & 0x80) > 0 ? 1 : 0;
					cur.set("bit7", kv + "");
					fg = arr[1];
					kv = (fg & 1) > 0 ? 1 : 0;
					cur.set("bit10", kv + "");
					// two-bit fields stored as binary strings, high bit first
					cur.set("bit12", ((fg & 4) > 0 ? "1" : "0") + ((fg & 2) > 0 ? "1" : "0"));
					cur.set("bit14", ((fg & 0x10) > 0 ? "1" : "0") + ((fg & 8) > 0 ? "1" : "0"));
					cur.set("bit17", ((fg & 0x80) > 0 ? "1" : "0") + ((fg & 0x40) > 0 ? "1" : "0"));
				}else if (msg.trcd.equals("24")) {
					// Keeps the first three payload bytes as hex text, which getCmd for 303422
					// sends back as they are.
					cur.set("flag303422", msg.msg.substring(0, 6));
				}else if (msg.trcd.equals("10")) {
					// Single-byte values are stored as decimal text, so 1E becomes 30.
					cur.set("303413_delay", "" + Long.parseLong(msg.msg.substring(0, 2), 16));
				}else if (msg.trcd.equals("12")) {
					cur.set("303410_delay", "" + Long.parseLong(msg.msg.substring(0, 2), 16));
				}else if (msg.trcd.equals("14")) {
					cur.set("303430_times", "" + Long.parseLong(msg.msg.substring(0, 2), 16));
					cur.set("303430_delay", "" + Long.parseLong(msg.msg.substring(2, 4), 16));
				}else if (msg.trcd.equals("16")) {
					cur.set("303434_enable", "" + Long.parseLong(msg.msg.substring(0, 2), 16));
					cur.set("303434_times", "" + Long.parseLong(msg.msg.substring(2, 4), 16));
					cur.set("303434_delay", "" + Long.parseLong(msg.msg.substring(4, 6), 16));
				}else if (msg.trcd.equals("18")) {
					cur.set("303481_fld1", "" + Long.parseLong(msg.msg.substring(0, 2), 16));
					cur.set("303481_fld2", "" + Long.parseLong(msg.msg.substring(2, 4), 16));
				}else if (msg.trcd.equals("1A")) {
					cur.set("303482_fld1", "" + Long.parseLong(msg.msg.substring(0, 2), 16));
					cur.set("303482_fld2", "" + Long.parseLong(msg.msg.substring(2, 4), 16));
				}else if (msg.trcd.equals("1C")) {
					cur.set("303483_fld1", "" + Long.parseLong(msg.msg.substring(0, 2), 16));
					// This field spans two bytes, so 0102 becomes 258.
					cur.set("303483_fld2", "" + Long.parseLong(msg.msg.substring(2, 6), 16));
				}else if (msg.trcd.equals("1E")) {
					cur.set("303484_fld1", "" + Long.parseLong(msg.msg.substring(0, 2), 16));
					cur.set("303484_fld2", "" + Long.parseLong(msg.msg.substring(2, 6), 16));
				}
				// This runs for every reply type, but only 00 and 0A change node, so other types
				// push the unchanged lloc copy. A payload too short for its substrings throws, the
				// exception is printed, and this push is skipped.
				SendTcpStatus.onStatusBt(node);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Type 00 only updates status. Every other type also completes the pending request when the
	 * type equals _req._blecmd: _hbs gets message 0, _bleparm becomes suc, the slot gets 000000,
	 * _req is cleared and the waiting dialog is hidden. Types 0A, 22, 10, 12, 14 and 16 do this
	 * under _seqlock, and the rest do it without the lock.
	 */
	public void onMessage() {
		BtMsg 			cmsg = new BtMsg();
		
		TreeNode		ret = new TreeNode();
		
		if (getResponse(cmsg)) {
			// parseMsg can return true after catching an exception, which can leave these fields
			// unset; such frames are dropped here.
			if (cmsg.trcd == null || cmsg.type == null) return;

			if (cmsg.type.equals("00")) {
				parserStatus(cmsg);
				
			}else if (cmsg.type.equals("0A")) {
				parserStatus(cmsg);
				
				if (_req != null) {
					_seqlock.lock();
		
					if (_req._blecmd.equals(cmsg.trcd)) {
						if (_req._hbs != null) {
							_req._hbs.sendEmptyMessage(0);
						}
			
						_req._bleparm = "suc";
						ret.clear();	
						UtilsField.setRetCode(ret, "000000");
						CmdHelper.sendMessage(_req._slot, 0, ret);
						_req = null;
					 	UtilsDialog.hideWaiting();
					}
					_seqlock.unlock();
				}	
				
			}else if (cmsg.type.equals("22")) {
				parserStatus(cmsg);
				
				if (_req != null) {
					_seqlock.lock();
		
					if (_req._blecmd.equals(cmsg.trcd)) {
						if (_req._hbs != null) {
							_req._hbs.sendEmptyMessage(0);
						}
			
						_req._bleparm = "suc";
						ret.clear();	
						UtilsField.setRetCode(ret, "000000");
						CmdHelper.sendMessage(_req._slot, 0, ret);
						_req = null;
					 	UtilsDialog.hideWaiting();
					}
					_seqlock.unlock();
				}	
				
			}else if (cmsg.type.equals("10")) {
				parserStatus(cmsg);
				
				if (_req != null) {
					_seqlock.lock();
		
					if (_req._blecmd.equals(cmsg.trcd)) {
						if (_req._hbs != null) {
							_req._hbs.sendEmptyMessage(0);
						}
			
						_req._bleparm = "suc";
						ret.clear();	
						UtilsField.setRetCode(ret, "000000");
						CmdHelper.sendMessage(_req._slot, 0, ret);
						_req = null;
					 	UtilsDialog.hideWaiting();
					}
					_seqlock.unlock();
				}	
				
			}else if (cmsg.type.equals("12")) {
				parserStatus(cmsg);
				
				if (_req != null) {
					_seqlock.lock();
		
					if (_req._blecmd.equals(cmsg.trcd)) {
						if (_req._hbs != null) {
							_req._hbs.sendEmptyMessage(0);
						}
			
						_req._bleparm = "suc";
						ret.clear();	
						UtilsField.setRetCode(ret, "000000");
						CmdHelper.sendMessage(_req._slot, 0, ret);
						_req = null;
					 	UtilsDialog.hideWaiting();
					}
					_seqlock.unlock();
				}	
				
			}else if (cmsg.type.equals("14")) {
				parserStatus(cmsg);
				
				if (_req != null) {
					_seqlock.lock();
		
					if (_req._blecmd.equals(cmsg.trcd)) {
						if (_req._hbs != null) {
							_req._hbs.sendEmptyMessage(0);
						}
			
						_req._bleparm = "suc";
						ret.clear();	
						UtilsField.setRetCode(ret, "000000");
						CmdHelper.sendMessage(_req._slot, 0, ret);
						_req = null;
					 	UtilsDialog.hideWaiting();
					}
					_seqlock.unlock();
				}	
				
			}else if (cmsg.type.equals("16")) {
				parserStatus(cmsg);
				
				if (_req != null) {
					_seqlock.lock();
		
					if (_req._blecmd.equals(cmsg.trcd)) {
						if (_req._hbs != null) {
							_req._hbs.sendEmptyMessage(0);
						}
			
						_req._bleparm = "suc";
						ret.clear();	
						UtilsField.setRetCode(ret, "000000");
						CmdHelper.sendMessage(_req._slot, 0, ret);
						_req = null;
					 	UtilsDialog.hideWaiting();
					}
					_seqlock.unlock();
				}	
			}else {
				
				parserStatus(cmsg);
				
				if (_req != null && _req._blecmd.equals(cmsg.trcd)) {
					if (_req._hbs != null) {
						_req._hbs.sendEmptyMessage(0);
					}
		
					_req._bleparm = "suc";
					ret.clear();	
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(_req._slot, 0, ret);
					_req = null;
				 	UtilsDialog.hideWaiting();
				}
			}
		}
	}

	private void runThread() {

	}

	public boolean isValid()	{ return btmode == MODE_VALID; }
	
	/**
	 * True in any mode except MODE_UNKNOWN, including the rand modes, while isValid needs
	 * MODE_VALID.
	 */
	public boolean isConnect()	{ return btmode != MODE_UNKNOWN; }

	static final int MODE_UNKNOWN	= 0x00;
	static final int MODE_GET_RAND	= 0x01;
	static final int MODE_SET_RAND	= 0x02;
	static final int MODE_VALID		= 0x03;

	/**
	 * Cuts the first mlen characters off buf and resets mlen so onRecvice looks for the next
	 * header, then parses the cut frame into cmsg.
	 */
	public boolean getResponse(BtMsg cmsg) {
		if (buf.length() >= mlen) {
			String msg = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(msg, cmsg);
		}
		return false;
	}
	public boolean chkRsp(String rsp) {
		return true;
	}


	/**
	 * Characters 6-8 are the type byte, also used as trcd. The last six characters are sequence,
	 * checksum and 00, and the payload lies between them. In a 22-character frame the payload is
	 * characters 8-16, four bytes. Returns false under 6 characters, otherwise true even when a
	 * substring threw and was printed.
	 */
	public boolean parseMsg(String msg, BtMsg cmd) {
		if (msg.length() < 6) return false;
		if (chkRsp(msg)) {
			try {
				cmd.pack = msg;
				cmd.type = msg.substring(6, 8);
				cmd.trsq = msg.substring(msg.length() - 6, msg.length() - 4);
				cmd.msg  = msg.substring(8, msg.length() - 6);
				cmd.trcd = cmd.type;

				if (cmd.msg == null) { cmd.msg = ""; }
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else return false;
		return true;
	}

	/**
	 * Cancels and drops the timer under _lock; setConnect(false) calls this.
	 */
	public void clear() {
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}
	
	public void checkThread() 	{ runThread(); }

	/**
	 * gsSequence is static, so sequence numbers run on across all instances.
	 */
	static int gsSequence = 0, gsi;
	
	// frame: FF 55 <len> <payload> <seq> <checksum> 00
	public String getCmd(String ncode, String keys, boolean encode) {
		String result = "";
		int len;

		int i, sum = 0;
		char[] arr;

		UtilsField.btkey(null);
		
		// Sequence numbers run 1 to 255 and then wrap to 0; the first number used is 1.
		if (++gsSequence > 0xFF) 	gsSequence = 0x00;
	
		// Only the first frame built for a request stamps its sequence on _req.
		if (_req != null && _req._seq.isEmpty())	_req._seq = String.format("%02X", gsSequence);
		len = keys.length() / 2 + 2;

		result = String.format("FF55%02X%s%02X", len, keys, gsSequence);

		arr = Hex.hex2char(result);
		len = arr.length;
		for (i = 2; i < len; i++) { sum += arr[i]; }
		
		result += String.format("%02X00", sum % 0x100);
		
		return result;
	}

	final String gsFill  = "00000000000000000000000000000000";

	/**
	 * Builds the frame from rand through the three-argument getCmd; stime is 1E by default, or the
	 * current device's stopdelay as two hex digits.
	 */
	public String cmdStart(String rand) {
		String result = "";
		String stime = "1E";
		TreeNode parm = UtilsField.curdev();

		if (parm != null) {
			stime = parm.get("stopdelay");
			stime = String.format("%02X", parm.getInt("stopdelay"));
		}
		if (stime.equals("00")) {
		}
		result = getCmd("12", rand, btencode);
		return result;
	}

	public int bleUnLock() { return 0; }
	public int bleLock() 	{ return 0; }
	public int bleShake()	{ return 0; }

	/**
	 * Every command mapped by getCmd(String, TreeNode) is framed through here.
	 */
	public String getCmd(String rand) {
		String result = "";
	
		result = getCmd("12", rand, btencode);
	
		return result;
	}
	public String getValid() {
		return "";
	}

	// maps a command code to its BLE frame and sets the expected reply type
	public String getCmd(String cmd, TreeNode parm) {
		String result = "";

		// Each branch sets _req._blecmd, the reply type onMessage waits for, so _req must be
		// non-null. In most branches it is the opcode plus one, such as 05 to 06 or 0F to 10; 0301
		// expects 06 and 07 expects 12. Payloads are five bytes, giving 22-character frames.
		if (cmd.equals("303125")) {
			_req._blecmd = "06";
			result = getCmd("0500000000");
		} else if (cmd.equals("303120")) {
			_req._blecmd = "06";
			result = getCmd("0501000000");
		} else if (cmd.equals("303124")) {
			_req._blecmd = "06";
			result = getCmd("0301000000");
		} else if (cmd.equals("303110")) {
			_req._blecmd = "02";
			result = getCmd("0100000000");
		} else if (cmd.equals("303115")) {
			_req._blecmd = "02";
			result = getCmd("0101000000");
		} else if (cmd.equals("303130")) {
			_req._blecmd = "02";
			result = getCmd("0102000000");
		} else if (cmd.equals("303131")) {
			_req._blecmd = "02";
			result = getCmd("0103000000");
		} else if (cmd.equals("303135")) {
			_req._blecmd = "02";
			result = getCmd("0104000000");
		} else if (cmd.equals("303136")) {
			_req._blecmd = "02";
			result = getCmd("0105000000");
		} else if (cmd.equals("303132")) {
			_req._blecmd = "02";
			result = getCmd("0106000000");
		} else if (cmd.equals("303133")) {
			_req._blecmd = "02";
			result = getCmd("0107000000");
		} else if (cmd.equals("303101")) {
			_req._blecmd = "0A";
			result = getCmd("0907000000");
		} else if (cmd.equals("303103")) {
			if (parm.get("operator").equals("1")) {
				_req._blecmd = "52";
				result = getCmd("5101000000");
			}else {
				_req._blecmd = "52";
				result = getCmd("5101000000");
			}
		} else if (cmd.equals("303410")) {
			if (parm.get("operator").equals("1")) {
				_req._blecmd = "12";
				// %02X assumes a delay of 0 to 255; a larger value prints more digits and makes
				// the frame longer.
				result = getCmd("1101" + String.format("%02X", parm.getInt("303410_delay")) + "0000");
			}else {
				String val = parm.get("303410_delay");
				_req._blecmd = "12";
				result = getCmd("1100" + String.format("%02X", parm.getInt("303410_delay")) + "0000");
			}
		} else if (cmd.equals("303165")) {
			if (parm.get("operator").equals("1")) {
				_req._blecmd = "12";
				result = getCmd("0701" + parm.get("303165_flg") + "0000");
			}else {
				_req._blecmd = "12";
				result = getCmd("0700000000");
			}
		} else if (cmd.equals("303413")) {
			if (parm.get("operator").equals("1")) {
				String val = parm.get("303413_delay");
				_req._blecmd = "10";
				result = getCmd("0F01" + String.format("%02X", parm.getInt("303413_delay")) + "0000");
			}else {
				String val = parm.get("303413_delay");
				_req._blecmd = "10";
				result = getCmd("0F00" + String.format("%02X", parm.getInt("303413_delay")) + "0000");
			}
		} else if (cmd.equals("303430")) {
			if (parm.get("operator").equals("1")) {
				String val = parm.get("303430_times");
				_req._blecmd = "14";
				// The two value bytes follow the opcode directly with no 01 byte, and then two
				// zero bytes follow.
				result = getCmd("13" + String.format("%02X%02X", parm.getInt("303430_times"), parm.getInt("303430_delay")) + "0000");
			}else {
				String val = parm.get("303430_times");
				_req._blecmd = "14";
				result = getCmd("1300000000");
			}
		} else if (cmd.equals("303434")) {
			if (parm.get("operator").equals("1")) {
				String val = parm.get("303434_times");
				_req._blecmd = "16";
				// Enable, times and delay fill three bytes, followed by one zero byte.
				result = getCmd("15" + String.format("%02X%02X%02X", parm.getInt("303434_enable"), parm.getInt("303434_times"), parm.getInt("303434_delay")) + "00");
			}else {
				String val = parm.get("303434_times");
				_req._blecmd = "16";
				result = getCmd("1500000000");
			}
		} else if (cmd.equals("303481")) {
			if (parm.get("operator").equals("1")) {
				_req._blecmd = "18";
				result = getCmd("1701" + String.format("%02X%02X", parm.getInt("303481_fld1"), parm.getInt("303481_fld2")) + "00");
			}else {
				_req._blecmd = "18";
				result = getCmd("1700000000");
			}
		} else if (cmd.equals("303482")) {
			if (parm.get("operator").equals("1")) {
				_req._blecmd = "1A";
				result = getCmd("1901" + String.format("%02X%02X", parm.getInt("303482_fld1"), parm.getInt("303482_fld2")) + "00");
			}else {
				_req._blecmd = "1A";
				result = getCmd("1900000000");
			}
		} else if (cmd.equals("303483")) {
			if (parm.get("operator").equals("1")) {
				_req._blecmd = "1C";
				// fld2 is written as two bytes (%04X), which matches how parserStatus reads 1C and
				// 1E replies.
				result = getCmd("1B01" + String.format("%02X%04X", parm.getInt("303483_fld1"), parm.getInt("303483_fld2")));
			}else {
				_req._blecmd = "1C";
				result = getCmd("1B00000000");
			}
		} else if (cmd.equals("303484")) {
			if (parm.get("operator").equals("1")) {
				_req._blecmd = "1E";
				result = getCmd("1D01" + String.format("%02X%04X", parm.getInt("303484_fld1"), parm.getInt("303484_fld2")));
			}else {
				_req._blecmd = "1E";
				result = getCmd("1D00000000");
			}
		} else if (cmd.equals("303421")) {
			long  fg = 0;
			_req._blecmd = "22";
			if (parm.get("operator").equals("1")) {
				// The low byte packs bit7..bit0, and the high byte packs bit17, a 0, bit14, bit12
				// and bit10, the layout parserStatus reads for type 22. With bit0 and bit3 set,
				// bit17=11, bit14=00, bit12=10 and bit10 set, fg is 0xC509 and the payload is 2101
				// 09 C5 00, low byte first.
				fg = Long.parseLong(parm.getBoolStr("bit7") + parm.getBoolStr("bit6") + parm.getBoolStr("bit5") + parm.getBoolStr("bit4") + 
						parm.getBoolStr("bit3") + parm.getBoolStr("bit2") + parm.getBoolStr("bit1") + parm.getBoolStr("bit0"), 2);
				fg |= (Long.parseLong(parm.get("bit17") + "0" + parm.get("bit14") + parm.get("bit12") + parm.getBoolStr("bit10"), 2)) << 8;

				result = getCmd("2101" + String.format("%02X%02X", fg % 256, fg / 256) + "00");
			}else {
				result = getCmd("2100000000");
			}
		} else if (cmd.equals("303422")) {
			_req._blecmd = "24";
			if (parm.get("operator").equals("1")) {
				// flag303422 needs to be six hex characters to keep the payload at five bytes.
				result = getCmd("2301" + parm.get("flag303422"));
			}else {
				result = getCmd("2300000000");
			}
		} else {
		}
	
		// An unmatched code leaves the result empty, which sendCmd reports as EC0179.
		return result;
	}


}
