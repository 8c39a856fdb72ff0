/*
 * Tests the app's config and language state under Robolectric, using an application subclass.
 * setUp clears the shared static trees and the database before each test, so results do not depend
 * on test order. One test writes the config as JSON under its database key, then reads it back
 * with loadConfig; it also checks the gpslog add and delete counts. The other test sets a Chinese
 * locale, then checks the Lang lookups and their fallbacks.
 */
package com.mivenex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivenex.jbs.JbsApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

/**
 * The app's state and config: the trees' round trip through the database, the language lookup
 * with its fallbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStateTest.App.class)
public class AppStateTest {
    /** The app without its main-process start (no tick thread, no BLE). */
    public static class App extends JbsApplication {
        @Override
        public String packName() {
            return "none";
        }
    }

    /**
     * The locale is kept because Locale.setDefault changes it for the whole JVM, and later tests
     * would otherwise run in Chinese.
     */
    Locale _locale;

    @Before
    public void setUp() {
        _locale = Locale.getDefault();
        // The database, assets, config trees, language and app status are all static, so each is
        // reset here for every test.
        DbUtil.getInstance().clear();
        SpUtil.getInstance().init(MyApplication.getInstance());
        LoadXmlAssets._files.clear();
        UtilsApp.gsAppCfg.clear();
        UtilsApp.getCfg().clear();
        UtilsApp.gsSwap().clear();
        UtilsApp.gsLang = "";
        UtilsApp.appStatus = -1;
    }

    @After
    public void tearDown() {
        Locale.setDefault(_locale);
    }

    @Test
    public void configRoundTripThroughDatabase() {
        UtilsApp.getCfg().set("tid", "T0001");
        UtilsApp.getCfg().set("setting.sound", "1");
        // The key is "sys_cfg." plus gsCfg, the same record that loadConfig reads into the cleared
        // tree.
        DbUtil.getInstance().setString("sys_cfg." + UtilsField.gsCfg, UtilsApp.getCfg().toJson());
        UtilsApp.getCfg().clear();
        assertTrue(UtilsField.loadConfig());
        assertEquals("T0001", UtilsApp.getCfg().get("tid"));
        assertEquals("1", UtilsApp.getCfg().get("setting.sound"));
        // a record is replaced, not added to
        DbUtil.getInstance().setString("sys_cfg." + UtilsField.gsCfg, "{\"tid\":\"T0002\"}");
        assertEquals("{\"tid\":\"T0002\"}", DbUtil.getInstance().getString("sys_cfg." + UtilsField.gsCfg));
        // A key that was never stored reads back as an empty string.
        assertEquals("", DbUtil.getInstance().getString("sys_cfg.none"));
        // the track points wait in gpslog until the server confirms them
        assertEquals(1, DbUtil.getInstance().addGpsLog("1765000000", "{\"lat\":\"22.5\"}"));
        // The count is the number of rows removed, so deleting the same timestamp again gives 0.
        assertEquals(1, DbUtil.getInstance().delGpsLog("1765000000"));
        assertEquals(0, DbUtil.getInstance().delGpsLog("1765000000"));
    }

    @Test
    public void languageLookupFallsBackToTheDefaultLanguage() {
        Locale.setDefault(Locale.CHINESE);
        // load runs after the locale change so the language picked follows it.
        UtilsApp.load();
        assertEquals("zh", Distribute.getLanguage());
        assertEquals("设备", Lang.get("lang.tab.devices"));
        // missing in zh: the default language (application.sys.language = en) answers
        assertEquals("Language", Lang.get("lang.usr.settings.language"));
        // A missing lang. key gives an empty string, while text that is not a key comes back
        // unchanged.
        assertEquals("", Lang.get("lang.no.such.text"));
        assertEquals("plain text", Lang.get("plain text"));
        TreeNode item = new TreeNode();
        item.set("label", "lang.device.cmd.lock");
        assertEquals("设防", Lang.get(item, "label"));
        assertEquals("The server did not answer", Lang.getMsg("EC0121"));
        // An unknown code comes back as the code itself.
        assertEquals("EC9999", Lang.getMsg("EC9999"));
        assertEquals("Locked", Lang.getDict("lang.device.dict.devst", "lock1"));
        assertEquals("zh", Lang.node("lang.sys.language").get("code"));
        assertFalse(Lang.node("application.server").has("ip"));
    }

}
