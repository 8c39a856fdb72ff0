/*
 * Stand-in for com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView, which no
 * reachable registry serves: a vertical RecyclerView that reports a pull at the top as refresh
 * and reaching the end as load-more (each only while enabled), until setPullLoadMoreCompleted.
 */
package com.wuxiaolong.pullloadmorerecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PullLoadMoreRecyclerView extends LinearLayout {
    public interface PullLoadMoreListener {
        void onRefresh();

        void onLoadMore();
    }

    private final RecyclerView recyclerView;
    private PullLoadMoreListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pushRefreshEnable = true;
    private boolean loading = false;
    private float downY;

    public PullLoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public PullLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy > 0 && !rv.canScrollVertically(1)) loadMore();
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPushRefreshEnable(boolean enable) {
        pushRefreshEnable = enable;
    }

    public void setOnPullLoadMoreListener(PullLoadMoreListener l) {
        listener = l;
    }

    public void setPullLoadMoreCompleted() {
        loading = false;
    }

    /** A pull down while the list is at its top starts a refresh. */
    public void refresh() {
        if (!pullRefreshEnable || loading || listener == null) return;
        loading = true;
        listener.onRefresh();
    }

    public void loadMore() {
        if (!pushRefreshEnable || loading || listener == null) return;
        loading = true;
        listener.onLoadMore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        // In this stub a refresh fires only when the finger lifts after moving down more than a
        // quarter of the view's height with the list at its top, and no indicator is shown, unlike
        // the library, whose pull shows a refresh spinner.
        if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() - downY > getHeight() / 4f
                && !recyclerView.canScrollVertically(-1)) refresh();
        return super.dispatchTouchEvent(ev);
    }
}
