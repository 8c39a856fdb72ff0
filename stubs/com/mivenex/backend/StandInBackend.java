/* Stand-in for the backend server that commands the devices: a small local replacement, not that server (details below). */
package com.mivenex.backend;

import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the backend server that the app talks to and that commands the devices (trackers,
 * vehicle modules). It is not that server: a small plain-Java program that keeps accounts, devices
 * and their state from a data file (or set by a test through data()) and answers the app's
 * requests from them, on 127.0.0.1 only.
 *
 * Wire format (the app's, see ConnTcp and CmdBuilder): every TCP frame is an 8-digit decimal byte
 * length, then that many bytes of UTF-8 JSON. A request is
 * {"sys_head":{"txncode","seq","uid","ssk","tid",...},"body":{...}}; a reply carries
 * sys_head {txncode, code (both the request's code), seq, ret_code ("000000" or an error code),
 * ret_msg (empty: the app shows its own text for the code), status ("S" or "F")} and its data in
 * body. A pushed message carries sys_head.code (203100 for a device status) and no txncode. A
 * status is the device's lloc with vst (its door, trunk, window, engine and lock bits) built from
 * the current lloc each time. HTTP takes the same JSON as a POST body.
 *
 * Ports: cmd (commands, log in, lists, forms, 901011 track history, 203100 status query), status
 * (the long link: 202110 subscribes to body.listen tids, then every status of those devices is
 * pushed as 203100), track (311101 points),
 * http (POST = same transactions; GET .../infojson gives infojson, .../avatar/<uid>.png the
 * account's last avatar upload, any other GET the update info; .../sns/oauth2/access_token and
 * .../sns/userinfo stand for WeChat's sign-in server, see weixin()). A session is made by log in,
 * or given in the data file as sessions.<ssk> = uid.
 *
 * Start: java -cp target/classes com.mivenex.backend.StandInBackend [data.json [cmd status track
 * http]]; tests: StandInBackend.start(cmd, status, track, http, data) and stop().
 *
 * Other transactions come from the data file's "txns" table (see table()): per code, list, add/update
 * or delete the rows of a named table under the device or the account. An entry there wins over
 * the rule that any other 30xxxx code is a control command (changes lloc, pushed as 203100); a code
 * in neither gets EC0199.
 */
public class StandInBackend {
    public static final int CMD_PORT = 3050;
    public static final int STATUS_PORT = 3051;
    public static final int TRACK_PORT = 3052;
    public static final int HTTP_PORT = 3080;

    /** Transaction codes; the data file's "codes" may rename them. */
    static final String[][] CODES = {
            {"login", "100001"}, {"devlist", "100103"},
            {"devstatus", "203101"}, {"subscribe", "202110"}, {"status", "203100"},
            {"forms", "108210"}, {"track", "311101"}, {"history", "901011"},
            {"devinfo", "100107"}, {"expire", "201018"}, {"btdev", "103017"},
    };

    /** What a control code does to the device's status (lloc); the data file's "commands" adds. */
    static final String[][] COMMANDS = {
            {"303110", "lockst", "1"}, {"303112", "lockst", "1"}, {"303113", "lockst", "1"},
            {"303115", "lockst", "0"}, {"303117", "lockst", "0"}, {"303118", "lockst", "0"},
            {"303120", "eng", "1"}, {"303125", "eng", "0"},
            {"303130", "trunk", "1"}, {"303131", "trunk", "0"},
            {"303133", "wndst", "1"}, {"303132", "wndst", "0"},
    };

    /** The status bits (vst, 8 bytes in hex) UtilsField.parseVstStatus reads: lloc field, byte, mask. */
    static final String[] VST = {"dorst 0 08", "trunk 0 10", "wndst 1 08", "eng 2 10", "lockst 2 20"};

    static final String OK = "000000";
    static final String E_SESSION = "EC0160";
    static final String E_LOGIN = "EC0161";
    static final String E_DEVICE = "EC0162";
    static final String E_FIELD = "EC0163";
    static final String E_CODE = "EC0199";

    private static TreeNode _data = new TreeNode();
    private static final Map<String, String> _sessions = new ConcurrentHashMap<>();
    private static final List<Link> _links = new CopyOnWriteArrayList<>();
    private static final List<Socket> _accepted = new CopyOnWriteArrayList<>();
    private static final List<ServerSocket> _servers = new ArrayList<>();
    private static HttpServer _http;
    private static final SecureRandom _rnd = new SecureRandom();

    /** A connection that subscribed to device status. */
    static class Link {
        final Socket sock;
        final TreeNode listen = new TreeNode();

        Link(Socket s) {
            sock = s;
        }
    }

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/backend-data.json";
        TreeNode data = load(file);
        int[] p = ports(data);
        for (int i = 0; i < 4 && i + 1 < args.length; i++) p[i] = Integer.parseInt(args[i + 1]);
        start(p[0], p[1], p[2], p[3], data);
        System.out.println("stand-in backend on 127.0.0.1: cmd " + p[0] + ", status " + p[1]
                + ", track " + p[2] + ", http " + p[3] + " (data " + file + ")");
        Thread.currentThread().join();
    }

    public static TreeNode load(String file) throws IOException {
        TreeNode data = new TreeNode();
        String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        if (!TreeJson.parse(data, text)) throw new IOException("not JSON: " + file);
        return data;
    }

    static int[] ports(TreeNode data) {
        return new int[]{port(data, "cmd", CMD_PORT), port(data, "status", STATUS_PORT),
                port(data, "track", TRACK_PORT), port(data, "http", HTTP_PORT)};
    }

    private static int port(TreeNode data, String name, int def) {
        int p = data.getInt("ports." + name);
        return p > 0 ? p : def;
    }

    public static synchronized void start(String dataFile) throws IOException {
        TreeNode data = load(dataFile);
        int[] p = ports(data);
        start(p[0], p[1], p[2], p[3], data);
    }

    /** Listens on 127.0.0.1; a port of 0 leaves that listener out. */
    public static synchronized void start(int cmd, int status, int track, int http, TreeNode data) throws IOException {
        stop();
        _data = data == null ? new TreeNode() : data;
        for (int port : new int[]{cmd, status, track}) {
            if (port <= 0) continue;
            final ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            _servers.add(ss);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    accept(ss);
                }
            }, "standin-" + port);
            t.setDaemon(true);
            t.start();
        }
        if (http > 0) {
            _http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), http), 0);
            _http.createContext("/", StandInBackend::http);
            _http.start();
        }
    }

    public static synchronized void stop() {
        for (ServerSocket ss : _servers) {
            try {
                ss.close();
            } catch (IOException e) {
            }
        }
        _servers.clear();
        for (Link l : _links) {
            try {
                l.sock.close();
            } catch (IOException e) {
            }
        }
        _links.clear();
        for (Socket s : _accepted) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
        _accepted.clear();
        _sessions.clear();
        if (_http != null) _http.stop(0);
        _http = null;
    }

    /** The live accounts, devices and state; a test may read or change them. */
    public static TreeNode data() {
        return _data;
    }

    // ---------------------------------------------------------------- TCP

    private static void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                final Socket s = ss.accept();
                _accepted.add(s);
                if (ss.isClosed()) { // stop() ran meanwhile and did not see it: it would hold the port
                    s.close();
                    return;
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket s) {
        Link link = new Link(s);
        try {
            InputStream in = s.getInputStream();
            String frame;
            while ((frame = readFrame(in)) != null) {
                TreeNode req = new TreeNode();
                TreeNode rsp = TreeJson.parse(req, frame) ? handle(req, link)
                        : reply("", "", "EC0123", new TreeNode());
                synchronized (s) {
                    writeFrame(s.getOutputStream(), rsp.toJson());
                }
                if (!link.listen.enumerator(-1).isEmpty()) {
                    if (!_links.contains(link)) _links.add(link);
                    for (String tid : link.listen.enumerator(-1)) push(link, tid);
                }
            }
        } catch (IOException e) {
            // the app closed or broke the link
        } finally {
            _links.remove(link);
            _accepted.remove(s);
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    static void writeFrame(OutputStream out, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(String.format(Locale.US, "%08d", b.length).getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
    }

    static String readFrame(InputStream in) throws IOException {
        byte[] len = readFully(in, 8);
        if (len == null) return null;
        int n;
        try {
            n = Integer.parseInt(new String(len, StandardCharsets.US_ASCII));
        } catch (NumberFormatException e) {
            throw new IOException("bad length");
        }
        if (n < 0 || n > 1048576) throw new IOException("bad length " + n);
        byte[] b = readFully(in, n);
        if (b == null) throw new IOException("closed");
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int c = in.read(b, got, n - got);
            if (c < 0) {
                if (got == 0 && n > 0) return null;
                throw new IOException("closed");
            }
            got += c;
        }
        return b;
    }

    // ---------------------------------------------------------------- HTTP

    private static void http(HttpExchange ex) throws IOException {
        String out;
        byte[] img = null;
        int status = 200;
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/sns/oauth2/access_token") || path.endsWith("/sns/userinfo")) {
            TreeNode rsp = weixin(path, ex.getRequestURI().getRawQuery());
            out = rsp.toJson();
            if (rsp.has("errcode")) status = 400;
        } else if (ex.getRequestMethod().equals("POST")) {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            TreeNode req = new TreeNode();
            out = TreeJson.parse(req, text) ? handle(req, null).toJson()
                    : reply("", "", "EC0123", new TreeNode()).toJson();
        } else if (path.endsWith("/infojson")) {
            out = _data.nodeOri("infojson").toJson();
        } else if (path.matches(".*/avatar/[^/]+\\.png")) {
            // the account's last upload (205201 adds it, Base64 in "context", to its avatar table)
            TreeNode rows = _data.nodeOri("accounts." + path.replaceAll(".*/avatar/([^/]+)\\.png", "$1") + ".tables.avatar");
            out = "";
            for (String k : rows.enumerator(-1)) out = rows.get(k + ".context");
            img = Base64.getDecoder().decode(out);
            if (img.length == 0) status = 404;
        } else {
            out = reply("updchk", "", OK, _data.nodeOri("update")).toJson();
        }
        byte[] b = img != null ? img : out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", img != null ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        }
        ex.close();
    }

    /**
     * WeChat's sign-in server (ActionThirdWexin; its parameters come in the query): a code of the
     * data's "weixin" table gets that user's access_token and openid, that token and openid get
     * the user's openid, nickname, unionid and headimgurl. Anything else is refused with HTTP 400
     * (errcode, errmsg), which the app takes as EC2101.
     */
    static TreeNode weixin(String path, String query) {
        TreeNode q = new TreeNode();
        for (String kv : (query == null ? "" : query).split("&")) if (kv.contains("=")) q.set(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        TreeNode users = _data.nodeOri("weixin");
        TreeNode out = new TreeNode();
        boolean token = path.endsWith("/access_token");
        for (String code : users.enumerator(-1)) {
            TreeNode u = users.nodeOri(code);
            if (token ? code.equals(q.get("code"))
                    : u.get("access_token").equals(q.get("access_token")) && u.get("openid").equals(q.get("openid"))) {
                for (String f : token ? new String[]{"access_token", "openid"} : new String[]{"openid", "nickname", "unionid", "headimgurl"}) out.set(f, u.get(f));
                return out;
            }
        }
        out.set("errcode", token ? "40029" : "40001");
        out.set("errmsg", token ? "invalid code" : "invalid access_token");
        return out;
    }

    // ---------------------------------------------------------------- transactions

    static String code(String name) {
        String c = _data.get("codes." + name);
        if (!c.isEmpty()) return c;
        for (String[] kv : CODES) if (kv[0].equals(name)) return kv[1];
        return "";
    }

    static TreeNode reply(String trcd, String seq, String ret, TreeNode body) {
        TreeNode r = new TreeNode();
        r.set("sys_head.txncode", trcd);
        r.set("sys_head.code", trcd);
        r.set("sys_head.seq", seq);
        r.set("sys_head.ret_code", ret);
        r.set("sys_head.ret_msg", ""); // empty: the app shows its language file's text for the code
        r.set("sys_head.status", ret.equals(OK) ? "S" : "F");
        if (body.size() == 0) body.set("txncode", trcd);
        r.node("body").copy(body);
        return r;
    }

    /** Answers one request from the data; link is the TCP connection it came on (null for HTTP). */
    static synchronized TreeNode handle(TreeNode req, Link link) {
        String trcd = req.get("sys_head.txncode");
        String seq = req.get("sys_head.seq");
        TreeNode body = req.node("body");
        TreeNode out = new TreeNode();

        if (trcd.equals(code("login"))) {
            for (String uid : _data.node("accounts").enumerator(-1)) {
                TreeNode a = _data.node("accounts." + uid);
                if (!a.get("lname").isEmpty() && a.get("lname").equals(body.get("lname"))
                        && a.get("paswd").equals(body.get("paswd"))) {
                    String ssk = Long.toHexString(_rnd.nextLong());
                    _sessions.put(ssk, uid);
                    out.copy(a);
                    out.erase("paswd");
                    out.erase("devs");
                    out.set("uid", uid);
                    out.set("ssk", ssk);
                    // the body becomes the app's runtime (LoginController): the account's fields
                    // (uname, lname, lphone, roleid, iid) with uid and ssk; the devices come by 100103
                    return reply(trcd, seq, OK, out);
                }
            }
            return reply(trcd, seq, E_LOGIN, out);
        }
        if (trcd.equals(code("forms"))) {
            return reply(trcd, seq, OK, forms(body));
        }

        // every other transaction needs a live session
        String ssk = req.get("sys_head.ssk");
        String uid = ssk.isEmpty() ? null : _sessions.get(ssk);
        if (uid == null && !ssk.isEmpty() && !_data.get("sessions." + ssk).isEmpty()) uid = _data.get("sessions." + ssk);
        if (uid == null || !uid.equals(req.get("sys_head.uid"))) {
            out.set("ssk", ssk);
            return reply(trcd, seq, E_SESSION, out);
        }
        String tid = body.get("tid").isEmpty() ? req.get("sys_head.tid") : body.get("tid");
        if (_data.has("txns." + trcd)) return table(trcd, seq, uid, tid, body);

        if (trcd.equals(code("devlist"))) {
            devices(uid, out.node("rows"));
            return reply(trcd, seq, OK, out);
        }
        if (trcd.equals(code("devinfo"))) {
            // the account's device of the asked id, as the device list gives it
            String t = body.get("tid");
            if (!owned(uid).contains(t)) return reply(trcd, seq, E_DEVICE, out);
            devices(uid, out);
            return reply(trcd, seq, OK, out.node(t));
        }
        if (trcd.equals(code("expire"))) {
            // each device's service end (expire_date, seconds)
            for (String t : owned(uid)) {
                out.set("rows." + t + ".tid", t);
                out.set("rows." + t + ".expire_date", _data.get("devices." + t + ".expire_date"));
            }
            return reply(trcd, seq, OK, out);
        }
        if (trcd.equals(code("btdev"))) {
            // the proximity levels the phone learnt: kept on the device (a BLE-bound one is named by its MAC)
            for (String t : owned(uid)) if (!tid.isEmpty() && _data.get("devices." + t + ".ble_mac").equalsIgnoreCase(tid)) tid = t;
            if (!owned(uid).contains(tid)) return reply(trcd, seq, E_DEVICE, out);
            _data.set("devices." + tid + ".bt_dev", body.get("bt_dev"));
            out.set("tid", tid);
            out.set("bt_dev", body.get("bt_dev"));
            return reply(trcd, seq, OK, out);
        }
        if (trcd.equals(code("devstatus"))) {
            TreeNode rows = out.node("rows");
            for (String t : owned(uid)) status(t, rows.node(t));
            return reply(trcd, seq, OK, out);
        }
        if (trcd.equals(code("subscribe"))) {
            if (link != null) {
                link.listen.clear();
                for (String t : body.node("listen").enumerator(-1)) {
                    if (owned(uid).contains(t)) link.listen.set(t, "1");
                }
            }
            out.node("listen").copy(link == null ? new TreeNode() : link.listen);
            return reply(trcd, seq, OK, out);
        }
        if (trcd.equals(code("track"))) {
            String key = body.get("skey");
            TreeNode pts = _data.node("accounts." + uid + ".track");
            TreeNode pt = pts.node(key.isEmpty() ? "" + pts.size() : key);
            for (String f : new String[]{"lat", "lng", "dir", "tdt"}) pt.set(f, body.get(f));
            out.set("skey", key);
            return reply(trcd, seq, OK, out);
        }
        if (trcd.equals(code("history"))) {
            // the device's track points between bgdt and eddt (epoch seconds; bgsdt/edsdt the
            // same), each as the map replays it: mt lat, mg lng, s speed, d direction, t time
            if (!owned(uid).contains(tid)) return reply(trcd, seq, E_DEVICE, out);
            long bg = body.getLong(body.has("bgdt") ? "bgdt" : "bgsdt");
            long ed = body.getLong(body.has("eddt") ? "eddt" : "edsdt");
            TreeNode pts = _data.node("devices." + tid + ".track");
            TreeNode rows = out.node("rows");
            for (String k : pts.enumerator(-1)) {
                TreeNode p = pts.node(k);
                long t = p.getLong("t");
                if ((bg > 0 && t < bg) || (ed > 0 && t > ed)) continue;
                TreeNode row = rows.node("" + rows.size());
                for (String f : new String[]{"mt", "mg", "s", "d", "t"}) row.set(f, p.get(f));
            }
            out.set("tid", tid);
            return reply(trcd, seq, OK, out);
        }
        if (trcd.equals(code("status"))) {
            // a query of the device's status: answered as the push carries it
            if (!owned(uid).contains(tid)) return reply(trcd, seq, E_DEVICE, out);
            status(tid, out);
            return reply(trcd, seq, OK, out);
        }
        if (trcd.startsWith("30") && trcd.length() == 6) {
            return command(trcd, seq, uid, tid, body);
        }
        return reply(trcd, seq, E_CODE, out);
    }

    /**
     * A transaction the data file's txns table names: {"do": list|add|del, "table", "under": device|account,
     * "out" (list's body key, default rows), "id" (the body field naming the row, default id),
     * "assign" ("1": an add without the id gets a new one; otherwise it is refused, EC0163),
     * "flip" (an add turns this field of the stored row between "0" and "1"),
     * "addr" (an add without this field gets it from the body's lat and lng, as a server names a place),
     * "range" (a list gives only the rows whose field lies between the body's bgdt and eddt),
     * "match" (a list gives only the rows whose field equals the body's field of that name)}. Rows live at
     * devices.<tid>.tables.<table> (a device the account owns) or accounts.<uid>.tables.<table>.
     */
    static TreeNode table(String trcd, String seq, String uid, String tid, TreeNode body) {
        TreeNode tx = _data.node("txns." + trcd);
        TreeNode out = new TreeNode();
        boolean acct = tx.get("under").equals("account");
        if (!acct && !owned(uid).contains(tid)) return reply(trcd, seq, E_DEVICE, out);
        TreeNode rows = _data.node((acct ? "accounts." + uid : "devices." + tid) + ".tables." + tx.get("table"));
        String id = tx.get("id").isEmpty() ? "id" : tx.get("id");
        String key = body.get(id);
        String range = tx.get("range");
        String match = tx.get("match");
        if (tx.get("do").equals("list")) {
            TreeNode list = out.node(tx.get("out").isEmpty() ? "rows" : tx.get("out"));
            for (String k : rows.enumerator(-1)) {
                TreeNode r = rows.node(k);
                if ((range.isEmpty() || (r.getLong(range) >= body.getLong("bgdt") && r.getLong(range) <= body.getLong("eddt")))
                        && (match.isEmpty() || r.get(match).equals(body.get(match)))) list.node(k).copy(r);
            }
        } else if (tx.get("do").equals("add")) {
            if (key.isEmpty() && !tx.get("assign").equals("1")) return reply(trcd, seq, E_FIELD, out);
            for (int n = 1; key.isEmpty(); n++) if (!rows.has("" + n)) body.set(id, key = "" + n);
            String flip = tx.get("flip");
            if (!flip.isEmpty()) body.set(flip, rows.get(key + "." + flip).equals("1") ? "0" : "1");
            String addr = tx.get("addr");
            if (!addr.isEmpty() && body.get(addr).isEmpty()) body.set(addr, "Near " + body.get("lat") + ", " + body.get("lng"));
            rows.node(key).copy(body);
            out.copy(rows.node(key));
        } else if (tx.get("do").equals("del")) {
            rows.erase(key);
            out.set(id, key);
        } else {
            return reply(trcd, seq, E_CODE, out);
        }
        return reply(trcd, seq, OK, out);
    }

    /** A control command: the device takes it, its status changes, and the change is pushed. */
    static TreeNode command(String trcd, String seq, String uid, String tid, TreeNode body) {
        TreeNode out = new TreeNode();
        if (!owned(uid).contains(tid)) return reply(trcd, seq, E_DEVICE, out);
        TreeNode lloc = _data.node("devices." + tid + ".lloc");
        TreeNode change = new TreeNode();
        for (String[] c : COMMANDS) if (c[0].equals(trcd)) change.set(c[1], c[2]);
        change.copy(_data.node("commands." + trcd));
        lloc.copy(change);
        long now = System.currentTimeMillis() / 1000;
        lloc.set("sdt", "" + now);
        lloc.set("cact", trcd);
        lloc.set("csdt", "" + now);
        if (!body.get("ble").isEmpty()) lloc.set("blest", body.get("blest"));
        out.set("tid", tid);
        out.set("cmd", trcd);
        for (Link l : _links) {
            if (l.listen.has(tid)) push(l, tid);
        }
        return reply(trcd, seq, OK, out);
    }

    /** Pushes a device's status (203100) to every link that listens to it. */
    public static void pushStatus(String tid) {
        for (Link l : _links) {
            if (l.listen.has(tid)) push(l, tid);
        }
    }

    private static void push(Link l, String tid) {
        TreeNode msg = new TreeNode();
        msg.set("sys_head.code", code("status"));
        msg.set("sys_head.ret_code", OK);
        status(tid, msg.node("body"));
        try {
            synchronized (l.sock) {
                writeFrame(l.sock.getOutputStream(), msg.toJson());
            }
        } catch (IOException e) {
            _links.remove(l);
        }
    }

    /** A device's status as the app takes it (SendTcpStatus.onStatusRsp): its lloc with tid, gsmol and vst. */
    static void status(String tid, TreeNode b) {
        b.copy(_data.node("devices." + tid + ".lloc"));
        b.set("tid", tid);
        if (b.get("gsmol").isEmpty()) b.set("gsmol", "1");
        int[] v = new int[8];
        for (String f : VST) {
            String[] p = f.split(" ");
            if (b.get(p[0]).equals("1")) v[Integer.parseInt(p[1])] |= Integer.parseInt(p[2], 16);
        }
        StringBuilder vst = new StringBuilder();
        for (int x : v) vst.append(String.format("%02X", x));
        b.set("vst", vst.toString());
    }

    static List<String> owned(String uid) {
        return _data.node("accounts." + uid + ".devs").enumerator(-1);
    }

    static void devices(String uid, TreeNode rows) {
        for (String t : owned(uid)) {
            TreeNode d = rows.node(t);
            d.copy(_data.node("devices." + t));
            d.erase("track");
            d.erase("tables");
            d.set("tid", t);
            // a time given as "now+N" / "now-N" is listed as N seconds after / before the listing
            for (String f : d.enumerator(-1)) {
                if (d.get(f).matches("now[+-]\\d+")) d.set(f, System.currentTimeMillis() / 1000 + Long.parseLong(d.get(f).substring(3)));
            }
        }
    }

    /**
     * The forms of a widget from the app's form files: every file in forms_dir whose name starts
     * with the widget's name. A request whose ver is the current one gets no forms (nothing new).
     */
    static TreeNode forms(TreeNode body) {
        TreeNode out = new TreeNode();
        String ver = _data.get("forms_ver").isEmpty() ? "1" : _data.get("forms_ver");
        String widget = body.get("widget");
        if (widget.isEmpty() || ver.equals(body.get("ver"))) return out;
        String dir = _data.get("forms_dir").isEmpty() ? "src/main/assets/jbs/forms" : _data.get("forms_dir");
        File[] files = new File(dir).listFiles();
        TreeNode forms = out.node("forms");
        int n = 0;
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (!f.isFile() || !f.getName().startsWith(widget)) continue;
                try {
                    forms.set("files." + n + ".name", f.getName());
                    forms.set("files." + n + ".data", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    n++;
                } catch (IOException e) {
                    // unreadable file: left out
                }
            }
        }
        forms.set("widget", widget);
        forms.set("ver", ver);
        return out;
    }
}
