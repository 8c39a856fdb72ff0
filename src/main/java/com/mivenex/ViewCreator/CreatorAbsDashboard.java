/*
 * Draws a configurable gauge. create reads the arc and range from the node and adds a Gauge view.
 * updateField parses the field into _val and _label and invalidates, and onDraw repaints from
 * those shared fields. A subclass may set _start and _sweep before calling create, and create
 * overrides them only when the node has "start" or "sweep".
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Gauge: an arc from "start" degrees over "sweep" degrees (default 135 and 270) is filled in the
 * part the field value takes between "min" and "max" (default 0..100), with the value and
 * "field_subfix" written in the middle. Colours: style.back.color, style.front.color,
 * style.label.color.
 */
public class CreatorAbsDashboard extends IViewCreator {

	float _start = 135;
	float _sweep = 270;
	float _min, _max, _val;
	String _label = "";
	Gauge _gauge;

	class Gauge extends View {
		final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final RectF _oval = new RectF();

		Gauge(Context ctx) {
			super(ctx);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The stroke is 8% of the shorter side, and the oval is inset by it so the thick arc
			// is not clipped. A 200x100 view gives stroke 8 and an oval from 8,8 to 192,92.
			float stroke = Math.min(getWidth(), getHeight()) * 0.08f;
			_oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
			_paint.setStyle(Paint.Style.STROKE);
			_paint.setStrokeWidth(stroke);
			_paint.setColor(color("style.back.color", 0xFFDDDDDD));
			canvas.drawArc(_oval, _start, _sweep, false, _paint);
			// This is the fraction of the range, clamped to 0..1, and 0 when max is not above min,
			// so there is no division by zero. With min 0 and max 100, value 25 fills a quarter,
			// 67.5 of 270 degrees.
			float part = _max > _min ? Math.max(0, Math.min(1, (_val - _min) / (_max - _min))) : 0;
			_paint.setColor(color("style.front.color", 0xFF2196F3));
			canvas.drawArc(_oval, _start, _sweep * part, false, _paint);
			_paint.setStyle(Paint.Style.FILL);
			_paint.setColor(color("style.label.color", 0xFF000000));
			_paint.setTextSize(getHeight() * 0.2f);
			_paint.setTextAlign(Paint.Align.CENTER);
			// Lowering the baseline by a third of the text size centres the text roughly
			// vertically.
			canvas.drawText(_label, getWidth() / 2f, getHeight() / 2f + _paint.getTextSize() / 3, _paint);
		}
	}

	int color(String key, int def) {
		return _node.get(key).isEmpty() ? def : DensityUtil.getArgb(_node.get(key));
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSize();
		if (_node.has("start")) {
			_start = _node.getFloat("start");
		}
		if (_node.has("sweep")) {
			_sweep = _node.getFloat("sweep");
		}
		_min = _node.getFloat("min");
		_max = _node.has("max") ? _node.getFloat("max") : 100;
		_gv = _gauge = new Gauge(parent.getContext());
		setActions(_gauge);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		parent.addView(_gauge, lp);
		return 0;
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data == null || _node.get("field").isEmpty() || !data.has(_node.get("field"))) {
			return true;
		}
		String s = FormatterHelper.get(_node, data);
		try {
			_val = Float.parseFloat(s);
		} catch (NumberFormatException e) {
			// A value that is not a number draws an empty arc, but the raw text still becomes the
			// label.
			_val = _min;
		}
		_label = s + Lang.get(_node.get("field_subfix"));
		_gauge.invalidate();
		return true;
	}
}
