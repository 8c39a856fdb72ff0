/*
 * Runs a staged handshake with a Bluetooth device and then hands all traffic to a device-specific
 * IBleHBox, chosen from the device role or the configured hcode. btmode tracks progress. A key
 * byte from the device sets the XOR key, the password goes out XORed with it in mode 2, the baud
 * value is read in mode 4 and set in mode 5, and mode 7 marks the link validated. After
 * validation, onRecvice forwards raw data to the box and runThread drives the box's onTimer.
 * sendValid resends the step for the current mode, and checkThread triggers it every fourth tick
 * until mode 7. Commands, lock, unlock and shake are delegated to the box.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.ActionBleCmdOff;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;

public class BleG8101 extends IBleCmd {
    public static boolean btencode = true;

    /**
     * 0 means disconnected and 7 means validated; the values in between are handshake steps, and
     * sendValid disconnects on a step it does not handle.
     */
    int btmode = 0;
    /**
     * Counts connects; it is not reset here, so the third and every later connect clear the stored
     * password.
     */
    int _recheck = 0;
    /**
     * xorKey comes from the device's key byte. _mac keeps the password characters last sent and is
     * reused as the old code by app_send_pssmod.
     */
    char xorKey, _mac[] = new char[6];
    /**
     * _baud is the baud code compared with the device's reply in mode 4.
     */
    String _uuid, _paswd, _hcode, _baud = "34";

    IBleHBox _hbox;

    public BleG8101() {
        setHBox(DataHelper.getcfg("config.devcfg.hcode", "0000"));
    }

    /**
     * A role of five or more characters picks the box by its first three characters, with
     * BleHboxAW for unmatched roles. Otherwise the hcode decides: for example, "0600" gives
     * BleHboxAW and an unmatched "0000" gives BleHboxDS. The role always takes precedence. _hcode
     * is kept so setConnect can detect a changed configuration.
     */
    public void setHBox(String hcode) {
        String type = UtilsField.getDevRole(null);
        if (type.length() >= 5) {
            type = type.substring(0, 3);
            if (type.equals(""))
                _hbox = new BleHboxAod();
            else if (type.equals(""))
                _hbox = new BleHboxAW();
            else if (type.equals(""))
                _hbox = new BleHboxCardot();
            else if (type.equals(""))
                _hbox = new BleHboxDS();
            else if (type.equals(""))
                _hbox = new BleHboxKL();
            else if (type.equals(""))
                _hbox = new BleHboxXJ();
            else
                _hbox = new BleHboxAW();
            _hcode = hcode;
            return;
        }

        if (hcode.equals("0800"))
            _hbox = new BleHboxAod();
        else if (hcode.equals("1800"))
            _hbox = new BleHboxXJ();
        else if (hcode.equals("0600"))
            _hbox = new BleHboxAW();
        else if (hcode.equals("1600"))
            _hbox = new BleHboxKL();
        else if (hcode.equals("0900"))
            _hbox = new BleHboxCardot();
        else
            _hbox = new BleHboxDS();

        _hcode = hcode;
    }

    /**
     * Refreshes _uuid and works out _paswd from application.btble.OF.mode. Mode "02" needs btkey
     * to have at least 28 characters, and mode "03" needs the BLE password to have at least 14.
     * Whichever branch runs, _paswd ends as a fixed six-character value. It always returns 0.
     */
    int getkey() {
        String paswd = UtilsField.btkey();
        TreeNode dev = UtilsField.curdev();

        _uuid = UtilsUUID.getClientBtMac();

        TreeNode ln = UtilsApp.gsAppCfg();

        _paswd = "";

        String blemd = ln.get("application.btble.OF.mode");

        if (blemd.equals("01") && (!UtilsBt.getBlePaswd().isEmpty())) {
            if (dev != null) {
                _paswd = "01" + dev.get("paswd");

                if (_paswd.equals("01"))
                    _paswd = "";
            }
        } else if (blemd.equals("02") && (!paswd.isEmpty())) {
            _paswd = "02" + paswd.substring(0, 28);
        } else if (blemd.equals("03") && (!UtilsBt.getBlePaswd().isEmpty())) {
            _paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
        }

        _paswd = "888888";

        return 0;
    }

    char app_get_cnt_mac(char[] param, int cmd, char[] data) {
        byte[] record = BLESend.scanRecord;

        getkey();

        if (cmd == 3) {
            // For example, a key byte of 0x10 gives 0x10 ^ 0x59 = 0x49.
            xorKey = (char) (param[0] ^ 0x59);

            return xorKey;
        } else {
            return 0;
        }
    }

    /**
     * Ignores both arguments and sends _paswd, refreshed by getkey when shorter than six. The
     * frame is two header characters followed by six password characters XORed with xorKey; for
     * example, '8' (0x38) with key 0x49 becomes 0x71. A password shorter than six after getkey
     * throws an exception that is caught, so nothing is sent.
     */
    void app_send_pss(char[] paswd, char code) {
        char data[] = new char[8];
        int i = 0;

        if (_paswd.length() < 6)
            getkey();

        paswd = _paswd.toCharArray();
        _mac = paswd;

        try {
            data[i++] = 0xef;
            data[i++] = 0xc4;

            data[2] = (char) (paswd[0] ^ xorKey);
            data[3] = (char) (paswd[1] ^ xorKey);
            data[4] = (char) (paswd[2] ^ xorKey);
            data[5] = (char) (paswd[3] ^ xorKey);
            data[6] = (char) (paswd[4] ^ xorKey);
            data[7] = (char) (paswd[5] ^ xorKey);

            BluetoothControl.sendCtrl(Hex.char2hex(data));
        } catch (java.lang.ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }

    void app_send_reset(String sver) {
        // sver must decode to at least six characters. They are XORed with xorKey between a
        // two-character header and a fixed four-character trailer.
        char paswd[] = Hex.hex2char(sver);

        BluetoothControl.sendCtrl(Hex.char2hex(new char[]{
                (char) 0xef,
                (char) 0xca,
                (char) (paswd[0] ^ xorKey),
                (char) (paswd[1] ^ xorKey),
                (char) (paswd[2] ^ xorKey),
                (char) (paswd[3] ^ xorKey),
                (char) (paswd[4] ^ xorKey),
                (char) (paswd[5] ^ xorKey),
                (char) 0xc1,
                (char) 0xc2,
                (char) 0x01,
                (char) 0xa1
        }));
    }

    /**
     * Sends the old code from _mac followed by a fixed new six-character code, both XORed with
     * xorKey. The argument is ignored. _mac holds zero characters until app_send_pss has run.
     */
    void app_send_pssmod(char[] mac) {
        char key[] = "999999".toCharArray();

        BluetoothControl.sendCtrl(Hex.char2hex(new char[]{
                (char) 0xee,
                (char) 0xc5,
                (char) (_mac[0] ^ xorKey),
                (char) (_mac[1] ^ xorKey),
                (char) (_mac[2] ^ xorKey),
                (char) (_mac[3] ^ xorKey),
                (char) (_mac[4] ^ xorKey),
                (char) (_mac[5] ^ xorKey),

                (char) (key[0] ^ xorKey),
                (char) (key[1] ^ xorKey),
                (char) (key[2] ^ xorKey),
                (char) (key[3] ^ xorKey),
                (char) (key[4] ^ xorKey),
                (char) (key[5] ^ xorKey),
        }));
    }

    void app_send_baud_set(String baud) {
        // Sets the mode before sending, so the reply is read as the baud-set answer.
        btmode = 5;
        BluetoothControl.sendCtrl(Hex.char2hex(new char[]{}) + baud);
    }

    void app_send_baud_get() {
        btmode = 4;
        BluetoothControl.sendCtrl(Hex.char2hex(new char[]{}));
    }

    @Override
    synchronized public void sendValid() {
        if ((btmode >= 7) || (btmode == 0)) // 已认证 || 未连接
        {
            checkThread();
            return;
        }

        if (btmode == 1) {
            BluetoothControl.sendCtrl("");
        } else if (btmode == 2) {
            if (_paswd == null)
                getkey();

            if (_paswd != null)
                app_send_pss(Hex.hex2char(_paswd), xorKey);
        } else if (btmode == 4) {
            app_send_baud_get();
        } else if (btmode == 5) {
            app_send_baud_set(_baud);
        } else {
            BluetoothControl.disconnect();
        }

        checkThread();
    }

    @Override
    public void setConnect(boolean connected) {
        // The box is notified first on both connect and disconnect.
        _hbox.setConnect(connected);

        if (!connected) {
            btmode = 0;
            clear();
            UtilsField.updateBtSt();
            return;
        }

        // Clearing _paswd makes mode 2 reload it through getkey.
        _paswd = null;
        btmode = 1;

        checkThread();

        sendValid();

        _recheck++;

        if (_recheck > 2) {
            UtilsBt.setPaswd("");
            _paswd = "";
        }

        // If the stored hcode has changed since the last selection, a new box is chosen.
        String hcode = DataHelper.getcfg("config.devcfg.hcode", "0000");
        if (!_hcode.equals(hcode))
            setHBox(hcode);

        UtilsField.updateBtSt();
    }

    /*
     * 接收数据
     */
    String buf = "";
    int mlen = 0;

    @Override
    public boolean onRecvice(String value) {
        if (btmode >= 7) // 认证成功
        {
            _hbox.onDataRecvice(value);
            return false;
        }

        buf += value;
        int index;
        String ss;

        while (true) {
            if (buf.length() <= 4)
                return false;

            if (buf.contains("")) {
                if (buf.length() >= 6) {
                    btmode = 2;
                    index = buf.lastIndexOf("");
                    buf = buf.substring(index);
                    ss = buf.substring(4, 6);
                    app_get_cnt_mac(Hex.hex2char(ss), 3, null);
                    sendValid();

                    buf = "";
                    UtilsField.updateBtSt();
                    return true;
                }
            } else {
                if (btmode == 2) {
                    if (value.contains("")) {
                        btmode = 4;
                        app_send_baud_get();

                        buf = "";
                        return true;
                    } else if (value.contains("4552")) {
                        _paswd = null;
                        btmode = 1;
                        sendValid();

                        buf = "";
                        return true;
                    }
                } else if (btmode == 4) {
                    if (buf.contains("")) {
                        buf = buf.substring(buf.indexOf(""));

                        if (buf.length() >= 6) {
                            if (!buf.substring(4, 6).equals(_baud)) {
                                btmode = 5;
                                app_send_baud_set(_baud);
                            } else {
                                btmode = 7;
                                setValid();
                                UtilsField.updateBtSt();
                                ActionBleCmdOff.get();
                            }

                            buf = "";
                            return true;
                        }
                    }
                } else if (btmode == 5) {
                    if (buf.contains("")) {
                        btmode = 6;

                        BluetoothControl.sendCtrl("");

                        buf = "";
                        return true;
                    }
                }
            }

            // Drops one byte (two hex characters) per pass so the scan advances; it returns once
            // four or fewer characters remain.
            buf = buf.substring(2);
        }
    }

    /*
     * 消息接收回应
     */

    public void onMessage() {
        BtMsg bm = new BtMsg();

        TreeNode tl = new TreeNode();

        if ((!getResponse(bm)) || (bm.trcd == null) || (bm.type == null))
            return;

        // 获取密匙
        if (bm.type.equals("")) {
            app_get_cnt_mac(Hex.hex2char(bm.pack.substring(4)), 3, null);

            sendValid();

            return;
        }
    }

    @Override
    public boolean getResponse(BtMsg bm) {
        // Cuts mlen characters off buf and resets mlen; a shorter buf is left unchanged.
        if (buf.length() >= mlen) {
            String s = buf.substring(0, mlen);

            buf = buf.substring(mlen);

            mlen = 0;

            return parseMsg(s, bm);
        }

        return false;
    }

    /*
     * 格式化数据
     */

    @Override
    public String getCmd(String key, TreeNode value) {
        return "";
    }

    @Override
    synchronized public void sendCmd(CmdRequest req) {
        checkThread();

        _hbox.sendCmd(req);
    }

    /**
     * Needs at least four characters: 0-2 hold the sequence, 2-4 the type, and the rest the body.
     */
    public boolean parseMsg(String s, BtMsg bm) {
        if (s.length() < 4)
            return false;

        if (chkRsp(s)) {
            try {
                bm.pack = s;
                bm.type = s.substring(2, 4);
                bm.trsq = s.substring(0, 2);
                bm.trcd = bm.type;

                bm.msg = s.substring(4);
            } catch (StringIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        } else {
            return false;
        }

        return true;
    }

    /*
     * 校验处理
     */

    public boolean chkRsp(String value) {
        return true;
    }

    @Override
    public void checkThread() {
        runThread();
    }

    private int _validseq = 0;
    private long _stimer;

    /**
     * When connected, every fourth tick resends the handshake step until mode 7, after which each
     * tick drives the box's onTimer; every second tick reads RSSI. The nested sendValid call ends
     * because _validseq is incremented first.
     */
    private void runThread() {
        _validseq++;

        _stimer = System.currentTimeMillis();

        if (BluetoothControl.isConnected())
        {
            if (btmode < 7) {
                if (_validseq % 4 == 0)
                    sendValid();
            }
            else
            {
                _hbox.onTimer();
            }

            if (_validseq % 2 == 0)
                BluetoothControl.onReadRemoteRssi();
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public void sendFirmInfo(String info) {
    }

    @Override
    public void sendFirmCheck(String info) {
    }

    @Override
    public void sendFirmUpdate(String info) {
    }

    @Override
    public void sendFirm(String firm) {
    }

    @Override
    public void initFrimUpdate(OnBleMsg cb, int ms) {

    }

    @Override
    public boolean isValid() {
        return (btmode == 7);
    }

    public boolean isConnect() {
        return (btmode != 0);
    }

    @Override
    public String getValid() {
        return null;
    }

    public void setValid() {
    }


    @Override
    public int bleShake() {
        return _hbox.bleShake();
    }

    @Override
    public int bleLock() {
        return _hbox.blePKELock();
    }

    @Override
    public int bleUnLock() {
        return _hbox.blePKEUnLock();
    }
}
