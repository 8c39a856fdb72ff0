/*
 * Sends a TCP status command named by the config's code, with the mode read from the config. When
 * the code is empty, it answers the slot with -1 and starts a connection check instead of sending
 * anything.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionCmdTcpStatus implements IAction, IAction.Delegate {
	protected int _slot;
	protected TreeNode _cfg;


	public String type() {
		return "fldcmp";
	}

	public int execute(TreeNode ctx, TreeNode cfg, TreeNode pkg, int slot, int vid) {
		_slot = slot;
		String code = cfg.get("code");
		int mode = UtilsField.getCmdMode(cfg);
		_cfg = cfg;
		if(code.isEmpty()) {
			CmdHelper.sendMessage(_slot, -1, null);
			// The check is given the current time in milliseconds.
			SendTcpStatus.checkConnect(System.currentTimeMillis());
			return 0;
		}
		Command.sendTcpStatus(code, cfg, pkg, mode, slot, vid);
		return 0;
	}

	public void beginExecute(int state, TreeNode data) {

	}

	public void endExecute(int state, TreeNode data) {

	}

	public void finishExecute(int slot, TreeNode rsp) {

	}

	/**
	 * Forwards the failure state to the slot, but the slot is not deleted.
	 */
	public void exceptinExecute(int state, TreeNode data) {
		CmdHelper.sendMessage(_slot, state, data);
	}

	public void finish(TreeNode ctx, TreeNode rsp) {

	}

	static Callback.Alert alertCallback = new Callback.Alert() {
		public void execute(int option) {

		}
	};

}
