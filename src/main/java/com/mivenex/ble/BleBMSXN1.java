/*
 * Buffers hex text from a BLE battery-management link, splits it into frames that begin with "DD"
 * and whose length comes from their fourth byte, and passes each complete frame through parseMsg
 * to onMessage. onMessage sends code 03 (pack status), 04 (cell voltages) and 05 to their parsers,
 * which write values into the "lloc" node of the current device. Outgoing requests go through
 * sendCmd, which builds a checksummed frame with getCmd and keeps the request in _req. The request
 * is answered when the next frame arrives, or dropped when checkThread finds it expired. The
 * static btmode, set by setConnect, decides whether sendCmd sends anything.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * BLE command handler that parses BMS battery status frames into the current device node.
 */
public class BleBMSXN1 extends IBleCmd {

	public static boolean btencode = true;
	/**
	 * Last frame built by getCmd; it is static, so all instances share it.
	 */
	static String lscmd = "";
	/**
	 * Received hex text not yet consumed; onRecvice appends to it and getResponse removes whole
	 * frames from its front.
	 */
	String buf;
	/**
	 * Length in hex characters of the frame at the front of buf; 0 until a header has been read,
	 * and reset to 0 by getResponse.
	 */
	int mlen = 0;
	String _paswd = null;
	private long _stimer;
	private int _validseq = 0;
	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();

	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	static int gsSequence = 0;    //计数序列
	/**
	 * Connection state shared by all instances; setConnect moves it only between MODE_UNKNOWN and
	 * MODE_VALID.
	 */
	static int btmode = MODE_UNKNOWN;

	long _stime;
	long _thtime;
	/**
	 * Request awaiting a reply; onMessage answers and clears it, and runThread clears it on
	 * timeout.
	 */
	CmdRequest _req;

