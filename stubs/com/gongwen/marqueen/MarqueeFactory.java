/*
 * Stand-in for the marquee library's MarqueeFactory (com.gongwen.marqueen), which no reachable
 * registry serves. It turns data items into item views that a marquee view flips through; only
 * the members this app calls are here.
 */
package com.gongwen.marqueen;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class MarqueeFactory<T extends View, E> {
    protected Context mContext;
    private final List<E> datas = new ArrayList<E>();
    private final List<T> views = new ArrayList<T>();

    public MarqueeFactory(Context mContext) {
        this.mContext = mContext;
    }

    protected abstract T generateMarqueeItemView(E data);

    /** Replaces the items; each gets its view from generateMarqueeItemView. */
    public void setData(List<E> list) {
        datas.clear();
        views.clear();
        if (list == null) return;
        datas.addAll(list);
        for (E e : list) views.add(generateMarqueeItemView(e));
    }

    public List<T> getMarqueeViews() {
        return views;
    }

    public List<E> getData() {
        return datas;
    }
}
