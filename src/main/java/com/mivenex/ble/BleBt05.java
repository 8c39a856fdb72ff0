/*
 * Turns app requests into fixed-length hex command frames for a Bluetooth device, sends them
 * through BluetoothControl, and decodes the device's replies. Outgoing frames carry a header, a
 * packet type, a rolling sequence byte, a zero-padded parameter and a checksum; the sequence byte
 * and parameter can be encrypted, either with the device key or with a session key. Incoming text
 * is collected in buf, split into 40-character packs, decrypted, and routed by type. Some packs
 * update vehicle status, some advance the handshake, and others complete the single pending
 * request. The static btmode drives everything: setConnect(true) starts the handshake, periodic
 * checkThread ticks resend validation, and sendCmd sends only once btmode reaches MODE_VALID.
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
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Frame codec and handshake state for one protocol variant. btmode, btrand and gsSequence are
 * static, so every instance shares them.
 */
public class BleBt05 extends IBleCmd
{
	/**
	 * mlen 0 means no pack is being collected, so the first onRecvice call starts by searching for
	 * a header. _bleunlocked 0 allows the next proximity unlock.
	 */
	public BleBt05()
	{
		// Thirty-two zero characters appended to every parameter before it is cut to 30 characters
		// in getCmd.
		gsFill = "00000000000000000000000000000000";
		mlen = 0;
		_bleunlocked = 0;
	}
	
	/**
	 * Session key for FF12 frames, taken from a type-33 reply. runThread keeps resending
	 * validation until it is exactly 32 characters long.
	 */
	static String btrand = "";
	/**
	 * Parameter carried by the validation frame built in cmdValid.
	 */
	static String btrandkey = "";
	/**
	 * Sequence byte stamped into each outgoing frame. It is incremented before use and wraps from
	 * 255 back to 0.
	 */
	static int gsSequence = 0;
	/**
	 * Counts validation frames sent by sendValid.
	 */
	static int gsi;
	static int i;
	/**
	 * When true, frames are encrypted and a new connection starts in MODE_GET_RAND. When false, a
	 * new connection goes straight to MODE_VALID and frames use the plain FF00 header.
	 */
	public static boolean btencode = true;
	static String btfirm = "";
	static String enbtfirm = "";
	static String enbtrand = "";
	
	/**
	 * The code compares these values with < and >=, so their numeric order is part of the logic.
	 * Every mode below MODE_VALID counts as still handshaking.
	 */
	static int btmode = 0;
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID    = 3;
	/**
	 * Only cancelled and cleared, inside clear() while holding _lock.
	 */
	private Timer _timer;
	private long _stimer;
	/**
	 * Set to 1 after sendBleUnlock fires. It goes back to 0 on connect and when a 303117 request
	 * times out, which allows another unlock.
	 */
	long _bleunlocked;
	/**
	 * Guards _timer in clear().
	 */
	private Lock _lock = new ReentrantLock();
	/**
	 * Received hex text not yet consumed; onRecvice appends to it and getResponse cuts packs from
	 * its front.
	 */
	String buf;
	/**
	 * Length in hex characters of the pack being collected. The code only ever sets it to 40 (20
	 * bytes) or back to 0.
	 */
	int mlen;
	/**
	 * Time of the last forced unlock. sendBleUnlock requires at least 900 ms to pass before firing
	 * again.
	 */
	public long _lstime = 0;

	@Override
	public boolean isValid()
	{
		return btmode == MODE_VALID;
	}
	/**
	 * True during the handshake as well, because every mode except MODE_UNKNOWN counts as
	 * connected.
	 */
	public boolean isConnect()
	{
		return btmode != MODE_UNKNOWN;
	}

	/**
	 * On disconnect, resets the handshake and cancels the timer. On connect, picks the starting
	 * mode from btencode and runs one tick at once so that validation can begin.
	 */
	@Override
	public void setConnect(boolean isconnect)
	{
		if (!isconnect)
		{
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
			return;
		}
		// Encrypted links must first exchange keys before commands are allowed; plain links are
		// usable immediately.
		if (btencode)
		{
			btmode = MODE_GET_RAND;
		}
		else
		{
			btmode = MODE_VALID;
		}
		_bleunlocked = 0;
		checkThread();
		UtilsField.updateBtSt();
	}
	
	/**
	 * The single outstanding request. A new sendCmd replaces it, and replies are matched only
	 * against it.
	 */
	CmdRequest _req;
	/**
	 * Time the current request was sent.
	 */
	long _stime = 0;
	/**
	 * Deadline 2000 ms after sending. runThread drops _req silently once a tick passes it.
	 */
	long _thtime;
	/**
	 * Sends one request, or answers at once through req._hb when the link is not validated or the
	 * request cannot be encoded. getCmd may also complete the request locally.
	 */
	@Override
	public synchronized void sendCmd(CmdRequest req)
	{
		checkThread();
		if (btmode != MODE_VALID  || ! BluetoothControl.isConnected())
		{
			if (req._hb != null)
				req._hb.sendEmptyMessage(0);
			return;
		}
		// _seq is cleared so that getCmd stamps it with this frame's sequence byte. onMessage
		// later compares it with the reply's trsq.
		_req = req;
		_req._seq = "";
		// getCmd also stores req._bleparm for settings codes, which is why _req must be assigned
		// first.
		String sz = getCmd(req._trcd, req._keys);
		_stime = System.currentTimeMillis();
		_thtime = _stime + 2000;
		// "-" means getCmd already answered and cleared the request, so nothing is sent and _hb is
		// not signalled.
		if (sz.equals("-"))
		{
			_req = null;
			UtilsDialog.hideWaiting();
			return;
		}
		// An empty frame means the code has no mapping; the caller is released through _hb just
		// like a rejected send.
		if (sz.isEmpty())
		{
			_req = null;
			UtilsDialog.hideWaiting();
			if (req._hb != null)
				req._hb.sendEmptyMessage(0);
			return;
		}
		// Progress texts are queued around sendCfg so that the loading display steps through the
		// stages of the send.
		ControllerHelper.addLoadingText("lang.tips.command");
		ControllerHelper.addLoadingText("lang.tips.conn_tcp");
		ControllerHelper.addLoadingText("lang.tips.request");
		ControllerHelper.addLoadingText("lang.tips.wait_srv");
		BluetoothControl.sendCfg(sz);
		ControllerHelper.addLoadingText("lang.tips.response");
	}
	
