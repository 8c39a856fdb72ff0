/*
 * Full-screen popup that inflates fragment_form_pop into itself and builds its widget from _vcfg
 * when loaded. Because _root is this view, a tap anywhere on the popup removes the top widget from
 * the activity. checkView builds the widget only while _vid is -1; release resets _vid so the
 * widget can be built again. On appear, it reruns viewDidLoad if the skin differs from the loaded
 * skin, registers for updates, and refreshes from the current device when bind is "dev".
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;

public class PopController extends ConfigController {
    protected RelativeLayout _root;
    protected MyRelativeLayout _layout;
    protected ScrollView _scroll;
    protected boolean _setbg = false;
    protected View _baseView;
    protected int _showView = 0;
    protected MyApplication _app;
    protected Context _context;

    public PopController(Context context) {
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
        findView();
        checkView(); //view init, and layout
    }
    @Override
    protected void findView() {
        //加载fragment_form_pop布局
        _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_form_pop, null);
        _root = (RelativeLayout) _baseView.findViewById(R.id.root);
        _layout = (MyRelativeLayout) _baseView.findViewById(R.id.layout);

        // The base view fills the full app width and height.
        LayoutParams params = new LayoutParams(-1, -1);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity.appheight();

        // _root is switched to this view, so the click listener set in checkView covers the whole
        // popup.
        _root = this;
        this.setClickable(true);
        this.removeAllViews();
        addView(_baseView, params); //_baseView加载到当前布局中
    }

    protected void showView() {
        // Before the widget exists, this only records the request in _showView.
        if (_vid == -1) {
            _showView = 1;
            return;
        }

        if (_cfg != null) {
            String action = _cfg.get("didAppear");
            if (!action.isEmpty())
                CmdHelper.ctrlAction(_widget, action, _vid, _trans);
        }

    }
    protected void checkView() {
        LayoutParams params;

        getResources().getDimension(R.dimen.fragment_title_head);
        Rect lrect = new Rect();
        if (_context == null) {
            Log.i("lzhTrackFragment", "null");
            return;
        }

        // Nothing is built without a config or once the widget has a view id.
        if (_vcfg == null ||_vid != -1) return;

        _root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v){
                ConfigActivity.topActivity().removeWidget();
            }
        });



        _vid = ViewHelper.getViewId();
        params = new LayoutParams(-1, -1);
        params.leftMargin = 0;
        // The content sits below the _sttop offset: with appheight 1920 and _sttop 60, lrect is
        // 1860 tall.
        params.topMargin = ConfigActivity._sttop;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity.appheight() - ConfigActivity._sttop;
        lrect.set(0, 0, ConfigActivity._width, params.height);

        // _iw and _ih take the screen size, while _vw and _vh take the design size from the
        // config.
        _layout._iw = ConfigActivity._width;
        _layout._ih = ConfigActivity.appheight();
        _layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");

        _vid = ViewHelper.create(_widget, _vcfg, _layout, lrect);
        ViewHelper.setTrans(_vid, _trans);
    }
    /**
     * Resetting _vid to -1 lets the next checkView build the widget again.
     */
    protected void release() {
        if (_vid == -1) return;

        _layout.removeAllViews();

        ViewHelper.release(_vid);
        _vid = -1;
    }

    @Override
    public void viewDidAppear() {
        if (_skin.compareToIgnoreCase(_loadskin) != 0)
            viewDidLoad();
        UtilsField.regUpdate(this);

        refreshData(0,null);
    }
    @Override
    public void viewDidDisappear() {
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
