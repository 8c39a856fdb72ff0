/*
 * Stand-in for the AMap map SDK's MapView: a plain FrameLayout that owns one stand-in AMap and
 * follows the lifecycle calls it is given. It draws no map.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private AMap map;
    private boolean created;
    private boolean resumed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) { created = true; }
    public void onResume() { resumed = true; }
    public void onPause() { resumed = false; }
    public void onDestroy() { created = false; resumed = false; }
    public void onSaveInstanceState(Bundle outState) { }

    public boolean isCreated() { return created; }
    public boolean isResumed() { return resumed; }
}