	/**
	 * Reassembles packs from arbitrary chunks. For example, "00FF11…" first drops "00", then waits
	 * until 40 characters are buffered before handing one pack to onMessage. The method returns
	 * false on every path.
	 */
	@Override
	public synchronized boolean onRecvice(String msg)
	{
		buf += msg;
		while (buf.length() > 2)
		{
			if (mlen == 0)
			{
				// Discards one byte (two characters) at a time until the buffer starts with one of
				// the three frame headers or fewer than 4 characters remain.
				while (buf.length() >= 4 && ! buf.substring(0, 4).equals("FF00") 
						&& ! buf.substring(0, 4).equals("FF11") && !buf.substring(0, 4).equals("FF12"))
					buf = buf.substring(2);
				// Fixes the pack size at 40 characters once the header search stops with at least
				// 3 characters left.
				if (buf.length() > 2)
					mlen = 40;
			}
			// When fewer than mlen characters are buffered, the method returns and keeps mlen, so
			// the next chunk continues the same pack.
			if (mlen > 0)
			{
				if (buf.length() >= mlen)
				{
					onMessage();
				}
				else
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Builds a status snapshot from a type-69 payload on a copy of the current device's lloc node,
	 * then passes it to SendTcpStatus. Any out-of-range substring or parse error is swallowed, and
	 * nothing is sent in that case.
	 */
	public void parserStatus(IBleCmd.BtMsg msg)
	{
		String flag = "0";
		TreeNode node = UtilsField.curdev();
		new TreeNode();
		TreeNode l = new TreeNode();
		char[] c = Hex.hex2char(msg.msg);
		// Requires a current device and at least 10 payload characters; the fields read below
		// extend to character 26.
		if (node == null || msg.msg.length() < 10)
			return;
		// Works on a copy, so the device tree itself is not changed here.
		l.copy(node.node("lloc"));
		try
		{
			flag = c[0] + "";
			String vst = l.get("vst");
			// The status word must be 16 hex characters; an empty or all-zero value is replaced by
			// a default before it is merged.
			if (vst.length() != 16 || vst.equals("0000000000000000"))
				vst = "0000001000000000";
			// The first 10 characters of vst come from payload characters 2–8, then 10–12, then
			// 8–10, so the two bytes are swapped. The last 6 characters of the old vst are kept,
			// for example payload "00AABBCCDDEE…" gives "AABBCCEEDD" followed by the old tail.
			String sz = msg.msg.substring(2,8);
			sz += msg.msg.substring(10,12);
			sz += msg.msg.substring(8,10);
			vst = sz + vst.substring(10);
			l.set("vst", vst);
			// FF (or FFFFFF for mileage) marks a missing value; the previous value from lloc is
			// left in place.
			if (!msg.msg.substring(12,14).equals("FF"))
				l.set("volt", Integer.parseInt(msg.msg.substring(12,14), 16) + "");
			if (!msg.msg.substring(14,16).equals("FF"))
				l.set("speed", Integer.parseInt(msg.msg.substring(14,16), 16) + "");
			if (!msg.msg.substring(16,18).equals("FF"))
				l.set("fuel", Integer.parseInt(msg.msg.substring(16,18), 16) + "");
			if (!msg.msg.substring(18,20).equals("FF"))
			{
				// Bytes above 127 become 128 minus the value. For example, 0x85 = 133 gives -5,
				// while 0x19 = 25 stays 25.
				int tmp = Integer.parseInt(msg.msg.substring(18,20), 16);
				if (tmp > 127)
					tmp = 128 - tmp;
				l.set("temp", tmp + "");
				l.set("fmtmp", UtilsField.getStTempStr(l));
			}
			// Mileage is a 3-byte big-endian number; for example, 0x0186A0 gives 100000.
			if (!msg.msg.substring(20,26).equals("FFFFFF"))
				l.set("mileage", Integer.parseInt(msg.msg.substring(20,26), 16) + "");
			UtilsField.parseVstStatus(l);
			SendTcpStatus.onStatusBt(l);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Same layout as parserStatus except for the temperature encoding.
	 */
	public void parserStatus68(IBleCmd.BtMsg msg)
	{
		String flag = "0";
		TreeNode node = UtilsField.curdev();
		new TreeNode();
		TreeNode l = new TreeNode();
		char[] c = Hex.hex2char(msg.msg);
		if (node == null || msg.msg.length() < 10)
			return;
		l.copy(node.node("lloc"));
		try
		{
			flag = c[0] + "";
			String vst = l.get("vst");
			if (vst.length() != 16 || vst.equals("0000000000000000"))
				vst = "0000001000000000";
			String sz = msg.msg.substring(2,8);
			sz += msg.msg.substring(10,12);
			sz += msg.msg.substring(8,10);
			vst = sz + vst.substring(10);
			l.set("vst", vst);
			if (!msg.msg.substring(12,14).equals("FF"))
				l.set("volt", Integer.parseInt(msg.msg.substring(12,14), 16) + "");
			if (!msg.msg.substring(14,16).equals("FF"))
				l.set("speed", Integer.parseInt(msg.msg.substring(14,16), 16) + "");
			if (!msg.msg.substring(16,18).equals("FF"))
				l.set("fuel", Integer.parseInt(msg.msg.substring(16,18), 16) + "");
			if (!msg.msg.substring(18,20).equals("FF"))
			{
				// The temperature byte is offset by 40 and kept as a float. For example, 0x41 = 65
				// gives "25.0", and 0x00 gives "-40.0".
				float tmp = Integer.parseInt(msg.msg.substring(18,20), 16) - 40.0f;
				l.set("temp", tmp + "");
				l.set("fmtmp", UtilsField.getStTempStr(l));
			}
			if (!msg.msg.substring(20,26).equals("FFFFFF"))
				l.set("mileage", Integer.parseInt(msg.msg.substring(20,26), 16) + "");
			UtilsField.parseVstStatus(l);
			SendTcpStatus.onStatusBt(l);
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * Takes one pack from buf and routes it by message type. Types 69, 31 and 33 are handled even
	 * with no pending request; other types complete the request captured in req.
	 */
	public void onMessage()
	{
		BtMsg msg = new BtMsg();
		TreeNode node = new TreeNode();
		// Captured before routing, so branches that clear _req can still answer this request.
		CmdRequest req = _req;
		if (!getResponse(msg))
			return;
		if (msg.trcd == null || msg.type == null)
			return;
		// Status reports carry no request, so they never touch _req.
		if (msg.type.equals("69"))
		{
			//状态数据
			parserStatus(msg);
			return;
		}
		// Validation confirmed. When the proximity-unlock setting is on, one unlock is attempted
		// right away.
		if (msg.type.equals("31"))
		{
			btmode = MODE_VALID;
			// 有效
			UtilsField.updateBtSt();
			if (UtilsField.btpke())
				sendBleUnlock();
			return;
		}
		// Session-key reply. Later FF12 frames are encrypted with btrand.
		if (msg.type.equals("33"))
		{
			// In a 40-character pack, trsq (2 characters) plus msg (30 characters) give the 32
			// characters that runThread expects.
			btrand = msg.trsq + msg.msg;
			btmode = MODE_VALID;
			// 有效
			UtilsField.updateBtSt();
			return;
		}
		// Parameter and NFC replies. With a pending request and a current device, the first two
		// payload bytes (tpe, k) together with the request code choose how to finish.
		if (msg.type.equals("11"))
		{
			TreeNode l = UtilsField.curdev();
			if (req != null && l != null)
			{
				// tpe and k are logged and also used to recognise NFC status replies and firmware
				// replies.
				String tpe = msg.msg.substring(0, 2);
				String k = msg.msg.substring(2, 4);
				_req = null;
				Log.e("nfcsst", tpe + "-" + k);
				UtilsDialog.hideWaiting();
				ActionBleSync.addResponse(req._trcd);
				// 303457 records the response but sends nothing to the slot.
				if (req._trcd.equals("303457"))
				{
					return;
				}
				else if (req._trcd.equals("303167") || req._trcd.equals("303168") || req._trcd.equals("303169") || (tpe.equals("A3") && k.equals("11")))
				{
					// The byte at payload characters 6–8 is a bit mask. Bits 0–6 become the
					// statuses of entries [0000]–[0006]; for example, "05" marks entries 0 and 2
					// as "1" and the rest as "0".
					String nfcs = msg.msg.substring(6,8);
					TreeNode nodes = node.node("body.nfcs");
					byte[] nfc = Hex.hex2byte(nfcs);
					// Only 7 bits are read, so bit 7 of the mask is ignored.
					for (int i = 0; i < 7; i++)
					{
						nodes.set("[" + String.format("%04X", i) + "].status", (nfc[0] & (1 << i)) > 0 ? "1" : "0");
					}
					
					node.set("body.st", msg.msg.substring(6, 8));
					
					Log.e("nfcsst", nfcs);

					node.set("sys_head.code", "303169");
					node.set("code", "303169");
					req._bleparm = "suc";
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(req._slot, 0, node);

					ControllerHelper.onNotify(node, node);
					return;
				}
				else if (req._trcd.equals("303430"))
				{
					// Settings branches in this style persist the value that getCmd put in
					// req._bleparm under config.devcfg.<code>, copy the device info into the swap
					// store, run the silent swap action, and save. Each then falls through to the
					// success reply below.
					DataHelper.setcfg("config.devcfg.303430", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("303431"))
				{
					DataHelper.setcfg("config.devcfg.303431", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("30342A"))
				{
					DataHelper.setcfg("config.devcfg.30342A", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("30342B"))
				{
					DataHelper.setcfg("config.devcfg.30342B", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("30342C"))
				{
					DataHelper.setcfg("config.devcfg.30342C", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("30342E"))
				{
					DataHelper.setcfg("config.devcfg.30342E", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("30342F"))
				{
					DataHelper.setcfg("config.devcfg.30342F", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("303539"))
				{
					DataHelper.setcfg("config.devcfg.303539", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("303424"))
				{
					DataHelper.setcfg("config.devcfg.303424", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("303438"))
				{
					// The gearbox setting is stored in the device tree with a timestamp rather
					// than in config, and the view is refreshed.
					l.set("lloc.gearbox", req._bleparm);
					l.set("lloc.bdt", System.currentTimeMillis() + "");
					LogManager.i("upd", "lloc.st");
					ControllerHelper.sendUpdate(0, null);
				}
				else if (req._trcd.equals("30342D"))
				{
					DataHelper.setcfg("config.devcfg.30342D", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("30341C"))
				{
					DataHelper.setcfg("config.devcfg.30341C", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("303538"))
				{
					DataHelper.setcfg("config.devcfg.303538", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("30341B"))
				{
					DataHelper.setcfg("config.devcfg.30341B", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("30341A"))
				{
					DataHelper.setcfg("config.devcfg.30341A", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("303411"))
				{
					DataHelper.setcfg("config.devcfg.303411", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("303461"))
				{
					DataHelper.setcfg("config.devcfg.303461", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("303462"))
				{
					DataHelper.setcfg("config.devcfg.303462", req._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", l.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					UtilsField.save();
				}
				else if (req._trcd.equals("303402") && k.equals("00"))
				{
					// Firmware text is the payload after its first two bytes, decoded from hex.
					// The reply goes through the request's _h handler as JSON in req._rsp instead
					// of the slot, and the method returns before the generic success reply.
					node.set("body.firmware", Hex.hexStringToString(msg.msg.substring(4)).toString());
					if (req._h != null)
					{
						UtilsField.setRetCode(node, "000000");
						Message m = new Message();
						m.what = 0;
						m.arg1 = 0;
						m.obj = req;
						req._rsp = node.toJson();
						req._h.sendMessage(m);
					}
					return;
				}
				// Reached by every type-11 request branch that did not return earlier; the
				// requester's slot receives code 000000.
				req._bleparm = "suc";
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(req._slot, 0, node);
				return;
			}
			else
			{
				// With no pending request or no current device, only unsolicited NFC status
				// reports (A3, 11) are handled, and they are only broadcast through onNotify.
				String tpe = msg.msg.substring(0, 2);
				String k = msg.msg.substring(2, 4);
				if (tpe.equals("A3") && k.equals("11"))
				{
					String nfcs = msg.msg.substring(6,8);
					TreeNode nodes = node.node("body.nfcs");
					byte[] nfc = Hex.hex2byte(nfcs);
					for (int i = 0; i < 7; i++)
					{
						nodes.set("[" + String.format("%04X", i) + "].status", (nfc[0] & (1 << i)) > 0 ? "1" : "0");
					}
					
					node.set("body.st", msg.msg.substring(6, 8));
					
					Log.e("nfcsst", nfcs);

					node.set("sys_head.code", "303169");
					node.set("code", "303169");

					ControllerHelper.onNotify(node, node);
					return;
				}
			}
		}
		else if (req != null)
		{
			// Any other reply type ends the pending request. It succeeds when the type is 12 or 18
			// or the sequence byte matches; otherwise the request is dropped without a reply.
			_req = null;
			if (msg.trcd.equals("12") || msg.trcd.equals("18"))
			{
				req._bleparm = "suc";
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(req._slot, 0, node);
				UtilsDialog.hideWaiting();
			}
			else if (req._seq.equals(msg.trsq))
			{
				req._bleparm = "suc";
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(req._slot, 0, node);
				UtilsDialog.hideWaiting();
			}
		}
	}
	
	/**
	 * Cuts exactly mlen characters from buf and resets mlen to 0, so the next onRecvice pass
	 * searches for a header again.
	 */
	@Override
	public boolean getResponse(IBleCmd.BtMsg msg)
	{
		if (buf.length() >= mlen)
		{
			// With mlen 0 this yields an empty pack, which parseMsg rejects by length.
			String pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(pack, msg);
		}
		return false;
	}

	/**
	 * Fills msg from one pack. Layout: 2-character FF, 2-character header mode, 2-character packet
	 * type, sequence byte, payload, 2-character checksum. The two repeated-byte packs move the
	 * handshake to MODE_SET_RAND instead of producing a message.
	 */
	public boolean parseMsg(String pack, IBleCmd.BtMsg msg)
	{
		if (pack.length() < 6)
			return false;
		// These exact 40-character packs are recognised before any decryption and return false, so
		// onMessage ignores them.
		if (pack.equals("FF01010101010101010101010101010101010101"))
		{
			// 网关锁死
			btmode = MODE_SET_RAND;
			return false;
		}
		if (pack.equals("FF02020202020202020202020202020202020202"))
		{
			// 网关锁死
			btmode = MODE_SET_RAND;
			return false;
		}
		if (! chkRsp(pack))
			return false;
		try
		{
			msg.pack = pack;
			// Plain FF00 packs skip decryption.
			if (btencode)
			{
				String type = pack.substring(2, 4);
				if (type.equals("11"))
				{
					// The encrypted part lies between the first 6 and the last 2 characters and
					// must be a whole number of 32-character (16-byte) blocks; a 40-character pack
					// has exactly one.
					String data = pack.substring(6, pack.length() - 2);
					if ((data.length() % 32) != 0)
						return false;
					// FF11 packs are decrypted with the device key. The key is stored in SpUtil
					// just before BleHelper.decrypt, the same order getCmd uses before bleenc.
					String key = UtilsField.btkey(null);
					SpUtil.getInstance().setBtKey(key);
					data = BleHelper.decrypt(data);
					pack = pack.substring(0, 6) + data + pack.substring(pack.length() - 2);
				}
				else if (type.equals("12"))
				{
					// FF12 packs are decrypted with the session key btrand.
					String key = pack.substring(6, pack.length() - 2);
					if ((key.length() % 32) != 0)
						return false;
					SpUtil.getInstance().setBtKey(btrand);
					key = BleHelper.decrypt(key);
					pack = pack.substring(0, 6) + key + pack.substring(pack.length() - 2);
				}
				Log.e("devEXTRA_DATA decode",pack);
			}
			// After decryption, the sequence byte is the first decrypted byte, and msg is
			// everything up to the checksum.
			msg.type = pack.substring(4, 6);
			msg.trsq = pack.substring(6, 8);
			msg.msg = pack.substring(8, pack.length() - 2);
			msg.trcd = msg.type;
		}
		catch(StringIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Cancels and clears the timer while holding _lock.
	 */
	@Override
	public void clear()
	{
		_lock.lock();
		if (_timer != null)
		{
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	@Override
	public void initFrimUpdate(IBleCmd.OnBleMsg onble, int totalSize)
	{
	}
	/**
	 * The periodic tick; sendCmd and setConnect call it as well.
	 */
	@Override
	public void checkThread()
	{
		runThread();
	}

	/**
	 * Tick counter. Every 4th tick resends validation while the link is not validated, and every
	 * 2nd tick reads RSSI once it is.
	 */
	private int _validseq = 0;
	/**
	 * Runs handshake retries and request timeouts.
	 */
	private synchronized void runThread()
	{
		_validseq ++;
		_stimer  = System.currentTimeMillis();
		if (BluetoothControl.isConnected())
		{
			// Validation is also retried after MODE_VALID while btrand is not 32 characters long.
			// For example, ticks 4, 8 and 12 send it and ticks 5 to 7 do not.
			if ((btmode < MODE_VALID || btrand.length() != 32) && (_validseq % 4) == 0)
				sendValid();
			if (btmode == MODE_VALID && (_validseq % 2) == 0)
				BluetoothControl.onReadRemoteRssi();
		}
		try
		{
			if (_req != null)
			{
				// An unlock request (303117) gives up 1500 ms after _tmsend and clears
				// _bleunlocked so that another unlock can fire.
				if (_req._trcd.equals("303117") && (System.currentTimeMillis() - _req._tmsend) > 1500)
				{
					_bleunlocked = 0;
					_req = null;
					return;
				}
				// Past the 2000 ms send deadline, the request is dropped silently. Otherwise, once
				// _expire - 3 is passed, the slot receives error EC0177.
				if (_stimer > _thtime)
				{
					_req = null;
				}
				else if (_stimer > _req._expire - 3)
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		}
		catch(Exception e)
		{
			UtilsDialog.hideWaiting();
		}
	}

	@Override
	public void setScreen(boolean on)
	{
	}
	
	@Override
	public void sendValid()
	{
		// From MODE_UNKNOWN, validation starts only when the connection state is 2. From
		// MODE_VALID, nothing is sent. In GET_RAND or SET_RAND, the frame is sent unconditionally.
		if (btmode >= MODE_VALID || btmode == MODE_UNKNOWN)
		{
			// connection state 2: connected
			if (btmode != MODE_VALID)
			if (BluetoothControl.connState() == 2)
			{
				btmode = MODE_GET_RAND;
				BluetoothControl.sendCfg(cmdValid());
				gsi ++;
			}
		}
		else
		{
			BluetoothControl.sendCfg(cmdValid());
			gsi ++;
		}
	}

	/**
	 * Padding appended to every parameter so that the sequence byte plus parameter fill exactly 32
	 * characters.
	 */
	final String gsFill;
	/**
	 * Builds one outgoing frame: header, packet type, sequence byte, parameter cut to 30
	 * characters, then the checksum. Encrypted frames carry the sequence byte and parameter
	 * encrypted, with the same checksum.
	 */
	public String getCmd(String pkt, String param, boolean encode)
	{
		UtilsField.btkey(null);
		gsSequence ++;
		// Keeps the sequence in one byte: after 255 it restarts at 0.
		if (gsSequence > 255)
			gsSequence = 0;
		// Parameters longer than 30 characters are cut off. For example, "7100" becomes "71"
		// followed by 28 zeros.
		param += gsFill;
		param = param.substring(0, 30);
		String sz = "";
		// Stamps the pending request only once, with the sequence of the first frame built for it.
		if (_req != null && _req._seq.isEmpty())
			_req._seq = String.format("%02X", gsSequence);
		if (encode)
		{
			if (btmode < MODE_VALID)
				sz = String.format("FF11%s%02X%s", pkt, gsSequence, param);
			else
				sz = String.format("FF12%s%02X%s", pkt, gsSequence, param);
		}
		else
			sz = String.format("FF00%s%02X%s", pkt, gsSequence, param);
		LogManager.i("send", sz);
		// The checksum is the byte sum of the plaintext frame modulo 256. For example, an
		// unencrypted cmdTimer with sequence 1 is FF 00 34 01 followed by zeros: 255+0+52+1 = 308,
		// and 308 % 256 = 52 = "34".
		int checksum = 0;
		char[] buff = Hex.hex2char(sz);
		for (int i = 0; i < buff.length; i++)
			checksum += buff[i];
		checksum %= 256;
		if (encode)
		{
			// Only the sequence byte and parameter are encrypted; the header and packet type stay
			// readable for onRecvice's header search.
			sz = String.format("%02X%s", gsSequence, param);
			// Before validation, the device key is used with header FF11; after validation, btrand
			// is used with header FF12. parseMsg selects its key by the same header.
			String key = btmode < MODE_VALID ? UtilsField.btkey(null) : btrand;
			SpUtil.getInstance().setBtKey(key);
			sz = BleHelper.bleenc(sz);
			if (btmode < MODE_VALID)
				sz = String.format("FF11%s%s", pkt, sz);
			else
				sz = String.format("FF12%s%s", pkt, sz);
		}
		else
		{
			sz = String.format("FF00%s%02X%s", pkt, gsSequence, param);
		}
		// The checksum covers the plaintext, even when the body is encrypted.
		sz += String.format("%02X", checksum);
		return sz;
	}
	public String cmdTimer()
	{
		return getCmd("34", "", btencode);
	}
	
	public void sendTimer()
	{
		BluetoothControl.sendCfg(cmdTimer());
	}
	
	public String cmdValid()
	{
		return getCmd("33", btrandkey, btencode);
	}
	
	public String cmdBeacon(String param)
	{
		return getCmd("36", param, btencode);
	}
	
	/**
	 * Lock, unlock, stop and start all use packet 12 and differ only in their parameter.
	 */
	public String cmdLock(String param)
	{
		return getCmd("12", param, btencode);
	}
	
	public String cmdUnLock(String param)
	{
		return getCmd("12", param, btencode);
	}
	
	public String cmdTrunkOpen()
	{
		return getCmd("12", "08" + "000000", btencode);
	}
	
	public String cmdTrunkClose()
	{
		return getCmd("12", "00" + "080000", btencode);
	}
	
	/**
	 * Appends two bytes to param. The first byte comes from the request's 303411 when it is above
	 * zero; otherwise it is "1E" when there is no current device, or else the decimal config value
	 * of 303411 in hex. The second byte is config 303410 in hex. For example, config "20" gives
	 * "14".
	 */
	public String cmdStart(TreeNode node, String param)
	{
		TreeNode l = UtilsField.curdev();
		String rpm = "1E";
		try
		{
			// If a parse fails, the catch keeps whatever rpm held at that point, so the frame may
			// carry one byte or the default.
			if(node.getInt("303411") > 0){
				rpm = String.format("%02X", node.getInt("303411"));
			}else if (l == null){
				rpm = "1E";
			}else{
				rpm = DataHelper.getcfg("config.devcfg.303411");
				rpm = String.format("%02X", Integer.parseInt(rpm));
			}
			// A zero first byte is replaced by the default 1E.
			if (rpm.equals("00"))
				rpm = "1E";
			// Config 303410 is read as a decimal number.
			rpm += String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
		}
		catch(Exception e)
		{
		}
		return getCmd("12", param + rpm, btencode);
	}
	
	public String cmdStop(String param)
	{
		return getCmd("12", param, btencode);
	}
	
	public String cmdPainc()
	{
		return getCmd("12", "00000100", btencode);
	}
	
	/**
	 * Builds the same frame as request 303115.
	 */
	@Override
	public String getValid()
	{
		return cmdUnLock("01000000");
	}

	/**
	 * Maps a request code to a frame. It returns "" for unknown codes and "-" when the request was
	 * answered locally. Settings branches read _req, so they assume a pending request set by
	 * sendCmd.
	 */
	@Override
	public String getCmd(String pkt, TreeNode data)
	{
		if (pkt.equals("303132"))
		{
			//解锁
			return cmdLock("00040000");
		}
		if (pkt.equals("303133"))
		{
			//后备箱解锁
			return cmdLock("04000000");
		}
		if (pkt.equals("303143"))
		{
			//后备箱解锁
			return cmdLock("200000");
		}
		if (pkt.equals("303144"))
		{
			//后备箱解锁
			return cmdLock("002000");
		}
		if (pkt.equals("303101"))
		{
			//寻车
			return cmdPainc();
		}
		if (pkt.equals("303103"))
		{
			//解除防盗
			return cmdLock("00004000");
		}
		if (pkt.equals("303110"))
		{
			//防盗模式
			return cmdLock("00010000");
		}
		if (pkt.equals("303111"))
		{
			//安全模式
			return cmdLock("00050000");
		}
		if (pkt.equals("303115"))
		{
			//车门锁车
			return cmdUnLock("01000000");
		}
		if (pkt.equals("303116"))
		{
			//车门解锁
			return cmdUnLock("05000000");
		}
		if (pkt.equals("303130"))
		{
			//后备箱打开
			return cmdTrunkOpen();
		}
		if (pkt.equals("303131"))
		{
			//后备箱关闭
			return cmdTrunkClose();
		}
		if (pkt.equals("303120"))
		{
			//启动
			return cmdStart(data, "020000");
		}
		if (pkt.equals("303121"))
		{
			//松手刹
			return cmdStart(data, "030000");
		}
		if (pkt.equals("303122"))
		{
			//远程启动
			return cmdStart(data, "070000");
		}
		if (pkt.equals("303124"))
		{
			//关闭
			return cmdStop("00002000");
		}
		if (pkt.equals("303125"))
		{
			//拉手刹
			return cmdStop("00020000");
		}
		if (pkt.equals("303126"))
		{
			//ACC
			return cmdStop("00030000");
		}
		if (pkt.equals("303127"))
		{
			//远程熄火
			return cmdStop("00070000");
		}
		
		if (pkt.equals("303161"))
		{
			//找回里程
			return getCmd("18", "7100", btencode);
		}
		if (pkt.equals("303162"))
		{
			//找回时间
			return getCmd("18", "7200", btencode);
		}
		if (pkt.equals("303163"))
		{
			//找回参数
			return getCmd("18", "7300", btencode);
		}
		if (pkt.equals("303310"))
		{
			//设置开关
			TreeNode l = UtilsField.curdev();
			if (l == null)
				return "";
			// The flags are parsed in base 2, so each getBoolStr result must be a single 0 or 1.
			// With 6 flags, "00" and 8 more flags the result is 16 bits; for example, only
			// vibrate_enable set gives 0x8000, encoded as "8000".
			int num = Integer.parseInt(
					data.getBoolStr("vibrate_enable") + 
					data.getBoolStr("vibrate_call") + 
					data.getBoolStr("vibrate_sms") + 
					data.getBoolStr("dooropen_enable") + 
					data.getBoolStr("dooropen_call") + 
					data.getBoolStr("dooropen_sms") + 
					"00" + 
					data.getBoolStr("start_enable") + 
					data.getBoolStr("start_call") + 
					data.getBoolStr("start_sms") + 
					data.getBoolStr("") + 
					data.getBoolStr("telectrl") + 
					data.getBoolStr("slience") + 
					data.getBoolStr("voltlow") + 
					data.getBoolStr("taskstart"), 2);
			String sz = String.format("%04X", num);
			return getCmd("38", sz, btencode);
		}
		if (pkt.equals("303311"))
		{
			//防盗开关
			int num = Integer.parseInt(
					data.getBoolStr("start") + 
					data.getBoolStr("stop") + 
					data.getBoolStr("lock") + 
					data.getBoolStr("unlock") + 
					data.getBoolStr("notifylock") + 
					data.getBoolStr("notifydoor") + 
					"0000000000", 2);
			String sz = String.format("%04X", num);
			return getCmd("3A", sz, btencode);
		}
		// Text fields are sent as a selector byte, their length as two decimal digits, then their
		// bytes in hex. For example, passwd "1234" gives "0304" + "31323334".
		if (pkt.equals("303301"))
		{
			//修改密码
			String sz = "03"+ String.format("%02d", data.get("passwd").length());
			sz += Hex.bytesToHexString(data.get("passwd").getBytes());
			return getCmd("39", sz, btencode);
		}
		if (pkt.equals("303321"))
		{
			//设置使用手机号
			String sz = "01"+ String.format("%02d", data.get("drv_phone").length());
			sz += Hex.bytesToHexString(data.get("drv_phone").getBytes());
			return getCmd("39", sz, btencode);
		}
		if (pkt.equals("303322"))
		{
			//设置控制1号手机号
			String sz = "01"+ String.format("%02d", data.get("ctlphone1").length());
			sz += Hex.bytesToHexString(data.get("ctlphone1").getBytes());
			return getCmd("39", sz, btencode);
		}
		if (pkt.equals("303323"))
		{
			//设置控制2号手机号
			String sz = "02"+ String.format("%02d", data.get("ctlphone2").length());
			sz += Hex.bytesToHexString(data.get("ctlphone2").getBytes());
			return getCmd("39", sz, btencode);
		}
		// idx is sent as one hex byte after the read or write selector.
		if (pkt.equals("303167"))
		{
			_req._bleparm = pkt;
			//读取设备参数
			String sz = "1110" + String.format("%02X",data.getInt("idx"));
			return getCmd("11", sz, btencode);
		}
		if (pkt.equals("303168"))
		{
			_req._bleparm = pkt;
			//写入设备参数
			String sz = "1111" + String.format("%02X",data.getInt("idx"));
			return getCmd("11", sz, btencode);
		}
		if (pkt.equals("303169"))
		{
			//获取nfc状态
			return getCmd("11", "1101", btencode);
		}
		// When the device is already bound, there is no need to send a frame. The slot gets
		// success, _req is cleared, and "-" tells sendCmd to send nothing.
		if (pkt.equals("303457"))
		{
			UtilsApp.gsBtCtrl();
			if (! BluetoothControl.isBound(UtilsField.tid()))
				return getCmd("3F", "010000", btencode);
			TreeNode msg = new TreeNode();
			msg.clear();
			UtilsField.setRetCode(msg, "000000");
			CmdHelper.sendMessage(_req._slot, 0, msg);
			MediaUtil.onCommand(_req._trcd);
			_req = null;
			UtilsDialog.hideWaiting();
			return "-";
		}
		if (pkt.equals("303458"))
		{
			UtilsApp.gsBtCtrl();
			if (! BluetoothControl.isBound(UtilsField.tid()))
				return getCmd("39", "01", btencode);
			TreeNode msg = new TreeNode();
			msg.clear();
			UtilsField.setRetCode(msg, "000000");
			CmdHelper.sendMessage(_req._slot, 0, msg);
			MediaUtil.onCommand(_req._trcd);
			_req = null;
			UtilsDialog.hideWaiting();
			return "-";
		}
		// The explicit false forces a plain FF00 frame whatever btencode is; the A2xx settings
		// below pass true and are always encrypted.
		if (pkt.equals("303436"))
		{
			//防碰撞
			return getCmd("11", 
					String.format("1103%02X%02X%02X",
							data.getInt("303461"),
							DataHelper.getcfgInt("config.devcfg.303462", 0),
							DataHelper.getcfgInt("config.devcfg.303436", 0)), false);
		}
		// Operator "1" writes the three proximity values; any other operator sends packet 39 with
		// "0101".
		if (pkt.equals("303461"))
		{
			//无感解锁
			if (data.get("operator").equals("1"))
			{
				return getCmd("11", 
						String.format("1103%02X%02X%02X",
								data.getInt("303461"),
								data.getInt("303462"),
								data.getInt("303436")), false);
			}
			else
				return getCmd("39", "0101", false);
		}
		if (pkt.equals("303462"))
		{
			//起速
			if (data.get("operator").equals("1"))
			{
				return getCmd("38", 
						String.format("%02X%02X",
								data.getInt("btpke"),
								data.getInt("btpkerate")), false);
			}
			else
				return getCmd("39", "0101", false);
		}
		// idx is two decimal digits, the name contributes its first 3 bytes (padded with "000"),
		// and the password contributes the first 8 characters of Password.encode.
		if (pkt.equals("303331"))
		{
			//添加蓝牙钥匙
			String sz = "01"+ String.format("%02d", data.getInt("idx"));
			sz += Hex.bytesToHexString((data.get("pname") + "000").getBytes()).substring(0,6);
			String pw = Password.encode(data.get("paswd")).substring(0,8);
			return getCmd("38", sz + pw, btencode);
		}
		if (pkt.equals("303332"))
		{
			//删除3没有使用
			String sz = "02"+ String.format("%02d", data.getInt("idx"));
			return getCmd("38", sz, btencode);
		}
		if (pkt.equals("303333"))
		{
			//车机型号没有使用
			String sz = "03" + "00";
			sz += Password.encode(UtilsUUID.getClientSSN()).substring(0,7);
			return getCmd("38", sz, btencode);
		}
		if (pkt.equals("303334"))
		{
			//动态密码验证
			String sz = "04" + "00";
			sz += Password.encode(data.get("paswd")).substring(0,13);
			return getCmd("38", sz, btencode);
		}
		if (pkt.equals("303409"))
		{
			//车身状态回复
			return getCmd("14", "1003" + data.get("operator"), btencode);
		}
		// The settings branches from here on save the requested value in _req._bleparm, and
		// onMessage persists it once the device confirms. Some values are formatted as hex bytes
		// and others appended unchanged, so those must already be hex.
		if (pkt.equals("303430"))
		{
			//锁车自动落锁
			_req._bleparm = data.get("303430");
			return getCmd("11", "A224" + String.format("%02X", data.getInt("303430")), true);
		}
		if (pkt.equals("303431"))
		{
			//自动解锁
			_req._bleparm = data.get("303431");
			return getCmd("11", "A225" + String.format("%02X", data.getInt("303431")), true);
		}
		if (pkt.equals("30342A"))
		{
			//寻车方式
			_req._bleparm = data.get("30342A");
			return getCmd("11", "A226" + String.format("%02X", data.getInt("30342A")), true);
		}
		if (pkt.equals("30342B"))
		{
			//锁车鸣笛音量
			_req._bleparm = data.get("30342B");
			return getCmd("11", "A227" + data.get("30342B"), true);
		}
		if (pkt.equals("30342C"))
		{
			//解锁鸣笛音量
			_req._bleparm = data.get("30342C");
			return getCmd("11", "A228" + data.get("30342C"), true);
		}
		if (pkt.equals("30342E"))
		{
			//寻车鸣笛音量
			_req._bleparm = data.get("30342E");
			return getCmd("11", "A229" + data.get("30342E"), true);
		}
		if (pkt.equals("30342F"))
		{
			//后备箱中控开关
			_req._bleparm = data.get("30342F");
			return getCmd("11", "A22E" + String.format("%02x", data.getInt("30342F")), true);
		}
		if (pkt.equals("303539"))
		{
			//翻滚断电
			_req._bleparm = data.get("303539");
			return getCmd("11", "A230" + String.format("%02x", data.getInt("303539")), true);
		}
		if (pkt.equals("303424"))
		{
			//布防方式
			_req._bleparm = data.get("303424");
			return getCmd("11", "A22F" + String.format("%02x", data.getInt("303424")), true);
		}
		if (pkt.equals("303438"))
		{
			//启动布防开关
			_req._bleparm = data.get("gearbox");
			return getCmd("11", "A101" + String.format("%02x", data.getInt("gearbox")), true);
		}
		if (pkt.equals("30342D"))
		{
			//布防宣告
			_req._bleparm = data.get("30342D");
			return getCmd("11", "A22A" + data.get("30342D"), true);
		}
		if (pkt.equals("30341C"))
		{
			//报警语音
			_req._bleparm = data.get("30341C");
			return getCmd("11", "A22B" + data.get("30341C"), true);
		}
		if (pkt.equals("303538"))
		{
			//助力转向
			_req._bleparm = data.get("303538");
			return getCmd("11", "A22C" + data.get("303538"), true);
		}
		if (pkt.equals("30341B"))
		{
			//电磁锁
			_req._bleparm = data.get("30341B");
			return getCmd("11", "A22D" + data.get("30341B"), true);
		}
		if (pkt.equals("30341A"))
		{
			//停车通风
			_req._bleparm = data.get("30341A");
			return getCmd("11", "A232" + String.format("%02x", data.getInt("30341A")), true);
		}
		if (pkt.equals("303411"))
		{
			//空调转速
			_req._bleparm = data.get("303411");
			return getCmd("11", "A231" + String.format("%02x", data.getInt("303411")), true);
		}
		return "";
	}

	/**
	 * Returns 0 when proximity unlock is off or when it fired, and -1 when suppressed. It fires
	 * only with the screen on, no unlock since the last reset, and more than 900 ms since the last
	 * attempt.
	 */
	@Override
	public int sendBleUnlock()
	{
		long now = System.currentTimeMillis();
		if (!UtilsField.isBlePke())
			return 0;
		// _bleunlocked allows only one unlock until setConnect or a 303117 timeout resets it.
		if (Shake.isScreenOn() && _bleunlocked == 0 && (now - _lstime) > 900)
		{
			_lstime = now;
			BLESend.BleForceUnlock();
			_bleunlocked = 1;
			return 0;
		}
		else
		{
			return -1;
		}
	}
	public boolean chkRsp(String pack)
	{
		return true;
	}

	/**
	 * Toggles the lock on shake. A positive lloc.lockst unlocks and stores 0, anything else locks
	 * and stores 1, and every path returns 1.
	 */
	@Override
	public int bleShake()
	{
		TreeNode l = UtilsField.curdev();
		if (l == null || !BLESend.isValid() || !UtilsField.isShake())
			return 1;
		if (l.getInt("lloc.lockst") > 0)
		{
			l.set("lloc.lockst", "0");
			BLESend.Unlock();
			MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
			ControllerHelper.sendUpdate(0, null);
		}
		else 
		{
			BLESend.Lock();
			l.set("lloc.lockst", "1");
			MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
			ControllerHelper.sendUpdate(0, null);
		}
		return 1;
	}

	@Override
	public void sendFirm(String firm)
	{
	}
	@Override
	public void sendFirmInfo(String firm)
	{
	}
	@Override
	public void sendFirmUpdate(String firm)
	{
	}
	@Override
	public void sendFirmCheck(String firm)
	{
	}

	@Override
	public int bleLock()
	{
		return 0;
	}
	@Override
	public int bleUnLock()
	{
		return 0;
	}
}
