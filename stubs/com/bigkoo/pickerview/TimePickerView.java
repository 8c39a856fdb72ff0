/*
 * Stand-in for com.bigkoo.pickerview.TimePickerView, which no reachable registry serves: a date
 * and time picker whose type flags (year, month, day, hours, minutes, seconds) say which parts
 * are shown; OK reports the picked Date, Cancel reports a cancel.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends BasePickerView {
    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);

        void onCancel();
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private boolean outSideCancelable = true;
        private boolean[] type = {true, true, true, true, true, true};

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            outSideCancelable = cancelable;
            return this;
        }

        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private final OnTimeSelectListener listener;
    private final DatePicker date;
    private final TimePicker time;

    private TimePickerView(Builder b) {
        super(b.context, "", b.outSideCancelable);
        listener = b.listener;
        date = new DatePicker(context);
        time = new TimePicker(context);
        time.setIs24HourView(true);
        if (b.type[0] || b.type[1] || b.type[2]) wheels.addView(date);
        if (b.type[3] || b.type[4]) wheels.addView(time);
    }

    /** The date and time now set on the wheels. */
    private Date getTime() {
        Calendar c = Calendar.getInstance();
        c.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getHour(), time.getMinute(), 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Override
    protected void onSubmit(View v) {
        if (listener != null) listener.onTimeSelect(getTime(), v);
    }

    @Override
    protected void onCancel() {
        if (listener != null) listener.onCancel();
    }
}
