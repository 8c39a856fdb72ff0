/*
 * Runs the app-wide background machinery for the main process: a tick thread that does periodic
 * BLE, TCP and view work about every 500 ms, and two HandlerThreads that route command responses
 * and run posted Runnables. It also sets up beacon-library BLE scanning, caches each named device
 * it sees, and decides when to connect to one. Static helpers reach the single application object
 * through mInstance and call checkThread first, so the threads exist before work is queued. BLE
 * setup runs 3 s after onCreate, and several no-op hooks are left for a subclass to override.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.allure.thirdlogin.PlatformConfig;
import com.allure.thirdlogin.SocialApi;
import com.allure.thirdpay.weixin.WXPay;
import com.mivenex.Activity.AppForeBackStatusCallback;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdBuilder;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.IData;
import com.mivenex.Formatter.IFormatter;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeAnion;
import com.mivenex.ble.BluetoothLeOBD_Ble;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.mivenex.push.PushUtils;
import com.mivenex.speech.SpeechRecognizer;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Acts as its own beacon bootstrap notifier, non-beacon scan callback and beacon service consumer,
 * so the beacon manager calls back into this object.
 */
public class MyApplication extends MultiDexApplication implements BootstrapNotifier, NonBeaconLeScanCallback, BeaconConsumer {
    /**
     * Assigned in the constructor, so getInstance returns the most recently constructed
     * application object; onCreate assigns it again.
     */
    protected static MyApplication mInstance = null;
    public static boolean initbugly = false;
    /**
     * Starts at -1, which equals AppStatus.STATUS_RECYCLE, so getAppRestart returns true until
     * setAppStatus stores another value; onLowMemory and onTrimMemory set it back to -1.
     */
    public static int appStatus = -1;//1=normal,-1=restart
    //extend application func
    public void setBleConn(long time) {
        lastime = time;
    }

    public Class getMainClass() {
        return MainActivity.class;
    }

    public boolean getAppRestart() {
        return appStatus == AppStatus.STATUS_RECYCLE;
    }

