package com.mivenex.Utils;

/**
 * The backend's addresses, ports and timeout, read from the app config ("application.server.*"),
 * so that a run points them wherever the config says.
 */
public class Server {
    private static String _ip = "";
    private static String _domain = "";
    private static String _domain2 = "";
    private static String _domain3 = "";
    private static int _portCmd = 0;
    private static int _portStatus2 = 0;
    private static int _portTrack = 0;
    private static int _timeout = 10000;
    private static String _url = "";
    private static String _config = "";
    private static String _wxMinAuth = "";
    private static boolean _loaded = false;

    /**
     * Reads the server settings from the config again. Runs before every TCP request, so a
     * changed config takes effect on the next one.
     */
    public static void checkDomain() {
        UtilsApp.checkAppStatus();
        TreeNode svr = UtilsApp.gsAppCfg().node("application.server");
        _ip = svr.get("ip");
        _domain = svr.get("domain");
        _domain2 = svr.get("domain2");
        _domain3 = svr.get("domain3");
        _portCmd = svr.getInt("port_cmd");
        _portStatus2 = svr.getInt("port_status2");
        _portTrack = svr.getInt("port_track");
        // A missing timeout keeps 10000 ms.
        _timeout = svr.getInt("timeout") > 0 ? svr.getInt("timeout") : 10000;
        _url = svr.get("url");
        _config = svr.get("config");
        _wxMinAuth = svr.get("wxminauth");
        _loaded = true;
    }

    private static void check() {
        if (!_loaded) checkDomain();
    }

    public static String getIp() { check(); return _ip; }
    public static String getDomain() { check(); return _domain; }
    public static String getDomain2() { check(); return _domain2; }
    public static String getDomain3() { check(); return _domain3; }
    public static int getPortCmd() { check(); return _portCmd; }
    public static int getPortStatus2() { check(); return _portStatus2; }
    public static int getPortTrack() { check(); return _portTrack; }
    /** Milliseconds. */
    public static int getTimeout() { check(); return _timeout; }
    /** The URL that HTTPS commands are posted to. */
    public static String getUrl() { check(); return _url; }
    /** The base URL of the config download; it ends with "/". */
    public static String getConfig() { check(); return _config; }
    public static String getWxMinAuth() { check(); return _wxMinAuth; }
}
