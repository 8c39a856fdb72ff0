/*
 * Shows an image with a centred text label laid over it at the same position in the parent layout.
 * The image comes either from a device icon name turned into a prefixed .png file name, or from
 * configured image keys chosen by data values. create sets the first image, alpha and the label's
 * text, colour, size and font. updateField then changes the image and its visibility from data,
 * and changeLang refreshes the label text.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgLab extends IViewCreator {


	String _simg, _sbg;
	int _idx, _input;
	LImageView _view;
	TextView _label;
	TreeNode _act;

	@Override
	public void onResize() {
		initSize();
		RelativeLayout.LayoutParams rm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		rm.leftMargin = (int) il;
		rm.topMargin = (int) it;
		rm.width = (int) (iw);
		rm.height = (int) (ih);

		_view.setLayoutParams(rm);
		// Both views share one set of layout params, so the label covers exactly the image area.
		_label.setLayoutParams(rm);
	}

	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect prt, float nfs) {
		super.create(idx, parent, node, prt, nfs);
		_view = new LImageView(parent.getContext());
		_label = new TextView(parent.getContext());

		_prect = new Rect(prt);
		_node = node;
		_parent = parent;
		initSize();
		_idx = idx;
		_act = _node.node("actions");

		RelativeLayout.LayoutParams rm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		rm.leftMargin = (int) il;
		rm.topMargin = (int) it;
		rm.width = (int) (iw);
		rm.height = (int) (ih);

		_simg = node.get("visibile.default");
		if (!_simg.equals("1")) {
			_view.setVisibility(View.GONE);
		}
		_sbg = node.get("image.flush");
		_simg = node.get("image.default");

		if (!_node.get("style.dimage.mode").isEmpty()) {
			if (_node.get("style.dimage.mode").equals("swap")) {
				_simg = UtilsApp.gsSwap().get("dicon");
				// An empty or "0" icon becomes "def"; for example, prefix "ic_" with icon "7"
				// gives "ic_7.png", and with no icon it gives "ic_def.png".
				if (_simg.isEmpty() || _simg.equals("0")) {
					_simg = "def";
				}
				_simg = _node.get("style.dimage.prefix") + _simg + ".png";
				_view.setImage(_simg);
			} else {
				// Any other non-empty mode uses the current device's icon, and sets no image when
				// there is no current device.
				if (UtilsField.curdev() != null) {
					_simg = UtilsField.curdev().get("dicon");
					if (_simg.isEmpty() || _simg.equals("0")) {
						_simg = "def";
					}

					_simg = _node.get("style.dimage.prefix") + _simg + ".png";
					_view.setImage(_simg);
				}
			}
		} else {
			if (!_simg.isEmpty()) {
				_view.setImage(_simg);
			} else {
				// With no default image, an optional style.layer drawable becomes the background
				// instead.
				if (_node.has("style.layer")) {
					_view.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
				}
			}
		}

		if (_node.has("style.alpha")) {
			_view.setAlpha(_node.getFloat("style.alpha"));
		}
		if (_node.getFloat("alpha") >= 0.1) {
			_view.setAlpha(_node.getFloat("alpha"));
		}

		if (_node.has("label")) {
			String color = _node.get("label.color.default");
			if (!color.isEmpty()) {

				_label.setTextColor(DensityUtil.getRgb(color));
			} else {
				_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
			}

			if (!_node.get("label.size").isEmpty()) {
				// A size below 1 is a fraction of the parent height in dp, passed in setTextSize's
				// default unit; for example, a 50 dp parent with 0.5 gives 25. A size of 1 or more
				// is used directly as dp.
				if (_node.getDouble("label.size") < 1) {
					_label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), prt.height()) * _node.getDouble("label.size")));
				} else {
					_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) _node.getDouble("label.size"));
				}
			} else {
				// Without label.size, the text is 32% of the parent height in dp, but 12 dp
				// whenever that is 12.8 or less; for example, 60 dp gives 19.2 and 30 dp gives 12.
				float ts = (float) (DensityUtil.px2dip(parent.getContext(), prt.height()) * 0.32);
				if (ts > 12.8) {
					_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
				} else {
					_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				}
			}
		} else {
			_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
		}

		String font = _node.get("label.font");
		if (!font.isEmpty()) {
			Typeface tf = FontUtil.getFont(parent.getContext(), font);
			if (tf != null) {
				_label.setTypeface(tf);
			}
		}
		_label.setText(_node.get("label.default"));
		_label.setGravity(Gravity.CENTER);

		// The label is added after the image, so it is drawn over it.
		parent.addView(_view, rm);

		parent.addView(_label, rm);

		if (node.get("hasspace").equals("1")) {
			return (int) ih;
		}

		return 0;
	}

	@Override
	public boolean setField(TreeNode odt) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode dt) {

		TreeNode n1 = _node.node("visibile");
		String fld = _node.get("field");
		String f;
		String s2;
		String img = "";

		if (dt == null) {
			return false;
		}
		if (!_node.get("style.dimage.mode").isEmpty()) {
			if (_node.get("style.dimage.mode").equals("swap")) {
				// Swap mode reads the icon from the incoming data, not from the swap store used in
				// create; neither dimage mode changes visibility.
				img = dt.get("dicon");

				if (img.isEmpty() || img.equals("0")) {
					img = "def";
				}
				img = _node.get("style.dimage.prefix") + img + ".png";

			} else {
				if (UtilsField.curdev() != null) {
					img = UtilsField.curdev().get("dicon");
					if (img.isEmpty() || img.equals("0")) {
						img = "def";
					}
					img = _node.get("style.dimage.prefix") + img + ".png";
				}
			}

		} else {
			// Without a field, and with no dimage mode, nothing changes.
			if (fld.isEmpty()) {
				return true;
			}

			String v = dt.get(fld);

			if (v.isEmpty()) {
				v = "empty";

				if (n1.get(v).isEmpty()) {
					v = "default";
				}
			}

			String bss = n1.get(v);
			if (bss.isEmpty()) {
				bss = n1.get("default");
			}

			if (bss.equals("1") || bss.equalsIgnoreCase("true")) {
				if (_view.getVisibility() != View.VISIBLE) {
					_view.setVisibility(View.VISIBLE);
				}
			} else {
				if (_view.getVisibility() != View.GONE) {
					_view.setVisibility(View.GONE);
				}
				// A hidden image returns before the image lookup, so it keeps its last image.
				return true;
			}

			n1 = _node.node("image");

			fld = _node.get("field");

			int k = 0;
			f = "";

			// concatenate the values of field, field1, field2, ... into the image key
			do {

				// For example, field "a" and field1 "b" with data a="1" and b="on" build the key
				// "1on" and look up image.1on. The first value is appended even when empty, and
				// the loop goes on only while the next named field has a non-empty value.
				s2 = dt.get(fld);
				f = f + s2;
				fld = _node.get("field" + (++k));
			} while (!dt.get(fld).isEmpty());

			if (f.isEmpty()) {
				f = "default";
			}

			img = n1.get(f);
			if (img.isEmpty()) {
				img = n1.get("default");
			}

		}

		if (!img.isEmpty()) {
			// The image is reloaded only when its name differs from the last one set; an empty
			// name clears the background resource and leaves _simg as it was.
			if (!img.equals(_simg)) {
				_simg = img;
				_view.setImage(img);
			}
		} else {
			_view.setBackgroundResource(0);
		}

		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean verify() {

		return false;
	}

	@Override
	public void changeLang(TreeNode d) {
		if (_label != null) {
			// create shows label.default as it is, while this replaces it with Lang.get of the
			// same value.
			_label.setText(Lang.get(_node.get("label.default")));
		}

	}
}
