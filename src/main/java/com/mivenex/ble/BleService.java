package com.mivenex.ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that hosts the GATT link: BluetoothLeService needs a Service for its context and
 * receiver. MyApplication.initBle starts it.
 */
public class BleService extends Service {
    private BluetoothLeService _le;

    @Override
    public void onCreate() {
        super.onCreate();
        _le = new BluetoothLeService(this);
    }

    @Override
    public void onDestroy() {
        _le.onDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
