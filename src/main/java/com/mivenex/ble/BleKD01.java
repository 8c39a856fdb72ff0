/*
 * Implements a Bluetooth command channel for one device: it builds hex frames with a CRC8 trailer,
 * sends them through BluetoothControl, reassembles replies into frames and routes each reply by
 * its code. A connection first sends the six-digit password frame, and the device answers with a
 * random key that every later getCmd frame carries. Once btmode reaches MODE_VALID, sendCmd
 * accepts one pending request at a time in _req. Replies in onMessage or the timeout checks in
 * runThread answer that request and clear it. runThread also re-sends validation or rotates status
 * polls, and reply handlers write results into the current device's TreeNode.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleKD01 extends IBleCmd implements IAction.Delegate
{
    /**
     * Connection phases held in the static btmode, so every instance shares them: UNKNOWN is
     * disconnected, SET_RAND is waiting for the key reply, and VALID is authenticated. isConnect
     * and isValid read only this value.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

	long _stime;
	long _thtime;

	private Timer _timer;
	private long _stimer;
	/**
	 * Six-digit password sent in validation frames. It is static, and it is set to "" after both
	 * the stored and the default password are rejected, which makes sendValid stop sending.
	 */
	private static String _paswd;
	/**
	 * The single pending request; a new sendCmd replaces it, and a reply handler, a timeout or an
	 * error path sets it back to null.
	 */
	CmdRequest _req;
	boolean _lockconn = false;
	String _randkey = "";
	static int btmode;
	static long _tconn;
	long _ltidxqry = 0;

	private Lock _lock = new ReentrantLock();

	public void initFrimUpdate(OnBleMsg lst, int offset)
	{
	}

	public void sendFirmInfo(String data)  {}

	public void sendFirmUpdate(String data) {}
	public void sendFirmCheck(String data) {}

	public void sendFirm(String data) {}

	public int bleShake()
	{
		return 0;
	}

    public int bleUnLock()
    {
        return 0;
    }

    public int bleLock()
    {
        return 0;
    }

    private static String _defpaswd;
    /**
     * Keeps the first six decimal digits of UtilsField.btkey() in order and skips every other
     * character, so "a1b2c3d4e5f6g7" gives "123456". Fewer than six digits falls back to "000000".
     */
    public static int getkey()
    {
        char[] cc = UtilsField.btkey().toCharArray();
        _paswd = "";
        for(int n = 0, idx = 0; (n < 6) && (idx < cc.length); idx++)
        {
        	if((cc[idx] >= '0') && (cc[idx] <= '9'))
        	{
        		_paswd += cc[idx];
        		n++;
			}
		}
        
        if(_paswd.length() < 6)
        	_paswd = "000000";

        _paswd = _paswd.substring(0, 6);

        _defpaswd = "000000";
		return 0;
	}

	public String getValid()
    {
    	if(_paswd == null)
    		getkey();

    	// The length field counts the code byte, the fixed 02 byte and the three bytes of the
    	// six-digit password, so it is 5. The whole frame is 12 bytes: 11 bytes plus the CRC,
    	// which matches (length + 7) in onRecvice.
    	String r = String.format("55AA2E%02X%04X%02X02%s", 0x10, 5, 4, _paswd);
    	byte[] b = Hex.hexStringToBytes(r);
    	// The CRC8 covers the bytes from index 3, which is the type byte, to the end, and is
    	// appended as two hex digits.
    	r = String.format("%s%02X", r, CRC8.calcCrc8(b, 3, b.length - 3));

    	return r;
    }

	public String getCmdV(String type, String tsRcd, String cmd)
    {
    	// Builds the same frame layout without the random key, which is why the password frames
    	// (codes 02 and 05) use it before or while the key is being set.
    	String r = String.format("55AA2E%s%04X%s02%s", type, 2 + cmd.length() / 2, tsRcd, cmd);
    	byte[] b = Hex.hexStringToBytes(r);
    	r = String.format("%s%02X", r, CRC8.calcCrc8(b, 3, b.length - 3));
    	
    	return r;
    }

	public String getCmd(String type, String tsRcd, String cmd)
    {
		UtilsField.btkey(null);

    	// Length is key bytes + payload bytes + 2, so with a 4-byte key and cmd "04" it is 4 + 1 +
    	// 2 = 7, written "0007". The key goes between the fixed 02 byte and the payload.
    	String r = String.format("55AA2E%s%04X%s%s",
				type, _randkey.length() / 2 + cmd.length() / 2 + 2, tsRcd, String.format("02%s%s", _randkey, cmd));
    	byte[] b = Hex.hexStringToBytes(r);
    	r = String.format("%s%02X", r, CRC8.calcCrc8(b, 3, b.length - 3));

    	return r;
    }

	/**
	 * Maps a request code to one device frame and sends it, answering the pending request with
	 * EC0179 when no frame results. It returns "-" only when there is no current device and ""
	 * otherwise; replies arrive later in onMessage.
	 */
	public String getCmd(String trcd, TreeNode keys)
	{
		CmdRequest req = _req;
		TreeNode dev = UtilsField.curdev();
		String cmd;

		if(dev == null)
			return "-";

		if(trcd.equals("303130") || trcd.equals("303131"))
			cmd = getCmd("10", "0A", "04");
		else if(trcd.equals("303120") || trcd.equals("303463"))
			cmd = "";
		else if(trcd.equals("303101") || trcd.equals("303167"))
			cmd = getCmd("10", "0A", "08");
		else if(trcd.equals("303110") || trcd.equals("303112") || trcd.equals("303113"))
			cmd = getCmd("10", "0A", "02");
		else if(trcd.equals("303115") || trcd.equals("303117") || trcd.equals("303118"))
			cmd = getCmd("10", "0A", "01");
		else if(trcd.equals("303143"))
			cmd = getCmd("10", "2D", "00");
		else if(trcd.equals("303144"))
			cmd = getCmd("10", "2D", "0100");
		else if(trcd.equals("303457"))
		{
			// This code ends the pending request without sending a frame or a reply.
			_req = null;
			return "";
		}
		else if(trcd.equals("303461"))
			cmd = getCmd("10", "21", "");
		else if(trcd.equals("303466"))
			cmd = getCmdV("10", "02", "");
		else if(trcd.equals("303467") || trcd.equals("303468"))
		{
			// current settings with the PKE switch turned on or off
			String s = dev.get("lloc.AutoRaiseWindowTime") + dev.get("lloc.AutoRaiseWindow")
					+ dev.get("lloc.DoubleUnlock") + dev.get("lloc.DoubleTrunk")
					+ (trcd.equals("303467") ? "01" : "00");
			// Each of the four stored settings must be exactly two hex digits, so that with the
			// flag the string is 10 characters. Otherwise it sends the "0000" payload, the same
			// frame getPkeSt uses to read the settings back.
			if(s.length() == 10)
				cmd = getCmd("10", "09", "01" + s);
			else
				cmd = getCmd("10", "09", "0000");
		}
		else if(trcd.equals("303469"))
		{
			// %02X widens values above 0xFF, and negative ints print as eight digits, so the
			// length check then fails, cmd stays empty and the request gets EC0179.
			String s = String.format("%02X%02X%02X%02X%02X",
					keys.getInt("lloc.AutoRaiseWindowTime"),
					keys.getInt("lloc.AutoRaiseWindow"),
					keys.getInt("lloc.DoubleUnlock"),
					keys.getInt("lloc.DoubleTrunk"),
					keys.getInt("lloc.PkeSwitch"));
			if(s.length() == 10)
				cmd = getCmd("10", "09", "01" + s);
			else
				cmd = "";
		}
		else
		{
			// Unrecognised request codes reply through req._slot with EC0179.
			TreeNode rep = new TreeNode();
			UtilsField.setRetCode(rep, "EC0179");
			CmdHelper.sendMessage(req._slot, 0, rep);
			_req = null;
			return "";
		}

		if(cmd.isEmpty())
		{
			if(req != null)
			{
				TreeNode rep = new TreeNode();
				rep.clear();
				UtilsField.setRetCode(rep, "EC0179");
				CmdHelper.sendMessage(req._slot, 0, rep);
				_req = null;
			}
		}
		else
		{
			BluetoothControl.sendCfgDo(cmd, 0);
		}

		Log.e("lzh cmd", cmd);
		return "";
	}

	public void beginExecute(int slot, TreeNode req)
	{
	}
	
	public void endExecute(int slot, TreeNode rep)
	{
	}
	
	public void exceptinExecute(int slot, TreeNode rep)
	{
	}

	long _trssi = 0;
	boolean _getlockunlock = false;
	boolean _getrssi = false;

	/**
	 * When enabled, clears _trssi so the next poll in runThread re-sends this right away, and sets
	 * _getlockunlock so the next signal report also requests the open/close thresholds. runThread
	 * calls this again whenever more than 1 s passes between reports.
	 */
	public void getRssiSettingValue(boolean rssi, BleRssiListener lst)
	{
		_getrssi = rssi;
		if(rssi)
		{
			_trssi = 0;
			_getlockunlock = true;
			_rssiListener = lst;
			BluetoothControl.sendCfgDo(getCmd("10", "25", "01"), 0);
		}
		else
		{
			_rssiListener = null;
			BluetoothControl.sendCfgDo(getCmd("10", "25", "00"), 0);
		}
	}
	
	public void setRssiSettingValue(int ir, int ic)
	{
		// Each value is sent as one byte, so (60, 80) becomes payload "3C50".
		BluetoothControl.sendCfgDo(getCmd("10", "2B", String.format("%02X%02X", ir, ic)), 0);
	}

	/**
	 * Only the 20108011 reply, the auth list action, is copied into the device. It sets _bconnlst
	 * so the next poll in runThread asks the device for its connection list.
	 */
	public void finishExecute(int slot, TreeNode rep)
	{
		TreeNode note = UtilsField.curdev();
		if((rep != null) && (note != null))
		{
			if(rep.get("sys_head.code").equals("20108011"))
			{
				note.copy(rep.node("body"));
				_bconnlst = true;
			}
		}
	}
	
	/**
	 * Every call, throttled or not, sets _ltidxqry to tn - 1000. The action therefore runs only
	 * when more than 4 s have passed since the previous call, and repeated calls inside that
	 * window keep suppressing it.
	 */
	public void getAuthList()
	{
		long tn = System.currentTimeMillis();
		if(tn - _ltidxqry > 1000 * 5)
		{
			TreeNode r = UtilsApp.gsSwap().node("nil");

			CmdHelper.ctrlAction(r, "actions.auth.20108011", this, 0, "");
		}
		_ltidxqry = tn - 1000;
	}
	
	/**
	 * Compares the device's connection index with its auth_role. Nothing happens when they match
	 * or when both are empty. Otherwise it writes pke_idx as auth_role into the gsSwap node and
	 * runs action 10003510, first sending code 2C with the old role when one exists.
	 */
	public void chkAuthList()
	{
		TreeNode node = UtilsField.curdev();
		if(node == null)
			return ;
		
		long t = node.getLong("pke_sdt");
		long tn = System.currentTimeMillis();

		String as = node.get("auth_role");
		if(as.isEmpty())
		{
			if(node.get("pke_idx").isEmpty())
				return ;
		}
		else
		if(node.get("pke_idx").equals(node.get("auth_role")))
			return ;
		
		if(as.isEmpty())
		{
			UtilsApp.gsSwap().set("auth_role", node.get("pke_idx"));
			TreeNode r = UtilsApp.gsSwap().node("nil");

			CmdHelper.ctrlAction(r, "actions.auth.10003510", this, 0, "");
		}
		else
		{
			BluetoothControl.sendCfgDo(getCmd("10", "2C", node.get("auth_role")), 0);

			UtilsApp.gsSwap().set("auth_role", node.get("pke_idx"));
			TreeNode r = UtilsApp.gsSwap().node("nil");

			CmdHelper.ctrlAction(r, "actions.auth.10003510", this, 0, "");
		}
	}

	/**
	 * Synchronized with onMessage so a new request and a reply cannot swap _req at the same time.
	 * Requests are refused with EC0174 until authentication has finished.
	 */
	public synchronized void sendCmd(CmdRequest req)
	{
		if(btmode != MODE_VALID)
		{
			UtilsMsg.response(req._slot, req._mode, "EC0174");
			return ;
		}


		_req = req;
		_stime = System.currentTimeMillis();
		// runThread answers the request with a timeout once this two-second mark passes without a
		// reply.
		_thtime = _stime + 1000 * 2;

		getCmd(req._trcd, req._keys);
		
		return ;
	}
	
	public void setConnect(boolean bcon)//连接成功该方法
	{

		if(!bcon)
		{
			btmode = MODE_UNKNOWN;
			UtilsField.updateBtSt();
		}
		else
		{
			Log.e("lzh", "setConnect");
			// Order matters: the password is reloaded and the old key cleared before sendValid.
			// _bpkeon makes the first polls read PKE status, and getAuthList starts the chain that
			// leads to the connection list query.
			btmode = MODE_SET_RAND;
			getkey();
			_randkey = "";
			_bpkeon = true;
			sendValid();
			checkThread();
			UtilsField.updateBtSt();

			getAuthList();
		}
	}
	
	public boolean isValid()
	{
		return btmode == MODE_VALID;
	}
	
	public boolean isConnect()
	{
		return btmode != MODE_UNKNOWN;
	}
	
	public void sendValid()
	{
		if(_paswd == null)
			getkey();
		else
		if(_paswd.isEmpty())
			return ;


		String s = getValid();

		BluetoothControl.sendCfg(s);
	}


	/**
	 * Copies the device's lloc subtree into a new node. A first byte of 02 sets lockst to "1" and
	 * 01 sets it to "0"; other values leave it unchanged before the node is saved and pushed
	 * through SendTcpStatus.
	 */
	public void parserStatus(IBleCmd.BtMsg data)
	{
		TreeNode _sl = UtilsField.curdev();
		TreeNode lloc = new TreeNode();
		String str = new String(Hex.hex2char(data.msg));

		if(_sl != null && data.msg.length() >= 2)
		{
			lloc.copy(_sl.node("lloc"));

			if(data.msg.substring(0,2).equals("02") || data.msg.substring(0,2).equals("01"))
			{
				lloc.set("lockst", data.msg.substring(0,2).equals("02") ? "1" : "0");
			}
			else if(data.msg.substring(0,2).equals("04"))
			{
			}

			UtilsField.save();
			SendTcpStatus.onStatusBt(lloc);
		}
	}
	

	boolean _bconnlst = false;
	boolean _bpkeon = false;
	private int _validseq = 0;


	public void clear()
	{
		_lock.lock();
		if(_timer != null)
		{
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	public void checkThread()
	{
		runThread();
	}
	
	private void runThread()
	{
		// _validseq counts calls. Before validation, every fourth call re-sends the password
		// frame. After it, every second call sends one poll, in this priority: signal strength,
		// then connection list, then PKE status.
		_validseq++;
		_stimer = System.currentTimeMillis();
		if(BluetoothControl.isConnected())
		{
			if(btmode < MODE_VALID)
			{
				if(_validseq % 4 == 0)
					sendValid();
			}
			else
			if(_validseq % 2 == 0)
			{
				if(_getrssi && (_stimer - _trssi > 1000))
					getRssiSettingValue(true, _rssiListener);
				else
				if(_bconnlst)
					getConnList();
				else
				if(_bpkeon)
					getPkeSt();
			}
		}

		if(_req != null)
		{
			// The two-second reply window is checked before the request's own _expire. A request
			// still pending at that mark gets an empty message on its handler, or EC0174 when it
			// has no handler.
			if(_stimer > _thtime)
			{
				if(null != _req._hb)
				{
					_req._hb.sendEmptyMessage(0);
				}
				else
				{
					UtilsMsg.response(_req._slot, _req._mode, "EC0174");
				}
				_req = null;
			}
			else
			if(_stimer > _req._expire  - 3)
			{
				UtilsDialog.hideWaiting();
				UtilsMsg.response(_req._slot, _req._mode, "EC0177");
				_req = null;
			}
		}

	}

	public void getConnList()
	{
		BluetoothControl.sendCfgDo(getCmd("10", "2A", ""), 0);
	}
	
	public void getPkeSt()
	{
		BluetoothControl.sendCfgDo(getCmd("10", "09", "0000"), 0);
	}


	String buf = "";
	int mlen = 0;

	/**
	 * Collects hex text in buf, drops one byte (two characters) at a time until the buffer starts
	 * with 55AA, and reads the 2-byte length at characters 8 to 12. With length 0005, mlen = (5 +
	 * 7) * 2 = 24 characters. At most one frame is handled per call; the surplus stays in buf.
	 */
	public boolean onRecvice(String data)
	{
		buf += data;


		while(buf.length() > 2)
		{
			while((buf.length() >= 6) && (!buf.substring(0, 2).equals("55") || !buf.substring(2, 4).equals("AA")))
				buf = buf.substring(2);

			if(buf.length() >= 5 * 2 + 2)
			{
				// mlen carries over between calls, so a frame whose header arrived earlier
				// completes once enough data is appended.
				String t = buf.substring(8, 12);

				mlen = (Integer.parseInt(t, 16) + 7) * 2;
			}

			// header not complete yet, wait for more data
			if(mlen <= 0)
				break;

			if(buf.length() >= mlen)
			{
				boolean ret = true;


				onMessage();

				return ret;
			}


			break;
		}

		return false;
	}

	/**
	 * Takes one complete frame from buf and dispatches it on type and code. Handlers for codes 0A,
	 * 2D, 09 and 02 answer the pending request with 000000 and clear it.
	 */
	public synchronized void onMessage()
	{
		IBleCmd.BtMsg data = new BtMsg();
		TreeNode note = new TreeNode();
		TreeNode dev = UtilsField.curdev();
		String type, trcd, mode;
		CmdRequest req = _req;

		if(!getResponse(data))
			return ;
		
		if((data.trcd == null) || (data.type == null))
			return ;

		type = data.type;
		trcd = data.trcd;
		mode = data.mode;

		if(type.equals("10"))
		{
			if(trcd.equals("04"))// 蓝牙鉴权
			{
				if(mode.equals("00"))
				{
					// The reply body becomes the random key that getCmd places in every later
					// frame.
					_randkey = data.msg;

					btmode = MODE_VALID;
					UtilsField.updateBtSt();

					// While the default password is in use, the device's password is changed to
					// the stored one; otherwise the settings are read.
					if(_paswd.equals(_defpaswd))
						sendUpdatePaswd();
					else
						sendGetParams();
				}
				else
				{
					// A rejected stored password is retried once with the default. If the default
					// is rejected too, _paswd becomes "", which stops sendValid until setConnect
					// reloads the key.
					if(!_paswd.equals(_defpaswd))
					{
						_paswd = _defpaswd;
						sendValid();
					}
					else
					{
						_paswd = "";
					}
				}
			}
			else
			if(trcd.equals("0A"))// 控制车辆
			{
				if(req != null)
				{
					req._bleparm = "suc";
					note.clear();
					UtilsField.setRetCode(note, "000000");
					CmdHelper.sendMessage(req._slot, 0, note);

					parserStatus(data);
					_req = null;
				}
			}
			else
			if(trcd.equals("2D"))// 获取状态
			{
				if(req != null)
				{
					req._bleparm = "suc";
					note.clear();
					UtilsField.setRetCode(note, "000000");
					CmdHelper.sendMessage(req._slot, 0, note);
	
					parserStatus(data);
					_req = null;
				}
			}
			else
			if(trcd.equals("21"))// 效准
			{
				if(mode.equals("01"))
				{
					UtilsTips.showTips("\u6b63\u5728\u6548\u51c6.\u8bf7\u7a0d\u540e.");
					UtilsField.config().set("showmore", "4");
					UtilsField.sendUpdate(0, null);
				}
				else if(mode.equals("02"))
				{
					if(data.msg.length() > 0)
					{
						UtilsField.config().set("showmore", "5");
						UtilsField.sendUpdate(0, null);
					}
					else
					{
						UtilsTips.showTips("\u6821\u51c6\u5931\u8d25");
					}
				}
				else if(mode.equals("03"))
				{
					UtilsTips.showTips("\u6821\u51c6\u5931\u8d25");
				}
				else if(mode.equals("F5"))
				{
					UtilsTips.showTips("\u5bc6\u7801\u9519\u8bef.\u8bf7\u91cd\u65b0\u7ed1\u5b9a");
				}

				else if(mode.equals("0F"))
				{
					UtilsDialog.showAlert("\u5931\u8d25", "\u8bf7\u5148\u5347\u7ea7\u56fa\u4ef6\u540e\uff0c\u518d\u4f7f\u7528\uff01",
							"\u786e\u5b9a", new Handler(Looper.getMainLooper()) {
								public void handleMessage(Message msg) {

								}
							});


				}
				else
				{
					UtilsDialog.showAlert("\u5931\u8d25", "\u64cd\u4f5c\u5931\u8d25\u4e86\uff01",
							"\u786e\u5b9a", new Handler(Looper.getMainLooper()) {
								public void handleMessage(Message msg) {

								}
							});
				}
			}
			else if(trcd.equals("30"))// 获取速度
			{
				if(_rssiListener != null)
				{
					// The value is the mode byte read as hex, so mode "3C" reports 60.
					Log.e("lzhbt", "rssi" + Integer.parseInt(mode, 16));
					_trssi = System.currentTimeMillis();
					_rssiListener.onRssi(Integer.parseInt(mode, 16));
					// When thresholds are still wanted, each signal report also requests them with
					// code 36.
					if(_getlockunlock)
						sendGetParams();
				}
				else
					BluetoothControl.sendCfgDo(getCmd("10", "25", "00"), 0);
			}
			else if(trcd.equals("36"))// 获取开关锁速度
			{
				if(mode.equals("00"))
				{
					_getlockunlock = false;
					if(dev != null)
					{
						// Body bytes 2 and 3 are stored as the open and close thresholds; the
						// listener receives them in close, open order.
						dev.set("rssi_open", Integer.parseInt(data.msg.substring(4, 6), 16));
						dev.set("rssi_close", Integer.parseInt(data.msg.substring(6, 8), 16));
						if(_rssiListener != null)
							_rssiListener.onRssi(Integer.parseInt(data.msg.substring(6, 8), 16), Integer.parseInt(data.msg.substring(4, 6), 16));
					}
				}
			}
			else
			if(trcd.equals("09"))
			{
				// Before the check below, the whole body is parsed with a 0900 prefix.
				ParamsBean.parse(Hex.hexStringToBytes("0900" + data.msg));
				if(dev != null)
				{
					// A short success body is the device acknowledging a settings write. The
					// switch state is taken from the request code, and the settings are read back
					// with getPkeSt.
					if(mode.equals("00") && (data.msg.length() < 20))
					{
						if(req != null)
						{
							if(req._trcd.equals("303467"))
								dev.set("lloc.RssiPkeOpen", "01");
							else
								dev.set("lloc.RssiPkeOpen", "00");
							req._bleparm = "suc";
							note.clear();
							UtilsField.setRetCode(note, "000000");
							CmdHelper.sendMessage(req._slot, 0, note);
							_req = null;
						}
						getPkeSt();

						return ;
					}

					if(data.msg.length() >= 19 * 2)
					{
						dev.set("lloc.PowerSupplyDelay", data.msg.substring(2, 4));
						// This byte is read as decimal and scaled by 50, so "04" is stored as 200.
						dev.set("lloc.PowerSupplyDelayTime", "" + Integer.parseInt(data.msg.substring(4, 6)) * 50);
						dev.set("lloc.KeySupplyStatus", data.msg.substring(6, 8));
						dev.set("lloc.CmdDelayTime", "" + Integer.parseInt(data.msg.substring(8, 10)));
						dev.set("lloc.AutoRaiseWindowTime", data.msg.substring(10, 12));
						dev.set("lloc.AutoRaiseWindow", data.msg.substring(12, 14).equals("01") ? "01" : "00");
						dev.set("lloc.DoubleUnlock", data.msg.substring(14, 16));
						dev.set("lloc.DoubleTrunk", data.msg.substring(16, 18));
						dev.set("lloc.LockTime", data.msg.substring(18, 20));
						dev.set("lloc.RssiPkeOpen", data.msg.substring(20, 22));
						if(data.msg.substring(22, 24).equals("00")){
							dev.set("lloc.vcl_rep", "0");
						}
						else if(data.msg.substring(24, 26).equals("01")) {
							dev.set("lloc.vcl_rep", "1");
						}
						else {
							dev.set("lloc.vcl_rep", "0");
						}

						int _fwNo = -1;
						// The four firmware bytes must all be decimal digits. With "02000315", n1
						// = 2 and n2 = 15, giving (2 - 1) * 100 + 15 = 115; n1 of 0 leaves -1.
						if(data.msg.substring(30, 38).matches("[0-9]+"))
						{
							int n1 = Integer.parseInt(data.msg.substring(30, 32));
							int n2 = Integer.parseInt(data.msg.substring(36, 38));

							if(n1 >= 1)
							{
								_fwNo = (n1 - 1) * 100 + n2;
							}
						}

						dev.set("firmware", data.msg.substring(30, 38));
						dev.set("firmware_ver", _fwNo);
						dev.set("prodtype", data.msg.substring(32, 34));

						ControllerHelper.sendUpdate(0, null);
					}
					if(data.msg.length() >= 23 * 2)
					{
						// A zero sign byte keeps the hex temperature positive, and any other value
						// negates it.
						if(data.msg.substring(38, 40).equals("00"))
							dev.set("lloc.temp", Integer.parseInt(data.msg.substring(40, 42), 16));
						else
							dev.set("lloc.temp", Integer.parseInt(data.msg.substring(40, 42), 16) * -1);
						dev.set("lloc.charging", data.msg.substring(42, 44).equals("01") ? "1" : "0");
						dev.set("lloc.power", Integer.parseInt(data.msg.substring(44, 46), 16));

					}

					if(data.msg.length() >= 28 * 2)
					{
						// Byte 23 gives a variable length, so the switch byte sits at 42 + N
						// bytes. With N = 3 it is at character 90 and needs at least 92
						// characters.
						int ni = (42 + Integer.parseInt(data.msg.substring(46, 48), 16)) * 2;
						if(data.msg.length() >= ni + 2)
						{
							dev.set("lloc.PkeSwitch", data.msg.substring(ni, ni + 2).equals("01") ? "01" : "00");
						}
					}
					ControllerHelper.sendUpdate(0, null);
				}
				// Any 09 reply ends the PKE status polling that setConnect enabled.
				_bpkeon = false;
			}
			else
			if(trcd.equals("2A"))//获取PKE连接列表
			{
				_bconnlst = false;
				if(mode.equals("00"))
				{
					// The body is the device's own index, a count, and then count one-byte
					// indexes; other indexes are stored under pkeidx. with their decimal value.
					int idx = Integer.parseInt(data.msg.substring(0, 2), 16);
					int count = Integer.parseInt(data.msg.substring(2, 4), 16);
					int n, nidx;
					boolean bal = false;
					
					dev.set("pke_idx", data.msg.substring(0, 2));

					for(nidx = 0; nidx < count; nidx++)
					{
						n = Integer.parseInt(data.msg.substring(4 + nidx * 2, 6 + nidx * 2), 16);
						if(n == idx)
							bal = true;
						else
							dev.set("pkeidx." + n, data.msg.substring(4 + nidx * 2, 6 + nidx * 2));
					}
					dev.set("pke_sdt", System.currentTimeMillis());
					// Index FF is treated as no index, so it is cleared and the device is
					// re-bonded.
					if(dev.get("pke_idx").equals("FF"))
					{
						dev.set("pke_idx", "");
						bal = false;
					}
					if(!bal)
					{
						rebound();
					}
					chkAuthList();
				}
			}
			else
			if(trcd.equals("2B"))// 设置蓝牙速度
			{
				if(mode.equals("00"))
				{
					UtilsTips.showTips("\u8bbe\u7f6e\u6210\u529f");
				}
			}
			else
			if(trcd.equals("2C"))
			{
			}
			else
			if(trcd.equals("02"))// 设置密码
			{
				if(mode.equals("00"))
				{
					UtilsField.config().set("showmore", "2");
					UtilsField.sendUpdate(0, null);
				}
				else
				{
					UtilsField.config().set("showmore", "2");
					UtilsField.sendUpdate(0, null);

				}

				if(req != null)
				{
					// Only a 303466 request is answered here, because that request sends this code
					// through getCmdV.
					if(req._trcd.equals("303466"))
					{
						req._bleparm = "suc";
						note.clear();
						UtilsField.setRetCode(note, "000000");
						CmdHelper.sendMessage(req._slot, 0, note);
						_req = null;
					}
				}
			}
			else
			if(trcd.equals("05"))// 修改密码
			{
				if(mode.equals("00"))
				{
					// After the password change succeeds, code 0D is sent and the settings are
					// requested.
					BluetoothControl.sendCfgDo(getCmd("10", "0D", ""), 0);;
					sendGetParams();
				}
			}
			else
			if(trcd.equals("0D"))// 清除密码
			{
			}
		}
		else if(type.equals("11"))
		{

		}
	}
	
	private void sendUpdatePaswd()
	{
		getkey();
    	// The payload is the old default password followed by the new one, 12 digits or 6 bytes,
    	// sent without the random key.
    	BluetoothControl.sendCfgDo(getCmdV("10", "05", _defpaswd + _paswd), 0);
	}
	
	private void sendGetParams()
	{
		BluetoothControl.sendCfgDo(getCmd("10", "36", ""), 0);
	}
	
	public boolean getResponse(BtMsg rsp)
	{
		String str;
		
		// Cuts exactly one frame of mlen characters from buf and resets mlen so that onRecvice
		// reads the next header.
		if(buf.length() >= mlen)
		{
			str = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;

			return parseMsg(str, rsp);
		}

		return false;
	}
	
	public boolean parseMsg(String ss, BtMsg msg)
	{
		if(ss.length() < 8 + 4 + 4)
			return false;
		
		if(chkRsp(ss))
		{
			// The type is byte 3, the code byte 6 and the mode byte 7. The body runs from byte 8
			// up to the final CRC byte, which is not checked here.
			msg.type = ss.substring(6, 8);
			msg.trsq = ss.substring(4, 6);
			msg.trcd = ss.substring(12, 14);
			msg.mode = ss.substring(14, 16);
			if(ss.length() > 16)
				msg.msg = ss.substring(16, ss.length() - 2);
				
			if(msg.msg == null)
				msg.msg = "";
			
			msg.rsp = ss;

			return true;
		}
		Log.e("lzhBleKd01","invalid response:" + ss);
		
		return false;
	}
	
	public boolean chkRsp(String rsp)
	{
		return true;
	}

    public void checkBound()
    {
    	TreeNode dev = UtilsField.curdev();
    	if(dev == null)
    		return ;

    	// A bond is created only when the device has neither an auth_end nor a rent_end value.
    	if(dev.get("auth_end").isEmpty() && dev.get("rent_end").isEmpty())
			UtilsApp.gsBtCtrl().createBond();
    }

		long rebt = 0;
    public void rebound()
    {
    	TreeNode dev = UtilsField.curdev();
    	if(dev == null)
    		return ;

			long tn = System.currentTimeMillis();

			// Re-bonding is limited to once every five seconds; it sends code 26 with payload 01
			// before calling reBond.
			if(tn - rebt > 1000 * 5)
			{
				rebt = tn;
				BluetoothControl.sendCfgDo(getCmd("10", "26", "01"), 0);
				UtilsApp.gsBtCtrl().reBond();
			}
    }
}
