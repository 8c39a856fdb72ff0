package com.mivenex.Cmd;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;

/**
 * Asks for one value in the input window. The texts come from the node's "info" code (.title,
 * .label, .unit, .ok, .cancel) and the value goes to the field named "field" (parameters, swap
 * area and screen). OK with a value goes on; cancel or an empty value stops. Only one input
 * window is open at a time: closeWnd closes it (the back key does so) and getRoot gives its root.
 */
public class ActionMngInput extends ActionBase {
    private static Dialog _dlg;
    private static RelativeLayout _root;
    private static ActionMngInput _owner;

    protected int run() {
        fields();
        MainActivity.runUiThread(new Runnable() {
            public void run() {
                show();
            }
        });
        return 0;
    }

    void show() {
        closeWnd();
        final String info = _cfg.get("info");
        final String field = _cfg.get("field");
        View v = LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.dialog_input, null);
        RelativeLayout root = (RelativeLayout) v.findViewById(R.id.dialog_view);
        final EditText edit = (EditText) v.findViewById(R.id.editText);
        ((TextView) v.findViewById(R.id.title)).setText(Lang.get(info + ".title"));
        ((TextView) v.findViewById(R.id.label)).setText(Lang.get(info + ".label"));
        ((TextView) v.findViewById(R.id.unit)).setText(Lang.get(info + ".unit"));
        Button ok = (Button) v.findViewById(R.id.ok);
        Button cancel = (Button) v.findViewById(R.id.cancel);
        ok.setText(Lang.get(info + ".ok"));
        cancel.setText(Lang.get(info + ".cancel"));
        edit.setText(value(field));

        final Dialog dlg = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        dlg.setCancelable(false);
        dlg.setContentView(root, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String val = edit.getText().toString();
                _owner = null;
                closeWnd();
                if (val.isEmpty()) {
                    answer(-1, null);
                    return;
                }
                _pkg.set(field, val);
                UtilsApp.gsSwap().set(field, val);
                ViewHelper.updateField(_vid, _pkg);
                answer(0, null);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                _owner = null;
                closeWnd();
                answer(-1, null);
            }
        });
        _dlg = dlg;
        _root = root;
        _owner = this;
        dlg.show();
    }

    /**
     * Closes the open input window; false when none is open.
     */
    public static boolean closeWnd() {
        if (_dlg == null)
            return false;
        Dialog dlg = _dlg;
        ActionMngInput owner = _owner;
        _dlg = null;
        _root = null;
        _owner = null;
        boolean shown = dlg.isShowing();
        if (shown)
            dlg.dismiss();
        if (owner != null)
            owner.answer(-1, null);
        return shown;
    }

    /**
     * The root view of the open input window; null while none has been made.
     */
    public static RelativeLayout getRoot() {
        return _root;
    }
}
