/*
 * Shows a list row with a label and a horizontal progress bar, with a grey percentage text laid
 * over the bar, and moves a percent value between fields and the bar. create builds the row and,
 * when the node is bound, seeds it through updateField. updateField turns a formatted field value
 * into bar position and text. setField and saveField read the bar back as an integer string and
 * write it to the caller's fields, the bind and the initsave store.
 */
package com.mivenex.ViewCreator;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.ActionUpdateYZBle;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

public class CreatorListProcess extends IViewCreator {
    TextView   _label;
    TextView  _text;
    RelativeLayout  _layout;
    ProgressBar _proc;
    TreeNode ptree;

    @Override
    public int create(int vid,  MyRelativeLayout rl, TreeNode config, Rect frame, float height) {
        TreeNode subconfig = new TreeNode();
        _vidx   = vid;
        _trans  = rl.trans();
        _prect  = new Rect(frame);
        _node    = config;
        _parent = rl;
        initSizeFlat();
        _label  = new TextView(rl.getContext());
        _text = new TextView(rl.getContext());
        _layout = new RelativeLayout(rl.getContext());
        // The horizontal style makes setMax and setProgress draw a filled bar instead of the
        // platform's default indeterminate spinner.
        _proc = new ProgressBar(rl.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        styleLabel(_label);
        styleListBackground(_layout, frame);
        styleSeparator(_layout, frame);
        addListIcon(_layout, frame);
        addListArrow(_layout, frame);
        setListLabelLayoutParams(_layout, _label, frame, height);
        setListTextLayoutParams (_layout, _proc, frame, height);
        String text = Lang.get(_node, "label");
        _label.setText(Lang.get(_node, "label"));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = frame.left;
        lp.topMargin = frame.top;
        lp.width = frame.width();
        lp.height = frame.height();
        // The row takes the frame's offset and size inside the parent layout, and create returns
        // the frame height as the space used.
        rl.addView(_layout, lp);
        // the percentage text sits on top of the progress bar
        _layout.addView(_text, _proc.getLayoutParams());
        _text.setGravity(Gravity.CENTER);
        _text.setTextColor(Color.GRAY);
        _label.setSingleLine();
        // A range of 0 to 100 lets a parsed percent go straight onto the bar without scaling.
        _proc.setMax(100);

        if (_node.get("bindclx").equals("yzbleupd")) {
            // This row hands itself to ActionUpdateYZBle only when bindclx is exactly yzbleupd.
            ActionUpdateYZBle.setProc(this);
        }

        if (ViewHelper.hasBind(config) && ViewHelper.hasBind(config)) {
            // The bound value is stored under this node's field name, so FormatterHelper in
            // updateField reads it like any other incoming field.
            subconfig.set(_node.get("field"), ViewHelper.getBind(config));
            updateField(subconfig);
        }

        return frame.height();
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void changeLang(TreeNode config) {
        _label.setText(Lang.get(_node, "label"));
    }

    @Override
    public boolean updateField(TreeNode fields) {
        if (_proc != null) {
            String value = FormatterHelper.get(_node, fields);
            try {
                // For example, "42.7" gives a bar at 42 (cast truncates) and the text "42.7%", and
                // "42" shows "42.0%". Text that is not a number is ignored and leaves both
                // unchanged.
                float proc = Float.parseFloat(value);
                _proc.setProgress((int)proc);
                _text.setText(proc + "%");
            } catch (Exception e) {
            }
        }
        return true;
    }

    @Override
    public boolean setField(TreeNode fields) {
        // The stored value is the integer progress, so a shown 42.7% is saved as "42".
        String value = "" + _proc.getProgress();
        if (!_node.get("initsave").isEmpty()) {
            UtilsVar.setString("field." + _node.get("initsave"), value);
        }
        if (_proc != null && fields != null) {
            FormatterHelper.set(_node, fields, value);
            return true;
        }
        return false;
    }

    @Override
    public void saveField() {
        String value = "" + _proc.getProgress();
        // The bind gets the value only when the node has one, and the initsave key is written
        // independently of it.
        if (ViewHelper.hasBind(_node)) {
            ViewHelper.setBind(_vidx, _node, value);
        }
        if (!_node.get("initsave").isEmpty()) {
            UtilsVar.setString("field." + _node.get("initsave"), value);
        }
    }

    @Override
    public boolean verify() {
        return false;
    }
}
