/*
 * Keeps the app subscribed to a TCP status push channel and turns pushed messages into device
 * state and user feedback. runUpdateStateDo builds a listen request naming device tids and passes
 * it to send, which picks the endpoint and timeout and queues it on the shared ConnTcpStatus;
 * replies come back on hCall into onMsg. Pushed text also arrives through the addMsg overloads,
 * which drop repeats, route notifications, play sounds and queue status for hMsg and onStatus.
 * onStatusRsp and doStatusBt merge TCP and Bluetooth status into the device's lloc node, and
 * checkStatus compares it with a static snapshot to announce changes. Nearly all state is static
 * and shared by every instance, and a failed ret_code carrying the current session key logs the
 * user out.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsNotification;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SendTcpStatus implements ICommand {
    /**
     * Shared parse buffer: onMsg clears and refills it for each reply, and onRequestCompleted
     * hands this same object to the delegate, so the delegate sees whatever onMsg parsed last,
     * whichever instance it belongs to.
     */
    static TreeNode tree = new TreeNode();
    /**
     * Snapshot of the current device's last seen state; checkStatus compares each new status with
     * it field by field and rewrites it at the end of every accepted pass.
     */
    static String _cact="", _lck, _eng, _trk, _dor, _wnd, _carst;
    /**
     * _sdt is the newest sdt that checkStatus accepted and _csdt the last csdt it saw; _btvst is
     * the currentTimeMillis of the last Bluetooth status merge.
     */
    static long _csdt=0,_sdt=0, _btvst=0;
    /**
     * One connection and one sender are shared by all static callers, so the listen request sent
     * by runUpdateStateDo gets its replies through the hCall of _send.
     */
    static ConnTcpStatus _conn = new ConnTcpStatus();
    static SendTcpStatus _send = new SendTcpStatus();
    /**
     * Created on the first send and held by hCall around each reply, so replies are handled one at
     * a time.
     */
    static Lock _lock;
    /**
     * _tid names the device the snapshot belongs to; _ssk is the session key that was current when
     * the last listen request was built, which checkConnect compares against.
     */
    static String _tid="", _ssk="";
    static int _test=0;
    private static Lock _msglock = new ReentrantLock();
    /**
     * Status messages waiting for hMsg, keyed by body tid; _msglock guards the put in addMsg and
     * the get and remove in hMsg.
     */
    private static Map<String, CmdRequest> _stlst = new TreeMap<>();
    /**
     * Last raw message text per ret_code plus tid; an identical text arriving again under the same
     * key is dropped as a repeat.
     */
    static Map<String, String> _lscmd = new TreeMap<>();
    /**
     * Time in milliseconds at which each noti_code was last handled, used to hold back quick
     * repeats of its sound.
     */
    static Map<String, Long> _lsnoti = new TreeMap<>();
    /**
     * Runs on the main looper: each message carries a tid, takes the waiting status for it out of
     * _stlst and passes it to onStatus. Because the map is keyed by tid, two statuses for one tid
     * within the 30 ms delay leave only the newer one: the first message handles that newer status
     * and the second finds nothing and logs "del".
     */
    public static Handler hMsg = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1==0) {
                String key=(String)msg.obj;
                _msglock.lock();
                CmdRequest rs = _stlst.get(key);
                _stlst.remove(key);
                _msglock.unlock();

                if (rs != null) onStatus(rs._trecv);
                else Log.i("tcpstmsg", "del "+key );
            }
        }
    };
    /**
     * In Bluetooth mode the TCP link is not needed, so this reports connected; otherwise the
     * shared connection decides.
     */
    public static boolean isConnect(){
        if (UtilsField.bleMode()) return true;

        if (_conn==null) return false;
        return _conn.checkConnect();
    }
    /**
     * Decides whether the listen request must go out again. Logged in with the same session key as
     * the last request: resend only when the connection has dropped. Logged in with a different
     * key: resend at once, so pushes follow the new session. Not logged in: close the connection.
     * In Bluetooth mode nothing happens.
     */
    public static void checkConnect(long dutc){
        if (UtilsField.bleMode()) return;

        if (UtilsField.login()>0) {
            if (UtilsField.ssk().equals(_ssk) && _conn!=null) {
                if (_conn.checkConnect()==false)
                    runUpdateStateDo();
            }else
                runUpdateStateDo();
        }else
            _conn.close();
    }
    /**
     * Builds a body of the form listen → {tid: "1", ...} and sends it as request 202110 through
     * the shared sender. Roles starting with "R02" subscribe to every listed device that has a
     * tid; any other role subscribes only to the current tid. Nothing is sent in Bluetooth mode,
     * with no device list, or when no tid was added.
     */
    public static void runUpdateStateDo(){
        TreeNode body = new TreeNode();
        TreeNode ln;
        TreeNode list = UtilsField.devices();
        TreeNode dev;
        int sc=0;
        if (UtilsField.bleMode()) return ;
        if (list==null) return;
        ln = body.node("listen");
        if (UtilsField.roleid().startsWith("R02")) {
            for (String k :list.enumerator(-1)) {
                dev = list.node(k);
                if (dev.get("tid").isEmpty() == false) {
                    if (dev.get("lloc.sdt").isEmpty())
                        ln.set(dev.get("tid"), "1");
                    else
                        ln.set(dev.get("tid"), "1");
                    sc=1;
                }
            }
        }else{
            if (UtilsField.tid().isEmpty()==false){
                ln.set(UtilsField.tid(), "1");
                sc++;
                Log.e("tcpstmsg", "add:"+UtilsField.tid());
            }
        }
        // _ssk is recorded here, before the send is posted, so a later checkConnect treats this
        // session as already subscribed.
        if (sc>0){
            _ssk = UtilsField.ssk();
            // The request code is written into the app config node and that node goes to send as
            // its cfg argument.
            final TreeNode cfg2 = UtilsApp.gsAppCfg().node("actions.device.devstpush");
            cfg2.set("code", "202110");

            final TreeNode body2 = body;
            // The send is posted to the main activity's UI thread; with no activity, nothing is
            // sent.
            if (MainActivity._mainAct != null) {
                try {
                    MainActivity._mainAct.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _send.send("202110", cfg2, body2, -1, -1, -1);
                        }
                    });
                }catch (Exception ex){ex.printStackTrace();}
            }
        }
    }
    /**
     * Builds one request and queues it on the shared connection, returning 0 at once; the reply
     * arrives later on hCall. Endpoint, port and timeout start from the Server defaults and may be
     * replaced by the device's own server or the runtime srvauth server, as the branches below
     * decide.
     */
    @Override
    public int send(String path, TreeNode cfg, TreeNode data, int slot, int sn, int retrytimes)
    {
        CmdRequest rs = new CmdRequest();
        TreeNode node = UtilsField.curdev();

        // The delegate is told the request has begun before any endpoint is chosen.
        if (_call != null)
            _call.beginExecute(0, data);

        if (_lock == null) _lock = new ReentrantLock();
        rs._req = CmdBuilder.getTcp(path, data);
        rs._ip = Server.getIp();
        rs._domain = Server.getDomain();
        rs._domain2 = Server.getDomain2();
        rs._domain3 = Server.getDomain3();
        rs._port = Server.getPortStatus2();
        rs._timeout = Server.getTimeout();
        // The slot argument is kept as the mode and sn as the slot, on the request here and on
        // this instance further down.
        rs._slot = sn;
        rs._mode=slot;
        // Only paths starting with "30" with a current device take this branch; such a path with
        // no current device falls to the else branch, where the ctrltimeout rule still applies.
        if (path.startsWith("30") && node!=null) {
            // The path must have at least four characters here; when the fourth is '1' it is
            // stored as last_wcmd, which checkStatus later matches against state changes to decide
            // what to announce.
            if (path.charAt(3) == '1') node.set("last_wcmd", path);
            // The device's own server is used only when srvauth is "1", authkey is longer than 12
            // characters, domain and ip are set and portcmd is positive. Its port prefers portst2
            // and falls back to portcmd, and the timeout keeps the Server default.
            if (node.get("srvauth").equals("1") && node.get("authkey").length()>12
                    && node.get("domain").isEmpty()==false
                    && node.get("ip").isEmpty()==false
                    && node.getInt("portcmd")>0){
                rs._ip = node.get("ip");
                rs._domain = node.get("domain");
                rs._domain2 = node.get("domain2");
                rs._domain3 = node.get("domain3");
                if (node.getInt("portst2")>0) rs._port = node.getInt("portst2");
                else if (node.getInt("portcmd")>0) rs._port = node.getInt("portcmd");
            }else if (UtilsField.runtime().get("srvauth.enable").equals("1")) {
                TreeNode ds = UtilsField.runtime().node("srvauth");
                rs._ip = ds.get("ip");
                rs._domain = ds.get("domain");
                rs._domain2 = ds.get("domain2");
                rs._domain3 = ds.get("domain3");

                if (ds.getInt("portst2") > 0)
                    rs._port = ds.getInt("portst2");
                else if (node != null && node.getInt("portst2")>0) rs._port = node.getInt("portst2");
                rs._timeout = ds.getInt("ctrltimeout");
                // Clamped into 6000..50000: a ctrltimeout of 3000 or 0 becomes 6000, and 80000
                // becomes 50000.
                if (rs._timeout > 50000) rs._timeout = 50000;
                if (rs._timeout < 6000) rs._timeout = 6000;
            }
        }else {
            if (UtilsField.runtime().get("srvauth.enable").equals("1")) {
                TreeNode ds = UtilsField.runtime().node("srvauth");
                rs._ip = ds.get("ip");
                rs._domain = ds.get("domain");
                rs._domain2 = ds.get("domain2");
                rs._domain3 = ds.get("domain3");

                if (ds.getInt("portst2") > 0)
                    rs._port = ds.getInt("portst2");
                else if (node != null && node.getInt("portst2")>0) rs._port = node.getInt("portst2");
                // Control paths starting with "30" use ctrltimeout clamped to 6000..50000; every
                // other path uses mngtimeout clamped to 10000..50000, so a mngtimeout of 7000
                // becomes 10000.
                if (path.startsWith("30")) {
                    rs._timeout = ds.getInt("ctrltimeout");
                    if (rs._timeout > 50000) rs._timeout = 50000;
                    if (rs._timeout < 6000) rs._timeout = 6000;
                }else {
                    rs._timeout = ds.getInt("mngtimeout");
                    if (rs._timeout > 50000) rs._timeout = 50000;
                    if (rs._timeout < 10000) rs._timeout = 10000;
                }
            }
        }
        // These instance fields are overwritten by each send, so on the shared _send they hold the
        // values of the latest request.
        _mode = slot;
        _cfg = cfg;
        _slot = sn;
        // Replies for this request are delivered to this instance's hCall.
        rs._h = hCall;
        rs._force = true;
        _conn.putRequest(rs);
        return 0;
    }

    @Override
    public String type() {
        return "cmdtcp";
    }
    int _slot;
    /**
     * The delegate receives the shared parse buffer rather than the response string, so its result
     * is the last reply onMsg parsed.
     */
    @Override
    public void onRequestCompleted(int resultcode, String response)
    {
        if (_call != null)
            _call.finishExecute(resultcode, tree);
    }
    protected IAction.Delegate _call;
    @Override
    public void setDelegate(IAction.Delegate delegate) {
        _call = delegate;
    }
    TreeNode _cfg;
    int _mode;

    /**
     * Receives replies from the connection; a message with arg1 0 and non-empty response text goes
     * to onMsg while _lock is held. _lock is only created in send, so this handler relies on send
     * having run before any reply arrives.
     */
    public Handler hCall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            _lock.lock();
            if (msg.arg1 == 0) {
                CmdRequest node = (CmdRequest) msg.obj;
                if (node._rsp.length() > 0)
                    onMsg(node);
            }
            _lock.unlock();
        }
    };

    /**
     * Handles a pushed message wrapped in a CmdRequest. It drops an exact repeat, logs out on a
     * failed ret_code carrying the current session key, routes any code other than empty, 203100
     * and 202110 to the notification handlers, and for those three plays the noti_code sound,
     * queues status and calls CmdTransfer.checkResp. Any exception is swallowed, so unparsable or
     * partial input simply ends the call.
     */
    public static void addMsg(final CmdRequest rs){
        try {
            int sp=2500;
            CmdRequest msgrs = new CmdRequest();
            String code = "100140";
            long cdt = System.currentTimeMillis();
            msgrs._trecv = new TreeNode();

            if (TreeJson.parse(msgrs._trecv, rs._rsp)) {
                msgrs._trecv.set("req_rsp", "1");
                code = msgrs._trecv.get("sys_head.code");
                String code2 = msgrs._trecv.get("sys_head.ret_code");

                final TreeNode body = msgrs._trecv.node("body");

                // Compares the whole text with the last one stored for this ret_code plus tid;
                // this overload only reads _lscmd, so what counts as a repeat here depends on what
                // addMsg(String) stored.
                if (_lscmd.get(code2+body.get("tid"))!=null){
                    if (_lscmd.get(code2+body.get("tid")).equals(rs._rsp)) {
                        Log.e("devback", "skip msg");
                        return;
                    }
                }
                // Any ret_code other than "000000" counts as failure, but logout happens only when
                // body.ssk is non-empty and equals the current session key, so failures for
                // another session are ignored. The logout steps run on the UI thread: clear
                // fields, set login to -1, persist the runtime state, drop Bluetooth and start
                // login.
                if (code2.equals("000000")==false) {
                    String ssk = msgrs._trecv.get("body.ssk");
                    String dssk = UtilsField.ssk();
                    if (ssk.isEmpty()==false && ssk.equals(dssk)) {
                        MainActivity._mainAct.runOnUiThread(new Runnable() {
                            public void run() {
                                UtilsField.clear();
                                UtilsField.setLogin2(-1);
                                SpUtil.getInstance().setLogin(UtilsField.runtime());
                                BluetoothControl.disconnect();
                                SendAction.login();
                            }
                        });
                    }
                }else {
                    // Code 301000 becomes a system notification; any other push code goes first to
                    // CmdTransfer.checkNotify and then to ControllerHelper.onNotify.
                    if (code.isEmpty() == false && code.equals("203100") == false && code.equals("202110") == false) {
                        if (code.equals("301000")) {
                            UtilsNotification.send(body);
                        } else {
                            CmdTransfer.checkNotify(msgrs._trecv);
                            ControllerHelper.onNotify(UtilsApp.gsSwap(), msgrs._trecv);
                        }
                    }else{
                        if (body.get("noti_code").isEmpty()==false) {
                            Log.e("noti_code", body.get("noti_code"));
                            String id = body.get("noti_code");
                            // the same notification code is not played again within sp milliseconds
                            if (_lsnoti.get(id) != null) {
                                // Example: a code handled at 10000 ms is skipped at 11000 (1000 ≤
                                // 2500) and played at 13000 (3000 > 2500). The time is stored
                                // whether or not the sound played, so a code repeating every 2000
                                // ms plays only the first time.
                                if (cdt - _lsnoti.get(id) > sp) {
                                    if (id.startsWith("TE"))
                                        MediaUtil.onError(id);
                                    else
                                        MediaUtil.onSuccess(id);
                                }else {
                                    Log.e("devback", "skip noti");
                                }
                            }else{
                                if (id.startsWith("TE"))
                                    MediaUtil.onError(id);
                                else
                                    MediaUtil.onSuccess(id);
                            }
                            _lsnoti.put(id, cdt);
                        }
                        // Only messages with body.gsmol set carry status; they are applied 30 ms
                        // later through hMsg instead of here.
                        if (msgrs._trecv.get("body.gsmol").isEmpty() == false) {
                            _msglock.lock();
                            _stlst.put(msgrs._trecv.get("body.tid"), msgrs);
                            _msglock.unlock();

                            Message msg = new Message();
                            msg.obj = msgrs._trecv.get("body.tid");
                            msg.arg1 = 0;
                            hMsg.sendMessageDelayed(msg, 30);
                        }
                        CmdTransfer.checkResp(msgrs._trecv);
                        return;
                    }
                }
            }
        }catch (Exception ex){}
    }
    /**
     * Handles raw pushed text much like the CmdRequest overload, with these differences: the text
     * is stored in _lscmd after the repeat check, so the next identical text for the same ret_code
     * and tid is dropped; a success with a notification code returns after routing; status is
     * neither queued nor passed to CmdTransfer.checkResp. Exceptions are swallowed here too.
     */
    public static void addMsg(final String rsp){
        try {
            int sp=2500;
            CmdRequest msgrs = new CmdRequest();
            long cdt = System.currentTimeMillis();
            msgrs._trecv = new TreeNode();

            if (TreeJson.parse(msgrs._trecv, rsp)) {
                msgrs._trecv.set("req_rsp", "1");
                String code = msgrs._trecv.get("sys_head.code");
                String code2 = msgrs._trecv.get("sys_head.ret_code");

                final TreeNode body = msgrs._trecv.node("body");
                if (_lscmd.get(code2+body.get("tid"))!=null){
                    if (_lscmd.get(code2+body.get("tid")).equals(rsp)) {
                        Log.e("devback", "skip msg");
                        return;
                    }
                }
                // The key is ret_code and tid joined, so ret_code "000000" with tid "T1" is stored
                // under "000000T1"; a different text for that key replaces the stored one.
                _lscmd.put(code2+body.get("tid"), rsp);

                if (code2.equals("000000")) {
                    if (code.isEmpty() == false && code.equals("203100") == false && code.equals("202110") == false) {
                        if (code.equals("301000")) {
                            UtilsNotification.send(body);
                        } else {
                            CmdTransfer.checkNotify(msgrs._trecv);
                            ControllerHelper.onNotify(UtilsApp.gsSwap(), msgrs._trecv);
                        }
                        return;
                    }else{
                        if (body.get("noti_code").isEmpty()==false) {
                            Log.e("noti_code", body.get("noti_code"));
                            String id = body.get("noti_code");
                            if (_lsnoti.get(id) != null) {
                                if (cdt - _lsnoti.get(id) > sp) {
                                    if (id.startsWith("TE"))
                                        MediaUtil.onError(id);
                                    else
                                        MediaUtil.onSuccess(id);
                                }else {
                                    Log.e("devback", "skip noti");
                                }
                            }else{
                                if (id.startsWith("TE"))
                                    MediaUtil.onError(id);
                                else
                                    MediaUtil.onSuccess(id);
                            }
                            _lsnoti.put(id, cdt);
                        }
                    }
                } else {
                    String ssk = msgrs._trecv.get("body.ssk");
                    String dssk = UtilsField.ssk();
                    if (ssk.isEmpty()==false && ssk.equals(dssk)) {
                        MainActivity._mainAct.runOnUiThread(new Runnable() {
                            public void run() {
                                UtilsField.clear();
                                UtilsField.setLogin2(-1);
                                SpUtil.getInstance().setLogin(UtilsField.runtime());
                                BluetoothControl.disconnect();
                                SendAction.login();
                            }
                        });
                    }
                }

            }
        }catch (Exception ex){}
    }
    /**
     * Handles a reply to a request made by send. It reads sys_head.txncode, not sys_head.code as
     * addMsg does. A non-empty txncode other than 203100 ends here, with 301000 shown as a
     * notification and the rest ignored. Otherwise a success carrying body.gsmol goes to onStatus,
     * and anything else, including a success without gsmol, gets the session-key logout check.
     */
    public static void onMsg(final CmdRequest rs){
        if (rs._rsp.isEmpty()) return;
        String code, code2;
        Log.e("devlog", "SendTcpStatus");
        // The shared buffer is cleared first so fields from the previous reply cannot leak into
        // this one.
        tree.clear();

        if (TreeJson.parse(tree, rs._rsp)) {
            tree.set("req_rsp", "1");
            code = tree.get("sys_head.txncode");
            code2 = tree.get("sys_head.ret_code");

            if (code.isEmpty()==false && code.equals("203100") == false){
                if (code.equals("301000")){
                    UtilsNotification.send(tree.node("body"));
                    return ;
                }
                return ;
            }
            if (code2.compareTo("000000") == 0 && tree.get("body.gsmol").isEmpty() == false)
            {
                onStatus(tree);
            }else{
                String ssk = tree.get("body.ssk");
                String dssk = UtilsField.ssk();
                if (ssk.isEmpty()==false && ssk.equals(dssk)) {
                    MainActivity._mainAct.runOnUiThread(new Runnable() {
                        public void run() {
                            UtilsField.clear();
                            UtilsField.setLogin2(-1);
                            SpUtil.getInstance().setLogin(UtilsField.runtime());
                            BluetoothControl.disconnect();
                            SendAction.login();
                        }
                    });
                }
            }
        }
    }
    /**
     * Needs a current device and a body tid; the device that gets updated is the one named by that
     * tid, which may differ from the current device.
     */
    public static void onStatus(final TreeNode tree){
        TreeNode node = UtilsField.curdev();
        if (node != null && tree.get("body.tid").isEmpty()==false)
        {
            onStatusRsp(tree.node("body"));
        }
    }
    /**
     * Merges a status body into the device's lloc node, choosing one path: dtype starting with
     * "BL", or starting with "OF" and at least five characters long, is ignored; a valid Bluetooth
     * link to the current device that is not "WC" copies selected fields only; an OBD connection
     * does a full parse that keeps o_ keys; otherwise a full parse runs only when the status is
     * not within 10 of the last Bluetooth update.
     */
    public static void onStatusRsp(final TreeNode tree){
        if (tree.get("tid").isEmpty()==false) {
            String tid=tree.get("tid");
            // The lock_field config names a field removed from the incoming status, so a TCP push
            // never replaces the stored value of that field.
            String lk = UtilsApp.gsAppCfg().get("lock_field"), dtype;
            TreeNode node = UtilsField.getDevice(tid);
            TreeNode tree2;
            if (node != null) {
                if (lk.isEmpty()==false) {
                    tree.erase(lk);
                    Log.e("lock_field", lk);
                }
                dtype = node.get("dtype");
                // dtype must have at least two characters here, since substring(0,2) is taken
                // before any length check.
                if (dtype.substring(0,2).equals("BL") || (dtype.length()>=5 && dtype.substring(0, 2).equals("OF"))){
                    return ;
                }else if(BLESend.isValid() && tid.equals(UtilsField.tid()) && dtype.startsWith("WC")==false) {
                    String _old = node.get("lloc.vst");
                    tree2 = node.node("lloc");

                    // Only characters 4 and 5 come from the new vst: stored "AAAABBCCCCCCCCCC" and
                    // incoming "xxxxyyzzzzzzzzzz" give "AAAAyyCCCCCCCCCC". Both must be exactly 16
                    // characters, or the stored vst is left alone.
                    if (_old.length()==16 && tree.get("vst").length()==16)
                        tree2.set("vst", _old.substring(0, 4)+tree.get("vst").substring(4, 6)+_old.substring(6));

                    if (UtilsApp.gsAppCfg().get("lock_field").isEmpty()==false)
                        tree.erase(UtilsApp.gsAppCfg().get("lock_field"));

                    tree2.set("gsmol", "1");
                    tree2.set("gpsol", tree.get("gpsol"));
                    tree2.set("sdt", tree.get("sdt"));
                    tree2.set("tdt", tree.get("tdt"));
                    tree2.set("lat", tree.get("lat"));
                    tree2.set("lng", tree.get("lng"));
                    tree2.set("dir", tree.get("dir"));
                    tree2.set("temp", tree.get("temp"));
                    tree2.set("temp", tree.get("temp"));
                    tree2.set("gpsol", tree.get("gpsol"));
                    // For "XY" types the stored speed, mileage, volt and power win and are copied
                    // into the incoming tree; for other types the incoming values overwrite the
                    // stored ones.
                    if (dtype.startsWith("XY")) {
                        tree.set("speed", tree2.get("speed"));
                        tree.set("mileage", tree2.get("mileage"));
                        tree.set("volt", tree2.get("volt"));
                        tree.set("power", tree2.get("power"));
                    }else{
                        tree2.set("speed", tree.get("speed"));
                        tree2.set("mileage", tree.get("mileage"));
                        tree2.set("volt", tree.get("volt"));
                        tree2.set("power", tree.get("power"));
                    }
                    if (dtype.startsWith("CY")==false && tree.get("aircond").isEmpty()==false)
                        tree2.set("aircond", tree.get("aircond"));

                    // For dtypes containing "AS", vst is reparsed into lloc but carst is saved
                    // first and put back, so this path leaves carst unchanged.
                    if (dtype.contains("AS")) {
                        String st = tree2.get("carst");
                        tree2.set("vst", tree.get("vst"));
                        UtilsField.parseVstStatus(tree2);
                        tree2.set("carst", st);
                    }
                    if (tid.equals(UtilsField.tid())) UtilsField.sendUpdate(0, null);
                }else{
                    if (BLESend.isObdConn()) {
                        tree2 = node.node("lloc");
                        // Keys starting with "o_" and longer than three characters are copied from
                        // the stored lloc into the incoming status, so the full update below keeps
                        // them; speed and mileage are taken from the stored values the same way.
                        for (String key : tree2.enumerator(-1)){
                            if (key.length()>3 && key.substring(0, 2).equals("o_")){
                                tree.set(key, tree2.get(key));
                            }
                        }
                        String _old = node.get("lloc.vst");
                        if (_old.length()==16 && tree.get("vst").length()==16) {
                            // With both vst values 16 characters long, characters 4 and 5 of the
                            // stored vst are set to "20" and the rest kept.
                            tree2.set("vst", _old.substring(0, 4)+"20"+_old.substring(6));
                        }
                        tree.set("speed", tree2.get("speed"));
                        tree.set("mileage", tree2.get("mileage"));
                        UtilsField.parseStatus(tree);
                        UtilsField.updateDevStatus(tree);

                        // The device is looked up again after updateDevStatus so checkStatus works
                        // on the node UtilsField holds now.
                        node = UtilsField.getDevice(tid);
                        tree2 = node.node("lloc");
                        checkStatus(node, tree2);
                        Log.i("tcpstmsg rsp", UtilsField.getTid(tree2)+" "+tree2.get("vst"));
                    }else if (node.getLong("lloc.bdt")/1000+10-tree.getLong("sdt") <=0)
                    {
                        UtilsField.parseStatus(tree);
                        UtilsField.updateDevStatus(tree);
                        // With skip_media "1" the state is still updated, but announcements and
                        // the UI refresh are skipped.
                        if (UtilsApp.gsAppCfg().get("application.sys.skip_media").equals("1")) return ;
                        node = UtilsField.getDevice(tid);
                        // Only the current device gets announcements and the UI refresh; other
                        // devices just store the new state.
                        if (node!=null && tid.equals(UtilsField.tid())) {
                            tree2 = node.node("lloc");
                            checkStatus(node, tree2);
                            UtilsField.sendUpdate(0, null);
                            Log.i("tcpstmsg upd", tid+" "+tree2.get("vst"));
                        }
                    }
                }

            }
        }
    }

    /**
     * Hands doStatusBt to MyApplication.postRunable instead of running it on the caller's thread.
     */
    public static void onStatusBt(final TreeNode rs){
        MyApplication.postRunable(new Runnable() {
            public void run() {
                doStatusBt(rs);
            }
        });
    }
    /**
     * Merges a Bluetooth status into the current device's lloc node. A missing tid is filled from
     * the device, and if both are missing nothing happens. bdt is stamped with the time in
     * milliseconds, which makes onStatusRsp ignore TCP statuses whose sdt is not at least 10 past
     * bdt/1000, and btst "1" lets the next checkStatus pass even when sdt is not newer.
     */
    public static void doStatusBt(final TreeNode rs){
        TreeNode node,tree2;
        node = UtilsField.curdev();

        if (node!=null && rs!=null) {
            if (rs.get("tid").isEmpty())
                if (node.get("tid").isEmpty())
                    return;
                else rs.set("tid", node.get("tid"));
            tree2 = node.node("lloc");
            _btvst = System.currentTimeMillis();
            tree2.copy(rs);
            tree2 = node.node("lloc");
            tree2.set("bdt", ""+_btvst);
            tree2.set("btst", "1");
            checkStatus(node, tree2);
            ControllerHelper.sendUpdate(0, null);
            Log.i("tcpstmsg bt", UtilsField.getTid(tree2)+" "+tree2.get("vst"));
        }
    }
    // lloc is the device node, node is its "lloc" status node
    public static void checkStatus(TreeNode lloc, TreeNode node){
        // Announces changes of the current device's state by comparing the status with the static
        // snapshot; each announced change sets noti_code and noti_sdt and may play a sound through
        // MediaUtil. It runs only for the current tid while no OBD link is connected, and only
        // when the status has gsmol "1" or the device has btol "1"; otherwise _tid is reset so the
        // next accepted status re-baselines without announcing.
        TreeNode nd = null;
        String dtype, wcmd;
        boolean showwc = false;
        if (node.get("tid").equals(UtilsField.tid()) && BLESend.isObdConn()==false) {
            if (node.get("gsmol").equals("1") || lloc.get("btol").equals("1")) {
                dtype = lloc.get("dtype");
                wcmd = lloc.get("last_wcmd");
                if (wcmd.equals("303125")) wcmd = "303125";
                if (wcmd.equals("303120")) wcmd = "303120";
                if (_tid.equals(node.get("tid")) == false) {
                    // first status of this device: only remember its state
                    _tid = node.get("tid");
                    _lck = node.get("lockst");
                    _eng = node.get("eng");
                    _trk = node.get("trunk");
                    _dor = node.get("dorst");
                    _wnd = node.get("wndst");
                    _carst = node.get("carst");
                    _csdt = 0;
                    _sdt = 0;
                    _cact = "";
                    _sdt = node.getLong("sdt");
                } else {
                    // btst "1" on a device with btol "1" is a one-time pass: it is cleared and the
                    // status goes through even if its sdt is not newer. Otherwise, with _sdt 100,
                    // a status with sdt 100 or less returns here and sdt 101 is accepted.
                    if (lloc.get("btol").equals("1") && node.get("btst").equals("1")) {
                        node.set("btst", "0");
                    } else if (_sdt >= node.getLong("sdt")) return;
                    _sdt = node.getLong("sdt");

                    // For "AS" types only a carst change is announced: a move from carst 3, 4 or 5
                    // to 2 or 1 gives 303125; from any other value, 2, 1 and anything else give
                    // 303110, 303115 and 303120. The wndst check sits inside this carst check, so
                    // a window change alone is not announced.
                    if (dtype.startsWith("AS")) {
                        if (_carst.equals(node.get("carst")) == false) {
                            if (_carst.equals("3") || _carst.equals("4") || _carst.equals("5")) {
                                if (node.get("carst").equals("2")) {
                                    lloc.set("noti_code", "303125");
                                    MediaUtil.onSuccess("303125");
                                    UtilsDialog.hideWaiting();
                                } else if (node.get("carst").equals("1")) {
                                    lloc.set("noti_code", "303125");
                                    MediaUtil.onSuccess("303125");
                                    UtilsDialog.hideWaiting();
                                }
                            } else {
                                if (node.get("carst").equals("2")) {
                                    lloc.set("noti_code", "303110");
                                    MediaUtil.onSuccess("303110");
                                    UtilsDialog.hideWaiting();
                                } else if (node.get("carst").equals("1")) {
                                    lloc.set("noti_code", "303115");
                                    MediaUtil.onSuccess("303115");
                                    UtilsDialog.hideWaiting();
                                } else {
                                    lloc.set("noti_code", "303120");
                                    MediaUtil.onSuccess("303120");
                                    UtilsDialog.hideWaiting();
                                }
                            }
                            if (_wnd.equals(node.get("wndst")) == false) {
                                if (node.get("wndst").equals("1")) {
                                    lloc.set("noti_code", "303133");
                                    MediaUtil.onSuccess("303133");
                                    UtilsDialog.hideWaiting();
                                    lloc.set("last_wcmd", "");
                                } else {
                                    lloc.set("noti_code", "303132");
                                    MediaUtil.onSuccess("303132");
                                    UtilsDialog.hideWaiting();
                                    lloc.set("last_wcmd", "");
                                }
                                lloc.set("noti_sdt", node.get("sdt"));
                                lloc.get("noti_clr", "0");
                            }
                        }
                    } else {
                        // showallstatus "1" announces every change of lockst, eng, trunk and
                        // wndst; "0" announces none; any other value, unset included, announces
                        // only changes that match the last write command.
                        if (UtilsApp.gsAppCfg().get("application.sys.showallstatus").equals("1")) {
                            if (_lck.equals(node.get("lockst")) == false) {
                                if (node.get("lockst").equals("1")) {
                                    lloc.set("noti_code", "303110");
                                    MediaUtil.onSuccess("303110");
                                    UtilsDialog.hideWaiting();
                                } else {
                                    lloc.set("noti_code", "303115");
                                    MediaUtil.onSuccess("303115");
                                    UtilsDialog.hideWaiting();
                                }
                                lloc.set("noti_sdt", node.get("sdt"));
                                lloc.get("noti_clr", "0");
                            } else {
                                // When lockst is unchanged, a pending trigger in gsSwap whose
                                // event is the code for the current lockst is closed by setting
                                // action "end" and sending it; eng and trunk below follow the same
                                // pattern.
                                nd = UtilsApp.gsSwap().node("trigger");
                                if (node.get("lockst").equals("1")) {
                                    if (nd.get("event").equals("303110")) {
                                        nd.set("action", "end");
                                        ControllerHelper.sendTrigger(0, nd);
                                    }
                                } else {
                                    if (nd.get("event").equals("303115")) {
                                        nd.set("action", "end");
                                        ControllerHelper.sendTrigger(0, nd);
                                    }
                                }
                            }

                            if (_eng.equals(node.get("eng")) == false) {
                                if (node.get("eng").equals("1")) {
                                    lloc.set("noti_code", "303120");
                                    MediaUtil.onSuccess("303120");
                                    lloc.set("start_wait", "0");
                                    UtilsDialog.hideWaiting();
                                } else {
                                    lloc.set("noti_code", "303125");
                                    MediaUtil.onSuccess("303125");
                                    UtilsDialog.hideWaiting();
                                }
                                lloc.set("noti_sdt", node.get("sdt"));
                                lloc.get("noti_clr", "0");
                            } else {
                                nd = UtilsApp.gsSwap().node("trigger");
                                if (node.get("eng").equals("1")) {
                                    if (nd.get("event").equals("303120")) {
                                        nd.set("action", "end");
                                        ControllerHelper.sendTrigger(0, nd);
                                    }
                                } else {
                                    if (nd.get("event").equals("303125")) {
                                        nd.set("action", "end");
                                        ControllerHelper.sendTrigger(0, nd);
                                    }
                                }

                            }
                            if (_trk.equals(node.get("trunk")) == false) {
                                if (node.get("trunk").equals("1")) {
                                    lloc.set("noti_code", "303130");
                                    MediaUtil.onSuccess("303130");
                                    lloc.set("start_wait", "0");
                                    UtilsDialog.hideWaiting();
                                } else {
                                    lloc.set("noti_code", "303131");
                                    MediaUtil.onSuccess("303131");
                                    UtilsDialog.hideWaiting();
                                }
                                lloc.set("noti_sdt", node.get("sdt"));
                                lloc.get("noti_clr", "0");
                            } else {
                                nd = UtilsApp.gsSwap().node("trigger");
                                if (node.get("trunk").equals("1")) {
                                    if (nd.get("event").equals("303130")) {
                                        nd.set("action", "end");
                                        ControllerHelper.sendTrigger(0, nd);
                                    }
                                } else {
                                    if (nd.get("event").equals("303131")) {
                                        nd.set("action", "end");
                                        ControllerHelper.sendTrigger(0, nd);
                                    }
                                }
                            }

                            if (_wnd.equals(node.get("wndst")) == false) {
                                if (node.get("wndst").equals("1")) {
                                    lloc.set("noti_code", "303133");
                                    MediaUtil.onSuccess("303133");
                                    UtilsDialog.hideWaiting();
                                    lloc.set("last_wcmd", "");
                                } else {
                                    lloc.set("noti_code", "303132");
                                    MediaUtil.onSuccess("303132");
                                    UtilsDialog.hideWaiting();
                                    lloc.set("last_wcmd", "");
                                }
                                lloc.set("noti_sdt", node.get("sdt"));
                                lloc.get("noti_clr", "0");
                            }
                        } else if (UtilsApp.gsAppCfg().get("application.sys.showallstatus").equals("0")) {

                        } else {
                            // noti_code is set for every lockst change, but the sound plays only
                            // when last_wcmd is one of the three matching codes, and it plays
                            // last_wcmd itself: last_wcmd 303112 plays 303112 while noti_code is
                            // 303110.
                            if (_lck.equals(node.get("lockst")) == false) {
                                if (node.get("lockst").equals("1")) {
                                    lloc.set("noti_code", "303110");
                                    if (wcmd.equals("303110") || wcmd.equals("303112") || wcmd.equals("303113")) {
                                        MediaUtil.onSuccess(wcmd);
                                        UtilsDialog.hideWaiting();
                                        lloc.set("last_wcmd", "");
                                        showwc = true;
                                    }
                                } else {
                                    lloc.set("noti_code", "303115");
                                    if (wcmd.equals("303115") || wcmd.equals("303117") || wcmd.equals("303118")) {
                                        MediaUtil.onSuccess(wcmd);
                                        UtilsDialog.hideWaiting();
                                        lloc.set("last_wcmd", "");
                                        showwc = true;
                                    }
                                }
                                lloc.set("noti_sdt", node.get("sdt"));
                                lloc.get("noti_clr", "0");
                            } else {
                                nd = UtilsApp.gsSwap().node("trigger");
                                if (node.get("lockst").equals("1")) {
                                    if (nd.get("event").equals("303110")) {
                                        nd.set("action", "end");
                                        ControllerHelper.sendTrigger(0, nd);
                                    }
                                } else {
                                    if (nd.get("event").equals("303115")) {
                                        nd.set("action", "end");
                                        ControllerHelper.sendTrigger(0, nd);
                                    }
                                }
                            }

                            if (_eng.equals(node.get("eng")) == false) {
                                if (node.get("eng").equals("1")) {
                                    lloc.set("noti_code", "303120");
                                    if (wcmd.equals("303120")) {
                                        MediaUtil.onSuccess("303120");
                                        UtilsDialog.hideWaiting();
                                        lloc.set("last_wcmd", "");
                                        showwc = true;
                                    }
                                    // start_wait is reset whenever eng becomes "1", whether or not
                                    // the sound played.
                                    lloc.set("start_wait", "0");
                                } else {
                                    lloc.set("noti_code", "303125");
                                    if (wcmd.equals("303125")) {
                                        MediaUtil.onSuccess("303125");
                                        UtilsDialog.hideWaiting();
                                        lloc.set("last_wcmd", "");
                                        showwc = true;
                                    }
                                }

                                lloc.set("noti_sdt", node.get("sdt"));
                                lloc.get("noti_clr", "0");
                            } else {
                                nd = UtilsApp.gsSwap().node("trigger");
                                if (node.get("eng").equals("1")) {
                                    if (nd.get("event").equals("303120")) {
                                        nd.set("action", "end");
                                        ControllerHelper.sendTrigger(0, nd);
                                    }
                                } else {
                                    if (nd.get("event").equals("303125")) {
                                        nd.set("action", "end");
                                        ControllerHelper.sendTrigger(0, nd);
                                    }
                                }
                            }
                            if (_trk.equals(node.get("trunk")) == false) {
                                if (node.get("trunk").equals("1")) {
                                    lloc.set("noti_code", "303130");
                                    if (wcmd.equals("303130")) {
                                        MediaUtil.onSuccess("303130");
                                        UtilsDialog.hideWaiting();
                                        lloc.set("last_wcmd", "");
                                        showwc = true;
                                    }
                                } else {
                                    lloc.set("noti_code", "303131");
                                    if (wcmd.equals("303131")) {
                                        MediaUtil.onSuccess("303131");
                                        UtilsDialog.hideWaiting();
                                        lloc.set("last_wcmd", "");
                                        showwc = true;
                                    }
                                }
                                lloc.set("noti_sdt", node.get("sdt"));
                                lloc.get("noti_clr", "0");
                            }

                            // Unlike the other fields, noti_code for a wndst change is set only
                            // when last_wcmd matches.
                            if (_wnd.equals(node.get("wndst")) == false) {
                                if (node.get("wndst").equals("1")) {
                                    if (wcmd.equals("303133")) {
                                        lloc.set("noti_code", "303133");
                                        UtilsDialog.hideWaiting();
                                        MediaUtil.onSuccess("303133");
                                        lloc.set("last_wcmd", "");
                                        showwc = true;
                                    }
                                } else {
                                    if (wcmd.equals("303132")) {
                                        lloc.set("noti_code", "303132");
                                        UtilsDialog.hideWaiting();
                                        MediaUtil.onSuccess("303132");
                                        lloc.set("last_wcmd", "");
                                        showwc = true;
                                    }
                                }
                                lloc.set("noti_sdt", node.get("sdt"));
                                lloc.get("noti_clr", "0");
                            }

                        }
                    }
                }

                // The snapshot is rewritten after every accepted pass, including when
                // showallstatus is "0", so a later mode change announces only newer changes.
                _lck = node.get("lockst");
                _eng = node.get("eng");
                _trk = node.get("trunk");
                _dor = node.get("dorst");
                _wnd = node.get("wndst");
                _carst = node.get("carst");

                // Example: with _csdt 0 a csdt of 100 is only recorded; a later csdt of 120 plays
                // the cact sound, unless a write-command sound already played in this pass
                // (showwc).
                if (node.has("csdt")) {
                    long cc = node.getLong("csdt");
                    if (_csdt > 0 && cc > _csdt && showwc==false)
                    {
                        MediaUtil.onSuccess(node.get("cact"));
                    }
                    _cact = node.get("cact");
                    _csdt = cc;
                }
            } else {
                // Reset so the next qualifying status is treated as the first for its device and
                // only records state.
                _tid = "";
            }
        }
    }
}
