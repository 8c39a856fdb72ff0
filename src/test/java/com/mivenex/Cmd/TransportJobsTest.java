package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.backend.StandInBackend;
import com.mivenex.start.StartJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;

/**
 * Commands from the app's own senders through the transport to the backend stand-in (at Server's
 * addresses) and back into the waiting slot, and the failures the transport answers with a code.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportJobsTest {
    static final String DATA = "{\"accounts\":{\"U1\":{\"lname\":\"demo\",\"paswd\":\"pw\",\"devs\":{\"T1\":\"1\"}}},"
            + "\"sessions\":{\"S1\":\"U1\"},"
            + "\"devices\":{\"T1\":{\"dev_name\":\"Car\",\"dtype\":\"JB01\",\"rtype\":\"1\",\"lloc\":{\"gsmol\":\"1\",\"lockst\":\"0\",\"eng\":\"0\",\"sdt\":\"1765000000\"},"
            + "\"track\":{\"0\":{\"mt\":\"22.54\",\"mg\":\"114.05\",\"s\":\"30\",\"d\":\"90\",\"t\":\"1765000000\"},"
            + "\"1\":{\"mt\":\"22.541\",\"mg\":\"114.052\",\"s\":\"32\",\"d\":\"92\",\"t\":\"1765000060\"},"
            + "\"2\":{\"mt\":\"22.543\",\"mg\":\"114.057\",\"s\":\"0\",\"d\":\"95\",\"t\":\"1765000120\"}}}},"
            + "\"update\":{\"ver\":\"9.9.9\"}}";

    TreeNode dev;

    @Before
    public void setUp() throws Exception {
        ConfigActivity._topActivity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        UtilsApp.gsRuntime().set("uid", "U1");
        UtilsApp.gsRuntime().set("ssk", "S1");
        UtilsField.setLogin(1);
        dev = UtilsApp.getDevices().node("T1");
        dev.set("tid", "T1");
        dev.set("dtype", "JB01");
        dev.set("lloc.lockst", "1");
        UtilsApp.getCfg().set("tid", "T1");

        // Server's settings point at the stand-in on this machine, on free ports
        UtilsApp.checkAppStatus();
        int http = free();
        serverHere(free(), 5000);
        UtilsApp.gsAppCfg().set("application.server.url", "http://127.0.0.1:" + http + "/cmd");
        UtilsApp.gsAppCfg().set("application.distribute.update_url", "http://127.0.0.1:" + http + "/update");
        Server.checkDomain();

        TreeNode data = new TreeNode();
        TreeJson.parse(data, DATA);
        StandInBackend.start(Server.getPortCmd(), Server.getPortStatus2(), Server.getPortTrack(),
                new URL(Server.getUrl()).getPort(), data);
    }

    static final java.util.Set<Integer> GIVEN = new java.util.HashSet<>();

    /** A free port of this machine that no earlier call gave (the system may hand the same one out again). */
    public static synchronized int free() throws Exception {
        while (true) {
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                if (GIVEN.add(s.getLocalPort())) return s.getLocalPort();
            }
        }
    }

    /**
     * Points Server's settings at this machine: commands on portCmd, the status and track ports
     * free, requests given timeout ms. Server.checkDomain takes them in.
     */
    public static void serverHere(int portCmd, int timeout) throws Exception {
        TreeNode svr = UtilsApp.gsAppCfg().node("application.server");
        svr.set("ip", "127.0.0.1");
        svr.set("domain", "127.0.0.1");
        svr.set("domain2", "");
        svr.set("domain3", "");
        svr.set("port_cmd", portCmd);
        svr.set("port_status2", free());
        svr.set("port_track", free());
        svr.set("timeout", timeout);
    }

    /** The backend stand-in on Server's addresses (requests given timeout ms) with the shipped data, its demo user signed in; the data. */
    public static TreeNode shippedDataHere(int timeout) throws Exception {
        serverHere(free(), timeout);
        Server.checkDomain();
        TreeNode data = StandInBackend.load("stubs/backend-data.json");
        data.set("sessions.S1", "U1001");
        StandInBackend.start(Server.getPortCmd(), Server.getPortStatus2(), Server.getPortTrack(), 0, data);
        UtilsApp.gsRuntime().set("uid", "U1001");
        UtilsApp.gsRuntime().set("ssk", "S1");
        return data;
    }

    @After
    public void tearDown() {
        // Logged out, the ticks of this test's Application touch no Bluetooth while the next
        // test's Application is made (that deadlocks in Robolectric).
        UtilsField.setLogin(0);
        StandInBackend.stop();
    }

    static TreeNode keys(String json) {
        TreeNode t = new TreeNode();
        TreeJson.parse(t, json);
        return t;
    }

    @Test
    public void statusLinkSubscribesAndAppliesPushedStatus() throws Exception {
        // the subscription (202110) is answered, then the device's status is pushed (203100)
        Command.sendTcpStatus("202110", new TreeNode(), keys("{\"listen\":{\"T1\":\"1\"}}"), 0, -1, -1);
        StartJobTest.await(() -> dev.get("lloc.lockst").equals("0"));
        assertEquals("0", dev.get("lloc.lockst"));
        // a command is acked, the backend carries it out, and it reaches the app as a pushed status
        final ActionJobsTest.End slot = new ActionJobsTest.End();
        Command.sendTcp("303110", new TreeNode(), keys("{\"tid\":\"T1\"}"), 0, CmdHelper.getSlot(slot, false), -1);
        StartJobTest.await(() -> slot.rsp != null && dev.get("lloc.lockst").equals("1"));
        assertEquals("000000", UtilsField.getRetCode(slot.rsp));
        assertEquals("303110", slot.rsp.get("body.cmd"));
        assertEquals("1", StandInBackend.data().get("devices.T1.lloc.lockst"));
        assertEquals("1", dev.get("lloc.lockst"));
        // the status asked for (the flow map's 203100) is applied from the reply
        StandInBackend.data().set("devices.T1.lloc.eng", "1");
        Command.sendTcpStatus("203100", new TreeNode(), keys("{\"tid\":\"T1\"}"), 0, -1, -1);
        StartJobTest.await(() -> dev.get("lloc.eng").equals("1"));
        assertEquals("1", dev.get("lloc.eng"));
    }

    @Test
    public void httpsPostAndHttpGetAnswerTheSlot() throws Exception {
        final ActionJobsTest.End post = new ActionJobsTest.End();
        Command.sendHttp("100103", new TreeNode(), new TreeNode(), 0, CmdHelper.getSlot(post, false), -1);
        StartJobTest.await(() -> post.rsp != null);
        assertEquals("000000", UtilsField.getRetCode(post.rsp));
        assertEquals("Car", post.rsp.get("body.rows.T1.dev_name"));

        final ActionJobsTest.End get = new ActionJobsTest.End();
        new SendHttps().send("updchk", new TreeNode(), new TreeNode(), 0, CmdHelper.getSlot(get, false), -1);
        StartJobTest.await(() -> get.rsp != null);
        assertEquals("9.9.9", get.rsp.get("body.ver"));
    }

    /** A local server that accepts and then either stays silent or answers text that is no JSON. */
    static ServerSocket peer(final boolean answer) throws Exception {
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                InputStream in = s.getInputStream();
                in.read(new byte[8192]);
                OutputStream out = s.getOutputStream();
                if (answer) out.write("00000008not json".getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(3000);
            } catch (Exception e) {
                // closed by the test
            }
        }).start();
        return ss;
    }

    static CmdRequest request(String trcd, int port, ActionJobsTest.End slot, SendJson sj) {
        CmdRequest req = new CmdRequest();
        req._trcd = trcd;
        req._ip = "127.0.0.1";
        req._domain = "127.0.0.1";
        req._port = port;
        req._timeout = 500;
        req._expire = System.currentTimeMillis() + 30000;
        req._slot = CmdHelper.getSlot(slot, false);
        req._req = CmdBuilder.getTcp(trcd, new TreeNode());
        req._h = sj.hCall;
        return req;
    }

    @Test
    public void failuresAnswerTheSlotWithTheirCode() throws Exception {
        // no answer within the read timeout
        try (ServerSocket silent = peer(false)) {
            ActionJobsTest.End slot = new ActionJobsTest.End();
            ConnTcp.putRequest(request("100103", silent.getLocalPort(), slot, new SendTcp()), new SendTcp());
            StartJobTest.await(() -> slot.rsp != null);
            assertEquals("EC0121", UtilsField.getRetCode(slot.rsp));
        }
        // an answer that is not JSON
        try (ServerSocket bad = peer(true)) {
            ActionJobsTest.End slot = new ActionJobsTest.End();
            SendTcp sj = new SendTcp();
            ConnTcp.putRequest(request("100103", bad.getLocalPort(), slot, sj), sj);
            StartJobTest.await(() -> slot.rsp != null);
            assertEquals("EC0123", UtilsField.getRetCode(slot.rsp));
        }
        // a good answer that comes after the request expired counts as the timeout
        ActionJobsTest.End late = new ActionJobsTest.End();
        SendTcp sj = new SendTcp();
        CmdRequest req = request("100103", Server.getPortCmd(), late, sj);
        req._expire = System.currentTimeMillis() - 1;
        ConnTcp.putRequest(req, sj);
        StartJobTest.await(() -> late.rsp != null);
        assertEquals("EC0121", UtilsField.getRetCode(late.rsp));
        // nobody listening: every address refused
        ActionJobsTest.End off = new ActionJobsTest.End();
        ConnTcp.putRequest(request("100103", free(), off, sj), sj);
        StartJobTest.await(() -> off.rsp != null);
        assertEquals("EC0124", UtilsField.getRetCode(off.rsp));
    }

    @Test
    public void aLengthHeaderSplitAcrossReadsStillGivesTheReply() throws Exception {
        // TCP may hand the 8-digit length over in pieces: three digits, a pause, then the rest
        final String body = "{\"sys_head\":{\"ret_code\":\"000000\"},\"body\":{\"dev_name\":\"Car\"}}";
        final String head = String.format(java.util.Locale.US, "%08d", body.length());
        try (ServerSocket split = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = split.accept()) {
                    s.getInputStream().read(new byte[8192]);
                    OutputStream out = s.getOutputStream();
                    out.write(head.substring(0, 3).getBytes("US-ASCII"));
                    out.flush();
                    Thread.sleep(200);
                    out.write((head.substring(3) + body).getBytes("US-ASCII"));
                    out.flush();
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // closed by the test
                }
            }).start();
            ActionJobsTest.End slot = new ActionJobsTest.End();
            SendTcp sj = new SendTcp();
            ConnTcp.putRequest(request("100103", split.getLocalPort(), slot, sj), sj);
            StartJobTest.await(() -> slot.rsp != null);
            assertEquals("000000", UtilsField.getRetCode(slot.rsp));
            assertEquals("Car", slot.rsp.get("body.dev_name"));
        }
    }

    @Test
    public void unknownHostAnswersEC0120() throws Exception {
        // Names resolve from the test hosts file (pom: -Djdk.net.hosts.file): no DNS query leaves.
        ActionJobsTest.End slot = new ActionJobsTest.End();
        SendHttps sj = new SendHttps();
        CmdRequest req = request("100103", 80, slot, sj);
        req._method = "HTTPSPOST";
        req._domain = "http://backend.invalid/cmd";
        ConnHttps.putRequest(req, sj);
        StartJobTest.await(() -> slot.rsp != null);
        assertEquals("EC0120", UtilsField.getRetCode(slot.rsp));
    }

    /**
     * Commands stay 1200 ms apart: one that comes later goes at once, one right after another
     * waits out the rest. The clock is the looper's virtual one (Utils instrumented).
     */
    @Test
    @Config(instrumentedPackages = "com.mivenex.Utils.Utils")
    public void commandsStayApart() {
        Command.getDelay("303110");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(0, Command.getDelay("303115"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(700, Command.getDelay("303110"));
    }
}
