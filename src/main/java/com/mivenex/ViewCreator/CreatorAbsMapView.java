/*
 * Places a provider-specific map layout in the parent layout inside its own MyRelativeLayout
 * container, without wrapping it in an IMap. create() picks the layout from MapUtils.maptype() and
 * keeps the found map view in both mMap and _gv. Field updates and lifecycle calls leave the map
 * untouched, and marker or map clicks call SendAction.trackController(null).
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.jbs.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

public class CreatorAbsMapView extends IViewCreator implements IMap.OnMapEvent {
    View mBaseView;
    View mMap;
    String _simg;
    String _maptype;
    int _input;
    MyRelativeLayout _layout;

    /**
     * Only the container is resized; the inflated layout inside it gets no separate params.
     */
    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        lp.leftMargin = (int)il;
        lp.topMargin = (int)it;
        lp.width = (int) iw;
        lp.height = (int) ih;
        _layout.setLayoutParams(lp);
    }

    @Override
    public int create(int index, MyRelativeLayout layout, TreeNode node, Rect rect, float scale) {
        super.create(index, layout, node, rect, scale);

        _layout = new MyRelativeLayout(layout.getContext());
        _vidx = index;
        _trans = layout.trans();
        _prect = new Rect (rect);
        _node = node;
        _parent = layout;

        initSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        lp.leftMargin = (int) il;
        lp.topMargin = (int) it;
        lp.width = (int)iw;
        lp.height = (int)ih;

        // The container is hidden unless visibile.default is exactly "1".
        _simg = node.get("visibile.default");
        if (_simg.equals("1") == false)
            _layout.setVisibility(View.GONE);

        LayoutInflater inflater = ConfigActivity.topActivity().getLayoutInflater();
        _maptype = MapUtils.maptype();
        // Both names and numeric codes match here: google or "3", huawei or "5". Anything else
        // falls back to fragment_map_gaoge.
        if (_maptype.equals("google") || _maptype.equals("3"))
            mBaseView = inflater.inflate(R.layout.fragment_map_google, null);
        else if (_maptype.equals("huawei") || _maptype.equals("5"))
            mBaseView = inflater.inflate(R.layout.fragment_map_huawei, null);
        else
            mBaseView = inflater.inflate(R.layout.fragment_map_gaoge, null);

        _gv = mMap = mBaseView.findViewById(R.id.map);
        _layout.addView(mBaseView);

        layout.addView(_layout, lp);

        // Reports the view height when hasspace is "1", otherwise 0.
        if (node.get("hasspace").equals("1"))
            return (int)ih;

        return 0;
    }

    @Override
    public void viewDidAppear() {
        String mtype = MapUtils.maptype();
        if (mtype.equals(_maptype))
            return;
    }

    @Override
    public void viewDidDisappear() {
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode node) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode node) {
        return true;
    }

    @Override
    public void OnMarkClick(TreeNode node) {
        SendAction.trackController(null);
    }

    @Override
    public void OnMapClick(TreeNode node) {
        SendAction.trackController(null);
    }

    @Override
    public void OnGetAddress(TreeNode node) {

    }
};
