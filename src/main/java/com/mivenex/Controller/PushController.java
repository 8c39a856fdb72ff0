/*
 * Shows a dialog-style overlay whose content is described by a response node. createView resolves
 * the widget config named in rsp, inflates dialog_empty, builds the widget inside it, fills it
 * from a session transaction or from the current device, and then sets the background,
 * tap-to-close and animation. viewDidAppear adds the prepared _root to the activity's content view
 * and registers for updates; viewDidDisappear removes it again. createView must run before
 * viewDidAppear so that _root exists. The empty viewDidLoad, findView, showView, checkView and
 * release replace the inherited versions, so createView does all of the building.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionMngInput;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;

public class PushController  extends ConfigController {

    public PushController(Context context) {
        super(context);

        //传递context
        _context = context;
    }
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
    @Override
    public void viewDidLoad() {
    }
    protected void findView() {
    }
    protected void showView() {
    }
    protected void checkView() {
    }
    protected void release() {
    }


    public void createView(TreeNode rsp, int mode) {

        rsp.get("info");

        //获取加载界面配置文件
        String widget = rsp.get("widget");
        // The widget file is loaded into the app-config node named by rsp's "widget" entry.
        TreeNode widCfg = UtilsApp.gsAppCfg().node(widget);

        UtilsApp.loadFileWidget(widCfg, widget);

        // If that node has a child with the same name, the child is the config; otherwise the node
        // itself is used.
        if (!widCfg.has(widget)) {
            _vcfg = UtilsApp.gsAppCfg().node(widget);
        }
        else{
            _vcfg = widCfg.node(widget);
        }

        //清除input
        UtilsField.config().set("shownext","");


        View dview = LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.dialog_empty, null);

        _root = (RelativeLayout)dview.findViewById(R.id.dialog_view); //获取控件，设置动画等
        RelativeLayout cv = (RelativeLayout)dview.findViewById(R.id.context_layout);

        boolean newvid = false;
        // A new view id is made when there is none yet or when rsp asks for one with newvid "1";
        // otherwise the content is built under the existing id.
        if (_vid==-1||rsp.get("newvid").equals("1")) { //创建新的视图
            _vid = ViewHelper.initVid();
            newvid = true;
        }
        //显示Dialog 的布局
        MyRelativeLayout layout = new MyRelativeLayout(MainActivity.topActivity());

        //创建内容
        ViewHelper.createView(  widCfg, layout, _vcfg, _vid);
        cv.addView(layout);
        //更新内容
        if (!rsp.get("session_trans").isEmpty()) {
            TreeNode trans = UtilsApp.gsTrans.node(rsp.get("session_trans"));
            if (trans.size() > 0)
                ViewHelper.updateField(_vid, trans);
        }
        else {
            TreeNode dev = UtilsField.curdev();
            if (dev != null) {
                ViewHelper.updateField(_vid, dev);
            }
        }

        _root.setGravity(Gravity.CENTER); //居中
        // Because the root is clickable it takes taps itself, but it closes the window only when
        // cancelable is "1".
        _root.setClickable(true);         //背景整体可点击
        //最外层点击关闭
        if (rsp.get("cancelable").equals("1")) {
            _root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionMngInput.closeWnd();
                }
            });
        }

        // Background precedence: the widget's background.image, then rsp's "background", else the
        // default "80000000".
        if (!_vcfg.get("background.image").isEmpty()) { //设置背景色
            int abg = DensityUtil.getArgb(_vcfg.get("background.image"));
            _root.setBackgroundColor(abg);
        }
        else if (!rsp.get("background").isEmpty()) { //设置背景色
            int abg = DensityUtil.getArgb(rsp.get("background"));
            _root.setBackgroundColor(abg);
        }
        else
            _root.setBackgroundColor(DensityUtil.getArgb("80000000"));

        // The tag holds the view id for whatever code reads it from the root.
        _root.setTag(_vid);

        // viewDidAppear is sent only for a freshly created id.
        if (newvid)
            ViewHelper.viewDidAppear(_vid);

        //取消等待提示信息
        UtilsDialog.hideWaiting();

        //创建动画
        String anim = rsp.get("animation");
        // Only "popup" sets an animation; any other value leaves the root without one.
        switch (anim){
            case "popup":
                _root.setAnimation(ConfigActivity.getPopUpAnimation());
                break;
        }
    }

    @Override
    public void viewDidAppear() {
        ViewGroup decorView = (ViewGroup)MainActivity.topActivity().getWindow().getDecorView();
        ViewGroup contentView = (ViewGroup) decorView.findViewById(android.R.id.content);
        // Added to android.R.id.content so it covers the activity. viewDidDisappear removes the
        // same _root from the content view it was added to.
        contentView.addView(_root);
        UtilsField.regUpdate(this);
    }

    @Override
    public void viewDidDisappear() {
        // The view is removed only while it is attached, so a second call leaves the view
        // untouched.
        if (_root != null && _root.getParent() instanceof ViewGroup) {
            ((ViewGroup) _root.getParent()).removeView(_root);
        }
        UtilsField.unregUpdate(this);
    }
    @Override
    public void refreshData(int mode,TreeNode dev)
    {
        // Only a "dev" binding refreshes, and only when there is both a current device and a
        // title.
        if (_vcfg.get("bind").equals("dev")) {
            if (UtilsField.curdev() == null) return;
            if (_title == null) return;
            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                public void run() {
                    TreeNode dev = UtilsField.curdev();
                    ViewHelper.updateField(_vid, dev);

                }
            });
        }
    }
}
