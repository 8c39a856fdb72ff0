package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one configured action for CmdHelper. The action is a node of the app config, named by a
 * path ("actions.device.lock") or given inline under "action"; a node with "steps" runs its steps
 * in order, any other node is one step. Each step's "type" names the IAction in CmdHelper's
 * registry; it runs with its own slot, and the answer on that slot (data becomes the next step's
 * pkg) lets the next step run. A failed answer (event below 0, or a ret_code other than 000000)
 * stops the chain, or runs the step's "fail" action when it has one. At the end the target
 * delegate gets finishExecute with the last result, and the invoker goes back to the pool.
 */
public class CmdInvoker implements IAction.Delegate {
    private IAction.Delegate _target = null;
    private TreeNode _ctx = null;
    private TreeNode _pkg = null;
    private List<TreeNode> _steps = new ArrayList<>();
    private int _pos = 0;
    private int _eid = -1;
    private int _slot = -1;
    private IAction _act = null;

    public void setTarget(IAction.Delegate target) {
        _target = target;
    }

    /** node is a widget's action node: "action" names a config path or holds it inline. */
    public int execute(int eventId, TreeNode ctx, TreeNode node, String trans) {
        TreeNode root = null;
        if (node != null) {
            if (!node.get("action").isEmpty()) root = config(node.get("action"));
            else if (node.has("action")) root = node.node("action");
            else root = node;
        }
        return run(eventId, ctx, root, trans);
    }

    /** target is the path of the action in the app config. */
    public int execute(TreeNode ctx, String target, int eventId, String trans) {
        return run(eventId, ctx, config(target), trans);
    }

    private static TreeNode config(String path) {
        if (path == null || path.isEmpty() || !UtilsApp.gsAppCfg().has(path)) {
            Log.e("lzhCmdInvoker", "no action " + path);
            return null;
        }
        return UtilsApp.gsAppCfg().node(path);
    }

    private int run(int eventId, TreeNode ctx, TreeNode root, String trans) {
        _ctx = ctx;
        _eid = eventId;
        _pkg = new TreeNode();
        if (trans != null && !trans.isEmpty()) _pkg.copy(UtilsApp.gsTrans().node(trans));
        setSteps(root);
        if (_steps.isEmpty()) {
            end(-1, null);
            return -1;
        }
        next();
        return 0;
    }

    private void setSteps(TreeNode root) {
        _steps.clear();
        _pos = 0;
        if (root == null) return;
        if (root.has("steps")) {
            TreeNode steps = root.node("steps");
            for (String k : steps.enumerator(-1)) _steps.add(steps.node(k));
        } else {
            _steps.add(root);
        }
    }

    private void next() {
        while (_pos < _steps.size()) {
            TreeNode step = _steps.get(_pos++);
            IAction act = CmdHelper.getAction(step.get("type"));
            if (act == null) continue;
            _act = act;
            _slot = CmdHelper.getSlot(this, false);
            act.execute(_ctx, step, _pkg, _slot, _eid);
            return;
        }
        end(0, _pkg);
    }

    private void end(int ret, TreeNode rsp) {
        IAction.Delegate target = _target;
        _target = null;
        _act = null;
        _steps.clear();
        CmdHelper.delInvoker(this);
        if (target != null) target.finishExecute(ret, rsp == null ? new TreeNode() : rsp);
    }

    private static boolean failed(int ret, TreeNode rsp) {
        if (ret < 0) return true;
        String code = rsp == null ? "" : UtilsField.getRetCode(rsp);
        return !code.isEmpty() && !code.equals(UtilsField.gsCodeSuccessed);
    }

    public void beginExecute(int slot, TreeNode param) {
        if (_target != null) _target.beginExecute(slot, param);
    }

    public void endExecute(int slot, TreeNode param) {
        finishExecute(slot, param);
    }

    public void finishExecute(int ret, TreeNode rsp) {
        if (_act == null) return;
        CmdHelper.delSlot(_slot);
        TreeNode step = _steps.get(_pos - 1);
        if (failed(ret, rsp)) {
            UtilsDialog.hideWaiting();
            if (rsp != null && (rsp.get("invoke_show_alert").equals("1")
                    || UtilsField.getCmdMode(step) != Command.MODE_SILENT && !step.has("fail")))
                UtilsDialog.showResponse(rsp, null);
            TreeNode fail = null;
            if (!step.get("fail").isEmpty()) fail = config(step.get("fail"));
            else if (step.has("fail")) fail = step.node("fail");
            if (fail == null) {
                end(ret < 0 ? ret : 1, rsp);
                return;
            }
            if (rsp != null) _pkg = rsp;
            setSteps(fail);
            next();
            return;
        }
        _act.finish(_ctx, rsp);
        if (rsp != null) _pkg = rsp;
        next();
    }

    public void exceptinExecute(int slot, TreeNode param) {
        finishExecute(-1, param);
    }
}
