/*
 * Runs a Bluetooth LE command channel for one device family. It builds hex command frames, cuts
 * incoming hex text into fixed 40-character frames, decrypts and parses each one, and routes it to
 * the one pending request by reply type. A handshake state in static btmode gates the flow:
 * setConnect(true) starts the handshake, and each checkThread call may resend a "33" validation
 * frame through sendValid. A "33" reply stores the session key btrand and sets MODE_VALID, and
 * only after that does sendCmd send frames built by getCmd(String, TreeNode). The pending request
 * lives in _req; replies in onMessage complete and clear it, and runThread times it out.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcp;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SpUtil;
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

import org.altbeacon.beacon.logging.LogManager;

public class BleOFBT1 extends IBleCmd {
    /**
     * The mode values are compared by order with "<" in sendValid, runThread and getCmd. Any value
     * below MODE_VALID means the handshake is still running, so frames use the device mask key and
     * the "FF11" header.
     */
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_UNKNOWN = 0;
    static final int MODE_VALID = 3;
    /**
     * Holds the name sent by the rename command (303335) until the type "37" reply arrives. That
     * reply then writes the name into the stored device record.
     */
    static String _bt_mod_name = "";
    /**
     * Public and static, so one switch covers every instance. When true, most builders emit
     * encrypted FF11/FF12 frames and parseMsg decrypts replies flagged "11" or "12". When false,
     * builders emit plain FF00 frames.
     */
    public static boolean btencode = true;
    /**
     * Static, so the handshake stage is shared by all instances. setConnect, parseMsg and the "33"
     * reply are where it changes.
     */
    static int btmode;
    /**
     * Session key made from the "33" reply's sequence byte plus its payload. It is the key for
     * FF12 frames and for decrypting replies flagged "12". runThread keeps revalidating while its
     * length is not 32.
     */
    static String btrand = "";
    int _init;
    /**
     * _paswd is built by getkey as a two-char mode prefix plus a secret. null means not built yet;
     * empty means the device rejected it or the user cancelled. _spaswd is the last validation
     * payload sent, which onMessage compares with the configured mode. _setpaswd is a new password
     * waiting for the device to confirm it with a "30" reply.
     */
    String _uuid;
    String _paswd;
    String _spaswd;
    String _setpaswd;
    /**
     * The single request waiting for a reply. A new sendCmd overwrites it, and replies or timeouts
     * set it back to null.
     */
    CmdRequest _req;
    /**
     * buf collects received hex text. mlen is the target frame length in hex chars; 0 means no
     * frame is being collected and the next data must resynchronise on a header.
     */
    String buf;
    int mlen = 0;
    long _stime;
    private Timer _timer;
    /**
     * Time of the latest runThread call, used as "now" for the timeout checks.
     */
    private long _stimer;
    /**
     * Lets sendValid skip a call that overlaps another (tryLock) instead of waiting. clear also
     * holds it while cancelling the timer.
     */
    private Lock _lock = new ReentrantLock();
    public BleOFBT1() {

    }

    /**
     * Firmware update is not carried over this channel. These overrides do nothing.
     */
    @Override
    public void sendFirmInfo(String sign) {

    }

    @Override
    public void initFrimUpdate(OnBleMsg msg, int len) {
    }

    @Override
    public void sendFirm(String sign) {
    }

    @Override
    public void sendFirmCheck(String sign) {

    }

    @Override
    public void sendFirmUpdate(String sign) {

    }

    /**
     * Runs checkThread first, so a timed-out previous request is answered before _req is replaced.
     * A frame is sent only when the handshake is complete and the link is up. Otherwise the
     * caller's _hb handler is signalled and the pending request is dropped.
     */
    @Override
    public void sendCmd(CmdRequest req) {
        checkThread();
        if(btmode == MODE_VALID && BluetoothControl.isConnected()){
            _req = req;
            // Emptying _seq lets getCmd stamp this frame's sequence byte into it. Replies of type
            // "10", "35" and the default branch are matched against that byte.
            req._seq = "";
            String cmd = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            // Absolute deadline five seconds after sending. runThread answers EC0177 once it
            // passes.
            _thtime = _stime + 5000;
            // getCmd returns "" for a code it does not map, and the slot then gets an EC0179
            // response. Any non-empty result goes to sendCfg, including the "-" returned by the
            // already-bound branches of 303457/303458.
            if (cmd.isEmpty()) {
                TreeNode rsp = new TreeNode();
                UtilsField.setRetCode(rsp, "EC0179");
                CmdHelper.sendMessage(req._slot, 0, rsp);
            } else {
                BluetoothControl.sendCfg(cmd);
            }
        }else {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
        }
    }


    /**
     * Builds _paswd from the configured mode. Mode "01" gives "01" plus the stored password. Mode
     * "02" gives "02" plus the first 28 chars of btkey. Mode "03" gives "03" plus the first 14
     * password chars plus the client MAC. If no branch applies, _paswd keeps its previous value,
     * possibly null. Example: mode "02" with a 40-char btkey gives 2+28 = 30 chars, the length
     * onMessage requires before sending a "30" frame. The result is always 0.
     */
    int getkey(){
        String bp = UtilsField.btkey();
        _uuid = UtilsUUID.getClientBtMac();
        // An empty configuration value is treated as mode "01".
        String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
        if(mode.isEmpty()){
            mode = "01";
        }
        if(mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()){
            if(!UtilsBt.getBlePaswd().isEmpty()){
                _paswd = "01" + UtilsBt.getBlePaswd();
            }else _paswd = "";
        }else if(mode.equals("02") && !bp.isEmpty()){
            // Requires btkey to hold at least 28 chars; substring throws otherwise.
            _paswd = "02" + bp.substring(0, 2*14);
        }else if(mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()){
            _paswd = "03" + UtilsBt.getBlePaswd().substring(0, 2*7) + UtilsUUID.getClientBtMac();
        }
        return 0;
    }

    /**
     * Counts runThread calls made while connected and not yet validated. Every fourth count
     * triggers sendValid, and even counts trigger an RSSI read.
     */
    private int _validseq = 0;
    /**
     * Acts only in MODE_GET_RAND or MODE_SET_RAND. If _paswd is empty, it sends a "33" frame
     * carrying just the configured mode and resets _paswd to null, so the next call rebuilds it.
     * Otherwise it sends "33" with _paswd and remembers it in _spaswd. If _paswd is still null and
     * no password is stored, it opens the password dialog once.
     */
    @Override
    public void sendValid(){
        if(btmode < MODE_VALID && btmode != MODE_UNKNOWN && _lock.tryLock()){
            try {
            if (_paswd == null) {
                getkey();
            }
            if(_paswd != null) {
                if (_paswd.isEmpty()) {
                    // get cfg mode
                    String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
                    if (btencode) {
                        BluetoothControl.sendCfg(getCmd("33", mode, true));
                    } else {
                        BluetoothControl.sendCfg(getCmd("33", mode, false));
                    }
                    _spaswd = mode;
                    // With _paswd back at null, the next call runs getkey again and picks up a
                    // password typed into the dialog.
                    _paswd = null;
                } else {
                    if (btencode) {
                        BluetoothControl.sendCfg(getCmd("33", _spaswd = _paswd, true));
                    } else {
                        BluetoothControl.sendCfg(getCmd("33", _spaswd = _paswd, false));
                    }
                }
            }else if(_clrlock == 0 && UtilsBt.getBlePaswd().isEmpty()){
                _clrlock = 1;
                sendGetPaswd();
            }
            } finally {
                _lock.unlock();
            }
        }
        // Runs even when the handshake step was skipped, so the timeout checks still happen on
        // each call.
        checkThread();
    }
    int _clrlock = 0;
    /**
     * Posts a dialog to the UI thread of the top activity; the dialog cannot be dismissed by
     * touching outside it. The title asks for the connection password again after a wrong one, and
     * the buttons are Cancel and Connect.
     */
    public void sendGetPaswd(){
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                builder.setTitle("密码错误,请重新输入连接密码")
                        .setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel drops the link and clears the password in storage and in
                                // memory. The empty _paswd makes a later sendValid send a
                                // mode-only "33" frame.
                                BluetoothControl.disconnect();
                                UtilsBt.setPaswd("");
                                _paswd = "";
                                _clrlock = 0;
                            }
                        });
                builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = inputServer.getText().toString();
                        // Input shorter than 4 chars only shows an alert. The dialog still closes
                        // and _clrlock is reset, so a later sendValid can open it again when no
                        // password is stored.
                        if(text.length() < 4){
                            UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
                        }else {
                            // Saves the typed password, rebuilds _paswd and sends the validation
                            // frame at once, without waiting for a sendValid tick. _spaswd is not
                            // updated on this path.
                            UtilsBt.setPaswd(text);
                            getkey();
                            if (btencode) {
                                BluetoothControl.sendCfg(getCmd("33", _paswd, true));
                            } else {
                                BluetoothControl.sendCfg(getCmd("33", _paswd, false));
                            }
                        }
                        _clrlock = 0;
                    }
                });

                builder.setCancelable(false);
                builder.show();
            }
        });
    }
    @Override
    public void setConnect(boolean connect) {
        if(!connect){
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        }else{
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
            UtilsField.updateBtSt();
        }
    }

    /**
     * 接收数据处理
     * @param data
     */
    @Override
    public boolean onRecvice(String data){
        if(mlen > 0 && buf.substring(0, 2).equals("FF")&& (buf.substring(2, 4).equals("00") || buf.substring(2, 4).equals("11") || buf.substring(2, 4).equals("12"))) {
            buf += data;
        }else{
            buf += data;
            while (buf.length() >= 6) {
                if (!buf.substring(0, 2).equals("FF") || (!buf.substring(2, 4).equals("00") && !buf.substring(2, 4).equals("11") && !buf.substring(2, 4).equals("12"))) {
                    buf = buf.substring(2);
                } else break;
            }
            if(buf.length() >= 2){
                // Every frame is treated as 40 hex chars (20 bytes): "FF", the encoding flag, the
                // type, the sequence byte, 15 payload bytes and a checksum byte.
                mlen = 40;
            }
        }
		// Only one frame is handled per call. Any extra text stays in buf for the next call.
		if (mlen > 0 && buf.length() >= mlen) {
			/*
			 * 如果收到乱码，前面清除，取第一条数据完整的
			 * 如果一个包太长，再次接收，进来先判断，合并
			 */
			onMessage();
            return true;
        }
        return false;
    }
    /**
     * Handles type "69" status frames. It works on a copy of the current device's "lloc" node and
     * pushes the result to SendTcpStatus.onStatusBt. It returns early without a device or with a
     * payload under 10 chars. A payload shorter than 26 chars throws inside the try, is caught,
     * and nothing is sent.
     */
    public void parserStatus(BtMsg msg){
        TreeNode dev = UtilsField.curdev();
        TreeNode lloc = new TreeNode();
        char[] dat = Hex.hex2char(msg.msg);
        if(dev == null || msg.msg.length() < 10) return;
        lloc.copy(dev.node("lloc"));
        try{
            char head = dat[0];
            String vst = lloc.get("vst");
            // A stored vst that is not 16 chars, or is all zeros, is replaced by a default so its
            // last six chars can be reused below.
            if(vst.length() != 16 || vst.equals("0000000000000000")){
                vst = "0000001000000000";
            }
            // Builds a new 16-char vst from payload chars 2–7, then 10–11, then 8–9 (those two
            // bytes swapped), then chars 10–15 of the old vst. Example: payload
            // "00112233445566..." gives "112233" + "55" + "44" + old tail.
            lloc.set("vst", msg.msg.substring(2, 8) + msg.msg.substring(10, 12) +
                    msg.msg.substring(8, 10) + vst.substring(10));
            // 解析状态前保存在线状态，解析后恢复
            String gsmol = lloc.get("gsmol");
            String gsmst = lloc.get("gsmst");
            String gpsol = lloc.get("gpsol");
            UtilsField.parseVstStatus(lloc);
            lloc.set("gsmol", gsmol);
            lloc.set("gpsol", gpsol);
            lloc.set("gsmst", gsmst);
            // A byte of "FF" means "no value", and the field keeps its copied value. Voltage is
            // the byte times ten, e.g. "0C" gives 120.
            if(!msg.msg.substring(12, 14).equals("FF")){
                lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(12, 14),16)*10);
            }
            if(!msg.msg.substring(14, 16).equals("FF")){
                lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(14, 16),16));
            }
            if(!msg.msg.substring(16, 18).equals("FF")){
                lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(16, 18),16));
            }
            // Mileage is parsed as a signed int. A value above 7FFFFFFF throws
            // NumberFormatException, which the catch below absorbs, so no status is sent.
            if(!msg.msg.substring(18, 26).equals("FFFFFFFF")){
                lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(18, 26),16));
            }
            // parseVstStatus runs a second time on the finished record, after the saved online
            // flags and the tid are set, before the push.
            lloc.set("tid", UtilsField.tid());
            UtilsField.parseVstStatus(lloc);
            SendTcpStatus.onStatusBt(lloc);
        }catch (NullPointerException ex){
            ex.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }
    /**
     * Takes one frame through getResponse and dispatches on its type. _req is copied to a local
     * first, so clearing _req inside a branch does not affect the rest of the handling. Completing
     * a request means: signal _hbs, set _bleparm to "suc", send return code "000000" to the
     * request slot, clear _req and hide the waiting dialog.
     */
    public void onMessage(){
        BtMsg msg = new BtMsg();
        TreeNode msglog = new TreeNode();
        CmdRequest req = _req;
        if(getResponse(msg)){
            // parseMsg returns true even when a substring error was caught mid-parse, leaving type
            // and trcd null. Such frames are ignored here.
            if(msg.trcd == null || msg.type == null) return;
            if(msg.type.equals("69")){
                parserStatus(msg);
                return;
            }else if(msg.type.equals("33")){
                //蓝牙随机数
                btrand = msg.trsq + msg.msg;
                btmode = MODE_VALID;
                UtilsField.updateBtSt();
                // Only when the last "33" carried just the configured mode (the mode-only path of
                // sendValid) does the device get a new password through a "30" frame. That frame
                // goes out only if _paswd has 30 chars, e.g. "02" plus 28 key chars.
                if(UtilsApp.gsAppCfg().get("application.btble.OF.mode").equals(_spaswd)){
                    getkey();
                    if(_paswd.length() == 2*15) {
                        if (btencode) {
                            BluetoothControl.sendCfg(getCmd("30", _paswd, true));
                        } else {
                            BluetoothControl.sendCfg(getCmd("30", _paswd, false));
                        }
                    }
                }
            }else if(msg.type.equals("30")){
                //蓝牙密码配置
                UtilsBt.setPaswd(_setpaswd);
                UtilsDialog.hideWaiting();
                if(req != null){
                    if(req._hbs != null){
                        req._hbs.sendEmptyMessage(0);
                    }
                    req._bleparm = "suc";
                    msglog.clear();
                    UtilsField.setRetCode(msglog, "000000");
                    CmdHelper.sendMessage(req._slot, 0, msglog);
                    _req = null;
                }
            }else if(msg.type.equals("37")){
                UtilsDialog.hideWaiting();
                if(req != null){
                    String trcd = req._trcd;
                    // A confirmed rename updates the stored Bluetooth name and the tname/tid of
                    // the device record keyed by the Bluetooth MAC, then saves the device list.
                    if(trcd.equals("303335")){
                        //设置蓝牙名
                        UtilsBt.setBTName(_bt_mod_name);
                        TreeNode bt = UtilsField.devices().node(UtilsBt.getBTMac());
                        bt.set("tname",_bt_mod_name);
                        bt.set("tid",_bt_mod_name);

                        UtilsField.saveDevs(null);
                    }
                    if(req._hbs != null){
                        req._hbs.sendEmptyMessage(0);
                    }
                    req._bleparm = "suc";
                    msglog.clear();
                    UtilsField.setRetCode(msglog, "000000");
                    CmdHelper.sendMessage(req._slot, 0, msglog);
                    _req = null;
                }
            }else if(msg.type.equals("38")){
                UtilsDialog.hideWaiting();
                if(req != null){
                    String trcd = req._trcd;
                    if(trcd.equals("303331")){
                        //添加蓝牙用户
                        MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60000);
                    }
                    if(req._hbs != null){
                        req._hbs.sendEmptyMessage(0);
                    }
                    req._bleparm = "suc";
                    msglog.clear();
                    UtilsField.setRetCode(msglog, "000000");
                    CmdHelper.sendMessage(req._slot, 0, msglog);
                    _req = null;
                }
            }else if(msg.type.equals("10")){
                UtilsDialog.hideWaiting();
                // The BLESend lock and unlock timestamps are refreshed for every type "10" frame.
                // The request is completed only if its sequence byte matches the frame's.
                BLESend._tmunlock = System.currentTimeMillis();
                BLESend._tmlock = System.currentTimeMillis();
                if(req != null && req._seq.equals(msg.trsq)){
                    if(req._hbs != null){
                        req._hbs.sendEmptyMessage(0);
                    }
                    req._bleparm = "suc";
                    req._bleparm = "suc";
                    msglog.clear();
                    MediaUtil.onCommand(req._trcd);
                    UtilsField.setRetCode(msglog, "000000");
                    // For 303320, payload chars 4–7 are returned as flag1. getCmd sends them back
                    // when 303320 is called with operator "1".
                    if(req._trcd.equals("303320") && msg.msg.length() >= 12) {
                        msglog.set("flag1", msg.msg.substring(4, 8));
                    }

                    CmdHelper.sendMessage(req._slot, 0, msglog);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }else if(msg.type.equals("11")) {
                // Type "11" carries a key byte and a status byte as the first two payload bytes.
                // With a request pending, _req is cleared at once, and the branches below decide
                // how, or whether, the caller is answered.
                TreeNode dev = UtilsField.curdev();
                if (req != null && dev != null) {
                    String skey = msg.msg.substring(0, 2);
                    String keyst = msg.msg.substring(2, 4);
                    _req = null;
                    Log.e("nfcsst", skey + "-" + keyst);
                    UtilsDialog.hideWaiting();
                    ActionBleSync.addResponse(req._trcd);
                    // For automatic binding the response is only recorded with ActionBleSync; the
                    // slot gets no message.
                    if (req._trcd.equals("303457")) {
                        return;
                    } else if (req._trcd.equals("303167") || req._trcd.equals("303168") || req._trcd.equals("303169") || (skey.equals("A3") && keyst.equals("11"))) {
                        String keystr = msg.msg.substring(6, 8);
                        TreeNode nfcs = msglog.node("body.nfcs");
                        byte[] b = Hex.hex2byte(keystr);
                        for (int i = 0; i < 7; i++) {
                            nfcs.set("["+String.format("%04X",i)+"].status", (b[0] & (1 << i)) > 0 ? "1" : "0");
                        }
                        msglog.set("body.st", msg.msg.substring(6, 8));
                        Log.e("nfcsst", keystr);
                        msglog.set("sys_head.code", "303169");
                        msglog.set("code", "303169");
                        if (req._hbs != null) {
                            req._hbs.sendEmptyMessage(0);
                        }
                        req._bleparm = "suc";
                        UtilsField.setRetCode(msglog, "000000");

                        CmdHelper.sendMessage(req._slot, 0, msglog);
                        ControllerHelper.onNotify(msglog, msglog);
                        return;
                    } else if (req._trcd.equals("303430")) {
                        // Each of these configuration codes stores req._bleparm, as it stands when
                        // the reply arrives, under config.devcfg.<code>. It then copies the
                        // device's dinfo into the swap store, runs the silent swap action and
                        // saves. After that it falls through to the common completion below.
                        DataHelper.setcfg("config.devcfg.303430", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("303431")) {
                        DataHelper.setcfg("config.devcfg.303431", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("30342A")) {
                        DataHelper.setcfg("config.devcfg.30342A", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("30342B")) {
                        DataHelper.setcfg("config.devcfg.30342B", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("30342C")) {
                        DataHelper.setcfg("config.devcfg.30342C", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("30342E")) {
                        DataHelper.setcfg("config.devcfg.30342E", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("303539")) {
                        DataHelper.setcfg("config.devcfg.303539", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("303438")) {
                        // The gearbox value goes straight into the device's lloc node with a
                        // timestamp, and an update is raised instead of a config write.
                        dev.set("lloc.gearbox", req._bleparm);
                        dev.set("lloc.bdt", "" + System.currentTimeMillis());
                        LogManager.i("upd", "lloc.st");
                        ControllerHelper.sendUpdate(0, null);
                    } else if (req._trcd.equals("301506")) {
                        DataHelper.setcfg("config.devcfg.301506", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("30342D")) {
                        DataHelper.setcfg("config.devcfg.30342D", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("30341C")) {
                        DataHelper.setcfg("config.devcfg.30341C", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("303538")) {
                        DataHelper.setcfg("config.devcfg.303538", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("30341B")) {
                        DataHelper.setcfg("config.devcfg.30341B", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("303461")) {
                        DataHelper.setcfg("config.devcfg.303461", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("303462")) {
                        DataHelper.setcfg("config.devcfg.303462", req._bleparm);
                        UtilsApp.gsSwap().set("device.dinfo", dev.get("lloc.dinfo"));
                        CmdHelper.callAction("actions.device.303902_slient_swap", -1, "");
                        UtilsField.save();
                    } else if (req._trcd.equals("303402")) {
                        // Only status "00" is handled here: payload text after char 4 is decoded
                        // as the firmware string and returned through req._h with the JSON in
                        // req._rsp. Without _h the method returns with no reply. Any other status
                        // falls through to the common completion.
                        if (keyst.equals("00")) {
                            msglog.set("body.firmware", Hex.hexStringToString(msg.msg.substring(4)).toString());
                            if (req._h != null) {
                                UtilsField.setRetCode(msglog, "000000");
                                Message mm = new Message();
                                mm.what = 0;
                                mm.arg1 = 0;
                                mm.obj = req;//返回结果
                                req._rsp = msglog.toJson();
                                req._h.sendMessage(mm);
                                return;
                            }
                            return;
                        }
                    }
                    // Common completion for "11" replies. It also queues the request through
                    // ConnTcp.putRequest.
                    if (req._hbs != null) {
                        req._hbs.sendEmptyMessage(0);
                    }
                    req._bleparm = "suc";

                    UtilsField.setRetCode(msglog, "000000");
                    CmdHelper.sendMessage(req._slot, 0, msglog);
                    ConnTcp.putRequest(req);
                }else {
                    // With no pending request or no current device, only the NFC status
                    // notification (key A3, status 11) is forwarded.
                    String skey = msg.msg.substring(0, 2);
                    String keyst = msg.msg.substring(2, 4);
                    if(skey.equals("A3") && keyst.equals("11")){
                        String keystr = msg.msg.substring(6, 8);
                        TreeNode nfcs = msglog.node("body.nfcs");
                        byte[] b = Hex.hex2byte(keystr);
                        for(int i = 0;i < 7;i++){
                            nfcs.set("["+String.format("%04X",i)+"].status", (b[0] & (1<<i)) > 0?"1":"0");
                        }
                        msglog.set("body.st", msg.msg.substring(6, 8));
                        Log.e("nfcsst", keystr);
                        msglog.set("sys_head.code", "303169");
                        msglog.set("code", "303169");
                        ControllerHelper.onNotify(msglog, msglog);
                        return;
                    }
                }
            }else if(msg.type.equals("35")){
                // A request with no sequence is matched on type alone. Otherwise the sequence byte
                // must match. On a mismatch only the waiting dialog is hidden, and the request
                // stays pending until a match or a timeout.
                if(req != null){
                    if(req._seq == null && msg.trcd.equals("35")){
                        if(req._hbs != null){
                            req._hbs.sendEmptyMessage(0);
                        }
                        req._bleparm = "suc";
                        msglog.clear();
                        UtilsField.setRetCode(msglog, "000000");
                        CmdHelper.sendMessage(req._slot, 0, msglog);
                        _req = null;
                        UtilsDialog.hideWaiting();
                        return;
                    }
                    if(req != null && req._seq.equals(msg.trsq)){
                        if(req._hbs != null){
                            req._hbs.sendEmptyMessage(0);
                        }
                        req._bleparm = "suc";
                        msglog.clear();
                        UtilsField.setRetCode(msglog, "000000");
                        CmdHelper.sendMessage(req._slot, 0, msglog);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    } else {
                        UtilsDialog.hideWaiting();
                    }
                }
            }else {
                // The default branch follows the same matching as "35", using trcd "12" for the
                // no-sequence case. It also calls MediaUtil.onCommand with the request code.
                if(req != null){
                    if(req._seq == null && msg.trcd.equals("12")){
                        if(req._hbs != null){
                            req._hbs.sendEmptyMessage(0);
                        }
                        req._bleparm = "suc";
                        msglog.clear();
                        UtilsField.setRetCode(msglog, "000000");
                        CmdHelper.sendMessage(req._slot, 0, msglog);
                        MediaUtil.onCommand(req._trcd);
                        _req = null;
                        UtilsDialog.hideWaiting();
                        return;
                    }
                    if(req._seq.equals(msg.trsq)){
                        if(req._hbs != null){
                            req._hbs.sendEmptyMessage(0);
                        }
                        req._bleparm = "suc";
                        msglog.clear();
                        UtilsField.setRetCode(msglog, "000000");
                        CmdHelper.sendMessage(req._slot, 0, msglog);
                        MediaUtil.onCommand(req._trcd);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
            }
        }
    }

    /**
     * 负责查找一条应答内容
     * @param msg
     * @return
     */
    @Override
    public boolean getResponse(BtMsg msg){
        // Cuts exactly mlen chars off the front of buf and resets mlen to 0, so onRecvice
        // resynchronises on the next header. A short buffer returns false and is left as is.
        if(buf.length() >= mlen){
            String val = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(val, msg);
        }
        return false;
    }

    public boolean chkRsp(String val) {
        // Accepts every frame, so parseMsg reaches its decoding step for any value of 6 chars or
        // more.
        return true;
    }
    /**
     * 内容转换为应答定义
     * @param val
     */
    public boolean parseMsg(String val, BtMsg msg){
        // Two fixed frame prefixes mark a rejected password: the stored and in-memory passwords
        // are cleared and the stage becomes MODE_SET_RAND. The method then returns false, so
        // onMessage does nothing more, and the next sendValid sends a mode-only "33" frame.
        if(val.length() < 6){
            return false;
        }
        if (val.startsWith("FF010101010101010101") || val.startsWith("FF020202020202020202")) {
            UtilsBt.setPaswd("");
            _paswd = "";
            btmode = MODE_SET_RAND;
        }else if(chkRsp(val)){
            try {
                msg.pack = val;
                if(btencode){
                    // Flag "11" decrypts with the device mask key and flag "12" with btrand. Each
                    // key is set through SpUtil.setBtKey just before BleHelper.decrypt. The
                    // ciphertext between the 6-char header and the 2-char checksum must be a
                    // multiple of 32 hex chars; a 40-char frame gives 40-6-2 = 32, one block.
                    String check = val.substring(2, 4);
                    if(check.equals("11")){
                        String smsg =  val.substring(6, val.length() - 2);
                        if(smsg.length() % 32 != 0){
                            return false;
                        }
                        String paswd = BluetoothControl.getMask();
                        SpUtil.getInstance().setBtKey(paswd);
                        smsg = BleHelper.decrypt(smsg);
                        val = val.substring(0, 6)  +smsg +  val.substring(val.length() - 2);

                    }else if(check.equals("12")){
                        String smsg =  val.substring(6, val.length() - 2);
                        if(smsg.length() % 32 != 0){
                            return false;
                        }
                        SpUtil.getInstance().setBtKey(btrand);
                        smsg = BleHelper.decrypt(smsg);
                        val = val.substring(0, 6)  +smsg +  val.substring(val.length() - 2);
                    }
                    Log.e("lzhEXTRA_DATA decode", val.substring(0, 6));
                }
                // After decryption, chars 4–5 are the type, 6–7 the sequence, and the rest up to
                // the last two chars the payload. The checksum chars are dropped.
                msg.type = val.substring(4, 6);
                msg.trsq = val.substring(6, 8);
                msg.msg = val.substring(8, val.length() - 2);
                msg.trcd = msg.type;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // This also returns true when one of the catches ran, leaving msg fields unset.
            return true;
        }
        return false;
    }
    @Override
    public void clear(){
		_lock.lock();
        if(_timer != null) {
            _timer.cancel();
            _timer = null;
        }
		_lock.unlock();
    }
    @Override
    public void checkThread(){
        runThread();
    }
    long _thtime;
    /**
     * While connected and not fully validated, each call bumps _validseq, and every fourth call
     * resends validation and runs the login_ble action. The if without braces governs only that
     * counter, so after validation _validseq stops changing, and RSSI is then read on every call
     * or never, depending on its parity.
     */
    private void runThread(){
        _stimer = System.currentTimeMillis();

        if(BluetoothControl.isConnected()){
            if(btmode < MODE_VALID ||  btrand.length() != 32 )
                if(++_validseq % 4 == 0){
                    sendValid();
                    CmdHelper.callAction("actions.usr.login_ble", -1, "");
                }
            if(_validseq % 2 == 0){
                BluetoothControl.onReadRemoteRssi();
            }
        }
        try {
            // A pending request is answered with EC0177 once the five-second _thtime passes, or
            // once now exceeds its _expire minus 3. The first check returns at once, so the
            // request is answered only once.
            if (_req != null) {
                long curr = _stimer;
                if (curr > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                    return;
                }
                if (curr > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        }catch (Exception ex){
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * 32 zeros used to pad command bodies.
     */
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Static sequence counter shared by both builders. Pre-increment gives 1 on the first frame,
     * and the value after 255 wraps to 0.
     */
    static int gsSequence = 0;
    static int gsi = 0;
    /**
     * FF 00 01 00000000000000000000000000000000 3F
     * @param trcd
     * @param body
     * @return
     */
    public String getCmd(String trcd, String body, boolean encode){
        UtilsField.btkey(null);
        if(++gsSequence > 255)
            gsSequence = 0;
        // gsFill has 32 chars, so this test always holds and every body becomes the first 30 chars
        // of body plus padding.
        if((body + gsFill).length() >= 30)
            body = (body + gsFill).substring(0, 30);
        String cmd;
        // Only a request whose _seq is still empty gets the sequence, so it records the first
        // frame built for it.
        if(_req != null && _req._seq.isEmpty()){
            _req._seq =  String.format("%02X", gsSequence);
        }
        if(encode) {
            if(btmode < MODE_VALID) {
                cmd = String.format("FF11%s%02X%s", trcd, gsSequence, body);
            }else{
                cmd =  String.format("FF12%s%02X%s", trcd, gsSequence, body);
            }
        }else{
            cmd = String.format("FF00%s%02X%s", trcd, gsSequence, body);
        }
        LogManager.i("send", trcd);
        char[] dt = Hex.hex2char(cmd);
        int sum = 0;
        for (int i = 0;i < dt.length;i++)sum += (int)dt[i];
        sum = sum % 256;
        // The plaintext checksum from above is appended to the encrypted frame as well.
        if(encode){
            body = String.format("%02X%s", gsSequence, body);
            String key;
            //蓝牙密钥
            if(btmode < MODE_VALID){
                key = BluetoothControl.getMask();
            }else{
                key = btrand;
            }
            SpUtil.getInstance().setBtKey(key);
            body = BleHelper.bleenc(body);
            if(btmode < MODE_VALID){
                cmd = String.format("FF11%s%s", trcd, body);
            }else{
                cmd = String.format("FF12%s%s", trcd, body);
            }
        }else{
            cmd = String.format("FF00%s%02X%s", trcd, gsSequence, body);
        }
        return String.format("%s%02X", cmd, sum);
    }
    /**
     * 以终端号作为密钥加密的指令
     */
    public String getCmdRs(String trcd, String body, boolean encode){
        UtilsField.btkey(null);
        if(++gsSequence > 255)
            gsSequence = 0;
        if((Hex.encodeHexStr((UtilsField.tid() + "1234567").getBytes()) + gsFill).length() >= 30)
            body = (Hex.encodeHexStr((UtilsField.tid() + "1234567").getBytes()) + gsFill).substring(0, 30);
        String cmd;
        if(_req != null && _req._seq.isEmpty()){
            _req._seq =  String.format("%02X", gsSequence);
        }
        cmd = String.format("FF66%s%02X%s", trcd, gsSequence, body);
        char[] dt = Hex.hex2char(cmd);
        int sum = 0;
        for (int i = 0;i < dt.length;i++)sum += (int)dt[i];
        sum = sum % 256;
        String key = UtilsField.tid() + UtilsField.tid();
        SpUtil.getInstance().setBtKey(key);
        cmd = String.format("FF66%s%s", trcd, BleHelper.bleenc(String.format("%02X%s", gsSequence, body)));
        return String.format("%s%02X", cmd, sum);
    }

    /**
     * The helpers below only choose a frame type and body and pass btencode. "34" uses an empty
     * body, "33" the current _paswd, "39" a beacon body, and "12" a four-byte operation body.
     */
    public String cmdTimer(){
        return getCmd("34", "", btencode);
    }
    public String cmdValid(){
        return getCmd("33", _paswd, btencode);
    }
    public String cmdBeacon(String hex){
        return getCmd("39", hex, btencode);
    }
    public String cmdLock(String hexop){
        return getCmd("12", hexop, btencode);
    }
    /**
     * 开锁
     * @param hexop 部位操作
     * @return
     */
    public String cmdUnLock(String hexop){
        return getCmd("12", hexop, btencode);
    }
    public String cmdTrunkOpen(){
        return getCmd("12", "08000000", btencode);
    }
    public String cmdTrunkClose(){
        return getCmd("12", "00080000", btencode);
    }

    /**
     * Appends two bytes to op: a value byte and the config value 303410. The value byte comes from
     * dat 303413 when positive, "1E" with no device, or config 303413 as hex; a value of "00"
     * keeps "1E". A non-numeric config value is sent after op as is. If 303410 fails to parse,
     * only the first byte is added. Example: 20 and 3 give op + "1403".
     */
    public String cmdStart(TreeNode dat, String op){
        TreeNode dev = UtilsField.curdev();
        String mode = "1E";
        String val;
        try {
            if(dat.getInt("303413") > 0){
                val = String.format("%02X", dat.getInt("303413"));
            }else if(dev == null){
                val = "1E";
            }else {
                val = DataHelper.getcfg("config.devcfg.303413");
                try {
                    val = String.format("%02X", Integer.parseInt(val));
                }catch (Exception ex){
                    // 配置不是数字时直接使用原值
                    return getCmd("12", op + val, btencode);
                }
            }
            if(!val.equals("00")) mode = val;
            int sget = Integer.parseInt(DataHelper.getcfg("config.devcfg.303410"));
            mode += String.format("%02X", sget);

        }catch (Exception ex){

        }
        return getCmd("12", op + mode, btencode);
    }
    public String cmdStop(String op){
        return getCmd("12", op, btencode);
    }

    public String cmdPainc() {
        return getCmd("12", "00000100", btencode);
    }

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    public boolean isConnect(){
        // True at any handshake stage, not only after validation.
        return btmode != MODE_UNKNOWN;
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    @Override
    public String getCmd(String trcd, TreeNode dat) {
        if(trcd.equals("303130")){//后备箱开
            return cmdTrunkOpen();
        }else if(trcd.equals("303131")){//后备箱关
            return cmdTrunkClose();
        }else if(trcd.equals("303096")){
            if(dat.get("mode").equals("1")){
                return getCmd("12", "02000000", btencode);
            }else{
                return getCmd("12", "00020000", btencode);
            }
        }else if(trcd.equals("303124")){//停车
            return cmdStop("00002000");
        }else if(trcd.equals("303125")){//停车
            return cmdStop("00020000");
        }else if(trcd.equals("303126")){//停车
            return cmdStop("00030000");
        }else if(trcd.equals("303127")){//停车
            return cmdStop("00070000");
        }else if(trcd.equals("303120")){//启动
            return cmdStart(dat, "020000");
        }else if(trcd.equals("303121")){//启动
            return cmdStart(dat, "030000");
        }else if(trcd.equals("303122")){//启动
            return cmdStart(dat, "070000");
        }else if(trcd.equals("303101")){
            return cmdPainc();
        }else if(trcd.equals("303103")){
            return cmdLock("00004000");
        }else if(trcd.equals("303098")){
            if(dat.get("mode").equals("1")){
                return cmdLock("00010000");
            }else{
                return cmdUnLock("01000000");
            }
        }else if(trcd.equals("303110")){
            return cmdLock("00010000");
        }else if(trcd.equals("303111")){
            return cmdLock("00050000");
        }else if(trcd.equals("303115")){
            return cmdUnLock("01000000");
        }else if(trcd.equals("303116")){
            return cmdUnLock("05000000");
        }else if(trcd.equals("303112")){
            return cmdBeacon("01000000");
        }else if(trcd.equals("303117")){
            return cmdBeacon("00000000");
        }else if(trcd.equals("303132")){
            return cmdLock("00040000");
        }else if(trcd.equals("303133")){
            return cmdLock("04000000");
        }else if(trcd.equals("303143")){
            return cmdLock("200000");
        }else if(trcd.equals("303144")){
            return cmdLock("002000");
        }else if(trcd.equals("303167")){
            // Records which NFC command was sent in the request. The "11" reply then reports the
            // bitmask as code 303169.
            _req._bleparm = "303167";
            int idx = dat.getInt("idx");
            return getCmd("13", "1110" + String.format("%02X", idx) , btencode);
        }else if(trcd.equals("303168")){
            _req._bleparm = "303168";
            int idx = dat.getInt("idx");
            return getCmd("13", "1111" + String.format("%02X", idx) , btencode);
        }else if(trcd.equals("303311")) {
            return getCmd("11", "1101", btencode);
        }else if(trcd.equals("303330")){//修改密码
            String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
            //取密码
            _setpaswd  = dat.get("paswd");
            // The new password must have at least 28 chars; the first 28 follow the configured
            // mode prefix and wait in _setpaswd for the "30" reply.
            return getCmd("30", mode + _setpaswd.substring(0, 28), btencode);
        }else if(trcd.equals("303331")){
            // Body: "01", the index as two decimal digits, the first three bytes of the name in
            // hex (padded with '0' chars), and the first 14 chars of the password. Example: idx 3
            // and name "ab" give "0103616230" plus the password part.
            String cmd = "01" + String.format("%02d", dat.getInt("idx"));
            String  pname = Hex.bytesToHexString((dat.get("pname") + "000000").getBytes()).substring(0, 6);
            cmd += pname + dat.get("paswd").substring(0, 14);
            return getCmd("38", cmd, btencode);
        }else if(trcd.equals("303332")) {
            // Sends the idx value in decimal.
            return getCmd("38", "02" + String.format("%02d", dat.getInt("idx")), btencode);
        }else if(trcd.equals("303333")) {
            return getCmd("38", "0300", btencode);
        }else if(trcd.equals("303320")) {
            // Operator "1" sends the flag1 value taken from an earlier reply in a type "11" frame;
            // any other operator sends a plain unencrypted type "10" query.
            if(dat.get("operator").equals("1")){
                return getCmd("11", "0006" + dat.get("flag1"), btencode);
            }else{
                return getCmd("10", "00", false);
            }
        }else if(trcd.equals("303339")) {
            // This is the only code that uses the terminal-id-keyed builder.
            return getCmdRs("38", "0400", btencode);
        }else if(trcd.equals("303335")) {
            String bt_name = dat.get("name");
            // The name is cut to 13 chars and sent as the hex of its default-charset bytes. getCmd
            // then cuts the body to 30 chars, so at most 14 bytes of name reach the device.
            if(bt_name.length() > 13){
                bt_name = bt_name.substring(0, 13);
            }
            _bt_mod_name = bt_name;
            return getCmd("37", "01" + Hex.bytesToHexString(bt_name.getBytes()), btencode);
        }else if(trcd.equals("303457")){//蓝牙自动绑定
            String data = "01" + "00";
            data += "00";
            if(!UtilsApp.gsBtCtrl().isBound(UtilsField.tid())){
                return getCmd("3F", data, btencode);
            }else{
                TreeNode msglog = new TreeNode();
                msglog.clear();
                UtilsField.setRetCode(msglog, "000000");
                CmdHelper.sendMessage(_req._slot, 0, msglog);
                MediaUtil.onCommand(_req._trcd);
                _req = null;
                UtilsDialog.hideWaiting();
                return "-";
            }
        }else if(trcd.equals("303458")){//蓝牙自动绑定
            String data ;
            if(!UtilsApp.gsBtCtrl().isBound(UtilsField.tid())){
                data = "01";
                return getCmd("39", data, btencode);
            }else{
                TreeNode msglog = new TreeNode();
                msglog.clear();
                UtilsField.setRetCode(msglog, "000000");
                CmdHelper.sendMessage(_req._slot, 0, msglog);
                MediaUtil.onCommand(_req._trcd);
                _req = null;
                UtilsDialog.hideWaiting();
                return "-";
            }
        }else if(trcd.equals("303436")){
            // Sent unencrypted: the stored 303461 and 303462 values, default 0, and the requested
            // 303436 value, each as one hex byte.
            return getCmd("38", String.format("0101%02X%02X%02X", DataHelper.getcfgInt("config.devcfg.303461", 0),
                    DataHelper.getcfgInt("config.devcfg.303462", 0),
                    dat.getInt("303436")), false);
        }else if(trcd.equals("303461")){
            if(dat.get("operator").equals("1")){
                return getCmd("11", String.format("1103%02X%02X%02X", dat.getInt("303461"),
                        dat.getInt("303462"),
                        dat.getInt("303436")), false);
            }else{
                return getCmd("39", "0101", false);
            }
        }else if(trcd.equals("303462")){
            if(dat.get("operator").equals("1")){
                return getCmd("38", String.format("%02X%02X",
                        dat.getInt("btpke"),dat.getInt("btpkerate")), false);
            }else{
                return getCmd("39", "0101", false);
            }
        }
        // Any code not listed falls through to "", the empty-command case in sendCmd.
        return "";
    }
    /**
     * These overrides perform no action and return 0.
     */
    @Override
    public int bleLock() {
        return 0;
    }
    @Override
    public int bleUnLock() {
        return 0;
    }
    @Override
    public int bleShake() {
        return 0;
    }
}
