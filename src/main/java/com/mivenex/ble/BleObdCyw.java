package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * OBD-II dongle driver (code 47) on the OBD link (BluetoothLeOBD_Ble). The dongle takes text
 * commands ended by CR in the ELM327 manner (an OBD-II service and PID in hex, such as 010D) and
 * answers in hex text ended by its '>' prompt. While no request waits, each tick asks for the
 * next of speed, engine speed, coolant temperature and odometer. The answers go to the current
 * device's status as speed, o_rpm, o_temp and mileage, the fields that SendTcpStatus keeps.
 * A request's code is its command: 03 reads the fault codes into obd.fault and obd.fcount, and
 * 04 clears them. Its answer goes to its slot, and NO DATA or ? gives EC0175.
 */
public class BleObdCyw extends IBleCmd {
	static final String[] POLL = {"010D", "010C", "0105", "01A6"};
	BluetoothLeOBD_Ble _obd;
	CmdRequest _req;
	String _buf = "";
	int _poll;
	int _polls;
	boolean _inPoll;

	public BleObdCyw() {
	}

	public BleObdCyw(BluetoothLeOBD_Ble obd) {
		_obd = obd;
	}

	@Override
	public boolean isValid() {
		return _obd != null && _obd.isConnected();
	}

	void send(String cmd) {
		if (_obd != null) _obd.writeCharacteristic(Hex.char2hex((cmd + "\r").toCharArray()), 0);
	}

	@Override
	public synchronized void sendCmd(CmdRequest req) {
		_req = req;
		send(req._trcd);
	}

	@Override
	public synchronized void checkThread() {
		if (_req != null && System.currentTimeMillis() > _req._expire) {
			answer("EC0177");
		}
		if (_req == null && isValid()) {
			_polls++;
			send(POLL[_poll++ % POLL.length]);
		}
	}

	@Override
	public synchronized boolean onRecvice(String val) {
		_buf += Hex.hexStringToString(val);
		int end;
		while ((end = _buf.indexOf('>')) >= 0) {
			_inPoll = _polls > 0;
			if (_inPoll) _polls--;
			for (String line : _buf.substring(0, end).replace(" ", "").split("[\r\n]+")) {
				parse(line);
			}
			_buf = _buf.substring(end + 1);
		}
		return true;
	}

	void parse(String line) {
		TreeNode dev = UtilsField.curdev();
		if ((line.equals("NODATA") || line.equals("?")) && !_inPoll) {
			answer("EC0175");
		}
		if (dev == null || line.length() < 2) {
			return;
		}
		TreeNode lloc = dev.node("lloc");
		if (line.startsWith("41") && line.length() >= 6) {
			String pid = line.substring(2, 4);
			long v = Long.parseLong(line.substring(4), 16);
			int n = line.length() - 4;
			if (pid.equals("0D")) {
				lloc.set("speed", v);
			} else if (pid.equals("0C") && n == 4) {
				lloc.set("o_rpm", v / 4);
			} else if (pid.equals("05")) {
				lloc.set("o_temp", v - 40);
			} else if (pid.equals("A6") && n == 8) {
				lloc.set("mileage", v / 10);
			}
			UtilsField.sendUpdate(0, null);
		} else if (line.startsWith("43") || line.startsWith("44")) {
			// each fault is two bytes: its letter (P, C, B, U) in the top two bits, then four digits
			TreeNode faults = lloc.node("obd.fault");
			faults.clear();
			for (int i = 2; i + 4 <= line.length(); i += 4) {
				int code = Integer.parseInt(line.substring(i, i + 4), 16);
				if (code != 0) {
					faults.set("PCBU".charAt(code >> 14) + String.format("%04X", code & 0x3FFF), "");
				}
			}
			lloc.set("obd.fcount", faults.size());
			UtilsField.sendUpdate(0, null);
			answer("000000");
		}
	}

	void answer(String code) {
		CmdRequest req = _req;
		_req = null;
		if (req != null) {
			TreeNode rsp = new TreeNode();
			UtilsField.setRetCode(rsp, code);
			CmdHelper.sendMessage(req._slot, 0, rsp);
		}
	}
}
