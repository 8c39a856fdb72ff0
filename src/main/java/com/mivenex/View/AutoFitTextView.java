package com.mivenex.View;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that, with setSizeToFit(true), shrinks its text size until the text fits its
 * width (never below MIN_SIZE px, never above the size set by setTextSize).
 */
public class AutoFitTextView extends TextView {

	private static final float MIN_SIZE = 8;

	private boolean _fit = false;
	private float _maxSize;
	private final Paint _paint = new Paint();

	public AutoFitTextView(Context context) {
		super(context);
		_maxSize = getTextSize();
	}

	public AutoFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_maxSize = getTextSize();
	}

	public void setSizeToFit(boolean fit) {
		_fit = fit;
		if (fit)
			setSingleLine(true);
		refit(getWidth());
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		_maxSize = getTextSize();
		refit(getWidth());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		refit(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
			refit(w);
	}

	/**
	 * Largest size between MIN_SIZE and _maxSize at which the text is no wider than width minus
	 * padding.
	 */
	protected void refit(int width) {
		if (!_fit || width <= 0 || _maxSize <= 0)
			return;
		float avail = width - getPaddingLeft() - getPaddingRight();
		String text = getText().toString();
		float size = _maxSize;
		_paint.set(getPaint());
		_paint.setTextSize(size);
		while (size > MIN_SIZE && _paint.measureText(text) > avail) {
			size -= 1;
			_paint.setTextSize(size);
		}
		if (size != getTextSize())
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
