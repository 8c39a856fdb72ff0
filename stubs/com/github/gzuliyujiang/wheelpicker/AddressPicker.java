/*
 * Stand-in for the wheel picker library's AddressPicker (com.github.gzuliyujiang.wheelpicker),
 * which no reachable registry serves: a dialog with province, city and county wheels over the
 * address data in the app's assets (address.json: [{"name", "city": [{"name", "area": [names]}]}]);
 * OK reports the picked three.
 */
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import com.github.gzuliyujiang.wheelpicker.contract.OnAddressPickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.CityEntity;
import com.github.gzuliyujiang.wheelpicker.entity.CountyEntity;
import com.github.gzuliyujiang.wheelpicker.entity.ProvinceEntity;
import com.github.gzuliyujiang.wheelview.widget.WheelView;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class AddressPicker extends Dialog {
    private final TreeNode data = new TreeNode();
    private final WheelView[] wheels = new WheelView[3];
    private OnAddressPickedListener listener;
    private int mode = 0;

    public AddressPicker(Activity activity) {
        super(activity);
        try (InputStream in = activity.getAssets().open("address.json");
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            TreeJson.parse(data, s.hasNext() ? s.next() : "");
        } catch (Exception e) {
            // no address data: the wheels stay empty
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < 3; i++) {
            wheels[i] = new WheelView(activity);
            row.addView(wheels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        wheels[0].setOnValueChangedListener((p, o, n) -> fill(1, ""));
        wheels[1].setOnValueChangedListener((p, o, n) -> fill(2, ""));
        // Only an OK button is built, while the library's address picker also has a Cancel button
        // and a title bar.
        Button ok = new Button(activity);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            dismiss();
            if (listener != null)
                listener.onAddressPicked(new ProvinceEntity(picked(0)), new CityEntity(picked(1)), new CountyEntity(picked(2)));
        });
        root.addView(row);
        root.addView(ok);
        setContentView(root);
        setDefaultValue("", "", "");
    }

    /** 0: province, city and county; 1: province and city; 2: province only. */
    public void setAddressMode(int mode) {
        this.mode = mode;
        wheels[2].setVisibility(mode == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        wheels[1].setVisibility(mode == 2 ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    public void setDefaultValue(Object province, Object city, Object county) {
        fill(0, String.valueOf(province));
        fill(1, String.valueOf(city));
        fill(2, String.valueOf(county));
    }

    public void setOnAddressPickedListener(OnAddressPickedListener l) {
        listener = l;
    }

    public WheelView getFirstWheelView() {
        return wheels[0];
    }

    private TreeNode level(int depth) {
        TreeNode n = data;
        for (int i = 0; i < depth; i++) {
            List<String> keys = n.enumerator(-1);
            if (keys.isEmpty()) return new TreeNode();
            n = n.node(keys.get(Math.min(wheels[i].getValue(), keys.size() - 1))).node(i == 0 ? "city" : "area");
        }
        return n;
    }

    private void fill(int depth, String def) {
        if (depth > 2) return;
        TreeNode items = level(depth);
        List<String> names = new ArrayList<String>();
        for (String k : items.enumerator(-1)) names.add(depth == 2 ? items.get(k) : items.get(k + ".name"));
        wheels[depth].setData(names, def);
        fill(depth + 1, "");
    }

    private String picked(int depth) {
        if (depth > 0 && mode >= 3 - depth) return "";
        String[] shown = wheels[depth].getDisplayedValues();
        return shown == null ? "" : shown[wheels[depth].getValue()];
    }
}
