/*
 * Stand-in for com.bigkoo.pickerview.OptionsPickerView, which no reachable registry serves:
 * up to three linked option wheels (the second and third lists are per choice of the one
 * before); OK reports the three selected indexes.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    /**
     * Only a title and wheel labels can be set in this stub's builder, while the library's builder
     * also sets button texts, colours, text sizes, cyclic wheels and more.
     */
    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private String title = "";
        private String[] labels = new String[3];

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setLabels(String label1, String label2, String label3) {
            labels = new String[]{label1, label2, label3};
            return this;
        }

        public Builder setTitleText(String text) {
            title = text;
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    private final OnOptionsSelectListener listener;
    private final NumberPicker[] pickers = new NumberPicker[3];
    private List<T> options1 = new ArrayList<T>();
    private List<? extends List<T>> options2;
    private List<? extends List<? extends List<T>>> options3;

    private OptionsPickerView(Builder b) {
        super(b.context, b.title, true);
        listener = b.listener;
        for (int i = 0; i < 3; i++) {
            pickers[i] = new NumberPicker(context);
            pickers[i].setWrapSelectorWheel(false);
            pickers[i].setOnValueChangedListener((p, o, n) -> refill());
            wheels.addView(pickers[i]);
            if (b.labels[i] != null && !b.labels[i].isEmpty()) {
                TextView label = new TextView(context);
                label.setText(b.labels[i]);
                wheels.addView(label);
            }
        }
    }

    public void setPicker(List<T> o1, List<? extends List<T>> o2, List<? extends List<? extends List<T>>> o3) {
        options1 = o1 == null ? new ArrayList<T>() : o1;
        options2 = o2;
        options3 = o3;
        fill(pickers[0], options1, 0);
        refill();
    }

    private void refill() {
        int i1 = pickers[0].getValue();
        List<T> l2 = options2 != null && i1 < options2.size() ? options2.get(i1) : null;
        fill(pickers[1], l2, pickers[1].getValue());
        int i2 = pickers[1].getValue();
        List<T> l3 = null;
        if (options3 != null && i1 < options3.size() && options3.get(i1) != null && i2 < options3.get(i1).size())
            l3 = options3.get(i1).get(i2);
        fill(pickers[2], l3, pickers[2].getValue());
    }

    private static <T> void fill(NumberPicker p, List<T> items, int keep) {
        if (items == null || items.isEmpty()) {
            p.setVisibility(View.GONE);
            p.setDisplayedValues(null);
            p.setMinValue(0);
            p.setMaxValue(0);
            return;
        }
        String[] shown = new String[items.size()];
        for (int i = 0; i < shown.length; i++) shown[i] = String.valueOf(items.get(i));
        p.setVisibility(View.VISIBLE);
        p.setDisplayedValues(null);
        p.setMinValue(0);
        p.setMaxValue(shown.length - 1);
        p.setDisplayedValues(shown);
        p.setValue(Math.min(keep, shown.length - 1));
    }

    public void setSelectOptions(int option1) {
        setSelectOptions(option1, 0, 0);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        int[] opts = {option1, option2, option3};
        for (int i = 0; i < 3; i++) {
            if (opts[i] >= pickers[i].getMinValue() && opts[i] <= pickers[i].getMaxValue()) pickers[i].setValue(opts[i]);
            if (i < 2) refill();
        }
    }

    @Override
    protected void onSubmit(View v) {
        if (listener != null)
            listener.onOptionsSelect(pickers[0].getValue(), pickers[1].getValue(), pickers[2].getValue(), v);
    }
}
