/*
 * Builds the app's modal dialogs (a one-button alert, two-button confirms and three- or
 * four-button variants) from language nodes looked up by code, and reports each button press by
 * sending an empty message with what 0 to a Handler the caller supplies. The public show methods
 * turn a code or config node into title, message and button texts, then post a matching do-method
 * to the UI thread. That method inflates a layout, applies colors, sizes and backgrounds from
 * application config keys, wires the buttons and hands the Dialog to the top activity's
 * showDialog. Button clicks close the dialog through the top activity's hideDialog before
 * notifying the handler. Every dialog shown is non-cancelable and uses the shared dlbBack key
 * listener, so back presses count toward an app exit instead of closing it.
 */
package com.mivenex.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.jbs.R;

public class UtilsDialog {
    /**
     * Runs handleMessage on the main looper whatever message arrives, storing "1" under "lience"
     * in UtilsVar. showLience passes it as the OK action, so the agreement is marked accepted once
     * OK is pressed, or at once when doshowAlert skips an agreement whose title or message is
     * empty, since that path sends the message immediately.
     */
    static Handler hag = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            UtilsVar.setString("lience", "1");
        }
    };

    /**
     * Shows the user agreement that application.user.license names (a language code, or a node
     * with title and message) until its OK button has been pressed once.
     */
    public static void showLience() {
        // The stored flag is checked before any config is read, so after acceptance later calls
        // resolve and show nothing.
        if (UtilsVar.getString("lience").equals("1"))
            return;
        // Both branches end in showAlert(TreeNode, Handler), so a license node with a non-empty
        // "info" is redirected to that language code before its title and message are read.
        String code = UtilsApp.gsAppCfg().get("application.user.license");
        if (!code.isEmpty())
            showAlert(code, hag);
        else
            showAlert(UtilsApp.gsAppCfg().node("application.user.license"), hag);
    }

    public static AlertDialog _cldialog;

    /**
     * Delegates to whichever activity ConfigActivity reports as top; with none, the call does
     * nothing, and hideWaiting follows the same rule.
     */
    public static void showWaiting() {
        if (ConfigActivity.topActivity() == null)
            return;
        ConfigActivity.topActivity().showWaiting();
    }

    public static void hideWaiting() {
        if (ConfigActivity.topActivity() == null)
            return;
        ConfigActivity.topActivity().hideWaiting();
    }

    /**
     * Uses the response's return code as the dialog title and its return message as the body; if
     * either comes back empty, doshowAlert shows nothing and fires actionfor at once.
     */
    public static void showResponse(TreeNode res, Handler actionfor) {
        showAlert(UtilsField.getRetCode(res), UtilsField.getRetMsg(res), Lang.get("lang.common.keys.ok"), actionfor);
    }

    public static void showAlertConfig(TreeNode fcfgnode, Handler actionfor) {
        // The node's "info" value is read as a language code, so a function config node only
        // points at the dialog text rather than holding it.
        String code = fcfgnode.get("info");
        showAlert(code, actionfor);
    }

    public static void showAlertCode(String code, Handler actionfor) {
        showAlert(code, Lang.getMsg(code), Lang.get("lang.common.keys.ok"), actionfor);
    }

    public static void showAlert(String code, Handler actionfor) {
        TreeNode ccfgnode = Lang.node(code);
        showAlert(ccfgnode, actionfor);
    }

    public static void showAlert(TreeNode ccfgnode, Handler actionfor) {
        // Follows "info" redirects recursively: a node whose "info" is "B" is replaced by
        // Lang.node("B"), and only a node with an empty "info" supplies the title and message. The
        // button text is always the common OK key.
        if (!ccfgnode.get("info").isEmpty()) {
            ccfgnode = Lang.node(ccfgnode.get("info"));
            showAlert(ccfgnode, actionfor);
            return;
        }
        String title = ccfgnode.get("title");
        String message = ccfgnode.get("message");
        String tbtn = Lang.get("lang.common.keys.ok");
        showAlert(title, message, tbtn, actionfor);
    }

    public static void showAlert(final String title, final String message, final String tbtn, final Handler actionfor) {
        // Posted to the main activity's UI thread because doshowAlert inflates views; the final
        // showDialog call is posted once more, this time through the top activity.
        MainActivity._mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doshowAlert(title, message, tbtn, actionfor);
            }
        });
    }

    private static RelativeLayout _root;
    private static TextView _text;

    public static void doshowAlert(String title, String message, String tbtn, final Handler actionfor) {
        UtilsTips.hideTips();

        // An empty title or message shows no dialog; the handler is still signalled right away, so
        // callers carry on exactly as if OK had been pressed.
        if (title.isEmpty() || message.isEmpty()) {
            if (actionfor != null)
                actionfor.sendEmptyMessage(0);
            return;
        }
          // Config text carries line breaks as the two characters backslash and n; they are turned
          // into real newlines here before display.
          if (message.indexOf("\\n") > 0)
              message = message.replace("\\n", "\n");
        // Views are inflated against the current top activity, and the Dialog below is built on
        // the same activity, so this needs a top activity to exist when it runs.
        LayoutInflater factory = LayoutInflater.from(ConfigActivity.topActivity());
        UtilsTips.hideTips();

        final View textEntryView = factory.inflate(R.layout.dialog_alert, null);

        RelativeLayout _root = (RelativeLayout) textEntryView.findViewById(R.id.dialog_view);
        TextView _title = (TextView) textEntryView.findViewById(R.id.title);
        TextView _text = (TextView) textEntryView.findViewById(R.id.msg);
        Button _btn = (Button) textEntryView.findViewById(R.id.ok);

        _title.setText(title);
        _text.setText(message);
        _btn.setText(tbtn);
        RelativeLayout _title_layout = (RelativeLayout) textEntryView.findViewById(R.id.title_layout);


        // First style source: when widget.root.dialog has "style", the title bar gets its
        // configured background, the optional text and title colors apply, and the button takes a
        // state-layer background from widget.root.dialog.button.layer.
        TreeNode cfg = UtilsApp.gsAppCfg.node("widget.root.dialog");
        if (cfg.has("style")) {
            _root.setAlpha(1f);
            IViewCreator.styleBackground(cfg, _title_layout);
            if (cfg.has("style.text.color"))
                _text.setTextColor(DensityUtil.getRgb(cfg.get("style.text.color")));
            if (cfg.has("style.title.color"))
                _title.setTextColor(DensityUtil.getRgb(cfg.get("style.title.color")));

            _btn.setBackground(DensityUtil.getLayerStatus(UtilsApp.gsAppCfg().node("widget.root.dialog.button.layer")));

        }

        // A second, independent style switch applied after the first, so its title and message
        // colors replace any set from style.title.color or style.text.color. Config sizes pass
        // through dip2px and are then set with COMPLEX_UNIT_PX, so the converted value is used as
        // raw pixels and not scaled again.
        if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {
            _title.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
            _title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dip2px(_title.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));

            _text.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
            _text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dip2px(_text.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));


            // Gives the root full opacity and the configured layer background, then clears the
            // inflated backgrounds of the title bar and separator line so only the layer shows.
            _root.setAlpha(1f);
            _root.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));

            ((RelativeLayout) textEntryView.findViewById(R.id.title_layout)).setBackgroundResource(0);
            View view5 = textEntryView.findViewById(R.id.LinearLayoutx_line);
            view5.setBackgroundResource(0);
        }

        final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);

        _btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes through the top activity's hideDialog rather than dismissing dlgAlert
                // itself, then signals the caller; with a null handler the press only closes the
                // dialog.
                ConfigActivity.topActivity().hideDialog();
                if (actionfor != null) {
                    actionfor.sendEmptyMessage(0);
                }
            }
        });

        // Non-cancelable, so neither back nor an outside touch closes it; the way out is the
        // button, or the double back press handled by dlbBack.
        dlgAlert.setCancelable(false);
        dlgAlert.setContentView(_root, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        dlgAlert.setOnKeyListener(dlbBack);
        // Any exception from showDialog is swallowed, so if the dialog cannot be shown its handler
        // is never signalled.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ConfigActivity.topActivity().showDialog(dlgAlert);
                } catch (Exception ex) {
                }
            }
        });

    }

    public static void showConfirmConfig(TreeNode config, Handler actionfor1, Handler actionfor2) {
        // The "info" value names the language node holding title, message, button1 and button2.
        String code = config.get("info");
        showConfirm(code, actionfor1, actionfor2);
    }

    public static void showConfirm(String code, Handler actionfor1, Handler actionfor2) {
        TreeNode config = Lang.node(code);
        showConfirm(config, actionfor1, actionfor2);
    }

    /**
     * The language node itself is forwarded as cfg, so doshowConfirm reads its "txncode" to decide
     * whether to add the option slider.
     */
    public static void showConfirm(TreeNode ccfgnode, Handler actionfor1, Handler actionfor2) {
        String title = ccfgnode.get("title");
        String message = ccfgnode.get("message");
        String button1 = ccfgnode.get("button1");
        String button2 = ccfgnode.get("button2");
        showConfirm(ccfgnode, title, message, button1, button2, actionfor1, actionfor2);
    }

    /**
     * Adds a labelled option slider into the R.id.info container of a confirm layout, driven by a
     * select node with "count", "field", "def" and "val1".."valN"; the chosen value is kept in the
     * swap store under "field". Nothing is added when the container is absent or count is 0.
     */
    public static void setOption(View view, TreeNode oprndes) {
        int cnt = oprndes.getInt("count");
        String field = oprndes.get("field");
        RelativeLayout letoptions = (RelativeLayout) view.findViewById(R.id.info);
        UtilsApp.gsAppCfg();

        if (letoptions != null && cnt != 0) {
            // Horizontal space is the screen width less 36dp on each side, split evenly among the
            // labels: with 900 px available and count 3, inc is 300, so labels sit at left 0, 300
            // and 600, each 300 wide.
            float mtspace = MainActivity._width - 2 * DensityUtil.dip2px(MainActivity.topActivity(), 36);
            float inc = mtspace / cnt;
            int width = letoptions.getLayoutParams().width;
            SeekBar mSeekBar = null;
            mSeekBar = (SeekBar) ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.widget_slider, null);
            // Progress runs 0..count-1, one step per label; it starts at the middle (count 5 gives
            // 2) and is moved in the loop below when a label matches the current value.
            mSeekBar.setMax(cnt - 1);
            mSeekBar.setProgress(cnt / 2);

            // The current value comes from the current device's field, falling back to "def" when
            // there is no device or its value is empty.
            String val = "";
            TreeNode curdev = UtilsField.curdev();
            if (curdev != null)
                val = curdev.get(field);
            if (val.isEmpty())
                val = oprndes.get("def");
            for (int i = 0; i < cnt; i++) {
                TextView area = new TextView(ConfigActivity.topActivity());
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                params1.leftMargin =(int) ((i) * inc);
                params1.topMargin = (DensityUtil.dip2px(MainActivity.topActivity(), 5));
                params1.width = (int) inc;
                params1.height = (DensityUtil.dip2px(MainActivity.topActivity(), 25));

                // Label keys are one-based while the slider index is zero-based, so index i shows
                // val(i+1) followed by the localized minute unit.
                String key = "val" + (i + 1);
                area.setText(oprndes.get(key) + Lang.get("lang.common.unit.minute"));
                area.setGravity(Gravity.CENTER_HORIZONTAL);
                letoptions.addView(area, params1);

                // If several labels match, the last one wins; if none match, the slider stays at
                // the middle while the swap store still receives the unmatched value.
                if (oprndes.get(key).equals(val))
                    mSeekBar.setProgress(i);
            }
            // Seeds the swap store with the starting value, so a reader gets a value even when the
            // user never moves the slider.
            UtilsApp.gsSwap().set(field, val);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Labels span 5dp to 30dp from the top, so a 30dp top margin places the slider
            // directly below them; it is inset 10dp and is 20dp narrower than the label row.
            params.leftMargin =
                    (DensityUtil.dip2px(MainActivity.topActivity(), 10));
            params.topMargin = (DensityUtil.dip2px(MainActivity.topActivity(), 30));
            params.width = (int) mtspace - 2 * DensityUtil.dip2px(MainActivity.topActivity(), 10);
            params.height = (DensityUtil.dip2px(MainActivity.topActivity(), 30));
            letoptions.addView(mSeekBar, params);

            // Attached only after the initial setProgress calls, so those do not overwrite the
            // seeded value. From here every progress change, by touch or by code, stores
            // val(progress+1); progress 0 stores val1.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    String key = "val" + (arg1 + 1);
                    UtilsApp.gsSwap().set(field, oprndes.get(key));
                }
            });
        }
    }

    public static void showConfirm(final TreeNode cfg, final String title, final String message, final String button1, final String button2, final Handler actionfor1, final Handler actionfor2) {
        // Posted through MainActivity.runUiThread; cfg is carried along so doshowConfirm can
        // decide on the option slider.
        MainActivity.runUiThread(new Runnable() {
            @Override
            public void run() {
                doshowConfirm(cfg, title, message, button1, button2, actionfor1, actionfor2);
            }
        });
    }

    public static void doshowConfirm(TreeNode cfg, String title, String message, String button1, String button2, Handler actionfor1, Handler actionfor2) {
        LayoutInflater factory = LayoutInflater.from(ConfigActivity.topActivity());
        final View textEntryView = factory.inflate(R.layout.dialog_confirm, null);

        RelativeLayout _root = (RelativeLayout) textEntryView.findViewById(R.id.dialog_view);
        RelativeLayout _title_layout = (RelativeLayout) textEntryView.findViewById(R.id.title_layout);


        // Texts and handlers are exchanged together, so with the swap on the ok button shows
        // button2 and fires actionfor2 while cancel shows button1 and fires actionfor1; each label
        // keeps its own action.
        if (UtilsField.buttonSwap()) {
            String tmp = button2;
            button2 = button1;
            button1 = tmp;

            Handler myHandler = actionfor2;
            actionfor2 = actionfor1;
            actionfor1 = myHandler;
        }

        final Dialog dlgConfirm = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        UtilsTips.hideTips();

        // The slider appears only when application.select.<txncode>.option is "1"; for a txncode
        // of t1 the keys read are application.select.t1.option and the node application.select.t1.
        if (cfg != null && UtilsApp.gsAppCfg().get("application.select." + cfg.get("txncode") + ".option").equals("1"))
            setOption(textEntryView, UtilsApp.gsAppCfg().node("application.select." + cfg.get("txncode")));

        TextView _title = (TextView) textEntryView.findViewById(R.id.title);
        TextView _text = (TextView) textEntryView.findViewById(R.id.msg);
        Button _ok = (Button) textEntryView.findViewById(R.id.ok);
        Button _cancel = (Button) textEntryView.findViewById(R.id.cancel);

        _title.setText(title);
        _text.setText(message);
        if (message.indexOf("\\n") > 0)
            _text.setText(message.replace("\\n", "\n"));
        _ok.setText(button1);
        TreeNode cfg1 = UtilsApp.gsAppCfg.node("widget.root.dialog");
        // Only widget.root.dialog styles apply here; the application.system.dialog switch used by
        // doshowAlert is not consulted. The title bar's inflated background is cleared and
        // styleBackground then applies the configured one, while ok and cancel take their own
        // styles from button.ok and button.cancel.
        if (cfg1.has("style")) {
            _root.setAlpha(1f);
            IViewCreator.styleBackground(cfg1, _title_layout);
            if (cfg1.has("style.text.color"))
                _text.setTextColor(DensityUtil.getRgb(cfg1.get("style.text.color")));
            if (cfg1.has("style.text.size"))
                _text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dip2px(_title.getContext(), cfg1.getInt("style.text.size")));
            if (cfg1.has("style.title.color"))
                _title.setTextColor(DensityUtil.getRgb(cfg1.get("style.title.color")));
            if (cfg1.has("style.title.size"))
                _title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dip2px(_title.getContext(), cfg1.getInt("style.title.size")));
            ((RelativeLayout) textEntryView.findViewById(R.id.title_layout)).setBackgroundResource(0);
            IViewCreator.styleBackground(cfg1, _title_layout);
            IViewCreator.styleButton2(cfg1.node("button.ok"), _ok);
            IViewCreator.styleButton2(cfg1.node("button.cancel"), _cancel);
        }

        // Copied into finals because the swap above reassigns actionfor1 and actionfor2, and the
        // anonymous listeners can only capture effectively final locals.
        final Handler action1 = actionfor1;
        _ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConfigActivity.topActivity().hideDialog();
                if (action1 != null)
                    action1.sendEmptyMessage(0);
            }
        });

        _cancel.setText(button2);
        final Handler action2 = actionfor2;
        _cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConfigActivity.topActivity().hideDialog();
                if (action2 != null)
                    action2.sendEmptyMessage(0);
            }
        });
        // Same closing rules as doshowAlert: not cancelable, back presses go to dlbBack, and a
        // failed showDialog is swallowed without signalling anyone.
        dlgConfirm.setCancelable(false);
        dlgConfirm.setContentView(_root, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        dlgConfirm.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ConfigActivity.topActivity().showDialog(dlgConfirm);
                } catch (Exception ex) {
                }
            }
        });


    }

    public static void showConfirmAlertConfig(TreeNode cfg, Handler actionfor1, Handler actionfor2, Handler actionfor3, Handler actionfor4) {
        // The "info" value names the language node holding title, message and up to four button
        // texts.
        String code = cfg.get("info");
        showConfirmAlert(code, actionfor1, actionfor2, actionfor3, actionfor4);
    }

    public static void showConfirmAlert(String code, Handler actionfor1, Handler actionfor2, Handler actionfor3, Handler actionfor4) {
        TreeNode ccfgnode = Lang.node(code);
        // The language node doubles as cfg, so its "txncode" controls the option slider in
        // doshowConfirmAlert.
        showConfirmAlert(ccfgnode, actionfor1, actionfor2, actionfor3, actionfor4);
    }

    public static void showConfirmAlert(TreeNode cfg, Handler actionfor1, Handler actionfor2, Handler actionfor3, Handler actionfor4) {
        String title = cfg.get("title");
        String message = cfg.get("message");
        String button1 = cfg.get("button1");
        String button2 = cfg.get("button2");
        String button3 = cfg.get("button3");
        String button4 = cfg.get("button4");
        showConfirmAlert(cfg, title, message, button1, button2, button3, button4, actionfor1, actionfor2, actionfor3, actionfor4);
    }

    public static void showConfirmAlert(final TreeNode cfg, final String title, final String message, final String button1, final String button2, final String button3, final String button4, final Handler actionfor1, final Handler actionfor2, final Handler actionfor3, final Handler actionfor4) {
        MainActivity.runUiThread(new Runnable() {
            @Override
            public void run() {
                doshowConfirmAlert(cfg, title, message, button1, button2, button3, button4, actionfor1, actionfor2, actionfor3, actionfor4);
            }
        });
    }

    public static void doshowConfirmAlert(TreeNode cfg, final String title, final String message, String button1, String _button2, String _button3, String _button4, Handler actionfor1, Handler actionfor2, Handler actionfor3, Handler actionfor4) {
        LayoutInflater factory = LayoutInflater.from(ConfigActivity.topActivity());
        UtilsTips.hideTips();
        View textEntryView;
        // The last non-empty button text picks the layout: button4 selects dialog_confirm3,
        // otherwise button3 selects dialog_confirm2, otherwise dialog_confirm; the cancel button
        // later takes that last text.
        if (!_button4.isEmpty())
            textEntryView = factory.inflate(R.layout.dialog_confirm3, null);
        else if (!_button3.isEmpty())
            textEntryView = factory.inflate(R.layout.dialog_confirm2, null);
        else
            textEntryView = factory.inflate(R.layout.dialog_confirm, null);

        Button _ok = null;
        Button _btn2 = null;
        Button _btn3 = null;
        Button _cancel = null;

        String okText = button1;
        String secondText = _button2;
        Handler okAction = actionfor1;
        Handler secondAction = actionfor2;

        // the swap only applies to dialogs with two buttons
        if (UtilsField.buttonSwap() && _button3.isEmpty() && !_button2.isEmpty()) {
            // In the two-button case cancel shows secondText and fires secondAction, so with the
            // swap on, a "Yes"/"No" pair shows "No" on ok firing actionfor2 and "Yes" on cancel
            // firing actionfor1.
            okText = _button2;
            secondText = button1;
            okAction = actionfor2;
            secondAction = actionfor1;
        }

        if (cfg != null && UtilsApp.gsAppCfg().get("application.select." + cfg.get("txncode") + ".option").equals("1"))
            setOption(textEntryView, UtilsApp.gsAppCfg().node("application.select." + cfg.get("txncode")));

        RelativeLayout _root = (RelativeLayout) textEntryView.findViewById(R.id.dialog_view);
        RelativeLayout _title_layout = (RelativeLayout) textEntryView.findViewById(R.id.title_layout);
        final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);

        TextView _title = (TextView) textEntryView.findViewById(R.id.title);
        TextView _text = (TextView) textEntryView.findViewById(R.id.msg);
        // Multi-button layouts name the first button btn1 and the two-button layout names it ok,
        // so the lookup falls back to ok when btn1 is not found.
        if ((_ok = (Button) textEntryView.findViewById(R.id.btn1)) == null)
            _ok = (Button) textEntryView.findViewById(R.id.ok);
        _btn2 = (Button) textEntryView.findViewById(R.id.btn2);
        _btn3 = (Button) textEntryView.findViewById(R.id.btn3);
        _cancel = (Button) textEntryView.findViewById(R.id.cancel);

        // The title starts red from resources; style.title.color below replaces it when the dialog
        // style is configured.
        _title.setTextColor(ConfigActivity.topActivity().getResources().getColor(R.color.red));
        _title.setText(title);
        if (message.indexOf("\\n") > 0)
            _text.setText(message.replace("\\n", "\n"));
        else
            _text.setText(message);
        // Every visible button first gets a state-layer background from button.layer; in the
        // four-button case cancel is then given the cancel.layer background, which replaces the
        // state layer just set.
        TreeNode cfg1 = UtilsApp.gsAppCfg().node("widget.root.dialog.button.layer");
        if (!_button4.isEmpty()) {
            _cancel.setText(_button4);
            _ok.setBackground(DensityUtil.getLayerStatus(cfg1));
            _btn2.setBackground(DensityUtil.getLayerStatus(cfg1));
            _btn3.setBackground(DensityUtil.getLayerStatus(cfg1));
            _cancel.setBackground(DensityUtil.getLayerStatus(cfg1));
            _cancel.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.layer")));

        } else if (!_button3.isEmpty()) {
            _cancel.setText(_button3);
            _ok.setBackground(DensityUtil.getLayerStatus(cfg1));
            _btn2.setBackground(DensityUtil.getLayerStatus(cfg1));
            _cancel.setBackground(DensityUtil.getLayerStatus(cfg1));
        } else {
            _cancel.setText(secondText);
            _ok.setBackground(DensityUtil.getLayerStatus(cfg1));
            _cancel.setBackground(DensityUtil.getLayerStatus(cfg1));
        }

        cfg1 = UtilsApp.gsAppCfg.node("widget.root.dialog");
        if (cfg1.has("style")) {
            View view5 = textEntryView.findViewById(R.id.LinearLayoutx_line);

            View view6 = textEntryView.findViewById(R.id.LinearLayoutx_line2);
            // When "separator" is non-empty, both separator lines take that color.
            if (!cfg1.get("separator").isEmpty()) {
                view5.setBackgroundColor(DensityUtil.getRgb(cfg1.get("separator")));
                view6.setBackgroundColor(DensityUtil.getRgb(cfg1.get("separator")));
            }
            _root.setAlpha(1f);
            _title_layout.setBackgroundResource(0);
            IViewCreator.styleBackground(cfg1, _title_layout);
            if (cfg1.has("style.text.color"))
                _text.setTextColor(DensityUtil.getRgb(cfg1.get("style.text.color")));
            if (cfg1.has("style.text.size"))
                _text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dip2px(_title.getContext(), cfg1.getInt("style.text.size")));
            if (cfg1.has("style.title.color"))
                _title.setTextColor(DensityUtil.getRgb(cfg1.get("style.title.color")));
            if (cfg1.has("style.title.size"))
                _title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dip2px(_title.getContext(), cfg1.getInt("style.title.size")));


            // Only ok and cancel are restyled from the button nodes; btn2 and btn3 keep the
            // button.layer background set above.
            IViewCreator.styleButton2(cfg1.node("button.ok"), _ok);
            IViewCreator.styleButton2(cfg1.node("button.cancel"), _cancel);
        }


        // Final copies for the listeners; action1 and action2 hold the possibly swapped handlers,
        // while action3 and action4 are never swapped.
        final Handler action1 = okAction;
        if (_ok != null) {
            _ok.setText(okText);
            _ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ConfigActivity.topActivity().hideDialog();
                    if (action1 != null)
                        action1.sendEmptyMessage(0);
                }
            });
        }
        final Handler action2 = secondAction;
        if (_btn2 != null) {
            _btn2.setText(secondText);
            _btn2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ConfigActivity.topActivity().hideDialog();
                    if (action2 != null)
                        action2.sendEmptyMessage(0);
                }
            });
        }
        final Handler action3 = actionfor3;
        if (_btn3 != null) {
            _btn3.setText(_button3);
            _btn3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ConfigActivity.topActivity().hideDialog();
                    if (action3 != null)
                        action3.sendEmptyMessage(0);
                }
            });
        }
        final Handler action4 = actionfor4;
        final Button btn2 = _btn2;
        final Button btn3 = _btn3;
        // Cancel fires the handler of the last visible position: action4 when btn3 exists, else
        // action3 when btn2 exists, else action2, which after a swap is actionfor1.
        _cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConfigActivity.topActivity().hideDialog();
                if (btn3 != null)
                    action4.sendEmptyMessage(0);
                else if (btn2 != null) {
                    action3.sendEmptyMessage(0);
                } else
                    action2.sendEmptyMessage(0);
            }
        });
        dlgAlert.setCancelable(false);
        dlgAlert.setContentView(_root, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        dlgAlert.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ConfigActivity.topActivity().showDialog(dlgAlert);
                } catch (Exception ex) {
                }
            }
        });
    }

    public static void showConfirm2Config(TreeNode cfg, Handler actionfor1, Handler actionfor2, Handler actionfor3, Handler actionfor4) {
        // The "info" value is the language code holding title, message and up to four button
        // texts.
        String code = cfg.get("info");
        showConfirm2(cfg, code, actionfor1, actionfor2, actionfor3, actionfor4);
    }

    public static void showConfirm2(TreeNode cfg, String code, Handler actionfor1, Handler actionfor2, Handler actionfor3, Handler actionfor4) {
        TreeNode ccfgnode = Lang.node(code);
        showConfirm2(cfg, ccfgnode, actionfor1, actionfor2, actionfor3, actionfor4);
    }

    public static void showConfirm2(TreeNode cfg, TreeNode ccfgnode, Handler actionfor1, Handler actionfor2, Handler actionfor3, Handler actionfor4) {
        String title = ccfgnode.get("title");
        String message = ccfgnode.get("message");
        String button1 = ccfgnode.get("button1");
        String button2 = ccfgnode.get("button2");
        String button3 = ccfgnode.get("button3");
        String button4 = ccfgnode.get("button4");

        showConfirm2(cfg, title, message, button1, button2, button3, button4, actionfor1, actionfor2, actionfor3, actionfor4);
    }

    public static void showConfirm2(final TreeNode cfg, final String title, final String message, final String button1, final String button2, final String button3, final String button4, final Handler actionfor1, final Handler actionfor2, final Handler actionfor3, final Handler actionfor4) {
        // Posted to the main activity's UI thread because doshowConfirm2 inflates views.
        MainActivity._mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doshowConfirm2(cfg, title, message, button1, button2, button3, button4, actionfor1, actionfor2, actionfor3, actionfor4);
            }
        });
    }

    public static void doshowConfirm2(TreeNode noitfuncnode, String title, String message, String button1, String button2, final String button3, final String button4, Handler actionfor1, Handler actionfor2, final Handler actionfor3, final Handler actionfor4) {
        LayoutInflater factory = LayoutInflater.from(ConfigActivity.topActivity());
        UtilsTips.hideTips();
        View textEntryView;
        // Picks the layout the same way as doshowConfirmAlert, but looks buttons up per layout
        // below, so btn2 and btn3 are only wired where that layout is meant to have them; no
        // widget.root.dialog styling or option slider is applied in this method.
        if (!button4.isEmpty())
            textEntryView = factory.inflate(R.layout.dialog_confirm3, null);
        else if (!button3.isEmpty())
            textEntryView = factory.inflate(R.layout.dialog_confirm2, null);
        else
            textEntryView = factory.inflate(R.layout.dialog_confirm, null);
        Button _ok = null;
        Button _btn2 = null;
        Button _btn3 = null;
        Button _cancel = null;
        String okText = button1;
        String secondText = button2;

        Handler okAction = actionfor1;
        Handler secondAction = actionfor2;

        // the swap only applies to dialogs with two buttons
        if (UtilsField.buttonSwap() && !button2.isEmpty() && button3.isEmpty()) {
            okText = button2;
            secondText = button1;

            okAction = actionfor2;
            secondAction = actionfor1;
        }

        RelativeLayout _root = (RelativeLayout) textEntryView.findViewById(R.id.dialog_view);
        final Dialog dlgConfirm = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        TextView _title = (TextView) textEntryView.findViewById(R.id.title);
        TextView _text = (TextView) textEntryView.findViewById(R.id.msg);
        _cancel = (Button) textEntryView.findViewById(R.id.cancel);

        _title.setText(title);
        if (message.indexOf("\\n") > 0)
            _text.setText(message.replace("\\n", "\n"));
        else
            _text.setText(message);
        // In the two-button branch the first button is R.id.ok and _btn2 stays null, so secondText
        // and secondAction reach the user only through cancel.
        if (!button4.isEmpty()) {
            _ok = (Button) textEntryView.findViewById(R.id.btn1);
            _btn2 = (Button) textEntryView.findViewById(R.id.btn2);
            _btn3 = (Button) textEntryView.findViewById(R.id.btn3);
            _cancel.setText(button4);
        } else if (!button3.isEmpty()) {
            _ok = (Button) textEntryView.findViewById(R.id.btn1);
            _btn2 = (Button) textEntryView.findViewById(R.id.btn2);
            _cancel.setText(button3);
            _btn3 = null;
        } else {
            _ok = (Button) textEntryView.findViewById(R.id.ok);
            _cancel.setText(secondText);
            _btn3 = null;
        }

        if (_ok != null) {
            _ok.setText(okText);
            final Handler action1c = okAction;

            _ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ConfigActivity.topActivity().hideDialog();
                    if (action1c != null)
                        action1c.sendEmptyMessage(0);
                }
            });
        }

        final Handler action2c = secondAction;
        if (_btn2 != null) {
            _btn2.setText(secondText);
            _btn2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ConfigActivity.topActivity().hideDialog();
                    if (action2c != null)
                        action2c.sendEmptyMessage(0);
                }
            });
        }

        if (_btn3 != null) {
            _btn3.setText(button3);
            _btn3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ConfigActivity.topActivity().hideDialog();
                    if (actionfor3 != null)
                        actionfor3.sendEmptyMessage(0);
                }
            });
        }


        final String secondTextc = secondText;

        // Tries the last button's handler first and falls back: with button4 set but actionfor4
        // null it fires actionfor3, and if that is unusable too it fires action2c when secondText
        // is non-empty. In the two-button case this is just secondAction, swapped if buttonSwap
        // applied.
        _cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConfigActivity.topActivity().hideDialog();
                if (!button4.isEmpty()) {
                    if (actionfor4 != null) {
                        actionfor4.sendEmptyMessage(0);
                        return;
                    }
                }
                if (!button3.isEmpty()) {
                    if (actionfor3 != null) {
                        actionfor3.sendEmptyMessage(0);
                        return;
                    }
                }
                if (!secondTextc.isEmpty()) {
                    if (action2c != null)
                        action2c.sendEmptyMessage(0);
                }
            }
        });

        dlgConfirm.setCancelable(false);
        dlgConfirm.setContentView(_root, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        dlgConfirm.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ConfigActivity.topActivity().showDialog(dlgConfirm);
                } catch (Exception ex) {
                }
            }
        });


    }

    public static void showConfirm2AlertConfig(TreeNode cfg, Handler actionfor1, Handler actionfor2, Handler actionfor3) {
        String code = cfg.get("info");
        showConfirm2Alert(code, actionfor1, actionfor2, actionfor3);
    }

    public static void showConfirm2Alert(String code, Handler actionfor1, Handler actionfor2, Handler actionfor3) {
        TreeNode ccfgnode = Lang.node(code);
        showConfirm2Alert(ccfgnode, actionfor1, actionfor2, actionfor3);
    }

    public static void showConfirm2Alert(TreeNode cfg, Handler actionfor1, Handler actionfor2, Handler actionfor3) {
        // Always three buttons: button1 on btn1, button2 on btn2 and button3 on cancel, fired with
        // actionfor1, actionfor2 and actionfor3 in that order, with no swap.
        String title = cfg.get("title");
        String message = cfg.get("message");
        String button1 = cfg.get("button1");
        String button2 = cfg.get("button2");
        String button3 = cfg.get("button3");
        showConfirm2Alert(title, message, button1, button2, button3, actionfor1, actionfor2, actionfor3);
    }

    public static void showConfirm2Alert(final String title, final String message, final String button1, final String button2, final String button3, final Handler actionfor1, final Handler actionfor2, final Handler actionfor3) {
        MainActivity._mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doshowConfirm2Alert(title, message, button1, button2, button3, actionfor1, actionfor2, actionfor3);
            }
        });
    }

    public static void doshowConfirm2Alert(final String title, final String message, String button1, String button2, String button3, Handler actionfor1, Handler actionfor2, Handler actionfor3) {
        LayoutInflater factory = LayoutInflater.from(ConfigActivity.topActivity());
        final View textEntryView = factory.inflate(R.layout.dialog_confirm2, null);
        RelativeLayout _root = (RelativeLayout) textEntryView.findViewById(R.id.dialog_view);
        final Dialog dlgConfirm = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);

        UtilsTips.hideTips();
        TextView _title = (TextView) textEntryView.findViewById(R.id.title);
        TextView _text = (TextView) textEntryView.findViewById(R.id.msg);
        Button _ok = (Button) textEntryView.findViewById(R.id.btn1);
        Button _btn2 = (Button) textEntryView.findViewById(R.id.btn2);
        Button _cancel = (Button) textEntryView.findViewById(R.id.cancel);

        _title.setText(title);
        if (message.indexOf("\\n") > 0)
            _text.setText(message.replace("\\n", "\n"));
        else
            _text.setText(message);
        _ok.setText(button1);
        // The title starts red; the styled branch below replaces the color when
        // application.system.dialog is "style".
        _title.setTextColor(ConfigActivity.topActivity().getResources().getColor(R.color.red));

        // Only the application.system.dialog switch styles this dialog; widget.root.dialog.style
        // is not read. Both non-cancel buttons share the ok image and cancel uses the cancel
        // image, each loaded through ImageLoader.
        if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {
            _title.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
            _title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dip2px(_title.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));

            _text.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
            _text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dip2px(_text.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));


            _root.setAlpha(1f);
            _root.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));

            ((RelativeLayout) textEntryView.findViewById(R.id.title_layout)).setBackgroundResource(0);
            if (_btn2 != null)
                _btn2.setBackground(ImageLoader.getDrawable(_root.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            _ok.setBackground(ImageLoader.getDrawable(_root.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            _cancel.setBackground(ImageLoader.getDrawable(_root.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.image")));

        }

        final Handler action1 = actionfor1;
        _ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConfigActivity.topActivity().hideDialog();
                if (action1 != null)
                    action1.sendEmptyMessage(0);
            }
        });

        _btn2.setText(button2);
        final Handler action2 = actionfor2;
        _btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConfigActivity.topActivity().hideDialog();
                if (action2 != null)
                    action2.sendEmptyMessage(0);
            }
        });


        _cancel.setText(button3);
        final Handler action3 = actionfor3;
        _cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConfigActivity.topActivity().hideDialog();
                if (action3 != null)
                    action3.sendEmptyMessage(0);
            }
        });

        // Same closing rules as the other dialogs: not cancelable, back presses go to dlbBack, and
        // a failed showDialog is swallowed.
        dlgConfirm.setCancelable(false);
        dlgConfirm.setContentView(_root, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        dlgConfirm.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ConfigActivity.topActivity().showDialog(dlgConfirm);
                } catch (Exception ex) {
                }
            }
        });

    }

    private static Dialog dlgAlert;
    private static Dialog dlgConfirm;
    /**
     * Time in ms of the last key-up that did not exit; it starts at 0, so the first press is
     * always far outside the window and only shows the exit hint.
     */
    private static long currentTime;

    // a second key press shortly after the first one exits the app
    static DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // One timestamp is shared by all dialogs and every key. keyCode is not read, and only
            // the key-up event counts as a press.
            if (event.getAction() != KeyEvent.ACTION_UP)
                return true;
            long temptime = System.currentTimeMillis();
            Log.i("lzhOnKeyListener", "" + temptime);
            // Worked case: a key-up at 10,000 ms shows the hint and stores 10,000; one at 10,900
            // differs by 900, inside the window, and exits. One at 10,100 (difference 100, too
            // close) or at 12,500 (difference 2,500, too late) only shows the hint again.
            if ((temptime - currentTime < 2000) && (temptime - currentTime > 150)) {
                System.exit(0);
                return false;
            }
            // The hint is shown and the timestamp moved forward, so a press outside the window
            // starts a new pair rather than exiting.
            ToastUtil.makeText(ConfigActivity.topActivity(), Lang.get("lang.sys.tooltip.exit"), 0, -1);
            currentTime = temptime;
            return true;
        }
    };

}
