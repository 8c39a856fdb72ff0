/*
 * Runs a vehicle control channel over Bluetooth. It builds hex-text frames, sends them through
 * BluetoothControl, puts incoming hex fragments back together into frames, and dispatches each
 * frame by its type byte. A connection starts when setConnect(true) derives the password with
 * getkey and calls sendValid; btmode becomes MODE_VALID once the device replies with type 30.
 * Commands are accepted only after that. Each call to runThread counts one tick, which resends
 * validation or a status query, reads RSSI, and times out the single pending request _req.
 * Protocol state such as btmode, _paswd, _crckey and gsSequence is static and shared by all
 * instances, while the receive buffer and the pending request belong to each instance.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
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

public class BleTD02 extends IBleCmd
{
	/**
	 * btmode steps through these values. Several checks compare with `< MODE_VALID`, so the
	 * numeric order matters: connecting gives GET_RAND, a type 1F reply gives SET_RAND, and a type
	 * 30 reply gives VALID.
	 */
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_UNKNOWN = 0;
	static final int MODE_VALID = 3;

	/**
	 * Guards _timer while clear() cancels it.
	 */
	private Lock _lock = new ReentrantLock();
	private Timer _timer;
    /**
     * The only outstanding request. It is cleared when a reply handler answers it, when runThread
     * times it out, or when sendCmd cannot send.
     */
    CmdRequest _req;
    /**
     * Time of the latest runThread tick, compared with _thtime and _req._expire.
     */
    private long _stimer;
    long _stime;
    /**
     * Reply deadline set by sendCmd, which is the send time plus 2000 ms.
     */
    long _thtime;
    
    /**
     * Expected length of the frame being assembled, in hex characters. A value of 0 means the
     * header has not been found yet.
     */
    int mlen;
    
    /**
     * Received hex text that has not been consumed yet.
     */
    String buf = "";
    final String gsFill = "00000000000000000000000000000000";
    
    public static boolean btencode = true;
    /**
     * Tick counter that runThread uses to space out validation, queries and RSSI reads.
     */
    private int _validseq = 0;
    
    public BleTD02()
    {
    	mlen = 0;
    }

    //计算CRC16校验码
    public int do_crc_16(char[] buf, int key)
    {
        int     crc_reg = key;
        int     len = buf.length;
        int     check;
        int  	tmpch;
        
        for(int i=0; i<len; i++) {
            // Shifting the byte left by 8 puts its top bit at bit 15, where the (short) sign test
            // at the check reads it.
            tmpch = buf[i]<<8&0xFFFF;
            for(int j=0; j<8; j++) {
                check = (crc_reg^tmpch)&0xFFFF;
                // The cast can sign-extend, so the mask a few lines below brings the register back
                // to 16 bits.
                crc_reg = (short)crc_reg<<1;
                if(((short)check)<0)
                	crc_reg ^= 0x1021;
                crc_reg&=0xFFFF;
                tmpch = (tmpch << 1)&0xFFFF;
            }
        }
        crc_reg&=0xFFFF;

        return crc_reg;
    }
    
    /**
     * CRC seed used by getCmd. It stays 0 until getkey sets it, so getkey has to run before frames
     * meant for the device are built.
     */
    static int _crckey = 0;
    /**
     * A value of 0 makes sendValid send the password-reset pair. getkey sets it to 255, a type 1F
     * reply sets it to 0, and a type 31 reply sets it to 1.
     */
    static int _spaswd =0;
    static int btmode = MODE_UNKNOWN;
    static String _paswd = "";
    static String _trcd = "";
    static String _cmd = "";

    /**
     * Counts validation sends; only sendValid increments it.
     */
    static int gsi = 0;
    /**
     * Increased by every getCmd call and wrapped back to 0 once it passes 255.
     */
    static int gsSequence=0;
    
    static String btrand = "";
    static String enbtrand = "";
    static String btrandkey = "";
    static String btfirm = "";
    static String enbtfirm = "";
    
    /**
     * Builds _paswd from the first six digits of UtilsField.btkey(), pads with "121212", keeps six
     * characters and hex-encodes their bytes. For example, the key "A1B2C3D4" gives digits "1234",
     * then "1234121212", then "123412". It also resets _spaswd and the CRC seed, and it always
     * returns 0.
     */
    public static int getkey()
    {
    	int k = 0;
    	char[] key = UtilsField.btkey().toCharArray();
    	
    	_paswd = "";
    	for (int n=0; n<key.length && k<6; n++)
    	{
    		if (key[n] >= '0' && key[n] <= '9')
    		{
    			_paswd += key[n];
    			k++;
    		}
    	}
    	
    	// The padding ensures that substring(0, 6) cannot throw: a key with no digits gives
    	// "121212".
    	_paswd += "121212";

    	_paswd = _paswd.substring(0, 6);
    	_paswd = Hex.printHexString(_paswd.getBytes());
    	_spaswd = 255;
    	_crckey = 0x5AA5;

    	return 0;
    }

    //蓝牙命令发送
    @Override
    public synchronized void sendCmd(CmdRequest req)
    {
    	// Runs a tick before _req is replaced, so an overdue earlier request is still reported.
    	checkThread(); //激活蓝牙线程
    	if (btmode != MODE_VALID || !BluetoothControl.isConnected())
    	{
    		if (req._hb != null)
        		req._hb.sendEmptyMessage(0);	//蓝牙模式失败
    		_req = null;
    		return;
    	}
    	_req = req;
    	String cmd = "";
    	cmd = getCmd(req._trcd, req._keys);
		_stime = System.currentTimeMillis();
		
		// runThread reports EC0174 once its tick time passes this deadline.
		_thtime = _stime + 2000L;
		ControllerHelper.addLoadingText("lang.tips.command");
    	ControllerHelper.addLoadingText("lang.tips.conn_tcp");
    	ControllerHelper.addLoadingText("lang.tips.request");
    	ControllerHelper.addLoadingText("lang.tips.wait_srv");
    	BluetoothControl.sendCfg(cmd);
    	ControllerHelper.addLoadingText("lang.tips.response");
    }

    public String cmdValid(String paswd)
    {
		// A type 30 frame with the password as its payload. A type 30 reply sets MODE_VALID.
		return getCmd("30", paswd, btencode);
    }
    //蓝牙连接建立后的特征码验证
    @Override
    public void sendValid()
    {
    	// Acts only in MODE_GET_RAND or MODE_SET_RAND. Once valid or disconnected, this method
    	// does nothing but run a tick.
    	if (btmode != MODE_UNKNOWN && btmode < MODE_VALID)
    	{
    		if (_spaswd == 0)
    			sendSetPaswd();
    		else
    			BluetoothControl.sendCfg(cmdValid(_paswd));
    		gsi++;
    	}
    	checkThread();
    }
    
    String cmdSetPaswd(String paswd)
    {
		return getCmd("31", paswd, btencode);
    }
    //重新设置验证码
    void sendSetPaswd()
    {
    	// Sends validation with a fixed payload, waits 100 ms on the calling thread, then sets the
    	// password with a type 31 frame. The type 31 reply makes onMessage call sendValid again
    	// with _spaswd at 1.
    	BluetoothControl.sendCfg(cmdValid("313233343536"));//123456
    	SystemClock.sleep(100);
    	BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
    }
    //蓝牙设置连接和断开
    @Override
    public void setConnect(boolean val)
    {
    	// Passing false resets btmode to UNKNOWN and cancels the timer. Passing true starts
    	// validation, and when the device is not bound it also sends type 1A with payload 000000,
    	// then 010000 after 900 ms, then calls createBond after 2000 ms, and polls the bond for up
    	// to 15 seconds.
    	if (!val)
    	{
    		btmode = MODE_UNKNOWN;
    		UtilsField.updateBtSt();
    		this.clear();
    		return;
    	}
    	else
    		btmode = MODE_GET_RAND;

    	// getkey must come before sendValid so that the password and the CRC seed are set when the
    	// validation frame is built.
    	getkey();
    	this.checkThread();
    	this.sendValid();
    	UtilsField.curdev();
    	UtilsApp.gsBtCtrl();
    	
		if (!BluetoothControl.isBound(UtilsField.tid()))
		{
    		BluetoothControl.sendCfg(getCmd("1A", "000000", btencode));
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
	              @Override
	              public void run() {
	            	  BluetoothControl.sendCfg(getCmd("1A", "010000", btencode));
	              }
			}, 900);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
	              @Override
	              public void run() {
	            	  UtilsApp.gsBtCtrl().createBond();
	              }
			}, 2000);
			
    		checkDelay(15);
		}
		UtilsField.updateBtSt();
    }
    
    //蓝牙绑定检测：已绑定则断开连接，否则每秒重试，最多loop次
    public void checkDelay(final int loop)
    {
    	// Checks once a second on the main looper and disconnects as soon as the device is bound.
    	// Loop counts down, so checkDelay(15) runs at most 15 checks: the call made with loop
    	// equal to 1 does not schedule another.
    	new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override
              public void run() {
            	  UtilsApp.gsBtCtrl();
      			  if (BluetoothControl.isBound(UtilsField.tid()))
      			  {
      				  BluetoothControl.disconnect();
      			  }
      			  else if (loop-1>0)
      				  checkDelay(loop-1);
              }
    	}, 1000);
    }
    
    //蓝牙帧的传输处理
	@Override
	public synchronized boolean onRecvice(String msgstr)
	{
		// Appends each fragment. When no frame is in progress, it scans for the FF55 header and
		// reads the length byte that follows. The method returns true only when a whole frame was
		// handed to onMessage, and at most one frame is consumed per call.
		if (mlen > 0)
			buf += msgstr;
		else
		{
			buf += msgstr;
			// Drops two characters at a time so the scan stays aligned on byte boundaries. At
			// least six characters are needed to hold the header and the length byte.
			while (buf.length() >= 6 && !(buf.substring(0, 2).equals("FF") && buf.substring(2, 4).equals("55")))
				buf = buf.substring(2, buf.length());
			if (buf.length() >= 6)
			{
				int len = Integer.parseInt(buf.substring(4, 6), 16);
				// The length byte counts the type byte, the payload and four more bytes. For a
				// three-byte payload, getCmd writes 07, which gives mlen = 7*2+8 = 22 hex
				// characters, or 11 bytes.
				mlen = len*2 + 8;//帧头6和结束码2
			}
		}
		if (mlen > 0)
		{
			if (buf.length() >= mlen)
			{
				onMessage();
				return true;
			}
		}
		return false;
	}
	
	//蓝牙车辆状态反馈解析
	public void parserStatusSt(BtMsg bmsg)
	{
		TreeNode dinfo;
		TreeNode  lloc = UtilsField.curdev();
		String gpsst = bmsg.msg;
		if (lloc == null || gpsst.length() < 12)
			return;
		
		dinfo = new TreeNode();
		dinfo.copy(lloc.node("lloc"));
    	dinfo.set("st", bmsg.msg.substring(0, 8));
    	dinfo.set("temp", ""+Integer.parseInt(bmsg.msg.substring(8, 10), 16));
    	dinfo.set("volt", ""+Integer.parseInt(bmsg.msg.substring(10, 12), 16));
    	dinfo.set("fmvolt", UtilsField.getStVoltStr(dinfo));
    	UtilsField.parseTDStatus(dinfo);

    	SendTcpStatus.onStatusBt(dinfo);
	}

	/**
	 * Reads a type 60 query reply. Characters 0–4 are a little-endian voltage, so "3412" is read
	 * as 0x1234 = 4660, and FFFF or 0000 leaves it unset. Characters 4–12 are status, the bytes
	 * after that are device settings saved through DataHelper.setcfg, and characters 20–22 are a
	 * flag byte whose bits 0 and 1 become two on/off settings.
	 */
	public void parserStatus60(BtMsg bmsg)
	{
		TreeNode  dinfo;
		TreeNode  lloc = UtilsField.curdev();
		Hex.hex2char(bmsg.msg);
		if (lloc == null || bmsg.msg.length() < 4)
			return;

		dinfo = new TreeNode();
		dinfo.copy(lloc.node("lloc"));
		if (!(bmsg.msg.substring(0, 4).equals("FFFF") || bmsg.msg.substring(0, 4).equals("0000")))
		{
			dinfo.set("volt", ""+Integer.parseInt(bmsg.msg.substring(2, 4) + bmsg.msg.substring(0, 2), 16));
			dinfo.set("fmvolt", UtilsField.getStVoltStr(dinfo));
		}
		dinfo.set("st", bmsg.msg.substring(4, 12));
    	UtilsField.parseTDStatus(dinfo);
    	
    	//更新配置参数
    	String vstr = lloc.get("lloc.dinfo");
    	DataHelper.setcfg("config.devcfg.303538", ""+Integer.parseInt(bmsg.msg.substring(12, 14), 16));
    	DataHelper.setcfg("config.devcfg.303530", ""+Integer.parseInt(bmsg.msg.substring(14, 16), 16));
    	DataHelper.setcfg("config.devcfg.30341B", ""+Integer.parseInt(bmsg.msg.substring(16, 18), 16));
    	// The last two fields are optional. A shorter payload makes substring or parseInt throw,
    	// and those two settings are then skipped.
    	try
    	{
        	int val = Integer.parseInt(bmsg.msg.substring(20, 22), 16);
        	DataHelper.setcfg("config.devcfg.303539", ""+Integer.parseInt(bmsg.msg.substring(18, 20), 16));
        	DataHelper.setcfg("config.devcfg.30341C", (val&1)>0?"1":"0");
        	DataHelper.setcfg("config.devcfg.303436", (val&2)>0?"1":"0");
    	}
    	catch (RuntimeException ex) {}
    	
    	if (!vstr.equals(lloc.get("lloc.dinfo")))
    	{
    		UtilsApp.gsSwap().set("device.dinfo", lloc.get("lloc.dinfo"));
    		CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
    	}
		Log.e("devcfgupd", "30341B:"+Integer.parseInt(bmsg.msg.substring(16, 18), 16)+"  303538 "+bmsg.msg.substring(12, 14));
    	SendTcpStatus.onStatusBt(dinfo);
	}
	
	//蓝牙车状态解析
	public void parserStatus(BtMsg bmsg)
	{
		TreeNode  dinfo;
		TreeNode  lloc = UtilsField.curdev();
		Hex.hex2char(bmsg.msg);
		if (lloc == null || bmsg.msg.length() < 4)
			return;

		dinfo = new TreeNode();
		dinfo.copy(lloc.node("lloc"));
		if (bmsg.type.equals("02"))
		{
			if (bmsg.msg.substring(0, 2).equals("00"))
			{
				dinfo.set("lockst", "1");
				dinfo.set("vcl_ant", "1");
			}
			else
			{
				dinfo.set("lockst", "0");
				dinfo.set("vcl_ant", "0");
			}
		}
		else if (bmsg.type.equals("06"))
		{
			if (bmsg.msg.substring(0, 2).equals("00"))
			{
				dinfo.set("acc", "0");
				dinfo.set("eng", "0");
			}
			else
			{
				dinfo.set("acc", "1");
				dinfo.set("eng", "1");
			}
		}
		else if (bmsg.type.equals("10"))
		{
			if (bmsg.msg.substring(0, 2).equals("00"))
				dinfo.set("trunk", "0");
			else
				dinfo.set("trunk", "1");
		}
    	SendTcpStatus.onStatusBt(dinfo);
	}
	
	//蓝牙消息的封装接受处理
	public void onMessage()
	{
		BtMsg bmsg = new BtMsg();
		TreeNode info = new TreeNode();
		// Kept in a local variable so each branch still uses this request after it clears _req.
		CmdRequest iReq = _req;
		TreeNode  dev = UtilsField.curdev();
		
		if (!this.getResponse(bmsg))
			return;
		if (bmsg.trcd == null || bmsg.type == null)
			return;
		if (bmsg.type.equals("1F"))
		{
			// Combined with _spaswd = 0, this makes the next sendValid, sent from a runThread
			// tick, go through sendSetPaswd.
			_spaswd = 0;
			btmode = MODE_SET_RAND;
		}
		else if (bmsg.type.equals("31"))
		{
			_spaswd = 1;
			this.sendValid();
		}
		else if (bmsg.type.equals("30"))
		{
			btmode = MODE_VALID;
			UtilsField.setBtOnline(UtilsField.tid(), true);
		}
		else if (bmsg.type.equals("8F"))//车辆状态
		{
			parserStatusSt(bmsg);
		}
		else if (bmsg.type.equals("60"))//车辆状态
		{
			parserStatus60(bmsg);
		}
		else if (bmsg.type.equals("50"))//APN USER PWD
		{
			if (iReq != null)
			{
				try
				{
					String accpwd = bmsg.msg;
					// The payload is hex text of "apn,usr,pwd". The fields are filled only when
					// there are exactly three parts, but the success reply is sent in either case.
					String[] acs = Hex.hexStringToString(accpwd).split(",");
					if (acs.length == 3)
					{
						info.set("body.apn", acs[0]);
						info.set("body.usr", acs[1]);
						info.set("body.pwd", acs[2]);
					}
					info.set("req_rsp", "1");
					UtilsField.setRetCode(info, "000000");
					CmdHelper.sendMessage(iReq._slot, 0, info);
					_req = null;
				}
				catch (java.lang.NullPointerException e) {}
				UtilsDialog.hideWaiting();
			}
		}
		else if (bmsg.type.equals("17"))//车辆寻车灯 
		{
			if (iReq != null)
			{
				try
				{
					UtilsField.setRetCode(info, "000000");
					CmdHelper.sendMessage(iReq._slot, 0, info);
					_req = null;
					// Type 17 also acknowledges the companion-mode keys, which set _bleparm to
					// null, so only the light setting is saved here.
					if (iReq._bleparm != null)
					{
						UtilsApp.getCfg().set("303538", iReq._bleparm);
						DataHelper.setcfg("config.devcfg.303538", iReq._bleparm);
						UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
						CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
					}
				}
				catch (java.lang.NullPointerException e) {}
				UtilsDialog.hideWaiting();
			}
		}
		else if (bmsg.type.equals("1C"))
		{
			if (iReq != null)
			{
				try
				{
					UtilsField.setRetCode(info, "000000");
					CmdHelper.sendMessage(iReq._slot, 0, info);
					_req = null;
					UtilsApp.getCfg().set("303436", iReq._bleparm);
					DataHelper.setcfg("config.devcfg.303436", iReq._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
				}
				catch (java.lang.NullPointerException e) {}
				UtilsDialog.hideWaiting();
			}
		}
		else if (bmsg.type.equals("18"))//车辆寻车喇叭
		{
			if (iReq != null)
			{
				try
				{
					UtilsField.setRetCode(info, "000000");
					CmdHelper.sendMessage(iReq._slot, 0, info);
					_req = null;
					UtilsApp.getCfg().set("303530", iReq._bleparm);
					DataHelper.setcfg("config.devcfg.303530", iReq._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
				}
				catch (java.lang.NullPointerException e) {}
				UtilsDialog.hideWaiting();
			}
		}
		else if (bmsg.type.equals("19"))//车辆震动锁车
		{
			if (iReq != null)
			{
				try
				{
					UtilsField.setRetCode(info, "000000");
					CmdHelper.sendMessage(iReq._slot, 0, info);
					_req = null;
					UtilsApp.getCfg().set("30341B", iReq._bleparm);
					DataHelper.setcfg("config.devcfg.30341B", iReq._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
				}
				catch (java.lang.NullPointerException e) {}
				UtilsDialog.hideWaiting();
			}
		}
		else if (bmsg.type.equals("1B"))//车辆aps灵敏度 
		{
			if (iReq != null)
			{
				try
				{
					UtilsField.setRetCode(info, "000000");
					CmdHelper.sendMessage(iReq._slot, 0, info);
					_req = null;
					UtilsApp.getCfg().set("303539", iReq._bleparm);
					DataHelper.setcfg("config.devcfg.303539", iReq._bleparm);
					UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
					CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
				}
				catch (java.lang.NullPointerException e) {}
				UtilsDialog.hideWaiting();
			}
		}
		else
		{
			// Any other type both answers the pending request with success and is parsed as a
			// status frame.
			if (iReq != null)
			{
				try
				{
					UtilsField.setRetCode(info, "000000");
					CmdHelper.sendMessage(iReq._slot, 0, info);
					_req = null;
				}
				catch (java.lang.NullPointerException e) {}
				UtilsDialog.hideWaiting();
			}
			parserStatus(bmsg);
		}
	}
	
	//蓝牙消息接受
	@Override
	public boolean getResponse(BtMsg bmsg)
	{
		// Cuts the first mlen characters as the frame, keeps the rest in buf, and resets mlen so
		// the next onRecvice scans for a header again. When mlen is 0 the cut frame is empty and
		// parseMsg rejects it.
		if (buf.length() >= mlen)
    	{
			String msgstr, msg;
			msg = buf.substring(0, mlen);
			msgstr = buf.substring(mlen);
			buf = msgstr;
			mlen = 0;
			return parseMsg(msg, bmsg);
		}
		return false;
	}
	
	//蓝牙消息解析
	public boolean parseMsg(String msg, BtMsg bmsg)
	{
		// Sixteen hex characters is the size of a frame with no payload. The type is characters
		// 6–8, and the payload runs from character 8 up to the last six characters. For a
		// 22-character frame this gives 8 payload characters.
		if (msg.length() < 16)
			return false;
		if (chkRsp(msg))
		{
			bmsg.type = msg.substring(6, 8);
			bmsg.msg = msg.substring(8, msg.length()-6);
			bmsg.trcd = bmsg.type;
			if (bmsg.msg == null)
				bmsg.msg = "";
			return true;
		}
		Log.e("lzhBLECY002", "invalid response:" + msg);
		return false;
	}
	
	//蓝牙关闭清理
	@Override
	public void clear()
	{
		// Cancels and drops the timer under _lock so that concurrent clears do not act on the same
		// timer.
		_lock.lock();
		if (_timer != null)
		{
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}
	
	//蓝牙查询
	public void sendQuery()
	{
		// Requests a type 60 status frame, which parserStatus60 reads.
		BluetoothControl.sendCfg(getCmd("60", "000000", btencode));
	}
	
	public boolean chkRsp(String msg)
	{
		return true;
		//need chk crc and end
	}
	
	//检测线程：特征码验证和实时车状态刷新
	@Override
	public void checkThread()
	{
		runThread();
	}
	
	/**
	 * One tick. Before validation, every 4th tick resends validation; once valid, every 10th tick
	 * sends a status query; every 2nd tick reads RSSI. sendValid runs a nested tick that raises
	 * _validseq to 1 mod 4, so it does not call sendValid again. The tick then reports EC0174 past
	 * _thtime, or EC0177 once the tick time passes _req._expire minus 3.
	 */
	public synchronized void runThread()
	{
		_validseq++;
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected())
		{
			if (btmode < MODE_VALID)
			{
				if (_validseq%4 == 0)
					sendValid();
			}
			else 
			{
				if (_validseq%10 == 0)
					sendQuery();
			}
			
			if (_validseq%2 == 0)
				BluetoothControl.onReadRemoteRssi(); //读取信号强度
		}
		try
		{
			if (_req != null)
			{
				if (_stimer > _thtime)
				{
					if (_req._hb != null)
						_req._hb.sendEmptyMessage(0);
					else
						UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					_req = null;
				}
				else if (_stimer > _req._expire-3)
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}	
		}
		catch (Exception e)
		{
			UtilsDialog.hideWaiting();
		}
	}
	
	//蓝牙命令生成
	public String getCmd(String test, String value, boolean addfg)
	{
		int k =0;
		int lencmd = value.length()/2;
		String lenstr = "";
		String cmdstr = "";
		String crcstr = "";
		String ftmpstr= "";
		int crcres = 0;
		char[] m_uTmpSendData = {0, 0};

		lencmd += 1;
		gsSequence++;
		if (gsSequence > 255)
			gsSequence = 0;

		lenstr = String.format("%02X", lencmd+3);
		cmdstr = "FF55"+lenstr+test+value+"";

		try {
			m_uTmpSendData = Hex.hex2char(cmdstr);
			crcres = do_crc_16(m_uTmpSendData, _crckey);
		} catch (Exception e) {
			e.printStackTrace();

			return "";
		}
		crcstr = String.format("%04X", crcres);
		ftmpstr = crcstr.substring(2,4)+crcstr.substring(0,2);

		cmdstr += ftmpstr;
		m_uTmpSendData = Hex.hex2char(cmdstr);
		k = 0;
		// Starts at index 2 so the FF55 header is not counted. The sum covers the length, type,
		// payload and both CRC bytes.
		for (int i =2; i<m_uTmpSendData.length; i++)
			k += m_uTmpSendData[i]<<0;
		ftmpstr = String.format("%02X", k % 256);
		cmdstr += ftmpstr+"00";

		return cmdstr;
	}
	
	public void sendUnlock()
	{
		BluetoothControl.sendCfg(this.cmdUnLock(""));
	}
	
	public String cmdLock(String parm)
	{
		return getCmd("01", "000000", btencode);
	}
	
	public String cmdUnLock(String parm)
	{
		return getCmd("01", "010000", btencode);
	}
	
	public String cmdTrunkClose()
	{
		return getCmd("12", "00080000", btencode);
	}
	
	/**
	 * The delay is stopdelay written as two decimal digits and placed in a hex payload, so 15 is
	 * sent as byte 0x15. It defaults to "30" when there is no current device or the value is zero.
	 */
	public String cmdStart(String parm)
	{
		String delay = "30";
		TreeNode  dinfo = UtilsField.curdev();
		if (dinfo != null)
			delay =  String.format("%02d", dinfo.getInt("stopdelay"));
		if (delay.equals("00"))
			delay = "30";

		return getCmd("05", "01"+delay+"B0", btencode);
	}
	
	@Override
	public boolean isValid()
	{
		return btmode==MODE_VALID;
	}
	
	public boolean isConnect()
	{
		return btmode!=MODE_UNKNOWN;
	}
	
	//获取蓝牙认证
	@Override
	public String getValid()
	{
		return cmdUnLock("01000000");
	}
	
	//发送蓝牙命令：需要根据蓝牙的实际协议进行实现
	@Override
	public String getCmd(String key, TreeNode info)
	{
		String cmd="";
		if (key.equals("303130"))
		{
    		cmd = getCmd("10", "000000", btencode);//后备箱(开启)
    		if (_req != null)
    			_req._seq = "10";
		}
		else if (key.equals("303131"))
		{
			cmd = getCmd("10", "010000", btencode);//关闭后备箱
    		if (_req != null)
    			_req._seq = "10";
		}
		else if (key.equals("303101"))
		{
			cmd = getCmd("11", "000000", btencode);//车搜索
    		if (_req != null)
    			_req._seq = "11";
		}
		else if (key.equals("303124"))
		{
			cmd = getCmd("05", "0000B0", btencode);//冷启动
    		if (_req != null)
    			_req._seq = "06";
		}
		else if (key.equals("303125"))
		{
			cmd = getCmd("05", "0000B0", btencode);//热启动
    		if (_req != null)
    			_req._seq = "06";
		}
		else if (key.equals("303126"))
		{
			cmd = getCmd("05", "0000B0", btencode);//点火
    		if (_req != null)
    			_req._seq = "06";
		}
		else if (key.equals("303127"))
		{
			cmd = getCmd("05", "0000B0", btencode);//熄火
    		if (_req != null)
    			_req._seq = "06";
		}
		else if (key.equals("303120"))
		{
    		cmd = cmdStart("020000");//启动(开启)
    		if (_req != null)
    			_req._seq = "06";
		}
		else if (key.equals("303121"))
		{
    		cmd = cmdStart("030000");//启动(熄火)
    		if (_req != null)
    			_req._seq = "06";
		}
		else if (key.equals("303122"))
		{
    		cmd = cmdStart("070000");//启动(关闭)
    		if (_req != null)
    			_req._seq = "06";
		}
		else if (key.equals("303103"))//lock status
		{
    		cmd = getCmd("16", "000000", btencode);
    		if (_req != null)
    			_req._seq = "02";
		}
		else if (key.equals("303110"))//lock
		{
    		cmd = cmdLock("010000");
    		if (_req != null)
    			_req._seq = "02";
		}
		else if (key.equals("303111"))
		{
    		cmd = cmdLock("020000");
    		if (_req != null)
    			_req._seq = "02";
		}
		else if (key.equals("303115"))
		{
    		cmd = getCmd("01", "010000", btencode);
    		if (_req != null)
    			_req._seq = "02";
		}
		else if (key.equals("303116"))
		{
    		cmd = getCmd("01", "010000", btencode);
    		if (_req != null)
    			_req._seq = "02";
		}
		else if (key.equals("303343"))//SET APN
		{
			// Operator "1" writes the comma-joined APN, user and password as hex of their bytes
			// with type 51. Any other value requests them with type 50, and onMessage answers that
			// request.
			if (info.get("operator").equals("1"))//长连接参数
				cmd = getCmd("51", Hex.bytesToHexString((info.get("apn")+","+info.get("usr")+","+info.get("pwd")).getBytes()), btencode);
			else
				cmd = getCmd("50", "000000", btencode);
		}
		else if (key.equals("303457"))
		{
    		cmd = getCmd("1A", "010000", btencode);
		}
		else if (key.equals("303458"))
		{
			cmd = getCmd("1A", "000000", btencode);
		}
		else if (key.equals("303461"))
		{
			_req._bleparm = info.get("btpkerate");
			// The value is sent as two uppercase hex digits followed by 0000, so a rate of 10
			// gives "0A0000". The type 19 acknowledgement saves it under 30341B.
			cmd = getCmd("19", String.format("%02X", info.getInt("btpkerate")) + "0000", btencode);
		}
		else if (key.equals("30313C"))//关闭同行模式
		{
			cmd = getCmd("17", "000000", btencode);
			if (_req != null)
				_req._bleparm = null;
		}
		else if (key.equals("30313D"))//开启同行模式
		{
			cmd = getCmd("17", "050000", btencode);
			if (_req != null)
				_req._bleparm = null;
		}
		else if (key.equals("303147"))//车辆定位
		{
    		cmd = getCmd("15", "010000", btencode);//开始定位
		}
		else if (key.equals("303148"))//关闭定位
		{
    		cmd = getCmd("15", "000000", btencode);//关闭定位
		}
		else if (key.equals("303436"))
		{
			_req._bleparm = info.get("303436");
			cmd = getCmd("1C", String.format("%02X", info.getInt("303436")) + "0000", btencode);
		}
		else if (key.equals("303530"))//长鸣时间
		{
			_req._bleparm = info.get("303530");
			cmd = getCmd("18", String.format("%02X", info.getInt("303530")) + "0000", btencode);
		}
		else if (key.equals("303538"))//车辆寻车灯
		{
			_req._bleparm = info.get("303538");
			cmd = getCmd("17", String.format("%02X", info.getInt("303538")) + "0000", btencode);
		}
		else if (key.equals("303539"))//车辆APS灵敏度
		{
			_req._bleparm = info.get("303539");
			cmd = getCmd("1B", String.format("%02X", info.getInt("303539")) + "0000", btencode);
		}
		
		return cmd;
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
	
	@Override
	public int bleShake() 
	{
		return 0;
	}
	
	@Override
	public void sendFirmInfo(String data) 
	{
	}
	
	@Override
	public void sendFirmCheck(String data) 
	{
	}
	@Override
	public void sendFirmUpdate(String data) 
	{
	}
	@Override
	public void sendFirm(String data) 
	{
	}
	@Override
	public void initFrimUpdate(OnBleMsg parser, int len) 
	{
	}
}