	public void sendCmd(CmdRequest request) {
		// Drops any stale pending request before a new one takes its place.
		checkThread();
		if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
			_cmdlock.lock();
			_stime = System.currentTimeMillis();
			// runThread drops a request still unanswered 5000 ms after it was sent.
			_thtime = _stime + 5000;
			_req = request;
			request._seq = "";
			String tmpchk = getCmd(request._trcd, request._keys);
			// An empty frame means getCmd has no mapping for this code; the caller gets EC0179,
			// except for code 303330, which is dropped silently.
			if (tmpchk.isEmpty()) {
				if (!request._trcd.equals("303330")) {
					TreeNode res = new TreeNode();
					UtilsField.setRetCode(res, "EC0179");
					CmdHelper.sendMessage(request._slot, 0, res);
				}
				_req = null;
			} else if (!tmpchk.equals("-")) {
				lscmd = tmpchk;
				BluetoothControl.sendCfg(lscmd);
			}
			_cmdlock.unlock();
			return;
		}
		// When the link is not valid, the caller's handler, if any, gets EC0175 as JSON in message
		// what 0.
		if (request._hb != null) {
			TreeNode res = new TreeNode();
			res.clear();
			UtilsField.setRetCode(res, "EC0175");
			Message msg = new Message();
			msg.what = 0;
			msg.obj = res.toJson();
			request._hb.sendMessage(msg);
		}
		_req = null;
	}

	//************************  蓝牙  ********************************************************/
	public synchronized void sendValid() {
	}

	private Timer _timer;

	/**
	 * A disconnect also cancels the timer through clear; a connect goes straight to MODE_VALID
	 * with no handshake.
	 */
	public void setConnect(boolean isconnect) {
		if (isconnect == false) {
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		}
		else {
			btmode = MODE_VALID;
			//onRecvice("DD03001B1700000002D003E8000020780000000000001048030F020B760B82FBFF77");//测试代码
			//onRecvice("DD04001E0F660F630F630F640F3E0F630F370F5B0F650F3B0F630F630F3C0F660F3DF9F977");//测试代码
			UtilsField.updateBtSt();
			return;
		}
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}

	/**
	 * True in every mode except MODE_UNKNOWN, so it is looser than isValid.
	 */
	public boolean isConnect() {
		return (btmode != MODE_UNKNOWN);
	}

	/**
	 * Accepts every frame, so parseMsg checks only the frame length.
	 */
	public boolean chkRsp(String rsp) {

		return true;
	}

	public void parserStatus03(BtMsg btmsg) {
		TreeNode baseinfo = UtilsField.curdev();
		Hex.hex2char(btmsg.msg);
		// The fixed fields fill 46 hex chars (23 bytes) up to and including the NTC count; shorter
		// payloads are ignored.
		if (baseinfo != null && btmsg.msg.length() >= 46) {

			TreeNode lloc = baseinfo.node("lloc");

			// Big-endian words scaled by 1/100, e.g. 0x1700 = 5888 gives 58.88; current is read as
			// a signed short, so it can be negative.
			lloc.set("volt_all", "" + (float) Integer.parseInt(btmsg.msg.substring(0, 4), 16) / 100);
			lloc.set("elec", "" + (float) (short) Integer.parseInt(btmsg.msg.substring(4, 8), 16) / 100);
			lloc.set("cap_cur", Integer.parseInt(btmsg.msg.substring(8, 12), 16) * 10);
			lloc.set("cap_max", Integer.parseInt(btmsg.msg.substring(12, 16), 16) * 10);
			lloc.set("cycle", Integer.parseInt(btmsg.msg.substring(16, 20), 16));
			int tempii = Integer.parseInt(btmsg.msg.substring(20, 24), 16);
			// Packed date: year offset in bits 9 and up, month from bits 5–8, day in bits 0–4;
			// e.g. 0x2078 = 8312 gives 2016+16, 3, 24, i.e. "20320324".
			lloc.set("create_date", "" + (2016 + (tempii >> 9)) + "" +
				String.format("%02d", (tempii >> 5) & 0xf) + String.format("%02d", tempii & 0x1f));
			// The two 16-bit words are stored with the second word first.
			lloc.set("st_adj", "" + btmsg.msg.substring(28, 32) +
				btmsg.msg.substring(24, 28));
			lloc.set("st_protect", "" + btmsg.msg.substring(32, 36));
			lloc.set("sver", "" + btmsg.msg.substring(36, 37) + "." + btmsg.msg.substring(37, 38));
			lloc.set("rsoc", Integer.parseInt(btmsg.msg.substring(38, 40), 16));
			lloc.set("st_fet", Integer.parseInt(btmsg.msg.substring(40, 42), 16));
			lloc.set("bat_cnt", Integer.parseInt(btmsg.msg.substring(42, 44), 16));
			int ntc_cnt = Integer.parseInt(btmsg.msg.substring(44, 46), 16);
			lloc.set("ntc_cnt", Integer.parseInt(btmsg.msg.substring(44, 46), 16));
			int i = 0;
			if (ntc_cnt > 0 && btmsg.msg.length() >= 46 + ntc_cnt * 4) {
				float ftemp;
				for (; i < ntc_cnt; i++) {
					// Raw temperature is in tenths of a kelvin; e.g. 0x0B76 = 2934 gives (2934 −
					// 2731) / 10 = 20.3.
					ftemp = (float) (Integer.parseInt(btmsg.msg.substring(46 + i * 4, 46 + (i + 1) * 4), 16) - 2731) / 10;
					lloc.set(String.format("ntc_tmp%d", i), String.format("%.1f", ftemp));
				}
			}
			// Fills the remaining slots up to four with "0.0"; if the frame is too short for the
			// declared probe count, all four slots are zeroed.
			for (; i < 4; i++)
				lloc.set(String.format("ntc_tmp%d", i), "0.0");
			lloc.set("mos", "0.0");
			// Power is derived from the two values just stored as text, i.e. total voltage times
			// current.
			lloc.set("power", "" + (lloc.getDouble("volt_all") * lloc.getDouble("elec")));
			tempii = Integer.parseInt(btmsg.msg.substring(40, 42), 16);
			// Bit 0 of the FET byte is the charge switch and bit 1 is the discharge switch.
			lloc.set("st_charge", (tempii & 0x1) == 1 ? "1" : "0");
			lloc.set("st_discharge", (tempii & 0x2) == 2 ? "1" : "0");
			lloc.set("st_balance", Integer.parseInt(btmsg.msg.substring(28, 32) + btmsg.msg.substring(24, 28), 16) > 0 ? "1" : "0");

			baseinfo.set("bat_type", "NX20SA02L20S40A");
			baseinfo.set("bat_made", "NTXV");
			baseinfo.set("bat_bms_mode", "NTX25SF01 V1.0");
			baseinfo.set("bat_addr", "000000000000000000000000");
			lloc.set("discharge_rate", "2.0");

			ControllerHelper.sendUpdate(0, null);
		}
	}

	public void parserStatus04(BtMsg btmsg) {
		TreeNode baseinfo = UtilsField.curdev();
		Hex.hex2char(btmsg.msg);
		// Each cell takes 4 hex chars holding millivolts; the whole "bats" node is rebuilt on
		// every frame.
		if (baseinfo != null && btmsg.msg.length() >= 8) {
			TreeNode lloc = baseinfo.node("lloc");
			int i, itlen = btmsg.msg.length();
			double dtemp = 0f;
			float min = 99999, max = 0, volt;
			if (itlen != 0) {
				TreeNode baty = lloc.node("bats");
				baty.clear();
				for (i = 0; i * 4 + 4 <= itlen; i++) {
					volt = (float) Integer.parseInt(btmsg.msg.substring(i * 4, i * 4 + 4), 16) / 1000f;
					TreeNode tempNode = baty.node(String.format("%03X", i));
					tempNode.set("volt", "" + volt);
					tempNode.set("idx", "" + i);
					// Scales 3.7–4.2 V to 0–100; above 90 becomes 100, below 3 becomes 0, below 10
					// becomes 10, and other values are floored to tens; e.g. 4.2 V gives 100 and
					// 3.6 V gives 0.
					int raterate = (int) ((volt - 3.7f) * 100 / 0.5);
					raterate = raterate > 90 ? 100 : raterate < 3 ? 0 : raterate < 10 ? 10 : raterate / 10 * 10;
					tempNode.set("rate", "" + raterate);
					if (min > volt)
						min = volt;
					if (max < volt)
						max = volt;
					dtemp += volt;
				}
				lloc.set("volt_min", String.format(Locale.getDefault(), "%.2f", min));
				lloc.set("volt_max", String.format(Locale.getDefault(), "%.2f", max));
				// itlen / 4 is the cell count, so this is the sum divided by the number of cells.
				lloc.set("volt_avg", String.format(Locale.getDefault(), "%.2f", dtemp / itlen * 4));
				lloc.set("volt_sub", String.format(Locale.getDefault(), "%.2f", max - min));
			}
		}
	}

	public void parserStatus05(BtMsg btmsg) {
		TreeNode baseinfo = UtilsField.curdev();
		Hex.hex2char(btmsg.msg);
		if (baseinfo != null && btmsg.msg.length() >= 8) {
			// Only makes sure the "lloc" node exists; no fields are read.
			baseinfo.node("lloc");
		}
	}

	public void onMessage() {
		BtMsg btmsg = new BtMsg();
		TreeNode res = new TreeNode();
		CmdRequest lsrequest = _req;
		// getResponse removes the frame from buf whether or not it parses.
		if (getResponse(btmsg) && btmsg.trcd != null && btmsg.type != null) {
			try {
				if (btmsg.trcd.equals("03"))
					parserStatus03(btmsg);
				else if (btmsg.trcd.equals("04"))
					parserStatus04(btmsg);
				else if (btmsg.trcd.equals("05"))
					parserStatus05(btmsg);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			// Any parsed frame, whatever its code, completes the pending request with 000000 and
			// hides the waiting dialog.
			if (lsrequest != null) {
				if (lsrequest._hbs != null) {
					lsrequest._hbs.sendEmptyMessage(0);
				}
				lsrequest._bleparm = "suc";
				res.clear();
				UtilsField.setRetCode(res, "000000");
				CmdHelper.sendMessage(lsrequest._slot, 0, res);
				MediaUtil.onCommand(lsrequest._trcd);
				_req = null;
				UtilsDialog.hideWaiting();
			}
		}
	}

	public boolean onRecvice(String rcvbuf) {
		buf += rcvbuf;
		while (buf.length() >= 8) {
			// The length is already known and a header is in front, so wait until the whole frame
			// has arrived.
			if (mlen > 0 && buf.substring(0, 2).equals("DD")) {
				if (buf.length() < mlen)
					return false;
			} else {
				// skip to the next frame header and read the frame length
				while (buf.length() >= 8 && !buf.substring(0, 2).equals("DD"))
					buf = buf.substring(2);
				if (buf.length() >= 8) {
					try {
						// The fourth byte is the payload length; 8 header chars and 6 trailer
						// chars are added, e.g. 0x1B gives 27*2 + 14 = 68.
						mlen = Integer.parseInt(buf.substring(6, 8), 16) * 2 + 14;
					} catch (NumberFormatException e) {
						buf = buf.substring(2);
						mlen = 0;
						continue;
					}
				}
			}
			if (mlen <= 0) continue;
			// A complete frame is consumed by onMessage through getResponse before the loop checks
			// buf again.
			if (buf.length() >= mlen) {
				onMessage();
			} else break;
		}
		// Frames are delivered through onMessage; the return value is always false.
		return false;
	}

	public boolean getResponse(BtMsg btmsg) {
		if (buf.length() >= mlen) {
			String tmpbuf = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(tmpbuf, btmsg);
		}
		return false;
	}

	public boolean parseMsg(String rcvbuf, BtMsg btmsg) {
		// 16 chars is the smallest frame accepted: 4 header bytes, 1 data byte and 3 trailer
		// bytes.
		if (rcvbuf.length() < 16) return false;
		if (chkRsp(rcvbuf)) {
			try {
				btmsg.pack = rcvbuf;
				btmsg.trcd = rcvbuf.substring(2, 4);
				btmsg.type = rcvbuf.substring(4, 6);
				// The payload excludes the 4-byte header and the 3-byte trailer (checksum word and
				// 77).
				btmsg.msg = rcvbuf.substring(8, rcvbuf.length() - 6);
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}


	public synchronized void clear() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

	public void checkThread() {
		runThread();
	}

	private void runThread() {
		// Each call refreshes the time used for both expiry checks below.
		_validseq++;
		_stimer = System.currentTimeMillis();
		BluetoothControl.isConnected();
		try {
			if (_req != null) {
				if (_stimer > _thtime) {
					UtilsDialog.hideWaiting();
					_req = null;
					return;
				}
				// A request is also dropped once the time passes its own _expire minus 3; unlike
				// the 5 s case, this does not return early.
				if (_stimer > _req._expire - 3) {
					UtilsDialog.hideWaiting();
					_req = null;
				}
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}
	}

	public void initFrimUpdate(IBleCmd.OnBleMsg handlers, int slot) {
	}

	public void sendFirmCheck(String msg) {
	}

	public void sendFirm(String str) {
	}

	public void sendFirmUpdate(String str) {
	}

	public void sendFirmInfo(String str) {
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

	public String getValid() {
		return cmdValid();
	}

	public String cmdTimer() {
		return getCmd("34", "", btencode);
	}

	public String cmdValid() {
		return getCmd("33", _paswd, btencode);
	}

	public String cmdBeacon(String sdata) {
		return getCmd("39", sdata, btencode);
	}

	public String cmdLock(String sdata) {
		return getCmd("12", sdata, btencode);
	}

	public String cmdUnLock(String sdata) {
		return getCmd("12", sdata, btencode);
	}

	public String cmdTrunkOpen() {
		return getCmd("12", "08000000", btencode);
	}

	public String cmdTrunkClose() {
		return getCmd("12", "00080000", btencode);
	}

	public String cmdStart(String sdata) {
		String sdelay = "1E";
		TreeNode baseinfo = UtilsField.curdev();
		if (baseinfo != null) {
			baseinfo.get("stopdelay");
			// The stop delay is appended as one hex byte, e.g. 10 becomes "0A"; if there is no
			// device or the delay is zero, 0x1E is used.
			sdelay = String.format("%02X", baseinfo.getInt("stopdelay"));
		}
		if (sdelay.equals("00")) sdelay = "1E";
		return getCmd("12", sdata + sdelay, btencode);
	}

	public String cmdStop(String sdata) {
		return getCmd("12", sdata, btencode);
	}

	public String cmdPainc() {
		return getCmd("12", "00000100", btencode);
	}

	/**
	 * Builds a frame from the command code followed by a 16-bit two's complement checksum
	 * of the bytes after the header and the 0x77 terminator.
	 */
	public String getCmd(String cmd, String data, boolean encode) {
		// Builds a fixed header plus the command code; the data string is not placed in the frame.
		cmd = String.format("DD5AE10200%s", cmd);
		char[] msgBuf = Hex.hex2char(cmd);
		short sum = 0;
		for (int i = 2; i < msgBuf.length; i++)
			sum += msgBuf[i];
		// The three steps give 0x10000 minus the sum; e.g. a sum of 0xE4 gives 0xFF1C, printed
		// before the 77 terminator.
		sum = (short) (~(sum & 0xffff) & 0xffff);
		sum += 1;
		sum &= 0xffff;
		lscmd = String.format("%s%04X77", cmd, sum);
		return lscmd;
	}

	@Override
	public String getCmd(String trcd, TreeNode keys) {
		UtilsField.curdev();
		// Maps four request codes to frame command codes; any other code returns "", which sendCmd
		// treats as unsupported.
		if (trcd.equals("306310")) return getCmd("01", "08", btencode);
		else if (trcd.equals("306311")) return getCmd("00", "09", btencode);
		else if (trcd.equals("306312")) return getCmd("02", "02", btencode);
		else if (trcd.equals("306313")) return getCmd("00", "03", btencode);
		return "";
	}
}
