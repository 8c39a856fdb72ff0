/*
 * Embeds a map widget in the parent layout inside its own MyRelativeLayout container. create()
 * inflates a provider-specific layout chosen by MapUtils.maptype(), wraps its map view as an IMap,
 * configures it and registers this object for map events. viewDidAppear and viewDidDisappear pass
 * resume and pause to the map, and updateField refreshes the location. Marker clicks and map
 * clicks both run the node's configured view action.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.jbs.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

public class CreatorAbsMap extends IViewCreator implements IMap.OnMapEvent {
    private IMap _map;
    View mBaseView;
    View mMap;
    String _simg;
    String _sbg;
    int _input;
    MyRelativeLayout _layout;

    /**
     * Applies the recomputed bounds to the container, not to the inflated map view inside it.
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

        // The container stays visible only when visibile.default is exactly "1".
        _simg = node.get("visibile.default");
        if (_simg.equals("1") == false)
            _layout.setVisibility(View.GONE);

        LayoutInflater inflater = ConfigActivity.topActivity().getLayoutInflater();
        // Any map type other than google uses the fragment_map_gaoge layout.
        String m = MapUtils.maptype();
        if (m.equals("google"))
            mBaseView = inflater.inflate(R.layout.fragment_map_google, null);
        else
            mBaseView = inflater.inflate(R.layout.fragment_map_gaoge, null);

        mMap = mBaseView.findViewById(R.id.map);
        _map = MapUtils.getMapView(_widget, m, mMap);

        // At creation the map gets the saved activity state only when there is one.
        if (MainActivity._savedInstanceState != null)
            _map.onCreate(MainActivity._savedInstanceState);
        _map.setMode(1);
        _layout.addView(mBaseView);
        if (!_node.get("mark").isEmpty())
            _map.setMarkImage(_node.get("mark"));
        _map.setRotate(false);
        _map.setMapEventListener(this);

        layout.addView(_layout, lp);

        // A positive geo setting turns on the geofence, switches to mode 5 and asks for the
        // current location.
        if (_node.getInt("geo") > 0) {
            _map.onGeoFence(1);
            _map.setMode(5);
            _map.updateLocation();
        }

        // Reports the view height when hasspace is "1", otherwise 0.
        if (node.get("hasspace").equals("1"))
            return (int)ih;

        return 0;
    }

    /**
     * Each time the view appears, the map gets onCreate with the saved state, then onResume and
     * updateLocation, for every map type.
     */
    @Override
    public void viewDidAppear() {
        String m = MapUtils.maptype();
        if (_map != null) {
            if (m.equals("google")) {
                _map.onCreate(MainActivity._savedInstanceState);
                _map.onResume();
                _map.updateLocation();
            } else {
                _map.onCreate(MainActivity._savedInstanceState);
                _map.onResume();
                _map.updateLocation();
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        String m = MapUtils.maptype();
        if (_map != null) {
            if (m.equals("google"))
                _map.onPause();
            else
                _map.onPause();
        }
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

    /**
     * Does not read the passed node. It refreshes the location and turns the geofence on again
     * when geo is positive.
     */
    @Override
    public boolean updateField(TreeNode node) {
        if (_map != null) {
            _map.updateLocation();
            if (_node.getInt("geo") > 0)
                _map.onGeoFence(1);
        }
        return true;
    }

    /**
     * Runs the node's action with this view's index, widget and transform, just as a map click
     * does.
     */
    @Override
    public void OnMarkClick(TreeNode node) {
        CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
    }

    @Override
    public void OnMapClick(TreeNode node) {
        CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
    }

    @Override
    public void OnGetAddress(TreeNode node) {

    }
};
