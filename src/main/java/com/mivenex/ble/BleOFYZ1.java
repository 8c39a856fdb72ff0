/*
 * Implements one Bluetooth LE command protocol for a vehicle device. It authenticates the link,
 * turns transaction codes into fixed 20-byte hex frames, reassembles and decrypts incoming frames,
 * and completes the pending request when a matching reply arrives. Outgoing traffic goes sendCmd →
 * getCmd(trcd, keys) → getCmd(type, cmd, enpt) → BluetoothControl.sendCfg. Incoming hex goes
 * onRecvice → onMessage → getResponse → parseMsg, then a dispatch on the frame type. Link state
 * sits in static fields (btmode, btrand, gsSequence) shared by every instance, and sendCmd sends
 * nothing until a type-33 reply has moved btmode to MODE_VALID.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Hex;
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

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds at most one pending request in _req. Replies are matched to it by the hex sequence byte
 * recorded in _req._seq, and runThread answers it with EC0177 once it times out.
 */
public class BleOFYZ1 extends IBleCmd {
    char _spaswd;               //密码
    /** Status value */
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    /**
     * Time of the latest runThread tick in milliseconds, compared against the request deadlines.
     */
    private long _stimer;             //蓝牙计时(ms)
    private Timer _timer;
    /**
     * Written by sendCmd. Cleared by onMessage when a reply completes it, by runThread on timeout,
     * and by sendCmd when it refuses a request.
     */
    CmdRequest _req;            //当前命令
    long _stime;				//发送时刻
	/**
	 * Set to _stime plus 5000 ms, so a request gets five seconds before runThread answers EC0177.
	 */
	long _thtime;				//超时时刻
    int _init;
    /**
     * _paswd is the authentication payload built by getkey and sent in type-33 frames. Null means
     * not built yet; an empty string means it was wiped after a refused password.
     */
    String _paswd,_uuid;
    /** Response buf */
    String buf;
    /**
     * buf accumulates received hex text. mlen is the hex length of the frame being collected: 40
     * once a header is found, 0 otherwise.
     */
    int mlen = 0;
    /**
     * Set to 1 while the password dialog is open, so repeated sendValid calls open it only once;
     * both dialog buttons reset it.
     */
    int _clrlock = 0;
    static int gsi=0;
	/**
	 * Frame sequence counter shared by all instances. getCmd increments it before each frame and
	 * wraps 255 back to 0.
	 */
	static int gsSequence=0;           //发送包序号(蓝牙)
	/**
	 * 32 hex zeros used to pad payloads before getCmd cuts them to 30 hex characters.
	 */
	final String gsFill="00000000000000000000000000000000";
    /**
     * Holds one of the MODE_ constants below.
     */
    static int btmode = 0;    //连接模式
    static String btfirm = "";
    static String enbtfirm = "";
    /**
     * btrand is the session key taken from the type-33 reply. runThread treats the link as
     * unauthenticated until it is 32 hex characters (16 bytes).
     */
    static String btrand = "";
    static String enbtrand = "";
    static String btrandkey = "";
    /**
     * When true, frames are encrypted and marked FF11 or FF12 instead of FF00.
     */
    public static boolean btencode = true;     //数据加密模式
    private Lock _lock = new ReentrantLock();  // 锁
    /** MODE */
    static final int MODE_UNKNOWN = 0;
    /**
     * Set on connect. sendValid only sends authentication while btmode lies strictly between
     * MODE_UNKNOWN and MODE_VALID.
     */
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;        //认证完成
    @Override
    public void sendCmd(CmdRequest req) {
        // Runs one tick first, so a timed-out previous request is answered before the new one
        // replaces it.
        checkThread();
        //失败
        if(btmode!=MODE_VALID||!BluetoothControl.isConnected()){
            if(req._hb!=null) req._hb.sendEmptyMessage(0);
            _req=null;
            return;
        }
        _cmdlock.lock();
        try {
        _req = req;
		// Clearing _seq lets getCmd(type, cmd, enpt) record the sequence number of this request's
		// frame; onMessage later compares it with the reply's trsq.
		_req._seq="";
		String cmd = getCmd(_req._trcd,_req._keys);
        _stime = System.currentTimeMillis();
        // The reply deadline is five seconds after sending; runThread also honours the request's
        // own _expire.
        _thtime=_stime + 5000;
        // An unknown transaction code makes getCmd return an empty string, and the request is
        // answered at once with EC0179.
        if(cmd.isEmpty()){
            TreeNode rsp = new TreeNode();
            UtilsField.setRetCode(rsp, "EC0179");
            CmdHelper.sendMessage(_req._slot, 0, rsp);
        }else
            BluetoothControl.sendCfg(cmd);
        } finally {
        _cmdlock.unlock();
        }
	}
    private int _validseq = 0;
    /**
     * Builds _paswd from the source selected by the application.btble.OFYZ1.mode setting. Mode 01
     * appends "01" to the stored BLE password. Mode 02 puts "02" before the first 28 characters of
     * UtilsField.btkey(). Mode 03 joins "03", the first 14 password characters and the client
     * Bluetooth MAC. For any other mode or an empty source, _paswd keeps its old value. An empty
     * result becomes null so sendValid prompts for a password. Always returns 0.
     */
    int getkey(){
        String key=UtilsField.btkey();
        _uuid=UtilsUUID.getClientBtMac();
        String keyType = UtilsApp.gsAppCfg().get("application.btble.OFYZ1.mode");
        if(keyType.equals("01")){
            if(!UtilsBt.getBlePaswd().isEmpty())
                _paswd=UtilsBt.getBlePaswd()+"01";
        }else if(keyType.equals("02")){
            if(!key.isEmpty())
                _paswd="02"+key.substring(0,28);
        }else if(keyType.equals("03")){
            if(!UtilsBt.getBlePaswd().isEmpty())
                _paswd="03"+UtilsBt.getBlePaswd().substring(0,14)+UtilsUUID.getClientBtMac();
        }
        if(_paswd!=null&&_paswd.isEmpty()) _paswd=null;
        return 0;
    }
    /**
     * Sends the type-33 authentication frame while connected but not validated; tryLock makes an
     * overlapping call skip instead of wait. The closing checkThread runs a nested tick. runThread
     * calls here when _validseq reaches a multiple of 4, for example 4, so the nested tick
     * increments it to 5 and does not call back again.
     */
    @Override
    public void sendValid() {
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            //发送认证
            if (_lock.tryLock()) {
                try {
                // _paswd is built on demand the first time it is found null.
                if(_paswd==null)
                    getkey();
                if(_paswd==null||_paswd.isEmpty()) {
                    if (_clrlock == 0) {
                        _clrlock = 1;
                        sendGetPaswd();
                    }
                }else{
                    BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
                }
                } finally {
                _lock.unlock();
                }
            }
        }
        checkThread();
    }
    /**
     * On the top activity's UI thread, shows a non-cancelable dialog asking for the connection
     * password. Cancel disconnects and wipes the stored password. Connect stores the entry,
     * rebuilds _paswd through getkey and sends authentication again. Both buttons reset _clrlock
     * so a later sendValid can reopen the dialog.
     */
    public void sendGetPaswd() {
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                builder.setTitle("密码错误,请重新输入连接密码").setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BluetoothControl.disconnect();
                                UtilsBt.setPaswd("");
                                _paswd="";
                                _clrlock = 0;
                            }
                        });
                builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputName = inputServer.getText().toString();
                        // Entries shorter than four characters only show an alert. No frame is
                        // sent, and the next sendValid retry opens the dialog again.
                        if (inputName.length() < 4) {
                            UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
                        } else {
                            UtilsBt.setPaswd(inputName);
                            getkey();
                            BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
                        }
                        _clrlock = 0;
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        });

    }
    /**
     * On connect the protocol restarts at MODE_GET_RAND, runs one tick and loads the password. On
     * disconnect it returns to MODE_UNKNOWN and cancels the timer. In both cases the displayed
     * Bluetooth status is refreshed.
     */
    @Override
    public void setConnect(boolean isconnect) {
        //蓝牙连接成功
        if (isconnect) {
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
            UtilsField.updateBtSt();
            return;
        }
        btmode = MODE_UNKNOWN;
        clear();
        UtilsField.updateBtSt();
    }
    /**
     * Collects received hex text into buf and returns true once a complete 40-character frame has
     * been handed to onMessage. While no frame is open, leading bytes are dropped two hex
     * characters at a time until buf starts with FF followed by 00, 01, 11 or 12. Example: an
     * empty buf plus "A0FF12..." drops "A0" and opens a frame with mlen 40. Characters past the
     * frame stay in buf for the next call.
     */
    @Override
    public boolean onRecvice(String value) {
        //找包头
        if (mlen > 0 && buf.substring(0, 2).equals("FF") &&
                (buf.substring(2, 4).equals("00") || buf.substring(2, 4).equals("01") ||buf.substring(2, 4).equals("11")|| buf.substring(2, 4).equals("12"))) {
            buf += value;
        } else {
            buf += value;
            //找包头
            while (buf.length() >= 4 && (!buf.substring(0, 2).equals("FF") ||
                    (!buf.substring(2, 4).equals("00")&& !buf.substring(2, 4).equals("01")&&!buf.substring(2, 4).equals("11") && !buf.substring(2, 4).equals("12"))))
                buf = buf.substring(2);
            // Four characters are enough to confirm the header; every frame of this protocol is 20
            // bytes.
            if (buf.length() >= 4) {
                mlen = 40;
            }
        }
        //检查包长度
        if (mlen > 0 && buf.length() >= mlen) {
            //收包处理
            onMessage();
            mlen = 0;
            return true;
        }
        return false;
    }
    /**
     * Copies a plain status payload into the lloc node of the current device. Counting payload
     * bytes from 0, vst is rebuilt from bytes 1–3, then bytes 5 and 4 in swapped order, then the
     * stored vst from character 10 on. A stored vst that is not 16 characters or is all zeros is
     * first replaced by a default. Bytes 6, 7 and 8 become volt, speed and fuel, and bytes 9–12
     * the mileage, all read as hex. Payloads under 10 characters, or no loaded device, are
     * ignored; parse failures are printed and dropped.
     */
    public void parserStatus(BtMsg btmsg) {
        TreeNode status, base, lloc;
        status = UtilsField.curdev();
        lloc = new TreeNode();
        char[] arr=Hex.hex2char(btmsg.msg);
        if (status == null || btmsg.msg.length() < 10) return;
        base = status.node("lloc");
        lloc = base;
        try {
            //车辆状态
            char a=arr[0];
            String vst=lloc.get("vst");
            if(vst.length()!=16||vst.equals("0000000000000000"))
                vst="0000001000000000";
            {
                // Example: payload "00A1B2C3D4E5..." with the default vst gives "A1B2C3" + "E5" +
                // "D4" + "000000".
                vst=btmsg.msg.substring(2,8)+btmsg.msg.substring(10,12)+btmsg.msg.substring(8,10)+vst.substring(10);
                lloc.set("vst",vst );
                // parseVstStatus recomputes fields derived from vst, so the GSM and GPS values
                // read beforehand are written back afterwards.
                String gsmol = lloc.get("gsmol");
                String gsmst = lloc.get("gsmst");
                String gpsol = lloc.get("gpsol");
                UtilsField.parseVstStatus(lloc);
                lloc.set("gsmol",gsmol);
                lloc.set("gpsol",gpsol);
                //gsm
                lloc.set("gsmst",gsmst);
            }
            lloc.set("volt",""+Integer.parseInt(btmsg.msg.substring(12,14),16));
            lloc.set("speed",""+Integer.parseInt(btmsg.msg.substring(14,16),16));
            lloc.set("fuel",""+Integer.parseInt(btmsg.msg.substring(16,18),16));
            // Mileage is four bytes, for example "0001E240" gives 123456.
            lloc.set("mileage",""+Integer.parseInt(btmsg.msg.substring(18,26),16));
            lloc.set("tid",UtilsField.tid());
            UtilsField.parseVstStatus(lloc);
            UtilsField.sendUpdate(0,null);
        }catch (NullPointerException nul) {
            nul.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Handles a type-69 frame whose first payload byte holds flags. With bit 0x02 set, it updates
     * vst, volt and speed as parserStatus does and broadcasts the device status. Otherwise, with
     * bit 0x08 set, a second byte of 82 and at least 30 characters, it decodes air-quality data.
     * Any exception is dropped silently.
     */
    public void parserStatus69(BtMsg btmsg) {
        TreeNode status, lloc;
        status = UtilsField.curdev();
        char[] arr=Hex.hex2char(btmsg.msg);
        if (status == null || btmsg.msg.length() < 10) return;
        lloc = status.node("lloc");
        try {
            //车辆状态
            char a=arr[0];
            if((a&0x02)>0) {
                String vst = lloc.get("vst");
                if (vst.length() != 16 || vst.equals("0000000000000000"))
                    vst = "0000001000000000";
                vst = btmsg.msg.substring(2, 8) + btmsg.msg.substring(10, 12) + btmsg.msg.substring(8, 10) + vst.substring(10);
                lloc.set("vst", vst);
                lloc.set("volt", "" + Integer.parseInt(btmsg.msg.substring(12, 14), 16));
                lloc.set("speed", "" + Integer.parseInt(btmsg.msg.substring(14, 16), 16));
                UtilsField.sendUpdate(0, null);
                //解析状态
                UtilsField.parseVstStatus(lloc);
                //广播状态
                UtilsField.updateDevStatus(lloc);
            }else if(((a&0x08)>0)&&btmsg.msg.substring(2,4).equals("82")&&btmsg.msg.length()>=30){
                String msg=btmsg.msg.substring(4,30);
                // PM2.5 and PM10 are three hex characters each. They are widened to two bytes and
                // written low byte first, e.g. "123" becomes 0x0123 and is written "2301".
                int pm25=Integer.parseInt(msg.substring(14,17),16);
                int pm10=Integer.parseInt(msg.substring(17,20),16);
                String zone1= String.format("%04X",pm25);
                String zone2= String.format("%04X",pm10);
                // air is 14 bytes: bytes 0–6 of the sub-payload, PM2.5 and PM10 in little-endian
                // order, then its last three bytes.
                String air=msg.substring(0,14)+zone1.substring(2,4)+zone1.substring(0,2)+zone2.substring(2,4)+zone2.substring(0,2)+msg.substring(20,26);
                ToastUtil.makeText(air+" of:"+msg,17);
                int tmp=Integer.parseInt(air.substring(10,12),16);
                // The temperature byte carries an offset of 40; for example "50" (80) is stored as
                // 40.
                tmp-=40;
                lloc.set("temp",""+tmp);
                status.set("fmtmp", UtilsField.getStTempStr(status));
                // The rebuilt bytes are stored Base64-encoded under airclean.
                lloc.set("airclean", Base64Encoder.encode(Hex.hexToBytes(air)));
                UtilsField.sendUpdate(0, null);
            }
        }catch (Exception e) {
        }
    }
    /**
     * Takes one frame out of buf and reacts by type. Handled types are 69 status, 33
     * authentication success, 30 password change, 3F air data, 39 beacon, and 35 and 3B command
     * replies; 34 is ignored. Any other type completes the pending request when the sequence
     * matches. Completing means an empty message on _hbs, _bleparm set to "suc", return code
     * 000000 to the request's slot, _req cleared and the waiting indicator hidden.
     */
    public void onMessage() {
        BtMsg btmsg = new BtMsg();
        TreeNode rsp = new TreeNode();
        if(getResponse(btmsg)) {
            // parseMsg can return true with these fields still null after an index error, so such
            // frames are skipped.
            if(btmsg.trcd==null||btmsg.type==null) return;
            if(btmsg.type.equals("69")){
                //状态返回
                parserStatus69(btmsg);
                return;
            }
            // The session key is the reply's sequence byte plus its payload: 2 + 30 hex
            // characters, 32 in all, the length runThread checks. From then on getCmd encrypts
            // with it and marks frames FF12.
            if(btmsg.type.equals("33")){
                //鉴权成功
                btrand=btmsg.trsq+btmsg.msg;
                btmode=MODE_VALID;
                // The first frame after validation sets the device clock through an air-clean
                // frame.
                sendDate();
                UtilsField.updateBtSt();
                ToastUtil.makeText(btrand,17);
                return;
            }
            // _setpaswd was kept by getCmd for code 303330 and is saved only now that the device
            // has confirmed it.
            if(btmsg.type.equals("30")){
                //密码返回
                UtilsBt.setPaswd(_setpaswd);
                UtilsDialog.hideWaiting();
                // The lock keeps this completion from interleaving with sendCmd replacing _req.
                _cmdlock.lock();
                if(_req!=null){
                    if(_req._hbs!=null) _req._hbs.sendEmptyMessage(0);
                    _req._bleparm = "suc";
                    rsp.clear();
                    UtilsField.setRetCode(rsp,"000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);    //成功
                    _req = null;
                }
                _cmdlock.unlock();
                return;
            }
            if(btmsg.type.equals("34")){
                return;
            }
            if(btmsg.type.equals("3F")){
                //空气净化
                TreeNode base = new TreeNode();
                base.set("body.data", btmsg.msg);
                UtilsField.parseAir(btmsg.msg);
                UtilsField.sendUpdate(0, null);
                return;
            }
            if(btmsg.type.equals("39")){
                //信标广播成功
                if(_req!=null){
                    if(_req._trcd.equals("303117")) {
                        BLESend._tmunlock=System.currentTimeMillis();
                        pkecmd="";
                    }else if(_req._trcd.equals("303112")) {
                        BLESend._tmlock=System.currentTimeMillis();
                        pkecmd="";
                    }else if(_req._trcd.equals("303119")) {
                        pkecmd="";
                    }
                    _req=null;
                }else{
                    if(pkecmd.equals("303117")){
                        BLESend._tmunlock=System.currentTimeMillis();
                        pkecmd="";
                    }else if(pkecmd.equals("303112")) {
                        BLESend._tmlock = System.currentTimeMillis();
                        pkecmd="";
                    }else if(pkecmd.equals("303119")) {
                        pkecmd = "";
                        return;
                    }else
                        return;
                }
                return;
            }
            if(btmsg.type.equals("35")) {
                if(_req!=null){
                    // parseMsg copies type into trcd, so this branch is taken for every type-35
                    // frame while a request is pending.
                    if(btmsg.trcd.equals("35")){
                        if(_req._hbs!=null) _req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        rsp.clear();
                        UtilsField.setRetCode(rsp,"000000");
                        CmdHelper.sendMessage(_req._slot, 0, rsp);    //成功
                        UtilsDialog.hideWaiting();
                        _req = null;
                    }else if(_req._seq.equals(btmsg.trsq)){
                        if(_req._hbs!=null) _req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        rsp.clear();
                        UtilsField.setRetCode(rsp,"000000");
                        CmdHelper.sendMessage(_req._slot, 0, rsp);    //成功
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
                return;
            }
            if(btmsg.type.equals("3B")) {
                // Only air-clean requests, whose _bleparm getCmd set to a code containing 3032,
                // are completed by a 3B reply.
                if(_req!=null&&_req._bleparm.contains("3032")){
                    if(_req._hbs!=null) _req._hbs.sendEmptyMessage(0);
                    _req._bleparm = "suc";
                    rsp.clear();
                    UtilsField.setRetCode(rsp,"000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);    //成功
                    UtilsDialog.hideWaiting();
                    _req = null;
                }
                return;
            }
            // Example: _seq "1A" recorded by getCmd and a reply with trsq "1A" complete the
            // request.
            if(_req!=null){
                if(_req._seq==null&&btmsg.trcd.equals("12")){
                    if(_req._hbs!=null) _req._hbs.sendEmptyMessage(0);
                    _req._bleparm = "suc";
                    rsp.clear();
                    UtilsField.setRetCode(rsp,"000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);    //成功
                    _req = null;
                    UtilsDialog.hideWaiting();
                }else if(_req._seq.equals(btmsg.trsq)){
                    if(_req._hbs!=null) _req._hbs.sendEmptyMessage(0);
                    _req._bleparm = "suc";
                    rsp.clear();
                    UtilsField.setRetCode(rsp,"000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);    //成功
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
        }
    }
    /**
     * Cuts the first mlen characters of buf as one frame, keeps the rest for later and resets
     * mlen. With mlen 0 the frame is empty, and parseMsg rejects it for being under 6 characters.
     */
    @Override
    public boolean getResponse(BtMsg btsg) {
        //判满
        if (buf.length() >= mlen) {
            String out = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen=0;
            return parseMsg(out, btsg);
        }
        return false;
    }
    /**
     * Splits a 40-character frame into type (characters 4–5), sequence trsq (6–7) and payload msg
     * (up to the final checksum byte). Two fixed frames mean the password was refused. Stored
     * credentials are wiped and the link is dropped, a relogin action is triggered if a session
     * was active, and false is returned. With btencode set, the part between header and checksum
     * is decrypted first: with the Bluetooth mask for FF11, with btrand for FF12. FF00 frames are
     * read as they are.
     */
    public boolean parseMsg(String out, BtMsg btsg){
        if(out.length()<6)
            return false;
        //密码错误
        if(out.equals("FF01010101010101010101010101010101010101")||
                out.equals("FF02020202020202020202020202020202020202")){
            UtilsBt.setPaswd("");
            _paswd = "";
            UtilsField.setLogin2(-1);
            UtilsBt.clear();
            UtilsField.setBtOnline("", false);
            if(btmode!=MODE_UNKNOWN) {
                btmode=MODE_UNKNOWN;
                BluetoothControl.disconnect();
                CmdHelper.callAction("actions.sys.relogin", -1, "");
            }else {
                BluetoothControl.disconnect();
                btmode = MODE_UNKNOWN;
            }
            return false;
        }
        if(chkRsp(out)) {
            try {
                btsg.pack=out;
                if(btencode) {
                    //解密
                    String rcd = out.substring(2, 4);
                    //随机数解密
                    if (rcd.equals("11")) {
                        String s = out.substring(6, out.length() - 2);
                        // Decryption works on 16-byte blocks, so the encrypted part must be a
                        // multiple of 32 hex characters; a 40-character frame has exactly 32.
                        if(s.length()%32 !=0) return false;
                        String key = BluetoothControl.getMask();
                        // decrypt is given only the data; its key is stored through SpUtil just
                        // before the call.
                        SpUtil.getInstance().setBtKey(key);
                        s = BleHelper.decrypt(s);
                        out = out.substring(0, 6) + s + out.substring(out.length() - 2);
                    }else if(rcd.equals("12")){ //正常加解密
                        String s = out.substring(6, out.length() - 2);
                        if(s.length()%32 !=0) return false;
                        SpUtil.getInstance().setBtKey(btrand);
                        s = BleHelper.decrypt(s);
                        out = out.substring(0, 6) + s + out.substring(out.length() - 2);
                    }
                }
                // After decryption, characters 6–7 are the sequence byte that getCmd encrypted
                // together with the payload.
                btsg.type = out.substring(4, 6);
                btsg.trsq = out.substring(6, 8);
                btsg.msg = out.substring(8, out.length() - 2);
                btsg.trcd=btsg.type;
            } catch (StringIndexOutOfBoundsException stre) {
                stre.printStackTrace();
            }catch(NumberFormatException te){
                te.printStackTrace();
            }
            // True is returned even if slicing failed, leaving fields unset for onMessage to
            // check.
            return true;
        }
        return false;
    }
    public boolean chkRsp(String out){
        // Accepts every frame.
        return true;
    }
    @Override
    public void initFrimUpdate(OnBleMsg observer, int vv) {

    }
    /**
     * Cancels and drops the timer under _lock.
     */
    @Override
    public void clear() {
        _lock.lock();
        if(_timer!=null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }
    @Override
    public void checkThread() {
        runThread();
    }
    /**
     * One tick. It records the time and retries authentication on every fourth tick while
     * unvalidated or while btrand is not 32 characters. It reads the remote RSSI when _validseq is
     * even. It answers the pending request with EC0177 once the tick passes the five-second
     * deadline or the request's _expire minus 3.
     */
    private void runThread(){
        _stimer = System.currentTimeMillis();
        // _validseq only advances while unvalidated. Once validated, the RSSI read happens on
        // every tick if the count stopped on an even value, and never otherwise.
        if(BluetoothControl.isConnected()) {
            if(btmode<MODE_VALID||btrand.length()!=32) {  //未证实
                _validseq++;
                if (_validseq % 4 == 0)
                    sendValid();
            }
            //读取信号强度
            if(_validseq%2==0)
				BluetoothControl.onReadRemoteRssi();
        }
        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode,"EC0177");
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode,"EC0177");
                    _req = null;
                }
            }
        }catch(Exception e){
            UtilsDialog.hideWaiting();
        }
    }
    @Override
    public void sendFirm(String ver) {

    }
    @Override
    public void sendFirmCheck(String ver) {

    }
    @Override
    public void sendFirmInfo(String ver) {

    }
    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }
    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }
    @Override
    public int bleLock() {
        return 0;
    }
    @Override
    public int bleUnLock() {
        return 0;
    }
    /**
     * Sends beacon payload 80000000 and plays the shake sound only when validated; returns 1 in
     * every case.
     */
    @Override
    public int bleShake() {
        if(btmode==MODE_VALID) {
            BluetoothControl.sendCfg(cmdBeacon("80000000"));
            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
        }
        return 1;
    }

    @Override
    public void sendFirmUpdate(String ver) {

    }
    /** Cmd function */
    String _setpaswd;
    /**
     * Maps a transaction code to one ready frame. Most codes give type 12 with a four-byte lock or
     * engine payload; others give type 39 beacon, 38 key management, 30 password change or 3B air
     * cleaning. An unknown code returns an empty string. The air-clean branches write to _req, so
     * they need sendCmd to have set it first.
     */
    @Override
    public String getCmd(String strTrcd, TreeNode keynd) {
		// time is in seconds and feeds the ymdhis timestamps of the air-clean frames.
		long time=System.currentTimeMillis()/1000;
        if(strTrcd.equals("303130")){ //尾箱打开
            return cmdTrunkOpen();
        }else if(strTrcd.equals("303131")){ //尾箱闭合
            return cmdTrunkClose();
        }else if(strTrcd.equals("303096")) {
            String mode=keynd.get("mode");
            if (mode.equals("1"))
                return getCmd("12", "02000000",btencode);
            else
                return getCmd("12", "00020000",btencode);
        }else if(strTrcd.equals("303124")){
            return cmdStop("00002000");
        }else if(strTrcd.equals("303125")){
            return cmdStop("00020000");
        }else if(strTrcd.equals("303126")){
            return cmdStop("00030000");
        }else if(strTrcd.equals("303127")){
            return cmdStop("00070000");
        }else if(strTrcd.equals("303120")){
            return cmdStart("020000");
        }else if(strTrcd.equals("303121")){
            return cmdStart("030000");
        }else if(strTrcd.equals("303122")){
            return cmdStart("070000");
        }else if(strTrcd.equals("303101")){
            return cmdPainc();
        }else if(strTrcd.equals("303103")){
            return cmdStart("00004000");
        }else if(strTrcd.equals("303098")) { //车锁锁车
            String mode=keynd.get("mode");        //1:锁车  其他:解锁
            if (mode.equals("1"))
                return cmdLock("00010000");
            else
                return cmdUnLock("01000000");
        }else if(strTrcd.equals("303110")) { //车锁锁车
            return cmdLock("00010000");
		}else if(strTrcd.equals("303111")) { //全锁车
			return cmdLock("00050000");
        }else if(strTrcd.equals("303115")) { //车锁解锁
            return cmdUnLock("01000000");
        }else if(strTrcd.equals("303116")) { //全解锁
            return cmdUnLock("05000000");
        }else if(strTrcd.equals("303112")) { //启动电子信标
            return cmdBeacon("01000000");
        }else if(strTrcd.equals("303117")) { //关闭电子信标
            return cmdBeacon("00000000");
        }else if(strTrcd.equals("303132")){
            return cmdStart("00040000");
        }else if(strTrcd.equals("303133")){
            return cmdStart("04000000");
        }else if(strTrcd.equals("303330")) {   //密码更新
            // The new-password payload is the configured mode, the first 14 characters of the new
            // password and the client Bluetooth MAC, the same layout as getkey mode 03.
            String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
            _setpaswd=keynd.get("paswd");
            return getCmd("30", mode + _setpaswd.substring(0,14)+UtilsUUID.getClientBtMac(),btencode);
        }else if(strTrcd.equals("303331")) {
            // idx is written as two decimal digits, e.g. 3 becomes "03".
            String cmd = "01" + String.format("%02d", keynd.getInt("idx"));
            // Padding with "000000" guarantees at least three bytes, so the name adds exactly six
            // hex characters; "AB" gives bytes 41 42 30, written "414230".
            byte[] pnames = (keynd.get("pname") + "000000").getBytes();
            String s0 = Hex.bytesToHexString(pnames).substring(0, 6);
            return getCmd("38", cmd + s0 + keynd.get("paswd").substring(0, 14),btencode);
        }else if(strTrcd.equals("303332")) {
            String cmd = "02" + String.format("%02d",keynd.getInt("idx"));
            return getCmd("38", cmd,btencode);
        }else if(strTrcd.equals("303333")) {
            String cmd = "0300";
            return getCmd("38", cmd,btencode);
        }else if(strTrcd.equals("303334")) {
            String cmd="0400";
            cmd+= Password.encode(keynd.get("paswd")).substring(0,13);
            return getCmd("38",cmd,btencode);
        }else if(strTrcd.equals("303210")) { //灭菌净化
            // Each air-clean branch stores its own code in _bleparm, which the 3B reply handler
            // checks for 3032.
            _req._bleparm = "303210";
            String cmd="01";
            int delay=keynd.getInt("delay");
            // Example: delay 30 gives "01" + "001E" + "00000000" + timestamp.
            cmd+=String.format("%04X",delay)+"00000000"+DateTime.format(time, "ymdhis", 0);
            return cmdAirclean(cmd);
        }else if(strTrcd.equals("303211")) { //空气净化关闭
            _req._bleparm = "303211";
            String cmd="09";
            cmd+="000000000000"+DateTime.format(time, "ymdhis", 0);
            return cmdAirclean(cmd);
        }else if(strTrcd.equals("303212")) { //启动送吸风
            _req._bleparm = "303212";
            String cmd="02";
            cmd+="000000000000"+DateTime.format(time, "ymdhis", 0);
            return cmdAirclean(cmd);
        }else if(strTrcd.equals("303213")) { //关闭送吸风
            _req._bleparm = "303213";
            String cmd="0A";
            cmd+="000000000000"+DateTime.format(time, "ymdhis", 0);
            return cmdAirclean(cmd);
        }else if(strTrcd.equals("303214")) { //启动内外吸风
            _req._bleparm = "303214";
            String cmd="03";
            cmd+="000000000000"+DateTime.format(time, "ymdhis", 0);
            return cmdAirclean(cmd);
        }else if(strTrcd.equals("303215")) { //关闭内外吸风
            _req._bleparm = "303215";
            String cmd="0B";
            cmd+="000000000000"+DateTime.format(time, "ymdhis", 0);
            return cmdAirclean(cmd);
        }else if(strTrcd.equals("303220")) { //除异味
            _req._bleparm = "303220";
            String cmd="01";
            cmd+="0F0100000000"+DateTime.format(time, "ymdhis", 0);
            return cmdAirclean(cmd);
        }else if(strTrcd.equals("303222")) { //启动负离子
            _req._bleparm = "303222";
            String cmd="04";
            cmd+="000000000000"+DateTime.format(time, "ymdhis", 0);
            return cmdAirclean(cmd);
        }else if(strTrcd.equals("303223")) { //分段负离子
            _req._bleparm = "303223";
            String b=keynd.get("mode");
            String cmd="";
            // Modes 09, 08 and 07 select sub-commands 08, 07 and 06; any other mode selects 05.
            if(b.equals("09"))
                cmd="08000000000000";
            else if(b.equals("08"))
                cmd="07000000000000";
            else if(b.equals("07"))
                cmd="06000000000000";
            else
                cmd="05000000000000";
            cmd+=DateTime.format(time, "ymdhis", 0);
            return cmdAirclean(cmd);
        }else if(strTrcd.equals("303221")){ //PM2.5告警
            _req._bleparm = "303221";
            String cmd="10";
            // Both thresholds become four hex digits, e.g. 75 and 150 give "004B0096".
            cmd+="0000"+String.format("%04X%04X", keynd.getInt("upload1"),keynd.getInt("upload2"))+DateTime.format(time,"ymdhis",0);
            return cmdAirclean(cmd);
        }
        return "";
    }
    /**
     * Builds one 40-hex-character frame. The payload is padded or cut to 30 characters (15 bytes),
     * and the sequence increments through 1..255 then 0. The checksum is the sum of the plaintext
     * bytes (FF, mode, type, sequence, payload) modulo 256. With enpt set, the sequence and
     * payload (16 bytes) are encrypted: with the Bluetooth mask before validation (header FF11),
     * with btrand after (FF12). The checksum is still taken from the plaintext.
     */
    public String getCmd(String type,String cmd,boolean enpt){
        UtilsField.btkey(null);
        if(++gsSequence>255) gsSequence=0;
        cmd=cmd+gsFill;
        cmd=cmd.substring(0,30);
        // Only the first frame built for a request sets _seq, since sendCmd empties it just
        // before.
        if(_req!=null&&_req._seq.isEmpty()){
            _req._seq=String.format("%02X",gsSequence);
        }
        char[] arr;
        if(enpt)
             arr = Hex.hex2char(btmode < MODE_VALID ? String.format("FF11%s%02X%s",type,gsSequence,cmd) : String.format("FF12%s%02X%s",type,gsSequence,cmd));
        else
            arr = Hex.hex2char(String.format("FF00%s%02X%s",type,gsSequence,cmd));
        int n=0,i;
        for(i=0;i<arr.length;i++)    n+=arr[i];
        // Example: bytes FF 00 12 01 followed by 15 zero bytes sum to 0x112, giving checksum 12.
        n=n%256;
        if(enpt){
            //校验和加密
            cmd=String.format("%02X",gsSequence)+cmd;
            // bleenc is given only the data, so the key is stored through SpUtil first.
            String key=btmode<MODE_VALID?BluetoothControl.getMask():btrand;
            //加密
            SpUtil.getInstance().setBtKey(key);
            cmd= BleHelper.bleenc(cmd);
             cmd= btmode < MODE_VALID ? String.format("FF11%s%s",type, cmd): String.format("FF12%s%s",type,cmd);
        }else
            cmd=String.format("FF00%s%02X%s",type,gsSequence,cmd);
        return cmd+String.format("%02X",n);
    }
    @Override
    public String getValid() {
        return cmdValid();
    }
    /**
     * 同步定时器
     */
    public String cmdTimer() {
        return getCmd("34","",btencode);
    }
    /**
     * 发送认证数据
     */
    public String cmdValid() {
        return getCmd("33",_paswd,btencode);
    }
    public String cmdAirclean(String cmd) {
        return getCmd("3B","82"+cmd,btencode);
    }
    /**
     * 信标指令
     */
    public String cmdBeacon(String cmd) {
        return getCmd("39",cmd,btencode);
    }
    /**
     * 车锁指令锁车
     */
    public String cmdLock(String cmd) {
        return getCmd("12", cmd,btencode);
    }
    /**
     * 车锁指令解锁
     */
    public String cmdUnLock(String cmd) {
        return getCmd("12", cmd,btencode);
    }
    /**
     * 车锁指令尾箱开
     */
    public String cmdTrunkOpen() {
        return getCmd("12","08000000",btencode);
    }
    /**
     * 车锁指令尾箱关
     */
    public String cmdTrunkClose(){
        return getCmd("12", "00080000",btencode);
    }
	/**
	 * Appends up to two bytes to an engine-start payload. The first comes from config 303413, with
	 * 1E kept when no device is loaded or the value is 00; the second comes from config 303410
	 * when parseable. Example: cmd "020000", 303413 = "10" and 303410 = "5" give "0200000A05". If
	 * reading or converting 303413 fails, the frame goes out with the current tm and no second
	 * byte.
	 */
	public String cmdStart(String cmd){
        TreeNode core=UtilsField.curdev();
        String occmd = "1E";
        String tm = "1E";
        if(core!=null) {
            try {
                tm = DataHelper.getcfg("config.devcfg.303413");
                tm = String.format("%02X", Integer.parseInt(tm));
            }catch(Exception e){
                //读取失败保持"1E",解析失败使用原始值
                return getCmd("12", cmd+tm,btencode);
            }
        }
        if(!tm.equals("00"))  occmd=tm;
        try {
            occmd+=String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
        }catch(Exception e){
            //解析失败不追加
        }
        return getCmd("12", cmd+occmd,btencode);
	}
    /**
     * 车锁指令停止
     */
    public String cmdStop(String cmd){
        return getCmd("12", cmd,btencode);
    }
    /**
     * 车锁指令启动PAPINC
     */
    public String cmdPainc() {
        return getCmd("12", "00000100",btencode);
    }
    /**
     * Sends the current time as an air-clean frame, with 14 zero characters before the ymdhis
     * timestamp; called right after authentication succeeds.
     */
    public void sendDate(){
        long time = System.currentTimeMillis() / 1000;
        BluetoothControl.sendCfg(cmdAirclean("00000000000000" + DateTime.format(time, "ymdhis", 0)));
    }
}
