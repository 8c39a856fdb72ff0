package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.mivenex.Utils.ImageLoader;

/**
 * An ImageButton that shows an image by its name (ImageLoader path) and tells which one it shows.
 * The picture fills the button, which has no frame of its own.
 */
public class LImageButton extends ImageButton {

	protected String _simg = "";

	public LImageButton(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
		setBackgroundColor(0);
		setPadding(0, 0, 0, 0);
	}

	public LImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
		setBackgroundColor(0);
		setPadding(0, 0, 0, 0);
	}

	/**
	 * Shows the image named path; an empty name clears the button.
	 */
	public void setImage(String path) {
		if (path == null)
			path = "";
		if (path.equals(_simg))
			return;
		_simg = path;
		if (path.isEmpty())
			setImageDrawable(null);
		else
			setImageDrawable(ImageLoader.getDrawable(getContext(), path));
	}

	public String getImage() {
		return _simg;
	}
}
