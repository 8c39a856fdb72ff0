package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Generic form screen: title bar and the widget tree of its config. On appearing it runs the
 * config's didAppear action once per load; a reply whose code is the config's txncode fills the
 * form (and the trans node, when one is set). With "bind" = "dev" the form shows the current
 * device and follows its status updates; with "bind" = "sysrun", the signed-in user's runtime
 * (lname, uname, ...).
 */
public class FormController extends ConfigController {

    public FormController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void viewDidLoad() {
        _loaded = 0;
        findView();
        loadView(0);
        initFormTitleView();
        setBackground("form");
    }

    @Override
    public void onResize() {
        onResizeView(0);
        setBackground("form");
        ViewHelper.onResize(_vid);
    }

    /**
     * The data the form shows on refresh; null shows nothing new.
     */
    protected TreeNode formData() {
        if (_vcfg != null && _vcfg.get("bind").equals("dev")) {
            return UtilsField.curdev();
        }
        if (_vcfg != null && _vcfg.get("bind").equals("sysrun")) {
            return UtilsApp.gsRuntime();
        }
        return null;
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        ControllerHelper.regNotify(this);
        UtilsField.regUpdate(this);
        ViewHelper.viewDidAppear(_vid);
        if (_vcfg != null && _loaded == 0) {
            String didAppear = _vcfg.get("didAppear");
            if (!didAppear.isEmpty()) {
                _loaded = 1;
                CmdHelper.ctrlAction(_widget, didAppear, _vid, _trans);
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        ControllerHelper.unregNotify(this);
        UtilsField.unregUpdate(this);
        ViewHelper.viewDidDisappear(_vid);
    }

    @Override
    public void refreshData(int flag, TreeNode data) {
        final TreeNode show = formData();
        if (show == null || _vid == -1) return;
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                ViewHelper.updateField(_vid, show);
            }
        });
    }

    @Override
    public void onNotify(TreeNode config, TreeNode response) {
        String code = response.get("sys_head.code");
        if (_vcfg == null || code.isEmpty() || !code.equals(_vcfg.get("txncode"))) return;
        final TreeNode body = response.node("body");
        if (!_trans.isEmpty()) {
            // each reply replaces the last result; a refused one also blanks its fields, which
            // empties the form's views
            if (!UtilsField.getSucceed(response, 1))
                for (String k : UtilsApp.gsTrans().node(_trans).enumerator(-1)) body.set(k, "");
            UtilsApp.gsTrans().node(_trans).clear();
            UtilsApp.gsTrans().node(_trans).copy(body);
        }
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                ViewHelper.updateField(_vid, body);
            }
        });
    }
}