    public void setAppStatus(int status) {
        appStatus = status;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int MSG_checkDefaultTid = 4097;
    /**
     * Callbacks registered through addTimer run on the tick thread on every second tick, roughly
     * once a second.
     */
    public interface OnDelay {
        void onTimer();
    }
    long mLastTime = 0;
    Timer mTimer = null;
    MediaUtil mutils;
    int _locked=0;
    /**
     * Returns false here; a subclass can override it.
     */
    public boolean lockBle() {
        return false;
    }
    /**
     * Set at the start of the first full initAltBle run and reset if the delayed initBle throws;
     * onTerminate unregisters the Bluetooth receiver only when it is true.
     */
    private boolean _initble = false;
    private BluetoothLeService _bleSrv;
    protected BluetoothLeAnion anionble;
    protected BluetoothLeOBD_Ble obdble;
    /**
     * Time of the last connect attempt (or a value pushed in by setBleConn or reinitBle); gates
     * connects to one per 1300 ms.
     */
    protected long lastime = 0;
    /**
     * Name of the device seen on the previous eligible scan; a connect happens only when the same
     * name arrives a second time, and onDisconnect clears it.
     */
    protected String ble_tid="";
    protected int retry = 1;
    private int delay = 1000;
    private int _init = 1;
    private com.mivenex.Activity.AppForeBackStatusCallback _forcebackground;

    /**
     * Heartbeat written by the tick thread on every loop; checkThread reads it to judge whether
     * the thread is still alive.
     */
    private long _stimer = 0;
    /**
     * Time of the last 3-second refresh on the tick thread.
     */
    private long _updimer = 0;
    /**
     * Generation number: each new tick thread captures the value current at its creation and keeps
     * looping only while it still matches.
     */
    private long _sseq=0;
    /**
     * Tick counter used to spread work over every second and every fourth tick.
     */
    private long _lseq=0;
    private long _ldisconn=0;
    /**
     * Plain HashSet, not synchronized; the tick thread copies it before iterating so callbacks may
     * add or remove timers.
     */
    private Set<OnDelay> _otimer = new HashSet<>();
    private Thread mCheckThread;
    private HandlerThread mWorkThread,mUpdateThread;
    private Handler mWorkHandler,mUpdateHandler;
    private Looper hWorkLooper;

    /**
     * Adding the same callback twice has no effect because the set keeps one entry.
     */
    public void addTimer(OnDelay d) {
        _otimer.add(d);
    }
    public void delTimer(OnDelay d) {
        _otimer.remove(d);
    }

    protected boolean _bleauto=true;
    /**
     * Name prefix a scanned device must start with before it is considered for connecting; empty
     * means any name passes.
     */
    protected String _bleprfix;
    protected BleCallback _blecb;
    long _tblescan=0;
    protected long tunsup = 0;
    /**
     * Address to the time the device was last recorded; setBleCallback replays entries younger
     * than 10 s. Writes and the snapshot copy lock this map.
     */
    protected Map<String,Long> _blescan= new TreeMap<String,Long>();
    /**
     * Device object and last RSSI per address, filled alongside _blescan and read when replaying
     * cached devices.
     */
    protected Map<String,BluetoothDevice> _bledap=new TreeMap<>();
    protected Map<String,Integer> _blerssi=new TreeMap<>();
    public interface BleCallback {
        void addBle(String name, String address,int rssi) ;
    }

    public MyApplication() {
        mInstance = this;
    }

    /**
     * Returns at once outside the main process, found by comparing the process name with
     * packName(). A new tick thread starts only when the last heartbeat is over 2000 ms old. At
     * startup _stimer is 0, so the first call always starts one. Example: a tick blocked 2.5 s in
     * a callback lets the next caller bump _sseq and start a replacement, and the old thread
     * leaves its loop when it next checks seq. With a heartbeat 1500 to 2000 ms old, no thread
     * starts, but missing handler threads are still created.
     */
    public void checkThread() {
        if(mInstance==null) return;
        String procName = Utils.getProcessName(this, android.os.Process.myPid());
        if (procName == null || !procName.equals(packName())) {
            return;
        }
        // Locking on the application object stops concurrent callers (scan callbacks, post
        // helpers) from starting two tick threads or two handler threads.
        synchronized (mInstance) {
            final long ct = System.currentTimeMillis();
            if(mCheckThread != null && ct - _stimer < 1500)
                return;
            if (ct - _stimer > 2000) {
                _sseq++;
                _stimer = ct;
                mCheckThread = new Thread() {
                    // Captures the generation at creation; onTerminate and any replacement thread
                    // bump _sseq, which ends this loop.
                    public long seq = _sseq;

                    @Override
                    public void run() {
                        while (seq == _sseq || _sseq == 0) {
                            _stimer = System.currentTimeMillis();
                            //此处添加间隔任务
                            ControllerHelper.checkWakeUp();
                            if(obdble!=null)
                                obdble.onTimer();
                            BLESend.checkThread();
                            // Example: with ticks every ~500 ms, the connection check and view
                            // refresh fire on the first tick more than 3000 ms after the previous
                            // refresh. While the app is in the background, that tick only logs.
                            if (_stimer - _updimer > 3000) {
                                _updimer = _stimer;
                                SendTcpStatus.checkConnect(_stimer);
                                //每3秒更新分屏
                                if(!UtilsField.background()) {
                                    ViewHelper.updateField(0, null);
                                } else {
                                    LogManager.e("ontimer", ""+MyApplication.isBackground());
                                }
                            }
                            _lseq++;
                            // Even ticks, about once a second, run the registered OnDelay
                            // callbacks; errors are caught so one failing callback does not kill
                            // the tick thread.
                            if(_lseq%2==0) {
                                try {
                                    // Iterates a copy so a callback that calls addTimer or
                                    // delTimer does not disturb the loop.
                                    Set<OnDelay> tmp = new HashSet<>();
                                    tmp.addAll(_otimer);
                                    for (OnDelay onDelay:tmp) {
                                        onDelay.onTimer();
                                    }
                                } catch (ConcurrentModificationException e) {
                                    e.printStackTrace();
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Every fourth tick, about every 2 s, retries a classic Bluetooth
                                // link for the current device when logged in, and queries device
                                // state when the value stored under the plain key is below the one
                                // under its _get key.
                                if(_lseq%4==0) {
                                    if(UtilsField.login()>0) {
                                        TreeNode n = UtilsField.curdev();
                                        if(n!=null) {
                                            BluetoothDevice dev = BluetoothControl.isConnectClassicBT(n);
                                            if (dev!=null) {
                                                BluetoothControl.connect(dev);
                                            }
                                        }
                                    }
                                    if(UtilsVar.getLong("203100")<UtilsVar.getLong("203100_get")) {
                                        SendAction.queryDevSt();
                                    }
                                }
                            }
                            // The counter resets after that tick's checks, so the next tick counts
                            // again from 1.
                            if (_lseq > 99999)
                                _lseq = 0;
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                mCheckThread.start();
            }
            // Created once and reused; postMessage, postRunable and workLooper go to this thread.
            if(mWorkThread==null) {
                mWorkThread = new HandlerThread(getPackageName(), 5);
                mWorkThread.start();
                hWorkLooper = mWorkThread.getLooper();
                mWorkHandler = new Handler(hWorkLooper) {
                    //处理收到的消息
                    @Override
                    public void handleMessage(Message msg) {
                        CmdRequest req;
                        if (msg.arg2 == MSG_checkDefaultTid) {
                            UtilsApp.getCfg().set("tid", "");
                            UtilsApp.getCfg().set("tname", "");
                            UtilsField.setDefaultTid();
                        } else if (msg.arg1 == 0) {//success deal
                            req = (CmdRequest) msg.obj;
                            if (req != null) {
                                if (req.sj != null) {
                                    req.sj.onResponse(req);
                                } else if (req._h != null) {
                                    // A fresh Message is needed because the incoming one is still
                                    // being dispatched and cannot be sent again.
                                    Message msg1 = new Message();
                                    msg1.obj = req;
                                    msg1.arg1 = msg.arg1;
                                    req._h.sendMessage(msg1);
                                } else {
                                    Log.e("lzhmsg", req._trcd + " invalid");
                                }
                            }
                        } else {
                            req = (CmdRequest) msg.obj;
                            if (req != null) {
                                if (req.sj != null) {
                                    req.sj.onResponse(req);
                                } else if (req._h != null) {
                                    Message msg1 = new Message();
                                    msg1.obj = req;
                                    msg1.arg1 = msg.arg1;
                                    req._h.sendMessage(msg1);
                                } else {
                                    Log.e("lzhmsg", req._trcd + " invalid");
                                }
                            }
                        }
                    }
                };
            }
            // Second thread at background priority, used only by postUpdate, so slow updates do
            // not hold up command responses.
            if(mUpdateThread==null) {
                mUpdateThread = new HandlerThread(getPackageName(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
                mUpdateThread.start();
                mUpdateHandler = new Handler(mUpdateThread.getLooper()) {
                    //处理收到的消息
                    @Override
                    public void handleMessage(Message msg) {
                        CmdRequest req;
                        if (msg.arg2 == MSG_checkDefaultTid) {
                            UtilsApp.getCfg().set("tid", "");
                            UtilsApp.getCfg().set("tname", "");
                            UtilsField.setDefaultTid();
                        } else if (msg.arg1 == 0) {//success deal
                            req = (CmdRequest) msg.obj;
                            if (req != null) {
                                if (req.sj != null) {
                                    req.sj.onResponse(req);
                                } else if (req._h != null) {
                                    Message msg1 = new Message();
                                    msg1.obj = req;
                                    msg1.arg1 = msg.arg1;
                                    req._h.sendMessage(msg1);
                                } else {
                                    Log.e("lzhmsg", req._trcd + " invalid");
                                }
                            }
                        } else {
                            req = (CmdRequest) msg.obj;
                            if (req != null) {
                                if (req.sj != null) {
                                    req.sj.onResponse(req);
                                } else if (req._h != null) {
                                    Message msg1 = new Message();
                                    msg1.obj = req;
                                    msg1.arg1 = msg.arg1;
                                    req._h.sendMessage(msg1);
                                } else {
                                    Log.e("lzhmsg", req._trcd + " invalid");
                                }
                            }
                        }
                    }
                };
            }
        }
    }

    /**
     * Calls checkThread first so the handler exists; outside the main process checkThread returns
     * early, the handler stays null and the message is dropped.
     */
    public static void postMessage(Message msg) {
        if(MyApplication.getInstance()!=null)
            MyApplication.getInstance().checkThread();
        if(MyApplication.getInstance().mWorkHandler!=null)
            MyApplication.getInstance().mWorkHandler.sendMessage(msg);
    }
    /**
     * Returns null when the work thread was never created, such as outside the main process.
     */
    public static Looper workLooper() {
        if(MyApplication.getInstance()!=null)
            MyApplication.getInstance().checkThread();
        return MyApplication.getInstance().hWorkLooper;
    }
    public static void postRunable(Runnable r) {
        if(MyApplication.getInstance()!=null)
            MyApplication.getInstance().checkThread();
        if(MyApplication.getInstance().mWorkHandler!=null)
            MyApplication.getInstance().mWorkHandler.post(r);
    }
    /**
     * Unlike postRunable, logs when there is no update handler and the Runnable is dropped.
     */
    public static void postUpdate(Runnable r) {
        if(MyApplication.getInstance()!=null)
            MyApplication.getInstance().checkThread();
        if(MyApplication.getInstance().mUpdateHandler!=null)
            MyApplication.getInstance().mUpdateHandler.post(r);
        else
            Log.e("Myapplicaion","postUpdate");
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    CmdBuilder cmdbuild;
    private SocialApi mSocialApi;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("lzhtime1", ""+System.currentTimeMillis());
        anionble = new BluetoothLeAnion(this);
        String procName = Utils.getProcessName(this, android.os.Process.myPid());
        if(procName!=null) {
            Log.e("processName", procName);
            if (procName.equals(packName())) {
                UtilsApp.checkAppStatus();
                Server.checkDomain();
                checkThread();
                mInstance = this;
                mutils = new MediaUtil(this);
                SpUtil.getInstance().init(this);
                DbUtil.getInstance();
                cmdbuild = new CmdBuilder(this);
                _forcebackground = new AppForeBackStatusCallback();
                registerActivityLifecycleCallbacks(_forcebackground);
                PushUtils.initApplication(this);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            initBle();
                        } catch (Exception e) {
                            e.printStackTrace();
                            _initble=false;
                        }
                    }
                }, 3000);
            }
        }
        Log.e("lzhtime2", ""+System.currentTimeMillis());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogManager.e("memory", "onLowMemory");
        appStatus=AppStatus.STATUS_RECYCLE;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        switch (level){
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                appStatus=AppStatus.STATUS_RECYCLE;
                LogManager.e("tmemory"+level, "onTrimMemory");
                break;
            default:
                break;
        }
    }

    public static MyApplication getInstance(){
        return mInstance;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        _sseq++; // the tick thread leaves its loop
        // The receiver is registered by initBle, which may not have run yet.
        if (_initble) BluetoothControl.unregisterReceiver(this);
        DbUtil.getInstance().clear();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * These static accessors dereference getInstance directly, so they need the application object
     * to exist.
     */
    public static BluetoothLeAnion bleAnion() {
        return getInstance().anionble;
    }
    public static BluetoothLeOBD_Ble getObdble4() {
        return getInstance().obdble;
    }
    /**
     * Reports background when the lifecycle callback was never registered, such as before onCreate
     * or outside the main process.
     */
    public static boolean isBackground() {
        if(getInstance()._forcebackground!=null)
            return getInstance()._forcebackground.isBackground();
        else
            return true;
    }
    public static void setForceground() {
        if(getInstance()._forcebackground!=null)
            getInstance()._forcebackground.setForceground();
    }

    /**
     * Any exception from the third-party setup shows an alert carrying its message and skips
     * initBugly for this call.
     */
    public void loadThird(Activity act) {
        try{
            initThird(act);
            initBugly();
        }catch (Exception e) {
            e.printStackTrace();
            UtilsDialog.showAlert("微信支付加载失败", e.getMessage(), "确定", null);
        }
    }

    /**
     * Clears the image cache before saving app and field state; restore reads field state first,
     * then app state.
     */
    public void onSaveInstanceState(Bundle outState) {
        ImageLoader.clear();
        UtilsApp.onSaveInstanceState();
        UtilsField.onSaveInstanceState();
    }
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        onRestoreInstanceState();
    }
    public void onRestoreInstanceState() {
        UtilsField.onRestoreInstanceState();
        UtilsApp.onRestoreInstanceState();
    }

    public class AppStatus {
        public static final int STATUS_RECYCLE = -1;
        public static final int STATUS_NORMAL = 1;
    }

    /**
     * Synchronized and guarded by _initble, so once setup succeeds, later calls return at once.
     * The "application.sys.bleauto" value "0" turns automatic BLE off. The name prefix is read
     * after the beacon setup, and auto-connect is checked only for the two device modes tested
     * here.
     */
    public synchronized void initBle() {
        if(_initble) return;
        if(UtilsApp.gsAppCfg().get("application.sys.bleauto").equals("0"))
            _bleauto=false;
        initAltBle();
        _bleprfix=UtilsApp.gsAppCfg().get("application.sys.ble_prefix");
        if(UtilsField.isBlePke()||UtilsField.isShake()) {
            BluetoothControl.checkAutoConnect();
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////
    // below for iBeacon support
    private BeaconManager beaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;
    private RegionBootstrap regionBootstrap;
    private Region region;

    /**
     * Has two paths. With no beacon manager it runs the full setup: Bluetooth service, receiver,
     * parsers, scan periods, binding and monitoring. With a manager already present it only drops
     * the old notifiers and binds and monitors a fresh region again.
     */
    private void initAltBle() {
        if(beaconManager!=null) {
            beaconManager.removeAllRangeNotifiers();
            beaconManager.removeAllMonitorNotifiers();
            try {
                region = new Region("com.mivenex."+ Distribute.getDistribute(), null, null, null);
                try {
                    beaconManager.bind(mInstance);
                    beaconManager.setNonBeaconLeScanCallback(mInstance);
                    beaconManager.startMonitoringBeaconsInRegion(region);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Set before the service and receiver start, so onTerminate unregisters the receiver once
        // this point is reached.
        _initble=true;
        UtilsField.updateBtSt();

        _bleSrv=new BluetoothLeService();
        startService(new Intent(this, com.mivenex.ble.BleService.class));
        BluetoothControl.init();
        BluetoothControl.checkBLE(mInstance);
        BluetoothControl.registerReceiver(mInstance);

        beaconManager = BeaconManager.getInstanceForApplication(mInstance);
        // Scheduled scan jobs and background mode are both turned off, so scanning follows the
        // scan periods set below.
        beaconManager.setEnableScheduledScanJobs(false);
        beaconManager.setBackgroundMode(false);

        // A configured layout replaces every default parser; RSSI is then averaged over samples no
        // older than 2000 ms.
        if(!UtilsField.ibeaconLayout().isEmpty()){
            Log.e("lzhibeaon", UtilsField.ibeaconLayout());
            beaconManager.getBeaconParsers().clear();
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(UtilsField.ibeaconLayout()));
            BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
            RunningAverageRssiFilter.setSampleExpirationMilliseconds(2000);
        }
        try {
            // All three region identifiers are null, which the beacon library treats as wildcards,
            // so any beacon matching the parsers is monitored.
            region = new Region("com.mivenex."+ Distribute.getDistribute(), null, null, null);
            // Each cycle scans for 5000 ms and then pauses 2000 ms, with the same values for
            // foreground and background.
            beaconManager.setBackgroundBetweenScanPeriod(2000);
            beaconManager.setBackgroundScanPeriod(5000);

            beaconManager.setForegroundBetweenScanPeriod(2000);
            beaconManager.setForegroundScanPeriod(5000);

            beaconManager.bind(mInstance);
            beaconManager.setNonBeaconLeScanCallback(mInstance);
            beaconManager.disableForegroundServiceScanning();
            beaconManager.startMonitoringBeaconsInRegion(region);
            // Runs after binding and may turn on foreground-service scanning when the settings ask
            // for it.
            setBleBgForce();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogManager.setVerboseLoggingEnabled(true);
    }

    /**
     * Debounced: calls less than 2000 ms apart are ignored. Monitoring is stopped, then restarted
     * 200 ms later on the main looper. With no manager yet it runs initBle instead, without
     * setting the debounce time.
     */
    public void restartBleScan() {
        long ct = System.currentTimeMillis();
        if(ct-_tblescan<2000) return;
        if(beaconManager==null) {
            initBle();
            return;
        }
        _tblescan=ct;
        try {
            beaconManager.stopMonitoringBeaconsInRegion(region);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        beaconManager.startMonitoringBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        } catch (Exception e) {
        }
    }

    /**
     * Without a manager or region this starts initBle rather than stopping anything; errors from
     * the library are ignored.
     */
    public void stopBleScan() {
        if(beaconManager==null||region==null) {
            initBle();
            return;
        }
        try {
            beaconManager.stopMonitoringBeaconsInRegion(region);
        } catch (Exception e) {
        }
    }

    /**
     * As with stopBleScan, a missing manager or region leads to initBle instead of a scan start.
     */
    public void startBleScan() {
        if(beaconManager==null||region==null) {
            initBle();
            return;
        }
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (Exception e) {
        }
    }


    public static void startBleBgForce() {
        getInstance().setBleBgForce();
    }
    /**
     * Needs the main activity registered and a beacon manager. Foreground-service scanning is
     * enabled only when both the BLE-foreground and btpke settings are on; otherwise it is
     * disabled.
     */
    public void setBleBgForce() {
        if(ConfigActivity._mainAct==null)return;
        if(beaconManager==null) return;
        if(UtilsField.bleForeground()&&UtilsField.btpke()) {
            setForcegroundService();
        } else {
            beaconManager.disableForegroundServiceScanning();
        }
    }

    public static void startForcegroundService() {
        getInstance().setForcegroundService();
    }

    /**
     * On Android O and later, builds a notification with a titled high-importance channel with id
     * "1" and hands it to the beacon manager. Earlier versions have no channels, so the builder
     * carries only an icon and a tap intent. Both open the main activity's class. Exceptions are
     * caught and logged.
     */
    public void setForcegroundService() {
        if(!UtilsField.bleForeground()||beaconManager==null){ return;}
        if(ConfigActivity._mainAct==null) return;
        try{
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder builder = new Notification.Builder(MyApplication.getInstance());
                builder.setSmallIcon(ConfigActivity._mainAct.getIcon());
                builder.setContentTitle(Lang.get("lang.tips.blefore"));
                String channel = "com.mivenex."+Distribute.getDistribute();
                NotificationChannel notificationChannel = new NotificationChannel("1", channel, NotificationManager.IMPORTANCE_HIGH);
                NotificationManager notificationManager = (NotificationManager) MyApplication.getInstance().getSystemService(
                        Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId("1");
                Intent intent = new Intent(MyApplication.getInstance(), ConfigActivity._mainAct.getMainClass());

                PendingIntent pendingIntent = PendingIntent.getActivity(
                        MyApplication.getInstance(),
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                beaconManager.enableForegroundServiceScanning(builder.build(), 6366038/*唯一的通知id*/);
            } else{
                Notification.Builder builder = new Notification.Builder(MyApplication.getInstance());
                builder.setSmallIcon(ConfigActivity._mainAct.getIcon());
                Intent intent = new Intent(MyApplication.getInstance(), ConfigActivity._mainAct.getMainClass());
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        MyApplication.getInstance(),
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                //启动前台服务  返回数值不能为零
                beaconManager.enableForegroundServiceScanning(builder.build(), 6366038);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets lastime 500 ms in the past, so the 1300 ms connect window ends about 800 ms from now.
     */
    public void reinitBle(){
        if(beaconManager==null){
            return;
        }
        lastime = System.currentTimeMillis()-500;
    }

    /**
     * After a disconnect, the next device must again be seen twice before a connect is tried.
     */
    public void onDisconnect() {
        retry=0;
        ble_tid="";
    }

    @Override
    public void didEnterRegion(Region region) {
        Log.e("lzhIBeacon","didEnterRegion");
    }

    @Override
    public void didExitRegion(Region region) {
        Log.e("lzhIBeacon","didExitRegion");
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        Log.e("lzhIBeacon","didDetermineStateForRegion");
    }

    /**
     * Starts scanning and replays cached devices seen within the last 10000 ms to the new
     * callback. Example: a device recorded 4 s ago is replayed, one recorded 12 s ago is not. The
     * timestamps are copied under the lock; an entry with no device or RSSI throws a
     * NullPointerException, which is caught and skips it.
     */
    public void setBleCallback(BleCallback cb) {
        _blecb=cb;
        startBleScan();
        Map<String,Long> blelist;
        synchronized (_blescan) {
            blelist=new TreeMap<>(_blescan);
        }
        Iterator<String> it = blelist.keySet().iterator();
        long ct=System.currentTimeMillis();
        while(it.hasNext()) {
            String key = it.next();
            try {
                if ((ct - blelist.get(key)) < 10000) {
                    final BluetoothDevice dev = _bledap.get(key);
                    Log.e("blecache",dev.getAddress());
                    _blecb.addBle(dev.getName(), dev.getAddress(),_blerssi.get(key));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();;
            }
        }
    }
    public void onSacnStart(){
    }

    /**
     * The empty methods here are hooks a subclass can override.
     */
    public void setConnected(){}
    public void setDisconnect(){}
    public void onConnecting() {
    }
    public void onConnected() {
    }
    /**
     * Ignores the time argument and disconnects at once.
     */
    public void setBtIdle(long tn) {
        BluetoothControl.disconnect();
    }
    @Override
    public void onBeaconServiceConnect() {
    }

    @Override
    public void onNonBeaconLeScan( BluetoothDevice dev, int rssi, byte[] scanRecord ) {
        long ct = System.currentTimeMillis();
        String name = dev.getName();
        if(name==null) return;
        checkThread();
        if(!BluetoothControl.isConnected()&&
                (_blescan.get(dev.getAddress())==null ||
                        (ct-_blescan.get(dev.getAddress())>3000))){
            synchronized (_blescan) {
                _blescan.put(dev.getAddress(),ct);
            }
            _bledap.put(dev.getAddress(),dev);
            _blerssi.put(dev.getAddress(),rssi);
            LogManager.e("find ble",dev.getAddress()+"="+dev.getName());
        }
        if(_blecb!=null){
            _blecb.addBle(dev.getName(), dev.getAddress(),rssi);
        }
        if(!BluetoothControl.isConnected()&&
                (_blescan.get(dev.getAddress())==null ||
                (ct-_blescan.get(dev.getAddress())>5000))){
            synchronized (_blescan) {
                _blescan.put(dev.getAddress(),ct);
            }
            LogManager.e("findble",dev.getAddress()+"="+dev.getName());
        }
        // Names not starting with the configured prefix stop here, after caching and the callback.
        if(!_bleprfix.isEmpty()&&!name.startsWith(_bleprfix))
            return;
        // Example: a matching name seen at t=0 with an empty ble_tid is only remembered. When the
        // same name returns at t=200, with lastime old enough, it connects and lastime becomes
        // 200, so further sightings are skipped until after t=1500. Without BLE support it logs at
        // most every 3000 ms instead.
        if(BluetoothControl.isConnected()==false) {
            if(BluetoothControl.checkDevice(dev)) {
                if(!UtilsField.supportBtBle()){
                    if((ct-tunsup>3000)){
                        tunsup=ct;
                        LogManager.e("not support ble", dev.getAddress()+"="+dev.getName());
                    }
                }
                else if((ct - lastime) > (1300)) {//wait for reconnecting
                    if(ble_tid.equals(name)) {
                        retry++;
                        lastime = ct;
                        LogManager.e("device", "connect to"+dev.getAddress()+"="+dev.getName());
                        // The scan record and the device address are stored before connecting, the
                        // address under the current tid.
                        BLESend.scanRecord=scanRecord;
                        UtilsVar.setBTMac(UtilsField.tid(),dev.getAddress());
                        setConnected();
                        BluetoothControl.connect();
                    } else {
                        ble_tid = name;
                    }
                }
            } else {
                // Devices that fail checkDevice: names with these two markers are skipped, and
                // names containing OBDIICLOUD get a lazily created OBD handler that connects by
                // address.
                if(name.contains("HUHANG OBD")||name.contains("CARSTON")){
                    // these devices are ignored here
                } else {
                    if(name.contains("OBDIICLOUD")) {
                        if(obdble==null){
                            obdble=new BluetoothLeOBD_Ble(this);
                        }
                        obdble.connect(dev.getAddress());
                    }
                }
            }
        }
    }

    public SocialApi getSocialApi() {
        return mSocialApi;
    }

    /**
     * The QQ id is set only when configured; the Weixin id also starts the pay module bound to the
     * given activity. The social API is created either way.
     */
    public void initThird(Activity act) {

        String qqid = UtilsApp.gsAppCfg().get("application.third.qq.appid");
        if(!qqid.isEmpty())
            PlatformConfig.setQQ(qqid);

        if(!UtilsApp.gsAppCfg().get("application.third.weixin.appid").isEmpty()) {
            String wxid = UtilsApp.gsAppCfg().get("application.third.weixin.appid");
            PlatformConfig.setWeixin(wxid);
            WXPay.init(act, wxid);
        }
        mSocialApi = SocialApi.get(getApplicationContext());
    }

    /**
     * The flag is set before the id is checked, so a missing id is not checked again in this
     * process; init errors are swallowed.
     */
    public void initBugly() {
        String buglyid = UtilsApp.gsAppCfg().get("application.third.bugly.android");
        if(!initbugly){
            initbugly=true;
            if(!buglyid.isEmpty()) {
                CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext()); //获取腾讯bugly异常上报设置
                strategy.setAppChannel(Distribute.getDistribute());  //设置渠道
                strategy.setAppPackageName(getPackageName());  //App的包名
                try{
                    CrashReport.initCrashReport(getApplicationContext(), buglyid, false, strategy); //初始化SDK
                } catch (Exception e) {
                }
            }
        }
    }
    // extend instance
    //extend application func
    public void reStartApp() {
    }
    public static void initFormatter(Map<String, IFormatter> formatter) {
    }
    public static void initData(Map<String, IData> data) {
    }
    public void initController(TreeMap<String, ControllerHelper.CfgCreator> actioner) {
    }
    public void initViewCreateor(Map<String, Class> viewcreator) {
    }
    public void initAction(TreeMap<String, Class> actioner) {
    }
    public void initSpeech(TreeMap<String, SpeechRecognizer.speechCreator> speechs) {
    }
    public void bleConnThird(String mac, BluetoothDevice device){}
    public void bleDisConnThird(String mac){}
    protected long tlogtn = 0;

    /**
     * Returns gsActive, which nothing in this class assigns.
     */
    public static boolean isActivie() {
        return gsActive;
    }
    public static boolean gsActive = false;

    /**
     * Uses the interactive state of PowerManager and returns false when the service is not
     * available.
     */
    public static boolean isScreenOn(){
        PowerManager p = (PowerManager) mInstance.getSystemService(Context.POWER_SERVICE);
        if(p!=null){
            return p.isInteractive();
        }
        return false;
    }
    public String wxappid(){return "";}
    public String distribute(){return "";}
    /**
     * checkThread and onCreate compare the running process name with this value, so distribute()
     * in a subclass decides which process runs the main-process setup.
     */
    public String packName(){return "com.mivenex."+distribute();}
    public String packMain(){return "com.mivenex."+distribute();}
}
