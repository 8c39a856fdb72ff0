/*
 * Inflates a calendar layout holding a week pager, a calendar view and a nested scroll view. It
 * hosts the node's child widgets in a MyRelativeLayout placed inside that scroll view. create
 * measures the inflated layout at its target size before anything is attached, so the inner
 * layout's pixel height can leave room for the week pager. It then builds the children through
 * ViewHelper under the same view index. The action callbacks and field methods do nothing, and
 * create returns the full rectangle height so the calendar takes up its whole slot.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;

import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.jbs.R;

public class CreatorCalendarView extends IViewCreator implements IAction.Delegate {

        /**
         * Inner layout that receives the child widgets and supplies their pixel and logic sizes
         * for scaling.
         */
        MyRelativeLayout _lcontext;
        CalendarView _calendar;
        CalendarLayout _laycal;
        NestedScrollView _nested;

        @Override
        public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float rate) {

            TreeNode    prop = new TreeNode();
            _vidx = vidx;
            _trans = parent.trans();
            _prect = new Rect(prect);
            _node = node;
            _parent = parent;

            initSize();
            _layout = (MyRelativeLayout) LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.calendar_main, null);
            _laycal = (CalendarLayout)_layout.findViewById(R.id.calendarLayout);
            _calendar = ((CalendarView)_layout.findViewById(R.id.calendarView));
            _nested = (NestedScrollView)_layout.findViewById(R.id.nestedScrollView);
            _lcontext = new MyRelativeLayout(parent.getContext());

            // _gv refers to the calendar view itself rather than the inflated wrapper.
            _gv = _calendar;
            
            {

                _layout.setClickable(true);

                _lcontext._iw = (int)iw;

                // Exact measure specs give the week pager a measured height before the layout is
                // attached; with ih 800 and a pager of 120, the inner content gets 680 pixels.
                _layout.measure(View.MeasureSpec.makeMeasureSpec((int)iw, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec((int)ih, View.MeasureSpec.EXACTLY));
                _lcontext._ih = (int)ih - _laycal.mWeekPager.getMeasuredHeight();

                // Logic width and height fall back to w and h when the node gives zero or a
                // negative value; together with _iw and _ih they set the scale for child sizes.
                _lcontext._vw = _node.getInt("logic_width");
                _lcontext._vw = _lcontext._vw > 0 ? _lcontext._vw : w;
                _lcontext._vh = _node.getInt("logic_height");
                _lcontext._vh = _lcontext._vh > 0 ? _lcontext._vh : h;
                // Children share the parent's controller.
                _lcontext._ctrl = parent._ctrl;
                Rect  rect = new Rect(0, 0, (int)iw, (int)ih);
                // Child widgets come from this same node and are laid out in an iw by ih rectangle
                // at the inner layout's origin.
                ViewHelper.create(_widget, node, _lcontext, rect, _vidx);
            }

            RelativeLayout.LayoutParams prm;
            prm = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT
                    , RelativeLayout.LayoutParams.MATCH_PARENT);

            prm.leftMargin = (int) il;
            prm.topMargin = (int) it;
            prm.width = (int) iw;
            prm.height = (int) ih;

            // The calendar gets the node's own background style, and the scroll view gets the
            // style under the nested entry.
            styleBackground(_calendar);
            styleBackground(_nested, _node.node("nested"));

            parent.addView(_layout, prm);

            prm = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT
                    , RelativeLayout.LayoutParams.MATCH_PARENT);
            // The inner layout goes into the scroll view only after the calendar layout is
            // attached to the parent.
            _nested.addView(_lcontext, prm);
            return prect.height();
        }

        @Override
        public void beginExecute(int vidx, TreeNode act) {

        }

        @Override
        public void exceptinExecute(int vidx, TreeNode act) {

        }

        @Override
        public void finishExecute(int vidx, TreeNode act) {

        }

        @Override
        public void endExecute(int vidx, TreeNode act) {

        }

    @Override
        public boolean verify() {
            return false;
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
            return true;
        }

        @Override
        public void changeLang(TreeNode lang) {
        }
    }
