/*
 * Looks up the widget's creator by "id", reads the blink settings, and hands the animation to the
 * UI thread. A widget that cannot be found skips the blink, and the chain goes on either way.
 */
package com.mivenex.Cmd;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.mivenex.Activity.MainActivity;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Makes the widget "id" of the screen blink ("count" times, 3 by default; "duration" ms per blink,
 * 500 by default) and goes on.
 */
public class ActionMngAminatedFlashing extends ActionBase {
    protected int run() {
        final IViewCreator creator = ViewHelper.getCreator(_vid, _cfg.get("id"));
        if (creator != null) {
            final int count = _cfg.has("count") ? _cfg.getInt("count") : 3;
            final long duration = _cfg.has("duration") ? _cfg.getLong("duration") : 500;
            // Views may only be touched on the UI thread, so the animation is posted there and
            // run() does not wait for it.
            MainActivity.runUiThread(new Runnable() {
                public void run() {
                    View view = creator.getView();
                    if (view == null)
                        return;
                    Animation blink = new AlphaAnimation(1f, 0f);
                    blink.setDuration(duration);
                    blink.setRepeatMode(Animation.REVERSE);
                    // Each blink is a fade out plus a fade in, so count 3 gives 5 repeats: 6 runs
                    // of duration ms, alternating direction.
                    blink.setRepeatCount(count * 2 - 1);
                    view.startAnimation(blink);
                }
            });
        }
        // The chain goes on at once, while the widget is still blinking.
        return next();
    }
}
