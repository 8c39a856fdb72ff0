/*
 * Builds a horizontally paged container whose pages are the child widgets listed under the node's
 * "items" entry, each hosted in its own MyRelativeLayout and drawn by the creator that matches its
 * "type". create builds the pages, a PagerAdapter over the pageview and pageitems lists, and a
 * scroll-state listener that turns a drag at either end into a configured action or a menu
 * opening. onResize lays the pager out again after a size change. updateField reads device state
 * from UtilsField.curdev() and jumps to configured pages when the door or engine flag changes.
 * ChildViewPager claims every touch so swipes reach the pager, and it reports taps that do not
 * move.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CreatorAbsScrollView2 extends IViewCreator {
    ViewPager _pager;
    View _baseView = null;
    PagerAdapter _pagerAdapter;
    /**
     * Last ViewPager scroll state seen: 0 idle, 1 dragging, 2 settling, matching the ViewPager
     * SCROLL_STATE constants.
     */
    int _paperstatus;
    View _tabs;
    boolean _touch;
    /**
     * Page containers, in page order; pageitems holds the config node for the same index because
     * create appends to both lists together.
     */
    ArrayList<MyRelativeLayout> pageview;
    boolean _canscroll = true;
 ArrayList<TreeNode> pageitems = new ArrayList<TreeNode>();

    /**
     * Last seen engine, lock and door flag values, kept so updateField reacts only when a flag
     * changes rather than on every poll.
     */
    public String steng = "";
    public String stlock = "";
    public String stdor = "";

    @Override
    public void onResize()
    {
        // Refreshes il, it, iw and ih before they are used for the layout below.
        initSize();
        RelativeLayout.LayoutParams lp;
        float th = 0;

        // When a tab strip view exists, it takes a fixed 42dp band at the top and the pager sits
        // below it. For example, ih = 600 px and th = 84 px (42dp at density 2) give a 516 px
        // pager. Without a strip, th stays 0 and the pager fills the whole area.
        if(_baseView != null)
        {
            th = DensityUtil.dip2px(_parent.getContext(), 42);
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = (int)il;
            lp.topMargin = (int)(it);
            lp.width = (int)iw;
            lp.height = (int)(th);
            _baseView.setLayoutParams(lp);
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = (int)il;
            lp.topMargin = (int)(it + th);
            lp.width = (int)iw;
            lp.height = (int)(ih - th);
        }
        else {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = (int) il;
            lp.topMargin = (int) it;
            lp.width = (int) iw;
            lp.height = (int) ih;
        }
        _pager.setLayoutParams(lp);

        // Each page is told the new inner size so its own children lay out against it; th is
        // subtracted so the pages match the pager height.
        for(MyRelativeLayout rl : pageview)
        {
            rl._iw = (int)iw;
            rl._ih = (int)(ih - th);
            rl._vw = w;
            rl._vh = h;
        }
    }
    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float factor) {
        TreeNode wg = node.node("items");
        ArrayList<String> keys = new ArrayList<String>();
        Rect rect2 = new Rect();

        _baseView = null;

        super.create(vidx, parent, node, rect, factor);

        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;

        initSize();

        _pager = new ChildViewPager(parent.getContext());
        RelativeLayout.LayoutParams lp;

        // A missing "canscroll" means false; any value other than "0" means true.
        if(!_node.get("canscroll").isEmpty()) {
            _touch = !_node.get("canscroll").equals("0");
        }
        else{
            _touch = false;
        }

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int)il;
        lp.topMargin = (int)it;
        lp.width = (int)iw;
        lp.height = (int)(ih);

        pageview = new ArrayList<MyRelativeLayout>();
        pageitems = new ArrayList<TreeNode>();
        List<IViewCreator> views = ViewHelper.getViewList(_vidx);

        keys = wg.enumerator(-14);
        // Items whose type yields no creator are skipped entirely, so pageview and pageitems stay
        // the same length and index-aligned.
        for(String k : keys)
        {
            TreeNode nd = wg.node(k);
            IViewCreator ivc = ViewHelper.newViewCreator(nd.get("type"), _widget);

            if(ivc != null)
            {
                ivc.setId(nd.get("id"));

                MyRelativeLayout pl = new MyRelativeLayout(parent.getContext());

                pl._iw = (int)iw;
                pl._ih = (int)(ih - 0);
                pl._vw = w;
                pl._vh = h;

                RelativeLayout.LayoutParams nlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                nlp.leftMargin = 0;
                nlp.topMargin = 0;
                nlp.width = (int)iw;
                nlp.height = (int)(ih - 0);
                pl.setLayoutParams(nlp);

                // Each child lays out inside a rect at the origin sized w by h, so its coordinates
                // are relative to its page.
                rect2.set(0, 0, (int)pl._vw, (int)pl._vh);
                // The child creator is appended to the list ViewHelper.getViewList returned for
                // this view index before it is created.
                views.add(ivc);
                ivc.create(_vidx, pl, nd, rect2, factor);
                pl.setTitle(Lang.get(nd.get("title")));
                pageview.add(pl);
                pageitems.add(nd);
            }
        }

        _pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return pageview.size();
            }

            @Override
            public float getPageWidth(int position) {
                // A "rate" above 0.001 makes the page that fraction of the pager width; for
                // example, 0.5 shows two pages side by side. A missing or zero rate gives full
                // width.
                double rate=1;
                if( position < pageitems.size()) {
                    rate = pageitems.get(position).getFloat("rate");
                    if(rate>0.001)
                        return (float) rate;
                }
                return 1.0f;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            // Pages are never removed. instantiateItem adds each page once and reuses it after
            // that, so pages stay attached once they have been shown.
            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The parent check avoids adding a view that is already attached to a parent,
                // which Android rejects.
                if(pageview.get(position).getParent() == null) {
                    container.addView(pageview.get(position));
                }
                return pageview.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position){
                return pageview.get(position).title();
            }
        };

        _pager.setAdapter(_pagerAdapter);
        // A "defidx" of 0, or none at all, leaves the first page selected.
        if(_node.getInt("defidx") > 0){
            _pager.setCurrentItem(_node.getInt("defidx"));
        }

        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch(state) {
                    case 0:
                        // Coming to rest after settling means an ordinary page change, so nothing
                        // extra happens.
                        if(_paperstatus == 2) {

                        }else if(_paperstatus == 1) {
                            if( (_pager.getCurrentItem()==_pagerAdapter.getCount()-1) && _node.get("rightPush").equals("1")){
                                CmdHelper.viewAction(_vidx, _widget, _node.node("rightAction"), null, _trans);
                            }
                            else if(_pager.getCurrentItem() == 0 && _pagerAdapter.getCount()>1) {
                                if (_node.get("leftPush").equals("1")) {
                                    CmdHelper.viewAction(_vidx, _widget, _node.node("leftAction"), null, _trans);
                                } else if (_node.get("leftMenu").equals("1")) {
                                    ConfigActivity._mainAct.openMenu();
                                }
                            }
                        }
                        _paperstatus = 0;
                        break;
                    case 1:
                        // The start of any drag closes the main menu.
                        _paperstatus = 1;
                        MainActivity._mainAct.closeMenu();
                        break;
                    case 2:
                            _paperstatus = 2;
                        break;
                }
            }
        });

        parent.addView(_pager, lp);

        // Returns the height this widget uses, so the caller can place whatever follows.
        return (int)ih;
    }

    /**
     * ViewPager that takes every touch for itself and tells a tap apart from a swipe.
     */
    public static class ChildViewPager extends ViewPager {
        public interface OnSingleTouchListener {
            public void onSingleTouch();
        }

        PointF downP = new PointF();
        PointF curP = new PointF();
        OnSingleTouchListener onSingleTouchListener;

        public ChildViewPager(Context context) {
            super(context);
        }

        public ChildViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Intercepting every event sends all touches to onTouchEvent below, so the page
            // contents never receive touches directly.
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            curP.x = evt.getX();
            curP.y = evt.getY();

            if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                downP.x = evt.getX();
                downP.y = evt.getY();
                // Asking the parent not to intercept stops enclosing scroll views from taking over
                // the swipe once it has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            if (evt.getAction() == MotionEvent.ACTION_MOVE) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            if (evt.getAction() == MotionEvent.ACTION_UP) {
                // A tap counts only when the finger lifts at exactly the down coordinates, so a
                // one-pixel move goes to ViewPager as a drag. Returning true consumes the tap so
                // the pager does not handle it.
                if (downP.x == curP.x && downP.y == curP.y) {
                    onSingleTouch();
                    return true;
                }
            }
            return super.onTouchEvent(evt);
        }

        public void onSingleTouch() {
            if (onSingleTouchListener != null) {
                onSingleTouchListener.onSingleTouch();
            }
        }

        public void setOnSingleTouchListener(OnSingleTouchListener listener) {
            this.onSingleTouchListener = listener;
        }
    }

    @Override
    public String getLabel(){
        return null;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean setField(TreeNode map) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode map) {
        TreeNode dv;

        dv = UtilsField.curdev();
        // With no current device there is nothing to react to.
        if(dv == null){
            return true;
        }

        // "dorlock" takes precedence: when it is set, the engine keys are ignored.
        if(!_node.get("dorlock").isEmpty()){
            // Acts only on the change to "1". For example, if stdor is "0" and the reading is "1",
            // the pager jumps to the "dorlock" page once. Later polls that still read "1" leave
            // the page alone, so the user can swipe away.
            if(dv.get("lloc.dorst").equals("1") && !stdor.equals("1")){
                if(_pager.getCurrentItem() != _node.getInt("dorlock")) {
                    _pager.setCurrentItem(_node.getInt("dorlock"));
                }
            }
            stdor = dv.get("lloc.dorst");
        }
        else if(!_node.get("engon").isEmpty()){
            // A rising engine flag selects the "engon" page, and a fall from "1" to "0" selects
            // "engoff". A flag that stays the same never moves the pager.
            if(dv.get("lloc.eng").equals("1") && !steng.equals("1")){
                if(_pager.getCurrentItem() != _node.getInt("engon")) {
                    _pager.setCurrentItem(_node.getInt("engon"));
                }
            }
            else if(dv.get("lloc.eng").equals("0") && steng.equals("1")) {
                if(_pager.getCurrentItem() != _node.getInt("engoff")) {
                    _pager.setCurrentItem(_node.getInt("engoff"));
                }
            }
            steng = dv.get("lloc.eng");
        }
        return true;
    }
}
