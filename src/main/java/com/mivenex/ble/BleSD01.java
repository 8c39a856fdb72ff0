/*
 * Sends vehicle commands to a Bluetooth device as hex-text frames and decodes the replies. sendCmd
 * records the pending request in _req, builds a frame with getCmd and hands it to
 * BluetoothControl.sendCfg, but only while the static btmode is MODE_VALID and the link is up.
 * Incoming text gathers in buf through onRecvice, which finds the 55 AA header and the frame
 * length; getResponse and parseMsg then cut out and split one frame, and onMessage completes the
 * pending request on a successful type 90 reply. runThread, reached through checkThread, polls
 * signal strength and ends requests that pass their deadlines.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleSD01 extends IBleCmd{

	/**
	 * btmode is static, so every instance shares it; sendCmd and isValid need MODE_VALID, and
	 * isConnect accepts any mode except MODE_UNKNOWN.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;

	public static boolean btencode = true;
	static int btmode;

	/**
	 * buf holds received hex characters not yet consumed, two per byte; mlen is the full length in
	 * characters of the frame at its head, or 0 while that is not yet known.
	 */
	String buf="";
	int mlen=0;
	/**
	 * Pending request; it is cleared on a successful reply, on timeout or when sending is refused.
	 */
	CmdRequest _req;
	long _stime;

	public BleSD01() {
	}
	
	//发送蓝牙命令
	@Override
	public synchronized void sendCmd(CmdRequest req)
	{
		// Runs one housekeeping tick first, so an earlier request that is already past its
		// deadline is answered before _req is overwritten.
		checkThread();
		if ((btmode == MODE_VALID) && BluetoothControl.isConnected()){
			_req=req;
			String s= getCmd(req._trcd, req._keys);
			_stime=System.currentTimeMillis();
			// Deadline three seconds after sending: a send at 10000 ms gives 13000, and a tick at
			// 13001 ends the request.
			_thtime=_stime+3000;
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(s);
			ControllerHelper.addLoadingText("lang.tips.response");
		}
		else
		{
			// When the link is not usable, nothing is sent and the caller's handler gets an empty
			// message with code 0.
			if(req._hb!=null)
			{
				req._hb.sendEmptyMessage(0);
			}
			_req=null;
		}
	}	
	
	public String cmdValid(String userId) {
		return "";
	}
	
	@Override
	public void setConnect(boolean b) {
		// On disconnect the mode is reset before the status refresh, so the refresh sees the new
		// mode; clear then cancels any timer.
		if(!b){
			btmode=MODE_UNKNOWN;
			UtilsField.updateBtSt();
            clear();
		}else{
			// Goes straight to MODE_VALID, so sendCmd accepts commands as soon as the connection
			// is reported.
			btmode=MODE_VALID;
			checkThread();
			UtilsField.updateBtSt();
		}
	}
	
	//接收数据
	@Override
    public synchronized boolean onRecvice(String val) {
    	
    	buf += val;
    	if(buf.length()>2){
	    	if(mlen==0){
	    		// Resynchronises by dropping one byte (two characters) at a time until the buffer
	    		// starts with 55 AA or holds fewer than six characters.
	    		while(buf.length()>=6){
		    		if(buf.substring(0, 2).equals("55")&&buf.substring(2, 4).equals("AA")){
		    			break;
		    		}
		    		buf=buf.substring(2);
		    	}
	    		// mlen is set only once a header is found; the 16-bit length counts the bytes
	    		// after the header and length field, so "55AA0003..." gives 8 + 3*2 = 14
	    		// characters.
	    		if(buf.length()>=8){
		    		String ss=buf.substring(4, 8);
		    		mlen=8+Integer.parseInt(ss, 16)*2;
	    		}
	    	}
    		if(mlen>0){
    			// At most one frame is handled per call; any bytes after it stay in buf for later
    			// calls.
    			if(buf.length()>=mlen){
    				onMessage();
    				return true;
    			}
    			return false;
    		}
    	}
		return false;
	}

	static String _cmd="";
	static String _paswd="";
	static int _crckey;
	static int _spaswd;

    static String btfirm="";
    static String enbtfirm="";
    static String btrand="";
    static String enbtrand="";
    static String btrandkey="";
    
	public static int getkey(){
		
		return 0;
	}

	
	/**
	 * Needs a current device and a body of at least four characters; the command code is turned
	 * into status fields on a copy of the device's "lloc" node, which is then passed to
	 * SendTcpStatus.onStatusBt.
	 */
	public void parserStatus(BtMsg msg)
	{
		TreeNode dev = UtilsField.curdev();
		TreeNode dst = new TreeNode();
		String cmd;

		cmd = msg.trcd;
		
		if((dev != null)&&(msg.msg.length() >= 4)) {
			dst.copy(dev.node("lloc"));
			if(cmd.equals("303110")) { //一键锁车
				dst.set("lockst", "1");
				dst.set("vcl_ant", "1");
			}
			if(cmd.equals("303115")) { //一键解锁
				dst.set("lockst", "0");
				dst.set("vcl_ant", "0");
			}
			if(cmd.equals("303120")) { //一键启动
				dst.set("acc", "1");
				dst.set("eng", "1");
			}
			if(cmd.equals("303125")) { //一键熄火
				dst.set("acc", "0");
				dst.set("eng", "0");
			}
			if(cmd.equals("303130")) { //后备开启
				dst.set("trunk", "1");
			}
			if(cmd.equals("303131")) { //后备关闭
				dst.set("trunk", "0");
			}

			SendTcpStatus.onStatusBt(dst);
		}
	}

	/**
	 * Decodes the first status byte, where a cleared door bit means that door is open; for 0x21
	 * ACC is on, all four doors and dorst are 1, lockst is 0 and trunk is 1.
	 */
	public void parserStatus69(BtMsg msg)
	{
		TreeNode dev = UtilsField.curdev();
		TreeNode dst = new TreeNode();
		char[] devSt1;

		if((dev != null)&&(msg.msg.length() >= 10)) {
			devSt1 = Hex.hex2char(msg.msg);
			dst.copy(dev.node("lloc"));

			dst.set("wnd_lf", "0");
			dst.set("wnd_lb", "0");
			dst.set("wnd_rf", "0");
			dst.set("wnd_rb", "0");

			if((devSt1[0]&1)>0) { //ACC
				dst.set("acc", "1");
				dst.set("eng", "1");
			} else {
				dst.set("acc", "0");
				dst.set("eng", "0");
			}
			
			dst.set("dorst", "0");
			if((devSt1[0]&2)>0) {//左前门
				dst.set("dor_lf", "0");
			} else {
				dst.set("dor_lf", "1");
				dst.set("dorst", "1");
			}
			if((devSt1[0]&4)>0) {//左后门
				dst.set("dor_lb", "0");
			} else {
				dst.set("dor_lb", "1");
				dst.set("dorst", "1");
			}
			if((devSt1[0]&8)>0) {//右前门
				dst.set("dor_rf", "0");
			} else {
				dst.set("dor_rf", "1");
				dst.set("dorst", "1");
			}
			if((devSt1[0]&0x10)>0) {//右后门
				dst.set("dor_rb", "0");
			} else {
				dst.set("dor_rb", "1");
				dst.set("dorst", "1");
			}
			if((devSt1[0]&0x20)>0) {//设防
				dst.set("lockst", "0");
				dst.set("vcl_ant", "0");
			} else {
				dst.set("lockst", "1");
				dst.set("vcl_ant", "1");
			}
			if((devSt1[0]&0x40)>0) {//后备箱
				dst.set("trunk", "0");
			} else {
				dst.set("trunk", "1");
			}
			// Voltage is byte 2 in decimal; temperature takes its sign from the high bit of byte 3
			// and its size from byte 4, so 0x80 then 0x0A gives "-10"; a parse failure leaves temp
			// unset.
			dst.set("volt", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));
			try{
				if(devSt1[3] > 127){
					dst.set("temp", "-" + Integer.parseInt(msg.msg.substring(8, 10), 16));
				}else{
					dst.set("temp", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
				}
			}catch(Exception e){
				
			}

			dst.set("fmvolt", UtilsField.getStVoltStr(dst));
			dst.set("fmtmp", UtilsField.getStTempStr(dst));

			SendTcpStatus.onStatusBt(dst);
		}
	}
	
	//获取处理消息
	public void onMessage()
	{
		BtMsg msg= new BtMsg();
		boolean rt = false;
		
		// Local copy, so the checks below use one request even if _req is reset meanwhile.
		CmdRequest req = _req;
		rt = getResponse(msg);
		if(rt&&(msg.trcd!=null)&&(msg.type!=null)){
			// Only type 90 replies with a pending request are handled; a first body byte of 00
			// completes the request with return code 000000, and the waiting dialog is hidden
			// either way.
			if(msg.type.equals("90") && (req != null)) {
				try {
					if(msg.msg.substring(0, 2).equals("00")) {
						_req=null;
						msg.trcd = req._trcd;
                        MediaUtil.onCommand(req._trcd);
						TreeNode rsp = new TreeNode();
						rsp.clear();
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(req._slot, 0, rsp);
					}
					
					parserStatus(msg);
					
				} catch(NullPointerException exp) {
					
				}
				
				UtilsDialog.hideWaiting();
			}
		}
    }

	@Override
	public boolean getResponse(BtMsg msg) 
	{
		// When mlen is 0 this slices an empty string, which parseMsg rejects as shorter than 10
		// characters.
		if(buf.length()>=mlen){
			String pack=buf.substring(0, mlen);
			buf=buf.substring(mlen);
			// Resetting mlen makes onRecvice read the next header.
			mlen=0;
			return parseMsg(pack, msg);
		}
		return false;
	}

	public boolean chkRsp(String msg) {
		
		return true;
	}
	
	/**
	 * For "55AA00039000CS" the type is "90", trsq is "55AA" and msg is "00", the body between the
	 * type byte and the final checksum byte; trcd starts equal to the type.
	 */
	public boolean parseMsg(String rsp, BtMsg msg)
	{
		String pack=rsp, type, trsq, msg1;
		if(rsp.length()<10)
			return false;
		if(chkRsp(rsp)) {
			type = pack.substring(8, 10);
			trsq = pack.substring(0, 4);
			msg1 = pack.substring(10, pack.length()-2);
			
			msg.type = type;
			msg.trsq = trsq;
			msg.msg = msg1;
			msg.trcd= msg.type;
			msg.pack=pack;
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public boolean isValid() {

		return btmode==MODE_VALID;
	}
	
	/**
	 * True for any mode other than MODE_UNKNOWN.
	 */
	public boolean isConnect() {
		return btmode!=MODE_UNKNOWN;
	}
	
	@Override
	public String getValid() {
		return "";
	}

	@Override
	public String getCmd(String cmd, TreeNode keys)
	{
		String cmds = "";
		// Maps command codes to device codes; any other code returns an empty string, which
		// sendCmd still passes to sendCfg.
		if (cmd.equals("303130")) {
			cmds = getCmd("03", "6", btencode);
		}else if (cmd.equals("303131")) {
			cmds = getCmd("03", "6", btencode);
		}else if (cmd.equals("303101")) {
			cmds = getCmd("04", "3", btencode);
		}else if (cmd.equals("303110")) { //锁车
			cmds = getCmd("02", "4", btencode);
		}else if (cmd.equals("303115")) { //解锁
			cmds = getCmd("01", "5", btencode);
		}else if (cmd.equals("303132")) {
			cmds = getCmd("05", "A", btencode);
		}else if (cmd.equals("303133")) {
			cmds = getCmd("06", "B", btencode);
		}
		if(cmds.isEmpty()) {
		}
		return cmds;
	}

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
	
	@Override
	public void sendValid() {
	}
	
	private int _validseq=0;

	@Override
	public void clear() {
		// The lock guards _timer so clearing it and checking it cannot interleave.
		_lock.lock();
		if(_timer!=null){
			_timer.cancel();
			_timer=null;
		}
		_lock.unlock();
	}
	
	@Override
	public synchronized void checkThread() {
		runThread();
	}
	
	public void runThread()
	{
		// _validseq counts ticks: sendValid runs on every fourth tick while the mode is below
		// MODE_VALID, and signal strength is read on every second tick.
		_validseq++;
		_stimer=System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			if((btmode < MODE_VALID)&&((_validseq%4)==0)){
				sendValid();
			}
			if(_validseq%2 == 0){
				BluetoothControl.onReadRemoteRssi();
			}
		}
        try {
            CmdRequest req=_req;
            if(req != null){
                // The three-second deadline is checked first: the handler gets code 0, or with no
                // handler the slot gets EC0174; otherwise, once the tick time passes _expire minus
                // 3, the slot gets EC0177.
                if(_stimer>_thtime){
                    if(req._hb!=null)
                        _req._hb.sendEmptyMessage(0);
                    else
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    _req=null;
                } else if(_stimer>req._expire-3){
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req=null;
                }
            }
        } catch(Exception e) {
			UtilsDialog.hideWaiting();
		}
	}
	
	private Timer _timer;
	long _thtime;
	private long _stimer;
	private Lock _lock=new ReentrantLock();

    final String gsFill = "00000000000000000000000000000000";

    static int gsSequence = 0;
    static int gsi = 0;
    static String _trcd = "";


    /**
     * Returns 1 and writes nothing unless every buffer is non-null with size 4; otherwise it
     * returns 0 and fills four outputs, each built from the ones before it and XORed with the seed
     * and key bytes, with char arithmetic wrapping at 65536.
     */
    int compute_data(char seed_buf[], int seed_buf_size, char key_buf[],
                               int key_size, int key, char out_buf[], int out_buf_size)
    {

        char seed_o[] = new char[4];
        int i;

        if (null == seed_buf || 4 != seed_buf_size || null == key_buf ||
                4 != key_size || null == out_buf || 4 != out_buf_size)
        {
            return 1;
        }

        // With key 2, seed_buf[2] = 1 and key_buf[3] = 3, this starts at 1*2 + 1*3 = 5.
        seed_o[0]   = (char) (seed_buf[2] * key + seed_buf[2] * key_buf[3]);

        i = 0;

        while (i < 4)
        {

            seed_o[0]  = (char)(seed_o[0]^ (seed_buf[i] + i));

            seed_o[0]  =  (char) (seed_o[0] ^ (key_buf[i]+2*i));

            i++;

        }



        out_buf[0]  = seed_o[0];

        seed_o[1]   = (char)(seed_o[0] * 8);

        i = 0;

        while (i < 4)
        {

            seed_o[1]  = (char)(seed_o[1]^(seed_buf[i]+i));

            seed_o[1]    =(char) (seed_o[1] ^ (key_buf[i]+ 3*i));

            i++;

        }

        seed_o[1]      =(char) (seed_o[1]^ key);

        out_buf[1]  = seed_o[1];



        seed_o[2] = (char)(seed_o[1]*5);

        seed_o[2] =(char) (seed_o[2]^(seed_o[0]*3));

        i = 0;

        while (i < 4)
        {

            seed_o[2]   = (char) (seed_o[2] ^ (seed_buf[i] + i/2));

            seed_o[2]   = (char) (seed_o[2] ^ (key_buf[i]+i%2));

            i++;

        }

        seed_o[2]   = (char) (seed_o[2]^(21 * key));

        out_buf[2]  = seed_o[2];



        seed_o[3] =(char) (seed_o[2]*6);

        seed_o[3] =(char) (seed_o[3]^ (seed_o[1]*4));

        seed_o[3] =(char) (seed_o[3]^(seed_o[0]));

        i = 0;

        while (i < 4)
        {

            seed_o[3] = (char) (seed_o[3] ^(seed_buf[i] + i*5));

            seed_o[3] = (char) (seed_o[3] ^ (key_buf[i] + 9 * i));

            i++;

        }

        seed_o[3]  =(char) (seed_o[3]^(3*key));

        out_buf[3] = seed_o[3];

        return 0;

    }

    public String getCmd(String cmd1, String key, boolean enc) {
		int len, i;
		char time[], rkey[], rand[];
		char buff[];
		String randk, time1 = "", tid1, cmd;
        int lt;

        UtilsField.btkey(null);

		lt = 4;
		tid1 = UtilsField.tid();
        time1 = DateTime.format("hisd");

        // A short device id is doubled so that characters 2 to 10 give four key bytes: "ABCDEF"
        // becomes "ABCDEFABCDEF" and the key is "CDEFABCD"; an id under five characters still
        // throws here.
        if(tid1.length() < 10) {
            tid1 = tid1 + tid1;
        }
		randk = tid1;
		rkey = Hex.hex2char(randk.substring(2, 10));

		cmd = cmd1;
		// The time text must hold eight hex characters, because compute_data needs four time bytes
		// and leaves rand zeroed otherwise.
		cmd = "90" + time1 + cmd;
		time = Hex.hex2char(time1);

        // 校验码由时间与设备号计算，命令码作为参数
        rand= new char[4];
        // The command code is read as a decimal number, so "02" gives key 2.
        compute_data(time, lt, rkey, 4, (char) Integer.parseInt(cmd1), rand, lt);

        cmd += Hex.char2hex(rand);
        // The length adds one byte for the trailing checksum: "90", four time bytes, one command
        // byte and four check bytes make 10 bytes, giving "55AA000B".
        cmd = String.format("55AA%04X%s", cmd.length() / 2 + 1, cmd);

		len = 0;
		buff = Hex.hex2char(cmd);
		// The checksum is the sum of every byte after 55 AA, length included, taken mod 256 and
		// appended as two hex characters.
		for(i = 2; i < buff.length; i++) {
			len += (int)buff[i];
		}
		cmd += String.format("%02X", len % 256);
		LogManager.i("Send", cmd);
		return cmd;
	}

	@Override
	public void sendFirmCheck(String frim_check) {
		
	}

	@Override
	public void initFrimUpdate(final OnBleMsg cbk1, int task1) {
		
	}

    @Override
	public void sendFirm(String trcd){
		
	}

    @Override
	public void sendFirmUpdate(String text){
	}

	@Override
	public void sendFirmInfo(String text) {
	}
}
