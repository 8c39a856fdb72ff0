package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;

/**
 * Base of the box drivers BleG8101 hands its work to (BleHbox*). They answer sendCmd with an int
 * (0 sent, -1 not), so this is a base of its own beside IBleCmd rather than a subclass of it.
 */
public abstract class IBleHBox {
	public static class BtMsg extends IBleCmd.BtMsg {
	}

	String _baud = "";
	String _lscmd = "";
	String _trcd = "";
	String buf = "";
	String pkecmd = "";
	CmdRequest _req;
	int mlen = 0;
	int gsSequence = 0;
	int _retry = 0;
	int _timerseq = 0;
	long _stime;
	long _thtime;
	long _t_ctl;

	public IBleHBox() {
	}

	public abstract int sendCmd(CmdRequest req);

	public abstract boolean onDataRecvice(String data);

	public void setConnect(boolean connected) {
	}

	public void onTimer() {
	}

	public String getBaud() {
		return _baud;
	}

	public int bleShake() {
		return -1;
	}

	public int blePKELock() {
		return -1;
	}

	public int blePKEUnLock() {
		return -1;
	}
}
