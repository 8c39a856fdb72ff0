package com.mivenex.Activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether the app is in the foreground: it is while any of its activities is started.
 * setForceground marks it foreground until the next activity stops with none left started.
 */
public class AppForeBackStatusCallback implements Application.ActivityLifecycleCallbacks {
    private int _started = 0;
    private boolean _background = true;

    public boolean isBackground() {
        return _background;
    }

    public void setForceground() {
        _background = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        _started++;
        _background = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (_started > 0) _started--;
        if (_started == 0) _background = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
