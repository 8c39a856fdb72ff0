package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Base of the AT family (BleAT01..07, BleBA01): the link state, the receive buffer, the session
 * (random, password, sequence) and the steps every member fills in. BLESend also uses it as is
 * for an AT model it does not know: such a device gets no frame, each request is answered EC0175.
 */
public class BleAT extends IBleCmd {
	// link / session state: 7 = connected and authenticated
	public static int btmode = 0;
	public static boolean btencode = true;
	public static String btrand = "";
	public static String _paswd = "";
	public static String _setpaswd = "";
	public static int gsSequence = 0;

	String buf = "";
	int mlen = 0;
	int _recheck = 0;
	CmdRequest _req;
	long _stime;

	public BleAT() {
	}

	@Override
	public void sendCmd(CmdRequest req) {
		if (req._hb != null) {
			TreeNode fds = new TreeNode();
			UtilsField.setRetCode(fds, "EC0175");
			Message message = new Message();
			message.what = 0;
			message.obj = fds.toJson();
			req._hb.sendMessage(message);
		}
		_req = null;
	}

	@Override
	public boolean onRecvice(String val) {
		return onDataRecvice(val);
	}

	public boolean onDataRecvice(String val) {
		return false;
	}

	public void onMessage() {
	}

	public boolean parseMsg(String pack, BtMsg msg) {
		return false;
	}

	public boolean chkRsp(String pack) {
		return false;
	}

	public String getCmd(String cmd, String msg, boolean encode) {
		return "";
	}

	public void setValid() {
	}

	public boolean isConnect() {
		return btmode == 7;
	}

	// The AT family's reset frame is not known here; a member that has one overrides this.
	public void app_send_reset(String sver) {
	}

	@Override
	public void setConnect(boolean connected) {
		btmode = connected ? 1 : 0;
		if (!connected) {
			clear();
		}
		UtilsField.updateBtSt();
	}

	@Override
	public void clear() {
		buf = "";
		mlen = 0;
		_req = null;
	}
}
