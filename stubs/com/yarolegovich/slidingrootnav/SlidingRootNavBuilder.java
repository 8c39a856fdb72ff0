/*
 * Stand-in for the sliding menu library's builder (com.yarolegovich.slidingrootnav), which no
 * reachable registry serves. inject() puts the menu view behind the activity's content; opening
 * the menu moves the content aside by the drag distance (scaled and shifted as asked), closing
 * moves it back. A locked menu does not move.
 */
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingRootNavBuilder implements SlidingRootNav {
    private final Activity activity;
    private View menuView;
    private View content;
    private int dragDistance = 180;
    private float rootScale = 1f;
    private int rootYTranslation = 0;
    private boolean contentClickable = true;
    private boolean opened = false;
    private boolean locked = false;

    public SlidingRootNavBuilder(Activity activity) {
        this.activity = activity;
    }

    public SlidingRootNavBuilder withMenuView(View view) {
        menuView = view;
        return this;
    }

    public SlidingRootNavBuilder withContentClickableWhenMenuOpened(boolean clickable) {
        contentClickable = clickable;
        return this;
    }

    /** Distance in dp that the content moves when the menu opens. */
    public SlidingRootNavBuilder withDragDistance(int dp) {
        dragDistance = dp;
        return this;
    }

    public SlidingRootNavBuilder withRootViewScale(float scale) {
        rootScale = scale;
        return this;
    }

    public SlidingRootNavBuilder withRootViewYTranslation(int dp) {
        rootYTranslation = dp;
        return this;
    }

    public SlidingRootNavBuilder inject() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        if (menuView != null) {
            if (menuView.getParent() != null) ((ViewGroup) menuView.getParent()).removeView(menuView);
            menuView.setVisibility(View.INVISIBLE);
            decor.addView(menuView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return this;
    }

    @Override
    public boolean isMenuClosed() {
        return !opened;
    }

    @Override
    public boolean isMenuOpened() {
        return opened;
    }

    /**
     * This stub ignores the animated flag for opening and closing: the content jumps straight to
     * its place, where the library animates the move when the flag is true.
     */
    @Override
    public void openMenu(boolean animated) {
        if (locked) return;
        move(true);
    }

    @Override
    public void closeMenu(boolean animated) {
        move(false);
    }

    @Override
    public void setMenuLocked(boolean locked) {
        this.locked = locked;
    }

    private void move(boolean open) {
        opened = open;
        float density = activity.getResources().getDisplayMetrics().density;
        if (menuView != null) menuView.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        if (content == null) return;
        content.setTranslationX(open ? dragDistance * density : 0);
        content.setTranslationY(open ? rootYTranslation * density : 0);
        content.setScaleX(open ? rootScale : 1f);
        content.setScaleY(open ? rootScale : 1f);
        if (content instanceof ViewGroup && !contentClickable) content.setEnabled(!open);
    }
}
