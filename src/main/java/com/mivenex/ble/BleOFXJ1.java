/*
 * Speaks a hex-text Bluetooth LE frame protocol to a device: it builds fixed-size frames,
 * optionally encrypts them, feeds the incoming character stream back into frames, and routes each
 * reply to the request waiting for it. A connection moves through the MODE_* states:
 * setConnect(true) starts a password validation (type 33), and the reply stores the session key in
 * btrand and sets MODE_VALID. Only then does sendCmd turn request codes into frames through getCmd
 * or getCmdSwap. Replies arrive through onRecvice, getResponse, parseMsg and onMessage, which
 * answer the pending _req or _swapreq. runThread, run from checkThread, retries validation and
 * expires requests that got no reply.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleOFXJ1 extends IBleCmd{
	
	/**
	 * Frame sequence byte shared by all instances; getCmd pre-increments it and resets it to 0
	 * once it passes 0xFF, so it runs 1..255, then 0.
	 */
	static int gsSequence = 0;
	static int gsi;
	private long _stimer;
	private Timer _timer;
	/**
	 * Current handshake state, one of the MODE_* constants. It is static, so every instance sees
	 * the same state.
	 */
	static int btmode=0;
	long _stime,_thtime;
	long _contime;
	/**
	 * Session key taken from a successful type 33 reply (sequence byte plus payload). runThread
	 * counts the link as unvalidated until it holds 32 hex characters.
	 */
	static String btrand = "";
	/**
	 * Module name sent by request 303335; it is copied into the current device when the type 37
	 * acknowledgement arrives.
	 */
	static String _bt_mod_name = "";
	char _spaswd;
	/**
	 * Held while _req is sent or answered, so a reply is not handled halfway through a send.
	 */
	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();
	
	/**
	 * 32 zero hex characters that getCmds appends before cutting the packet data to 30 characters.
	 */
	final String gsFill = "00" +"00"+"00"+"00"+"00"+"00" +"00"+"00"+"00"+"00"+"00"+"00" +"00"+"00"+"00"+"00";
	/**
	 * Received hex text that has not yet been used as a frame.
	 */
	String buf;
	/**
	 * Expected frame length in hex characters. 0 means no frame header has been found yet;
	 * onRecvice sets it to 40 (20 bytes) once it finds one.
	 */
	int mlen=0;
	int _init;
	/**
	 * "01" followed by the stored device password, or empty when the device has none; null until
	 * getkey runs.
	 */
	String _paswd=null;
	/**
	 * Set to 1 while the password dialog is open, so sendValid does not open a second one.
	 */
	int _clrlock=0;
	/**
	 * The code compares modes with < and >=, so the constants must stay in this ascending order.
	 */
	static final int MODE_UNKNOWN=0;
	static final int MODE_GET_RAND=1;
	static final int MODE_SET_RAND=2;
	static final int MODE_VALID=3;
	/**
	 * Counts validation attempts since the last successful type 33 reply, which resets it.
	 */
	int _recheck=0;
	/**
	 * Packets of the current multi-packet request. _cmdrsp collects the reply chunks keyed by
	 * two-digit hex packet index; the TreeMap keeps them in index order.
	 */
	List<String> _cmds = new ArrayList();
	Map<String, String>    _cmdrsp=new TreeMap<String, String>();
	/**
	 * Passed to getCmds as the sequence byte of multi-packet frames.
	 */
	long _packseq=1;
	/**
	 * Single-frame request that is waiting for a reply; _swapreq is the multi-packet request,
	 * which is tracked separately.
	 */
	CmdRequest _req;
	CmdRequest _swapreq;
	String _uuid;
	/**
	 * Counts runThread calls; validation is resent on every fourth call and the count is reset on
	 * connect.
	 */
	private int _validseq = 0;
	/**
	 * When true, frames built with ck set are encrypted and carry header FF11 or FF12 instead of
	 * FF00.
	 */
	public static boolean btencode = true;


	@Override
	public void sendCmd(CmdRequest req) {
		// Timeouts and validation retries are run first, so an expired _req is answered before it
		// is replaced.
		checkThread();
		boolean isSwap=false;

		// Commands go out only after validation on a live link; otherwise the else branch answers
		// _hb with EC0175.
		if(btmode == MODE_VALID && BluetoothControl.isConnected())
		{
			// These two codes need multi-packet frames and are tracked in _swapreq instead of
			// _req.
			if (req._trcd.equals("303420")||req._trcd.equals("303402"))
			{	isSwap = true;
			}
			if(!isSwap)
			{
				_cmdlock.lock();
				try {
				_stime = System.currentTimeMillis();
				// Reply deadline of 5 s after sending; runThread answers EC0177 once it passes.
				_thtime= _stime + 5000;
				_req = req;
				// An empty sequence lets getCmd stamp this request with the sequence byte of the
				// frame it builds, so the reply can be matched by trsq.
				req._seq="";
				String cmds = getCmd(req._trcd, req._keys);
				// An empty result means the code is unknown or was refused. 303330 is excluded
				// because its refusal path has already called its own action.
				if(cmds.isEmpty())
				{
					if (!req._trcd.equals("303330"))
					{
						TreeNode rsp = new TreeNode();
						UtilsField.setRetCode(rsp, "EC0179");
						CmdHelper.sendMessage(req._slot, 0, rsp);
					}
					_req = null;
				}
				else {
					// "-" means getCmd already answered the request itself (303457 on a bonded
					// device), so nothing is sent.
					if(!cmds.equals("-"))
						BluetoothControl.sendCfg(cmds);
				}

				} finally {
				_cmdlock.unlock();
				}
			}
			else  {
				// Chunks left over from an earlier multi-packet request are dropped before new
				// packets are built.
				_cmds.clear();
				_cmdrsp.clear();
				String cmdHead="";
				_cmds =  getCmdSwap(req._trcd, req._keys);
				_swapreq = req;
				_swapreq._expire = System.currentTimeMillis();
				// Each packet adds 2500 ms to the deadline; three packets give send time + 7500
				// ms.
				for (int i=0;i<_cmds.size();i++){
					_swapreq._expire = _swapreq._expire + 2500;
					cmdHead = cmdHead  + _cmds.get(i);
				}
				// All packets are joined and handed to sendCfg in one call.
				BluetoothControl.sendCfg(cmdHead);
			}
		}
		else
		{
			if(req._hb!=null)
			{
				{
					TreeNode rsp = new TreeNode();
					rsp.clear();
					UtilsField.setRetCode(rsp, "EC0175");
					Message msg5 = new Message();
					msg5.what = 0;
					msg5.obj = (Object)rsp.toJson();
					req._hb.sendMessage(msg5);
				}
			}

			_req = null;
		}
	}

	/**
	 * Splits one logical command into packets for the E0 channel. For 303420 the inner command is
	 * "EF", a length byte (data bytes + 1), "57" (write, operator "1") or "52" (read), then the
	 * data. For example, addr "0010" and value "AB" give "EF04570010AB". The command is cut into
	 * 24-character chunks, and Total is the ceiling: a 30-character command gives 2 packets, of 24
	 * and 6 characters. Any other code gives an empty list.
	 */
	public List<String> getCmdSwap (String trcd, TreeNode keys){
		List<String> cmds = new ArrayList();
		if (trcd.equals("303420")||trcd.equals("303402")) {
			//长数据Total;CurPacket;Len+data
			if(trcd.equals("303420")) {
				String cmd = "";
				String dat = keys.get("addr") + keys.get("value");
				if (keys.get("operator").equals("1"))
					cmd = String.format("EF%02X57", (dat.length() / 2 + 1)) + dat;
				else
					cmd = String.format("EF%02X52", (keys.get("addr").length() / 2 + 1)) + keys.get("addr");
				int Total = (cmd.length() / 24) + ((cmd.length() % 24)>0?1:0);
				int cnt = 1;
				while (!cmd.isEmpty()) {
					if (cmd.length() > 24) {
						dat = cmd.substring(0, 24);
						cmd = cmd.substring(24);
					} else {
						dat = cmd;
						cmd = "";
					}
					cmds.add(getCmds("E0", _packseq, Total, cnt, dat, false));
					cnt++;
				}
			}
			else if(trcd.equals("303402")) {
				String cmd = "";
				cmd = String.format("EF%02X3F", (1));
				cmds.add(getCmds("E0", _packseq, 1, 1, cmd, false));
			 }
		}
		return cmds;
	}
	/**
	 * Builds one 40-character packet: "FF", a header byte, cmdrcd, sequence, then 15 bytes of
	 * total, index and payload length followed by the payload. For example, "EF013F" becomes
	 * "010103EF013F" padded to 30 characters. Each part is 2+2+2+2+30 characters, then a
	 * 2-character checksum, matching the receive length of 40. The checksum is taken over the
	 * plain frame, even when ck replaces the body with encrypted text.
	 */
	private  String getCmds(String cmdrcd,long xor,int total,int cnt,String cmd,boolean ck) {
		UtilsField.btkey(null);
		String gsdata = String.format("%02X%02X%02X",total, cnt, (cmd.length() / 2)) + cmd + gsFill;
		// A full 24-character chunk plus the 6-character header fills exactly these 30 characters;
		// the padding covers shorter chunks.
		gsdata = gsdata.substring(0, 30);
		if(_swapreq!=null) {
			// The sequence is recorded only if the pending multi-packet request has none.
			if(_swapreq._seq==null||_swapreq._seq.isEmpty())
				_swapreq._seq = String.format("%02X", xor);
		}

		String cmd1;
		if(ck)
			cmd1 = String.format("FF12%s%02X%s", cmdrcd, xor, gsdata);
		else
			cmd1 = String.format("FF00%s%02X%s", cmdrcd, xor, gsdata);
		LogManager.i("EXTRA_DATA BLE Send",cmd1);
		// checksum: sum of the plain packet bytes modulo 256
		char[] c = Hex.hex2char(cmd1 );
		int sum = 0;
		for (int i = 0; i < c.length; i++) {
			sum = sum + c[i];
		}
		int check = sum % 256;

		if(ck)
		{
			String edata;
			String sss = String.format( "%02X", xor);
			edata = sss + gsdata;
			String en  = btrand;
			SpUtil.getInstance().setBtKey(en);
			String bleEn;
			bleEn = BleHelper.bleenc(edata);

			if(btmode <MODE_VALID)
				edata = String.format("FF11%s%s", cmdrcd, bleEn);
			else
				edata = String.format("FF12%s%s", cmdrcd, bleEn);
			cmd1 = edata;
		}
		else
			cmd1 = String.format("FF00%s%02X%s", cmdrcd, xor, gsdata);
		return String.format("%s%02X", cmd1, check);
	}
	/**
	 * Rebuilds _paswd from the current device's bld_paswd field and caches the client MAC address
	 * in _uuid. With no current device it returns -1 and leaves _paswd as it was.
	 */
	int getkey()
	{
		UtilsField.btkey ();
		TreeNode dev = UtilsField.curdev();
		_uuid = UtilsUUID.getClientBtMac();

		if(dev==null)
			return -1;
		_paswd="";
		_paswd="01" +dev.get("bld_paswd");
		// A lone "01" prefix means no password is stored, and it becomes empty so that callers
		// prompt the user for one.
		if(_paswd.equals("01"))
			_paswd="";
		return 0;
	}

	/**
	 * Runs only during GET_RAND or SET_RAND. Without a password it opens the dialog at most once,
	 * and only if a BLE password is configured and UtilsField.login() is positive. Otherwise it
	 * sends a type 33 frame that carries _paswd.
	 */
	@Override
	public synchronized void sendValid(){
		if(btmode>=MODE_VALID || btmode==MODE_UNKNOWN)
			return;
		if(_paswd==null || _paswd.isEmpty())
			getkey();
		if(_paswd==null || _paswd.isEmpty()){
			if(_clrlock==0 && !UtilsBt.getBlePaswd().isEmpty() && UtilsField.login()>0) {
				_clrlock=1;
				sendGetPaswd();
			}
			return;
		}
		try {
			BluetoothControl.sendCfg(getCmd("33", _paswd,btencode));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Sends a type 34 frame with payload "0041", always unencrypted.
	 */
	public void sendDis(){
		BluetoothControl.sendCfg(getCmd("34", "0041",false));
	}
	String _setpaswd;
	/**
	 * Asks the user for the device password in a modal dialog on the top activity's UI thread.
	 * Each button path resets _clrlock, so sendValid can prompt again later.
	 */
	public void sendGetPaswd(){
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
		public void run() {
			final EditText inputServer = new EditText(ConfigActivity.topActivity());
			inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
				builder.setTitle(Lang.get("lang.ble.conn.setmsg") + Lang.get("lang.ble.info.paswd_hint"))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(inputServer)
						.setNegativeButton(Lang.get("lang.common.keys.cancel"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								BluetoothControl.disconnect();
								UtilsBt.setPaswd("");
								_paswd = "";
								_clrlock = 0;
							}
						});
				builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String hostPort = inputServer.getText().toString();
						TreeNode dev = UtilsField.curdev();
						// Passwords shorter than 6 characters are refused, and the dialog closes
						// without sending anything.
						if(hostPort.length()<6) {
							UtilsDialog.showAlert("lang.ble.alert.paswd_les6",null);
							_clrlock = 0;
							return;
						}
						if (dev != null) {
							UtilsBt.setPaswd(hostPort);
							UtilsField.saveDevs();
							// getkey must run after the new password is saved, so that _paswd
							// holds "01" plus the new value before the type 33 frame is built.
							getkey();
							BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
						}
						_clrlock=0;
					}
				});
			// The dialog cannot be dismissed by back or outside touch, so one of the two buttons
			// always resets _clrlock.
			builder.setCancelable(false);
			builder.show();
	    }
});
	 }
	
	@Override
	public void setConnect(boolean b) {
		if(!b)
		{
			btmode = MODE_UNKNOWN;
			this.clear();
			UtilsField.updateBtSt();
		}
		else
		{
			btmode = MODE_GET_RAND;
			getkey();
			_validseq=0;
			sendValid();
			_recheck++;
			UtilsField.updateBtSt();
		}
	}
	
	/**
	 * Collects incoming hex text and cuts it into frames. A header is "FF" followed by 00, 01, 02,
	 * 11 or 12. Once a header is found, mlen is set to 40 and onMessage is called when 40
	 * characters are present. Without a header, one byte (2 characters) is dropped at a time, so
	 * "A1FF00…" loses "A1" first. The loop handles several frames in one chunk. The method always
	 * returns false.
	 */
	@Override
	public boolean onRecvice(String msg) {
		buf = buf + msg;
		while(buf.length()>=4)
		{
			if(mlen>0 && buf.substring(0, 2).equals("FF") && (buf.substring(2,4).equals("00")||buf.substring(2,4).equals("01") ||buf.substring(2,4).equals("02")||buf.substring(2,4).equals("11")||buf.substring(2,4).equals("12")))
			{
				// Not enough characters yet; the partial frame stays in buf until the next call.
				if(buf.length()>= mlen)
					onMessage();
				else
					return false;
			}
			else
			{
				while(buf.length()>=4)
				{
					if(buf.substring(0, 2).equals("FF") && (buf.substring(2,4).equals("00")||buf.substring(2,4).equals("01")||buf.substring(2,4).equals("02")||buf.substring(2,4).equals("11")||buf.substring(2,4).equals("12")))
						break;
					buf = buf.substring(2);
				}
				if(buf.length()<4)
					return false;
				mlen = 40;

			}
		}
		return false;
	}

	/**
	 * Handles a type 69 status frame. It starts from a copy of the device's "lloc" node, rebuilds
	 * "vst" and decodes the optional byte fields, then sends the result on through
	 * SendTcpStatus.onStatusBt. The decoding reads up to character 26 while the guard only asks
	 * for 10, so a short frame ends in the caught exception.
	 */
	public void parserStatus(BtMsg bts)
	{
		TreeNode dev = UtilsField.curdev();
		TreeNode msg = new TreeNode();
		char[] c = Hex.hex2char(bts.msg);

		if(dev==null || bts.msg.length()<10)
			return;
		msg.copy(dev.node("lloc")) ;
		try {
			byte status = (byte) c[0];
		String vst=msg.get("vst");
		// A missing or all-zero vst is replaced by a default, so substring(10) always has 6
		// characters to keep.
		if(vst.length()!=16||vst.equals("0000000000000000"))
		vst = "0000001000000000";
		// Payload characters 2-8 are kept in order and the next two bytes are swapped. For a
		// payload "00AABBCCDDEE…" this gives "AABBCC" + "EE" + "DD", followed by the last 6
		// characters of the old vst.
		msg.set("vst", bts.msg.substring(2,8) + bts.msg.substring(10,12) + bts.msg.substring(8,10) +vst.substring(10));
		// These three values are saved and put back after parseVstStatus, so the bytes written
		// here do not change them.
		String gsmol = msg.get("gsmol");
		String gsmst = msg.get("gsmst");
		String gpsol = msg.get("gpsol");

		UtilsField.parseVstStatus(msg);
		msg.set("gsmol", gsmol);
		msg.set("gpsol", gpsol);
		msg.set("gsmst", gsmst);
			LogManager.i("msg",(bts.msg )+ "," + (bts.msg.substring(24,26) ));

			// A value of FF (FFFFFF for mileage) means the field is absent and the old value is
			// kept.
			if (!bts.msg.substring(12, 14).equals("FF"))
					msg.set("volt", "" +  Integer.parseInt( bts.msg.substring(12, 14),16));
			if (!bts.msg.substring(14, 16).equals("FF"))
				msg.set("speed", "" +  Integer.parseInt(bts.msg.substring(14, 16),16));
			if (!bts.msg.substring(16, 18).equals("FF"))
				msg.set("fuel", "" +  Integer.parseInt( bts.msg.substring(16, 18),16));
			if (!bts.msg.substring(18, 24).equals("FFFFFF"))
				msg.set("mileage", "" +  Integer.parseInt( bts.msg.substring(18, 24),16));
			if (!bts.msg.substring(24, 26).equals("FF")) {
				// Temperature is stored with an offset of 40: 0x64 (100) becomes 60.
				msg.set("temp", "" + (Integer.parseInt(bts.msg.substring(24, 26), 16) - 40));
				msg.set("fmtmp", UtilsField.getStTempStr(msg));
			}
			msg.set("tid", UtilsField.tid());
			UtilsField.parseVstStatus(msg);
		SendTcpStatus.onStatusBt(msg);
		}
		catch (java.lang.NullPointerException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Handles one complete frame. It copies _req once at the start and then chooses a branch by
	 * frame type. Branches that end a request answer it through its slot, _hbs or _h, and set _req
	 * to null. Branches not tied to a request (69, 33) return early.
	 */
	public void onMessage() {

		BtMsg msg = new BtMsg();
		TreeNode rsp = new TreeNode();
		CmdRequest req = _req;
		if(getResponse(msg) && msg.trcd!=null && msg.type!=null)
		{
			if(msg.type.equals("69"))
			{
				parserStatus(msg);
				return;
			}
			if(msg.type.equals("33"))
			{
				// A first payload byte of 01 means the password was refused. Clearing it and
				// entering SET_RAND makes the next sendValid prompt the user.
				if(msg.msg.substring(0,2).equals("01"))
				{
					UtilsBt.setPaswd("");
					_paswd="";
					btmode = MODE_SET_RAND;
					return;
				}
				// After decryption a 40-character frame holds a 2-character trsq and a
				// 30-character payload, so btrand gets the 32 characters that runThread checks
				// for.
				btrand = msg.trsq+msg.msg;
				btmode = MODE_VALID;
				UtilsField.updateBtSt();
				_recheck=0;
				return;
			}
			if(msg.type.equals("30"))
			{
				// Acknowledgement of a password change: the value chosen in getCmd for 303330
				// becomes the stored BLE password.
				UtilsBt.setPaswd(_setpaswd);
				UtilsDialog.hideWaiting();
				_cmdlock.lock();
				if(req!=null)
				{
					if(req._hbs!=null)
						req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					_req = null;
				}
				UtilsField.curdev().set("paswd","");
				UtilsField.saveDevs();
		        _cmdlock.unlock();
				return;
			}
			if(msg.type.equals("37"))
			{
				UtilsDialog.hideWaiting();
				_cmdlock.lock();
				if(req!=null)
				{
					// For a rename, the name saved in _bt_mod_name becomes both tname and tid of
					// the current device.
					if(req._trcd.equals("303335"))
					{
						TreeNode dv = UtilsField.curdev();
						dv.set("tname", _bt_mod_name);
						dv.set("tid", _bt_mod_name);
						UtilsField.saveDevs(null);
					}
					if(req._hbs!=null)
						req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					_req = null;
				}
		        _cmdlock.unlock();
				return;
			}
			// Beacon lock and unlock replies only record timestamps and clear pkecmd. No answer is
			// sent and _req stays set, so the request ends through runThread's deadline.
			if(msg.type.equals("39")) {
				BLESend._tmunlock = System.currentTimeMillis();
				if(req != null) {
					if(req._trcd.equals("303117") )
					{
						BLESend._tmunlock = System.currentTimeMillis();
						pkecmd="";
						return;
					}
					if(req._trcd.equals("303112"))
					{
						BLESend._tmlock = System.currentTimeMillis();
						pkecmd="";
						return;
					}
					if(req._trcd.equals("303119")) {
						pkecmd="";
						return;
					}
				}
				return;
			}
			if(msg.type.equals("38"))
			{
				UtilsDialog.hideWaiting();
				_cmdlock.lock();
				if(req!=null)
				{
					// After adding a key (303331), the Bluetooth link is marked busy for the next
					// 60 seconds.
					if(req._trcd.equals("303331"))
						MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60000);//wait +60s
					if(req._hbs!=null)
						req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					_req = null;
				}
		        _cmdlock.unlock();
				return;
			}
			if(msg.type.equals("10") || msg.type.equals("11"))
			{
				UtilsDialog.hideWaiting();
				String status = msg.msg.substring(0, 2);
				try {
					// Six settings bytes follow a status byte of 00, in the same order that 303461
					// writes them. For example, "000105C8B40203" gives btpke "1", rate 5,
					// rssi_unlock 200, rssi_lock 180, key_303130 2 and key_powdey 3.
					if (status.equals("00") && msg.msg.length() >= 14) {
						rsp.set("body.btpke", (msg.msg.substring(2, 4).equals("00")) ? "0" : "1");
						rsp.set("body.btpkerate", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));
						rsp.set("body.rssi_unlock", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
						rsp.set("body.rssi_lock", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
						rsp.set("body.key_303130", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
						rsp.set("body.key_powdey", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
					}
				}catch (Exception e)
				{
					// malformed settings are ignored
				}
				if(req!=null)
				{
					rsp.set("req_rsp","1");
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					// The status byte is also passed to ActionBleSync for this request code.
					ActionBleSync.addResponse(req._trcd,status);
					_req = null;
				}
				return;
			}
			if(msg.type.equals("3F"))
			{
				if(req!=null)
				{
					if(req._hbs!=null)
						req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					_req = null;
					UtilsDialog.hideWaiting();
					// The request is answered first; bonding starts one second later on the main
					// looper, and any RuntimeException it throws is ignored.
					final Handler cHandler = new Handler(Looper.getMainLooper());
					// start bonding one second later on the main thread
					Runnable runable  = new Runnable() {
						@Override
						public void run() {
							try {
								UtilsApp.gsBtCtrl().createBond();
							}catch (RuntimeException e)
							{}

						}
					};
					cHandler.postDelayed(runable, 1000);
					return;
				}
				return;
			}
			if(msg.type.equals("35"))
			{
				_cmdlock.lock();
				if(req!=null)
				{
					 // A reply completes the request when the request has no sequence and the
					 // frame type is 35, or when the sequences match. Any other reply only hides
					 // the waiting dialog.
					 if(req._seq==null&&msg.trcd.equals("35"))
					{
						if(req._hbs!=null)
							req._hbs.sendEmptyMessage(0);
						req._bleparm = "suc";
						rsp.clear();
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(req._slot, 0, rsp);
						_req = null;
						UtilsDialog.hideWaiting();
					}
					 else if(req!=null&&(req._seq.equals(msg.trsq))){
						if(req._hbs!=null)
							req._hbs.sendEmptyMessage(0);
						req._bleparm = "suc";
						rsp.clear();
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(req._slot, 0, rsp);
						_req = null;
						UtilsDialog.hideWaiting();
					}
					else
						UtilsDialog.hideWaiting();
				}
		        _cmdlock.unlock();
				return;
			}
			if(msg.type.equals("34"))
			{
				if(req!=null)
				{
					// A reply that starts with FFFF (sent by 303463) carries the host RSSI in its
					// next byte. _req is cleared without a slot message.
					if(msg.msg.length()>=6 && msg.msg.substring(0, 4).equals("FFFF"))
					{
						UtilsApp.gsIbeacon().setHostRssi(Integer.parseInt(msg.msg.substring(4, 6),16));
						UtilsDialog.hideWaiting();
						_req = null;
					}
				}
					return;
			}
			if(msg.type.equals("3C"))
			{
				// Only media requests, whose codes start with "30316", are handled. Payload byte 1
				// selects the media type and byte 2 is the media index or state.
				if(req != null&& req._trcd.startsWith("30316")) {
					rsp.clear();
					String mediatype = msg.msg.substring(2,4);
					String mediaid = msg.msg.substring(4,6);
					if(mediatype.equals("01")) {
						// Index FF for type 01 is answered with TE0211; type FF gives TE0213 and
						// type F2 gives TE0212.
						if(mediaid.equals("FF")) {
							rsp.set("body.idx", mediaid);
							UtilsField.setRetCode(rsp, "TE0211");
							MediaUtil.onCommand(req._trcd);
						}else {
							rsp.set("body.idx", mediaid);
							UtilsField.setRetCode(rsp, "000000");
							MediaUtil.onCommand(req._trcd);
						}
					}
					else if (mediatype.equals("FF")) {
						UtilsField.setRetCode(rsp, "TE0213");
						MediaUtil.onCommand(req._trcd);
					}
					else if(mediatype.equals("02"))
					{
						rsp.set("body.idx",mediaid);
						UtilsField.setRetCode(rsp, "000000");
						MediaUtil.onCommand(req._trcd);
					}
					else if(mediatype.equals("F2"))
					{
						rsp.set("body.idx",mediaid);
						UtilsField.setRetCode(rsp, "TE0212");
						MediaUtil.onCommand(req._trcd);
					}
					else if(mediatype.equals("04")) {
						rsp.set("body.st",mediaid);
						rsp.set("sys_head.code",req._trcd);
						UtilsField.setRetCode(rsp, "000000");
						MediaUtil.onCommand(req._trcd);
					}
					else {
						rsp.set("body.idx",mediaid);
						UtilsField.setRetCode(rsp, "000000");
						// Only this fallback case also answers the slot; every case answers
						// through req._h with arg2 999 and the JSON in req._rsp.
						CmdHelper.sendMessage(req._slot, 0, rsp);
						MediaUtil.onCommand(req._trcd);
					}
					Message msgh = new Message();
					msgh.what = 0;
					msgh.arg1 = 0;
					msgh.arg2 = 999;
					msgh.obj = req;
					req._rsp = rsp.toJson();
					req._h.sendMessage(msgh);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				return;
			}
			// Reassembles multi-packet replies. Payload byte 0 is the total, byte 1 the packet
			// index and byte 2 the data length. The data starts at character 6, or at 10 for
			// packet 01, which skips two more bytes. When the number of stored chunks equals the
			// total, the chunks are joined in index order.
			if(msg.type.equals("E0"))
			{
				if(_swapreq!=null)
				{
					try {
						if(msg.msg.substring(2, 4).equals("01"))
							_cmdrsp.put(msg.msg.substring(2, 4), msg.msg.substring(10, (Integer.parseInt(msg.msg.substring(4, 6),16)*2 + 6)));
						else
							_cmdrsp.put(msg.msg.substring(2, 4), msg.msg.substring(6, (Integer.parseInt(msg.msg.substring(4, 6),16)*2 + 6)));
						int total = Integer.parseInt(msg.msg.substring(0, 2),16);
						String resp = "";
						if(_cmdrsp.size()==total) {
							for (String key : _cmdrsp.keySet()) {
								resp = resp + _cmdrsp.get(key);
							}
							if (_swapreq._trcd.equals("303420")) {
								String Addr = _swapreq._keys.get("value");
								rsp.clear();
								// A joined reply of at least 38 characters gives the address
								// (characters 2-6) and the value after it.
								if(resp.length()>=38) {
									rsp.set("body.addr", resp.substring(2,6));
									rsp.set("body.value", resp.substring(6));

								}
								else
									ToastUtil.makeText("invalid ", 17);
								if(_swapreq._h!=null) {
									// With a result handler, the reply goes back through _h with
									// arg2 999; without one, _hb receives EC0180.
									UtilsField.setRetCode(rsp, "000000");
									Message msgh = new Message();
									msgh.what = 0;
									msgh.arg1 = 0;
									msgh.arg2 = 999;
									msgh.obj = _swapreq;
									_swapreq._rsp = rsp.toJson();
									_swapreq._h.sendMessage(msgh);
									_swapreq = null;
									_cmds.clear();
									_cmdrsp.clear();
									return;
								}
								else {
									UtilsField.setRetCode(rsp, "EC0180");
									Message msgh = new Message();
									msgh.what = 0;
									msgh.obj =(Object)rsp.toJson();
									_swapreq._hb.sendMessage(msgh);
									_swapreq = null;
									_cmds.clear();
									_cmdrsp.clear();
									return;
								}


							} else if (_swapreq._trcd.equals("303402"))
							{

								// A firmware reply starts with byte 76; the rest is hex text
								// decoded into the firmware string.
								if (resp.length() >= 6 && resp.substring(0,2).equals("76")) {
									rsp.set("body.firmware", Hex.hexStringToString(resp.substring(2)).toString());
								} else {
									ToastUtil.makeText("invalid ", 17);
								}

								if(_swapreq._h!=null) {
									UtilsField.setRetCode(rsp, "000000");
									Message msgh = new Message();
									msgh.what = 0;
									msgh.arg1 = 0;
									msgh.obj = _swapreq;
									_swapreq._rsp = rsp.toJson();
									_swapreq._h.sendMessage(msgh);
									_swapreq = null;
									_cmds.clear();
									_cmdrsp.clear();
									return;
								}
								else {
									UtilsField.setRetCode(rsp, "EC0180");
									Message msgh = new Message();
									msgh.what = 0;
									msgh.obj = (Object)rsp.toJson();
									_swapreq._hb.sendMessage(msgh);
									_swapreq = null;
									_cmds.clear();
									_cmdrsp.clear();
									return;
								}
							}
						}
					}
					catch (Exception outofb)
					{
						outofb.printStackTrace();
					}
				}
				return;
			}
			// All other types, such as 12 for lock, start and trunk, land here; both locks are
			// held while the request is matched.
			_cmdlock.lock();
			if(req !=null)
			{
				_seqlock.lock();
			 if(req._trcd.equals("303117") ) {
					BLESend._tmunlock = System.currentTimeMillis();
					pkecmd = "";
				}
				else if(req._trcd.equals("303112")) {
					BLESend._tmlock = System.currentTimeMillis();
					pkecmd = "";
				}
				else if(req._trcd.equals("303119")) {
					pkecmd="";
				}
				// The reply completes the request when the request has no sequence and the type is
				// 12, or when the sequences match.
				if(req._seq==null&&msg.trcd.equals("12"))
				{
					if(req._hbs!=null)
						req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");


					CmdHelper.sendMessage(req._slot, 0, rsp);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				else if(req._seq.equals(msg.trsq)){
					if(req._hbs!=null)
						req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				else if(msg.trcd.equals("12"))
				{
					Handler headh = req._hbs;
					if(headh!=null)
						headh.sendEmptyMessage(0);
				}
				_seqlock.unlock();
			}
	        _cmdlock.unlock();
		}
		
	}
	/**
	 * Takes exactly mlen characters off the front of buf and resets mlen to 0, so onRecvice
	 * searches for the next header.
	 */
	@Override
	public boolean getResponse(BtMsg msg)
	{
		if(buf.length()>=mlen)
		{

			String msgs = buf.substring(0, mlen);

			buf =buf.substring(mlen);
			mlen = 0;
			return parseMsg(msgs,msg);
		}
		else
			return false;

	}
	/**
	 * Checks and decodes one 40-character frame into msg. If parsing throws, it still returns true
	 * with the fields unset, which onMessage rejects through its null checks.
	 */
	public boolean parseMsg(String data,BtMsg msg) {
		if(data.length()<6)
			return false;
		// Before validation, a frame of all 01 bytes or all 02 bytes means the password was
		// refused, and the user is prompted again. Once validated, such frames are parsed
		// normally.
		if(data.equals("FF01010101010101010101010101010101010101"))
		{
			if(btmode!=MODE_VALID)
			{
				UtilsBt.setPaswd("");
				_paswd="";
				btmode = MODE_SET_RAND;
				sendGetPaswd();
				return false;
			}
		}
		else if(data.equals("FF02020202020202020202020202020202020202"))
		{
			if(btmode!=MODE_VALID)
			{
				UtilsBt.setPaswd("");
				_paswd="";
				btmode = MODE_SET_RAND;
				sendGetPaswd();
				return false;
			}
		}
		String msg1;
		if(chkRsp(data))
		{
			try {
				msg.pack = data;
				if(btencode) {
					String headtmp  = data.substring(2,4);
					if (headtmp.equals("11")) {
						String req = data.substring(6, data.length() - 2);
						// Encrypted bodies must be whole 16-byte blocks. A 40-character frame
						// leaves 40 - 6 - 2 = 32 characters, which is one block.
						if (req.length() % 32 != 0)
							return false;
						String key;

						// FF11 frames are decrypted with the connection mask and FF12 frames with
						// the session key. The key must be set before decrypt runs.
						key = BluetoothControl.getMask();

						SpUtil.getInstance().setBtKey(key);
						req = BleHelper.decrypt(req);
						// The 6-character header and the checksum are kept around the decrypted
						// body.
						msg1 = data.substring(0, 6) + req + data.substring(data.length() - 2);
						data = msg1;

					} else if(headtmp.equals("12")) {
						String req = data.substring(6, data.length() - 2);
						if (req.length() % 32 != 0)
							return false;
						String key;

						key =  btrand;
						SpUtil.getInstance().setBtKey(key);
						req = BleHelper.decrypt(req);
						msg1 = data.substring(0, 6) + req + data.substring(data.length() - 2);
						data = msg1;
					}
				}
				// Fields are type (characters 4-6), sequence (6-8) and payload (up to the
				// checksum).
				msg.type = data.substring(4, 6);
				msg.trsq = data.substring(6, 8);
				msg.msg = data.substring(8, data.length() - 2);
				msg.trcd = msg.type;
			}catch (java.lang.StringIndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
			catch (java.lang.NumberFormatException e)
			{
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	/**
	 * Only plain status frames (FF0069) are checked: the sum of every byte except the last, mod
	 * 256, must equal the last byte. A sum of 0x1234 needs 0x34. All other frames pass.
	 */
	public boolean chkRsp(String data)
	{
		if(data.substring(0,6).equals("FF0069"))
		{
			char[] c = Hex.hex2char(data);
			int sum = 0;
			int len = c.length-1;
			for (int i = 0; i <len; i++) {
				sum = sum + c[i];
			}
			return sum % 256 == c[len];
		}
		return true;
	}
	@Override
	public synchronized void clear()
	{
		if(_timer!=null){
			_timer.cancel();
			_timer = null;
		}
	}
	@Override
	public void checkThread()
	{
		runThread();
	}
	/**
	 * Housekeeping that runs on each checkThread call. While the link is unvalidated it resends
	 * validation on every fourth call, and it reads the remote RSSI. It then expires multi-packet
	 * requests past _expire and single requests past _thtime or _req._expire, answering with
	 * EC0177 (or arg2 -999 through _h).
	 */
	private void runThread() {
		_validseq++;
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {

			// A missing or short session key counts as unvalidated even in MODE_VALID.
			if ((btmode < MODE_VALID)||btrand.length()!=32)
			{
				if (_validseq % 4 == 0) {
					if(btmode == MODE_UNKNOWN){
						btmode = MODE_GET_RAND;
						UtilsField.updateBtSt();
					}
					sendValid();
				}
			}
			BluetoothControl.onReadRemoteRssi();
		}
		try {
			if (_swapreq != null) {
				if ((_stimer - _swapreq._expire) > 0){
					Message msgh = new Message();
					msgh.what = 0;
					msgh.arg1 = 0;
					msgh.arg2 = -999;
					msgh.obj = _swapreq;
					if (_swapreq._h != null)
						_swapreq._h.sendMessage(msgh);
					else if (_swapreq._hb != null) {
						TreeNode rsp = new TreeNode();
						UtilsField.setRetCode(rsp, "EC0177");
						Message msgb = new Message();
						msgb.what = 0;
						msgb.obj = (Object)rsp.toJson();
						_swapreq._hb.sendMessage(msgb);
					}
					_swapreq = null;
					_cmds.clear();
					_cmdrsp.clear();
				}
			}
			if (_req != null) {
				if ((_stimer  ) > _thtime)
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
					// Returning here skips the second deadline check, because _req is already
					// null.
					return;
				}
				if (_stimer  > (_req._expire - 5) ){
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		}catch (Exception e) {
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a single-packet frame: "FF", a header byte, trcd, sequence, then bleparm padded or
	 * cut to 30 characters ("0041" gets 26 zeros), then a checksum. The checksum is the byte sum
	 * mod 256 of the plain frame, whose header already matches the encrypted one. With ck set, the
	 * body is encrypted with the mask before validation and with btrand after.
	 */
	public String getCmd(String trcd, String bleparm,boolean ck) {
		UtilsField.btkey(null);
		if(++gsSequence > 0xFF)
			gsSequence=0;
		String gsdata = (bleparm + "00000000000000000000000000000000000000").substring(0,30);

		String cmd1;
		// The pending request takes this frame's sequence only once, on the first frame built
		// after sendCmd cleared it.
		if(_req!=null && _req._seq.isEmpty())
		{
			_req._seq = String.format("%02X", gsSequence);
		}
		if(ck)
			if(btmode<MODE_VALID)
				cmd1 = String.format("FF11%s%02X%s", trcd, gsSequence, gsdata);
			else
				cmd1 = String.format("FF12%s%02X%s", trcd, gsSequence, gsdata);
		else
			cmd1 = String.format("FF00%s%02X%s", trcd, gsSequence, gsdata);
		// checksum: sum of the plain packet bytes modulo 256
		char[] c = Hex.hex2char(cmd1 );
		int sum = 0;
		for (int i = 0; i < c.length; i++) {
			sum = sum + c[i];
		}
		int check = sum % 256;
		if(ck)
		{
			String edata;
			String sss = String.format( "%02X", gsSequence);
			edata = sss + gsdata;
			String en;
			if(btmode<MODE_VALID) {
				en = BluetoothControl.getMask();
			}
			else
			{
				en = btrand;
			}
				SpUtil.getInstance().setBtKey(en);
				String bleEn;

					bleEn = BleHelper.bleenc(edata);
			if(btmode <MODE_VALID)
				edata = String.format("FF11%s%s", trcd, bleEn);
			else
				edata = String.format("FF12%s%s", trcd, bleEn);
			cmd1 = edata;
		}
		else
			cmd1 = String.format("FF00%s%02X%s", trcd, gsSequence, gsdata);
		return String.format("%s%02X", cmd1, check);
	}

	public String cmdTimer() {
		return getCmd("34", "",btencode);
	}
	public String cmdValid() {
		return getCmd("33", _paswd,btencode);
	}
	public String cmdBeacon(String parm) {
		return getCmd("39", parm,btencode);
	}
	public String cmdLock(String buf) {
		return getCmd("12", buf,btencode);
	}
	public String cmdUnLock(String buf) {
		return getCmd("12", buf,btencode);
	}
	public String cmdTrunkOpen() {
		return getCmd("12", "08000000",btencode);
	}
	public String cmdTrunkClose() {
		return getCmd("12", "00080000",btencode);
	}
	/**
	 * Appends a stop-delay byte from the device's "stopdelay" setting, for example 45 → "2D". A
	 * value of 0 becomes "1E", which is also the default when no device is selected.
	 */
	public String cmdStart(String buf) {
		TreeNode dev = UtilsField.curdev();
		String sts="1E";
		if(dev != null) {
			sts = dev.get("stopdelay");
			sts = String.format("%02X", dev.getInt("stopdelay"));

		}
		if(!sts.equals("00"))
			buf = buf + sts;
		else
			buf = buf +"1E";
		return getCmd("12", buf,btencode);
	}
	public String cmdStop(String buf) {

		return getCmd("12", buf,btencode);
	}
	public String cmdPainc() {
		return getCmd("12", "00000100",btencode);
	}
	@Override
	public boolean isValid()
	{
		return btmode == MODE_VALID;
	}
	public boolean isConnect()
	{
		return btmode != MODE_UNKNOWN;
	}
	@Override
	public String getValid()
	{
		return cmdValid();
	}
	/**
	 * Maps a request code to a frame. "" means the code is unknown or was refused, and "-" means
	 * the request was already answered here. The 3C media codes write _req._bleparm, so they need
	 * the pending request set by sendCmd.
	 */
	@Override
	public String getCmd(String trcd,TreeNode fields)
	{
		UtilsField.curdev();
		if(trcd.equals("303130"))
			return cmdTrunkOpen();
		if(trcd.equals("303131"))
			return cmdTrunkClose();
		if(trcd.equals("303124"))
			return cmdStop("00002000");
		if(trcd.equals("303125"))
			return cmdStop("00020000");
		if(trcd.equals("303126"))
			return cmdStop("00030000");
		if(trcd.equals("303127"))
			return cmdStop("00070000");
		if(trcd.equals("303120"))
			return cmdStart("020000");
		if(trcd.equals("303121"))
			return cmdStart("030000");
		if(trcd.equals("303122"))
			return cmdStart("070000");
		if(trcd.equals("303101"))
			return cmdPainc();
		if(trcd.equals("303103"))
			return cmdStart("00004000");
		if(trcd.equals("303110"))
		{
			if(fields.get("mode").equals("1"))
				return cmdLock("00800000");
			else
				return cmdLock("00010000");
		}
		if(trcd.equals("303111"))
			return cmdLock( "00050000");
		if(trcd.equals("303115"))
		{
			if(fields.get("mode").equals("1"))
				return cmdUnLock("80000000");
			else
				return cmdUnLock("01000000");
		}
		if(trcd.equals("303116"))
			return cmdUnLock("05000000");
		if(trcd.equals("303132"))
			return cmdStart("00040000");
		if(trcd.equals("303133"))
			return cmdStart("04000000");
		if(trcd.equals("303112"))
			return cmdBeacon("00010000000A");
		if(trcd.equals("303117"))
			return cmdBeacon("01000000000B");
		if(trcd.equals("303167"))
		{
			_req._bleparm =  "303167";
			return getCmd("3C","9301" + String.format("%02X", fields.getInt("idx")),false);
		}
		if(trcd.equals("303168"))
		{
			_req._bleparm =  "303168";
			return getCmd("3C","9302" + String.format("%02X", fields.getInt("idx")),false);
		}
		if(trcd.equals("303169"))
		{
			_req._bleparm =  "303169";
			return getCmd("3C","9304",false);
		}
		else if (trcd.equals("303330"))
		{
			String sname =  UtilsApp.gsAppCfg().get("application.sys.ble_mode");
			String paw = UtilsBt.getBlePaswd();
			String oldPw = UtilsBt.getPaswd(fields.get("paswd"));
			// The new password is accepted when the stored BLE password equals the transformed old
			// one; one fixed pair of values is also accepted.
			if((paw.equals("3030303030303030303030303030") && oldPw.equals("C984AED014AEC7623A54F0591DA0"))
			||(paw.equals(oldPw))) {
				_setpaswd = UtilsBt.getPaswd(fields.get("new_pwd"));
				if (_setpaswd .equals("C984AED014AEC7623A54F0591DA0"))
					_setpaswd = "3030303030303030303030303030";
				// The frame carries the application's ble_mode setting followed by the new
				// password. That password is kept in _setpaswd until the type 30 acknowledgement.
				return getCmd("30", sname + _setpaswd,btencode);
			}
			else {
				UtilsDialog.hideWaiting();
				CmdHelper.callAction("actions.device.303323_opwd", -1, "");
				return "";
			}
		}
		else if (trcd.equals("303331"))
		{
			// "01", then the index as two decimal digits (7 → "07"), then the first 3 bytes of the
			// name in hex and 14 password characters.
			String parm = "01" + String.format("%02d", fields.getInt("idx"));
			parm =   parm + Hex.bytesToHexString((fields.get("pname")+"000000").getBytes()).substring(0,6);
			parm = parm + fields.get("paswd").substring(0,14);
			return getCmd("38", parm,btencode);
		}
		else if (trcd.equals("303332"))
			return getCmd("38", "02" + String.format("%02d", fields.getInt("idx")),btencode);
		else if (trcd.equals("303333"))
			return getCmd("38", "0300",btencode);
		else if (trcd.equals("303334"))
			return getCmd("38", "0400" + Password.encode(fields.get("paswd")).substring(0,13),btencode);//LOCK_PWD
		else if (trcd.equals("303335"))
		{
			String str = fields.get("name");
			if(str.length()>13)
				str = str.substring(0,13);
			// The name is cut to 13 characters and remembered for the type 37 acknowledgement.
			_bt_mod_name = str;
			return getCmd("37","01"+Hex.bytesToHexString((str).getBytes()),btencode);
		}
		else if (trcd.equals("303457"))
		{
			UtilsApp.gsBtCtrl();
			// Only an unbonded device gets a type 3F bond request; an already bonded device is
			// answered at once with 000000.
			if(!BluetoothControl.isBound(UtilsField.tid()))
				return getCmd("3F","010000",btencode);
			TreeNode rsp = new TreeNode();
			rsp.clear();
			UtilsField.setRetCode(rsp, "000000");
			CmdHelper.sendMessage(_req._slot, 0, rsp);
			MediaUtil.onCommand(_req._trcd);
			_req = null;
			UtilsDialog.hideWaiting();
			return "-";
		}
		else if (trcd.equals("303463"))
		{
			String hostvalue="FFFF";
			return getCmd("34",hostvalue,false);
		}
		else if(trcd.equals("303461"))
		{
			if(fields.get("operator").equals("1"))
			{
				String btsv1;
				// Each of the six settings is written as one hex byte, in the order that the type
				// 10/11 reply decodes.
				btsv1 = String.format("%02X%02X%02X%02X%02X%02X",
						fields.getInt("btpke"),fields.getInt("btpkerate")
						,fields.getInt("rssi_unlock"),fields.getInt("rssi_lock"),fields.getInt("key_303130"),fields.getInt("key_powdey") );
				return getCmd("11",btsv1,false);
			}
			else
				return getCmd("10","00",false);
		}
		// Unmatched codes return "", which sendCmd answers with EC0179.
		return "";
	}
	@Override
	public void initFrimUpdate(IBleCmd.OnBleMsg bleMsg, int size) {

	}

	@Override
	public void sendFirmInfo(String data) {

	}

	@Override
	public void sendFirm(String data) {

	}

	@Override
	public void sendFirmCheck(String data) {

	}

	@Override
	public void sendFirmUpdate(String data) {

	}

	/**
	 * Returns 0 without sending any frame; bleLock and bleShake do the same.
	 */
	@Override
	public int bleUnLock() {
		return 0;
	}

	@Override
	public int bleLock() {
		return 0;
	}

	@Override
	public int bleShake() {
		return 0;
	}
}
