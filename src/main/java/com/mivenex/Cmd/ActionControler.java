/*
 * Opens a screen or an external app as described by an action config, then fetches updated form
 * definitions for the target window in the background. execute picks one path. With no package
 * name it starts a controller, first setting a web URL or running role-based expiry checks where
 * they apply. With a package name it opens the installed app, or falls back to the controller.
 * send and hCall form a TCP request/reply pair. The window key computed in send is stored in a
 * field and reused when the reply arrives, so one instance handles one fetch at a time.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.LoadXmlAssets;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class ActionControler extends SendJson implements IAction, IAction.Delegate {
    protected ConfigController _ctrl;
    protected int _slot;
    protected int _slot2;
    protected TreeNode _cfg;
    private String _wndkey = "";

    public String type() {
        return "fldcmp";
    }

    /**
     * cfg and vid are captured by the Runnables below, so the controller starts with the same
     * config on the UI thread.
     */
    public int execute(TreeNode ctx, TreeNode cfg, TreeNode pkg, int slot, int vid) {
        String packet = cfg.get("packet");
        String controller = cfg.get("controller");
        String title = cfg.get("title");
        _cfg = cfg;
        _slot = slot;
        _vid = vid;
        // A non-empty title is treated as a language key, and the translated text is stored as the
        // controller title.
        if (!title.isEmpty()) {
            title = Lang.get(title);
        }
        if (!title.isEmpty()) {
            UtilsApp.gsTrans().set("controller_title", title);
        }
        // dev may be null when no device is selected. Each use below checks for that.
        TreeNode dev = UtilsField.curdev();
        if (packet.isEmpty()) {
            if (controller.equals("FormWebController")) {
                if (!cfg.get("field").isEmpty()) {
                    // The field name app_websit is special. It uses the runtime websit value when
                    // that is non-empty, otherwise the application config URL. Any other field
                    // name is looked up in pkg.
                    if (cfg.get("field").equals("app_websit")) {
                        String temp = UtilsField.runtime().get("websit");
                        String url = !temp.isEmpty() ? temp : UtilsApp.gsAppCfg().get("application.service.websit");
                        UtilsApp.gsSwap().set("web.loadurl", url);
                    } else {
                        UtilsApp.gsSwap().set("web.loadurl", pkg.get(cfg.get("field")));
                    }
                } else if (cfg.get("mode").equals("cyb")) {
                    // a bound 11-digit phone number is required for this page
                    if (UtilsField.lphone().length() != 11) {
                        CmdHelper.callAction("actions.manager.login.bindphone", -1, cfg.get("session_trans"));
                        return 0;
                    }
                    String url;
                    // A latitude of "0" counts as no location, so only the phone number is
                    // appended. For example, uri "x?a=1" becomes "x?a=1&platformCode=<phone>".
                    if (dev != null && !dev.get("lloc.lat").equals("0")) {
                        url = cfg.get("uri") + "&platformCode=" + UtilsField.lphone() + "&latitude="
                                + dev.get("lloc.lat") + "&longitude=" + dev.get("lloc.lng");
                    } else {
                        url = cfg.get("uri") + "&platformCode=" + UtilsField.lphone();
                    }
                    UtilsApp.gsSwap().set("web.loadurl", url);
                } else if (!cfg.get("uri").isEmpty()) {
                    UtilsApp.gsSwap().set("web.loadurl", cfg.get("uri"));
                }
                if (!title.isEmpty()) {
                    UtilsApp.gsSwap().set("web.title", title);
                }
            }else if ((controller.equals("GeoFenceController")||controller.equals("HistoryController")||controller.equals("TrackController") ||
                    controller.equals("TrackReplayController")) && dev != null &&
                    UtilsField.roleid().startsWith("R02")) {
                // Times here are in seconds. A stored value of 0 or less skips its check, so a
                // device is blocked only when expire_date or auth_end is set and already past.
                long exptm, nowtm, endtm;
                exptm = dev.getLong("expire_date");
                nowtm = System.currentTimeMillis() / 1000;
                String alert = Lang.get("lang.auth.alert.expired.message");
                if (exptm > 0 && exptm < nowtm) {
                    // Returns without starting the controller and without answering the slot. The
                    // tips use the empty hnil handler and a 20000 duration.
                    MainActivity._mainAct.showTips(Lang.get("lang.auth.alert.expired.title"), alert, hnil, 20000);
                    return 0;
                }
                endtm = dev.getLong("auth_end");
                if (endtm > 0 && endtm < nowtm) {
                    MainActivity._mainAct.showTips(Lang.get("lang.auth.alert.expired.title"), alert, hnil, 20000);
                    return 0;
                }
            }
            MainActivity.runUiThread(new Runnable() {
                public void run() {
                    ControllerHelper.startControler(cfg, vid, true);
                }
            });
        } else {
            // An installed app is opened with cfg's data. Otherwise the controller is used, unless
            // cfg carries an exception text, which is shown as a toast instead.
            boolean result = Utils.isInstallApp(ConfigActivity.topActivity(), packet);
            if (result) {
                Utils.openApp(ConfigActivity.topActivity(), packet, cfg.get("data"));
            } else {
                if (!controller.isEmpty()) {
                    if (!cfg.get("exception").isEmpty()) {
                        ToastUtil.makeText(cfg.get("exception"), Gravity.CENTER);
                    } else {
                        if (controller.equals("FormWebController")) {
                            UtilsApp.gsSwap().set("web.loadurl", cfg.get("url"));
                        }
                        MainActivity.runUiThread(new Runnable() {
                            public void run() {
                                ControllerHelper.startControler(cfg, vid, true);
                            }
                        });
                    }
                }
            }
        }

        // The slot is answered with 0 before the controller or app has done anything. The form
        // fetch then runs on a new thread with cfg as both keys and package, mode 0 and slot 0.
        CmdHelper.sendMessage(slot, 0, null);
        new Thread(new Runnable() {
            public void run() {
                ActionControler.this.send("", _cfg, _cfg, 0, 0, _vid);
            }
        }).start();
        return 0;
    }

    /**
     * Builds and queues a form-update request only when UtilsVar.checkWndLoad accepts the window
     * key. Otherwise it returns 0 without sending. It always returns 0, and the reply is handled
     * in hCall.
     */
    public int send(String cur, TreeNode keys, TreeNode pkg, int mode, int slot, int vid) {
        CmdRequest req = new CmdRequest();
        int dotIdx;
        TreeNode dev = UtilsField.curdev();
        String widget = keys.get("widget");
        _mode = mode;
        _cfg = keys;
        _slot = slot;
        TreeNode wndKeys = new TreeNode();
        dotIdx = widget.lastIndexOf('.');
        // Keeps only the text after the last dot. For example, "a.b.Form" gives index 3, so the
        // name starts at 4 and is "Form". With no dot, -1 becomes 0 and the whole string is used.
        dotIdx = dotIdx < 0 ? 0 : dotIdx + 1;
        if (dev != null) {
            wndKeys.set("tid", dev.get("tid"));
            wndKeys.set("dtype", dev.get("dtype"));
            wndKeys.set("rtype", dev.get("rtype"));
            Log.e("wnd","ActionController get dtype"+dev.get("dtype"));
        }
        String name = widget.substring(dotIdx);

        // The key joins the short widget name with the device's dtype and rtype. For example,
        // "Form", "A" and "1" give "Form_A1". hCall later saves the loaded state and version under
        // the same key.
        _wndkey = name + "_" + wndKeys.get("dtype") + wndKeys.get("rtype");

        if (UtilsVar.checkWndLoad(_wndkey)) {
            wndKeys.set("widget", name);
            wndKeys.set("path", widget);
            // The locally stored version is sent so the server can compare it.
            wndKeys.set("ver", UtilsVar.getWndLoadVer(_wndkey));
            if (_call != null) {
                // _call is inherited from SendJson and is told the request keys before sending.
                _call.beginExecute(0, wndKeys);
            }
            req._keys = new TreeNode();
            req._cfg = new TreeNode();
            if (keys != null) {
                req._cfg.copy(keys);
            }
            req._keys.copy(wndKeys);
            req._expire = System.currentTimeMillis() + req._timeout;
            req._slot = slot;
            req._mode = mode;

            req._trcd = "108210";
            req._h = hCall;
            req._hb = null;
            req._hbs = null;
            _req = req;
            req._ip = Server.getIp();
            req._domain = Server.getDomain();
            req._domain2 = Server.getDomain2();
            req._domain3 = Server.getDomain3();
            req._port = Server.getPortCmd();
            req._timeout = Server.getTimeout();
            // Expiry is computed again here, after the timeout has been loaded from Server.
            req._expire = System.currentTimeMillis() + req._timeout;

            req._req = CmdBuilder.getTcp(req._trcd, wndKeys);
            // req is also kept in _req. The queued request comes back through hCall, which reads
            // msg.obj as this CmdRequest.
            ConnTcp.putRequest(_req);
        }
        return 0;
    }

    public void beginExecute(int state, TreeNode data) {

    }

    public void endExecute(int state, TreeNode data) {

    }

    public void finishExecute(int slot, TreeNode rsp) {

    }

    public void exceptinExecute(int state, TreeNode data) {

    }

    public void finish(TreeNode ctx, TreeNode rsp) {

    }

    /**
     * An empty main-thread handler, passed where tips need a callback but no follow-up action is
     * wanted.
     */
    public Handler hnil = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * recv is reused across replies and cleared each time. Only msg.arg1 == 0 is processed.
     */
    public Handler hCall = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (recv == null) {
                recv = new TreeNode();
            } else {
                recv.clear();
            }
            try {
                if (msg.arg1 == 0) {
                    CmdRequest req = (CmdRequest) msg.obj;
                    req._trecv = recv;
                    // A reply counts as success when its body parses and sys_head.ret_code is
                    // "000000" or sys_head.status is "S".
                    if (req._rsp.length() > 0 && TreeJson.parse(recv, req._rsp)
                            && (recv.get("sys_head.ret_code").equals("000000") || recv.get("sys_head.status").equals("S"))) {
                        // The window is marked as loaded before the version check, so a reply
                        // without forms.ver still marks it but saves no forms.
                        UtilsVar.saveWndLoad(_wndkey);
                        TreeNode body = recv.node("body");
                        if (body.get("forms.ver").isEmpty()) {
                            return;
                        }
                        // Stores the new forms and their version under the window key, then
                        // reloads the controller's view if _ctrl is set.
                        LoadXmlAssets.saveFile(body.node("forms"));
                        UtilsVar.saveWndLoadVer(_wndkey, body.get("forms.ver"));
                        if(_ctrl!=null){
                            _ctrl.viewDidLoad();
                        }
                    }
                }
            } catch (Exception ex) {
                // Exceptions are printed and otherwise ignored, so the screen keeps its current
                // forms.
                ex.printStackTrace();
            }
        }
    };
    static com.mivenex.Utils.Callback.Alert alertCallback = new com.mivenex.Utils.Callback.Alert() {
        public void execute(int option) {

        }
    };
}
