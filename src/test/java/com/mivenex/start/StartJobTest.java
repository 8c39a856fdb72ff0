package com.mivenex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivenex.Activity.SplashActivity;
import com.mivenex.Cmd.TransportJobsTest;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.backend.StandInBackend;
import com.mivenex.jbs.wxapi.MainActivity;

import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start (README "Start the program") as a user goes through it, on the app's own config: the
 * launcher intent, the privacy dialog, the sign-in form, the device list from the backend
 * stand-in, the device page and a command whose new device state comes back into the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartJobTest {
    static final String DATA = "{\"accounts\":{\"U1\":{\"lname\":\"demo\",\"paswd\":\"pw1234\",\"roleid\":\"R01\",\"devs\":{\"T1\":\"1\"}}},\"sessions\":{\"S1\":\"U1\"},"
            + "\"devices\":{\"T1\":{\"dev_name\":\"Car A\",\"dtype\":\"JB01\",\"rtype\":\"1\","
            + "\"lloc\":{\"gsmol\":\"1\",\"lockst\":\"1\",\"eng\":\"0\",\"sdt\":\"1765000000\"}}}}";

    @Before
    public void setUp() throws Exception {
        // Server's settings point at the stand-in on this machine, on free ports
        UtilsApp.checkAppStatus();
        int http = TransportJobsTest.free();
        TransportJobsTest.serverHere(TransportJobsTest.free(), 10000);
        UtilsApp.gsAppCfg().set("application.server.url", "http://127.0.0.1:" + http + "/cmd");
        UtilsApp.gsAppCfg().set("application.server.config", "http://127.0.0.1:" + http + "/");
        UtilsApp.gsAppCfg().set("application.distribute.update_url", "http://127.0.0.1:" + http + "/update");
        Server.checkDomain();
        TreeNode data = new TreeNode();
        TreeJson.parse(data, DATA);
        StandInBackend.start(Server.getPortCmd(), Server.getPortStatus2(), Server.getPortTrack(),
                new URL(Server.getUrl()).getPort(), data);
    }

    @After
    public void tearDown() throws Exception {
        StandInBackend.stop();
        // the next start signs in again (the app keeps its sign-in and devices in static trees)
        UtilsApp.gsRuntime().clear();
        UtilsApp.getDevices().clear();
        com.mivenex.Utils.SpUtil.getInstance().setLogin(null); // its preferences outlive the test's app
        com.mivenex.Cmd.SendAction.t_listtermst = 0; // the list request's 3 s hold-off would drop the next sign-in's
        // The app's 500 ms tick thread outlives the test unless its sequence moves on (the field
        // handles are looked up one by one: some of the class's field types are not on the path).
        MethodHandles.Lookup app = MethodHandles.privateLookupIn(MyApplication.class, MethodHandles.lookup());
        Thread tick = (Thread) app.findVarHandle(MyApplication.class, "mCheckThread", Thread.class).get(MyApplication.getInstance());
        app.findVarHandle(MyApplication.class, "_sseq", long.class).set(MyApplication.getInstance(), -1L);
        if (tick != null) tick.join(3000);
        // the app's BLE start binds the beacon scanner, which outlives the app: the next start binds it again
        BeaconManager.getInstanceForApplication(MyApplication.getInstance()).unbind(MyApplication.getInstance());
    }

    /**
     * Runs the main looper in short steps (well below the app's 3 s BLE start), giving the app's
     * threads and the stand-ins time, until ok; 60 s at most (a shared, busy machine).
     */
    public static boolean await(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !ok.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** The launcher's activity, built from the manifest's launcher intent. */
    static Activity launch() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return splash;
    }

    /** The main screen as the start opens it: the launcher's splash, its privacy dialog agreed. */
    public static Activity mainScreen() throws InterruptedException {
        Activity splash = launch();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(com.mivenex.jbs.R.id.ok));
        await(() -> splash.isFinishing());
        Intent next = startedMain();
        assertNotNull("the splash starts the main screen", next);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The intent the app started for its main screen, if any (a permission request is passed over). */
    static Intent startedMain() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) return next;
        }
        return null;
    }

    /** The shown views of a window whose text (or hint) is text and whose class is type. */
    public static <T extends TextView> T shown(View root, Class<T> type, String text) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) all.add(((ViewGroup) v).getChildAt(k));
            if (!type.isInstance(v) || !v.isShown()) continue;
            TextView t = (TextView) v;
            if (text.equals(t.getText().toString()) || (t.getHint() != null && text.equals(t.getHint().toString()))) return type.cast(v);
        }
        return null;
    }

    /** Clicks the view, or its nearest ancestor that takes clicks (a list row, a tab). */
    public static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** From the launcher, past the privacy dialog, to the sign-in form filled in and sent; the main window. */
    static View signIn(String name, String password) throws Exception {
        Activity main = mainScreen();
        final View root = main.getWindow().getDecorView();

        // the first interactive screen is the sign-in form
        assertTrue(await(() -> shown(root, EditText.class, "User name") != null));
        submit(root, name, password);
        return root;
    }

    /** Fills the shown sign-in form and sends it. */
    static void submit(View root, String name, String password) {
        shown(root, EditText.class, "User name").setText(name);
        shown(root, EditText.class, "Password").setText(password);
        tap(shown(root, Button.class, "Sign in"));
    }

    @Test(timeout = 300000)
    public void fromTheLauncherThroughLoginToADeviceCommandAndItsStatus() throws Exception {
        final View root = signIn("demo", "pw1234");

        // the device list comes from the stand-in
        assertTrue("device list", await(() -> shown(root, TextView.class, "Car A") != null));
        tap(shown(root, TextView.class, "Car A"));
        tap(shown(root, TextView.class, "Device"));
        assertTrue(await(() -> shown(root, TextView.class, "Locked") != null));

        // the command reaches the stand-in, and the device's pushed status comes into the screen
        tap(shown(root, Button.class, "Unlock"));
        assertTrue(await(() -> StandInBackend.data().get("devices.T1.lloc.lockst").equals("0")));
        assertTrue("status on screen", await(() -> shown(root, TextView.class, "Unlocked") != null));
    }

    /** Job 3: the shipped config's side menu (application.window.drawer) opens by the device list's Menu, naming the chosen device; Back closes it. */
    @Test(timeout = 300000)
    public void sideMenuOpensFromTheDeviceListAndBackClosesIt() throws Exception {
        StandInBackend.data().replace(StandInBackend.load("stubs/backend-data.json"));
        final View root = signIn("demo", "demo1234");
        assertTrue(await(() -> shown(root, Button.class, "Sign in") == null));
        tap(shown(root, TextView.class, "Devices"));
        assertTrue(await(() -> shown(root, TextView.class, "Car 2") != null));
        tap(shown(root, TextView.class, "Car 2"));
        assertNull(shown(root, Button.class, "Close menu"));
        tap(shown(root, Button.class, "Menu"));
        assertTrue(await(() -> shown(root, Button.class, "Close menu") != null));
        assertNotNull(shown((View) shown(root, Button.class, "Close menu").getParent(), TextView.class, "Car 2"));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(await(() -> shown(root, Button.class, "Close menu") == null));
    }

    /** The list row (cell) showing text: the nearest ancestor holding a Pair button. */
    static View row(View root, String text) {
        View v = shown(root, TextView.class, text);
        while (shown(v, Button.class, "Pair") == null) v = (View) v.getParent();
        return v;
    }

    @Test(timeout = 300000)
    public void aWrongPasswordShowsTheLanguageFilesMessage() throws Exception {
        signIn("demo", "wrong");
        assertTrue(await(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Signed in as the shipped data's demo user, Car 1 chosen, on its device page; the main window. */
    static View carOnePage() throws Exception {
        return carPage("Car 1");
    }

    /** Signed in as the shipped data's demo user, that car chosen, on its device page; the main window. */
    static View carPage(String car) throws Exception {
        StandInBackend.data().replace(StandInBackend.load("stubs/backend-data.json"));
        final View root = signIn("demo", "demo1234");
        assertTrue(await(() -> shown(root, TextView.class, "Devices") != null));
        tap(shown(root, TextView.class, "Devices"));
        assertTrue(await(() -> shown(root, TextView.class, car) != null));
        tap(shown(root, TextView.class, car));
        tap(shown(root, TextView.class, "Device"));
        assertTrue(await(() -> shown(root, Button.class, "NFC keys") != null));
        return root;
    }

    @Test(timeout = 300000)
    public void nfcKeysFromTheShippedDataPairAKeyAndTheNextListHasIt() throws Exception {
        final View root = carOnePage();
        tap(shown(root, Button.class, "NFC keys"));
        // the list comes from the data file: key 00 is paired there (the screen's own defaults are not)
        assertTrue(await(() -> shown(root, TextView.class, "Android 00") != null
                && shown(row(root, "Android 00"), TextView.class, "Paired") != null));
        tap(shown(row(root, "Android 01"), Button.class, "Pair"));
        assertTrue(await(() -> StandInBackend.data().get("devices.T0001.tables.nfcs.01.status").equals("1")));
        // the 303167 reply marks it paired on the screen; the next list (102170) replaces the rows
        // with the stand-in's, which would undo that had the stand-in not kept it
        assertTrue(await(() -> UtilsApp.gsTxnRecv().get("sys_head.code").equals("102170")
                && UtilsField.curdev().get("nfcs.01.status").equals("1")));
    }

    /** Job 29: the shipped data's Car 2 has expired: once the main screen shows again, the pay screen opens. */
    @Test(timeout = 120000)
    public void anExpiredDeviceOpensThePayScreen() throws Exception {
        final View root = carOnePage();
        tap(shown(root, Button.class, "NFC keys"));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(await(() -> shown(root, Button.class, "Pay for the service") != null));
    }

    /**
     * Job 9/29: a command to the expired Car 2 shows the expired alert and the pay screen; the
     * stand-in never gets it. After the alert's OK, one Back leaves the pay screen.
     */
    @Test(timeout = 300000)
    public void aCommandToAnExpiredDeviceShowsTheExpiredAlertAndIsNotSent() throws Exception {
        final View root = carPage("Car 2");
        tap(shown(root, Button.class, "Unlock"));
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "The service of this device has expired") != null));
        assertTrue(await(() -> shown(root, Button.class, "Pay for the service") != null));
        assertEquals("", StandInBackend.data().get("devices.T0002.lloc.cact"));
        tap(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "OK"));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(await(() -> shown(root, Button.class, "Unlock") != null));
        assertNull(shown(root, Button.class, "Pay for the service"));
    }

    /** Job 8: the Devices tab counts the rows by their state; its search shows the matching rows; a tapped row chooses its own device. */
    @Test(timeout = 300000)
    public void aSearchedDeviceListChoosesTheTappedRowsDevice() throws Exception {
        StandInBackend.data().replace(StandInBackend.load("stubs/backend-data.json"));
        final View root = signIn("demo", "demo1234");
        assertTrue(await(() -> shown(root, TextView.class, "Devices") != null));
        tap(shown(root, TextView.class, "Devices"));
        assertTrue(await(() -> shown(root, TextView.class, "Car 1") != null));
        assertTrue(await(() -> shown(root, TextView.class, "Online: 1") != null)); // Car 1's status is online
        shown(root, EditText.class, "Search by name or id").setText("2");
        assertTrue(await(() -> shown(root, TextView.class, "Car 1") == null && shown(root, TextView.class, "BLE CY2") != null));
        tap(shown(root, TextView.class, "BLE CY2"));
        assertEquals("T0005", UtilsField.tid());
    }

    /** Job 6: sign out (Settings, Account and more, Sign out) ends the session and shows the sign-in form. */
    @Test(timeout = 300000)
    public void signOutEndsTheSessionAndShowsTheSignInForm() throws Exception {
        final View root = signIn("demo", "pw1234");
        assertTrue(await(() -> shown(root, Button.class, "Sign in") == null));
        tap(shown(root, TextView.class, "Settings"));
        // the settings form shows who is signed in; a pushed screen's title bar shows its form's title
        assertTrue(await(() -> shown(root, TextView.class, "demo") != null));
        tap(shown(root, Button.class, "Account and more"));
        assertTrue(await(() -> shown(root, TextView.class, "Account and more") != null && !(shown(root, TextView.class, "Account and more") instanceof Button)));
        tap(shown(root, Button.class, "Sign out"));
        assertTrue(await(() -> shown(root, Button.class, "Sign in") != null));
        assertTrue(com.mivenex.Utils.UtilsField.uid().isEmpty());
    }

    /** Job 12: after a sign-out, the next account that signs in registers the phone's push token too (102106). */
    @Test(timeout = 300000)
    public void theNextAccountToSignInRegistersThePushToken() throws Exception {
        StandInBackend.data().replace(StandInBackend.load("stubs/backend-data.json"));
        final View root = signIn("demo", "demo1234");
        // the first account's registration is answered
        assertTrue(await(() -> !StandInBackend.data().get("accounts.U1001.tables.push.U1001.pushid").isEmpty()
                && !com.mivenex.export.UtilsVar.sendPushToken()));
        tap(shown(root, TextView.class, "Settings"));
        tap(shown(root, Button.class, "Account and more"));
        tap(shown(root, Button.class, "Sign out"));
        assertTrue(await(() -> shown(root, Button.class, "Sign in") != null));
        submit(root, "demo2", "demo5678");
        assertTrue(await(() -> StandInBackend.data().get("accounts.U1002.tables.push.U1002.pushid")
                .equals(StandInBackend.data().get("accounts.U1001.tables.push.U1001.pushid"))));
    }

    /**
     * Job 6: the stand-in restarts and forgets the session; the status link's reply refuses it: the
     * sign-in form shows at once. Job 12: the next account to sign in registers the push token too.
     */
    @Test(timeout = 300000)
    public void aRefusedSessionOnTheStatusLinkShowsTheSignInForm() throws Exception {
        final View root = carOnePage();
        assertTrue(await(() -> shown(root, Button.class, "Unlock") != null && !com.mivenex.export.UtilsVar.sendPushToken()));
        TreeNode data = StandInBackend.data();
        StandInBackend.stop();
        // the links need no HTTP; a port is taken again once the old links on it have closed
        assertTrue(await(() -> {
            try {
                StandInBackend.start(Server.getPortCmd(), Server.getPortStatus2(), Server.getPortTrack(), 0, data);
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }));
        assertTrue(await(() -> UtilsField.uid().isEmpty()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown(root, Button.class, "Sign in"));
        submit(root, "demo2", "demo5678");
        assertTrue(await(() -> !StandInBackend.data().get("accounts.U1002.tables.push.U1002.pushid").isEmpty()));
    }

    /** Job 7: with fingerprint lock on, the main screen opens locked; a matching finger unlocks it. */
    @Test(timeout = 300000)
    public void aMatchingFingerUnlocksTheMainScreen() throws Exception {
        com.touchid.fingerprint.FingerprintVerifyManager.setEnrolled(1);
        try {
            MyApplication.getInstance().setAppStatus(1);
            UtilsApp.gsRuntime().set("uid", "U1");
            UtilsApp.gsRuntime().set("ssk", "S1");
            UtilsField.config().set("touchid", "1");
            UtilsField.setLogin(0);
            com.touchid.fingerprint.FingerprintVerifyManager.setOutcome(1); // a wrong finger keeps it locked
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, UtilsField.login());
            com.touchid.fingerprint.FingerprintVerifyManager.setOutcome(0);
            View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
            shadowOf(Looper.getMainLooper()).idle();   // the check runs once the lock layer shows
            assertTrue(!root.findViewById(com.mivenex.jbs.R.id.login).isShown() && UtilsField.login() == 1);
            assertNotNull(shown(root, TextView.class, "Settings"));
            // Settings, Account and more, Fingerprint lock: the finger opens the main screen again
            tap(shown(root, TextView.class, "Settings"));
            tap(shown(root, Button.class, "Account and more"));
            UtilsField.setLogin(0);
            tap(shown(root, Button.class, "Fingerprint lock"));
            com.touchid.fingerprint.FingerprintVerifyManager.touch(0); // a touch answers one check
            assertTrue(await(() -> UtilsField.login() == 1));
        } finally {
            com.touchid.fingerprint.FingerprintVerifyManager.setEnrolled(0);
            UtilsField.config().erase("touchid");
            UtilsField.setLogin(0);
        }
    }

    /** Job 33: pressing and releasing the tab bar's Voice item listens; the spoken "120" dials it. */
    @Test(timeout = 300000)
    public void theVoiceTabItemDialsWhatIsSaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.content.ComponentName svc = new android.content.ComponentName("com.stand.in", "com.stand.in.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(svc);
        shadowOf(app.getPackageManager()).addIntentFilterForService(svc, new android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE));
        MyApplication.getInstance().setAppStatus(1);
        UtilsApp.gsRuntime().set("uid", "U1");
        UtilsApp.gsRuntime().set("ssk", "S1");
        UtilsField.setLogin(1);
        try {
            View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
            View voice = (View) shown(root, TextView.class, "Voice").getParent();
            voice.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            voice.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
            android.os.Bundle said = new android.os.Bundle();
            said.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("120")));
            shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said);
            Intent dial = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:120", dial.getDataString());
        } finally {
            UtilsField.setLogin(0);
        }
    }

    @Test(timeout = 300000)
    public void disagreeingToThePrivacyPolicyClosesTheApp() throws Exception {
        Activity splash = launch();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(dialog.findViewById(com.mivenex.jbs.R.id.cancel));
        await(() -> splash.isFinishing());
        assertTrue(splash.isFinishing());
        assertNull(startedMain());
    }
}
