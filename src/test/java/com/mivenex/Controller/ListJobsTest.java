package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.TransportJobsTest;
import com.mivenex.Utils.Server;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The list jobs as the Settings page's "Lists and fleet" buttons open them: the shipped config's
 * action opens the screen, the screen asks the backend stand-in (stubs/backend-data.json) and
 * shows its rows; an add or delete shows in the next list.
 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    ConfigActivity act;

    @Before
    public void setUp() throws Exception {
        UtilsApp.checkAppStatus();
        act = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ConfigActivity._topActivity = act;
        ConfigActivity._mainAct = Robolectric.buildActivity(MainActivity.class).get();
        ConfigActivity._width = 1080;
        ConfigActivity._screen_height = 1920;
        ControllerHelper.resetStack(act);
        ControllerHelper._notify.clear();
        TransportJobsTest.serverHere(TransportJobsTest.free(), 3000);
        Server.checkDomain();
        TreeNode data = StandInBackend.load("stubs/backend-data.json");
        data.set("sessions.S1", "U1001");
        StandInBackend.start(Server.getPortCmd(), Server.getPortStatus2(), Server.getPortTrack(), 0, data);
        UtilsApp.gsRuntime().set("uid", "U1001");
        UtilsApp.gsRuntime().set("ssk", "S1");
        UtilsApp.gsRuntime().set("iid", "I01");
        UtilsField.setLogin(1);
        UtilsApp.getDevices().clear();
        UtilsApp.getDevices().node("T0001").set("tid", "T0001");
        UtilsApp.getDevices().node("T0001").set("dtype", "JB01");
        UtilsApp.getCfg().set("tid", "T0001");
    }

    @After
    public void tearDown() {
        UtilsField.setLogin(0);
        StandInBackend.stop();
        ConfigActivity._topActivity = null;
        ConfigActivity._mainAct = null;
        ConfigActivity._width = 0;
        ConfigActivity._screen_height = 0;
    }

    /** Opens the screen the shipped action names (as ActionControler does) and waits until it shows text. */
    String open(String action, String text) throws Exception {
        TreeNode node = UtilsApp.gsAppCfg().node(action);
        ConfigController ctrl = ControllerHelper.createControler(node.get("controller"), node.get("widget"), act);
        ctrl.setParams(node);
        ctrl.viewDidAppear();
        StartJobTest.await(() -> shown(ctrl).contains(text));
        ctrl.viewDidDisappear();
        return shown(ctrl);
    }

    /** The screen's texts once laid out on a phone's screen (list rows exist only then). */
    static String shown(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        return ScreenJobsTest.texts(v);
    }

    /** Runs a shipped button's action as the button runs it, on a row (its trans) holding field = value. */
    static void tapWith(String button, String field, String value) {
        UtilsApp.gsTrans().node("test").clear();
        UtilsApp.gsTrans().set("test." + field, value);
        CmdHelper.viewAction(-1, null, UtilsApp.gsAppCfg().node(button), null, "test");
    }

    @Test(timeout = 60000)
    public void job8DeviceListsShowTheBackendsRows() throws Exception {
        assertTrue(open("actions.lists.userdevs", "Car 2").contains("Car 1"));
        assertTrue(open("actions.lists.address", "Harbour Road 1").contains("Car 1"));
        assertTrue(open("actions.lists.mngdevs", "Car 2").contains("Car 1(T0001)"));
        // Choose device: 100107 shows the typed id's device, or the refusal
        ConfigController sel = ControllerHelper.createControler("FormController", "widget.lists.devsel", act);
        sel.viewDidAppear();
        for (String tid : new String[]{"T0009", "T0002"}) {
            ((android.widget.TextView) ViewHelper.getCreator(sel.getVid(), "tid").getView()).setText(tid);
            ViewHelper.getCreator(sel.getVid(), "query").getView().performClick();
        }
        assertTrue(StartJobTest.await(() -> shown(sel).contains("Car 2")));
        assertTrue(ScreenJobsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Unknown device"));
    }

    @Test(timeout = 60000)
    public void job20GrantShowsInTheNextAuthorisationList() throws Exception {
        assertTrue(open("actions.lists.auth", "dave").contains("share"));
        // Watch only sends auth_type watch; no user name is refused
        TreeNode watch = UtilsApp.gsAppCfg().node("actions.auth.watch");
        ConfigController tx = ControllerHelper.createControler(watch.get("controller"), watch.get("widget"), act);
        tx.setParams(watch);
        tx.viewDidAppear();
        ViewHelper.getCreator(tx.getVid(), "submit").getView().performClick();
        assertTrue(StartJobTest.await(() -> "A required field is empty".equals(ShadowToast.getTextOfLatestToast())));
        ((android.widget.TextView) ViewHelper.getCreator(tx.getVid(), "auth_lname").getView()).setText("erin");
        ViewHelper.getCreator(tx.getVid(), "submit").getView().performClick();
        assertTrue(StartJobTest.await(() -> StandInBackend.data().has("devices.T0001.tables.auths.erin")));
        String auth = open("actions.lists.auth", "erin");
        assertTrue(auth, auth.contains("erin") && auth.contains("watch"));
    }

    @Test(timeout = 60000)
    public void job26FleetScreensShowOnlyTheAccountsRows() throws Exception {
        assertTrue(open("actions.lists.userrent", "Car 2 daily").contains("On shelf: 1"));
        tapWith("widget.lists.rent_cell.items.shelf", "prodid", "1");
        assertTrue(StartJobTest.await(() -> StandInBackend.data().get("accounts.U1001.tables.rents.1.shelf").equals("0")));
        assertFalse(open("actions.lists.userrent", "Car 1 weekly").contains("On shelf: 1"));
        // employees: only the sign-in's company (iid I01) and its staff
        String emp = open("actions.lists.useremp", "Ann Driver");
        assertFalse(emp, emp.contains("Other company"));
        assertTrue(emp, emp.contains("Driver, 13800000001"));
    }

    @Test(timeout = 60000)
    public void job28CalendarShowsTheDaysFigureAndTheTrips() throws Exception {
        assertTrue(open("actions.lists.schedule", "Morning start").contains("07:30"));
        // the calendar opens on today: the day's figure is given for today, whatever the date
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        StandInBackend.data().set("devices.T0001.tables.days." + today + ".txndate", today);
        StandInBackend.data().set("devices.T0001.tables.days." + today + ".km", "35");
        assertTrue(open("actions.lists.calendar", "Harbour Road to Airport").contains("35"));
    }

    @Test(timeout = 60000)
    public void job34ModuleDeleteShowsInTheNextList() throws Exception {
        assertTrue(open("actions.lists.modules", "Tyre sensors").contains("GPS module"));
        tapWith("widget.lists.mod_cell.items.delete", "serial", "S0001");
        assertTrue(StartJobTest.await(() -> !StandInBackend.data().has("devices.T0001.tables.modules.S0001")));
        assertFalse(open("actions.lists.modules", "Tyre sensors").contains("GPS module"));
        assertTrue(open("actions.lists.modinfo", "S0001").contains("GPS module"));
    }
}
