package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.UtilsApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Saved places: "add this place" takes one GPS fix and hands it to actions.device.303906. */
@RunWith(RobolectricTestRunner.class)
public class LocaleJobTest {

    @After
    public void tearDown() {
        ConfigActivity._mainAct = null;
    }

    @Test(timeout = 30000)
    public void addingAPlaceSendsTheGpsFix() {
        ConfigActivity act = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ConfigActivity._topActivity = act;
        ConfigActivity._mainAct = Robolectric.buildActivity(MainActivity.class).get();
        ControllerHelper.resetStack(act);
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        TreeJson.parse(UtilsApp.gsAppCfg().node("actions.device.303906"),
                "{\"steps\":{\"a\":{\"type\":\"fldtouch\",\"field\":\"sent\",\"value\":\"1\"}}}");
        TreeJson.parse(UtilsApp.gsAppCfg().node("widget.form.locale"), "{\"width\":360,\"height\":640,"
                + "\"items\":{\"l\":{\"type\":\"absrecycview\",\"id\":\"listview\",\"width\":360,\"height\":500}}}");
        LocaleListController ctrl = (LocaleListController) ControllerHelper.createControler("LocaleListController", "widget.form.locale", act);
        ctrl.viewDidAppear();
        ctrl.h1.sendEmptyMessage(0); // the OK of the "add this place" confirmation
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(114.1);
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("22.5", UtilsApp.gsSwap().get("locale.lat"));
        assertEquals("00", UtilsApp.gsSwap().get("locale.mode"));
        assertEquals("1", UtilsApp.gsSwap().get("sent"));
    }
}
