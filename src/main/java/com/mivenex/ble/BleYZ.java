package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the YZ family members that build on it (BleYZGL1): link state, receive buffer,
 * sequence, the pending request and the validation frame the family sends (as BleYZ01/BleYZ201).
 */
public abstract class BleYZ extends IBleCmd {
	public static int btmode = 0;
	public static boolean btencode = true;
	public static int gsSequence = 0;
	static String _paswd = "";

	String buf = "";
	int mlen = 0;
	CmdRequest _req;
	CmdRequest _qreq;
	long _stime;
	String _trcd = "";
	long _t_ctl;
	Lock _cmdlock = new ReentrantLock();

	public BleYZ() {
	}

	public String getCmd(String trcd, String msg, boolean encode) {
		return "";
	}

	public String cmdValid() {
		_paswd = "303030303030";
		return getCmd("33", _paswd, btencode);
	}
}
