/*
 * Drives the app from its launcher intent, mirroring what Android would do around it, and turns
 * lines from standard input into touches, key presses, typed text and system events. The run
 * method starts the launcher activity, then alternates reading a command with settle, which
 * advances the main looper and then calls follow to build or tear down activities, startServices
 * to create services, and advertise and accept for each BLE device. After each command, show
 * prints the top window: topWindow picks the window, visible lists its on-screen views, describe
 * turns each into a line, and screenshot saves a PNG. The same visible list feeds find, so
 * commands can only target what was just shown. The activity stack (top at the head), the created
 * list, the pending picker request code and the background flag are the state that these steps
 * share.
 */
package com.mivenex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;

import com.allure.thirdlogin.SocialApi;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.device.GattDeviceStandIn;
import com.karics.library.zxing.android.CaptureActivity;
import com.touchid.fingerprint.FingerprintVerifyManager;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The start command's host (tools/start.sh, README "Start the program"): runs the app under
 * Robolectric from the manifest's launcher intent, answers the privacy dialog with a tap (agree, or
 * disagree with -Dstart.disagree=true), follows every activity the app starts, prints each screen
 * (visible texts and controls, a PNG under target/screens/) and applies the commands read from
 * standard input: tap, type, pick, back, wait, quit, and what a phone's user or radio does (draw ... rssi, social, home, resume). As Android would, it creates the services the app
 * starts, and its radio puts the BLE devices of stubs/backend-data.json ("ble") in reach: the app's
 * scan hears them each second, and a GATT link the app opens to one reaches its stand-in
 * (com.mivenex.device.GattDeviceStandIn). Not a test (surefire skips the name): JUnitCore runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartApp {
    /**
     * Printed after the privacy dialog is answered, and again for any command word not recognised,
     * for pick with no picker request pending, for home while already in the background, and for
     * resume while in the foreground.
     */
    private static final String HELP = "commands: tap <text or id>, type <id, hint or text> <value>"
            + " (quote a target with spaces: type \"User name\" demo), pick <file>, back, wait <seconds>, quit;"
            + " draw <dots 1-9>, slide <target> <dp>, finger yes|no, net off|wifi|mobile, bt off|on, gps <lat> <lng>,"
            + " code <text>, say <phrase>, rssi <device> <dBm>, social ok|cancel|fail, home, resume";

    /**
     * Writes straight to the process's standard output descriptor in UTF-8, with auto-flush, so
     * each printed line appears before the next command is read.
     */
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    /** An activity the app started, with the request code it was started for (-1: none). */
    private static class Started {
        /**
         * Drives the activity's lifecycle; get() returns the activity itself.
         */
        ActivityController<? extends Activity> ctl;
        /**
         * Non-negative only when the activity was started for a result; follow passes its result
         * to the activity below under this code.
         */
        int requestCode;
    }

    /**
     * Activities in the foreground order, with the top one at the head: push adds at the head, and
     * peek and iteration start there.
     */
    private final Deque<Started> stack = new ArrayDeque<>();
    /**
     * Every activity ever built, never pruned; topWindow uses it to tell activity windows apart
     * from dialog and pop-up windows.
     */
    private final List<Activity> created = new ArrayList<>();
    /**
     * Maps widgets to their config ids, rebuilt on each call to visible, so idName and find always
     * see the current screen's widgets.
     */
    private Map<View, String> cfgIds = new IdentityHashMap<>();
    /**
     * Numbers the PNG files in order: 1 gives 001-....
     */
    private int shots;
    /**
     * How many toasts have been printed so far; a newer count means a new toast.
     */
    private int toasts;
    private final List<GattDeviceStandIn> devices = new ArrayList<>();
    /**
     * Counts one tick per device per 100 ms step; settle uses it to pace advertisements.
     */
    private int steps;
    /**
     * Request code of an activity outside the app that was started for a result, waiting for a
     * pick command; -1 when none.
     */
    private int picking = -1;
    /**
     * True between home and resume; while set, commands still run but no screen is printed.
     */
    private boolean away;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the activity the manifest marks as launcher, as a home screen would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        OUT.println("launcher: " + launch.getComponent().getClassName() + " (application "
                + app.getClass().getName() + ")");
        // Loads the devices before the first activity starts, because devices() also turns the
        // radio on, so the app's first Bluetooth check already finds it enabled.
        devices.addAll(devices("stubs/backend-data.json"));
        ComponentName rec = new ComponentName("com.stand.in", "com.stand.in.Recognizer"); // the phone's speech recogniser
        // Registers a service that answers the recognition interface, so a query for speech
        // recognition services finds one.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(rec);
        shadowOf(app.getPackageManager()).addIntentFilterForService(rec, new android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE));
        start(launch, -1);
        // Three seconds give a splash screen or first requests time to settle before the first
        // screen is printed.
        settle(3000);
        show();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getClass().getSimpleName().equals("PrivacyPolicyDialog")) {
            // Runs through command with echo on, so the transcript shows the tap as if it had been
            // typed.
            command(Boolean.getBoolean("start.disagree") ? "tap cancel" : "tap ok", true);
        }
        if (!stack.isEmpty()) OUT.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // With no console, input is piped in, so each line is echoed instead of a prompt being
        // shown.
        boolean echo = System.console() == null;
        while (!stack.isEmpty()) {
            if (!echo) OUT.print("> ");
            OUT.flush();
            String line = in.readLine();
            // End of input and quit both stop the loop without closing the app, so the closing
            // message below only appears when the app finished its last activity itself.
            if (line == null || line.trim().equals("quit")) break;
            if (!line.trim().isEmpty()) command(line.trim(), echo);
        }
        if (stack.isEmpty()) {
            toast();
            OUT.println("(the app has closed)");
        }
    }

    private void command(String line, boolean echo) {
        if (echo) OUT.println("> " + line);
        // Splits off the first word as the command; everything after it, trimmed, is its argument.
        String[] p = line.split("\\s+", 2);
        String arg = p.length > 1 ? p[1].trim() : "";
        Application app = RuntimeEnvironment.getApplication();
        // By default every command is followed by one second of app time.
        long ms = 1000;
        try {
            if (p[0].equals("wait")) {
                // For example, wait 2.5 gives 2500 ms; settle works in 100 ms steps, so this runs
                // 300 ms. A missing or non-numeric value throws NumberFormatException and is
                // reported as "?".
                ms = (long) (Double.parseDouble(arg) * 1000);
            } else if (p[0].equals("tap")) {
                tap(find(arg, false));
            } else if (p[0].equals("type")) {
                type(arg);
            } else if (p[0].equals("pick") && picking >= 0) {
                // the file the app asked the system's picker for
                shadowOf(stack.peek().ctl.get()).callOnActivityResult(picking, Activity.RESULT_OK,
                        new Intent().setData(android.net.Uri.fromFile(new File(arg).getAbsoluteFile())));
                // Cleared so that the same request can't be answered twice; a later pick prints
                // the help until the app opens a picker again.
                picking = -1;
            } else if (p[0].equals("draw")) { // the dots 1-9 (row by row) in one stroke on the pattern view
                View v = find("lpv_lock", false);
                // The loop runs one step past the last dot: step 0 sends ACTION_DOWN (0), the
                // final step repeats the last dot with ACTION_UP (1), and the steps between send
                // ACTION_MOVE (2). For "123": down at 1, move to 2, move to 3, up at 3.
                for (int i = 0, d; i <= arg.length(); i++) {
                    d = arg.charAt(Math.min(i, arg.length() - 1)) - '1';
                    // Dot d (0-8) sits in column d%3 and row d/3, with centres at 1/6, 3/6 and 5/6
                    // of the view: dot 5 gives d=4, column 1, row 1, which is the middle of the
                    // view.
                    touch(v, i == 0 ? 0 : i == arg.length() ? 1 : 2, v.getWidth() * (d % 3 * 2 + 1) / 6f, v.getHeight() * (d / 3 * 2 + 1) / 6f);
                }
            } else if (p[0].equals("slide")) { // <target> <dp>: drag it sideways
                // The target is everything before the last space, with quotes removed; an argument
                // with no space makes substring(0, -1) throw, which is reported as "?".
                View v = find(arg.substring(0, arg.lastIndexOf(' ')).replace("\"", ""), false);
                // Converts dp to pixels with the screen density; at the configured xhdpi density
                // of 2, 50 dp becomes 100 px.
                float dx = Float.parseFloat(arg.substring(arg.lastIndexOf(' ') + 1)) * v.getResources().getDisplayMetrics().density;
                // Three events at mid-height: down at the centre (a=0), move by dx (a=1, action
                // 2), then up at the same offset (a=2, action 1).
                for (int a = 0; a < 3; a++) touch(v, a == 0 ? 0 : 3 - a, v.getWidth() / 2f + (a == 0 ? 0 : dx), v.getHeight() / 2f);
            } else if (p[0].equals("finger")) { // an enrolled finger on the sensor: yes matches, no not
                // Marks a finger as enrolled before the touch, so a verification that checks
                // enrolment proceeds to the match result.
                FingerprintVerifyManager.setEnrolled(1);
                FingerprintVerifyManager.touch(arg.equals("yes") ? FingerprintVerifyManager.SUCCEEDED : FingerprintVerifyManager.FAILED);
            } else if (p[0].equals("net")) { // off, wifi or mobile
                ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                shadowOf(cm).setDefaultNetworkActive(!arg.equals("off"));
                NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
                // Any argument other than wifi, off included, gets the cellular transport; the
                // capabilities only matter while there is an active network.
                shadowOf(nc).addTransportType(arg.equals("wifi") ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
                if (cm.getActiveNetwork() != null) shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
                // The connectivity broadcast lets the app's receivers read the new state.
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            } else if (p[0].equals("bt")) { // off or on
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(arg.equals("on"));
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                        arg.equals("on") ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                // Turning the radio off drops each device link the app has open, as a
                // disconnection from that device's address.
                for (GattDeviceStandIn d : devices) if (arg.equals("off") && d.gatt != null) shadowOf(d.gatt).notifyDisconnection(d.address); // its links drop
            } else if (p[0].equals("gps")) { // <latitude> <longitude>
                // A missing longitude makes the index 1 lookup throw, which is reported as "?".
                gps(Double.parseDouble(arg.split("\\s+")[0]), Double.parseDouble(arg.split("\\s+")[1]));
            } else if (p[0].equals("social")) { // ok, cancel or fail: the sign-in/share app's answer from now on
                // Any answer other than ok or fail counts as cancel.
                SocialApi.setOutcome(arg.equals("ok") ? SocialApi.COMPLETE : arg.equals("fail") ? SocialApi.ERROR : SocialApi.CANCEL);
            } else if (p[0].equals("home") && !away) { // the Home key: the app goes to the background
                // The system sends this broadcast with reason homekey when Home is pressed, so
                // receivers that watch for it react before the activity is paused and stopped.
                app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
                stack.peek().ctl.pause().stop();
                away = true;
            } else if (p[0].equals("resume") && away) { // the app comes back to the foreground
                // Restart before resume follows the order Android uses when a stopped activity
                // returns.
                stack.peek().ctl.restart().resume();
                away = false;
            } else if (p[0].equals("code")) { // what the scanner reads next
                CaptureActivity.setNextCode(arg);
            } else if (p[0].equals("say")) { // while pressing the tab bar's Voice item, to the recogniser it starts
                // The tab item's text view is matched, but the touch goes to its parent, the item
                // that handles the press; the down event at (1,1) and then the up event press and
                // release it.
                View v = (View) find("Voice", false).getParent();
                touch(v, 0, 1, 1);
                touch(v, 1, 1, 1);
                Bundle said = new Bundle();
                said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(arg)));
                // Hands the phrase as the only recognition result to the newest recogniser the app
                // created.
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said);
            } else if (p[0].equals("rssi")) { // <device name> <dBm>
                for (GattDeviceStandIn d : devices) {
                    // Matching on the name followed by a space allows names that contain spaces;
                    // the number is whatever follows the name. Every device with that name is
                    // changed; with no match, nothing changes.
                    if (!arg.startsWith(d.name + " ")) continue;
                    d.rssi = Integer.parseInt(arg.substring(d.name.length()).trim());
                    // An open link reports the new signal at once; the next advertisement carries
                    // it as well.
                    if (d.gatt != null) shadowOf(d.gatt).setRssi(d.rssi);
                }
            } else if (p[0].equals("back")) {
                // Goes to the topmost window, so an open dialog or pop-up gets the Back key before
                // the activity does.
                View root = topWindow();
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                OUT.println(HELP);
                return;
            }
        } catch (NoSuchElementException | IndexOutOfBoundsException | NumberFormatException e) {
            OUT.println("? " + e.getMessage());
            return;
        } catch (RuntimeException e) {
            // Whatever else the app throws is reported, and the screen is still settled and shown,
            // so its state after the failure is visible.
            threw(e);
        }
        settle(ms);
        if (away) OUT.println("(the app is in the background)");
        else if (!stack.isEmpty()) show();
    }

    /** The phone's fix, from each of its providers, taken now (the virtual clock). */
    public static void gps(double lat, double lng) {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String pr : lm.getAllProviders()) {
            // Every provider gets the same position, so the app sees it whichever provider it
            // listens to.
            Location fix = new Location(pr);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal and no modifier keys are held; coordinates are
        // relative to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Prints what the app threw and where (the whole trace goes to standard error). */
    private static void threw(Throwable e) {
        String at = "";
        for (StackTraceElement f : e.getStackTrace()) {
            // Picks the first frame in the app's own code, skipping this package, so the line
            // shown is where the app failed rather than where this host called it.
            if (f.getClassName().startsWith("com.mivenex.") && !f.getClassName().startsWith("com.mivenex.start.")) {
                at = " at " + f;
                break;
            }
        }
        OUT.println("the app threw: " + e + at);
        e.printStackTrace();
    }

    /**
     * Runs the main looper ms of virtual time in 100 ms steps, each followed by 100 ms of real time
     * for the app's other threads and the stand-ins (the app times its requests by the virtual clock).
     */
    private void settle(long ms) {
        // Stops early once the app has closed its last activity.
        for (long t = 0; t < ms && !stack.isEmpty(); t += 100) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The real-time pause gives background threads and the devices a chance to respond
                // before the next virtual step.
                Thread.sleep(100);
                follow();
                for (GattDeviceStandIn d : devices) {
                    // With n devices, each device sees every tenth value of the counter modulo 10n
                    // fall below n exactly once, so each device advertises once per second of app
                    // time; with n=1 this is every tenth step. With no devices the loop body never
                    // runs, so the modulo is never zero.
                    if (++steps % (10 * devices.size()) < devices.size()) advertise(d);
                    accept(d);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; later sleeps then return at once, so the remaining
                // steps run without real-time pauses.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                // A failure in one step is reported and the next step still runs.
                threw(e);
            }
        }
    }

    /** Builds the activities the app started and ends the ones it finished. */
    private void follow() {
        startServices();
        ShadowActivity.IntentForResult next;
        // Drains the queue of started activities, in the order the app started them, before
        // looking for finished ones, so an activity that starts its successor and then finishes
        // leaves its successor on top.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
            start(next.intent, next.requestCode);
        }
        // Iterates a copy because finished entries are removed from the stack during the loop.
        for (Started s : new ArrayList<>(stack)) {
            if (!s.ctl.get().isFinishing()) continue;
            boolean top = s == stack.peek();
            stack.remove(s);
            // Only the top activity is resumed at this point; the ones below were already paused
            // and stopped by start.
            if (top) s.ctl.pause();
            s.ctl.stop().destroy();
            Started below = stack.peek();
            // When the top one leaves, the one below returns the way Android brings it back:
            // restart, then the result, then resume. For example, if A started B with code 7 and B
            // finishes with RESULT_OK, A gets onActivityResult(7, RESULT_OK, data) before
            // onResume.
            if (top && below != null) {
                below.ctl.restart();
                if (s.requestCode >= 0) {
                    ShadowActivity done = shadowOf(s.ctl.get());
                    shadowOf(below.ctl.get()).callOnActivityResult(s.requestCode, done.getResultCode(), done.getResultIntent());
                }
                below.ctl.resume();
            }
        }
    }

    private void start(Intent intent, int requestCode) {
        ComponentName c = intent.getComponent();
        String name = c != null ? c.getClassName() : null;
        Application app = RuntimeEnvironment.getApplication();
        if (name == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            // An implicit intent only counts as the app's own when it resolves to an activity in
            // the app's package; anything else goes to the outside branch below.
            if (ri != null && ri.activityInfo.packageName.equals(app.getPackageName())) name = ri.activityInfo.name;
        }
        Class<? extends Activity> cls = null;
        try {
            if (name != null) cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        // Treated as a permission request only while an activity is there to receive the answer.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && !stack.isEmpty()) {
            // the system's permission dialog: answered "allow", as a user starting the app would
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every requested permission is reported as granted.
            int[] granted = new int[names.length];
            shadowOf(app).grantPermissions(names);
            OUT.println("(the app asks for " + String.join(", ", names) + ": allowed)");
            stack.peek().ctl.get().onRequestPermissionsResult(requestCode, names, granted);
            // Clears the activity's request-in-progress flag, as the system's answer would, so the
            // activity does not treat later requests as still pending.
            ReflectionHelpers.setField(stack.peek().ctl.get(), "mHasCurrentPermissionsRequest", false); // answered
            return;
        }
        if (cls == null) {
            OUT.println("(started outside the app: " + intent + ")");
            // Remembers only the latest request code, for a following pick command.
            if (requestCode >= 0) picking = requestCode;
            return;
        }
        // With either flag set, the nearest live instance of the same class from the top is
        // reused: every activity above it is paused, stopped and destroyed, and the intent is
        // delivered through onNewIntent. If there is none, a new instance is built as usual.
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
            for (Started s : stack) {
                if (s.ctl.get().getClass() != cls || s.ctl.get().isFinishing()) continue;
                while (stack.peek() != s) stack.pop().ctl.pause().stop().destroy();
                s.ctl.newIntent(intent);
                return;
            }
        }
        // Keeps Android's order for a switch: the old activity pauses, the new one is created and
        // resumed by setup, then the old one stops.
        Started prev = stack.peek();
        if (prev != null) prev.ctl.pause();
        Started s = new Started();
        s.ctl = Robolectric.buildActivity(cls, intent).setup();
        s.requestCode = requestCode;
        created.add(s.ctl.get());
        if (prev != null) prev.ctl.stop();
        stack.push(s);
    }

    /** Creates and starts the services the app started (startService), as Android does. */
    public static void startServices() {
        Intent svc;
        // Drains the queue; each start builds and creates a new service instance, then calls
        // onStartCommand with flags 0 and start id 1.
        while ((svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Robolectric.buildService(Class.forName(svc.getComponent().getClassName()).asSubclass(Service.class), svc)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A component that isn't a class in the app is only reported.
                OUT.println("(service outside the app: " + svc + ")");
            }
        }
    }

    /** The phone's Bluetooth: on, with LE. */
    public static void radioOn() {
        // Declares the LE feature as well as enabling the adapter, so checks for either one pass.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The BLE devices in reach, from the data's "ble" entries (a device's key is its server record's btkey, or its module 01's serial and C6). */
    public static List<GattDeviceStandIn> devices(String data) throws java.io.IOException {
        TreeNode t = new TreeNode();
        // Reads the whole file as UTF-8 JSON into a TreeNode; values are then looked up by dotted
        // paths.
        TreeJson.parse(t, new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
        List<GattDeviceStandIn> out = new ArrayList<>();
        TreeNode ble = t.node("ble");
        for (String k : ble.enumerator(-1)) {
            TreeNode b = ble.node(k);
            // The key joins three values of the device record named by tid: for tid 7,
            // devices.7.btkey, then devices.7.module.01.serial, then devices.7.module.01.C6.
            out.add(new GattDeviceStandIn(b.get("address"), b.get("name"), b.get("code"), t.get("devices." + b.get("tid") + ".btkey")
                    + t.get("devices." + b.get("tid") + ".module.01.serial") + t.get("devices." + b.get("tid") + ".module.01.C6")));
        }
        // Turns the radio on once the devices exist, so they can be heard from the first settle.
        radioOn();
        return out;
    }

    /** The device's advertisement, heard by the app's scan (the callback the app gave the beacon scanner). */
    public static void advertise(GattDeviceStandIn d) {
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.address);
        // Sets the name on the remote device so the scan result carries it.
        shadowOf(dev).setName(d.name);
        NonBeaconLeScanCallback scan = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getNonBeaconLeScanCallback();
        // Nothing is heard until the app has handed a callback to the scanner, or while the
        // adapter is off; the scan record is an empty byte array.
        if (scan != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) scan.onNonBeaconLeScan(dev, d.rssi, new byte[0]);
    }

    /** Joins the newest GATT link the app opened to the device's address, if not yet joined, to the device. */
    public static boolean accept(GattDeviceStandIn d) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.address)).getBluetoothGatts();
        // Returns false when the app has opened no link to this address, or when the newest link
        // is the one already recorded in d.gatt.
        if (gatts.isEmpty() || gatts.get(gatts.size() - 1) == d.gatt) return false;
        BluetoothGatt g = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt sg = shadowOf(g);
        // Offers the device's service for discovery before the connection is reported, so the
        // app's discovery after connecting finds it.
        sg.addDiscoverableService(d.service);
        sg.setRssi(d.rssi); // the signal the phone reads from the device
        BluetoothGattCallback app = sg.getGattCallback();
        // Replaces the link's callback with the one d.link builds around the app's own callback.
        sg.setGattCallback(d.link(g, app));
        sg.notifyConnection(d.address);
        // If the notice left the link disconnected, the app's callback is told directly that the
        // connection succeeded, so it proceeds either way.
        if (!sg.isConnected()) app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    /** The last window added that belongs to the top activity (its own, a dialog's or a pop-up's). */
    private View topWindow() {
        Activity top = stack.peek().ctl.get();
        List<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // Goes through windows newest first, skipping any that are not visible.
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (v.getVisibility() != View.VISIBLE) continue;
            Activity owner = null;
            for (Activity a : created) if (a.getWindow().peekDecorView() == v) owner = a;
            // Activity windows are skipped so that a dialog or pop-up of the top activity wins
            // even if it was added before a later activity window. Windows not tied to any
            // activity also count.
            if (owner != null) continue; // an activity's window lies below its dialogs and pop-ups, even those shown first
            owner = activityOf(v.getContext());
            if (owner == null || owner == top) return v;
        }
        // Falls back to the top activity's own window, creating its decor view if needed.
        return top.getWindow().getDecorView();
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private void show() {
        View root = topWindow();
        Activity top = stack.peek().ctl.get();
        String title = top.getClass().getSimpleName();
        Dialog d = ShadowDialog.getLatestDialog();
        // A window other than the activity's own gets a suffix: the latest dialog's class name
        // when that dialog owns the window, else "window". An anonymous dialog class has an empty
        // simple name and is shown as "dialog", for example "MainActivity / PrivacyPolicyDialog".
        if (root != top.getWindow().peekDecorView()) {
            String w = d != null && d.isShowing() && d.getWindow().peekDecorView() == root
                    ? d.getClass().getSimpleName() : "window";
            title = title + " / " + (w.isEmpty() ? "dialog" : w);
        }
        OUT.println("== " + title);
        for (View v : visible(root)) {
            String line = describe(v);
            if (line != null) OUT.println("  " + line);
        }
        toast();
        // Turns each run of characters other than letters and digits into "-", so "MainActivity /
        // window" is saved as NNN-MainActivity-window.png.
        OUT.println("  png " + screenshot(root, title.replaceAll("[^A-Za-z0-9]+", "-")));
    }

    /** The latest toast, if one was shown since the last screen. */
    private void toast() {
        // Only the latest toast is printed, even when several were shown since the previous
        // screen.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            String text = ShadowToast.getTextOfLatestToast();
            View custom = ShadowToast.getLatestToast().getView();
            // A toast with a custom view and no plain text is read from the texts of that view's
            // text views, joined with spaces.
            if ((text == null || text.isEmpty()) && custom != null) {
                StringBuilder b = new StringBuilder();
                for (View v : all(custom)) if (v instanceof TextView) b.append(((TextView) v).getText()).append(' ');
                text = b.toString();
            }
            if (!text.trim().isEmpty()) OUT.println("  toast " + quote(text));
        }
    }

    /** The views of the window that are visible on screen, in drawing order. */
    private List<View> visible(View root) {
        // Refreshes the config id map so that idName, describe and find see the widgets currently
        // on screen.
        cfgIds = configIds();
        // A window that has not been laid out yet, with width 0, is measured against the display
        // size and laid out at the origin, so its views get on-screen bounds.
        if (root.getWidth() == 0) {
            int w = root.getResources().getDisplayMetrics().widthPixels;
            int h = root.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        List<View> out = new ArrayList<>();
        // Lists views in pre-order, parents before children, which is the order they are drawn in.
        collect(root, out);
        // a view that a later-drawn opaque view (not its own part) covers whole is out of sight
        List<View> seen = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            Rect r = new Rect();
            out.get(i).getGlobalVisibleRect(r);
            boolean covered = false;
            for (int k = i + 1; k < out.size() && !covered; k++) {
                View w = out.get(k);
                Rect c = new Rect();
                // A view is dropped when a later view with an opaque background, not one of its
                // own descendants, has visible bounds that fully contain the view's visible
                // bounds. A full-screen opaque panel drawn later, for example, hides the buttons
                // beneath it.
                covered = w.getBackground() != null && w.getBackground().getOpacity() == PixelFormat.OPAQUE
                        && !all(out.get(i)).contains(w) && w.getGlobalVisibleRect(c) && c.contains(r);
            }
            if (!covered) seen.add(out.get(i));
        }
        return seen;
    }

    private static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        // Pre-order list of the view and all of its descendants.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static void collect(View v, List<View> out) {
        // A view that is not visible hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // A view with no on-screen area is left out, but its children are still visited, since
        // they may lie inside the visible part.
        if (v.getGlobalVisibleRect(new Rect()) || v instanceof WebView) out.add(v); // Robolectric lays out no WebView
        // A WebView's own children are not walked.
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private String describe(View v) {
        String id = idName(v);
        String head = typeName(v) + (id != null ? " id=" + id : "");
        // A view counts as tappable when it has a click listener, or when it is clickable and
        // enabled.
        boolean tappable = v.hasOnClickListeners() || (v.isClickable() && v.isEnabled());
        // EditText and CompoundButton are both TextView subclasses, so they must be checked before
        // the plain TextView case to get their own format.
        if (v instanceof EditText) {
            return head + " hint=" + quote(((EditText) v).getHint()) + " text=" + quote(((EditText) v).getText());
        }
        if (v instanceof CompoundButton) {
            return head + " " + quote(((TextView) v).getText()) + (((CompoundButton) v).isChecked() ? " [on]" : " [off]");
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // Text views that are empty, not tappable and have no id are left out as unlabeled.
            if ((text == null || text.length() == 0) && !tappable && id == null) return null;
            return head + " " + quote(text) + (tappable ? " (tap)" : "");
        }
        if (v instanceof WebView) {
            ShadowWebView w = shadowOf((WebView) v);
            String s = w.getLastLoadedUrl();
            if (s == null && w.getLastLoadDataWithBaseURL() != null) {
                // For HTML loaded as data, tags are replaced by spaces; quote then collapses the
                // spaces and shortens the text.
                s = w.getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ");
            }
            return head + " " + quote(s);
        }
        // Other views are listed when they are tappable, or when they are leaves with an id, other
        // than Space; layout groups with an id but no click handling are left out.
        if (tappable || (id != null && !(v instanceof ViewGroup) && !(v instanceof Space))) return head + (tappable ? " (tap)" : "");
        return null;
    }

    private String idName(View v) {
        int id = v.getId();
        // Resource ids carry a non-zero package byte in their top 8 bits; generated ids and small
        // numbers don't, so they skip the lookup and fall back to the config ids.
        if (id != View.NO_ID && (id >>> 24) != 0) {
            try {
                return v.getResources().getResourceEntryName(id);
            } catch (RuntimeException e) {
                // not a resource id
            }
        }
        return cfgIds.get(v);
    }

    private static String typeName(View v) {
        Class<?> c = v.getClass();
        while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
        return c.getSimpleName();
    }

    private static String quote(CharSequence s) {
        // Runs of whitespace, line breaks included, become one space; null becomes an empty
        // string. Anything past 100 characters is cut off and marked with "...".
        String t = s == null ? "" : s.toString().replaceAll("\\s+", " ").trim();
        return "\"" + (t.length() > 100 ? t.substring(0, 100) + "..." : t) + "\"";
    }

    /** The config ids (TreeNode "id") of the widgets ViewHelper made, by their views. */
    private static Map<View, String> configIds() {
        Map<View, String> ids = new IdentityHashMap<>();
        try {
            // Reads the static _views map by reflection; each value is a list of widget creators.
            // Any failure, such as the class or field not being there yet, leaves the map empty.
            Map<?, ?> views = ReflectionHelpers.getStaticField(Class.forName("com.mivenex.ViewCreator.ViewHelper"), "_views");
            for (Object list : new ArrayList<>(views.values())) {
                // Iterates over copies of the map values and lists.
                for (Object c : new ArrayList<>((List<?>) list)) addIds(c, ids);
            }
        } catch (Throwable e) {
            // no config widgets yet
        }
        return ids;
    }

    private static void addIds(Object creator, Map<View, String> ids) {
        String id = ReflectionHelpers.callInstanceMethod(creator, "getId");
        if (id != null && !id.isEmpty()) {
            // Both the creator's view and its layout take the id; the first id set for a view is
            // kept.
            for (String m : new String[]{"getView", "getLayout"}) {
                View v = ReflectionHelpers.callInstanceMethod(creator, m);
                if (v != null && !ids.containsKey(v)) ids.put(v, id);
            }
        }
        List<?> childs = ReflectionHelpers.getField(creator, "_childs");
        // Recurses into each child creator, so nested widgets get their ids too.
        for (Object c : new ArrayList<>(childs)) addIds(c, ids);
    }

    /** A visible view by id name, then by whole text, hint or description, then by part of its text. */
    private View find(String what, boolean editOnly) {
        // Searches only what would be printed for the current top window, in drawing order, so the
        // first match in that order wins within each pass.
        List<View> views = visible(topWindow());
        for (int pass = 0; pass < 3; pass++) {
            for (View v : views) {
                if (editOnly && !(v instanceof EditText)) continue;
                if (editOnly && what.isEmpty()) return v; // type "" <value>: the first field
                // Pass 0 matches a resource entry name or a config id exactly; pass 1 matches a
                // whole trimmed content description, text or hint; pass 2 matches a
                // case-insensitive part of one of them. For example, tap log finds a button
                // labeled "Log in" only in pass 2, if nothing matched earlier.
                if (pass == 0 && what.equals(idName(v))) return v;
                List<CharSequence> texts = new ArrayList<>();
                texts.add(v.getContentDescription());
                if (v instanceof TextView) {
                    texts.add(((TextView) v).getText());
                    texts.add(((TextView) v).getHint());
                }
                for (CharSequence t : texts) {
                    if (t == null || t.length() == 0) continue;
                    String s = t.toString().trim();
                    if (pass == 1 && s.equals(what)) return v;
                    if (pass == 2 && s.toLowerCase().contains(what.toLowerCase())) return v;
                }
            }
        }
        // Caught in command and printed as "? nothing visible matches ...".
        throw new NoSuchElementException("nothing visible matches \"" + what + "\"");
    }

    /** Clicks the view or the nearest ancestor that takes clicks (a list's item click for a row); else touches it. */
    private void tap(View v) {
        for (View a = v; a != null; ) {
            // A CompoundButton is clicked even without a listener, so that it toggles.
            if (a.hasOnClickListeners() || a instanceof CompoundButton) {
                a.performClick();
                return;
            }
            if (!(a.getParent() instanceof View)) break;
            View parent = (View) a.getParent();
            // A row inside a list is not clicked directly; the list gets an item click with the
            // row's position and the item id at that position.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(a);
                list.performItemClick(a, pos, list.getItemIdAtPosition(pos));
                return;
            }
            a = parent;
        }
        // With no clickable ancestor, a down and an up 50 ms apart go to the window root at the
        // view's centre, using window coordinates.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void type(String arg) {
        String target;
        String value;
        // A quoted target runs up to the next quote and the rest is the value; otherwise the first
        // word is the target. For example, type "User name" demo gives the target User name and
        // the value demo.
        if (arg.startsWith("\"") && arg.indexOf('"', 1) > 0) {
            target = arg.substring(1, arg.indexOf('"', 1));
            value = arg.substring(arg.indexOf('"', 1) + 1).trim();
        } else {
            String[] p = arg.split("\\s+", 2);
            target = p[0];
            value = p.length > 1 ? p[1] : "";
        }
        // a date picker (any of its parts) takes YYYY-MM-DD, as a user picks a day on it
        for (View v = find(target, false); v.getParent() instanceof View; v = (View) v.getParent()) {
            if (!(v.getParent() instanceof DatePicker)) continue;
            String[] d = value.split("-");
            ((DatePicker) v.getParent()).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
            return;
        }
        // Searches again among edit fields only, so a label with the same text found by the first
        // search doesn't block the field.
        EditText field = (EditText) find(target, true);
        field.requestFocus();
        field.setText(value);
    }

    private String screenshot(View root, String name) {
        // At least 1x1, because a bitmap can't have zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The counter advances even when writing fails, so file numbers follow the screens
        // printed.
        File file = new File("target/screens", String.format("%03d-%s.png", ++shots, name)).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            return "(not written: " + e + ")";
        }
        return file.getPath();
    }
}
