/*
 * onDraw rebuilds one reused circle path from the current size before every draw, so a resized
 * view clips to its new circle.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside the largest circle centred in it (an avatar).
 */
public class CircleImageView extends ImageView {

	private final Path _clip = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		_clip.reset();
		// A 200 x 100 view gives radius 50 centred at 100,50.
		_clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		// Saved so restore drops the clip.
		canvas.save();
		canvas.clipPath(_clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
