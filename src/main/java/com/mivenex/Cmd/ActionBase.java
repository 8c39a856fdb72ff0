package com.mivenex.Cmd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Shared shape of the config actions: keeps the widget, action node, parameters, slot and view id
 * of a run and answers the slot. Answering 0 lets the chain go on; -1, with a return code in the
 * data when there is one, stops it.
 */
public abstract class ActionBase implements IAction, IAction.Delegate {
    protected TreeNode _widget;
    protected TreeNode _cfg;
    protected TreeNode _pkg;
    protected int _slot;
    protected int _vid;

    public String type() {
        return "";
    }

    public int execute(TreeNode widget, TreeNode cfg, TreeNode pkg, int slot, int vid) {
        _widget = widget;
        _cfg = cfg != null ? cfg : new TreeNode();
        _pkg = pkg != null ? pkg : new TreeNode();
        _slot = slot;
        _vid = vid;
        return run();
    }

    protected abstract int run();

    protected void answer(int ret, TreeNode data) {
        CmdHelper.sendMessage(_slot, ret, data);
    }

    protected int next() {
        answer(0, null);
        return 0;
    }

    /**
     * Stops the chain; a non-empty code goes into the data as its return code.
     */
    protected int stop(String code) {
        TreeNode data = new TreeNode();
        if (!code.isEmpty())
            UtilsField.setRetCode(data, code);
        answer(-1, data);
        return 0;
    }

    /**
     * A main-looper handler that answers the slot with ret whatever message it gets; dialogs call
     * it from their buttons.
     */
    protected Handler answerOn(final int ret) {
        return new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                answer(ret, null);
            }
        };
    }

    /**
     * The language text for the code the node holds under key (plain text stays as it is).
     */
    protected String text(String key) {
        return Lang.get(_cfg.get(key));
    }

    /**
     * The parameters, with the screen's fields read in when the node asks for them ("getField")
     * and the session named by "session_trans" merged in.
     */
    protected TreeNode fields() {
        if (UtilsField.getLoadData(_cfg))
            ViewHelper.setField(_vid, _pkg);
        if (!_cfg.get("session_trans").isEmpty())
            _pkg.copy(UtilsApp.gsTrans().node(_cfg.get("session_trans")));
        return _pkg;
    }

    /**
     * The value of a field by name: the parameters first, then the swap area, then the runtime.
     */
    protected String value(String name) {
        if (name.isEmpty())
            return "";
        if (_pkg.has(name))
            return _pkg.get(name);
        if (UtilsApp.gsSwap().has(name))
            return UtilsApp.gsSwap().get(name);
        return UtilsField.runtime().get(name);
    }

    /**
     * Runs the action the node names under key (a path in the app config) with this run's widget,
     * view and session; false when the node names none.
     */
    protected boolean runAction(String key) {
        String act = _cfg.get(key);
        if (act.isEmpty())
            return false;
        CmdHelper.ctrlAction(_widget, act, _vid, _cfg.get("session_trans"));
        return true;
    }

    /**
     * Starts an activity from the top screen; false when none is on top or nothing handles it.
     */
    protected boolean startIntent(Intent intent) {
        if (ConfigActivity.topActivity() == null)
            return false;
        try {
            ConfigActivity.topActivity().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public void beginExecute(int state, TreeNode data) {
    }

    public void endExecute(int state, TreeNode data) {
    }

    /**
     * The result of a command this action started is the action's own result.
     */
    public void finishExecute(int state, TreeNode data) {
        answer(state, data);
    }

    public void exceptinExecute(int state, TreeNode data) {
        answer(state, data);
    }

    public void finish(TreeNode ctx, TreeNode rsp) {
    }
}
