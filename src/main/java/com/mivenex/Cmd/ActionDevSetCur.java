/*
 * Makes the device named by a package the current device. It builds a device node from the
 * package, adds it, selects it by tid and requests a status query, then answers the slot with 0.
 * The delegate callbacks do nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDevSetCur implements IAction, IAction.Delegate {
	TreeNode _cfg;
	int _slot;
	int _vid;
	public String type() {
		return "";
	}

	public int execute(TreeNode ctx, TreeNode cfg, TreeNode pkg, int slot, int vid) {
		// tid falls back to term_id; with neither, it answers the slot and returns without adding a device.
		String tid = pkg.get("tid");
		if(tid.isEmpty()){
			tid = pkg.get("term_id");
		}
		if(tid.isEmpty()){
			CmdHelper.sendMessage(slot, 0, null);
			return 0;
		}
		TreeNode dev = new TreeNode();
		dev.set("tid", tid);
		dev.copy(pkg);
		UtilsField.addDev(dev);
		UtilsField.updateSelDev(tid);
		// The status query is requested after the selection changes.
		SendAction.queryDevSt();
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	public void beginExecute(int state, TreeNode data) {

	}

	public void endExecute(int state, TreeNode data) {

	}

	public void finishExecute(int state, TreeNode data) {

	}

	public void exceptinExecute(int state, TreeNode data) {

	}

	public void finish(TreeNode ctx, TreeNode rsp) {

	}

}
