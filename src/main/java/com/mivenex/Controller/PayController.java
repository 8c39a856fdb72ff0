/*
 * Payment screen that picks its layout from app config and then polls for the result of a payment
 * session. viewDidLoad loads the pay_card or pay_contact widget when exactly one payinfo entry is
 * configured, builds the views, and wraps the layout in a ScrollView when it is taller than its
 * container. showLoading is called on appear and from devQruery; while a pay session id is set, it
 * sends the pay_check action with this controller as the delegate. finishExecute handles the
 * result: pay_flg "S" clears the session and shows a success alert whose handler pops the
 * controller. _finish makes sure the success or timeout alert is shown no more than once.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

//支付
public class PayController extends ConfigController implements IAction.Delegate {
    protected ScrollView _scroll;
    protected boolean _setbg = false;
    /**
     * Set only when param1 is "contact"; its fields are pushed into the view in viewDidLoad.
     */
    protected TreeNode _contact = null;
    public long queryTime = 0;
    /**
     * Time of the first check in showLoading; 30 s after it, polling ends with a confirm alert.
     */
    public long checkTime = 0;
    public boolean updated = false;
    /**
     * Stays 0 until success or timeout; once it is 1, showLoading and finishExecute take no
     * further action.
     */
    int _finish = 0;

    public PayController(Context context) {
        super(context);

        //传递context
        _context = context;
    }
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onResize() {
        onResizeView(0);        //重新布局
        setBackground("tab");
        ViewHelper.onResize(_vid);
    }

    //视图检查
    protected void checkView() {
        // A nonzero result from loadView ends the check with nothing else built.
        if (loadView(0) != 0) return; /*加载view*/
        // Content taller than the container is moved into a ScrollView. The extra height is half
        // the width: content 2000 at width 1080 gives 2000 + 540 = 2540.
        if (_lrect.height() > playout.height)
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = playout.width;
            params.height = _lrect.height() + params.width/2;

            _scroll = new ScrollView(getContext());
            _scroll.setLayoutParams(playout);
            // _layout must leave its current parent first, because Android allows a view only one
            // parent.
            removeView(_layout);            //将_layout从playout中取出，并addView _layout到ScrollView
            _scroll.addView(_layout, params);
            _scroll.fullScroll(View.FOCUS_UP);
            addView(_scroll);               //将_scroll(底下单有个_layout) addView到父容器中
        }
    }
    @Override
    public void viewDidLoad() {
        //显示左边标题栏
        _vcfg.set("titlebar.left.visibile", "1");
        TreeNode payinf = UtilsApp.gsAppCfg().node("payinfo");
        // Only a single "[0000]" entry selects a layout; with zero or several entries, the current
        // config is kept.
        if (payinf.size()==1) {  //only support 1 payinfo
            if (payinf.node("[0000]").get("param1").equals("rcharge")) //进入充值界面
            {
                //加载界面布局
                setConfig("widget.form.pay_card");
            } else if (payinf.node("[0000]").get("param1").equals("contact")) //进入绑定联系人界面
            {
                _contact = payinf.node("[0000]");
                //加载界面布局
                setConfig("widget.form.pay_contact");
            }
        }

        findView();
        checkView();
        initFormTitleView();
        setBackground("form");
        setTouchBack(_layout,true);
        _layout.setClickable(true);
        _drole = UtilsField.roleid();

        if (_contact != null)
            ViewHelper.updateField(_vid, _contact);

        if (UtilsApp.gsAppCfg().node("paytips").size() > 0)
            ViewHelper.updateField(_vid, UtilsApp.gsAppCfg().node("paytips"));
    }
    protected void release() {
        if (_vid == -1) return;

        _layout.removeAllViews();

        ViewHelper.release(_vid);
        _vid = -1;
    }
    @Override
    public void viewDidAppear() {
        UtilsField.regUpdate(this);

        if (_vcfg != null) {
            // The data refresh runs at most once per 3000 ms.
            if (System.currentTimeMillis()-queryTime > 3000){
                queryTime = System.currentTimeMillis();
                refreshData(0, null);
                ViewHelper.viewDidAppear(_vid);
            }
        }
        setDevQuery(1);
        super.viewDidAppear();
        ViewHelper.viewDidAppear(_vid);

        showLoading();
    }

    @Override
    public void viewDidDisappear() {
        UtilsField.unregUpdate(this);
        super.viewDidDisappear();
        ViewHelper.viewDidDisappear(_vid);
        // Changed values are saved on leave only when appSave is "1".
        if (_vcfg != null && UtilsVar.appSave().equals("1")){ //save altered value
            SendAction.saveAppCfg();

        }
    }

    @Override
    public synchronized void devQruery() {
        if (UtilsField.uid().isEmpty()) return;
        showLoading();
    }

    public void showLoading()
    {
        long cur = System.currentTimeMillis();
        if (!UtilsVar.paySsn().isEmpty() && _finish==0){
            long paytime = UtilsVar.payTime();
            // checkTime is set on the first call and is not reset here, so the 30 s window runs
            // from that first check.
            if (checkTime == 0)
                checkTime = cur;
            if (cur - paytime < 120 && paytime > 0){
                long ts = cur - checkTime;
                // Example: checkTime 1000 and cur 31001 give ts 30001, which is over 30000, so
                // polling ends with the confirm alert.
                if (ts >30*1000){
                    _finish = 1;
                    MainActivity._mainAct.hideLoading2();
                    UtilsDialog.showAlert("lang.usr.pay.confirmSuccess",null);
                }else{
                    // The session id is stored at pay.sys_ssn in gsSwap before each pay_check is
                    // sent.
                    UtilsApp.gsSwap().set("pay.sys_ssn", UtilsVar.paySsn());
                    CmdHelper.ctrlAction(_widget, "actions.usr.pay_check", this ,-1,"");
                }
            }
        }
    }
    @Override
    public void refreshData(int mode,TreeNode dev)
    {
        // Skipped while _updsdt is positive; the runnable below sets it to the update time.
        if (_updsdt > 0) return;
        if (UtilsField.curdev() == null) return;

        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                TreeNode dev = UtilsField.curdev();
                ViewHelper.updateField(_vid, dev);

                _updsdt = System.currentTimeMillis();
                //Controller必须在主线程运行
                if (_titleView != null) {
                    _titleView.refreshData(dev);
                }
            }
        });
    }

    @Override
    public void beginExecute(int vid,TreeNode node) {

    }

    @Override
    public void endExecute(int vid,TreeNode node) {

    }

    @Override
    public void finishExecute(int vid,TreeNode result)
    {
        TreeNode body = result.node("body");
        String pay_flg = body.get("pay_flg");
        if (pay_flg.equals("S") && _finish==0)
        {
            _finish = 1;
            MainActivity._mainAct.hideLoading2();
            // Clearing the session id stops showLoading from sending further checks.
            UtilsVar.setPaySsn("");
            UtilsDialog.showAlert("lang.usr.pay.success", new Handler(Looper.getMainLooper()){
                public void handleMessage(Message msg){
                    ControllerHelper.popControler(true);
                }
            });

        }
    }

    @Override
    public void exceptinExecute(int vid,TreeNode result) {

    }
}
