/*
 * Shows a device status icon as an ImageView in the parent layout, and can swap it for a
 * frame-by-frame animation for a limited time. create() builds the view hidden and reads the
 * settings. updateField() picks visibility and the resting icon from the device's field values.
 * onTrigger() starts or stops an animation whose frames a java.util.Timer cycles and draws on the
 * UI thread until a deadline. _run, _simg and visible are shared by these paths: while _run is
 * true, updateField only records the icon, and the timer draws it once the animation ends.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsLstStAmi extends IViewCreator {
    ImageView _image;
    String _simg, _hidden_field;
    /**
     * _delay is the frame period in milliseconds, raised in create() to at least 100.
     */
    int _pos, _delay; /*毫秒*/
    ArrayList<String> _imglst;
    TreeNode _imgs;
    boolean _run=false, visible;
    /**
     * _timeout is an absolute System.currentTimeMillis() time at which a running animation ends.
     */
    long _timeout;
    /**
     * _ppos is the current animation frame index; it is advanced on the timer thread and read on
     * the UI thread.
     */
    int _ppos = 0;
    int mode = 0;
    Timer timer;

    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            _pos ++;
            if (_pos >= _imglst.size())
                _pos = 0;
            if (_imglst.size() > 0) {
                _image.setBackground(ImageLoader.getDrawable(_parent.getContext(), _imglst.get(_pos)));
            }
        }
    };

    /**
     * Reruns initSize() and reapplies il, it, iw and ih as margins and size, the same way create()
     * lays out the view.
     */
    @Override
    public void onResize () {
        initSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        lp.leftMargin = (int)il;
        lp.topMargin = (int)it;
        lp.width = (int) iw;
        lp.height = (int) ih;
        _image.setLayoutParams(lp);
    }

    /**
     * Returns 0. The view starts GONE and becomes visible only through updateField() or the
     * animation timer.
     */
    @Override
    public int create(int index, final MyRelativeLayout layout, TreeNode node, Rect rect, float scale) {
        super.create(index, layout, node, rect, scale);
        _image = new ImageView(layout.getContext());
        _vidx = index;
        _trans = layout.trans();
        _prect = new Rect (rect);
        _node = node;
        _parent = layout;

        initSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        lp.leftMargin = (int) il;
        lp.topMargin = (int) it;
        lp.width = (int)iw;
        lp.height = (int)ih;

        // A delay of 40 from the node becomes 100 below, and the timer is scheduled with that
        // value.
        _delay = node.getInt("delay");
        _simg = node.get("image.default");
        _image.setBackground(ImageLoader.getDrawable(layout.getContext(), _simg));
        _image.setVisibility(View.GONE);
        // When visibile.field is empty, field is used instead.
        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");
        if (_delay < 100) _delay = 100;
        _imglst = new ArrayList<String>();

        _image.setVisibility(View.GONE);
        _run=false;
        layout.addView(_image, lp);
        return 0;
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
    public boolean setField(TreeNode node) {
        return true;
    }

    /**
     * Returns false only for a null device, otherwise true. filtered records whether the icon
     * should be refreshed below. When field is empty and style.dimage.mode is unset, neither
     * visibility nor icon changes.
     */
    @Override
    public boolean updateField(TreeNode device) {
        boolean filtered = false;
        String value = "";
        int i=0;
        TreeNode vview = _node.node("visibile");
        String field=_node.get("field");

        if (device == null)
            return false;
        // A non-empty style.dimage.mode forces the icon visible whatever the field values are.
        if (!_node.get("style.dimage.mode").isEmpty()) {/*设备图标*/
            if (_image.getVisibility() != View.VISIBLE)
                _image.setVisibility(View.VISIBLE);
            visible = true;
            filtered = true;
        } else if (field.isEmpty()) { //not support visibile
            filtered = false;
        } else {
            String key,status;
            // With sys_sync, the key joins the device values of field, field1, field2 and so on.
            // It stops at the first following field whose device value is empty, so values "1" and
            // "2" give "12".
            if (vview.get("field").equals("sys_sync")) { //组合图标: 拼接多个字段的值
                key = "";
                status = _node.get("field");
                do {
                    key += device.get(status);
                    status = _node.get("field"+ ++i);
                } while (device.get(status).isEmpty()==false);
            } else {
                status = _node.get("field");
                key = device.get(status);
            }
            value = key;

            // The bool comparison maps any positive integer to "1", and zero, negatives or
            // non-numbers to "0": "3" becomes "1" and "abc" becomes "0".
            if (vview.get("compare").equals("bool")) {
                int val = 0;
                try {val = Integer.parseInt(value);} catch (Exception e) {}
                value = (val > 0 ? "1" : "0");
            }

            // An empty value looks up the "empty" entry if visibile has one, otherwise "default".
            // A value without its own entry also falls back to "default".
            status = (value.isEmpty()) ? "empty" : value;
            if (value.isEmpty() && vview.get("empty").isEmpty())
                status = "default";
            value = vview.get(status);
            if (value.isEmpty())
                value = vview.get("default");
            if (value.equals("1") || value.equalsIgnoreCase("true")) {
                if (_image.getVisibility() != View.VISIBLE)
                    _image.setVisibility(View.VISIBLE);
                visible = true;
                filtered = true;
            } else {
                // While an animation runs the view is not hidden here; when the animation ends,
                // the timer hides it if visible is false.
                if (!_run && _image.getVisibility() != View.GONE)
                    _image.setVisibility(View.GONE);
                visible = false;
                filtered = false;
            }
        }

        //set icon
        if (filtered) {
            // The icon key always joins field, field1 and later values, whatever sys_sync setting
            // was used for visibility.
            TreeNode image = _node.node("image");
            String simg;
            String key;
            key = "";
            String status;
            status = _node.get("field");
            // i 从 0 重新计数
            i = 0;
            do {
                key += device.get(status);
                status = _node.get("field"+ ++i);
            } while (device.get(status).isEmpty()==false);
            value = key;

            simg = image.get(value.isEmpty() ? "default" : value);
            if (simg.isEmpty())
                simg = image.get("default");

            // During an animation only _simg is recorded, so the frames are not overwritten, and
            // the timer draws _simg at the end. Otherwise the drawable is reloaded only when the
            // icon name changed, and an empty name clears the background.
            if (_run==false) {
                if (simg.isEmpty() == false) {
                    if (simg.equals(_simg) == false) {
                        _simg = simg;
                        _image.setBackground(ImageLoader.getDrawable(_image.getContext(), _simg));
                    }
                } else {
                    _image.setBackgroundResource(0);
                }
            } else {
                _simg = simg;
            }
        }
        return true;
    }

    /**
     * Acts only when the node's animate section has an entry for this event. "begin" reloads the
     * frame list from image keys "0", "1" and onward up to the first missing key, sets the
     * deadline to now plus the content's timeout, resets the frame index and starts the timer. Any
     * other action stops the animation.
     */
    public void onTrigger(TreeNode content) {

        String key = content.get("event");
        String val = content.get("action");
        TreeNode animate = _node.node("animate");

        if (animate.has(key)) {
            if (val.equals("begin")) {
                _timeout = System.currentTimeMillis() + content.getInt("timeout");

                TreeNode images = animate.node(key+".image");
                _imglst.clear();
                for (int i=0; ;i++) {
                    String skey = String.format("%d", i);
                    if (!images.has(skey))
                        break;
                    String simg = images.get(skey);
                    _imglst.add(simg);
                }
                _ppos = 0;
                _run = true;
                startTimer();
            } else {
                _run = false;
                Log.e("imglst", "end");
                stopTimer();
            }
        }
    }

    /**
     * Restarts the timer when the view comes back while an animation is still marked running.
     */
    @Override
    public void viewDidAppear() {
        if (_run) {
            startTimer();
            Log.e("imglst", "viewDidAppear" );
        }
    }

    /**
     * Stops the timer while the view is hidden but keeps _run set, so viewDidAppear can restart
     * it.
     */
    @Override
    public void viewDidDisappear() {
        if (_run) {
            stopTimer();
            Log.e("imglst", "viewDidDisappear" );
        }
    }

    /**
     * Because it is synchronized and checks timer == null, only one timer is active at a time.
     * Frames tick every _delay ms after a first wait of _delay.
     */
    public synchronized void startTimer() {
        if (timer == null && _delay > 0) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    // The index wraps to 0 at the end of the list, so with 3 frames it runs 1, 2,
                    // 0, 1.
                    _ppos ++;
                    if (_ppos >= _imglst.size())
                        _ppos = 0;

                    Log.e("imglst", _imglst.size() + "");

                    if (_imglst.isEmpty())
                        return;

                    // View changes are posted to the UI thread, since the TimerTask runs on the
                    // Timer's own thread.
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.e("imglst", _run + "");
                            long c = System.currentTimeMillis();
                            if (c > _timeout)
                                _run = false;

                            if (_run) {
                                // The index is copied and bounds-checked because onTrigger may
                                // have refilled the frame list between posting and running.
                                int pos = _ppos;
                                if (pos < _imglst.size()) {
                                    _image.setBackground(ImageLoader.getDrawable(_parent.getContext(), _imglst.get(pos)));
                                    Log.e("imglst", _imglst.get(pos));
                                }
                            } else if (visible) {
                                _image.setBackground(ImageLoader.getDrawable(_parent.getContext(), _simg));
                                _image.setVisibility(View.VISIBLE);
                            } else {
                                _image.setVisibility(View.GONE);
                            }

                            // By the time the deadline passes, the resting icon or hidden state
                            // has been applied above, so the timer can stop.
                            if (c > _timeout) {
                                stopTimer();
                                Log.e("imglst", "_timeout" );
                            }
                        }
                    });
                }
            };
            timer.schedule(task, _delay, _delay);
        }
    }

    /**
     * _simg is cleared before updateField runs with the current device, so its name comparison
     * differs. If no animation is running, the resting icon is then redrawn.
     */
    public synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            _simg = "";
            TreeNode dev = UtilsField.curdev();
            if (dev != null)
                updateField (dev);

        }
        Log.e("imglst", "stop" );
    }
}
