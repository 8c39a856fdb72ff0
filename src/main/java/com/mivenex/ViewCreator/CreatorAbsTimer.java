/*
 * Shows a device timer as text. create builds an auto-fitting label from the node config, with an
 * optional icon to its left, and viewDidAppear registers the object with MyApplication's timer
 * list so that onTimer gets called. Each onTimer reads the current device node from
 * UtilsField.curdev() and picks a branch by the configured mode. It computes a count of seconds,
 * writes keys such as rdt, rdt_sdt, lloc.idt and start_timeout back onto that device node, and
 * posts updateField(long) to the top activity's UI thread to render the count.
 * updateField(TreeNode) handles data pushes: it shows or hides the label through the visibile
 * rules, switches styles, and re-registers the timer when ticks have stopped.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

import java.util.Locale;

/**
 * Implements MyApplication.OnDelay so it can be passed to addTimer and delTimer; onTimer is the
 * callback that refreshes the text.
 */
public class CreatorAbsTimer extends IViewCreator implements MyApplication.OnDelay {
    AutoFitTextView _label;
    ImageView _img;
    /**
     * Selects the branch of onTimer: starttimer, runtimer, idletimer, devsttimer or activetime;
     * any other value leaves the text unchanged.
     */
    String _mode;
    /**
     * Key whose non-empty value turns on the visibile rules in updateField(TreeNode); it is taken
     * from visibile.field, or from the main field when that is empty.
     */
    String _hidden_field;
    /**
     * Countdown length in seconds, used only by the BLE branch of starttimer.
     */
    int _delay;
    public int save=0;
    public long stm=0;
    @Override
    public int create(int index, MyRelativeLayout layout, TreeNode node, Rect lrect, float zoom) {
        _gv = _label=new AutoFitTextView(layout.getContext());
        _vidx = index;
        _trans = layout.trans();
        _prect = new Rect(lrect);
        _node = node;
        _parent = layout;
        // The margins below are read from il, it, iw and ih after initSize() runs.
        initSize();
        String mode=node.get("mode");
        _mode=mode;
        int delay=node.getInt("delay");
        _delay=delay;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it+0;
        params.width = (int) iw;
        params.height = (int) ih;
        _hidden_field=node.get("visibile.field");
        if(_hidden_field.isEmpty()){_hidden_field=node.get("field");}
        //show bind value, if exists
        if (ViewHelper.hasBind(node)) {
            TreeNode tdat=new TreeNode();
            // Wraps the bind value under the field key, so updateField(TreeNode) applies the same
            // visibility and style rules as a live data push.
            tdat.set(_node.get("field"),ViewHelper.getBind(node));
            updateField(tdat);
        }
        styleAbsLabel(_label);
        // This runs after the bind update, so unless visibile.default is "1" the label starts
        // hidden, whatever visibility the bind set.
        if(!node.get("visibile.default").equals("1")){
            _label.setVisibility(View.GONE);

        }
        // Registers for timer ticks even when the label starts hidden.
        viewDidAppear();
        String icon=_node.get("icon");
        // Icon sizes scale with the row height. With a height of 100, the icon is 60x60 and placed
        // at left+10, and the label is moved to left+70 (0.6 + 0.1 of the height).
        if(!icon.isEmpty()){
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            double ppxs=0.1;
            double pwid=0.6;
            float phig=0.6f;
            params1.topMargin = (int)(params.topMargin+lrect.height()*0.0f);
            params1.width=(int)(lrect.height()*pwid);
            params1.height=(int)(lrect.height()*phig);
            params1.leftMargin = (int)(params.leftMargin+lrect.height()*ppxs);
            params.leftMargin=(int)(params.leftMargin+lrect.height()*(pwid+ppxs));
            _img = new ImageView(layout.getContext());
            _img.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(),icon));
            layout.addView(_img,params1);
        }
        layout.addView(_label, params);
        // Returns the label height only when the node has hasspace; otherwise it returns 0.
        if(_node.has("hasspace"))return params.height;
        else return 0;
    }
    @Override
    public void changeLang(TreeNode node) {
        // Shows the node's value stored under the key named by field; if that value or the
        // localized field is empty, it falls back to the localized label text.
        if(!Lang.get(_node, "field").isEmpty()){
            String val = _node.get(_node.get("field"));
            if (!val.isEmpty()) {
                _label.setText(val);
            } else {
                _label.setText(Lang.get(_node, "label"));
            }
        }else{
            _label.setText(Lang.get(_node, "label"));
        }
    }
    @Override
    public void onResize() {
        initSize();
        // The initial WRAP_CONTENT is overridden by the explicit width and height set below.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        // Repeats the 0.7-height shift from create, using the saved parent rect, so the label
        // stays clear of the icon after a resize.
        if(!_node.get("icon").isEmpty())params.leftMargin=(int)(params.leftMargin+_prect.height()*(0.6+0.1));
        _label.setLayoutParams(params);
    }
    @Override
    public String getLabel() {
        return null;    }
    @Override
    public boolean setField(TreeNode node) {
        return true;
    }
    @Override
    public boolean verify() {return false;}

    public void updateStyle(String style) {
        // Styles are stored as child nodes named "style" plus the value, e.g. the value "2"
        // selects style2. An unknown value changes nothing.
        if (_node.has("style" + style)) {
            TreeNode snode = _node.node("style" + style);
            // The text color falls back to black when the style has no label node or no
            // label.color.
            if (snode.has("label")) {
                String color = snode.get("label.color");
                if (!color.isEmpty()) {
                    _label.setTextColor(DensityUtil.getRgb(color));
                } else {
                    _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
                }
            } else {
                _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
            }
            String font = snode.get("label.font");
            if (!font.isEmpty()) {
                Typeface tf = FontUtil.getFont(_label.getContext(), font);
                if (tf != null) _label.setTypeface(tf);
            }
            // A background image takes priority; label.layer is used only when no image name is
            // given.
            String bg = snode.get("label.background");
            if (!bg.isEmpty()) {
                _label.setBackground(ImageLoader.getDrawable(_label.getContext(), bg));
            } else if (snode.has("label.layer")) {
                _label.setBackground(DensityUtil.getLayer(snode.node("label.layer")));
            }
        }
    }

    @Override
    public boolean updateField(TreeNode tnode) {
        // hidd and field are read before the null check, so a null tnode still returns true
        // without any side effects.
        TreeNode hidd=_node.node("visibile");
        String field=_node.get("field");
        if(tnode==null)return true;
        TreeNode curdev= UtilsField.curdev();
        // Seeds start_timeout with "0" on the shared device node when it has never been set, so
        // the string comparisons in onTimer start from a known value.
        if(curdev!=null &&curdev.get("start_timeout").isEmpty())curdev.set("start_timeout","0");
        long nn=System.currentTimeMillis();
        // _lst is set by onTimer. If no tick has happened for more than 1500 ms, viewDidAppear
        // calls addTimer again.
        if(nn-_lst>1500)viewDidAppear();
        if(!_hidden_field.isEmpty()) {
            // Builds a lookup key from the formatted value plus the raw values of field1 to
            // field3. For example, "A" plus field1 = "1" gives "A1".
            String pv = FormatterHelper.get(_node, tnode);

            String k1 = hidd.get("field1");
            String k2 = hidd.get("field2");
            String k3 = hidd.get("field3");
            if (!k1.isEmpty()) pv += tnode.get(k1);
            if (!k2.isEmpty()) pv += tnode.get(k2);
            if (!k3.isEmpty()) pv += tnode.get(k3);
            // An empty key maps to "empty" when the rules define an empty entry, otherwise to
            // "default".
            if (pv.isEmpty()) {
                if(hidd.get("empty").isEmpty())pv = "default";else pv = "empty";
            }
            // Example: with visibile {"1":"1","default":"0"}, the key "1" shows the label, while
            // the key "2" finds nothing, falls back to default "0" and hides it.
            String act=hidd.get(pv);
            if(act.isEmpty()){
                act=hidd.get("default");
            }
            Log.e("abstimer",pv);
            if(act.equals("1") || act.equals("true")){
                // Runs onTimer before showing the label so it appears with fresh text, then
                // registers it again for ticks.
                if(_label.getVisibility()==View.GONE){
                    onTimer();
                    _label.setVisibility(View.VISIBLE);
                    viewDidAppear();
                }
            }else {
                if(_label.getVisibility()==View.VISIBLE){
                    _label.setVisibility(View.GONE);

                }
            }
        }
        // Style updates need both a field and a stylefield whose value is present in the incoming
        // data.
        if (field.isEmpty()) return true;
        if (_label != null) {
            if ((!_node.get("stylefield").isEmpty()) && (!tnode.get(_node.get("stylefield")).isEmpty())) {
                updateStyle(tnode.get(_node.get("stylefield")));
            }
        }
        return true;    }

        @Override
        public void viewDidAppear() {
             MyApplication.getInstance().addTimer(this);
        }

        @Override
        public void viewDidDisappear() {
             MyApplication.getInstance().delTimer(this);
        }

        /**
         * Formats a count of seconds. Zero or negative values give "-". For example, 125 gives
         * "02:05", 3725 gives "01:02:05", and 90000 gives 1 day, 1 hour, 0 minutes. Boundary
         * values drop to the lower format: 3600 gives "60:00" and 86400 gives "24:00:00".
         */
        public void updateField(long iv){
            String sv="-";
            TreeNode dev = UtilsField.curdev();
            // Above 7884000 seconds, only days and hours are shown, using the hour2 unit.
            if(iv>7884000) {
                sv = String.format(Locale.getDefault(), "%d" + Lang.get("lang.common.unit.day") + "%d" +
                        Lang.get("lang.common.unit.hour2"),
                        (int) (iv / (3600 * 24)),
                        (int) (iv % (3600 * 24)) / 3600);
            }else
            if(iv>3600*24) {
                sv = String.format(Locale.getDefault(), "%d" + Lang.get("lang.common.unit.day") + "%d" +
                                Lang.get("lang.common.unit.hour") + "%d" +
                                Lang.get("lang.common.unit.minute"),
                        (int) (iv / (3600 * 24)),
                        (int) (iv % (3600 * 24)) / 3600,
                        (int) ((iv % (3600)) / 60));
            }
            else if(iv>3600) {
                sv = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        (int) (iv / 3600),
                        (int) ((iv % 3600) / 60),
                        (int) ((iv % 60)));
            }else if(iv>0){
                sv = String.format(Locale.getDefault(),"%02d:%02d",
                        (int) (iv/60),
                        (int) (iv%60));
            }

            // The text is composed as the localized prefix, then the formatter output (only if a
            // device exists and format is set), then quota, the time string, and the localized
            // suffix.
            String val = Lang.get(_node.get("field_prefix"));
            if(dev!=null && _node.has("format")){
                val+=FormatterHelper.get(_node,dev);
            }
            val += _node.get("quota")+sv+Lang.get(_node.get("field_subfix"));
            _label.setText(val);
    }

    @Override
    public void onTimer(){
        final TreeNode dev= UtilsField.curdev();

        // t is in seconds for all the arithmetic below, while _lst keeps milliseconds for the 1500
        // ms check in updateField.
        final long t = System.currentTimeMillis()/1000;
        _lst=System.currentTimeMillis();
        // Every mode runs only when the label exists, a current device exists, and lloc.gsmol is
        // non-empty; otherwise the tick does nothing.
        if(_label!=null && dev!=null && !dev.get("lloc.gsmol").isEmpty()) {
            if (_mode.equals("starttimer") && dev != null) {
                dev.set("abstimer", "" + t);
                final TreeNode lloc=dev.node("lloc");
                // A positive lloc.dsdt selects the device-supplied countdown; otherwise the local
                // or BLE path below is used.
                if (lloc.getInt("dsdt")>0) {
                    if(lloc.getInt("eng")==1 && lloc.getLong("dsdt")>0){
                        // Latches the countdown once: rdt takes the duration and rdt_sdt the start
                        // second. Later ticks reuse both values until they are reset.
                        if(dev.getInt("rdt")==0){dev.set("rdt",lloc.get("dsdt"));dev.set("rdt_sdt",""+t);}
                        // Remaining seconds = rdt − now + start. With dsdt 300 latched at t=1000
                        // and now t=1120, dey is 180 and the text reads "03:00".
                        final long dey=dev.getInt("rdt")-t+dev.getLong("rdt_sdt");
                        Log.e("lzhvst",dev.get("tid")+"timer timeout1"+dey);
                        if(dey>=0){
                            // sendUpdate is called only when start_timeout changes, not on every
                            // tick.
                            if(!dev.get("start_timeout").equals("1")) {
                                dev.set("start_timeout", "1");
                                ControllerHelper.sendUpdate(0, null);
                            }
                        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateField(dey);
                            }
                        });
                        }else {
                            // Once the countdown has expired, the latch is cleared so the next
                            // positive dsdt starts a new one; the flag is cleared with a single
                            // update and the text shows "-".
                            dev.set("rdt","0");dev.set("rdt_sdt","");
                            if(dev.get("start_timeout").equals("1")) {
                                dev.set("start_timeout", "0");
                                ControllerHelper.sendUpdate(0, null);
                            }
                            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateField(0);
                                }
                            });
                        }
                    }else{
                        // When the engine is not running, the latch is cleared and the text shows
                        // "-".
                        dev.set("rdt","0");dev.set("rdt_sdt","");
                        if(dev.get("start_timeout").equals("1")) {
                            dev.set("start_timeout", "0");
                            ControllerHelper.sendUpdate(0, null);
                        }
                        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateField(0);
                            }
                        });
                    }
                } else {
                    if (UtilsField.bleMode() ) {
                        if(lloc.getInt("eng")==1){
                            // A positive Command._sttime is consumed here: it is reset to 0 and
                            // the device's starttimer is stamped with the current second.
                            if(Command._sttime>0){
                                Command._sttime=0;
                                dev.set("starttimer","" + t);
                            }
                            // Elapsed seconds since starttimer. With _delay 60, a start at 1000
                            // and now 1015, the label shows 45 seconds left ("00:45"). Outside
                            // 0.._delay it shows "-".
                            final int dey= (int) (t-dev.getLong("starttimer"));
                            if(dey>=0 && dey<=_delay) {
                                // In this branch start_timeout is set directly and no sendUpdate
                                // is issued.
                                dev.set("start_timeout","1");
                                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int v = _delay - dey;
                                        updateField(v);
                                    }
                                });
                            }else{
                                dev.set("start_timeout","0");
                                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateField(0);
                                    }
                                });
                            }
                        }else{
                            dev.set("rdt","0");
                            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateField(0);
                                }
                            });
                        }
                    } else {
                        // Outside BLE mode, this path clears state but leaves the label text
                        // unchanged.
                        dev.set("rdt","0");
                        if(dev.get("start_timeout").equals("1")) {
                            dev.set("start_timeout", "0");
                            ControllerHelper.sendUpdate(0, null);
                        }
                    }
                }
        } else if (_mode.equals("runtimer") && dev != null) {
            // Elapsed running time comes from lloc.rdt when the device reports it. Otherwise a
            // status query is sent and a local rdt is stamped on the first tick, which displays 0
            // ("-").
            if (dev.node("lloc").getInt("eng") == 1) {
                final int dey;
                if(dev.getLong("lloc.rdt")>0) {
                    dey = (int) (t - dev.getLong("lloc.rdt"));
                }else {
                    SendAction.queryDevSt();
                    if(dev.getLong("rdt")==0) {
                        dev.set("rdt",""+t);dey=0;
                    }else{
                        dey = (int) (t - dev.getLong("rdt"));
                    }
                }
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateField(dey);
                    }
                });
            } else {
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateField(0);
                    }
                });
            }
        } else if (_mode.equals("idletimer") && dev != null) {
            // While the engine runs, this mode behaves exactly like runtimer.
            if(dev.getInt("lloc.eng")==1){
                final long dey;
                if(dev.getLong("lloc.rdt")>0) {
                    dey =  (int) (t - dev.getLong("lloc.rdt"));
                }else {
                    SendAction.queryDevSt();
                    if(dev.getLong("rdt")==0) {
                        dev.set("rdt",""+t);dey=0;
                    }else{
                        dey = (int) (t - dev.getLong("rdt"));
                    }
                }
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateField(dey);
                    }
                });
            }else {
                // Latches the start of idling at the first idle tick. That tick yields 0, so it
                // shows "-".
                if(dev.getLong("lloc.idt")==0){dev.set("lloc.idt",""+t);}
                final long dey = (int) (t - dev.getLong("lloc.idt"));
                // Idle time is shown only when eng is 0 and the time is strictly between 0 and
                // 31536000 seconds (365 days); otherwise the label shows "-".
                if(!(dev.getInt("lloc.eng") != 0 || dey <= 0 || dey >= 31536000)){
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateField(dey);
                    }
                }
                );
                }else{
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateField(0);
                        }
                    });
                }
            }
        }else if (_mode.equals("devsttimer") && dev != null) {
            // devsttimer stamps abstimer like starttimer. When gsmol is not "1", it shows the time
            // since lloc.sdt.
            dev.set("abstimer",""+t);
            final TreeNode lloc=dev.node("lloc");
            if(lloc.get("gsmol").isEmpty() || (!lloc.get("gsmol").equals("1"))){//NOT online
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    if(!lloc.get("sdt").isEmpty()){
                        // sdt is used only if it exceeds 1000*1000000, i.e. it looks like a
                        // seconds timestamp; smaller values show "-".
                        if(lloc.getLong("sdt")>1000*1000000){
                            updateField(t-lloc.getLong("sdt"));
                        }else{
                            updateField(0);
                        }
                    }else{
                        // With neither sdt nor tid present, the label is left unchanged.
                        if(!lloc.get("tid").isEmpty())
                        updateField(0);
                    }
                    }
                });
            }else{
                // When gsmol is "1", this repeats the runtimer and idletimer logic, depending on
                // eng.
                if(dev.getInt("lloc.eng")==1){
                    final long rdt;
                    if(dev.getLong("lloc.rdt")>0) {
                        rdt = (int) (t - dev.getLong("lloc.rdt"));
                    }else {
                        SendAction.queryDevSt();
                        if(dev.getLong("rdt")==0) {
                            dev.set("rdt",""+t);rdt=0;
                        }else{
                            rdt = (int) (t - dev.getLong("rdt"));
                        }
                    }
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateField(rdt);
                        }
                    });
                }else {
                    if(dev.getLong("lloc.idt")==0){dev.set("lloc.idt",""+t);}
                    final long dey = (int) (t - dev.getLong("lloc.idt"));
                    if(!(dev.getInt("lloc.eng") != 0 || dey <= 0 || dey >= 31536000)){
                        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                            @Override
                                               public void run() {
                                                   updateField(dey);
                                               }
                                           }
                        );
                    }else{
                        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateField(0);
                            }
                        });
                    }
                }
            }
        } else if (_mode.equals("activetime") && dev != null) {
            // Shows the seconds since active_date, read with getInt. No update is posted when that
            // value is 0 or less.
            final long actt = dev.getInt("active_date");
            final long nt=System.currentTimeMillis()/1000;
            if(actt>0) {
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateField(nt-actt);
                    }
                });
            }
        }
    }
    }
    /**
     * Wall-clock milliseconds of the last onTimer call; updateField(TreeNode) compares against it
     * to detect stalled ticks.
     */
    private long _lst;
}
