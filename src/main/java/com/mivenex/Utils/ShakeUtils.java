/*
 * Turns accelerometer readings into shake events: start registers this listener on the default
 * accelerometer, each reading's magnitude in g is compared with Shake.threshold(), and stop
 * unregisters it. The time of the last reported shake is the only state kept between readings.
 */
package com.mivenex.Utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hears the phone being shaken: an acceleration beyond the threshold (from the shake-rate
 * setting, see Shake.initShakeParm) tells the listener, at most every 200 ms.
 */
public class ShakeUtils implements SensorEventListener {
    public interface Listener {
        void hearShake();
    }

    private final Listener _listener;
    private SensorManager _manager;
    private long _last = 0;

    public ShakeUtils(Listener listener) {
        _listener = listener;
    }

    public void start(SensorManager manager) {
        _manager = manager;
        if (manager == null) return;
        Sensor s = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // With no accelerometer nothing is registered, but _manager is still kept, so stop still
        // calls unregisterListener.
        if (s != null) manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        if (_manager != null) _manager.unregisterListener(this);
        _manager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // The reading is in units of gravity, so a phone at rest reads about 1; with the default
        // threshold of 2.5 (rate 100), a jolt must pass 2.5 g.
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // Readings within 200 ms of the last reported shake are dropped, so hearShake fires at
        // most once per 200 ms.
        if (g > Shake.threshold() && now - _last > 200) {
            _last = now;
            _listener.hearShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
