package com.mivenex.payment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service-expiry and authorisation rules that gate device commands (BLESend.sendCmd). */
@RunWith(RobolectricTestRunner.class)
public class ExpiryRulesTest {
    long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() {
        ConfigActivity._topActivity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ConfigActivity._mainAct = Robolectric.buildActivity(MainActivity.class).get();
        UtilsField.gsBtOff = 0; // not in BLE-only mode, whatever a screen left set
        UtilsApp.gsRuntime().set("uid", "u1");
        UtilsApp.gsRuntime().set("ssk", "s1");
        TreeNode devs = UtilsApp.getDevices();
        devs.clear();
        devs.node("[0001]").set("tid", "OLD");
        devs.node("[0001]").set("expire_date", now - 3600);
        devs.node("[0002]").set("tid", "NEW");
        devs.node("[0002]").set("expire_date", now + 3600);
        devs.node("[0003]").set("tid", "NONE");
        devs.node("[0004]").set("tid", "LENT");
        devs.node("[0004]").set("auth_end", now + 3600);
        devs.node("[0005]").set("tid", "RETURNED");
        devs.node("[0005]").set("auth_end", now - 3600);
    }

    @After
    public void tearDown() {
        ConfigActivity._mainAct = null;
        ConfigActivity._topActivity = null;
    }

    /** Sends a command to device tid (made current) and says whether it went on to the link. */
    boolean sent(String tid) {
        UtilsField.updateSelDev(tid);
        CmdRequest cr = new CmdRequest();
        cr._trcd = "303901"; // a 3039 command goes on to the server link (_hb) past the gates
        final boolean[] got = {false};
        cr._hb = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                got[0] = true;
            }
        };
        BLESend.sendCmd(cr);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    /**
     * BLESend's gates: a device whose service expired gets nothing; a command goes on while the
     * authorisation runs and is held back once it has ended, as ActionControler's gate reads.
     */
    @Test(timeout = 20000)
    public void commandGatesOfBleSend() {
        assertFalse(sent("OLD"));
        assertTrue(sent("NEW"));
        assertTrue(sent("LENT"));
        assertFalse(sent("RETURNED"));
    }
}
