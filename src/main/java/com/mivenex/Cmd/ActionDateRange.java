/*
 * Writes a begin and end timestamp into two fields of a view. Each is the current time in seconds
 * plus an offset from the config. The slot is answered with 0 whether or not the fields were
 * written.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionDateRange implements IAction {
	protected TreeNode _cfg;
	int _slot;
	int _vid;

	public String type() {
		return "delay";
	}

	public int execute(TreeNode ctx, TreeNode cfg, TreeNode pkg, int slot, int vid) {
		long bg = cfg.getLong("bgdt");
		long end = cfg.getLong("eddt");
		String bgField = cfg.get("bgfield");
		String edField = cfg.get("edfield");
		long now = System.currentTimeMillis() / 1000;

		TreeNode field = new TreeNode();
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		if(bgField.isEmpty() || edField.isEmpty()){
			CmdHelper.sendMessage(_slot, 0, null);
		}else {
			ViewHelper.setField(vid, field);
			// Offsets are added to epoch seconds. For example, bgdt -86400 and eddt 0 give a range
			// from one day ago to now.
			field.set(bgField, (bg + now) + "");
			field.set(edField, (now + end) + "");

			ViewHelper.updateField(vid, field);
			CmdHelper.sendMessage(_slot, 0, null);
		}
		return 0;
	}

	public void finish(TreeNode ctx, TreeNode rsp) {

	}

}
