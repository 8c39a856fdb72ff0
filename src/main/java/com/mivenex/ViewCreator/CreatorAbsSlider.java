/*
 * Shows a numeric slider whose value is the SeekBar progress plus a configured minimum. It can add
 * a value label and a background and foreground image, with the foreground width following the
 * progress. create reads the starting value from the bind, or from "default", and lays out the
 * views. While the user drags, the listener updates the label and _val; on release it either
 * stores the value in the bind and saves, or sends the widget's action with this object as
 * delegate. updateField refreshes the value on the UI thread from the bind or the formatted field,
 * and exceptinExecute restores _oval when an action fails.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.jbs.R;

// 滑动条
public class CreatorAbsSlider extends IViewCreator implements IAction.Delegate {
    MyRelativeLayout _layout;
    LImageView _bg = null;
    LImageView _fg;
    TextView _text;
    SeekBar _slider;
    String _bind;
    /**
     * Current value in user units, that is _min plus progress. _oval holds the last value read
     * from the bind or from a refresh, and is restored when an action fails.
     */
    int _val;
    int _oval;
    int _min;
    /**
     * Time of the last query for an empty bind; updateField uses it to send at most one query per
     * 10 seconds.
     */
    long _t;

    boolean _evented = false;

    /**
     * Every progress change re-stamps _tair, which updateField checks when "airlock" is set.
     */
    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Without a bind, the slider's own label shows the value. With a bind, the text goes
            // to the bound widget's text view and the own label is hidden. For example, min 16 and
            // progress 5 show "21".
            if(_bind.isEmpty()) {
                _text.setText("" + (_min + progress));
            }
            else{
                IViewCreator cr = ViewHelper.getCreator(_vidx, _bind);
                if(cr != null && cr.getTextView() != null){
                    cr.getTextView().setText("" + (_min + progress));
                }
                if(_text.getVisibility() == View.VISIBLE){
                    _text.setVisibility(View.GONE);
                }
            }
            _val = _min + progress;

            _tair = System.currentTimeMillis();
            updateImgs();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            _tair = System.currentTimeMillis();
            _evented = true;
            if(_bind.isEmpty()) {
                _text.setVisibility(View.VISIBLE);
            }else{
                if(_text.getVisibility() == View.VISIBLE){
                    _text.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            _evented = false;
            _tair = System.currentTimeMillis();
            // With background images, the label stays visible as part of the fill; without them,
            // it disappears once the finger lifts.
            if(_bind.isEmpty() && _bg == null)
                _text.setVisibility(View.GONE);
            // With sync "0", the value is written to the bind and saved only when a bind exists;
            // otherwise only _val keeps it.
            if(_node.get("sync").equals("0"))
            {
                if(ViewHelper.hasBind(_node)){
                    ViewHelper.setBind(_vidx, _node, ""+_val);
                    UtilsField.save();
                }
                return;
            }
            else {
                // Otherwise the widget's action is sent with this as delegate, so a failure calls
                // exceptinExecute and the slider snaps back.
                CmdHelper.viewAction(_vidx, _widget, _node, CreatorAbsSlider.this, _trans);
            }
        }
    };

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float factor) {
        super.create( vidx, parent, node, rect, factor);

        _layout = new MyRelativeLayout(parent.getContext());

        View vv = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.widget_slider, null);
        _slider = (SeekBar)vv;
        _text = new TextView(parent.getContext());

        _gv = _slider;
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;

        initSize();

        if(!(_bind = node.get("bind")).isEmpty()){
            _text.setVisibility(View.GONE);
        }

        // Raises the height to at least 40dp and moves the top up by half the growth to keep it
        // centered. At density 2, a 50 px slot becomes 80 px and moves up 15 px.
        if(ih < DensityUtil.dip2px(parent.getContext(), 40)){
            it = it - (DensityUtil.dip2px(parent.getContext(), 40) - ih) / 2;
            ih = DensityUtil.dip2px(parent.getContext(), 40);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int)il;
        // The outer box sits 10 px above the computed top.
        lp.topMargin = (int)(it - 10);
        lp.width = (int)iw;
        lp.height = (int)ih;
        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        slp.leftMargin = (int)il;
        slp.topMargin = 0;
        slp.width = (int)iw;
        slp.height = (int)ih;

        _min = _node.getInt("min");
        // The SeekBar always starts at 0, so its max is the width of the range. For example, min
        // 16 and max 30 give setMax(14), and progress 0..14 maps to 16..30.
        _slider.setMax(_node.getInt("max") - _min);
        _text.setGravity(Gravity.CENTER);
        // setTextSize takes sp here, so the label size is 21% of the pixel height; an 80 px height
        // gives 16.8.
        _text.setTextSize(ih * 0.7f * 0.3f);
        _text.setVisibility(View.GONE);
        styleLabel(_text);     //设置_slider显示的字体样式等

        // The slider is shown only when "visibile.default" is exactly "1".
        if(!node.get("visibile.default").equals("1")) {
            _slider.setVisibility(View.GONE);
        }

        if(ViewHelper.hasBind(node) ){
            TreeNode map = new TreeNode();
            String val = ViewHelper.getBind(node);

            //不加这个会出现NumberFormatException的错误：orignal value is empty
            if(val.isEmpty() && !_node.get("default").isEmpty()){
                val = _node.get("default");
            }

            try {
                _val = Integer.parseInt(val);
                _oval = _val;
                // A value below min leaves the progress where it was, while _val still holds that
                // value.
                if(_val>=_min)
                _slider.setProgress(_val - _min);
            }
            catch(NumberFormatException e){
                e.printStackTrace();
            }

            String flds = _node.get("field");
            String defv = _node.get("default");
            // While the bind is still empty and updates are on, _t is stamped, so updateField's
            // 10-second limit counts from now.
            if(ViewHelper.getBind(_node).isEmpty() && _node.get("update").equals("1") && _node.get("action_query").isEmpty()){
                this._t = System.currentTimeMillis();
                if(_node.get("sync").equals("1")) {
                    TreeNode nd = _node.node("action_query");
                    CmdHelper.viewAction(_vidx, _widget, nd, this, _trans);
                }
            }
        }

        _slider.setOnSeekBarChangeListener(listener);

        RelativeLayout.LayoutParams nlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        nlp.leftMargin = 0;
        nlp.topMargin =  0;
        nlp.width = (int)iw;
        nlp.height = (int)ih;

        parent.addView(_layout, lp);
        // With images, the thumb comes from "slider.thumb" and the track is replaced by a
        // transparent image, so only _bg and _fg show. Children added later draw on top, so the
        // order is background, fill, slider, label.
        if(!_node.get("slider.background").isEmpty()) {
            _bg = new LImageView(parent.getContext());
            _fg = new LImageView(parent.getContext());

            slp.leftMargin = (int)il;
            slp.topMargin = 0;
            slp.width = (int)iw;
            slp.height = (int)ih;

            Drawable dn;
                dn = ImageLoader.getDrawable(_parent.getContext(), _node.get("slider.thumb"));
                _slider.setThumb(dn);
            dn = ImageLoader.getDrawable(_parent.getContext(), "images/transparent.png");
            _slider.setProgressDrawable(dn);
            _slider.setForeground(dn);

            _bg.setImage(_node.get("slider.background"));
            _fg.setImage(_node.get("slider.foreground"));

            _layout.addView(_bg, nlp);
            _layout.addView(_fg, nlp);
            _layout.addView(_slider, nlp);

            _layout.addView(_text, slp);
        }
        else {
            _layout.addView(_slider, nlp);
            _layout.addView(_text, slp);
        }
        if(_bind.isEmpty()){
            _text.setVisibility(View.GONE);
        }

        return rect.height();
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
        map.set(_node.get("field"), "" + _val);

        return true;
    }

    public void updateImgs(){
        if(_bg != null){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            // The fill width is the progress fraction of the full width; iw 400 with progress 3 of
            // 10 gives 120 px.
            lp.width = (int)(iw * ((float)_slider.getProgress() / _slider.getMax()));
            lp.height = (int)ih;
            _fg.setLayoutParams(lp);
            // Below 20% of the width, the label moves to the fill's edge, is half the width wide
            // and is end-aligned. Its color is XORed with 0xffffff, which flips the RGB bits and
            // keeps alpha, so 0xFF000000 becomes 0xFFFFFFFF.
            if(lp.width < iw * 0.2){
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                float perc = (float)_slider.getProgress() / _slider.getMax();
                lp.leftMargin = (int)(iw * perc);
                lp.topMargin = 0;
                lp.width = (int)(iw * 0.5);
                lp.height = (int)ih;
                _text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                int cr = DensityUtil.getArgb(_node.get("style.label.color"));
                cr = cr ^ 0xffffff;
                _text.setTextColor(cr);
            }
            else{
                // Otherwise the label uses the same layout params object as the fill and the
                // configured color.
                _text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                _text.setTextColor(DensityUtil.getArgb(_node.get("style.label.color")));
            }
            _text.setLayoutParams(lp);
            if(_bind.isEmpty()) {
                _text.setVisibility(View.VISIBLE);
            }else{
                if(_text.getVisibility() == View.VISIBLE){
                    _text.setVisibility(View.GONE);
                }
            }
            // The label shows the value followed by the localized "field_subfix".
            _text.setText("" + (_min + _slider.getProgress()) + Lang.get(_node.get("field_subfix")));
        }
    }

    @Override
    public boolean updateField(final TreeNode map) {
        // With "airlock" set, refreshes are ignored for 6 seconds after the last touch or progress
        // change, so polled values do not move the thumb under the user.
        if(_node.get("airlock").equals("1")) {
            if (System.currentTimeMillis() - this._tair < 6000) {
                return true;
            }
        }
        if(!_bind.isEmpty()){
            _text.setVisibility(View.GONE);
        }
        if(_slider == null) {
            return true;
        }

        if(_node.get("field").isEmpty()) {
            return true;
        }

        // The view changes below are posted to the UI thread of the top activity.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if(!_bind.isEmpty() && _text.getVisibility() == View.VISIBLE){
                        _text.setVisibility(View.GONE);
                    }
                    if (ViewHelper.hasBind(_node)) {
                        String dpoint = ViewHelper.getBind(_node);
                        // Empty bind with updates on: this returns at once when "action_query" is
                        // set or when under 10 seconds have passed since _t. Otherwise it
                        // re-stamps _t first.
                        if(dpoint.isEmpty() && _node.get("update").equals("1")){
                            long t = System.currentTimeMillis();
                            if(!_node.get("action_query").isEmpty() || t - _t <= 10000) {
                                return;
                            }
                            _t = t;
                            // When sync is not "0", the query action is sent and the display is
                            // left until a later refresh.
                            if(!_node.get("sync").equals("0")) {
                                TreeNode nd = _node.node("action_query");
                                CmdHelper.viewAction(_vidx, _widget, nd, CreatorAbsSlider.this, _trans);
                                return;
                            }
                            if(_val - _min < 0) {
                                return;
                            }
                        }
                        else {
                            // A non-numeric bind throws NumberFormatException, which is caught
                            // below and leaves the slider unchanged.
                            _val = Integer.parseInt(ViewHelper.getBind(_node));
                            _oval = _val;
                        }
                    }
                    else {
                        // Without a bind, the value comes from the formatter applied to the
                        // refreshed map and is kept as both _val and _oval.
                        String s = FormatterHelper.get(_node, map);
                        int v = _min + _slider.getProgress();

                        try {
                            // "HI" and "LO" map to the ends of the range. Other text is parsed and
                            // truncated, so "21.7" gives 21. Unparsable text keeps the shown value.
                            if(s.equals("HI"))
                                v = _min + _slider.getMax();
                            else if(s.equals("LO"))
                                v = _min;
                            else
                                v = (int)Float.parseFloat(s);
                        }
                        catch(Exception e){}
                        _oval = v;
                        _val = v;
                    }

                    // The listener is detached during setProgress so this change does not run
                    // onProgressChanged, which would re-stamp _tair and restart the airlock
                    // window. updateImgs is then called directly.
                    _slider.setOnSeekBarChangeListener(null);
                    _slider.setProgress(_val - _min);
                    _slider.setOnSeekBarChangeListener(listener);
                    updateImgs();
                } catch (NumberFormatException e) {
                }
            }
        });

        return true;
    }

    @Override
    public void beginExecute(int vidx, TreeNode op) {

    }

    @Override
    public void endExecute(int vidx, TreeNode op) {

    }

    @Override
    public void exceptinExecute(int vidx, TreeNode op) {
        // Returns to the last value read from the bind or a refresh. The listener stays attached
        // here, so onProgressChanged updates the label and images.
        _val = _oval;
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _slider.setProgress(_val - _min);
            }
        });
    }

    @Override
    public void finishExecute(int vidx, TreeNode op) {

    }

    @Override
    public void changeLang(TreeNode node) {

    }
}
