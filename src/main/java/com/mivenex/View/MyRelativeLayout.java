package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigController;

/**
 * The parent every widget creator draws into. A config gives its widgets in logical units on a
 * logical canvas _vw x _vh; the layout is _iw x _ih pixels. _sx = _iw / _vw and _sy = _ih / _vh turn
 * logical units into pixels (IViewCreator refreshes them before it places a child).
 */
public class MyRelativeLayout extends RelativeLayout {

	public int _iw = 0;					// 像素宽
	public int _ih = 0;					// 像素高
	public float _vw = 1;				// 逻辑宽
	public float _vh = 1;				// 逻辑高
	public float _sx = 1;				// 横向比例 _iw/_vw
	public float _sy = 1;				// 纵向比例 _ih/_vh
	public int _title_height = 0;		// 标题栏高度
	public String _trans = "";			// 数据交换path
	public String _lname = "";			// 名称, "rootv" marks a controller's main view
	public ConfigController _ctrl;		// 所属控制器
	public int tag = -1;				// list row index

	protected String _title = "";
	protected MyRelativeLayout _container;
	protected View.OnClickListener _anilistener;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String trans() {
		return _trans;
	}

	public void setTitle(String title) {
		_title = title == null ? "" : title;
	}

	public CharSequence title() {
		return _title;
	}

	/**
	 * Logical x or width to pixels: v * _sx.
	 */
	public float getX(float v) {
		return v * _sx;
	}

	/**
	 * Logical vertical value scaled by the horizontal factor, so a box keeps its aspect ratio:
	 * v * _sx.
	 */
	public float getYofX(float v) {
		return v * _sx;
	}

	/**
	 * The following four place content of logical size w x h inside its box, keeping the aspect
	 * ratio: the content scale is the smaller of _sx and _sy, and the content is centred in the box
	 * (box = left * _sx, top * _sy, w * _sx, h * _sy).
	 */
	protected float fitScale() {
		return Math.min(_sx, _sy);
	}

	/** Left edge of the fitted content, left of the box plus half the unused width. */
	public float getX(float left, float w, float h) {
		return left * _sx + (w * _sx - w * fitScale()) / 2;
	}

	/** Width of the fitted content for a logical width v. */
	public float getW(float v, float w, float h) {
		return v * fitScale();
	}

	/** Top edge of the fitted content: top of the box plus half the unused height. */
	public float getY(float top, float imgw, float w, float h) {
		float imgh = w > 0 ? imgw * h / w : h * fitScale();
		return top * _sy + (h * _sy - imgh) / 2;
	}

	/** Height of the fitted content for a logical height v, from the fitted width imgw. */
	public float getH(float v, float imgw, float w, float h) {
		return w > 0 ? imgw * v / w : v * fitScale();
	}

	/**
	 * Runs listener once when the next animation on this layout ends. Accepted only while the
	 * layout is visible (a hidden layout draws no animation, so the end would never come); returns
	 * whether it was accepted.
	 */
	public boolean setAnimationEnd(View.OnClickListener listener) {
		if (getVisibility() != View.VISIBLE)
			return false;
		_anilistener = listener;
		return true;
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		if (_anilistener != null) {
			View.OnClickListener l = _anilistener;
			_anilistener = null;
			l.onClick(this);
		}
	}

	/**
	 * The inner layout that holds the content (a push view's "container").
	 */
	public void setContainer(MyRelativeLayout container) {
		_container = container;
	}

	/**
	 * The container's box in this layout's pixels, from its layout params; the whole layout when
	 * there is no container.
	 */
	public Rect getRect() {
		if (_container != null) {
			ViewGroup.LayoutParams lp = _container.getLayoutParams();
			if (lp instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) lp;
				int w = rp.width >= 0 ? rp.width : _container._iw;
				int h = rp.height >= 0 ? rp.height : _container._ih;
				return new Rect(rp.leftMargin, rp.topMargin, rp.leftMargin + w, rp.topMargin + h);
			}
			return new Rect(0, 0, _container._iw, _container._ih);
		}
		return new Rect(0, 0, _iw, _ih);
	}
}
