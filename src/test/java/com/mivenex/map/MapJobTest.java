package com.mivenex.map;

import static org.junit.Assert.assertEquals;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map jobs on the map stand-in: what the map shows. */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest {
    ConfigActivity act;
    MapView view;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ConfigActivity._topActivity = act;
        view = new MapView(act);
        UtilsApp.gsRuntime().set("uid", "u1");
        UtilsApp.gsRuntime().set("ssk", "s1");
        TreeNode devs = UtilsApp.getDevices();
        devs.clear();
        devs.node("[0001]").set("tid", "T1");
        devs.node("[0001]").set("lloc.lat", "39.9");
        devs.node("[0001]").set("lloc.lng", "116.4");
        devs.node("[0001]").set("lloc.maplat", "39.9");
        devs.node("[0001]").set("lloc.maplng", "116.4");
        UtilsApp.getCfg().set("tid", "T1");
    }

    @Test
    public void followShowsStartAndDeviceWhereTheDeviceIs() {
        IMap map = MapUtils.getMapView(new TreeNode(), MapUtils.maptype(), view);
        map.onCreate(null);
        map.setMode(IMap.MODE_FLOW);
        AMap amap = view.getMap();
        com.amap.api.maps.model.LatLng at = UtilsGaode.gdMars(39.9, 116.4);
        assertEquals(2, amap.getMarkers().size());
        assertEquals(at.latitude, amap.getMarkers().get(1).getPosition().latitude, 1e-9);
        assertEquals(at.longitude, amap.getCameraPosition().target.longitude, 1e-9);
        assertEquals(13f, amap.getCameraPosition().zoom, 0);
    }

    @Test
    public void geofenceDrawsTheCircleOfTheGivenRadius() {
        UtilsApp.gsSwap().set("geo.circle.lat", "39.9");
        UtilsApp.gsSwap().set("geo.circle.lng", "116.4");
        UtilsApp.gsSwap().set("geo.circle.radius", "5000");
        UtilsApp.gsSwap().set("geo.circle.reset", "1");
        TreeNode widget = new TreeNode();
        TreeNode geo = widget.node("widget.map.config.geofence");
        geo.set("cross.width", "2");
        geo.set("cross.color", "FFFF0000");
        geo.set("circle.width", "2");
        geo.set("circle.fill.color", "3300FF00");
        geo.set("circle.stroke.color", "FF00FF00");
        IMap map = MapUtils.getMapView(widget, MapUtils.maptype(), view);
        map.onCreate(null);
        map.setMode(IMap.MODE_GEO);
        map.onGeoFence(2);
        AMap amap = view.getMap();
        assertEquals(1, amap.getCircles().size());
        assertEquals(5000, amap.getCircles().get(0).getRadius(), 0);
        assertEquals(11f, amap.getCameraPosition().zoom, 0);
    }

}
