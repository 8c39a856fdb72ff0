package com.mivenex.player.util;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Samples the process's CPU use and memory once a second and posts each sample to the handler
 * as message 2 with a QosObject. It ends when interrupted; it never keeps the process alive.
 */
public class QosThread extends Thread {
    static final int MSG_QOS = 2;
    static final long PERIOD = 1000;

    private final Context mContext;
    private final Handler mHandler;
    private long mLastCpu = -1;
    private long mLastTime;

    public QosThread(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            QosObject qos = new QosObject();
            qos.cpuUsage = cpuUsage();
            qos.pss = Debug.getPss();
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MSG_QOS, qos);
                mHandler.sendMessage(msg);
            }
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * utime+stime of this process from /proc/self/stat against elapsed wall time; 0 on the
     * first sample or when the file can't be read.
     */
    private int cpuUsage() {
        long now = SystemClock.elapsedRealtime();
        long cpu;
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/" + Process.myPid() + "/stat"))) {
            String line = r.readLine();
            String[] f = line.substring(line.lastIndexOf(')') + 2).split(" ");
            // fields after the name: state is f[0]; utime and stime are f[11] and f[12] (clock ticks, 100/s)
            cpu = (Long.parseLong(f[11]) + Long.parseLong(f[12])) * 10;
        } catch (Exception e) {
            return 0;
        }
        int usage = 0;
        if (mLastCpu >= 0 && now > mLastTime) {
            usage = (int) ((cpu - mLastCpu) * 100 / (now - mLastTime));
        }
        mLastCpu = cpu;
        mLastTime = now;
        return usage;
    }
}
