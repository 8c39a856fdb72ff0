package com.mivenex.map;

import static com.mivenex.start.StartJobTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Activity.PushActivity;
import com.mivenex.Cmd.TransportJobsTest;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.backend.StandInBackend;
import com.mivenex.start.StartJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/**
 * The map jobs as a user reaches them on the shipped config: the device page's (or settings
 * page's) buttons open the screens, whose data comes from the backend stand-in's data file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class MapJobTest {
    ConfigActivity act;

    /** The main screen as the splash starts it; the screens that taps open are pushed on it. */
    public static ConfigActivity mainScreen() {
        com.mivenex.Utils.MyApplication.getInstance().setAppStatus(1); // as the splash sets it
        ConfigActivity act = Robolectric.buildActivity(com.mivenex.jbs.wxapi.MainActivity.class).setup().get();
        ConfigActivity._topActivity = act;
        ConfigActivity._mainAct = (MainActivity) act;
        ControllerHelper.resetStack(act);
        return act;
    }

    @Before
    public void setUp() throws Exception {
        act = mainScreen();
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        TreeNode data = TransportJobsTest.shippedDataHere(5000);
        TreeNode devs = UtilsApp.getDevices();
        devs.clear();
        devs.node("T0001").copy(data.node("devices.T0001"));
        devs.node("T0001").set("tid", "T0001");
        devs.node("T0001").erase("tables");
        UtilsApp.getCfg().set("tid", "T0001");
    }

    @After
    public void tearDown() {
        StandInBackend.stop();
        ConfigActivity._mainAct = null;
    }

    /** Taps the button of a shipped page (the device page, or settings); the screen it opens. */
    ConfigController open(String page, String button) {
        ConfigController form = ControllerHelper.createControler("FormController", page, act);
        ViewHelper.getCreator(form.getVid(), button).getView().performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent push;
        do push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (push != null && !push.hasExtra("controller"));
        if (push == null) return act.topController();
        PushActivity pa = Robolectric.buildActivity(PushActivity.class, push).setup().get();
        ConfigActivity._topActivity = pa;
        return pa._ctrl;
    }

    ConfigController device(String button) {
        return open("widget.device.devpage", button);
    }

    static View view(ConfigController c, String id) {
        return ViewHelper.getCreator(c.getVid(), id).getView();
    }

    static AMap map(ConfigController c) {
        return ((MapView) view(c, "mapview")).getMap();
    }

    @Test(timeout = 300000)
    public void trackShowsTheCarWhereItsDataPutsIt() throws Exception {
        // the device's status (selecting it in the list asks for it), whose vst gives the map position
        com.mivenex.Cmd.CmdHelper.callAction("actions.device.203101", -1, "");
        assertTrue(await(() -> !UtilsField.curdev().get("lloc.maplat").isEmpty()));
        AMap amap = map(device("track"));
        // the screen's form is asked of the server (108210); its reply's version is kept
        assertTrue(await(() -> com.mivenex.export.UtilsVar.getWndLoadVer("track_JB011").equals("1")));
        com.amap.api.maps.model.LatLng at = UtilsGaode.gdMars(22.543096, 114.057865);
        assertTrue(await(() -> amap.getMarkers().stream().anyMatch(m -> Math.abs(m.getPosition().latitude - at.latitude) < 1e-6)));
    }

    @Test(timeout = 300000)
    public void historyOfAPickedDayPlaysTheTrackToItsEnd() throws Exception {
        ConfigController his = device("history");
        Dialog picker = ShadowDialog.getLatestDialog();
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(2025, 11, 6);
        StartJobTest.shown(picker.getWindow().getDecorView(), TextView.class, "OK").performClick();
        // three points: the marker goes through each of them (the middle one too), ends on the last
        // one and playback stops there
        java.util.Set<Double> seen = new java.util.HashSet<>();
        AMap amap = map(his);
        assertTrue(await(() -> {
            if (amap.getMarkers().size() > 1) seen.add(amap.getMarkers().get(1).getPosition().latitude);
            return ((TextView) view(his, "info")).getText().toString().contains("05:48:40");
        }));
        assertTrue(seen.toString(), seen.contains(22.541));
        assertEquals(22.543096, amap.getMarkers().get(1).getPosition().latitude, 0);
    }

    @Test(timeout = 300000)
    public void aTripOfTheReplayListPlays() throws Exception {
        // a day lists its own trips only (trip 1 moved to today; trip 2 and its day's figure, which
        // would else be today's on the data's trip day, to the day before)
        java.time.LocalDate today = java.time.LocalDate.now();
        StandInBackend.data().set("devices.T0001.tables.trips.1.bgsdt", "" + today.atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond());
        StandInBackend.data().set("devices.T0001.tables.trips.2.bgsdt", "" + today.minusDays(1).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond());
        StandInBackend.data().set("devices.T0001.tables.tripdays.2.txndate", today.minusDays(1).toString().replace("-", ""));
        ConfigController trips = device("replay");
        View day = StartJobTest.shown(trips, TextView.class, "" + today.getDayOfMonth());
        day.performClick();
        assertTrue(await(() -> StartJobTest.shown(trips, TextView.class, "2025-12-06 05:46") != null));
        assertNull(StartJobTest.shown(trips, TextView.class, "2026-12-15 08:00"));
        View row = StartJobTest.shown(trips, TextView.class, "2025-12-06 05:46");
        ((View) row.getParent()).performClick();
        assertTrue(await(() -> ((TextView) view(trips, "info")).getText().toString().contains("05:48:40")));
    }

    @Test(timeout = 300000)
    public void anAddedGeofenceShowsInTheList() throws Exception {
        ConfigController geo = device("geofence");
        assertTrue(await(() -> StartJobTest.shown(geo, TextView.class, "Name:Home") != null));
        StartJobTest.shown(geo, TextView.class, "Add").performClick();
        ((TextView) view(geo, "geoname")).setText("Work");
        view(geo, "submit").performClick();
        assertTrue(await(() -> find(geo, ListView.class).getAdapter().getCount() == 2));
        assertEquals("Work", StandInBackend.data().get("devices.T0001.tables.geofences.2.gis_name"));
        // a tapped fence fills the form with its own name, not the last one typed
        ((ListView) find(geo, ListView.class)).performItemClick(null, 0, 0);
        assertEquals("Home", ((TextView) view(geo, "geoname")).getText().toString());
    }

    @Test(timeout = 300000)
    public void aSavedPlaceTakesTheGpsFix() throws Exception {
        ConfigController places = device("places");
        assertTrue(await(() -> StartJobTest.shown(places, TextView.class, "Office car park") != null));
        StartJobTest.shown(places, TextView.class, "Save here").performClick();
        StartJobTest.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Save").performClick();
        fix(22.5, 114.1);
        assertTrue(await(() -> StandInBackend.data().node("devices.T0001.tables.places").size() == 2));
        // a second place of the same visit is listed too
        long first = System.currentTimeMillis() / 1000;
        assertTrue(await(() -> System.currentTimeMillis() / 1000 > first));
        StartJobTest.shown(places, TextView.class, "Save here").performClick();
        StartJobTest.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Save").performClick();
        fix(22.6, 114.2);
        assertTrue(await(() -> StartJobTest.shown(places, TextView.class, "22.6") != null && StartJobTest.shown(places, TextView.class, "22.5") != null));
        // each new row shows its own address (the one the server gives from its position), not another row's
        assertTrue(StartJobTest.shown(places, TextView.class, "Near 22.6, 114.2") != null);
    }

    /** A place confirmed twice before a fix is saved once; closing the screen stops the GPS. */
    @Test(timeout = 300000)
    public void aPlaceAsksTheGpsOnceAndNotAfterTheScreenCloses() throws Exception {
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        ConfigController places = device("places");
        assertTrue(await(() -> StartJobTest.shown(places, TextView.class, "Office car park") != null));
        for (int i = 0; i < 2; i++) {
            StartJobTest.shown(places, TextView.class, "Save here").performClick();
            StartJobTest.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Save").performClick();
        }
        fix(22.5, 114.1);
        assertTrue(await(() -> StandInBackend.data().node("devices.T0001.tables.places").size() == 2));
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        StartJobTest.shown(places, TextView.class, "Save here").performClick();
        StartJobTest.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Save").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        UtilsField.setLogin(1); // signed in, Back closes the screen
        ControllerHelper.popControler(false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        UtilsField.setLogin(0);
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** With GPS off, the place is saved from the Wi-Fi networks around. */
    @Test(timeout = 300000)
    public void withGpsOffASavedPlaceTakesTheWifiNetworks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ScanResult ap = new ScanResult();
        ap.BSSID = "00:11:22:33:44:55";
        ap.frequency = 2412;
        ap.level = -50;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(java.util.List.of(ap));
        ConfigController places = device("places");
        assertTrue(await(() -> StartJobTest.shown(places, TextView.class, "Office car park") != null));
        StartJobTest.shown(places, TextView.class, "Save here").performClick();
        StartJobTest.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Save").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        assertTrue(await(() -> StandInBackend.data().node("devices.T0001.tables.places").size() == 2));
        assertEquals("01", StandInBackend.data().get("devices.T0001.tables.places.2.mode"));
        // that scan's result was the one asked for: later scans save nothing
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    @Test(timeout = 300000)
    public void theLiveMapUploadsThePhonesFixAndNavigatesToTheCar() throws Exception {
        ConfigController flow = device("flow");
        // each fix is uploaded (311101), the next one too; the app keeps one point per 15 s
        long at = System.currentTimeMillis();
        fix(22.55, 114.06);
        assertTrue(await(() -> System.currentTimeMillis() - at > 16000));
        fix(22.56, 114.06);
        assertTrue(await(() -> StandInBackend.data().node("accounts.U1001.track").size() == 2));
        view(flow, "navi").performClick();
        Intent geo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("geo:22.543096,114.057865?q=22.543096,114.057865", geo.getDataString());
    }

    @Test(timeout = 300000)
    public void trackListShowsTheAccountsDevices() throws Exception {
        ConfigController list = open("widget.usr.settings", "tracklist");
        int owned = StandInBackend.data().node("accounts.U1001.devs").size();
        ListView lv = (ListView) view(list, "listview");
        assertTrue(await(() -> lv.getAdapter().getCount() == owned));
        assertTrue(com.mivenex.Controller.ListJobsTest.texts(lv.getAdapter().getView(1, null, lv)).contains("Car 2"));
    }

    /** A position fix of the phone, from each of its providers. */
    void fix(double lat, double lng) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        com.mivenex.start.StartApp.gps(lat, lng);
    }

    /** The first view of the type in v's tree. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T f = find(((android.view.ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }
}
