/*
 * Drives one Bluetooth LE device by building hex-string command frames, writing them through the
 * BluetoothLeAnion link and turning incoming frames into status updates and replies. sendCmd maps
 * a request's transaction code to a type-60 sub-command through getCmd, stores the request as the
 * single pending _req and writes the frame. onRecvice buffers incoming hex text, cuts out whole
 * frames and hands each to onMessage, which decodes status frames, resends the last frame on
 * request and completes the pending request. checkThread, called first in each sendCmd, drops a
 * pending request once it times out. Connection state lives in the static btmode, which setConnect
 * sets.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFAN_MOD extends IBleCmd {
	private Lock		_cmdlock = new ReentrantLock();
	private Lock		_seqlock = new ReentrantLock();
	/**
	 * Expected length, in hex characters, of the frame at the head of buf; 0 means not yet known,
	 * and getResponse resets it to 0 after cutting a frame.
	 */
	int 				mlen = 0;
	String 				_paswd = null;
	private int 		_validseq = 0;
	CmdRequest			_req;
	long				_stime;
	long				_thtime;
	private long       	_stimer;			// 上次检查的时间
	private Timer      	_timer;			// 定时器

	BluetoothLeAnion 	_ble;
	/**
	 * Receive buffer of hex text filled by onRecvice; getResponse removes complete frames from its
	 * front.
	 */
	String buf;
	public BleOFAN_MOD() {
		super();
		_ble = MyApplication.bleAnion();
	}
	public BleOFAN_MOD(BluetoothLeAnion ble) {
		super();
		_ble = ble;
	}
	////////////////////////////////////////////////////////////////////////////////////////////
	static final int	MODE_UNKNOWN = 0;
	static final int	MODE_GET_RAND = 1;
	static final int	MODE_SET_RAND = 2;
	static final int	MODE_VALID = 3;
	/**
	 * Static, so every instance shares one connection mode; sendCmd only writes while it is
	 * MODE_VALID.
	 */
	static int 			btmode = MODE_UNKNOWN;
	/**
	 * Frame sequence byte, incremented before each frame is built and wrapped from 255 back to 0.
	 */
	static int 	gsSequence = 0;

	@Override public boolean isValid() {
		return btmode == MODE_VALID;
	}

	public boolean isConnect() { return btmode != MODE_UNKNOWN; }

	@Override public String getValid() {
		return btencode?cmdValid():cmdValid();
	}

	@Override public int bleLock() {
		return 0;
	}
	@Override public  int bleUnLock() {
		return 0;
	}
	@Override public  int bleShake() {
		return 0;
	}

	/**
	 * Disconnect resets the mode, cancels the timer and sets the device's anion_ol to "0"; connect
	 * goes straight to MODE_VALID and sets it to "1". UtilsField.updateBtSt runs in both cases.
	 */
	@Override public void setConnect(boolean bconnect) {
		TreeNode dev = UtilsField.curdev();
		if (!bconnect) {
			btmode = MODE_UNKNOWN;
			this.clear();
			if (dev != null) dev.set("anion_ol", "0");
		}
		else {
			btmode = MODE_VALID;
			if (dev != null) dev.set("anion_ol", "1");
		}
		UtilsField.updateBtSt();
	}

	/**
	 * Any frame that parses with a type completes the pending request, whatever that type is: the
	 * request's handler is pinged, a "000000" return code goes to its slot and the waiting dialog
	 * is hidden.
	 */
	public void onMessage() {
		IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
		TreeNode rsp = new TreeNode();
		CmdRequest req = _req;
		if (getResponse(msg)) {
			if (msg.trcd != null && msg.type != null) {
				// Type 60 carries device status; a type 70 whose payload starts with FFFF makes
				// the last built frame, lscmd, be written again.
				if (msg.type.equals("60"))
					parserStatus(msg);
				else if (msg.type.equals("70")
						&& msg.msg.length() >= 4
						&& msg.msg.substring(0, 4).equals("FFFF"))
				{
					// 设备要求重发上一条指令
					_ble.writeCharacteristic(lscmd, 1);
				}
				if (req != null) {
					if (req._hbs != null) req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}
		}
	}

	/**
	 * Six hex characters (A5, sequence, length) are the least needed to read a frame length. The
	 * length in hex characters is length byte × 2 + 8: for length 04 it is 16, with A5, sequence,
	 * length and checksum taking 8 and four payload bytes taking 8. A partial frame breaks the
	 * loop until more data arrives. Always returns false.
	 */
	@Override public boolean onRecvice(String msg) {
		buf += msg;
		// 帧以 A5 开头, 第三字节为数据长度
	    	while (buf.length() >= 6) {
		    	// With no known length, or no A5 at the head, two hex characters at a time are
		    	// dropped until A5 leads, then the length is read from the new head.
		    	if (mlen <= 0 || !buf.substring(0, 2).equals("A5")) {
			    	while (buf.length() >= 4 && !buf.substring(0, 2).equals("A5")) {
				    	buf = buf.substring(2);
			    	}
			    	if (buf.length() >= 6) {
				    	mlen = Integer.parseInt(buf.substring(4, 6), 16) * 2 + 8;
			    	}
		    	}
		    	if (mlen > 0) {
				if (buf.length() >= mlen) {
					// onMessage calls getResponse, which removes exactly mlen characters, so the
					// loop moves on to the next frame.
					onMessage();
				}
				else break;
		    	}
	    	}
		return false;
	}

	/**
	 * Needs a current device and at least four payload bytes. Starts from a copy of the device's
	 * lloc node, overwrites fields from the bit flags, then passes the node to
	 * UtilsField.parseVstStatus and SendTcpStatus.onStatusBt.
	 */
	public void parserStatus(BtMsg btmsg) {
		TreeNode dev = UtilsField.curdev();
		TreeNode msg = new TreeNode();

		char[] msgs = Hex.hex2char(btmsg.msg);
		if (dev != null && btmsg.msg.length() >= 8)
		{
			msg.copy(dev.node("lloc"));
			try
			{
				msg.set("fs", (msgs[0] & 0x01)== 0?"0":"1");
				// Level bits are tested from bit 1 upward, so the lowest set bit wins: 0x06 gives
				// st_lev 4, not 3.
				if ((msgs[0] & 0x02) > 0) msg.set("st_lev", "4");
				else if ((msgs[0] & 0x04) > 0) msg.set("st_lev", "3");
				else if ((msgs[0] & 0x08) > 0) msg.set("st_lev", "2");
				else if ((msgs[0] & 0x10) > 0) msg.set("st_lev", "1");
				else msg.set("st_lev", "0");
				msg.set("flz", (msgs[0] & 0x20)== 0?"0":"1");
				// Two characters, bit 6 then bit 7: 0x80 alone gives "01".
				msg.set("auto", ((msgs[0] & 0x40)== 0?"0":"1")
							  + ((msgs[0] & 0x80)== 0?"0":"1"));
				if ((msgs[1] & 0x01) > 0) msg.set("st_lef", "4");
				else if ((msgs[1] & 0x02) > 0) msg.set("st_lef", "3");
				else if ((msgs[1] & 0x04) > 0) msg.set("st_lef", "2");
				else if ((msgs[1] & 0x08) > 0) msg.set("st_lef", "1");
				else msg.set("st_lef", "0");
				msg.set("st_elec", (msgs[1] & 0x20) == 0 ? "0" : "1");
				// Inverted: summer is "1" when bit 6 is clear.
				msg.set("summer", (msgs[1] & 0x40) == 0 ? "1" : "0");
				// %c inserts the byte as a character, not as a decimal or hex number.
				msg.set("opt_idle", String.format("%c", msgs[2]));
				msg.set("opt_work", String.format("%c", msgs[3]));
				// A fifth payload byte, if present, is kept as its two hex characters.
				if (btmsg.msg.length() >= 10)
					msg.set("ctrl_bg", btmsg.msg.substring(8, 10));
				else msg.set("ctrl_bg", "00");
				msg.set("tid", UtilsField.tid());
				UtilsField.parseVstStatus(msg);

				SendTcpStatus.onStatusBt(msg);
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * With fewer than mlen characters buffered, returns false and leaves buf untouched.
	 */
	@Override public boolean getResponse(IBleCmd.BtMsg msg) {
		String s = null;
		if (buf.length() >= mlen) {
			s = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(s, msg);
		}
		return false;
	}

	/**
	 * Characters 2–4 are the sequence and 6–8 the type, which is also copied to trcd. The payload
	 * runs from there up to the final checksum byte. chkRsp returns true for every frame, and true
	 * is returned even when slicing throws.
	 */
	public boolean parseMsg(String pack, BtMsg msg) {
		if (pack.length() < 6) {
			return false;
		}
		if (!chkRsp(pack)) {
    			return false;
		}
		try {
			msg.pack = pack;
			msg.type = pack.substring(6, 8);
			msg.trsq = pack.substring(2, 4);
			msg.msg = pack.substring(8, pack.length() - 2);
			msg.trcd = msg.type;
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override public synchronized void clear() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

	@Override public void checkThread() {
		runThread();
	}

	/**
	 * A pending request is dropped, and the waiting dialog hidden, once the 5-second deadline set
	 * in sendCmd has passed or the time is past _req._expire - 3.
	 */
	private void runThread() {
		_validseq++;
		_stimer = System.currentTimeMillis();
		_ble.isConnected();
		try {
			if (_req != null) {
				if (_stimer > _thtime) {
					UtilsDialog.hideWaiting();
					_req = null;
					return;
				} else if (_stimer > _req._expire - 3) {
					UtilsDialog.hideWaiting();
					_req = null;
				}
			}
		}
		catch (Exception e) {
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}
	}

	public boolean chkRsp(String msg) {
    		return true;
	}

	/**
	 * Last frame built or written; onMessage writes it again when the device answers with type 70
	 * FFFF.
	 */
	static String lscmd = "";
	/**
	 * Frame layout is A5, sequence, length, type+payload, checksum. Example with no device, type
	 * 60, msg 08 and sequence 1: idle 180 (B4) and work 20 (14) are appended and the length is
	 * 2+2=04, giving A501046008B414. The bytes after A5 sum to 309, and 309 mod 256 is 53, so the
	 * frame is A501046008B41435.
	 */
	public String getCmd(String trcd, String msg, boolean encode) {
		String lpack;

		gsSequence++;
		if (gsSequence > 0xff) gsSequence = 0;
		TreeNode dev = UtilsField.curdev();
		int optidle = 180;
		int optwork = 20;
		// A six-character msg, such as the 10XXYY that 303221 builds with its own idle and work
		// bytes, is framed unchanged.
		if (msg.length() == 6)
			lpack = String.format("A5%02X%02X%s", gsSequence, (trcd + msg).length() / 2, trcd + msg);
		else {
			if (dev != null) {
				optidle = dev.getInt("lloc.opt_idle");
				optwork = dev.getInt("lloc.opt_work");
			}
			// Stored values below 1 are raised to 1.
			if (optidle < 1) optidle = 1;
			if (optwork < 1) optwork = 1;
			lpack = String.format("A5%02X%02X%s%02X%02X", gsSequence, (trcd + msg).length() / 2 + 2, trcd + msg, optidle, optwork);
		}
		// 校验和: 除帧头外所有字节之和
		char[] ss = Hex.hex2char(lpack);
		int sumchkok = 0;
		for (int i = 1; i < ss.length; i++) sumchkok += ss[i];
		lpack = String.format("%s%02X", lpack, sumchkok%256);

		lscmd = lpack;
		return lpack;
	}

	/**
	 * Maps each known transaction code to a one-byte sub-command of type 60; 303221 also carries
	 * opt_idle and opt_work from pTree. Any other code yields "", which sendCmd reports as EC0179.
	 */
	@Override public String getCmd(String trcd, TreeNode pTree) {
		UtilsField.curdev();

		if (trcd.equals("303212"))
			return getCmd("60", "08", btencode);
		else if (trcd.equals("303213"))
			return getCmd("60", "09", btencode);
		else if (trcd.equals("303216"))
			return getCmd("60", "02", btencode);
		else if (trcd.equals("303217"))
			return getCmd("60", "03", btencode);
		else if (trcd.equals("303218"))
			return getCmd("60", "0E", btencode);
		else if (trcd.equals("303219"))
			return getCmd("60", "0B", btencode);
		else if (trcd.equals("303220"))
			return getCmd("60", "0A", btencode);
		else if (trcd.equals("303221"))  // adj idle/work timer
			return getCmd("60", String.format("10%02X%02X",
					pTree.getInt("opt_idle"), pTree.getInt("opt_work")), btencode);
		else if (trcd.equals("303222"))
			return getCmd("60", "12", btencode);
		else if (trcd.equals("303223"))
			return getCmd("60", "11", btencode);
		else if (trcd.equals("303291"))
			return getCmd("60", "07", btencode);
		else if (trcd.equals("303292"))
			return getCmd("60", "06", btencode);
		else if (trcd.equals("303293"))
			return getCmd("60", "05", btencode);
		else if (trcd.equals("303294"))
			return getCmd("60", "04", btencode);
		else if (trcd.equals("303295"))
			return getCmd("60", "0C", btencode);
		else if (trcd.equals("303296"))
			return getCmd("60", "0D", btencode);
		else if (trcd.equals("303297"))
			return getCmd("60", "0F", btencode);

		return "";
	}

	@Override public synchronized void sendValid() {

	}
	/**
	 * Only one request is tracked, so a new call replaces _req. If the mode is not valid or the
	 * link is down, EC0175 is posted as JSON to req._hb when it has a handler, and nothing is
	 * written.
	 */
	@Override public void sendCmd(CmdRequest req) {
		checkThread();
		String data;

		if (btmode == MODE_VALID && _ble.isConnected()) {
			_cmdlock.lock();
			_stime = System.currentTimeMillis();
			_thtime = _stime + 5*1000;
			_req = req;
			req._seq = "";

			data = getCmd(req._trcd, req._keys);
			if (data.isEmpty()) {
				TreeNode rspNode = new TreeNode();
				UtilsField.setRetCode(rspNode, "EC0179");
				CmdHelper.sendMessage(req._slot, 0, rspNode);
				_req = null;
			}
			else if (!data.equals("-")) {
				lscmd = data;
				_ble.writeCharacteristic(data, 1);
			}
			_cmdlock.unlock();

		} else {
			if (req._hb != null) {
				TreeNode rspNode = new TreeNode();
				rspNode.clear();
				UtilsField.setRetCode(rspNode, "EC0175");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = rspNode.toJson();
				req._hb.sendMessage(msg);
			}
			_req = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean btencode = true;

	/**
	 * Each of these helpers builds its frame through getCmd; both branches on btencode make the
	 * same call.
	 */
	public String cmdTimer()
	{
		return btencode?getCmd("34", "", btencode):getCmd("34", "", btencode);
	}
	public String cmdValid() {
		return btencode?getCmd("33", _paswd, btencode):getCmd("33", _paswd, btencode);
	}
	public String cmdBeacon(String data)
	{
		return btencode?getCmd("39", data, btencode):getCmd("39", data, btencode);
	}
	public String cmdLock(String data)
	{
		return btencode?getCmd("12", data, btencode):getCmd("12", data, btencode);
	}
	public String cmdUnLock(String data)
	{
		return btencode?getCmd("12", data, btencode):getCmd("12", data, btencode);
	}
	public String cmdTrunkOpen() { return cmdUnLock("08000000");}	// 0800 0000
	public String cmdTrunkClose() { return cmdLock("00080000"); }	// 0008 0000
	/**
	 * Appends a stop-delay byte taken from the device's stopdelay; a value of 0, or no device,
	 * gives 1E (30). That byte counts toward getCmd's six-character check.
	 */
	public String cmdStart(String data)
	{
		TreeNode dev = UtilsField.curdev();
		String stopdelay = "1E";
		if (dev != null) {
			dev.get("stopdelay");
			stopdelay = String.format("%02X", dev.getInt("stopdelay"));
		}
		if (stopdelay.equals("00")) stopdelay = "1E";
		return btencode?getCmd("12", data + stopdelay, btencode):getCmd("12", data + stopdelay, btencode);
	}
	public String cmdStop(String data) {
		return btencode?getCmd("12", data, btencode):getCmd("12", data, btencode);
	}
	public String cmdPainc() {
		return btencode?getCmd("12","00000100", btencode) : getCmd("12","00000100", btencode);
	}


	@Override
	public void sendFirmInfo(String camstr) {

	}

	@Override
	public void initFrimUpdate(IBleCmd.OnBleMsg face, int command_type) {
	}

	@Override
	public void sendFirmUpdate(String command) {
	}

	@Override
	public void sendFirmCheck(String command) {
	}

	@Override
	public void sendFirm(String command) {
	}
}
