package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;

/**
 * Base of the BLE device drivers: BLESend keeps one per device code and hands it the requests,
 * the link state and every received value; each driver builds and parses its own frames.
 * The defaults here are what a driver that does not speak a feature answers.
 */
public abstract class IBleCmd {

	/** One parsed frame of a device. */
	public static class BtMsg {
		public String type = "";
		public String trcd = "";
		public String trsq = "";
		public String msg = "";
		public String pack = "";
		public String rsp = "";
		public String mode = "";
		public String id = "";
		public String value = "";
		public int flen;
	}

	/** Receives the frames of a firmware upload. */
	public interface OnBleMsg {
		void onBleMsg(BtMsg msg);
	}

	/** Receives the RSSI thresholds a device reports. */
	public interface BleRssiListener {
		void onRssi(int rssi);
		void onRssi(int unlock, int lock);
	}

	// time limit of the pending request (ms since epoch)
	protected long _thtime;
	// command of the keyless (PKE) function last sent
	public String pkecmd = "";
	protected BleRssiListener _rssiListener;

	public IBleCmd() {
	}

	public abstract void sendCmd(CmdRequest req);

	public String getCmd(String trcd, TreeNode keys) {
		return "";
	}

	public boolean onRecvice(String val) {
		return false;
	}

	public boolean getResponse(BtMsg msg) {
		return false;
	}

	public void setConnect(boolean connected) {
	}

	public void setScreen(boolean on) {
	}

	public void checkThread() {
	}

	public void clear() {
	}

	public boolean isValid() {
		return false;
	}

	public String getValid() {
		return "";
	}

	public void sendValid() {
	}

	public int bleLock() {
		return -1;
	}

	public int bleUnLock() {
		return -1;
	}

	public int bleShake() {
		return -1;
	}

	public int sendBleLock() {
		return bleLock();
	}

	public int sendBleUnlock() {
		return bleUnLock();
	}

	public int sendBleLockSet() {
		return -1;
	}

	public void sendShake() {
		bleShake();
	}

	// minutes a remote start runs; 0 = not known to the driver (callers then use their default)
	public int stopTime() {
		return 0;
	}

	public void getRssiSettingValue(boolean enable, BleRssiListener listener) {
		_rssiListener = enable ? listener : null;
	}

	public void setRssiSettingValue(int unlock, int lock) {
	}

	public void initFrimUpdate(OnBleMsg call, int size) {
	}

	public void sendFirmInfo(String data) {
	}

	public void sendFirmUpdate(String data) {
	}

	public void sendFirm(String data) {
	}

	public void sendFirmCheck(String data) {
	}
}
