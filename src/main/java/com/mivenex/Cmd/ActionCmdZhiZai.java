/*
 * Passes the config's code and command mode, together with the package, slot and view id, to
 * Command.sendTcp. execute returns 0 without answering the slot itself, and only the exception
 * callback posts to the slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionCmdZhiZai implements IAction, IAction.Delegate {
	protected int _slot;
	protected TreeNode _cfg;
	int _vid;
	Handler handler;
	Runnable task;
	long _wait;
	public String type() {
		return "fldcmp";
	}

	public int execute(TreeNode ctx, TreeNode cfg, TreeNode pkg, int slot, int vid) {
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		String code = cfg.get("code");
		int mode = UtilsField.getCmdMode(cfg);
		Command.sendTcp(code, cfg, pkg, mode, slot, vid);
		return 0;
	}
	public void beginExecute(int state, TreeNode data) {

	}

	public void endExecute(int state, TreeNode data) {

	}

	public void finishExecute(int slot, TreeNode rsp) {

	}

	public void exceptinExecute(int state, TreeNode data) {
		// The slot stays registered after this message.
		CmdHelper.sendMessage(_slot, state, data);
	}

	public void finish(TreeNode ctx, TreeNode rsp) {

	}

	static Callback.Alert alertCallback = new Callback.Alert() {
		public void execute(int option) {

		}
	};

}
