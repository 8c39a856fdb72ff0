/*
 * Drives a Bluetooth LE device through hex-string frames. Outgoing requests enter through sendCmd,
 * which uses getCmd to turn a transaction code into timed control frames, or into one checksummed
 * and optionally masked frame. Incoming hex text collects in onDataRecvice, is cut into
 * 18-character frames that start with E7A1, is split by parseMsg and is handled in onMessage. _req
 * holds the single pending request: onMessage completes it and runThread expires it. btmode tracks
 * authentication, with 7 being the state isValid accepts, and picks frame headers and masks.
 * checkThread has to run repeatedly to retry authentication, poll signal strength and expire
 * requests.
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

public class BleAT01 extends BleAT {
    /**
     * Time of the latest runThread pass, compared against _thtime and _req._expire.
     */
    private long      _stimer                                       ;
    /**
     * Cancelled and released by clear.
     */
    private Timer     _timer                                        ;
    /**
     * Last 14-character body from an A1 frame. getCmd uses its first byte for command 303130. It
     * is empty until such a frame arrives.
     */
    private String    _lastst     = ""                              ;
    /**
     * Counts runThread passes, so authentication is retried every 4th pass and RSSI is read every
     * 2nd.
     */
    private int       _validseq   = 0                               ;
    String            lscmd       = ""                              ;

    @Override
    public boolean chkRsp(String s1) {
        return true;
    }

	/**
	 * Runs the periodic check first, so an expired request is cleared before a new one takes its
	 * place. When connected and authenticated, the request is registered, its sequence is emptied
	 * so the three-argument getCmd can stamp it, and it becomes _req. If not, the caller's handler
	 * gets a reply and nothing stays pending.
	 */
	@Override
	public void sendCmd(CmdRequest cmd) {
        checkThread();
        if ((btmode == 7) && (BluetoothControl.isConnected())){
            cmd._seq = ""                                           ;
            ActionBleSync.addCtrl(cmd);
            // _req must be set before getCmd, because the 303409 branch reports to _req._slot and
            // the three-argument getCmd fills _req._seq.
            _req = cmd                                              ;
            String sndbuf = getCmd(cmd._trcd, cmd._keys)            ;
            _stime   = System.currentTimeMillis()                   ;
            // Deadline for runThread: a request still pending 5000 ms after sending is dropped.
            _thtime  = _stime + 5000                                ;
            // Empty means getCmd has already dispatched the command through scheduled control
            // frames, or refused it, so nothing goes out through sendCfg.
            if (sndbuf.isEmpty()){
                return                                              ;
            }
            BluetoothControl.sendCfg(sndbuf);
        }
        else
        {
            // Not authenticated or not connected: the caller's handler gets what=0 with return
            // code EC0175 as JSON.
            if (cmd._hb != null){
                TreeNode fds        = new TreeNode()                ;
                fds.clear()                                         ;
                UtilsField.setRetCode(fds, "EC0175"                 );
                Message message     = new Message()                 ;
                message.what        = 0                             ;
                message.obj         = fds.toJson()                  ;
                cmd._hb.sendMessage(message)                        ;
            }
            _req               = null                               ;
        }
	}

	/**
	 * Appends incoming hex text to buf and handles each complete frame buf holds. A partial frame
	 * stays in buf for the next call. Always returns false.
	 */
	@Override
	public boolean onDataRecvice(String payload) {
		buf = buf + payload                                         ;
		while(buf.length() >= 4){
            // Once "E7A1" starts the buffer, the frame length is fixed at 18 hex chars (9
            // bytes). Otherwise one byte (two hex chars) is dropped from the front and the loop
            // scans again.
            if (buf.startsWith("E7A1")){
                mlen = 18                                           ;
            }
            else
            {
                buf = buf.substring(2)                              ;
            }

            // Once a frame is consumed, mlen is 0 again, so bytes with no header in front are
            // dropped until E7A1 leads. Example: "00E7A1" plus 14 characters drops "00" once, then
            // sets mlen to 18.
            if (mlen <= 0){
                continue                                            ;
            }

            // A header with fewer than 18 characters behind it waits for more data. The next call
            // matches the header again.
            if (buf.length() < mlen){
                break                                               ;
            }

            // onMessage takes exactly mlen characters through getResponse, which resets mlen to 0.
            onMessage()                                             ;
		}
		return false                                                ;
	}

	public void parserStatus(IBleCmd.BtMsg s) {
        TreeNode dev   = UtilsField.curdev()                        ;
        TreeNode event = new TreeNode()                             ;
        Hex.hex2char(s.msg)                                         ;

		if (dev != null){
			s.msg.length()                                          ;
		}
	}
	/**
	 * Takes one frame from buf. Type A1 frames with a 14-character body are stored as the latest
	 * status; if a request is pending, its status handler is notified. Type 33 frames carry the
	 * authentication result.
	 */
	@Override
	public void onMessage() {
		IBleCmd.BtMsg s          = new IBleCmd.BtMsg()              ;
        TreeNode event           = new TreeNode()                   ;
        CmdRequest req           = _req                             ;

        if ((getResponse(s)) && (s.trcd != null) && (s.type != null)){
            if (s.type.equals("A1")){
                if (s.msg.length() == 14){
                    _lastst = s.msg                                 ;
                }
                if (req != null){
                    String trcd      = req._trcd                    ;
                    if (req._hbs != null) {
                        req._hbs.sendEmptyMessage(0)                ;
                    }
                    // Each code checks its own byte of the body: 303110 checks characters 6-8,
                    // 303115 checks 8-10 and 303130 checks 2-4. Example: body "00000000000000"
                    // completes 303115. A nonzero byte, or any other code such as 303113 or 303118
                    // from bleShake, leaves _req pending until runThread expires it.
                    if ((trcd.equals("303110")) && (s.msg.substring(6, 8).equals("00"))){
                        // On success the caller's slot gets 000000, MediaUtil.onCommand receives
                        // the code, and the pending request and the wait dialog are cleared.
                        req._bleparm = "suc"                        ;
                        event.clear()                               ;
                        UtilsField.setRetCode(event, "000000")      ;
                        CmdHelper.sendMessage(req._slot, 0, event)  ;
                        MediaUtil.onCommand(req._trcd)              ;
                        _req = null                                 ;
                        UtilsDialog.hideWaiting()                   ;
                    }
                    else if ((trcd.equals("303115")) && (s.msg.substring(8, 10).equals("00"))){
                        req._bleparm = "suc"                        ;
                        event.clear()                               ;
                        UtilsField.setRetCode(event, "000000")      ;
                        CmdHelper.sendMessage(req._slot, 0, event)  ;
                        MediaUtil.onCommand(req._trcd)              ;
                        _req = null                                 ;
                        UtilsDialog.hideWaiting()                   ;
                    }
                    else if ((trcd.equals("303130")) && (s.msg.substring(2, 4).equals("00"))){
                        req._bleparm = "suc"                        ;
                        event.clear()                               ;
                        UtilsField.setRetCode(event, "000000")      ;
                        CmdHelper.sendMessage(req._slot, 0, event)  ;
                        MediaUtil.onCommand(req._trcd)              ;
                        _req = null                                 ;
                        UtilsDialog.hideWaiting()                   ;
                    }
                }
            }
            else if (s.type.equals("33")){
                //鉴权请求结果
                if (s.msg.substring(0, 2).equals("01")){
                    //密码验证不正确，要求重设密码
                    UtilsBt.setPaswd("")                            ;
                    // Clearing the stored and in-memory passwords and setting btmode to 2 makes
                    // isValid false. sendCmd then refuses requests until authentication succeeds
                    // again.
                    _paswd             = ""                         ;
                    btmode             = 2                          ;
                }
                else
                {
                    // The frame's first two characters plus its body become btrand, which getCmd
                    // uses as the mask once btmode is 7.
                    btrand             = s.trsq + s.msg             ;
                    btmode             = 7                          ;
                    UtilsField.updateBtSt()                         ;
                    _recheck           = 0                          ;
                }
            }
        }
	}
    /**
     * Cuts the first mlen characters off buf as one frame and resets mlen. With mlen at 0 the pack
     * is empty, and parseMsg rejects it for being under 4 characters.
     */
    @Override
    public boolean getResponse(IBleCmd.BtMsg s) {
        if (buf.length() >= mlen){
            String pack = buf.substring(0, mlen)                    ;
            buf         = buf.substring(mlen)                       ;
            mlen        = 0                                         ;
            return parseMsg(pack, s)                                ;
        }
        return false                                                ;
    }

	/**
	 * Splits a pack by position: characters 0-2 are the sequence field, 2-4 are the type (also
	 * used as the code), and the rest is the body. Example: "E7A1" plus 14 characters gives trsq
	 * "E7", type "A1" and a 14-character body. Packs of 4 or more characters always return true.
	 */
	@Override
    public boolean parseMsg(String pack, IBleCmd.BtMsg s) {
        if (pack.length() < 4){
            return false                                            ;
        }
        if (chkRsp(pack) == true){
            try {
                s.pack          = pack                              ;
                s.type          = pack.substring(2, 4)              ;
                s.trsq          = pack.substring(0, 2)              ;
                s.trcd          = s.type                            ;
                s.msg           = pack.substring(4)                 ;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return true                                             ;
        }
        return false                                                ;
    }

    @Override
    public void clear(){
        if (_timer != null) {
            _timer.cancel()                                         ;
            _timer      = null                                      ;
        }
    }

    //检查鉴权、信号强度及指令超时
    @Override
    public void checkThread(){
        runThread()                                                 ;
    }
    /**
     * While connected but not authenticated, the authentication frame is sent on passes 4, 8, 12
     * and so on. Once btmode is 7, RSSI is requested on every even pass.
     */
    private void runThread() {
        _validseq = _validseq + 1                                   ;
        _stimer      = System.currentTimeMillis()                   ;
        if (BluetoothControl.isConnected() == true){
            if (btmode < 7){
                if (_validseq % 4 == 0) {
                    sendValid()                                     ;
                }
            }
            if ((btmode == 7) && (_validseq % 2 == 0)){
                BluetoothControl.onReadRemoteRssi()                 ;
            }
        }

        try {
            if(_req != null){
                // sendCmd's 5-second deadline is checked first, then the request's own expiry
                // minus 3 ms. Either one hides the dialog and drops the request without replying
                // to the caller.
                if (_stimer > _thtime){
                    //timeout
                    UtilsDialog.hideWaiting()                       ;
                    _req           = null                           ;
                    return                                          ;
                }
                else if (_stimer > _req._expire - 3 ){
                    UtilsDialog.hideWaiting()                       ;
                    _req           = null                           ;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting()                               ;
            e.printStackTrace()                                     ;
        }
    }

    /**
     * Builds one frame as hex text: a four-character header, the command, one sequence byte, a
     * 15-byte body, and a checksum byte.
     */
    public String getCmd(String cmd, String msg, boolean encode) {
        String bcmd = ""                                            ;
        UtilsField.btkey(null)                                      ;
        // gsSequence cycles 0 to 255: the increment past 255 gives 256, which resets it to 0.
        gsSequence  = gsSequence + 1                                ;
        if (gsSequence > 255){
            gsSequence = 0                                          ;
        }
        // Pads or cuts the body to exactly 30 hex characters. An empty msg becomes thirty zeros.
        msg = (msg + "000000000000000000000000000000").substring(0,30);
        // A pending request with no sequence takes this frame's sequence as two hex digits, so 10
        // becomes "0A".
        if ((_req != null) && (_req._seq.isEmpty() == true)){
            _req._seq = String.format("%02X", gsSequence)           ;
        }

        // The plain frame uses FF11 before authentication, FF12 after it, and FF00 when not
        // encoding.
        if (encode){
            if (btmode < 7){
                bcmd = String.format("%s%s%02X%s", "FF11", cmd, gsSequence, msg);
            }
            else
            {
                bcmd = String.format("%s%s%02X%s", "FF12", cmd, gsSequence, msg);
            }
        }
        else
        {
            bcmd = String.format("%s%s%02X%s", "FF00", cmd, gsSequence, msg);
        }

        // The checksum adds the decoded values of the plain frame and keeps the remainder mod 256.
        // Example: FF 00 34 05 followed by fifteen zero bytes sums to 312, which gives 56, hex 38.
        char[] cbcmd = Hex.hex2char(bcmd)                           ;

        int checkSum = 0                                            ;
        for(int i = 0; i < cbcmd.length; i++){
            checkSum = checkSum + cbcmd[i]                          ;
        }
        checkSum = checkSum % 256                                   ;

        String btpack = ""                                          ;
        // The sequence and body, 32 hex characters, go to BleHelper.bleenc once the mask is stored
        // as the key through SpUtil. The mask is the device mask before authentication and btrand
        // after it. Header and command stay unchanged in front.
        if (encode){
            String enc = String.format("%02X%s", gsSequence, msg)    ;
            String mask = ""                                        ;
            if (btmode < 7){
                mask = BluetoothControl.getMask()                   ;
            }
            else
            {
                mask = btrand                                       ;
            }
            SpUtil.getInstance().setBtKey(mask);
            String block = BleHelper.bleenc(enc)                    ;
            if (btmode < 7){
                btpack   = String.format("%s%s%s", "FF11", cmd, block);
            }
            else
            {
                
                btpack   = String.format("%s%s%s", "FF12", cmd, block);
            }
        }
        else
        {
            btpack = String.format("%s%s%02X%s", "FF00", cmd, gsSequence, msg);
        }
        // The checksum always comes from the plain frame, even when the body sent is the bleenc
        // output.
        btpack = String.format("%s%02X", btpack, checkSum)          ;

        return btpack                                               ;
    }
    public String cmdTimer(){
        return getCmd("34", "", btencode)                           ;
    }
    /**
     * Command 33 carries the stored password. onMessage treats a type 33 frame as its result.
     */
    public String cmdValid(){
        return getCmd("33", _paswd, btencode)                       ;
    }
    public String cmdBeacon(String beacon){
        return getCmd("39", beacon, btencode)                       ;
    }
	@Override
    public boolean isValid(){
        boolean ret = false                                         ;
        ret         = btmode == 7                                   ;
        return ret                                                  ;
    }
	/**
	 * btmode 0 is the only state that counts as disconnected.
	 */
	@Override
    public boolean isConnect(){
        boolean ret = false                                         ;
        ret         = btmode != 0                                   ;
        return ret                                                  ;
    }
	@Override
	public String getValid() {
    	return cmdValid();
	}

    /**
     * Sends value at once, lscmd after key_powdey times 100 ms (a setting of 0 counts as 1), and
     * pwroff after pwrdelay seconds plus that delay plus 500 ms, which also hides the dialog.
     * Example: key_powdey 0 and pwrdelay 0.5 put lscmd at 100 ms and pwroff at 1100 ms. Returns 0.
     */
    public int sendLock(String value, String pwroff, String lscmd, final float pwrdelay, final float echodelay){
        int keydelay      = DataHelper.getcfgInt("config.devcfg.key_powdey",  0);
        if (keydelay == 0){
            keydelay = 1                                            ;
        }
        int lkeydelay = keydelay * 100                              ;
        BluetoothControl.sendCtrl(value);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                BluetoothControl.sendCtrl(lscmd);
            }
        }, lkeydelay);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    BluetoothControl.sendCtrl(pwroff);
                    UtilsDialog.hideWaiting();
                }
            }, (int)(pwrdelay * 1000 + lkeydelay + 500));

        return 0                                                    ;
    }
    /**
     * Like sendLock, but pwroff and the dialog hiding happen only when pwroff is non-empty, and
     * pwroff waits pwrdelay seconds plus twice the key delay plus 300 ms. Example: key_powdey 2
     * and pwrdelay 0.8 give 200 ms and 1500 ms.
     */
    public int sendOne(String value, String pwroff, String lscmd, final float pwrdelay, final float echodelay){
        int keydelay      = 1                                       ;
        keydelay = DataHelper.getcfgInt("config.devcfg.key_powdey",  0);
        if (keydelay == 0){
            keydelay = 1                                            ;
        }
        keydelay = keydelay * 100                                   ;
        BluetoothControl.sendCtrl(value)                            ;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                BluetoothControl.sendCtrl(lscmd)                    ;
                if ((pwroff != null) && (pwroff.isEmpty() == false)){
                    UtilsDialog.hideWaiting()                       ;
                }
            }
        }, keydelay);
        if ((pwroff != null) && (pwroff.isEmpty() == false)){
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    BluetoothControl.sendCtrl(pwroff);
                    UtilsDialog.hideWaiting()                       ;
                }
            }, (int)(pwrdelay * 1000 + keydelay * 2 + 300));
        }
        return 0                                                    ;
    }
    /**
     * Sends lscmd twice: after the key delay, and again after pwrdelay plus echodelay seconds plus
     * the key delay. The optional pwroff follows another key delay plus 300 ms later. Example:
     * key_powdey 1, pwrdelay 2.2 and echodelay 0.3 give 100, 2600 and 3000 ms.
     */
    public int sendTwo(String value, String pwroff, String lscmd, final float pwrdelay, final float echodelay){
        int keydelay      = 1                                       ;
        keydelay = DataHelper.getcfgInt("config.devcfg.key_powdey",  0);
        if (keydelay == 0){
            keydelay = 1                                            ;
        }
        keydelay = keydelay * 100                                   ;

        BluetoothControl.sendCtrl(value);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                BluetoothControl.sendCtrl(lscmd);
            }
        }, keydelay);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                BluetoothControl.sendCtrl(lscmd);
                if ((pwroff != null) && (pwroff.isEmpty() == false)){
                    UtilsDialog.hideWaiting();
                }
            }
        }, (int)((pwrdelay + echodelay) * 1000 + keydelay));
        if ((pwroff != null) && (pwroff.isEmpty() == false)){
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    BluetoothControl.sendCtrl(pwroff);
                    UtilsDialog.hideWaiting();
                }
            }, (int)((pwrdelay + echodelay) * 1000 + (keydelay * 2 + 300)));
        }
        return 0                                                    ;
    }
    /**
     * Picks one of two fixed control frames by whether config.setting.blediscon is positive.
     */
    @Override
    public void setValid()
    {
        if (DataHelper.getcfgInt("config.setting.blediscon", 0) > 0){
            BluetoothControl.sendCtrl("EEC901F101000004B0");
        }
        else
        {
            BluetoothControl.sendCtrl("EEC901F30000000000");
        }
    }
    /**
     * Turns a configured delay into a frame sequence with no power-off frame for sendOne and
     * sendTwo. The delay comes from config.devcfg.<cfgKey>, and defdelay is used when that setting
     * is 0 or below. The frame is E7, lscmd, 00, then the delay as four hex digits.
     */
    public int send(String value, String lscmd, String cfgKey, int defdelay){
        int ret           = 0                                       ;
        int cfgDelay      = 0                                       ;
        float echodelay   = 0                                       ;
        float pwrdelay    = 0                                       ;
        cfgDelay = DataHelper.getcfgInt("config.devcfg." + cfgKey,  cfgDelay);
        pwrdelay = DataHelper.getcfgInt("config.devcfg.303000",  0) ;
        if (cfgDelay < 0.001) {
            cfgDelay = defdelay;
        }
        // echodelay is setting 303000 in tenths of a second, falling back to 0.3 s.
        echodelay = pwrdelay / 10;
        if (echodelay < 0.001) {
            echodelay = 0.3f;
        }
        // Values above 128 use the double-send path with 128 subtracted: 150 with lscmd F4 gives
        // "E7F4000016" and a 2.2 s gap. Otherwise the value is used as given: default 80 gives
        // "E7F4000050" and 8 s.
        if (cfgDelay > 128) {
            String lockcmd = String.format("E7%s00%04X", lscmd, cfgDelay - 128);
            ret = sendTwo(value, "", lockcmd, (cfgDelay - 128) / 10.0f, echodelay);
        }
        else
        {
            String lockcmd = String.format("E7%s00%04X", lscmd, cfgDelay);
            pwrdelay = cfgDelay;
            // Only key_303110 goes through sendLock with E7F1000000 as the power-off frame, the
            // one route here where a timer hides the dialog.
            if (cfgKey.equals("key_303110")) {
                ret = sendLock(value, "E7F1000000", lockcmd, pwrdelay /10, echodelay);
            }
            else {
                ret = sendOne(value, "", lockcmd, pwrdelay / 10, echodelay);
            }
        }
        return ret                                                  ;
    }

    /**
     * Same delay rules as the four-argument send, but pwroff is passed on, so sendOne and sendTwo
     * also send it and hide the dialog. key_303110 still uses sendLock with its fixed frame and
     * ignores pwroff.
     */
    public int send(String value, String pwroff, String lscmd, String cfgKey, int defdelay){
        int ret           = 0                                       ;
        int cfgDelay      = 0                                       ;
        float echodelay   = 0                                       ;
        float pwrdelay    = 0                                       ;
        cfgDelay = DataHelper.getcfgInt("config.devcfg." + cfgKey,  cfgDelay);
        pwrdelay = DataHelper.getcfgInt("config.devcfg.303000",  0) ;
        if (cfgDelay < 0.001){
            cfgDelay = defdelay                                     ;
        }
        echodelay = pwrdelay / 10                                   ;
        if (echodelay < 0.001){
            echodelay = 0.3f                                        ;
        }
        if (cfgDelay > 128) {

            lscmd           = String.format("E7%s00%04X", lscmd, cfgDelay - 128);
            ret             = sendTwo(value, pwroff, lscmd, (cfgDelay - 128) / 10.0f, echodelay);
        }
        else
        {
            lscmd           = String.format("E7%s00%04X", lscmd, cfgDelay);
            pwrdelay        = cfgDelay;
            if (cfgKey.equals("key_303110")){
                ret         = sendLock(value, "E7F1000000", lscmd, pwrdelay / 10, echodelay);
            }
            else {
                ret = sendOne(value, pwroff, lscmd, pwrdelay / 10, echodelay);
            }
        }
        return ret                                                  ;
    }

    /**
     * Maps a transaction code to device traffic. Most codes send through the send overloads and
     * return an empty string, which tells sendCmd that nothing more needs sending. Only 303330
     * with a matching old password returns a frame.
     */
    @Override
    public String getCmd(String cmd, TreeNode param){
        TreeNode    dev	            = UtilsField.curdev()           ;
        int ret                     = 0                             ;
        // A known status whose first byte is 01 sends with no power-off frame. Any other known
        // status adds E7F1000000. With no status yet, no power-off frame is added.
        if (cmd.equals("303130")){
            if (_lastst.length() == 14){
                if (_lastst.substring(0, 2).equals("01")){
                    ret = send("E7F1010000", "F2", "key_303130", 80);
                }
                else {
                    ret = send("E7F1010000", "E7F1000000","F2", "key_303130", 80);
                }
            }
            else
            {
                ret = send("E7F1010000", "F2", "key_303130", 80);
            }
            return ""                           ;
        }
        if (cmd.equals("303101")){
            app_send_reset("c53fa37b998a")                         ;
            return ""                                               ;
        }
        else if ((cmd.equals("303110")) || (cmd.equals("303112")) || (cmd.equals("303113"))){
            // When rev1 is "1", codes 303110, 303112 and 303113 use the key_303132 delay (default
            // 80). Otherwise they use key_303110 (default 5), which routes through sendLock.
            if (DataHelper.getcfg("config.setting.rev1", "0").equals("1")){
                ret = send("E7F1010000", "F4", "key_303132", 80)    ;
            }
            else
            {
                ret = send("E7F1010000", "F4", "key_303110" , 05)   ;
            }
            return ""                                               ;
        }
        else if ((cmd.equals("303115")) || (cmd.equals("303117")) || (cmd.equals("303118"))){
            // Only 303117 stamps BLESend._tmunlock. All three codes send the same F5 sequence.
            if (cmd.equals("303117")){
                BLESend._tmunlock = System.currentTimeMillis()      ;
                ret = send("E7F1010000", "F5", "key_303115", 05)    ;
            }
            else
            {
                ret = send("E7F1010000", "F5", "key_303115", 05)    ;
            }
            return ""                                               ;
        }
        else if (cmd.equals("303132")){
            ret = send("E7F1010000", "F4", "key_303132", 80)        ;
            return ""                                               ;
        }
        else if (cmd.equals("303133")){
            ret = send("E7F1010000", "F5", "key_303133", 80)        ;
            return ""                                               ;
        }
        else if (cmd.equals("303409")){
            // Sends E7F1010000 at once, the F4 frame with 12 after 30 ms and the F5 frame after 50
            // ms, so F4 goes first despite the posting order. Success goes to the pending request
            // right away, without a device reply.
            BluetoothControl.sendCtrl("E7F1010000");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X", "F5", 12));
                }
            }, 50);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X", "F4", 12));
                }
            }, 30);
            UtilsDialog.hideWaiting()                               ;
            if (_req != null){

                TreeNode node = new TreeNode()                      ;
                node.clear()                                        ;
                UtilsField.setRetCode(node, "000000")               ;
                CmdHelper.sendMessage(_req._slot, 0, node)          ;
            }
            return ""                                               ;
        }
        else if (cmd.equals("303335")) {//修改蓝牙名称
            // The name is sent as C333 followed by the hex of its bytes in the platform default
            // charset.
            BluetoothControl.sendCtrl("C333" + Hex.bytesToHex(param.get("name").getBytes()));
        }
        else if (cmd.equals("303330")) {//修改蓝牙密码
            // A mismatched old password hides the dialog, runs the 303323_opwd action and sends
            // nothing. A match stores _setpaswd and returns command 30 with the configured mode
            // prefix, which sendCmd sends through sendCfg.
            String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
            if (!UtilsBt.getBlePaswd().equals(UtilsBt.getPaswd(param.get("paswd")))) {
                UtilsDialog.hideWaiting();
                CmdHelper.callAction("actions.device.303323_opwd", -1, "");
                return "";
            }
            _setpaswd = UtilsBt.getPaswd(param.get("new_pwd"));
            return getCmd("30", mode + _setpaswd, btencode);
        }
        return ""                                                   ;
    }

	/**
	 * Works only when authenticated and a device is current. It toggles lloc.lockst before any
	 * reply: "1" sends 303118 and sets "0", anything else sends 303113 and sets "1".
	 * MediaUtil.onMP then gets "shake". Returns 1 when sent, 0 otherwise.
	 */
	@Override
	public int bleShake() {
		TreeNode dev = UtilsField.curdev()                          ;
		if ((isValid() == true) && (dev != null)){
			CmdRequest cmd      = new CmdRequest()                  ;
			cmd._keys           = new TreeNode()                    ;
			cmd._ip        		= Server.getIp()                    ;
			cmd._domain     	= Server.getDomain()                ;
			cmd._domain2    	= Server.getDomain2()               ;
			cmd._domain3    	= Server.getDomain3()               ;
			cmd._port			= Server.getPortCmd()               ;
			cmd._timeout        = Server.getTimeout()               ;
       		// runThread ends the request at whichever comes first, this expiry or sendCmd's
       		// 5-second deadline.
       		cmd._expire 	    = System.currentTimeMillis() + cmd._timeout;
       		cmd._tmsend         = System.currentTimeMillis()        ;
       		cmd._slot           = -1                                ;
       		cmd._mode           = 1                                 ;

			if (dev.get("lloc.lockst").equals("1")){
				cmd._trcd   = "303118";// 车门状态字段值也是统一规范后的值,此时车门关
				dev.set("lloc.lockst", "0");
			}
			else{
				cmd._trcd   = "303113";
				dev.set("lloc.lockst", "1");
			}
			sendCmd(cmd);
			MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
			return 1                                                ;
		}
		else{
			return 0                                                ;
		}
	}

	/**
	 * Both return 0 and send nothing.
	 */
	@Override
	public int bleLock() {
		return 0                                                    ;
	}

	@Override
	public int bleUnLock() {
		return 0                                                    ;
	}

}
