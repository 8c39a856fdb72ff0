/*
 * Stand-in for the index side bar com.gjiazhe.wavesidebar.WaveSideBar, which no reachable
 * registry serves: a vertical column of index letters; touching one reports it to the listener.
 */
package com.gjiazhe.wavesidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the fixed letters in one flat column with no bulge around the touched letter, unlike the
 * library's side bar, which curves its letters out in a wave.
 */
public class WaveSideBar extends View {
    public interface OnSelectIndexItemListener {
        void onSelectIndexItem(String index);
    }

    private static final String[] INDEX = "A B C D E F G H I J K L M N O P Q R S T U V W X Y Z #".split(" ");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSelectIndexItemListener listener;
    private int current = -1;

    public WaveSideBar(Context context) {
        this(context, null);
    }

    public WaveSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSelectIndexItemListener(OnSelectIndexItemListener l) {
        listener = l;
    }

    private float itemHeight() {
        return getHeight() / (float) INDEX.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight();
        paint.setTextSize(Math.max(8f, h * 0.7f));
        for (int i = 0; i < INDEX.length; i++) {
            paint.setColor(i == current ? Color.rgb(0x1e, 0x88, 0xe5) : Color.DKGRAY);
            canvas.drawText(INDEX[i], getWidth() - h, h * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getHeight() <= 0) return false;
        int idx = (int) (event.getY() / itemHeight());
        if (idx < 0 || idx >= INDEX.length) return true;
        if (event.getAction() != MotionEvent.ACTION_UP && idx != current) {
            current = idx;
            if (listener != null) listener.onSelectIndexItem(INDEX[idx]);
            invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) current = -1;
        return true;
    }
}
