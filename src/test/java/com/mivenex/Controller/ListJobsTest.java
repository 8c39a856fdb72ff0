package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.TransportJobsTest;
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

import java.util.ArrayList;
import java.util.List;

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
        TransportJobsTest.shippedDataHere(3000);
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
        assertTrue(text, StartJobTest.await(() -> texts(ctrl).contains(text)));
        ctrl.viewDidDisappear();
        return texts(ctrl);
    }

    /** The screen's views once laid out on a phone's screen (list rows exist only then). */
    static List<View> views(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<View> all = new ArrayList<>(List.of(root));
        for (int i = 0; i < all.size(); i++) {
            for (int k = 0; all.get(i) instanceof ViewGroup && k < ((ViewGroup) all.get(i)).getChildCount(); k++) all.add(((ViewGroup) all.get(i)).getChildAt(k));
        }
        return all;
    }

    /** Every text of the screen once laid out, joined by |. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder("|");
        for (View v : views(root)) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        return sb.toString();
    }

    /** Runs a shipped button's action as the button runs it, on a row (its trans) holding field = value. */
    static void tapWith(String button, String field, String value) {
        UtilsApp.gsTrans().node("test").clear();
        UtilsApp.gsTrans().set("test." + field, value);
        CmdHelper.viewAction(-1, null, UtilsApp.gsAppCfg().node(button), null, "test");
    }

    @Test(timeout = 300000)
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
        assertTrue(StartJobTest.await(() -> texts(sel).contains("Car 2")));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Unknown device"));
    }

    /** Types tid into Choose device's field, taps Query and waits for the form to show text. */
    static void query(ConfigController sel, String tid, String text) throws Exception {
        ((android.widget.TextView) ViewHelper.getCreator(sel.getVid(), "tid").getView()).setText(tid);
        ViewHelper.getCreator(sel.getVid(), "query").getView().performClick();
        assertTrue(text, StartJobTest.await(() -> texts(sel).contains(text)));
    }

    /**
     * Job 8: Choose device: after T0002 found Car 2, T0001 finds Car 1 and Choose takes nothing of
     * Car 2 (its expire_date); the refused T0009 leaves no Car 2 in the form, and Choose takes none.
     */
    @Test(timeout = 300000)
    public void job8ARefusedLookUpLeavesNoEarlierDevice() throws Exception {
        ConfigController sel = ControllerHelper.startControler(UtilsApp.gsAppCfg().node("actions.lists.devsel"), -1, false);
        sel.viewDidAppear();
        query(sel, "T0002", "Car 2");
        query(sel, "T0001", "Car 1");
        ViewHelper.getCreator(sel.getVid(), "choose").getView().performClick();
        assertEquals("", UtilsApp.getDevices().node("T0001").get("expire_date"));
        query(sel, "T0002", "Car 2");
        ((android.widget.TextView) ViewHelper.getCreator(sel.getVid(), "tid").getView()).setText("T0009");
        ViewHelper.getCreator(sel.getVid(), "query").getView().performClick();
        assertTrue(StartJobTest.await(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Unknown device")));
        assertFalse(texts(sel).contains("Car 2"));
        ViewHelper.getCreator(sel.getVid(), "choose").getView().performClick();
        assertEquals("T0001", UtilsField.tid());
    }

    @Test(timeout = 300000)
    public void job20GrantShowsInTheNextAuthorisationList() throws Exception {
        assertTrue(open("actions.lists.auth", "dave").contains("share"));
        // Watch only sends auth_type watch
        TreeNode watch = UtilsApp.gsAppCfg().node("actions.auth.watch");
        ConfigController tx = ControllerHelper.createControler(watch.get("controller"), watch.get("widget"), act);
        tx.setParams(watch);
        tx.viewDidAppear();
        ((android.widget.TextView) ViewHelper.getCreator(tx.getVid(), "auth_lname").getView()).setText("erin");
        ViewHelper.getCreator(tx.getVid(), "submit").getView().performClick();
        assertTrue(StartJobTest.await(() -> StandInBackend.data().has("devices.T0001.tables.auths.erin")));
        String auth = open("actions.lists.auth", "erin");
        assertTrue(auth, auth.contains("erin") && auth.contains("watch"));
    }

    @Test(timeout = 300000)
    public void job26FleetScreensShowOnlyTheAccountsRows() throws Exception {
        assertTrue(open("actions.lists.userrent", "Car 2 daily").contains("On shelf: 1"));
        tapWith("widget.lists.rent_cell.items.shelf", "prodid", "1");
        assertTrue(StartJobTest.await(() -> StandInBackend.data().get("accounts.U1001.tables.rents.1.shelf").equals("0")));
        assertFalse(open("actions.lists.userrent", "Car 1 weekly").contains("On shelf: 1"));
        assertTrue(open("actions.lists.rentdevs", "in stock").contains("rented"));
        // employees: only the sign-in's company (iid I01) and its staff
        String emp = open("actions.lists.useremp", "Ann Driver");
        assertFalse(emp, emp.contains("Other company"));
        assertTrue(emp, emp.contains("Driver, 13800000001"));
        // users: choosing a row keeps the name that the question shows
        TreeNode node = UtilsApp.gsAppCfg().node("actions.lists.userlist");
        ConfigController users = ControllerHelper.createControler(node.get("controller"), node.get("widget"), act);
        users.viewDidAppear();
        assertTrue(StartJobTest.await(() -> texts(users).contains("Head office(3/3)")));
        views(users).stream().filter(v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Head office(3/3)")).findFirst().get().performClick();
        ShadowDialog.getLatestDialog().findViewById(com.mivenex.jbs.R.id.ok).performClick();
        assertTrue(StartJobTest.await(() -> UtilsField.config().get("curiname").equals("Head office")));
    }

    @Test(timeout = 300000)
    public void job28CalendarShowsTheDaysFigureAndTheTrips() throws Exception {
        assertTrue(open("actions.lists.schedule", "Morning start").contains("07:30"));
        // the calendar opens on today: the day's figure is given for today, whatever the date; the
        // trip is on the month's first day
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        StandInBackend.data().set("devices.T0001.tables.days." + today + ".txndate", today);
        StandInBackend.data().set("devices.T0001.tables.days." + today + ".km", "35");
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.set(first.get(java.util.Calendar.YEAR), first.get(java.util.Calendar.MONTH), 1, 12, 0, 0);
        StandInBackend.data().set("devices.T0001.tables.caltrips.1.bgsdt", "" + first.getTimeInMillis() / 1000);
        TreeNode node = UtilsApp.gsAppCfg().node("actions.lists.calendar");
        ConfigController cal = ControllerHelper.createControler(node.get("controller"), node.get("widget"), act);
        cal.setParams(node);
        cal.viewDidAppear();
        assertTrue(StartJobTest.await(() -> texts(cal).contains("35")));
        // the range reaches back 184 days: the month's first day lists its trip, that of the month before none
        com.haibin.calendarview.CalendarView calendar = (com.haibin.calendarview.CalendarView) ViewHelper.getCreator(cal.getVid(), "calendar").getView();
        tapFirstDay(calendar);
        assertTrue(StartJobTest.await(() -> texts(cal).contains("Harbour Road to Airport")));
        calendar.scrollToPre();
        tapFirstDay(calendar);
        assertTrue(StartJobTest.await(() -> !texts(cal).contains("Harbour Road to Airport")));
    }

    /** Taps the first day of the month the calendar shows. */
    static void tapFirstDay(com.haibin.calendarview.CalendarView calendar) {
        ViewGroup week = (ViewGroup) calendar.getMonthViewPager().getChildAt(0);
        for (int i = 0; i < 7; i++) {
            TextView cell = (TextView) week.getChildAt(i);
            if (cell.getText().toString().split("\n")[0].equals("1")) cell.performClick();
        }
    }

    @Test(timeout = 300000)
    public void job28LastDayShowsItsRangeAsDates() throws Exception {
        ConfigController lists = ControllerHelper.createControler("FormController", "widget.usr.lists", act);
        ViewHelper.getCreator(lists.getVid(), "range").getView().performClick();
        java.time.LocalDate today = java.time.LocalDate.now();
        assertTrue(StartJobTest.await(() -> texts(lists).contains("|" + today.minusDays(1) + "|" + today + "|")));
    }

    @Test(timeout = 300000)
    public void job26RentalDeleteTakesTheRowAwayAtOnce() throws Exception {
        TreeNode node = UtilsApp.gsAppCfg().node("actions.lists.userrent");
        ConfigController rent = ControllerHelper.createControler(node.get("controller"), node.get("widget"), act);
        rent.viewDidAppear();
        assertTrue(StartJobTest.await(() -> texts(rent).contains("Car 1 weekly")));
        views(rent).stream().filter(v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Delete")).findFirst().get().performClick();
        assertTrue(StartJobTest.await(() -> !texts(rent).contains("Car 1 weekly")));
        assertTrue(texts(rent).contains("Car 2 daily"));
    }

    @Test(timeout = 300000)
    public void job34ModulesAndCarModelFollowTheTappedRows() throws Exception {
        act = com.mivenex.map.MapJobTest.mainScreen(); // the screens that taps open are pushed on it
        assertTrue(open("actions.lists.modules", "Tyre sensors").contains("GPS module"));
        tapWith("widget.lists.mod_cell.items.delete", "serial", "S0001");
        assertTrue(StartJobTest.await(() -> !StandInBackend.data().has("devices.T0001.tables.modules.S0001")));
        // the next list; a tapped row opens the details of that row
        TreeNode node = UtilsApp.gsAppCfg().node("actions.lists.modules");
        ConfigController mods = ControllerHelper.createControler(node.get("controller"), node.get("widget"), act);
        mods.viewDidAppear();
        assertTrue(StartJobTest.await(() -> texts(mods).contains("Tyre sensors")));
        assertFalse(texts(mods).contains("GPS module"));
        ((android.widget.ListView) ViewHelper.getCreator(mods.getVid(), "listview").getView()).performItemClick(null, 0, 0);
        assertTrue(StartJobTest.await(() -> act.topController() instanceof ModelInfoController
                && texts(act.topController()).contains("|Tyre sensors|S0002|Module details|")));
        ControllerHelper.popControler(false); // Back
        // car model from the Lists form: brand, series (the brand's), model (the series'), each
        // list from the stand-in and picked by a tap; the form shows the picks
        ConfigController lists = ControllerHelper.createControler("FormController", "widget.usr.lists", act);
        ViewHelper.getCreator(lists.getVid(), "carmodel").getView().performClick();
        assertTrue(StartJobTest.await(() -> act.topController() instanceof CarModelController));
        ConfigController car = act.topController();
        for (String pick : new String[]{"BMW", "X", "X5"}) {
            assertTrue(pick, StartJobTest.await(() -> texts(car).contains("|" + pick + "|")));
            assertFalse(texts(car), texts(car).contains("|A|") || texts(car).contains("|A4|"));
            StartJobTest.tap(views(car).stream().filter(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(pick)).findFirst().get());
        }
        assertTrue(StartJobTest.await(() -> texts(lists).contains("|BMW|X|X5|")));
    }
}
