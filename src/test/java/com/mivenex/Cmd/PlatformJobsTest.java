/*
 * Robolectric tests for jobs whose results land outside the screens. Each test checks its outcome
 * in StandInBackend's data, the gpslog database table, started intents or the network receiver's
 * state. setUp logs in, builds the activities CmdHelper needs, and makes T0001 the only, current
 * device. tearDown logs out and stops the backend. Tests that reach the backend poll with
 * StartJobTest.await instead of only idling the looper.
 */
package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.backend.StandInBackend;
import com.mivenex.ble.BleJobsTest;
import com.ksyun.media.player.KSYTextureView;
import com.mivenex.export.NetStateChangeReceiver;
import com.mivenex.export.UtilsVar;
import com.mivenex.map.MapJobTest;
import com.mivenex.start.StartJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import evan.wang.ClipImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Jobs that end outside the screens: push registration, camera stream address, cached track
 * upload, voice dialling and the network state broadcast, each from the app's own entry.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
    ConfigActivity act;

    @Before
    public void setUp() throws Exception {
        act = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ConfigActivity._topActivity = act;
        ConfigActivity._mainAct = Robolectric.buildActivity(MainActivity.class).get();
        CmdHelper.init();
        // Prepares the shipped data with the number 10000 as it stands, before the device list
        // below is rebuilt.
        TransportJobsTest.shippedDataHere(10000);
        UtilsField.setLogin(1);
        UtilsApp.getDevices().clear();
        UtilsApp.getDevices().node("T0001").set("tid", "T0001");
        UtilsApp.getDevices().node("T0001").set("dtype", "JB01");
        // Makes T0001 the current device, so the camera and network tests read and write
        // UtilsField.curdev() on it.
        UtilsApp.getCfg().set("tid", "T0001");
    }

    @After
    public void tearDown() throws Exception {
        UtilsField.setLogin(0);
        // Stopped even where a test never started it, so no server outlives a test.
        StandInBackend.stop();
        ConfigActivity._mainAct = null;
    }

    /** Register push (Settings, Account and more): the token reaches the stand-in under the account. */
    @Test(timeout = 300000)
    public void pushRegistrationSendsTheToken() throws Exception {
        UtilsVar.setString("push.token", "tok-1");
        UtilsVar.setString("push.chnl", "fcm");
        // Clearing push.sent lets sendPushToken treat the token as not yet delivered and return
        // true.
        UtilsVar.setString("push.sent", "");
        assertTrue(UtilsVar.sendPushToken());
        BleJobsTest.fire("actions.sys.sync_pushtoken");
        // Polls the account's push table until the token arrives there.
        assertTrue(StartJobTest.await(() -> StandInBackend.data().get("accounts.U1001.tables.push.U1001.pushid").equals("tok-1")));
    }

    /** The shipped camera screen asks for the stream (303801); its player plays the replied address 6 s after it appears. */
    @Test(timeout = 300000)
    public void cameraScreenPlaysTheStreamAddress() throws Exception {
        com.mivenex.Controller.ConfigController cam = ControllerHelper.createControler("FormController", "widget.lists.video", act);
        cam.viewDidAppear();
        // First waits until the reply's address is stored on the current device.
        assertTrue(StartJobTest.await(() -> !UtilsField.curdev().get("video_uri").isEmpty()));
        // Seven seconds of looper time covers the player's 6 s wait with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
        assertEquals("rtmp://127.0.0.1/live/T0001", MapJobTest.find(cam, KSYTextureView.class).getDataSource());
    }

    static int cachedPoints() {
        // Counts rows in the gpslog cache; try-with-resources closes the cursor on every return.
        try (Cursor c = DbUtil.getDatabase().getReadableDatabase().rawQuery("select skey from gpslog", null)) {
            return c.getCount();
        }
    }

    /** A GPS point is cached, sent (311101) to the track port, and dropped once the backend has it. */
    @Test(timeout = 300000)
    public void cachedTrackPointReachesTheTrackPortAndLeavesTheCache() throws Exception {
        ActionTrackSync.addPoint(22.5, 114.1, 90);
        // Both must hold: the backend has the point, and the local cache has been emptied after
        // the send.
        assertTrue(StartJobTest.await(() -> StandInBackend.data().node("accounts.U1001.track").size() > 0 && cachedPoints() == 0));
        TreeNode pts = StandInBackend.data().node("accounts.U1001.track");
        // enumerator(-1).get(0) gives the first stored point's key, and its lat must match the
        // point that was added.
        assertEquals("22.5", pts.node(pts.enumerator(-1).get(0)).get("lat"));
        assertEquals(0, cachedPoints());
    }

    @Test
    public void spokenEmergencyOpensTheDialer() {
        // onVoiceFinsh answers "success" for this phrase and starts a dial intent, which the
        // application shadow records.
        assertEquals("success", SendAction.onVoiceFinsh("火警"));
        Intent dial = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:119", dial.getDataString());
    }

    /** Losing the network marks the current device offline; its return ends "network off". */
    @Test
    public void networkLossMarksTheDeviceOffline() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        UtilsField.curdev().set("lloc.gsmol", "1");
        NetStateChangeReceiver.registerReceiver(app);
        // With the default network inactive, the broadcast makes the receiver report network off
        // and set gsmol on the current device to "0".
        shadowOf(cm).setDefaultNetworkActive(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NetStateChangeReceiver.networkOff());
        assertEquals("0", UtilsField.curdev().get("lloc.gsmol"));

        shadowOf(cm).setDefaultNetworkActive(true);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // An active Wi-Fi network is reported on the next broadcast, which clears network off.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NetStateChangeReceiver.networkOff());
        // Unregistered so the receiver does not hear broadcasts from later tests.
        NetStateChangeReceiver.unRegisterReceiver(app);
    }

    /** Avatar: the gallery's picture goes through the crop screen and is uploaded (actions.file.205201). */
    @Test(timeout = 300000)
    public void pickedAvatarIsCroppedAndUploaded() throws Exception {
        ActionJobsTest.End end = BleJobsTest.fire("actions.acct.avatar");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(0), end.ret);
        Intent pick = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File photo = new File(act.getCacheDir(), "photo.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            // Writes a small 40×20 PNG for the gallery result to point at.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(act).getNextStartedActivity();
        assertEquals(ClipImageActivity.class.getName(), crop.getComponent().getClassName());
        // Only create() is called, which is enough for the crop screen to set its result.
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, crop).create().get();
        // Passes the crop screen's result code and intent back to the activity as a finished
        // activity would.
        shadowOf(act).receiveResult(crop, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        File cropped = new File(shadowOf(clip).getResultIntent().getData().getPath());
        // the shipped actions.file.205201 uploads it
        String sent = Base64Encoder.encode(Files.readAllBytes(cropped.toPath()));
        assertTrue(StartJobTest.await(() -> StandInBackend.data().node("accounts.U1001.tables.avatar").toJson().contains(sent)));
    }
}
