package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Activity.PushActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.TransportJobsTest;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Screens built by name through ControllerHelper, as the app builds them: a config names the
 * controller, the screen shows what its data says.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    static final String FORM = "{\"width\":360,\"height\":640,\"txncode\":\"900001\","
            + "\"items\":{\"a\":{\"type\":\"abslabel\",\"id\":\"name\",\"field\":\"name\"}}}";
    /** A list screen: the list widget and, under widget.form.cell, the cell showing "name". */
    static final String LIST = "{\"width\":360,\"height\":640,\"txncode\":\"900001\","
            + "\"cell_widget\":\"widget.form.cell\",\"tbcell\":\"widget.form.cell\","
            + "\"items\":{\"a\":{\"type\":\"%s\",\"id\":\"listview\",\"width\":360,\"height\":500},"
            + "\"b\":{\"type\":\"abslabel\",\"id\":\"nall\",\"field\":\"all\"},"
            + "\"c\":{\"type\":\"abslabel\",\"id\":\"neng\",\"field\":\"eng2\"},"
            + "\"d\":{\"type\":\"abslabel\",\"id\":\"nstock\",\"field\":\"stock\"}}}";
    static final String CELL = "{\"width\":360,\"height\":60,"
            + "\"items\":{\"a\":{\"type\":\"abslabel\",\"id\":\"name\",\"field\":\"%s\"}}}";

    ConfigActivity act;
    ServerSocket backend;

    @Before
    public void setUp() throws Exception {
        act = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ConfigActivity._topActivity = act;
        ConfigActivity._mainAct = Robolectric.buildActivity(MainActivity.class).get();
        ControllerHelper.resetStack(act);
        ControllerHelper._notify.clear();
        TreeNode cfg = UtilsApp.gsAppCfg();
        TreeJson.parse(cfg.node("widget.form.t1"), FORM);
        TreeJson.parse(cfg.node("widget.model.login"), FORM.replace("900001", "100001"));
        UtilsApp.gsRuntime().set("uid", "u1");
        UtilsApp.gsRuntime().set("ssk", "s1");
        UtilsApp.getDevices().clear();
        UtilsApp.getDevices().node("[0001]").set("tid", "T1");
        UtilsApp.getCfg().set("tid", "T1");

        // Server's settings point at a stand-in on this machine
        backend = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        backend.setSoTimeout(5000);
        TransportJobsTest.serverHere(backend.getLocalPort(), 3000);
        Server.checkDomain();
    }

    @After
    public void tearDown() throws Exception {
        ConfigActivity._width = 0;
        ConfigActivity._screen_height = 0;
        ConfigActivity._topActivity = null;
        backend.close();
        ConfigActivity._mainAct = null;
    }

    static TreeNode reply(String code, String retCode, String body) {
        TreeNode rsp = new TreeNode();
        TreeJson.parse(rsp, "{\"sys_head\":{\"code\":\"" + code + "\",\"ret_code\":\"" + retCode
                + "\",\"ret_msg\":\"wrong password\"},\"body\":" + body + "}");
        return rsp;
    }

    static String label(ConfigController ctrl, String id) {
        return ViewHelper.getCreator(ctrl.getVid(), id).getLabel();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text a view shows, joined. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i))).append('|');
        }
        return sb.toString();
    }

    /** A list screen on the given list widget and cell field, built as the app builds it. */
    ConfigController list(String controller, String listType, String field) {
        TreeJson.parse(UtilsApp.gsAppCfg().node("widget.form.list"), String.format(LIST, listType));
        TreeJson.parse(UtilsApp.gsAppCfg().node("widget.form.cell"), String.format(CELL, field));
        ConfigController ctrl = ControllerHelper.createControler(controller, "widget.form.list", act);
        ctrl.viewDidAppear();
        idle();
        return ctrl;
    }

    static ListView listView(ConfigController ctrl) {
        return (ListView) ViewHelper.getCreator(ctrl.getVid(), "listview").getView();
    }

    /** The text of row pos of a ListView screen. */
    static String row(ConfigController ctrl, int pos) {
        ListView lv = listView(ctrl);
        return texts(lv.getAdapter().getView(pos, null, lv));
    }

    /** The text of row pos of a recycler screen. */
    @SuppressWarnings("unchecked")
    static String recRow(ConfigController ctrl, int pos) {
        RecyclerView rv = ((PullLoadMoreRecyclerView) ViewHelper.getCreator(ctrl.getVid(), "listview").getView())
                .getRecyclerView();
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.onCreateViewHolder(rv, a.getItemViewType(pos));
        a.onBindViewHolder(h, pos);
        return texts(h.itemView);
    }

    static int recCount(ConfigController ctrl) {
        return ((PullLoadMoreRecyclerView) ViewHelper.getCreator(ctrl.getVid(), "listview").getView())
                .getRecyclerView().getAdapter().getItemCount();
    }

    @Test
    public void formShowsTheReplyToItsQuery() {
        ConfigController ctrl = ControllerHelper.createControler("FormController", "widget.form.t1", act);
        ctrl.viewDidAppear();
        ControllerHelper.onNotify(new TreeNode(), reply("900001", "000000", "{\"name\":\"Alice\"}"));
        assertEquals("Alice", label(ctrl, "name"));
        // another screen's reply leaves it alone
        ControllerHelper.onNotify(new TreeNode(), reply("900002", "000000", "{\"name\":\"Bob\"}"));
        assertEquals("Alice", label(ctrl, "name"));
    }

    @Test
    public void detailScreensShowWhatTheyAreGiven() {
        ConfigController info = ControllerHelper.createControler("ModelInfoController", "widget.form.t1", act);
        TreeNode row = new TreeNode();
        row.set("fields.name", "GPS module");
        info.setParams(row);
        info.viewDidAppear();
        assertEquals("GPS module", label(info, "name"));

        UtilsApp.getAcct().set("name", "Carol");
        ConfigController acct = ControllerHelper.createControler("FormAcctController", "widget.form.t1", act);
        acct.viewDidAppear();
        assertEquals("Carol", label(acct, "name"));
    }

    @Test
    public void loginErrorShowsTheReasonAndSuccessSignsIn() {
        UtilsField.setLogin(0);
        ConfigController login = ControllerHelper.newCtrlCreator("LoginController", act);
        login.setTitle("LoginController");
        login.viewDidLoad();
        login.viewDidAppear();

        ControllerHelper.onNotify(new TreeNode(), reply("100001", "100103", "{}"));
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(UtilsField.login() <= 0);

        ControllerHelper.onNotify(new TreeNode(), reply("100001", "000000", "{\"uid\":\"u2\",\"ssk\":\"s2\"}"));
        assertEquals(1, UtilsField.login());
        assertEquals("u2", UtilsField.uid());
    }

    @Test
    public void aFailedGrantShowsTheReasonAndKeepsTheForm() {
        ConfigController grant = ControllerHelper.createControler("AuthTxController", "widget.form.t1", act);
        grant.viewDidAppear();
        ControllerHelper.onNotify(new TreeNode(), reply("900001", "100103", "{}"));
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(ControllerHelper._notify.contains(grant));
    }

    @Test
    public void deviceListShowsTheRepliedDevicesAndCountsThem() {
        ConfigController ctrl = list("DeviceListController", "absrecycview", "tname");
        ControllerHelper.onNotify(new TreeNode(), reply("900001", "000000",
                "{\"rows\":{\"[0001]\":{\"tid\":\"T1\",\"tname\":\"Van\",\"lloc\":{\"devst\":\"2\"}},"
                        + "\"[0002]\":{\"tid\":\"T2\",\"tname\":\"Truck\"}}}"));
        idle();
        assertEquals(2, recCount(ctrl));
        assertEquals("2", label(ctrl, "nall"));
        assertEquals("1", label(ctrl, "neng"));
        assertTrue(recRow(ctrl, 1), recRow(ctrl, 1).contains("Truck"));
    }

    @Test
    public void rentalFleetListShowsTheRepliedCarsAndTheStockCount() {
        ConfigController ctrl = list("RentDevsController", "absrecycview", "tname");
        ControllerHelper.onNotify(new TreeNode(), reply("900001", "000000",
                "{\"rows\":{\"[0001]\":{\"tid\":\"T1\",\"tname\":\"Van\",\"lloc\":{\"sdt\":\"1700000000\"}},"
                        + "\"[0002]\":{\"tid\":\"T2\",\"tname\":\"Truck\"}}}"));
        idle();
        assertEquals(2, recCount(ctrl));
        assertTrue(recRow(ctrl, 0).contains("Van"));
        // one car has never reported a position: it is still in stock
        assertEquals("1", label(ctrl, "nstock"));
    }

    @Test
    public void calendarShowsEachDaysFigureAndTheDaysTrips() {
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        TreeJson.parse(UtilsApp.gsAppCfg().node("widget.form.cal"), "{\"width\":360,\"height\":640,"
                + "\"txncode\":\"202403\",\"daycode\":\"202402\",\"calc_field\":\"km\",\"listcell\":\"widget.form.cell\","
                + "\"items\":{\"c\":{\"type\":\"calendarview\",\"id\":\"calendar\",\"width\":360,\"height\":120},"
                + "\"l\":{\"type\":\"absrecycview\",\"id\":\"listview\",\"width\":360,\"height\":120}}}");
        TreeJson.parse(UtilsApp.gsAppCfg().node("widget.form.cell"), String.format(CELL, "addr"));
        // a phone's screen (the window insets that set it do not come under Robolectric)
        ConfigActivity._width = 1080;
        ConfigActivity._screen_height = 1920;
        ConfigController ctrl = ControllerHelper.createControler("CalendarListController", "widget.form.cal", act);
        ctrl.viewDidAppear();
        ControllerHelper.onNotify(new TreeNode(), reply("202402", "000000",
                "{\"rows\":{\"[0]\":{\"txndate\":\"" + today + "\",\"km\":\"4321\"}}}"));
        idle();
        assertTrue(texts(ViewHelper.getCreator(ctrl.getVid(), "calendar").getView()).contains("4321"));
        ControllerHelper.onNotify(new TreeNode(), reply("202403", "000000",
                "{\"rows\":{\"[0]\":{\"addr\":\"Harbour Road\"}}}"));
        idle();
        assertEquals(1, recCount(ctrl));
        assertTrue(recRow(ctrl, 0).contains("Harbour Road"));
        // the range reaches back 184 days: tapping the month's first day asks for that day's trips
        ViewGroup week = (ViewGroup) ((com.haibin.calendarview.CalendarView) ViewHelper.getCreator(ctrl.getVid(), "calendar")
                .getView()).getMonthViewPager().getChildAt(0);
        UtilsApp.gsSwap().set("rptdetl.bgdt", "");
        for (int i = 0; i < 7; i++) {
            TextView cell = (TextView) week.getChildAt(i);
            if (cell.getText().toString().split("\n")[0].equals("1")) cell.performClick();
        }
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.set(first.get(java.util.Calendar.YEAR), first.get(java.util.Calendar.MONTH), 1, 0, 0, 0);
        assertEquals("" + first.getTimeInMillis() / 1000, UtilsApp.gsSwap().get("rptdetl.bgdt"));
    }

    @Test
    public void authorisationListShowsTheRepliedGrants() {
        ConfigController ctrl = list("AuthController", "abslistview", "auth_lname");
        ControllerHelper.onNotify(new TreeNode(), reply("900001", "000000",
                "{\"rows\":{\"[0001]\":{\"auth_lname\":\"Dave\"},\"[0002]\":{\"auth_lname\":\"Erin\"}}}"));
        idle();
        assertEquals(2, listView(ctrl).getAdapter().getCount());
        assertTrue(row(ctrl, 1).contains("Erin"));
    }

    @Test
    public void nfcListShowsTheCurrentDevicesCards() {
        ConfigController ctrl = list("NFCListController", "abslistview", "nfc_name");
        ControllerHelper.onNotify(new TreeNode(), reply("303169", "000000",
                "{\"nfcs\":{\"[0]\":{\"nfc_name\":\"Front door\"}}}"));
        idle();
        assertTrue(row(ctrl, 0).contains("Front door"));
    }

    @Test
    public void scheduleListShowsTheRepliedSchedules() {
        ConfigController ctrl = list("ScheduleController", "abslistview", "sname");
        ControllerHelper.onNotify(new TreeNode(), reply("900001", "000000",
                "{\"rows\":{\"[0001]\":{\"sname\":\"Morning start\"}}}"));
        idle();
        assertEquals(1, listView(ctrl).getAdapter().getCount());
        assertTrue(row(ctrl, 0).contains("Morning start"));
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 360, 300);
    }

    /** Taps row pos of the picker's list. */
    static void tap(RecyclerView rv, int pos) {
        layout(rv);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    @Test
    public void carModelPickerWalksBrandSeriesModelAndFillsTheForm() {
        TreeJson.parse(UtilsApp.gsAppCfg().node("widget.form.origin"), "{\"width\":360,\"height\":640,\"items\":{"
                + "\"a\":{\"type\":\"abslabel\",\"id\":\"b\",\"field\":\"vel_brand\"},"
                + "\"c\":{\"type\":\"abslabel\",\"id\":\"m\",\"field\":\"vel_model\"}}}");
        TreeJson.parse(UtilsApp.gsAppCfg().node("widget.tableView.carbrand"), "{\"field\":\"name\"}");
        TreeJson.parse(UtilsApp.gsAppCfg().node("widget.form.car"), "{\"width\":360,\"height\":640}");
        ConfigController origin = ControllerHelper.createControler("FormController", "widget.form.origin", act);
        ConfigController picker = ControllerHelper.createControler("CarModelController", "widget.form.car", act);
        picker.setOriVid(origin.getVid());
        picker.viewDidAppear();
        RecyclerView rv = find(picker, RecyclerView.class);

        ControllerHelper.onNotify(new TreeNode(), reply("201211", "000000",
                "{\"rows\":{\"[0]\":{\"idx\":\"A\",\"name\":\"Audi\"},\"[1]\":{\"idx\":\"B\",\"name\":\"BMW\"}}}"));
        idle();
        assertEquals(2, rv.getAdapter().getItemCount());
        tap(rv, 1);
        assertEquals("BMW", UtilsApp.gsSwap().get("car.brand"));
        ControllerHelper.onNotify(new TreeNode(), reply("201212", "000000", "{\"rows\":{\"[0]\":{\"name\":\"X\"}}}"));
        idle();
        tap(rv, 0);
        ControllerHelper.onNotify(new TreeNode(), reply("201213", "000000", "{\"rows\":{\"[0]\":{\"name\":\"X5\"}}}"));
        idle();
        tap(rv, 0);
        assertEquals("BMW", label(origin, "b"));
        assertEquals("X5", label(origin, "m"));
    }

    @Test
    public void controllerActionOpensAMapScreenAndAsksTheServerForItsForm() throws Exception {
        TreeJson.parse(UtilsApp.gsAppCfg().node("actions.test.track"),
                "{\"steps\":{\"a\":{\"type\":\"controller\",\"controller\":\"TrackController\","
                        + "\"widget\":\"widget.form.t1\"}}}");
        CmdHelper.ctrlAction(null, "actions.test.track", -1, "");
        idle();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("TrackController", next.getStringExtra("controller"));
        // the form request reaches Server's address (the stand-in), framed by its length
        try (Socket s = backend.accept()) {
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            StringBuilder got = new StringBuilder();
            long end = System.currentTimeMillis() + 5000;
            while (!got.toString().contains("108210") && System.currentTimeMillis() < end) {
                int n = in.read(buf);
                if (n < 0) break;
                got.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            }
            assertTrue(got.toString(), got.toString().contains("108210"));
        }
    }
}
