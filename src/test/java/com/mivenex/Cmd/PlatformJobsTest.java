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
import com.mivenex.Controller.ScreenJobsTest;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.backend.StandInBackend;
import com.ksyun.media.player.KSYTextureView;
import com.mivenex.export.NetStateChangeReceiver;
import com.mivenex.export.UtilsVar;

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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Jobs that end outside the screens: push registration, camera stream address, cached track
 * upload, voice dialling and the network state broadcast, each from the app's own entry.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
    ConfigActivity act;
    ServerSocket peer;
    String got = "";

    @Before
    public void setUp() throws Exception {
        act = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ConfigActivity._topActivity = act;
        ConfigActivity._mainAct = Robolectric.buildActivity(MainActivity.class).get();
        CmdHelper.init();
        UtilsApp.gsRuntime().set("uid", "U1");
        UtilsApp.gsRuntime().set("ssk", "S1");
        UtilsField.setLogin(1);
        UtilsApp.getDevices().clear();
        UtilsApp.getDevices().node("T1").set("tid", "T1");
        UtilsApp.getCfg().set("tid", "T1");
        // Server's settings point at this machine
        peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        TransportJobsTest.serverHere(peer.getLocalPort(), 3000);
        Server.checkDomain();
    }

    @After
    public void tearDown() throws Exception {
        UtilsField.setLogin(0);
        peer.close();
        StandInBackend.stop();
        ConfigActivity._mainAct = null;
    }

    /** The backend side of one request: records it and answers body (ConnTcp's length framing). */
    void answer(final String body) {
        Thread t = new Thread(() -> {
            try (Socket s = peer.accept()) {
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                int n = Integer.parseInt(new String(in.readNBytes(8), StandardCharsets.US_ASCII));
                got = new String(in.readNBytes(n), StandardCharsets.UTF_8);
                TreeNode req = new TreeNode();
                TreeJson.parse(req, got);
                String code = req.get("sys_head.txncode");
                byte[] b = ("{\"sys_head\":{\"txncode\":\"" + code + "\",\"code\":\"" + code
                        + "\",\"ret_code\":\"000000\",\"status\":\"S\"},\"body\":" + body + "}").getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                out.write(String.format(Locale.US, "%08d", b.length).getBytes(StandardCharsets.US_ASCII));
                out.write(b);
                out.flush();
                Thread.sleep(500);
            } catch (Exception e) {
                // the test has ended
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Runs the config action steps (JSON) as CmdHelper runs an action the config names. */
    ActionJobsTest.End fire(String steps) {
        TreeNode action = UtilsApp.gsAppCfg().node("actions.test.p");
        action.clear();
        TreeJson.parse(action, "{\"steps\":" + steps + "}");
        ActionJobsTest.End end = new ActionJobsTest.End();
        CmdHelper.ctrlAction(null, "actions.test.p", end, -1, "");
        shadowOf(Looper.getMainLooper()).idle();
        return end;
    }

    @Test(timeout = 30000)
    public void pushRegistrationSendsTheToken() throws Exception {
        UtilsVar.setString("push.token", "tok-1");
        UtilsVar.setString("push.chnl", "fcm");
        UtilsVar.setString("push.sent", "");
        assertTrue(UtilsVar.sendPushToken());
        answer("{}");
        fire("{\"a\":{\"type\":\"pushupd\"}}");
        TransportJobsTest.await(() -> !got.isEmpty());
        TreeNode req = new TreeNode();
        TreeJson.parse(req, got);
        assertEquals("102106", req.get("sys_head.txncode"));
        assertEquals("tok-1", req.get("body.pushid"));
        assertEquals("U1", req.get("body.luid"));
    }

    @Test(timeout = 30000)
    public void videoCommandGivesThePlayerTheStreamAddress() throws Exception {
        answer("{\"uri\":\"rtmp://127.0.0.1/live/T1\"}");
        final ActionJobsTest.End end = fire("{\"a\":{\"type\":\"cmdvideouri\",\"code\":\"303801\"}}");
        TransportJobsTest.await(() -> end.ret != null);
        assertEquals(Integer.valueOf(0), end.ret);
        assertTrue(got.contains("303801"));
        // the shipped camera screen's player (absmediavod) plays the device's address 6 s after it appears
        com.mivenex.Controller.ConfigController cam = ControllerHelper.createControler("FormController", "widget.lists.video", act);
        ViewHelper.viewDidAppear(cam.getVid());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
        assertEquals("rtmp://127.0.0.1/live/T1", ScreenJobsTest.find(cam, KSYTextureView.class).getDataSource());
    }

    static int cachedPoints() {
        try (Cursor c = DbUtil.getDatabase().getReadableDatabase().rawQuery("select skey from gpslog", null)) {
            return c.getCount();
        }
    }

    /** A GPS point is cached, sent (311101) to the track port, and dropped once the backend has it. */
    @Test(timeout = 30000)
    public void cachedTrackPointReachesTheTrackPortAndLeavesTheCache() throws Exception {
        TreeNode data = new TreeNode();
        TreeJson.parse(data, "{\"accounts\":{\"U1\":{\"lname\":\"demo\",\"devs\":{\"T1\":\"1\"}}},\"sessions\":{\"S1\":\"U1\"}}");
        StandInBackend.start(0, 0, Server.getPortTrack(), 0, data);
        ActionTrackSync.addPoint(22.5, 114.1, 90);
        TransportJobsTest.await(() -> StandInBackend.data().node("accounts.U1.track").size() > 0 && cachedPoints() == 0);
        TreeNode pts = StandInBackend.data().node("accounts.U1.track");
        assertEquals("22.5", pts.node(pts.enumerator(-1).get(0)).get("lat"));
        assertEquals(0, cachedPoints());
    }

    @Test
    public void spokenEmergencyOpensTheDialer() {
        assertEquals("success", SendAction.onVoiceFinsh("火警"));
        Intent dial = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:119", dial.getDataString());
        assertEquals("success", SendAction.onVoiceFinsh("120"));
        assertEquals("tel:120", shadowOf(act.getApplication()).getNextStartedActivity().getDataString());
    }

    /** Losing the network marks the current device offline; its return ends "network off". */
    @Test
    public void networkLossMarksTheDeviceOffline() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        UtilsField.curdev().set("lloc.gsmol", "1");
        NetStateChangeReceiver.registerReceiver(app);
        shadowOf(cm).setDefaultNetworkActive(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NetStateChangeReceiver.networkOff());
        assertEquals("0", UtilsField.curdev().get("lloc.gsmol"));

        shadowOf(cm).setDefaultNetworkActive(true);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NetStateChangeReceiver.networkOff());
        NetStateChangeReceiver.unRegisterReceiver(app);
    }

    /** Avatar: the gallery's picture goes through the crop screen and is uploaded (actions.file.205201). */
    @Test(timeout = 30000)
    public void pickedAvatarIsCroppedAndUploaded() throws Exception {
        answer("{}");
        assertEquals(Integer.valueOf(0), fire("{\"a\":{\"type\":\"avatar\"}}").ret);
        Intent pick = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File photo = new File(act.getCacheDir(), "photo.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(act).getNextStartedActivity();
        assertEquals(ClipImageActivity.class.getName(), crop.getComponent().getClassName());
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, crop).create().get();
        shadowOf(act).receiveResult(crop, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        File cropped = new File(shadowOf(clip).getResultIntent().getData().getPath());
        // the shipped actions.file.205201 uploads it
        TransportJobsTest.await(() -> !got.isEmpty());
        TreeNode req = new TreeNode();
        TreeJson.parse(req, got);
        assertEquals("205201", req.get("sys_head.txncode"));
        assertEquals(Base64Encoder.encode(Files.readAllBytes(cropped.toPath())), req.get("body.context"));
    }
}
