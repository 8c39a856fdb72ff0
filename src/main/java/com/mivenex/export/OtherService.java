/*
 * Runs as a service that turns phone shakes into lock and unlock broadcasts. onCreate registers a
 * screen receiver that starts shake sensing on screen-on and stops it on screen-off, and
 * onStartCommand also starts sensing. hearShake, called back by ShakeUtils, counts shakes within a
 * three-second window in static fields. A third shake schedules postCheck, which 900 ms later
 * sends unlock for exactly three shakes or lock for four or five, while a sixth shake sends lock
 * at once. Lock and unlock are broadcasts carrying action strings from BluetoothLeService.
 */
package com.mivenex.export;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.ShakeUtils;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.jbs.R;

public class OtherService extends Service implements ShakeUtils.Listener{
    private static final int NOTIFICATION_DOWNLOAD_PROGRESS_ID = 2;
    private boolean isRemove = false;
    Thread mCheckThread = null;

    int _sseq = 0;
    long _stimer = 0;
    /**
     * 创建一个推送通知
     */
    public void createNotification() {
        // Builds an ongoing notification that can't be cancelled and promotes the service to the
        // foreground under id 2.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.baidu_playback_pre);
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(),R.drawable.amap_start);
        builder.setLargeIcon(bm);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.setContentTitle("I am Foreground Service!!!");
        Notification notification = builder.build();
        notification.flags|=Notification.FLAG_ONGOING_EVENT;
        startForeground(NOTIFICATION_DOWNLOAD_PROGRESS_ID,notification);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        initScreen();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // initShake does nothing while a detector already runs, so repeated start commands don't
        // stack listeners.
        initShake();
        super.onStartCommand(intent, flags, startId);
        // If the process is killed, the system recreates the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }
    @Override
    public void onDestroy() {
        if(isRemove){
            //停止前台服务--参数：表示是否移除之前的通知
            stopForeground(true);
        }
        isRemove = false;
        releaseShake();
        // Pairs with the registration that initScreen makes from onCreate.
        unregisterReceiver(mScreenOReceiver);
        Log.e("lzhShakeUtils service", "onDestroy");
        super.onDestroy();
    }

    public void checkTread()
    {
        _sseq++;
        // seq keeps the value _sseq had when the thread was built. The loop stamps _stimer and
        // logs every 500 ms; an interrupt is printed and the loop goes on.
        mCheckThread = new Thread() {
            public long seq = _sseq;
            @Override
            public void run() {
                while (true) {
                    _stimer = System.currentTimeMillis();
                    Log.e("lzhShakeUtils 1","BLESend");

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

    }

    private void initScreen() {
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
        // Both filters go to the same receiver object, so the single unregisterReceiver in
        // onDestroy removes both registrations.
        registerReceiver(mScreenOReceiver, filter);

        IntentFilter filter2 = new IntentFilter("android.intent.action.SCREEN_OFF");
        registerReceiver(mScreenOReceiver, filter2);
    }

    private BroadcastReceiver mScreenOReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen-on restarts sensing and screen-off releases the sensor listener, so shakes
            // are sensed while the screen is on.
            if(action.equals("android.intent.action.SCREEN_ON")) {
                initShake();
                Log.e("lzhShakeUtils service", "SCREEN_ON");
            } else if(action.equals("android.intent.action.SCREEN_OFF")) {
                releaseShake();
                Log.e("lzhShakeUtils service", "SCREEN_OFF");
            }
        }
    };

    private ShakeUtils mShakeUtils;
    public void initShake() {
        // Created lazily; releaseShake sets the field to null so the next call builds a fresh
        // detector.
        if(mShakeUtils==null) {
            SensorManager manager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            mShakeUtils = new ShakeUtils(this);
            mShakeUtils.start(manager);
        }
    }
    public void releaseShake() {
        if(mShakeUtils!=null) {
            mShakeUtils.stop();
            mShakeUtils = null;
        }
    }

    Handler _hp2=null;
    Runnable _hpr=null;

    public void postCheck() {
        synchronized (this) {
            // _hp2 acts as a pending flag. While a check is scheduled, further calls add nothing,
            // and the runnable clears both fields when it runs so that a later call can schedule
            // again.
            if(_hp2==null) {
                _hp2 = new Handler(Looper.getMainLooper());
                _hpr = new Runnable() {
                    @Override
                    public void run() {
                        // Decides on the count 900 ms after the third shake: a count still at 3
                        // unlocks and a count of 4 or 5 locks. If a sixth shake has already locked
                        // and reset the count to 0, nothing is sent.
                        if (_scount == 3) {
                            _scount=0;
                            sendShareUnlock();
                        }//解锁
                        else if (_scount >= 4) {
                            _scount=0;
                            sendShareLock();
                        }//关锁
                        _hp2=null;_hpr=null;
                    }
                };
                _hp2.postDelayed(_hpr, 900);
            }
        }
    }
    /**
     * Static, so the count and the window start are shared by every instance and survive a
     * recreated service within the same process.
     */
    static long _lsshake = 0;
    static int _scount = 0;
    @Override
    public void hearShake() {
        synchronized (this) {
            long timeNow = System.currentTimeMillis();//第二次进来的时间-第一次的时间
            // The window is timed from its first shake, not its last. Trace: a shake at 0 ms sets
            // the count to 1. Shakes at 400 and 800 ms give 2 and 3 and schedule postCheck; three
            // more give 4, 5 and 6, and 6 locks and resets the count to 0. With the count at 0 and
            // less than 3 s since the window start, later shakes fail this test and are ignored
            // until 3 s have passed.
            if ((timeNow - _lsshake) > 3 * 1000 || _scount > 0) {//小于3秒 大于5次
                if (_scount == 0 || (timeNow - _lsshake) > 3 * 1000) {//首次摇动或超过3秒
                    //重置计数器
                    _lsshake = timeNow;
                    _scount = 1;
                } else {
                    _scount++;
                    if(_scount==6) {
                        _scount = 0;
                        sendShareLock();
                    }//关锁
                    if(_scount==3){
                        postCheck();
                    }
                }
            }
        }
    }

    public void sendShareLock(){
        //lock sendAction
        BluetoothLeService.checkReceiver();
        // checkReceiver runs before the broadcast is sent; lock also plays a sound, which unlock
        // doesn't.
        Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_LOCK);
        this.sendBroadcast(intent);
        MediaUtil.onMP("raw/shake.mp3", this, 1);
    }
    public void sendShareUnlock(){
        //unlock sendAction
        BluetoothLeService.checkReceiver();
        Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);
        this.sendBroadcast(intent);
    }
}
