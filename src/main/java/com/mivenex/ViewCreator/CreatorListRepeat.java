/*
 * Builds a tappable list row whose text describes a repeat schedule: either weekdays kept as a
 * seven-bit mask in cycle, or calendar days picked in a dialog. Tapping the row opens a dialog
 * holding a multi-select CalendarView, and this class is also that view's listener. Confirming the
 * dialog copies the selection into _seletedDays and summarises it in the row text. parseRepeat
 * turns a mask into day labels or day numbers. setField writes either the mask or the chosen days'
 * Unix-second timestamps, depending on the node's mode.
 */
package com.mivenex.ViewCreator;

import android.app.Dialog;
import android.graphics.Rect;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.haibin.calendarview.multi.CustomMultiMonthView;
import com.haibin.calendarview.multi.CustomMultiWeekView;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.jbs.R;
import com.mivenex.popup.SelectRemindCyclePopup;

import java.util.List;
import java.util.Locale;

public class CreatorListRepeat extends IViewCreator implements
        CalendarView.OnCalendarMultiSelectListener,
        CalendarView.OnCalendarInterceptListener,
        CalendarView.OnYearChangeListener,
        CalendarView.OnMonthChangeListener,
        CalendarView.OnCalendarSelectListener {
    TextView  _label;
    public ImageView  _arrow;
    AutoFitTextView  _text;
    RelativeLayout  _layout;
    String          _hidden_field;
    String          _mode = "";	// W周几

    /**
     * 127 has all seven low bits set, which parseRepeat shows as every day. The popup handler also
     * stores -1 here for its "one" choice.
     */
    int cycle = 127;
    CalendarView mCalendarView;
    /**
     * Stays null until the dialog's OK button is pressed; while it is null, setField writes no day
     * list.
     */
    List<Calendar> _seletedDays = null;

    @Override
    public void viewDidAppear() {

    }

    @Override
    public int create(int vid,  MyRelativeLayout rl, TreeNode config, Rect frame, float height) {
        _vidx   = vid;
        _trans  = rl.trans();
        _node    = config;
        _parent = rl;
        _prect  = new Rect(frame);
        _label  = new TextView(rl.getContext());
        _layout = new RelativeLayout(rl.getContext());
        _text = new AutoFitTextView(rl.getContext());
        _text.setSizeToFit(true);
        initSizeFlat();
        // The visibility field name falls back to the node's plain field when visibile.field is
        // empty.
        _hidden_field = config.get("visibile.field");
        if (_hidden_field.isEmpty()) {
            _hidden_field = config.get("field");
        }
        float fp = height;
        // A height below 0.1 counts as unset, and 0.33 is used for the value text's layout.
        if (fp < 0.1) {
            fp = 0.33f;
        }

        styleLabel(_label);
        styleFieldLabel(_text);
        styleListBackground(_layout, frame);
        styleSeparator(_layout, frame);
        addListIcon(_layout, frame);
        addListArrow(_layout, frame);
        setListLabelLayoutParams(_layout, _label, frame, 1);
        setListTextLayoutParams (_layout, _text, frame, fp);
        float len = DensityUtil.px2dip(_parent.getContext(), ih);
        // Text size is 35% of ih converted to dp, so the value text scales with the row.
        _text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, len * 0.35f);
        _label.setSingleLine();
        _layout.setClickable(true);
        // The whole row, not only the arrow, opens the calendar dialog.
        _layout.setOnClickListener(new MyCalendarView());

        if (!Lang.get(_node, "html").isEmpty()) {
            _label.setText(Html.fromHtml(Lang.get(config, "html")));
        } else {
            _label.setText(Lang.get(config, "label"));
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = frame.left;
        lp.topMargin  = frame.top;
        lp.width = frame.width();
        lp.height = frame.height();
        rl.addView(_layout, lp);
        _mode = _node.get("mode");
        updateInfo();
        // A hidden row returns 0, so the caller reserves no vertical space, and the initial text
        // is never set.
        if (_node.get("hide").equals("1"))
        {
            _layout.setVisibility(View.GONE);  //隐藏
            return 0;

        }
        // Starts with the every-day label, because 127 has all seven bits set.
        _text.setText(parseRepeat(127,0));
        return frame.height();
    }

    /**
     * Reads repeat as a seven-bit weekday mask; mode 0 returns language labels and any other mode
     * returns 1-based day numbers, both comma-joined in ascending bit order. For example, 5
     * (binary 101) gives the w1 and w3 labels, or "1,3".
     */
    public static String  parseRepeat(int repeat,int mode)
    {
        int res = repeat;
        // Zero is treated like 127, so an empty mask reads as every day.
        if(repeat == 0)
        {
            repeat =0x7f;
            res = repeat;
        }
        // When all seven bits are set, mode 0 gives the single wall label instead of seven
        // separate ones.
        if((repeat&0x7f)==0x7f) {
            String value=Lang.get("lang.device.schedule.wall");
            if (mode==0)
            {
                return  value;
            }else {
                return "1,2,3,4,5,6,7";
            }
        } else {
            String value = "";
            String value2 ="";
            // Each test isolates one bit: res % 2^(k+1) >= 2^k is true exactly when bit k is set,
            // for example 6 % 4 = 2 marks bit 1.
            if (res %2 ==1){
                value =   Lang.get("lang.device.schedule.w1");
                value2 ="1";
            }
            if(res %4 >=2){
                if("".equals(value)){
                    value = Lang.get("lang.device.schedule.w2");
                    value2 ="2";
                }
                else{
                    value = value+","+Lang.get("lang.device.schedule.w2");
                    value2 = value2 +",2";
                }
            }
            if(res %8 >=4){
                if("".equals(value)){
                    value = Lang.get("lang.device.schedule.w3");
                    value2 ="3";
                }
                else{
                    value = value+","+Lang.get("lang.device.schedule.w3");
                    value2 = value2 +",3";
                }
            }
            if(res %16 >=8){
                if("".equals(value)){
                    value = Lang.get("lang.device.schedule.w4");
                    value2 ="4";
                }
                else{
                    value = value+","+Lang.get("lang.device.schedule.w4");
                    value2 = value2 +",4";
                }
            }
            if(res %32 >=16){
                if("".equals(value)){
                    value = Lang.get("lang.device.schedule.w5");
                    value2 ="5";
                }
                else{
                    value = value+","+Lang.get("lang.device.schedule.w5");
                    value2 = value2 +",5";
                }
            }
            if(res %64 >=32){
                if("".equals(value)){
                    value = Lang.get("lang.device.schedule.w6");
                    value2 ="6";
                }
                else{
                    value = value+","+Lang.get("lang.device.schedule.w6");
                    value2 = value2 +",6";
                }
            }
            // Division by 64 equals 1 for values 64 to 127, which is bit 6 within the seven-bit
            // range.
            if(res/64 ==1){
                if("".equals(value)){
                    value = Lang.get("lang.device.schedule.w7");
                    value2 ="7";
                }
                else{
                    value = value+","+Lang.get("lang.device.schedule.w7");
                    value2 = value2 +",7";
                }
            }
            if (mode==0) {
                return value;
            } else {
                return value2;
            }
        }
    }
    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        int day = calendar.getDay();
        // Dates become year*10000 + month*100 + day, so plain integer comparison orders them by
        // year, then month, then day. For example, year Y, month 3, day 9 becomes Y*10000 + 309.
        // Days before today are therefore blocked.
        int cur = mCalendarView.getCurYear() * 10000 + mCalendarView.getCurMonth() * 100 + mCalendarView.getCurDay();
        return calendar.getYear() * 10000 + calendar.getMonth() * 100 + day < cur;
    }

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {
        ToastUtil.makeText(calendar.toString() + (isClick ? "拦截不可点击" : "拦截设定为无效日期"), Toast.LENGTH_SHORT);
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        Log.e("onDateSelected", "  -- " + calendar.getYear() +
                "  --  " + calendar.getMonth() +
                "  -- " + calendar.getDay() +
                "  --  " + isClick + "  --   " + calendar.getScheme());
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {
    }

    @Override
    public void onCalendarMultiSelectOutOfRange(Calendar calendar) {
        Log.e("OutOfRange", "OutOfRange" + calendar);
    }

    @Override
    public void onMultiSelectOutOfSize(Calendar calendar, int maxSize) {
        ToastUtil.makeText("超过最大选择数量 ：" + maxSize, Toast.LENGTH_SHORT);
    }

    @Override
    public void onCalendarMultiSelect(Calendar calendar, int curSize, int maxSize) {
        Log.e("onDateSelected", "  -- " + calendar.getYear() +
                "  --  " + calendar.getMonth() +
                "  -- " + calendar.getDay() +
                "  --  s" + curSize + "  --   m" + maxSize + "-" + calendar.getScheme());

    }

    @Override
    public void onYearChange(int year) {
        Log.e("onYearChange", "  -- " + year);
        // Clearing here and on month change means a confirmed selection only holds days from the
        // month in view when OK is pressed.
        mCalendarView.clearMultiSelect();
    }

    @Override
    public void onMonthChange(int year, int month) {
        Log.e("onMonthChange", "  -- " + year+"  --  " + month );
        mCalendarView.clearMultiSelect();

    }

    @Override
    public boolean updateField(TreeNode fields) {
        // Returns true on every path and leaves the display unchanged.
        String field = _node.get("field");
        TreeNode visibile = _node.node("visibile");
        if (fields == null) {
            return true;
        }
        if (field.isEmpty()) {
            return true;
        }
        return true;
    }
    @Override
    public boolean setField(TreeNode fields) {
        String field = _node.get("field");
        if (fields == null) {
            return true;
        }
        if (field.isEmpty()) {
            return true;
        }
        // Mode W writes the mask as decimal text, for example "127", or "-1" after the popup's
        // "one" choice.
        if (_node.get("mode").equals("W")){
            fields.set(_node.get("field"), cycle+"");
        }else {
            String ids = "";
            // mon_zero is set to "1" in every non-W call, even when no days have been confirmed
            // yet.
            fields.set("mon_zero", "1");
            if (this._seletedDays != null) {

                for (int i = 0; i < _seletedDays.size(); ++i) {
                    Calendar ca = _seletedDays.get(i);
                    if (ids.isEmpty()) {
                        // Each day is written as whole Unix seconds, for example 86400000 ms
                        // becomes 86400, joined by commas.
                        ids = String.format(Locale.getDefault(), "%d", ca.getTimeInMillis() / 1000);
                    } else {
                        ids = ids + String.format(Locale.getDefault(), ",%d", ca.getTimeInMillis() / 1000);
                    }
                }
                fields.set(_node.get("field"), ids);
            }
        }
        return true;
    }
    private  void updateInfo() {

    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public void changeLang(TreeNode config) {
        if (!Lang.get(_node, "html").isEmpty()) {
            _label.setText(Html.fromHtml(Lang.get(_node, "html")));
        } else {
            _label.setText(Lang.get(_node, "label"));
        }
    }

    // opens a dialog with a multi-select calendar
    public class MyCalendarView implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            createLoadingDialog2(_node, _vidx);
        }

        public Dialog createLoadingDialog2(TreeNode config, int vid) {
            String msg = config.get("info");
            String key = config.get("widget");
            // The widget config is looked up under the node's widget key; after loadFileWidget, a
            // nested node with the same key is used when present.
            TreeNode widget = UtilsApp.gsAppCfg().node(key);
            UtilsApp.loadFileWidget(widget, key);
            if (!widget.has(key)) {
                widget = UtilsApp.gsAppCfg().node(key);
            } else {
                widget = widget.node(key);
            }
            View v = LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.dialog_empty, null);
            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);
            final RelativeLayout context_layout = (RelativeLayout) v.findViewById(R.id.context_layout);
            final Button btn_1 = new Button(_parent.getContext());
            btn_1.setText(Lang.get("lang.common.keys.ok"));
            final Button btn_2 = new Button(_parent.getContext());
            btn_2.setText(Lang.get("lang.common.keys.cancel"));

            if (vid == -1) {
                ViewHelper.initVid();
            }
            // The calendar is built once and reused on later openings, so its listeners and
            // multi-select mode are set only here.
            if( mCalendarView ==null) {
                mCalendarView = new CalendarView(_parent.getContext());
                mCalendarView.setSelectMultiMode();
                mCalendarView.setOnCalendarMultiSelectListener(CreatorListRepeat.this);
                mCalendarView.setOnYearChangeListener(CreatorListRepeat.this);
                mCalendarView.setOnCalendarSelectListener(CreatorListRepeat.this);
                mCalendarView.setOnCalendarInterceptListener(CreatorListRepeat.this);
                mCalendarView.setOnMonthChangeListener(CreatorListRepeat.this);
                mCalendarView.setWeekView(CustomMultiWeekView.class);
                mCalendarView.setMonthView(CustomMultiMonthView.class);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // With _width 1000, the calendar is 900 wide, 1000 + 30dp tall and sits 50 from the
            // top. Both buttons are 250 wide and 50dp tall, directly under the calendar, at left
            // 150 and 450.
            params.width = (int) (MainActivity._width * 0.9);
            params.height = MainActivity._width + DensityUtil.dip2px(_parent.getContext(), 30.0f);
            params.topMargin = (int) (MainActivity._width * 0.05);   //顶部距离
            params.leftMargin = 0;

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params1.width = (int) (MainActivity._width * 0.25);
            params1.height = DensityUtil.dip2px(_parent.getContext(), 50.0f);
            params1.topMargin = params.height;
            params1.leftMargin = (int) (MainActivity._width * 0.15);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params2.width = (int) (MainActivity._width * 0.25);
            params2.height = DensityUtil.dip2px(_parent.getContext(), 50.0f);
            params2.topMargin = params.height;
            params2.leftMargin = (int) (MainActivity._width * 0.45);

            // The reused calendar is detached from its previous container first, because Android
            // throws if a view that already has a parent is added again.
            if (mCalendarView.getParent() != null) {
                ((ViewGroup) mCalendarView.getParent()).removeView(mCalendarView);
            }
            context_layout.addView(mCalendarView, params);
            context_layout.addView(btn_1, params1);
            context_layout.addView(btn_2, params2);
            // 创建自定义样式dialog
            loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
            // The back key never closes the dialog; touching outside closes it only when the
            // node's cancelable is "1".
            loadingDialog.setCancelable(false);// 不可以用“返回键”取消
            loadingDialog.setCanceledOnTouchOutside(config.get("cancelable").equals("1"));
            loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));// 设置布局
            Window win = loadingDialog.getWindow();
            WindowManager.LayoutParams params00 = win.getAttributes();
            params00.width = (int) (MainActivity._width * 0.9);
            win.setGravity(Gravity.CENTER);
            win.setAttributes(params00);
            win.setWindowAnimations(R.style.PopWindowAnimStyle);
            layout.setBackgroundColor(DensityUtil.getRgb("fefefe"));

            btn_1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing the container before dismissing releases the calendar and both
                    // buttons, ready for the next opening.
                    context_layout.removeAllViews();
                    loadingDialog.dismiss();
                    // The summary uses the first day's month followed by every day number. For
                    // example, days 3, 5 and 9 of month 4 show "4" plus the month unit and
                    // ":3,5,9". An empty selection leaves the text blank.
                    _seletedDays = mCalendarView.getMultiSelectCalendars();
                    String text ="";
                    _text.setText(text);
                    for (int i=0;i < _seletedDays.size();i++)
                    {
                        Calendar calendar = _seletedDays.get(i);
                        if (text.isEmpty())
                        {
                            text =String.format(Locale.getDefault(),"%d%s:%d",calendar.getMonth(), Lang.get("lang.common.unit.month"),calendar.getDay());
                        }
                        else {
                            text =text +String.format(Locale.getDefault(),",%d",calendar.getDay());
                        }
                        _text.setText(text);
                    }
                }
            });
            btn_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context_layout.removeAllViews();
                    loadingDialog.dismiss();
                }

            });
            // Showing is posted to the top activity's UI thread, so the dialog appears even when
            // this method runs off that thread.
            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            });
            return loadingDialog;
        }
    }

    public class MyViewClicker implements View.OnClickListener {
        MyViewClicker() {
        }

        @Override
        public void onClick(View v) {
            selectRemindCycle();
        }

        public void selectRemindCycle() {
            final SelectRemindCyclePopup fp = new SelectRemindCyclePopup(CreatorListRepeat.this._parent.getContext());
            fp.showPopup(MainActivity._mainAct._main);
            fp.setOnSelectRemindCyclePopupListener(new SelectRemindCyclePopup.SelectRemindCyclePopupOnClickListener() {
                @Override
                public void obtainMessage(int type, String value) {
                    // Type 0 carries a mask string, -1 means every day and -2 means the "one"
                    // choice; any other type leaves the popup open.
                    switch (type) {
                        case 0:
                            // The value must be a decimal integer; Integer.valueOf throws
                            // NumberFormatException otherwise.
                            int remindCycleId = Integer.valueOf(value);
                            _text.setText(parseRepeat(remindCycleId,0));
                            if (cycle == 0) {
                                cycle = 127;
                            }
                            cycle = remindCycleId;
                            fp.dismiss();
                            break;
                        case -1:
                            _text.setText(Lang.get("lang.device.schedule.wall"));
                            cycle = 127;
                            fp.dismiss();
                            break;
                        case -2:
                            _text.setText(Lang.get("lang.device.schedule.one"));
                            // -1 has no weekday meaning in parseRepeat; it is only stored in cycle
                            // and written out by setField in W mode.
                            cycle = -1;
                            fp.dismiss();
                            break;
                    }
                }
            });
        }
    }
}
