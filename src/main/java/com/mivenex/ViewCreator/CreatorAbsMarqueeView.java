/*
 * Builds a rotating container from a config tree node: each entry under "items" becomes a child
 * view, and the visible children are shown one after another, each sliding in from bottom to top.
 * create must run first, because it builds the layout and the children and applies visibility,
 * style and click handling. updateField checks the node's "visibile" map against a field or bound
 * value, and rebuilds _slist from the children whose views are visible. A Handler-driven runnable
 * reads _slist, npos, _trun and lay_in to swap the shown child. viewDidAppear starts this polling
 * and viewDidDisappear stops it.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.gongwen.marqueen.MarqueeFactory;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CreatorAbsMarqueeView extends IViewCreator implements Observer {
	Rect _rect;
	int _idx;
    MyRelativeLayout _layout;

    int ncel;
    int nrow;
    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width  = (int)iw;
        params.height = (int)ih;
        _layout._iw = (int)iw;
        _layout._ih = (int)ih;
        _layout.setLayoutParams(params);
        updateField(UtilsApp.gsTxnCache());
    }

	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect prc, float trans) {
		_rect = new Rect();
        super.create(idx, parent, node, prc, trans);

        _idx = idx;
        // The new layout takes its trans and title height from the parent so that its children
        // scale the same way.
        _layout = new MyRelativeLayout(parent.getContext());
        _layout._trans = parent.trans();
        _layout._title_height = parent._title_height;

        _prect = new Rect(prc);
        _node = node;
        _parent = parent;

        initSize();
        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width  = (int)iw;
        params.height = (int)ih;

        _layout._ctrl = _parent._ctrl;

        _layout._iw = (int)iw;
        _layout._ih = (int)ih;
        // A positive logic_width or logic_height is used as the logical size. Otherwise the size
        // falls back to w or h, so logic_width 0 gives _vw = w.
        _layout._vw = (_node.getInt("logic_width")>0)?_node.getInt("logic_width"):w;
        _layout._vh = (_node.getInt("logic_height")>0)?_node.getInt("logic_height"):h;

        _rect.left = 0;
        _rect.top = 0;
        _rect.right = (int)iw;
        _rect.bottom = (int)ih;

        // These zero-margin params, sized iw x ih, are the ones used when the layout is added to
        // the parent at the end of create.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 0;
        params.leftMargin = 0;
        params.width  = (int)iw;
        params.height = (int)ih;

        // Children must exist before updateField runs below, because updateField builds _slist
        // from _childitem.
        createChild(node);
        startFlipper();
        if (_node.get("visibile.default").equals("0")) {
            _layout.setVisibility(View.GONE);
        }
        // A background colour takes precedence over style.layer, and the layer is used only when
        // no colour is set.
        if (!_node.get("style.background.color").isEmpty()) {
            _layout.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.color")));
        } else if (_node.has("style.layer")) {
            _layout.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
        }
        if (_node.has("style.alpha")) {
            _layout.setAlpha(_node.getFloat("style.alpha"));
        }
        // Clicks run the node's action only if it has one. With saveswap "1", updswap is first
        // copied into the global swap's cmd node.
        if (_node.get("clickable").equals("1")) {
            _layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_node.has("action")) {
                        if (_node.get("saveswap").equals("1")) {
                            UtilsApp.gsSwap().node("cmd").copy(updswap);
                        }
                        CmdHelper.viewAction(_idx, _widget, _node, null, _trans);
                    }
                }
            });
        }
        // Visibility and the rotation list are set up from the global swap before the layout is
        // attached to the parent.
        updateField(UtilsApp.gsSwap());
        parent.addView(_layout, params);
		return 0;
	}

	@Override
	public boolean setField(TreeNode swp) {
        // Only check mode writes anything, and only when a field is named and _lastidx points at a
        // child. The child's value goes into that field, and its text goes into field_text if one
        // is named.
        if (_node.get("mode").equals("check") && !_node.get("field").isEmpty() && _lastidx>=0) {
            ChildItem ci = _childitem.get(_lastidx);
            swp.set(_node.get("field"), ci._val);
            if (!_node.get("field_text").isEmpty()) {
                swp.set(_node.get("field_text"), ci._txt);
            }
        }
        return true;
	}

    TreeNode    updswap = new TreeNode();
    int npos=0;
    boolean adjusted = false;
	@Override
	public boolean updateField(TreeNode swp) {
        TreeNode vis = _node.node("visibile");
        String txt = null;
        String fd = _node.get("field");

        if (!fd.isEmpty()) {
            txt = swp.get(fd);
        } else {
            if (ViewHelper.hasBind(_node)) {
                txt = ViewHelper.getBind(_node);
            }
        }

        if (txt != null) {
            if (txt.isEmpty()) {
                txt = "empty";
                if (vis.get("empty").isEmpty()) {
                    txt = "default";
                }
            }
            String hide = vis.get(txt);
            if (hide.isEmpty()) {
                hide = vis.get("default");
            }
            if (!( hide.equals("1") || hide.equalsIgnoreCase("true")) ) {
                _layout.setVisibility(View.GONE);
                return true;
            }
            // onShowLayout runs only when the layout goes from hidden to visible, not on every
            // update.
            if (_layout.getVisibility()!=View.VISIBLE) {
                onShowLayout(_layout, true);
                _layout.setVisibility(View.VISIBLE);
            }
        }

        if (_layout == null) {
            return true;
        }
        // List.equals compares elements in order, so _slist is rebuilt only when the visible
        // children or their order change. npos is not reset; the runnable increments it and then
        // wraps, so npos 3 with two items becomes 4 and then 0.
        int ln = _childitem.size();
        List<IViewCreator> olist = new ArrayList<IViewCreator>();
        for (int i=0; i<ln; i++) {
            ChildItem ci = _childitem.get(i);
            View v = ci._creator.getView();
            if (v!=null && v.getVisibility()==View.VISIBLE) {
                olist.add(ci._creator);
            }
        }
        // Rebuild the list of rotating items only when the visible set changed
        if (!_slist.equals(olist)) {
            _slist.clear();
            _running = false;
            for (int i=0; i<_childitem.size(); i++) {
                ChildItem ci = _childitem.get(i);
                View v = _childitem.get(i)._creator.getView();
                if (v!=null && v.getVisibility()==View.VISIBLE) {
                    _slist.add(ci._creator);
                }
            }
        }
        startFlipper();
        return true;
	}

    @Override
    public boolean verify() {
        return false;
    }

    @Override
	public String getLabel() {
		return "";
	}

	@Override
	public View getView() {
		return _layout;
	}

	@Override
	public void update(Observable obs, Object data) {
	}

    @Override
    public void changeLang(TreeNode node) {
    }

    public void updateStyle(String type) {
    }

    @Override
    public void viewDidAppear() {
        // The first poll is posted after 10 ms, and from then on the runnable reschedules itself
        // every 500 ms.
        startFlipper();
        handler.postDelayed(runnable, 10);
    }

    @Override
    public void viewDidDisappear() {
        _running = false;
        // Removing pending callbacks ends the self-rescheduling loop.
        handler.removeCallbacks(runnable);
    }

    int _lastidx = -1;
    /**
     * Each child is inserted into the shared view list one slot before its last entry, or at 0 if
     * the list is empty. With 5 entries, for example, the children go in order from index 4
     * onward. A type that newViewCreator cannot build is skipped.
     */
    protected void createChild(TreeNode node) {
        Rect rect = new Rect();
        TreeNode items = node.node("items");
        // The node's rate is passed to each child's create as its trans value.
        float ortx = node.getFloat("rate");
        List<IViewCreator> vlist = ViewHelper.getViewList(_idx);
        int idx = vlist.size();
        idx = (idx>0)?(idx-1):idx;

        Iterator<String> iter = items.enumerator(-14).iterator();
        while(iter.hasNext()) {
            TreeNode item = items.node(iter.next());
            IViewCreator wgt = ViewHelper.newViewCreator(item.get("type"), _widget);
            if (wgt == null) {
                continue;
            }
            wgt.setId(item.get("id"));
            rect.set(0, 0, (int) iw, (int) ih);

            vlist.add(idx, wgt);
            _childitem.add(new ChildItem(wgt, item.get("value"), item.get("text")));
            wgt.setTrans(_layout.trans());
            wgt.create(_idx, _layout, item, rect, ortx);
            idx++;
        }
        // The children were attached by their own create calls and are detached here, so only the
        // runnable adds them back one at a time.
        _layout.removeAllViews();
    }

    /**
     * _childitem holds every created child in item order. _slist holds the visible subset in the
     * order of rotation.
     */
    List<ChildItem> _childitem = new ArrayList<>();
    List<IViewCreator> _slist = new ArrayList<>();

    public boolean _running = false;
    Animation _amin;
    int seq = 0;
    Handler handler = new Handler();
    MyRelativeLayout lay_in=null;
    MyRelativeLayout lay_out=null;
    /**
     * Time of the last switch, checked against the 2800 ms gate.
     */
    long    _trun = 0;
    // Polls every 500 ms and advances to the next visible item once 2.8 s have passed
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduling comes first so that polling continues even when this tick returns
            // early.
            handler.postDelayed(this, 500);

            MyRelativeLayout lview=null;
            long now = System.currentTimeMillis();
            int spos = npos;

            // With 500 ms ticks, a switch happens on the first tick at least 2.8 s after the last
            // one, so roughly every 3 s.
            if (now-_trun<2800) {
                return;
            }
            if (!_running || _slist.isEmpty()) {
                return;
            }


            try {
                if (_slist.size()==1) {
                    // With a single item, that view is shown without animation, and npos and _trun
                    // stay unchanged. Child views must be MyRelativeLayout, since this cast is not
                    // guarded.
                    lview = (MyRelativeLayout) _slist.get(0).getView();
                    if (lay_in!=null) {
                        lay_in.clearAnimation();
                        _layout.removeView(lay_in);
                    }
                    lay_in = lview;
                    _layout.addView(lview);
                    return;
                }
                if (lay_in!=null) {
                    lay_in.clearAnimation();
                    _layout.removeView(lay_in);
                    lay_in = null;
                }

                // Every child view is removed before the next one is shown, including an outgoing
                // one whose animation may still be running.
                for (int i = 0; i < _childitem.size(); i++) {
                    View v = _childitem.get(i)._creator.getView();
                    if (v != null) {
                        _layout.removeView(v);
                    }
                }
                _trun = now;
                npos++;
                if (npos >= _slist.size()) {
                    npos = 0;
                }

                // The animation is loaded once and set to 2700 ms, which is just under the 2800 ms
                // gate, so it finishes before the next switch.
                if (_amin == null) {
                    _amin = AnimationUtils.loadAnimation(_parent.getContext(), R.anim.in_bottom_to_top);
                    _amin.setDuration(2700);
                }

                try {
                    lay_in = (MyRelativeLayout) _slist.get(npos).getView();
                    showItem(lay_in);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                Log.e("marquee", System.currentTimeMillis() + "  " + seq++ + ":" + spos + "::" + npos);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    };

    public void startFlipper() {
        _running = true;
    }

    /**
     * The item stays attached only while it animates. The end callback clears the animation and
     * removes the item from _layout.
     */
    public void showItem(MyRelativeLayout lay) {
        _layout.addView(lay);
        lay.startAnimation(_amin);
        lay.setAnimationEnd(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lay.clearAnimation();
                _layout.removeView(lay);
            }
        });
    }

    /**
     * _val and _txt come from the item's value and text and are what setField writes into the
     * swap.
     */
    static class ChildItem {
        public IViewCreator  _creator;
        public String _val;
        public String _txt;
        public int    _hide;

        public ChildItem(IViewCreator c, String v, String t) {
            _creator = c;
            _val = v;
            _txt = t;
            _hide = View.GONE;
        }
    }

    /**
     * Adapts creators to MarqueeFactory by handing back each creator's view, which must be a
     * RelativeLayout for the cast to succeed.
     */
    public static class ComplexViewMF extends MarqueeFactory<RelativeLayout, IViewCreator> {
        public ComplexViewMF(Context mContext) {
            super(mContext);
        }

        @Override
        protected RelativeLayout generateMarqueeItemView(IViewCreator data) {
            return (RelativeLayout) data.getView();
        }
    }
}
