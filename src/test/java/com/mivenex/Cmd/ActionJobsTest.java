/*
 * Robolectric tests that drive CmdHelper the way the app does. Each test writes steps as JSON into
 * the app config under a fresh path, or uses an action already in the config. It fires that action
 * with an End delegate to catch the outcome, then runs the main looper so the posted steps
 * complete. Probe steps record their ids in a shared list, which shows how far a chain got.
 * Results are read from End.ret: null means the chain has not finished, zero means it went
 * through, and a negative value means a step stopped it. Dialogs are driven through ShadowDialog
 * and button clicks. Shared stores (swap, app config, trans) persist across tests and are reset or
 * overwritten in setUp and by each test.
 */
package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.allure.thirdlogin.SocialApi;
import com.karics.library.zxing.android.CaptureActivity;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.mivenex.jbs.R;
import com.touchid.fingerprint.FingerprintVerifyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Config actions as the app fires them: an action node in the app config, run by CmdHelper, ends
 * in a dialog, a field, an intent or the next step; the branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionJobsTest {

    /** A step that records that it ran and lets the chain go on. */
    public static class Probe implements IAction {
        /**
         * Static because CmdHelper creates Probe from its class, not from an instance the test
         * holds; setUp clears it so each test starts empty.
         */
        static List<String> ran = new ArrayList<>();

        public String type() {
            return "";
        }

        public int execute(TreeNode w, TreeNode cfg, TreeNode pkg, int slot, int vid) {
            // Records the step's own "id" attribute, so a list such as [b] names exactly which
            // steps ran.
            ran.add(cfg.get("id"));
            // Reports result 0 on the step's slot, which is what lets CmdHelper go on to the next
            // step or end the action with 0.
            CmdHelper.sendMessage(slot, 0, null);
            return 0;
        }

        public void finish(TreeNode a, TreeNode b) {
        }
    }

    /** The end of a fired action, or the slot a sender answers: its result, once. */
    public static class End implements IAction.Delegate {
        /**
         * Null until finishExecute runs; the tests use null to mean the action is still waiting,
         * for example on a dialog or a delay.
         */
        public Integer ret;
        public TreeNode rsp;

        public void beginExecute(int s, TreeNode p) {
        }

        public void endExecute(int s, TreeNode p) {
        }

        public void finishExecute(int s, TreeNode p) {
            ret = s;
            // Never left null, so UtilsField.getRetCode can read it even when the action answered
            // without a response.
            rsp = p == null ? new TreeNode() : p;
        }

        public void exceptinExecute(int s, TreeNode p) {
            // A failing step is recorded like a normal end, with the same code and response, so a
            // test sees only the sign of ret.
            finishExecute(s, p);
        }
    }

    ConfigActivity act;
    /**
     * Counts fire calls so each one writes under its own path: actions.test.a0, then a1, and so
     * on.
     */
    int n = 0;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // Dialogs and started activities in the tests go through this activity, which is what
        // shadowOf(act) and ShadowDialog then inspect.
        ConfigActivity._topActivity = act;
        ConfigActivity._mainAct = Robolectric.buildActivity(MainActivity.class).get();
        CmdHelper.init();
        // Makes "type":"probe" in the JSON steps resolve to Probe.
        CmdHelper._inst.put("probe", Probe.class);
        Probe.ran.clear();
        // The swap store outlives a test; clearing it removes fields such as name, code or phone
        // set by earlier tests.
        UtilsApp.gsSwap().clear();
        // Steps that carry "info":"lang.t.info" read their texts from these four keys, so an
        // alert's title reads "Title" and a failed compare shows "Message".
        UtilsApp.gsSwap().set("lang.t.info.title", "Title");
        UtilsApp.gsSwap().set("lang.t.info.message", "Message");
        UtilsApp.gsSwap().set("lang.t.info.button1", "OK");
        UtilsApp.gsSwap().set("lang.t.info.button2", "Cancel");
    }

    @After
    public void tearDown() {
        // Closes any input window a test left open so it cannot catch the next test's back press.
        ActionMngInput.closeWnd();
        ConfigActivity._mainAct = null;
    }

    /** Puts the steps (JSON) into the app config as an action and fires it by its path. */
    End fire(String steps) {
        return fire(steps, "");
    }

    End fire(String steps, String trans) {
        String path = "actions.test.a" + (n++);
        TreeNode action = UtilsApp.gsAppCfg().node(path);
        action.clear(); // the app config outlives a test: no steps left from an earlier one
        // Each key of the steps object is one step; the tests rely on a running before b.
        TreeJson.parse(action, "{\"steps\":" + steps + "}");
        End end = new End();
        // The trans argument names a node of gsTrans handed to the action as its data: openmap
        // reads lat and lng from "pos", and devexp reads tid from "t9".
        CmdHelper.ctrlAction(null, path, end, -1, trans);
        // Runs the steps that are due now; anything posted with a delay still waits, which the
        // delay test relies on.
        idle();
        return end;
    }

    public static void idle() {
        // Runs only tasks already due; delayed work needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        // The latest dialog in the process, which may be one from an earlier fire in the same test
        // if the current step showed none.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    static void press(int id) {
        dialog().findViewById(id).performClick();
        // Idles after the click so the handler's posted work and the following steps run before
        // the test checks ret.
        idle();
    }

    @Test
    public void ifGoesOnWhenItsConditionHoldsAndStopsWhenNot() {
        UtilsApp.gsSwap().set("speed", "80");
        // With speed 80, "gt" against 60 holds, so b runs and the action ends with 0.
        End yes = fire("{\"a\":{\"type\":\"if\",\"field\":\"speed\",\"op\":\"gt\",\"value\":\"60\"},\"b\":{\"type\":\"probe\",\"id\":\"b\"}}");
        assertEquals(Integer.valueOf(0), yes.ret);
        assertEquals("[b]", Probe.ran.toString());

        // false: the "false" action runs instead and the chain stops before b
        TreeJson.parse(UtilsApp.gsAppCfg().node("actions.test.other"), "{\"type\":\"probe\",\"id\":\"other\"}");
        // 80 "lt" 60 fails, so the action named by "false" runs its probe, and b is skipped with a
        // negative result.
        Probe.ran.clear();
        End no = fire("{\"a\":{\"type\":\"if\",\"field\":\"speed\",\"op\":\"lt\",\"value\":\"60\",\"false\":\"actions.test.other\"},"
                + "\"b\":{\"type\":\"probe\",\"id\":\"b\"}}");
        assertTrue(no.ret < 0);
        assertEquals("[other]", Probe.ran.toString());
    }

    @Test
    public void fieldCompareAndCheckStopAFormWithAnAlert() {
        UtilsApp.gsSwap().set("pwd", "secret");
        UtilsApp.gsSwap().set("pwd2", "secret");
        // Equal fields let the chain go on to b.
        assertEquals(Integer.valueOf(0), fire("{\"a\":{\"type\":\"fldcmp\",\"field1\":\"pwd\",\"field2\":\"pwd2\"},\"b\":{\"type\":\"probe\",\"id\":\"b\"}}").ret);
        assertEquals("[b]", Probe.ran.toString());

        UtilsApp.gsSwap().set("pwd2", "other");
        End end = fire("{\"a\":{\"type\":\"fldcmp\",\"field1\":\"pwd\",\"field2\":\"pwd2\",\"info\":\"lang.t.info\"},\"b\":{\"type\":\"probe\",\"id\":\"c\"}}");
        // Differing fields show the info alert and stop the chain before c, so the list still
        // holds only b from the first fire.
        assertTrue(end.ret < 0);
        assertEquals("Message", ((TextView) dialog().findViewById(R.id.msg)).getText().toString());
        assertEquals("[b]", Probe.ran.toString());

        // a missing field fails fldchk; a long enough one passes
        End miss = fire("{\"a\":{\"type\":\"fldchk\",\"fields\":{\"phone\":{\"min\":\"11\",\"info\":\"lang.t.info\"}}}}");
        // With no phone in swap the length check fails; the value set next has 11 characters,
        // which meets "min":"11".
        assertTrue(miss.ret < 0);
        UtilsApp.gsSwap().set("phone", "13800000000");
        assertEquals(Integer.valueOf(0), fire("{\"a\":{\"type\":\"fldchk\",\"fields\":{\"phone\":{\"min\":\"11\"}}}}").ret);
    }

    @Test
    public void delayRunsTheNextStepLater() {
        End end = fire("{\"a\":{\"type\":\"delay\",\"delay\":\"1000\"},\"b\":{\"type\":\"probe\",\"id\":\"b\"}}");
        // Straight after firing, the 1000 ms delay has not elapsed, so neither b nor the end has
        // run.
        assertNull(end.ret);
        assertTrue(Probe.ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Integer.valueOf(0), end.ret);
        assertEquals("[b]", Probe.ran.toString());
    }

    /** Job 35: a tip goes by itself after a while, and at once on a tap, so the title bar under it is free again. */
    @Test
    public void aTipGoesAfterAWhileAndOnATap() {
        android.view.View root = act.getWindow().getDecorView();
        CmdHelper.ctrlAction(null, "actions.acct.tips", new End(), -1, "");
        idle();
        // The tap removes the tip at once, without waiting for its timeout.
        com.mivenex.start.StartJobTest.tap(com.mivenex.start.StartJobTest.shown(root, TextView.class, "This is a tip"));
        idle();
        assertNull(com.mivenex.start.StartJobTest.shown(root, TextView.class, "This is a tip"));
        CmdHelper.ctrlAction(null, "actions.acct.tips", new End(), -1, "");
        idle();
        assertNotNull(com.mivenex.start.StartJobTest.shown(root, TextView.class, "This is a tip"));
        // The second tip is left alone; five seconds of looper time are enough for it to go by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(com.mivenex.start.StartJobTest.shown(root, TextView.class, "This is a tip"));
    }

    /** Job 35 (tips, sheet, four-button confirm) and 30 (authsheet, sharewx) on the shipped config's actions (Settings, Account and more). */
    @Test
    public void tipSheetConfirmAndSignInSheetAndShareReachTheirEnds() {
        CmdHelper.ctrlAction(null, "actions.acct.tips", new End(), -1, "");
        idle();
        assertNotNull(com.mivenex.start.StartJobTest.shown(act.getWindow().getDecorView(), TextView.class, "This is a tip"));

        // the sheet: Cancel closes it and runs nothing; its Toast item runs the toast action
        for (String item : new String[]{"Cancel", "Toast"}) {
            End sheet = new End();
            CmdHelper.ctrlAction(null, "actions.acct.sheet", sheet, -1, "");
            idle();
            Dialog d = dialog();
            com.mivenex.start.StartJobTest.shown(d.getWindow().getDecorView(), TextView.class, item).performClick();
            idle();
            assertFalse(d.isShowing());
            // Cancel closes the sheet without ending the action, so ret stays null; the Toast item
            // ends it with 0.
            assertEquals(item.equals("Toast") ? Integer.valueOf(0) : null, sheet.ret);
        }
        assertEquals("This is a toast", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // the four-button confirm: Later stops the chain, OK goes on
        for (int button : new int[]{R.id.btn3, R.id.btn1}) {
            End confirm = new End();
            CmdHelper.ctrlAction(null, "actions.acct.confirm2", confirm, -1, "");
            idle();
            assertEquals("Later", ((TextView) dialog().findViewById(R.id.btn3)).getText().toString());
            press(button);
            // String.valueOf is used because ret could be null: Later gives "-1" and OK gives "0".
            assertEquals(button == R.id.btn1 ? "0" : "-1", String.valueOf(confirm.ret));
        }

        CmdHelper.ctrlAction(null, "actions.acct.authsheet", new End(), -1, "");
        idle();
        assertNotNull(com.mivenex.start.StartJobTest.shown(dialog().getWindow().getDecorView(), TextView.class, "WeChat"));
        assertNotNull(com.mivenex.start.StartJobTest.shown(dialog().getWindow().getDecorView(), TextView.class, "QQ"));

        MyApplication.getInstance().initThird(act);
        // initThird wires SocialApi to this activity; lastShare is cleared so the assertion below
        // sees only this action's share.
        SocialApi.lastShare = null;
        CmdHelper.ctrlAction(null, "actions.acct.sharewx", new End(), -1, "");
        idle();
        assertEquals("My car", ((com.allure.thirdlogin.share_media.ShareWebMedia) SocialApi.lastShare).title);
    }

    /** Job 10: Check for update (actions.acct.appcheck) asks the stand-in's update entry (made newer than the app's own), offers its newer version; OK opens the download. */
    @Test(timeout = 300000)
    public void updateCheckOffersTheNewerVersionAndOkOpensItsDownload() throws Exception {
        // A free local port for the backend, with the update URL pointed at it before the action
        // reads the config.
        int http = TransportJobsTest.free();
        UtilsApp.gsAppCfg().set("application.distribute.update_url", "http://127.0.0.1:" + http + "/update");
        TreeNode data = com.mivenex.backend.StandInBackend.load("stubs/backend-data.json");
        // Sets the update entry's vercode to 2 so the app sees a newer version and offers it.
        data.set("update.vercode", "2");
        com.mivenex.backend.StandInBackend.start(0, 0, 0, http, data);
        try {
            CmdHelper.ctrlAction(null, "actions.acct.appcheck", new End(), -1, "");
            // The check goes over HTTP, so the test polls until the offer dialog is showing
            // instead of only idling the looper.
            com.mivenex.start.StartJobTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            press(R.id.ok);
            // The download address comes from the loaded backend data as it stands, so its port is
            // not the free port used for the check.
            assertEquals("http://127.0.0.1:3080/jbs/app.apk", shadowOf(act.getApplication()).getNextStartedActivity().getDataString());
        } finally {
            // Stopped in finally so the port and server do not outlive a failed assertion.
            com.mivenex.backend.StandInBackend.stop();
        }
    }

    @Test
    public void alertWaitsForOkAndConfirmCancelStops() {
        End alert = fire("{\"a\":{\"type\":\"alert\",\"info\":\"lang.t.info\"},\"b\":{\"type\":\"probe\",\"id\":\"b\"}}");
        assertEquals("Title", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        // The alert holds the chain until OK is pressed.
        assertNull(alert.ret);
        press(R.id.ok);
        assertEquals(Integer.valueOf(0), alert.ret);
        assertEquals("[b]", Probe.ran.toString());

        End confirm = fire("{\"a\":{\"type\":\"confirm\",\"info\":\"lang.t.info\"},\"b\":{\"type\":\"probe\",\"id\":\"c\"}}");
        press(R.id.cancel);
        // Cancel stops the chain before c, so the list still shows only b.
        assertTrue(confirm.ret < 0);
        assertEquals("[b]", Probe.ran.toString());

        End cmdConfirm = fire("{\"a\":{\"type\":\"cmdconfirm\"},\"b\":{\"type\":\"probe\",\"id\":\"d\"}}");
        press(R.id.cancel);
        // cmdconfirm has no info key but still shows a dialog with a cancel button, which stops
        // the chain the same way.
        assertTrue(cmdConfirm.ret < 0);
        assertEquals("[b]", Probe.ran.toString());
    }

    @Test
    public void inputPutsTheValueIntoItsField() {
        End end = fire("{\"a\":{\"type\":\"input\",\"info\":\"lang.t.info\",\"field\":\"name\"},\"b\":{\"type\":\"probe\",\"id\":\"b\"}}");
        assertNotNull(ActionMngInput.getRoot());
        ((EditText) dialog().findViewById(R.id.editText)).setText("Car 1");
        // OK copies the edit text into the step's "field" in swap and lets the chain end with 0.
        press(R.id.ok);
        assertEquals("Car 1", UtilsApp.gsSwap().get("name"));
        assertEquals(Integer.valueOf(0), end.ret);
        // False because OK already closed the input window, so there is nothing left for back to
        // close.
        assertFalse(ActionMngInput.closeWnd());
    }

    @Test
    public void backOnTheInputWindowStopsTheChain() {
        End end = fire("{\"a\":{\"type\":\"input\",\"info\":\"lang.t.info\",\"field\":\"name\"},\"b\":{\"type\":\"probe\",\"id\":\"b\"}}");
        assertNull(end.ret);
        // True means a window was open and got closed; the chain then ends negative and b never
        // runs.
        assertTrue(ActionMngInput.closeWnd()); // what the back key does
        idle();
        assertTrue(end.ret < 0);
        assertTrue(Probe.ran.isEmpty());
    }

    @Test
    public void phoneMailUrlAndMapStartTheirIntents() {
        fire("{\"a\":{\"type\":\"callphone\",\"phone\":\"10086\"}}");
        Intent dial = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        fire("{\"a\":{\"type\":\"email\",\"email\":\"a@b.c\"}}");
        assertEquals("mailto:a@b.c", shadowOf(act).getNextStartedActivity().getDataString());

        fire("{\"a\":{\"type\":\"openurl\",\"url\":\"http://127.0.0.1/x\"}}");
        assertEquals("http://127.0.0.1/x", shadowOf(act).getNextStartedActivity().getDataString());

        TreeJson.parse(UtilsApp.gsTrans().node("pos"), "{\"lat\":\"22.5\",\"lng\":\"114.1\"}");
        fire("{\"a\":{\"type\":\"openmap\"}}", "pos");
        // lat and lng come from the trans node "pos", giving a geo query with those two values.
        assertEquals("geo:0,0?q=22.5,114.1", shadowOf(act).getNextStartedActivity().getDataString());

        // a missing number stops the chain
        UtilsApp.gsAppCfg().set("application.service.call", "");
        // With the config's fallback number emptied and no "phone" on the step, callphone has no
        // number and stops the chain.
        assertTrue(fire("{\"a\":{\"type\":\"callphone\"},\"b\":{\"type\":\"probe\",\"id\":\"b\"}}").ret < 0);
        assertTrue(Probe.ran.isEmpty());
    }

    @Test
    public void fieldsAreMadeAndTouched() {
        UtilsApp.gsSwap().set("lat", "22.5");
        UtilsApp.gsSwap().set("lng", "114.1");
        fire("{\"a\":{\"type\":\"fldmake\",\"field\":\"pos\",\"format\":\"{lat},{lng}\"},\"b\":{\"type\":\"fldtouch\",\"field\":\"seen\",\"value\":\"1\"}}");
        // fldmake fills each {name} in the format from swap: "{lat},{lng}" becomes "22.5,114.1".
        assertEquals("22.5,114.1", UtilsApp.gsSwap().get("pos"));
        assertEquals("1", UtilsApp.gsSwap().get("seen"));
    }

    @Test
    public void expiredDeviceStopsTheChain() {
        TreeNode dev = UtilsApp.getDevices().node("T9");
        dev.set("tid", "T9");
        // expire_date is in epoch seconds; a minute in the past counts as expired.
        dev.set("expire_date", System.currentTimeMillis() / 1000 - 60);
        TreeJson.parse(UtilsApp.gsTrans().node("t9"), "{\"tid\":\"T9\"}");
        String steps = "{\"a\":{\"type\":\"devexp\"},\"b\":{\"type\":\"probe\",\"id\":\"b\"}}";
        // The trans node t9 supplies tid T9, which selects the device record set above.
        assertTrue(fire(steps, "t9").ret < 0);
        assertTrue(Probe.ran.isEmpty());

        dev.set("expire_date", System.currentTimeMillis() / 1000 + 3600);
        // An hour ahead is still valid, so b runs and the action ends with 0.
        assertEquals(Integer.valueOf(0), fire(steps, "t9").ret);
        assertEquals("[b]", Probe.ran.toString());
    }

    @Test
    public void paymentAnswersUnpaid() {
        End end = fire("{\"a\":{\"type\":\"payinv\"},\"b\":{\"type\":\"probe\",\"id\":\"b\"}}");
        assertTrue(end.ret < 0);
        // The payment step stops the chain with this return code and leaves payJump at 0.
        assertEquals("EC2100", UtilsField.getRetCode(end.rsp));
        assertEquals(0, UtilsVar.payJump());
        assertTrue(Probe.ran.isEmpty());
    }

    /** Job 30: QQ sign-in keeps its code; the WeChat bind (actions.third.bind.showwx) takes the backend stand-in's user and leaves no dialog. */
    @Test(timeout = 300000)
    public void signInReportsItsOutcome() throws Exception {
        MyApplication.getInstance().initThird(act);
        End cancel = fire("{\"a\":{\"type\":\"shareqq\",\"method\":\"login\"}}");
        // SocialApi's outcome at this point (setOutcome is only called later) makes the login end
        // with code EC2100.
        assertEquals("EC2100", UtilsField.getRetCode(cancel.rsp));

        SocialApi.setOutcome(SocialApi.COMPLETE);
        SocialApi.setAuthCode("c1");
        try {
            End done = fire("{\"a\":{\"type\":\"shareqq\",\"method\":\"login\"},\"b\":{\"type\":\"probe\",\"id\":\"b\"}}");
            assertEquals(Integer.valueOf(0), done.ret);
            // A completed login stores the auth code in swap under third.qq.code.
            assertEquals("c1", UtilsApp.gsSwap().get("third.qq.code"));

            int http = TransportJobsTest.free();
            UtilsApp.gsAppCfg().set("application.third.weixin.api", "http://127.0.0.1:" + http);
            com.mivenex.backend.StandInBackend.start(0, 0, 0, http, com.mivenex.backend.StandInBackend.load("stubs/backend-data.json"));
            SocialApi.setAuthCode("standin-code");
            End wx = new End();
            Dialog shown = ShadowDialog.getLatestDialog();
            CmdHelper.ctrlAction(null, "actions.third.bind.showwx", wx, -1, "");
            // The bind goes over HTTP to the backend, so the test polls for the end instead of
            // idling.
            com.mivenex.start.StartJobTest.await(() -> wx.ret != null);
            assertEquals("", UtilsField.getRetCode(wx.rsp));
            assertEquals("Demo WeChat", UtilsApp.gsSwap().get("third.wx.nickname"));
            assertEquals("wx-union-1", UtilsApp.gsSwap().get("third.wx.union_id"));
            assertTrue(ShadowDialog.getLatestDialog() == shown); // no alert, no waiting dialog left
        } finally {
            // Put back to CANCEL so later tests see the same outcome as the first login here.
            SocialApi.setOutcome(SocialApi.CANCEL);
            com.mivenex.backend.StandInBackend.stop();
        }
    }

    @Test
    public void fingerprintLoginNeedsAnEnrolledFinger() {
        End none = fire("{\"a\":{\"type\":\"settouch\",\"mode\":\"set\"}}");
        // With no finger enrolled, settouch ends negative.
        assertTrue(none.ret < 0);

        FingerprintVerifyManager.setEnrolled(1);
        try {
            // Queues a successful touch before firing, so the verification the step starts
            // succeeds and touchid is stored as "1".
            FingerprintVerifyManager.touch(FingerprintVerifyManager.SUCCEEDED);
            End set = fire("{\"a\":{\"type\":\"settouch\",\"mode\":\"set\"}}");
            assertEquals(Integer.valueOf(0), set.ret);
            assertEquals("1", UtilsField.config().get("touchid"));
        } finally {
            // Reset in finally so enrolment does not carry into other tests.
            FingerprintVerifyManager.setEnrolled(0);
        }
    }

    @Test
    public void scanStartsTheScannerAndTakesItsCode() {
        // Granted up front so the scan step starts the capture activity directly.
        shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        End end = fire("{\"a\":{\"type\":\"scancode\",\"field\":\"code\"}}");
        Intent scan = shadowOf(act).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Delivers the scanned text to the activity as the capture screen would; the step writes
        // it into its field and ends with 0.
        act.invCallView("SN-1");
        idle();
        assertEquals("SN-1", UtilsApp.gsSwap().get("code"));
        assertEquals(Integer.valueOf(0), end.ret);
    }

    @Test
    public void licenceIsShownUntilAccepted() {
        UtilsApp.gsAppCfg().set("application.user.license", "lang.t.info");
        // Clearing the stored flag makes showLience treat the licence as not yet accepted.
        UtilsVar.setString("lience", "");
        UtilsDialog.showLience();
        idle();
        Dialog d = dialog();
        assertEquals("Message", ((TextView) d.findViewById(R.id.msg)).getText().toString());
        press(R.id.ok);
        assertEquals("1", UtilsVar.getString("lience"));
        UtilsDialog.showLience();
        idle();
        // After OK stored "1", a second showLience opens no dialog, so the latest one is still d.
        assertTrue(ShadowDialog.getLatestDialog() == d); // no new dialog
    }
}
