/*
 * Drives a device link over the BluetoothControl transport by building outgoing command frames and
 * parsing incoming hex text into frames that settle a pending request. A periodic check sends
 * validation frames until btmode reaches 7. After that it sends a fixed four-step config sequence
 * and times out the pending request. sendCmd stores the request in _req, which stays pending until
 * a matching reply, a timeout or a later request replaces it. The send, sendOne, sendTwo and
 * sendLock helpers post delayed control writes on the main looper, timed from config values.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;

public class BleBA01 extends BleAT{

    /**
     * Holds the last A1 payload that was exactly 14 chars long; getCmd for 303130 reads its first
     * two chars to choose a branch.
     */
    private String _lastst = "";
    private Timer _timer = null;
    private long _stimer;
	/**
	 * Index into the four-step config sequence in runThread; it stops sending once it reaches 4,
	 * and setValid resets it to 0.
	 */
	private int _setinit = 0;
	/**
	 * Tick counter that spaces out validation frames and RSSI reads.
	 */
	private int _validseq = 0;

    String lscmd = "";

	@Override
	public void clear(){
        if(_timer!=null) {
            _timer.cancel();
            _timer =null;
        }
	}

	@Override
	public void checkThread() {
        runThread();
	}

	/**
	 * One tick: does nothing while disconnected, otherwise does the work for the current btmode
	 * and enforces the request deadline set in sendCmd.
	 */
	private void runThread() {
        String cmd = "";

        if(BluetoothControl.isConnected()==false) {
            return;
        }
        _validseq++;
        _stimer = System.currentTimeMillis();

        // Before validation completes (btmode below 7), a validation frame goes out on every
        // fourth tick, e.g. ticks 4, 8, 12.
        if(btmode<7&&(_validseq%4==0)) {
            sendValid();
        }

	    if(btmode==7) {
            if((_validseq%2==0)) {
                BluetoothControl.onReadRemoteRssi();
            }
	        // A config step goes out only when more than 500 ms have passed since
	        // BluetoothControl.tmsend, so at most one step per tick and never right after another
	        // write.
	        if(_stimer-BluetoothControl.tmsend>500) {
                switch (_setinit) {
                    case 0: {
                        cmd = "EEAB001E01F900FFFF";
                        _setinit++;
                        BluetoothControl.sendCfg(cmd);
                    }
                    break;
                    case 1: {
                        cmd = "EE9B001E01F901FFFF";
                        _setinit++;
                        BluetoothControl.sendCfg(cmd);
                    }
                    break;
                    case 2: {
                        cmd = "EECB005001F901FFFF";
                        _setinit++;
                        BluetoothControl.sendCfg(cmd);
                    }
                    break;
                    case 3: {
                        cmd = "EECB005001F900FFFF";
                        _setinit++;
                        BluetoothControl.sendCfg(cmd);
                    }
                    break;
                }
            }
            try {
                if(_req!=null){
                    // _thtime is the send time plus 5000 ms, so a request with no reply within 5 s
                    // is dropped and the waiting dialog is hidden.
                    if(_stimer>_thtime){
                        UtilsDialog.hideWaiting();
                        // 发送超时
                        _req = null;
                        return;
                    }
                    if(_stimer>(_req._expire-3)){
                        UtilsDialog.hideWaiting();
                        // 发送超时
                        _req = null;
                        return;
                    }
                }
            }catch(Exception e){
                UtilsDialog.hideWaiting();
                e.printStackTrace();
            }
        }
    }


	@Override
	public void sendCmd(CmdRequest req) {
	    // Runs a tick first, so a previous request past its deadline is cleared before this one
	    // takes its place.
	    checkThread();
        String cmd;

        if(btmode==7&&BluetoothControl.isConnected()) {
            // Clearing _seq lets the three-argument getCmd assign the next sequence number to this
            // request if it builds a frame.
            req._seq = "";
            ActionBleSync.addCtrl(req);
	        _req = req;

	        // Most command codes are sent from inside getCmd through delayed writes and return "";
	        // only a returned frame is written here with sendCfg.
	        cmd = getCmd(_req._trcd,_req._keys);

	        _stime = System.currentTimeMillis();
	        _thtime = _stime+5000;

            if(cmd.isEmpty()) {
                return;
            }
            BluetoothControl.sendCfg(cmd);
            return;
        }

        // If the link is not validated and connected, the caller gets return code EC0175 as JSON
        // in a what=0 message, and no pending request is kept.
        if(req._hb!=null) {   /* 不同步,通知请求超时 */
            TreeNode rsp = new TreeNode();
            rsp.clear();
            UtilsField.setRetCode(rsp,"EC0175");

            Message msg = new Message();
            msg.what = 0;
            msg.obj = rsp.toJson();
            req._hb.sendMessage(msg);
        }
        _req = null;
    }

	@Override
	public boolean onDataRecvice(String data) {
		// Works on a local copy of _req so the check and the reply use the same request.
		CmdRequest req = _req;
		if(data.equals("2B4F4B")&&req!=null) { // +OK
			TreeNode rsp = new TreeNode();
			req._bleparm = "suc";
			rsp.clear();
			UtilsField.setRetCode(rsp, "000000");                
			CmdHelper.sendMessage(req._slot, 0, rsp);				
			MediaUtil.onCommand(req._trcd);
			_req = null;
			UtilsDialog.hideWaiting();
			return true;
		}
		// Anything else is appended to buf and split into frames by the loop below.
		buf += data;
		
    	// Frames are 18 hex chars. While "E7A1" is absent, one byte is dropped from the front per
    	// pass; once it is present, bytes before it are dropped, mlen stays 18 and the loop waits
    	// for at least 18 chars before taking a frame from the front of buf.
    	while (buf.length()>=4) {
    		if(buf.contains("E7A1")) {
    			buf = buf.substring(buf.indexOf("E7A1"));
    			mlen = 18;
			} else {
				buf = buf.substring(2);
			}
    		
    		if(mlen<=0) {
    			continue;
    		}
    		if(buf.length()<mlen) {
    			break;
			}
    		onMessage();
		}
		return false;
	}

	public void parserStatus(IBleCmd.BtMsg btmsg) {
		TreeNode dev = UtilsField.curdev();
		TreeNode rsp = new TreeNode();

		char[] stats = Hex.hex2char(btmsg.msg);
		if(dev!=null) {
			int len = btmsg.msg.length();

		}
	}

	@Override
	public boolean chkRsp(String data) {
	    return true;
	}

	/**
	 * Takes one frame from buf and acts on its type: A1 frames may settle the pending request, and
	 * 33 frames finish or reset validation.
	 */
	@Override
	public void onMessage() {
		IBleCmd.BtMsg btmsg = new IBleCmd.BtMsg();

		TreeNode rsp = new TreeNode();

        if(getResponse(btmsg)==false) {
        	return;
        }
	    if(btmsg.trcd==null) {
	    	return;
	    }
	    if(btmsg.type==null) {
	    	return;
	    }
        if(btmsg.type.equals("A1")){
			// With the 18-char frames cut in onDataRecvice, the payload after the 4-char header is
			// 14 chars, so each such frame updates _lastst.
			if(btmsg.msg.length()==14){
				_lastst = btmsg.msg;
			}
            if(_req!=null){
                String cmdcode = _req._trcd;

                // _hbs gets an empty what=0 message for every A1 frame while a request is pending,
                // whether or not the frame settles it.
                if(_req._hbs!=null) {
                    _req._hbs.sendEmptyMessage(0);
                }
				// Each command code checks its own 2-char field of the payload for "00": chars 6–8
				// for 303110, 8–10 for 303115, 2–4 for 303130. A match reports 000000 to the
				// request slot and clears the request.
				if(cmdcode.equals("303110")&&btmsg.msg.substring(6, 8).equals("00")){
					_req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");                
					CmdHelper.sendMessage(_req._slot, 0, rsp);				
					MediaUtil.onCommand(_req._trcd);
					_req = null;
	                UtilsDialog.hideWaiting();
					return;
				}
				if(cmdcode.equals("303115")&&btmsg.msg.substring(8, 10).equals("00")){
					_req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(_req._slot, 0, rsp);
					MediaUtil.onCommand(_req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
					return;
				}
				if(cmdcode.equals("303130")&&btmsg.msg.substring(2, 4).equals("00")){
					_req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(_req._slot, 0, rsp);
					MediaUtil.onCommand(_req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
					return;
				}
            }
        } else if(btmsg.type.equals("33")) {
			// A payload starting with "01" clears the stored password and drops btmode to 2, so
			// runThread resumes sending validation frames.
			if(btmsg.msg.substring(0,2).equals("01")){
				UtilsBt.setPaswd("");
				_paswd = "";
				btmode = 2;
				return;
			}
            // Otherwise the frame's sequence and payload become btrand, which getCmd uses as the
            // key once btmode is 7.
            btrand = btmsg.trsq+btmsg.msg;
	    	btmode = 7;
            UtilsField.updateBtSt();
            _recheck = 0;
        }
    }

	/**
	 * Cuts exactly mlen chars from the front of buf and resets mlen to 0, so the next frame needs
	 * a fresh header match in onDataRecvice.
	 */
	@Override
	public boolean getResponse(IBleCmd.BtMsg btmsg) {        
		String data;
        
        if(buf.length()<mlen) {
            return false;
        }
		data = buf.substring(0,mlen);
		buf = buf.substring(mlen);
		mlen = 0;
		return parseMsg(data,btmsg);
	}

	/**
	 * Splits a frame into a 2-char trsq, a 2-char type (copied into trcd) and the rest as msg.
	 * chkRsp accepts every frame, so only data shorter than 4 chars is rejected.
	 */
	@Override
	public boolean parseMsg(String data, IBleCmd.BtMsg btmsg) {
        if(data.length()<4) {
            return false;
        }
        if(chkRsp(data)==false) {
            return false;
        }
        try{
            btmsg.pack = data;
            btmsg.type = data.substring(2, 4);
            btmsg.trsq = data.substring(0, 2);
            btmsg.trcd = btmsg.type;
            btmsg.msg = data.substring(4);
        }catch(StringIndexOutOfBoundsException e){
            e.printStackTrace();
        }catch(NumberFormatException e){
            e.printStackTrace();
        }
        return true;
	}

    /**
     * Builds an outgoing frame: header, trcd, a one-byte sequence, a 30-hex-char body, then a
     * checksum byte.
     */
    public String getCmd(String trcd, String cmdbs, boolean encmode) {
        String result = "";
        String temp;
        char[] chars;

        UtilsField.btkey(null);
        // The sequence wraps within 0–255: at 255 it becomes 256, which resets it to 0, so the
        // frame carries "00".
        gsSequence++;
        if(gsSequence>255){
            gsSequence = 0;
        }
        // The body is padded with zeros and cut to 30 hex chars (15 bytes); an empty body becomes
        // 30 zeros, and a longer one loses its tail.
        cmdbs += "000000000000000000000000000000";
        cmdbs = cmdbs.substring(0,30);
        if(_req!=null&&_req._seq.isEmpty()){
            _req._seq = String.format("%02X",gsSequence);
        }
        if(encmode){
            if(btmode<7){
                temp = String.format("FF11%s%02X%s",trcd,gsSequence,cmdbs);
            } else {
                temp = String.format("FF12%s%02X%s",trcd,gsSequence,cmdbs);
            }
        } else {
            temp = String.format("FF00%s%02X%s",trcd,gsSequence,cmdbs);
        }
        // The checksum is the sum of each char from Hex.hex2char of the plain frame, mod 256. It
        // is computed before any bleenc step, so encoded frames still carry the sum of the plain
        // bytes.
        chars = Hex.hex2char(temp);
        int csum = 0;
        for(char ch:chars){
            csum += ch;
        }
        csum %= 256;
        if(encmode){
            String xxte = String.format("%02X%s",gsSequence,cmdbs);
            // The key is the device mask before validation and btrand after it. It is stored with
            // SpUtil before BleHelper.bleenc runs on the sequence plus body.
            String _key = btmode<7?BluetoothControl.getMask():btrand;
            SpUtil.getInstance().setBtKey(_key);
            String _xxte = BleHelper.bleenc(xxte);
            if(btmode<7){
                result = String.format("FF11%s%s",trcd,_xxte);
            } else {
                result = String.format("FF12%s%s",trcd,_xxte);
            }
        } else {
            result = String.format("FF00%s%02X%s",trcd,gsSequence,cmdbs);
        }
        result = String.format("%s%02X",result,csum);
        return result;
    }
    public String cmdTimer() {
        return getCmd("34", "", btencode);
    }


    public String cmdValid() {
        return getCmd("33", _paswd, btencode);
    }
    public String cmdBeacon(String bs){
        return getCmd("39",bs, btencode);
    }
	@Override
	public boolean isValid() {

		return btmode==7;
	}

	@Override
	public boolean isConnect() {

		return btmode!=0;
	}

	@Override
	public String getValid() {
		
		return cmdValid();
	}

    /**
     * Writes cmd_fif1 at once, cmd after ipreca ms, then cmd_fif0 and hides the dialog. For
     * example, key_powdey 0 gives 100 ms and scen 0.5 puts the last write at 100+500+500 = 1100
     * ms.
     */
    public int sendLock(String cmd_fif1,String cmd_fif0,String cmd,float scen,float fif0cen){
        int ipreca = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if(ipreca==0){
			ipreca=1;
        }
        // The key_powdey config value is in tenths of a second; 0 becomes 1, so the first delay is
        // never under 100 ms.
        ipreca *= 100;
		BluetoothControl.sendCtrl(cmd_fif1);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(cmd);
            }
        }, ipreca);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(cmd_fif0);
				UtilsDialog.hideWaiting();
            }
        }, (int) (ipreca+500+scen*1000));
        return 0;
    }
    /**
     * Like sendLock, but cmd_fif0 is written at 2·ipreca+300+scen·1000 ms and only when non-empty.
     * With an empty cmd_fif0, neither callback hides the waiting dialog.
     */
    public int sendOne(String cmd_fif1,String cmd_fif0,String cmd,float scen,float fif0cen){
        int ipreca = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if(ipreca==0) ipreca=1;
        ipreca *= 100;
        BluetoothControl.sendCtrl(cmd_fif1);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(cmd);
                if(cmd_fif0!=null&&!cmd_fif0.isEmpty()) {
					UtilsDialog.hideWaiting();
                }
            }
        }, ipreca);
        if(cmd_fif0!=null&&!cmd_fif0.isEmpty()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(cmd_fif0);
					UtilsDialog.hideWaiting();
                }
            }, (int)(ipreca*2+300+scen*1000));
        }
        return 0;
    }
	/**
	 * Writes cmd twice: at ipreca, and again at ipreca+(scen+fif0cen)·1000. For example, ipreca
	 * 100, scen 2.2 and fif0cen 0.3 give 2600 ms, and a non-empty cmd_fif0 follows at 2500+200+300
	 * = 3000 ms.
	 */
	public int sendTwo(String cmd_fif1,String cmd_fif0,String cmd,float scen,float fif0cen){
		int ipreca = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
		if(ipreca==0)
			ipreca=1;
        ipreca *= 100;
		BluetoothControl.sendCtrl(cmd_fif1);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				BluetoothControl.sendCtrl(cmd);
			}
		}, ipreca);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				BluetoothControl.sendCtrl(cmd);
				if(cmd_fif0!=null&&!cmd_fif0.isEmpty())
					UtilsDialog.hideWaiting();
			}
		}, (int)(ipreca+(scen+fif0cen)*1000));
		if(cmd_fif0!=null&&!cmd_fif0.isEmpty()) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					BluetoothControl.sendCtrl(cmd_fif0);
					UtilsDialog.hideWaiting();
				}
			}, (int)((scen+fif0cen)*1000+ipreca*2+300));
		}
		return 0;
	}
	@Override
	public void setValid(){
		_setinit = 0;
	}
	/**
	 * Reads the duration for key in tenths of a second, using def when the value is 0 or less. The
	 * 303000 gap is also in tenths, falling back to 0.3 s.
	 */
	public int send(String cmd_fif1,String flag,String key,int def) {
        int ivalue = DataHelper.getcfgInt("config.devcfg."+key, 0);
        float preca = DataHelper.getcfgInt("config.devcfg.303000", 0)/10.0f;
        if(ivalue<0.001) {
            ivalue = def;
        }
        if(preca<0.001) {
            preca = 0.3f;
        }
        // Values above 128 route to sendTwo with 128 taken off. For example, 150 gives 22, the
        // frame EED201<flag>010016 and scen 2.2 s.
        if(ivalue>128){
			return sendTwo(cmd_fif1,"",String.format("EED201%s01%04X",flag,(ivalue-128)),(ivalue-128)/10.0f,preca);
		}
		String cmd = String.format("EED201%s01%04X",flag,ivalue);
		// For example, def 80 gives 0050 in the frame and scen 8.0 s. Only key_303110 goes through
		// sendLock, with E7F1000000 as the final write.
		float scen = ivalue/10.0f;
		if(key.equals("key_303110")){
			return sendLock(cmd_fif1,"E7F1000000",cmd,scen,preca);
		}
        return sendOne(cmd_fif1,"", cmd,scen,preca);
	}
	/**
	 * Same timing rules as the four-argument send, but builds an E7-prefixed frame and passes
	 * cmd_fif0 on to sendOne or sendTwo.
	 */
	public int send(String cmd_fif1,String cmd_fif0,String flag,String key,int def) {
        int ivalue = DataHelper.getcfgInt("config.devcfg."+key, 0);
        float preca = DataHelper.getcfgInt("config.devcfg.303000", 0)/10.0f;
		if(ivalue<0.001) {
			ivalue = def;
		}
        if(preca<0.001) {
            preca = 0.3f;
        }
		if(ivalue>128){
			return sendTwo(cmd_fif1,cmd_fif0,String.format("E7%s00%04X",flag,(ivalue-128)),(ivalue-128)/10.0f,preca);
		}
		String cmd = String.format("E7%s00%04X",flag,ivalue);
		float scen = ivalue/10.0f;
		if(key.equals("key_303110")){
			return sendLock(cmd_fif1,"E7F1000000",cmd,scen,preca);
		}
		return sendOne(cmd_fif1,cmd_fif0,cmd,scen,preca);
	}

	/**
	 * Maps a command code to its writes. Most branches schedule delayed control writes themselves
	 * and return ""; only 303330 returns a built frame for sendCmd to send.
	 */
	@Override
	public String getCmd(String trcd,TreeNode dev) {
		String cmd = "";
		String mask;
		String paswd;
		UtilsField.curdev();
		
		if(trcd.equals("303130")){
			// Without a 14-char status, the same write as the "01" case is used.
			if(_lastst.length()==14){
				if(_lastst.substring(0, 2).equals("01")){
					send("EED201F9010000","FA","key_303130",80);
				} else {
					send("EED201F9010000","E7F1000000","F2","key_303130",80);
				}
			} else {
				send("EED201F9010000","FA","key_303130",80);
			}
        } else if(trcd.equals("303101")){
			app_send_reset("c53fa37b998a");
		} else if(trcd.equals("303110")
               ||trcd.equals("303112")
               ||trcd.equals("303113")) {
            // With config.setting.rev1 set to "1", these codes use the key_303132 duration
            // (default 80) instead of key_303110 (default 5), which also skips sendLock.
            if(DataHelper.getcfg("config.setting.rev1", "0").equals("1")){
                send("EED201F9010000","F8","key_303132",80);
            } else {
                send("EED201F9010000","F8","key_303110",5);
            }
		} else if(trcd.equals("303115")
               ||trcd.equals("303117")
               ||trcd.equals("303118")) {
			if(trcd.equals("303117")){
				BLESend._tmunlock = System.currentTimeMillis();
				send("EED201F9010000","FB","key_303115",5);
			} else{
				send("EED201F9010000","FB","key_303115",5);
			}
		} else if(trcd.equals("303132")){
			send("EED201F9010000","F8","key_303132",80);
		} else if(trcd.equals("303133")){
			send("EED201F9010000","FB","key_303133",80);
		} else if(trcd.equals("303409")){
			// The write posted with a 30 ms delay runs before the one posted with 50 ms, although
			// it is posted second. For example, the F5 write is E7F500000C.
			BluetoothControl.sendCtrl("EED201F9010000");
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					String cmd_fif2 = String.format("E7%s00%04X","F5",12);
					BluetoothControl.sendCtrl(cmd_fif2);
				}
			}, 50);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					String cmd_fif0 = String.format("E7%s00%04X","F4",12);
					BluetoothControl.sendCtrl(cmd_fif0);
				}
			}, 30);

			UtilsDialog.hideWaiting();
			// Success is reported straight away, without waiting for a device reply.
			if(_req!=null){ /* 强制应答成功 */
				TreeNode rsp = new TreeNode();
				rsp.clear();
				UtilsField.setRetCode(rsp, "000000");
				CmdHelper.sendMessage(_req._slot, 0, rsp);
			}
			return "";
		} else if(trcd.equals("303335")){
			// Appends the hex of the device name's bytes, in the platform default charset, to
			// C333.
			cmd = "C333"+Hex.bytesToHex(dev.get("name").getBytes());
			BluetoothControl.sendCtrl(cmd);
		} else if(trcd.equals("303330")){
			
			mask = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
			paswd = UtilsBt.getPaswd(dev.get("paswd"));
			// A stored password that doesn't match the device's stops here and triggers the
			// 303323_opwd action instead of sending.
			if(UtilsBt.getBlePaswd().equals(paswd)==false) {
				UtilsDialog.hideWaiting();
				CmdHelper.callAction("actions.device.303323_opwd",-1,"");
				return "";
			} 
			// Body is the configured mask followed by the new password, sent with command code 30.
			_setpaswd = UtilsBt.getPaswd(dev.get("new_pwd"));
			return getCmd("30",mask+_setpaswd, btencode);
		}        
		return "";
	}        

    @Override
    public int bleLock(){
       return 0;
    }
    @Override
    public int bleUnLock(){
       return 0;
    }

	/**
	 * Returns 0 without sending unless validated and a current device exists. Otherwise it sends a
	 * request with slot -1, plays the shake sound and returns 1.
	 */
	@Override
	public int bleShake() {
		TreeNode dev;
    	CmdRequest req;

		dev = UtilsField.curdev();
    	if(isValid()==false) {
			return 0;
		}
		if(dev==null) {
			return 0;
		}
    	req = new CmdRequest();
        req._keys = new TreeNode();
        req._ip = Server.getIp();
        req._domain = Server.getDomain();
        req._domain2 = Server.getDomain2();
        req._domain3 = Server.getDomain3();
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis()+req._timeout;
        req._tmsend = System.currentTimeMillis();
        req._slot = -1;
        req._mode = 1;

        // Flips the stored lloc.lockst flag on each call, alternating between 303118 (when it was
        // "1") and 303113.
        if(dev.get("lloc.lockst").equals("1")){
			req._trcd = "303118";
			dev.set("lloc.lockst", "0");
		} else {
			req._trcd  = "303113";
			dev.set("lloc.lockst", "1");
		}
        sendCmd(req);
        MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
    	return 1;
	}
}
