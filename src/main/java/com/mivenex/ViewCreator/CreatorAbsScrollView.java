/*
 * Builds a paged container from a config TreeNode: each entry under "items" gets its own child
 * view creator drawn into a MyRelativeLayout page, and the pages are shown in a ViewPager,
 * optionally under a sliding tab strip. create and onResize place the tabs and pager from the
 * inherited il/it/iw/ih bounds. A page's "didAppear" action runs once, through checkLoad, when
 * that page is first shown. updateField sets pager visibility from the node's "visibile" map and
 * jumps to configured page indexes when certain curdev fields turn to "1", keeping the last seen
 * values in the st* strings. Drag and settle states in _paperstatus let an idle pager at its first
 * or last page fire edge actions.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.List;

public class CreatorAbsScrollView extends IViewCreator {
    /**
     * Inflated tab strip, or null when the node has no "tabs"; create and onResize both test it to
     * decide whether to reserve tab height above the pager.
     */
    View _baseView = null;

    ViewPager _pager;
    PagerAdapter _pagerAdapter;
    boolean _canscroll = true;
    SlidingTabLayout _tabs;

    /**
     * Kept in step with pageitems: both get one entry per item whose creator was built, so index i
     * names the same page in both lists and in the pager.
     */
    ArrayList<MyRelativeLayout> pageview;
    ArrayList<TreeNode> pageitems = new ArrayList<>();
    /**
     * View ids allocated for pages whose item sets new_vid to "1".
     */
    ArrayList<Integer> pagevid = new ArrayList<>();
    /**
     * 0 idle, 1 dragging, 2 settling, written by the page change listener and read when the pager
     * returns to idle.
     */
    int _paperstatus;
    /**
     * Previous curdev values; updateField jumps pages only when a value changes to "1" from
     * something else, and steng is also used to detect the change back to "0".
     */
    public String steng = "", sttrunk = "", stdor = "", stdorl = "", stdorr = "";
    /**
     * True when "canscroll" is set to anything but "0"; then MyViewPager refuses to handle touches
     * itself.
     */
    boolean _touch;

    @Override
    public void onResize() {
        // Refreshes il, it, iw and ih so the layouts below use the new bounds.
        initSize();
        float tabh = 0;

        RelativeLayout.LayoutParams layoutpager = null ;
        if (_baseView != null) {
            // With tabs the pager starts tabh pixels lower and is tabh shorter; if 42 dp maps to
            // 84 px, the pager top is it + 84 and its height ih - 84.
            tabh = DensityUtil.dip2px(_parent.getContext(), 42);
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.leftMargin = (int) il;
            layout.topMargin =  (int) it;
            layout.width = (int) iw;
            layout.height =  (int) tabh;

            layoutpager = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutpager.leftMargin = (int) il;
            layoutpager.topMargin =  (int) (it + tabh);
            layoutpager.width =  (int) iw;
            layoutpager.height = (int) (ih - tabh);

            _baseView.setLayoutParams(layout);

        } else {
            layoutpager = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutpager.leftMargin = (int) il;
            layoutpager.topMargin =  (int) it;
            layoutpager.width = (int) iw;
            layoutpager.height = (int) ih ;
        }
        _pager.setLayoutParams(layoutpager);

        // Pages get the reduced height so their content fits under the tabs; tabh stays 0 when
        // there is no tab strip.
        for (MyRelativeLayout iv : pageview) {
            iv._iw = (int) iw;
            iv._ih = (int) (ih - tabh);
            iv._vw = w;
            iv._vh = h;
        }
    }

    /**
     * Non-static inner class, so it reads _node and _touch of the creator that made it.
     */
    public class MyViewPager extends ViewPager {
        public MyViewPager(Context context) {
            super(context);
        }

        public MyViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            return super.dispatchTouchEvent(ev);
        }

        /**
         * A true result tells ViewPager that v takes the horizontal drag, so the pager does not
         * start a page swipe. "lockscroll" = "1" returns true for every v and thus blocks paging.
         * Classes are matched by exact name string, so renaming or moving them stops the match.
         * Because super is not called, children of v are not searched.
         */
        @Override
        protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
            Log.i("viewpager", v.getClass().getName());
            if (_node.get("lockscroll").equals("1")) {
                return true;
            }
            if (v.getClass().getName().equals("com.baidu.mapapi.map.MapView")) {
                return true;
            }
            if (v.getClass().getName().equals("com.mivenex.ViewCreator.CreatorAbsScrollView$MyViewPager")) {
                // _touch here belongs to the creator owning this pager, not to the pager being
                // tested.
                return _touch;
            }
            if (v.getClass().getName().equals("com.amap.api.maps.MapView") || v.getClass().getName().equals("com.amap.api.maps.SupportMapFragment")) {
                return true;
            }
            if (v.getClass().getName().equals("com.google.android.gms.maps.MapView") || v.getClass().getName().equals("com.google.android.gms.maps.SupportMapFragment")) {
                return true;
            }
            if (v.getClass().getName().equals("com.mivenex.ViewCreator.CreatorAbsScrollView2$MyViewPager")) {
                return true;
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // When _touch is set, touches the pager did not intercept are passed back instead of
            // being used for swiping.
            if (_touch) return false;
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Runs super.create, stores the node, parent and bounds, builds one page per item, then adds
     * the tab strip and pager to prl; returns ih as the height used.
     */
    @Override
    public int create(final int vidx, MyRelativeLayout prl, final TreeNode node, final Rect rpos, final float scale) {

        final TreeNode items = node.node("items");
        List<String> list = new ArrayList<String>();
        final Rect screenRect = new Rect();

        RelativeLayout.LayoutParams layoutTabs = null;
        RelativeLayout.LayoutParams layoutpager = null;

        // Cleared so a repeat create on a node without tabs does not reuse an earlier tab strip.
        _baseView = null;

        super.create(vidx, prl, node, rpos, scale);

        _vidx = vidx;
        _trans = prl.trans();
        _prect = new Rect(rpos);
        _node = node;
        _parent = prl;

        initSize();

        _pager = new MyViewPager(prl.getContext());
        // An empty or missing "canscroll" leaves touch handling on; only a non-empty value other
        // than "0" turns it off.
        if (!_node.get("canscroll").isEmpty())
            _touch = !_node.get("canscroll").equals("0") ;
        else
            _touch = false;

        float tabh = 0;
        if (!_node.get("tabs").isEmpty()) {
            _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.layout_tab_sliding, null);
            _tabs = (SlidingTabLayout)_baseView.findViewById(R.id.tl_1);
            // Only an exact "0" gives unequal tab widths; an empty value keeps them equal.
            if (_node.get("spaceequal").equals("0")) {
                _tabs.setTabSpaceEqual(false);
            } else {
                _tabs.setTabSpaceEqual(true);
            }
            _tabs.setIndicatorMargin(DensityUtil.dip2px(prl.getContext(),5),DensityUtil.dip2px(prl.getContext(),2),DensityUtil.dip2px(prl.getContext(),5),DensityUtil.dip2px(prl.getContext(),2));
            tabh = DensityUtil.dip2px(prl.getContext(),42);

            layoutTabs = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutTabs.leftMargin = (int) il;
            layoutTabs.topMargin = (int) it;
            layoutTabs.width = (int) iw;
            layoutTabs.height = (int) tabh;


            layoutpager = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutpager.leftMargin = (int) il;
            layoutpager.topMargin = (int) (it + tabh);
            layoutpager.width = (int) iw;
            layoutpager.height = (int) (ih - tabh);

        } else {
            layoutpager = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutpager.leftMargin = (int) il;
            layoutpager.topMargin = (int) it;
            layoutpager.width = (int) iw;
            layoutpager.height = (int) ih;
        }
        pageview = new ArrayList<MyRelativeLayout>();

        List<IViewCreator> clist = ViewHelper.getViewList(_vidx);
        int tmpvid = _vidx;
        // Index in pageitems of the first page carrying a "didAppear" key, or -1 if none; used as
        // a fallback start page for checkLoad.
        int didpos = -1;

        // Local alias so the anonymous adapter below reads the same list as the field.
        final ArrayList<TreeNode> pageitems = this.pageitems;
        // pageview
        for (final String pid : items.enumerator(-14)) {
            final TreeNode item = items.node(pid);

            // A null creator skips the item completely, so it gets no page, title or index and
            // later pages move down one position.
            IViewCreator creator = ViewHelper.newViewCreator(item.get("type"), _widget);

            if (creator != null) {
                creator.setId(item.get("id"));

                int pvid;

                // A fresh view id and list keep this page's child views separate; otherwise the
                // page registers under the host's _vidx.
                if (item.get("new_vid").equals("1")) {
                    pvid = ViewHelper.getViewId();
                    clist = ViewHelper.geViewListForce(pvid);
                    pagevid.add(pvid);
                } else {
                    pvid = _vidx;
                    clist = ViewHelper.getViewList(_vidx);
                }

                // Taken before the append below, so it equals the index this item will get.
                if (didpos < 0 && (item.has("didAppear") ) )  {
                    didpos = pageitems.size();
                }
                // Reset to "0" so checkLoad runs this page's didAppear action the first time it is
                // shown.
                item.set("sys_page_load", "0");

                MyRelativeLayout iv = new MyRelativeLayout(prl.getContext());

                iv._iw = (int) iw;
                iv._ih = (int) (ih - tabh);
                iv._vw = w;
                iv._vh = h;
                iv._ctrl = _parent._ctrl;


                RelativeLayout.LayoutParams pagelayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                pagelayout.leftMargin = 0;
                pagelayout.topMargin = 0;
                pagelayout.width = (int) iw;
                pagelayout.height = (int) (ih - tabh);
                iv.setLayoutParams(pagelayout);
                // The child creator is given a rect of size w by h at the origin, not the page
                // size set just above.
                screenRect.set(0, 0, (int)iv._vw, (int)iv._vh);

                clist.add(creator);
                creator.create(pvid, iv, item, screenRect, scale);

                iv.setTitle(Lang.get(item.get("title")));

                pageview.add(iv);
                // Saved so checkLoad and onTrigger can address the view id this page was built
                // under.
                item.set("sys_vid", pvid);

                pageitems.add(item);
            }
        }


        _pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return pageview.size();
            }

            //뷰페이저에서 사용하는 뷰 객체가 현재 보여줄 키 객체가 맞는지 비교
            @Override
            public boolean isViewFromObject(final View v, final Object obj) {
                //view 가 생성한 객체와 instantiateItem 에서 리턴된 객체가 맞는지 본다
                return v == obj;
            }

            // A "rate" above 0.001 sets the page width as a share of the pager; 0.5 shows two
            // pages side by side, while a missing or zero rate gives a full page.
            public float getPageWidth(int position) {
                if (position < pageitems.size()) {
                    TreeNode item = pageitems.get(position);
                    float r = item.getFloat("rate");
                    if (r > 0.001) {
                        return r ;
                    }
                }
                return 1f;
            }

            @Override
            public Object instantiateItem(final ViewGroup container, final int position) {
                // Add the view to the ViewPager
                if (pageview.get(position).getParent() == null) {
                    // Pages are built once in create and reused; a page is added only while it has
                    // no parent, and the page itself is returned so the identity test in
                    // isViewFromObject matches.
                    ViewPager pager = (ViewPager) container;
                    pager.addView(pageview.get(position));
                }
                return pageview.get(position);
            }

            @Override
            public void destroyItem(final ViewGroup container,final int position,final Object object) {
            }

            @Override
            public CharSequence getPageTitle(final int position) {
                return pageview.get(position).title();
            }
        };

        _pager.setAdapter(_pagerAdapter);

        // Start page: "defidx" if above 0, else the controller's "tabidx" parameter, else no move;
        // in the last branch the didAppear of page didpos runs while the pager stays on its first
        // item.
        if (_node.getInt("defidx") > 0) {
            _pager.setCurrentItem(_node.getInt("defidx"));
            checkLoad( _node.getInt("defidx") );
        } else if (_parent._ctrl != null && !_parent._ctrl.getParms("tabidx").isEmpty()){
            _pager.setCurrentItem(_parent._ctrl.getParmsInt("tabidx"));
            checkLoad( _parent._ctrl.getParmsInt("tabidx") );
        } else if (didpos >= 0) {
            checkLoad(didpos);
        }

        if (_baseView != null) {
            // The tab strip is bound after the adapter is set so it can read page titles, and it
            // is added to prl before the pager.
            _tabs.setViewPager(_pager);
            prl.addView(_baseView, layoutTabs);
        }

        //setting viewpager changelistener
        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                int pos = _pager.getCurrentItem();
                checkLoad(pos);
                // Sends the new index as "sys_tabidx" to the creator named by "bind"; a bound
                // CreatorAbsScrollView answers in updateField by moving its own pager to that
                // index.
                if (!_node.get("bind").isEmpty()) {
                    IViewCreator v = ViewHelper.getCreator(_vidx, _node.get("bind"));
                    if (v != null) {
                        TreeNode upd = new TreeNode();
                        upd.set("sys_tabidx", "" + position);
                        v.updateField(upd);

                    }
                }
            }

            public void onPageScrollStateChanged(int arg0) {
                switch (arg0) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // A drag that ends without a settling phase comes here with status 1, for
                        // example pushing left past the last page, which fires the edge actions.
                        if (_paperstatus == 2) {

                        } else if (_paperstatus == 1 ) {
                            if ((_pager.getCurrentItem() == _pagerAdapter.getCount() - 1) && _node.get("rightPush").equals("1")) {
                                CmdHelper.viewAction(_vidx,_widget, _node.node("rightAction"), null, _trans);
                            } else if (_pager.getCurrentItem() == 0 && _pagerAdapter.getCount() > 1) {
                                if ((_node.get("leftPush").equals("1"))) {
                                    CmdHelper.viewAction(_vidx,_widget, _node.node("leftAction"), null, _trans);
                                } else if ((_node.get("leftMenu").equals("1"))) {
                                    ConfigActivity._mainAct.openMenu();
                                }
                            }
                        }
                        // Reset so the next idle state does not repeat an edge action.
                        _paperstatus = 0;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        _paperstatus = 2;
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        _paperstatus = 1;
                        MainActivity._mainAct.closeMenu();
                        break;
                }
            }
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        prl.addView(_pager, layoutpager);

        return (int)ih;
    }

    /**
     * Runs a page's "didAppear" action at most once: the page is marked loaded before the action
     * runs, so selecting it again does nothing. Positions at or past the list size are ignored,
     * and an empty action still marks the page loaded.
     */
    synchronized protected void checkLoad(int pos) {
        TreeNode item;
        if ((pageitems.size() > pos) && pageitems.get(pos).has("didAppear") && !pageitems.get(pos).get("sys_page_load").equals("1")) {
            item = pageitems.get(pos);
            item.set("sys_page_load", "1");
            String s = item.get("didAppear");
            if (!s.isEmpty()) {
                // The action is given the page's saved view id, which may be the host's own id
                // when the page did not ask for a new one.
                CmdHelper.ctrlAction(_widget, s, item.getInt("sys_vid"), "");
            }
        }
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode data) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode data) {
        TreeNode vnode = _node.node("visibile");
        String field = _node.get("field");

        // Nothing to update before create has built the pager.
        if (_pager == null) {
            return true;
        }

        if (!ViewHelper.checkRole(_node)) {
            if (_pager.getVisibility() == View.VISIBLE)
                _pager.setVisibility(View.GONE);
            return true;
        }

        // 空字段可以直接返回
        if (!_node.has("field")) {
            if (_pager.getVisibility() == View.GONE) {
                _pager.setVisibility(View.VISIBLE);
            }
            return true;
        }


        // val stays null when there is neither a field nor a bind, and then visibility is left as
        // it is.
        String val = null;
        if (!field.isEmpty()) {
            val = data.get(field);
        }  else if (ViewHelper.hasBind(_node)) {
            val = ViewHelper.getBind(_node);
        }

        String sh = "";
        String sval = val;
        // Example: val "" with no "empty" entry looks up "default"; val "2" looks up "2" and falls
        // back to "default"; only "1" or "true" shows the pager, anything else hides it.
        if (val != null){
            if (val.isEmpty()) {
                sval = "empty";
                if (vnode.get("empty").isEmpty())
                    sval = "default";
            }
            sh = vnode.get(sval);
            if (sh.isEmpty())
                sh = vnode.get("default");

            if (!sh.isEmpty()  && (sh.equals("1") || sh.equalsIgnoreCase("true"))) {
                if (_pager.getVisibility() != View.VISIBLE) {
                    _pager.setVisibility(View.VISIBLE);
                }
            } else {
                _pager.setVisibility(View.GONE);
            }
        }

        TreeNode curdev  = UtilsField.curdev();
        // Without a current device the page jumps and "sys_tabidx" handling below are skipped.
        if (curdev == null ) {
            return true;
        }

        //  门锁定
        if (!_node.get("dorlock").isEmpty() && curdev.get("lloc.dorst").equals("1") && !stdor.equals("1")) {
            if (_pager.getCurrentItem() != _node.getInt("dorlock")) {
                _pager.setCurrentItem(_node.getInt("dorlock"));
            }
        }

        // 发动
        if (!_node.get("engon").isEmpty()) {
            if (curdev.get("lloc.eng").equals("1") && !steng.equals("1") ) {
                if (_pager.getCurrentItem() != _node.getInt("engon")) {
                    _pager.setCurrentItem(_node.getInt("engon"));
                }
            } else if (curdev.get("lloc.eng").equals("0") && steng.equals("1") ) {
                if (_pager.getCurrentItem() != _node.getInt("engoff")) {
                    _pager.setCurrentItem(_node.getInt("engoff"));
                }
            }
        }

        //  后备厢盖锁定
        if (!_node.get("trunkidx").isEmpty() && curdev.get("lloc.trunk").equals("1") && !sttrunk.equals("1") ) {
            if (_pager.getCurrentItem() != _node.getInt("trunkidx")) {
                _pager.setCurrentItem(_node.getInt("trunkidx"));
            }

        }
        //  左车门锁定
        if (!_node.get("dor_l").isEmpty() && (curdev.get("lloc.dor_lf").equals("1") || curdev.get("lloc.dor_lb").equals("1")) && !stdorl.equals("1") ) {
            if (_pager.getCurrentItem() != _node.getInt("dor_l")) {
                _pager.setCurrentItem(_node.getInt("dor_l"));
            }
        }

        //  右车门锁定
        if (!_node.get("dor_r").isEmpty() && (curdev.get("lloc.dor_rf").equals("1") || curdev.get("lloc.dor_rb").equals("1")) && !stdorr.equals("1") ) {
            if (_pager.getCurrentItem() != _node.getInt("dor_r")) {
                _pager.setCurrentItem(_node.getInt("dor_r"));
            }
        }

        // Stored after all checks, so this call compares against the previous values; saving them
        // earlier would stop every jump.
        sttrunk = curdev.get("lloc.trunk");
        steng = curdev.get("lloc.eng");
        stdor = curdev.get("lloc.dorst");
        // Either field equal to "1" counts as "1" for the left side, and the right side below is
        // handled the same way.
        stdorl = curdev.get("lloc.dor_lf").equals("1") || curdev.get("lloc.dor_lb").equals("1") ? "1" : "0";
        stdorr = curdev.get("lloc.dor_rf").equals("1") || curdev.get("lloc.dor_rb").equals("1") ? "1" : "0";

        //manul twitch
        if (!data.get("sys_tabidx").isEmpty()) {
            _pager.setCurrentItem( data.getInt("sys_tabidx"));
            onTrigger(data);
        }
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    /**
     * The argument is not read. For the current page, when its sys_vid is positive and its
     * "bind_data" is "sysrun", the shared "nil" node is cleared and pushed as an update to every
     * creator under that view id.
     */
    public void onTrigger(TreeNode nil) {
        int idx = _pager.getCurrentItem();

        TreeNode item = pageitems.get(idx);
        int vid = item.getInt("sys_vid");
        if (vid > 0 && item.get("bind_data").equals("sysrun")) {
            TreeNode _map = UtilsApp.gsSwap().node("nil");
            _map.clear();
            ViewHelper.updateField(vid, _map);
        }
    }


}
