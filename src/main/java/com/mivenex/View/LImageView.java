package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;

/**
 * An ImageView that shows an image by its name (ImageLoader path) and remembers the name, so the
 * same image is not loaded twice. The picture fills the view.
 */
public class LImageView extends ImageView {

	public TreeNode _node;			// config of the widget that owns this view
	public String _simg = "";		// name of the image shown

	public LImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	public LImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
	}

	/**
	 * Shows the image named path; an empty name clears the view.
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
}
