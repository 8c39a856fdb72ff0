/*
 * Builds and styles Android widgets from configuration tree nodes, and is the base that concrete
 * view creators extend. Geometry comes first: initSize or initSizeFlat turns the node's
 * coordinates and the parent layout's scale factors into pixel fields (il, it, iw, ih, plus cell
 * sizes). The style and layout helpers that follow read those fields. Each style method resolves
 * its style subtree either from _node itself or, when the node has a "stylelink", from the linked
 * app-config node, then applies size, colour, paint flags, font and background. Because of this,
 * _node, _prect and _parent must be assigned before those helpers run; create assigns only _parent
 * and _vidx. The class also wires click actions to CmdHelper and shows an agreement web dialog
 * whose OK button unlocks after a countdown.
 */
package com.mivenex.ViewCreator;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IViewCreator {
	public static long _tair;
	/**
	 * Configuration node every style, size and action method reads. It must be set before initSize
	 * or any style call.
	 */
	public TreeNode _node;
	/**
	 * Widget node handed to CmdHelper.viewAction alongside _node when a click or long click fires.
	 */
	public TreeNode _widget;
	/**
	 * View index stored by create and passed to CmdHelper.viewAction so the action knows which
	 * view triggered it.
	 */
	public int _vidx;
    String _hidden_field;
    /**
     * View returned by getView; the base class never assigns it.
     */
    public View _gv;
	/**
	 * t, w and h are top, width and height in the node's own coordinate units, before scaling by
	 * the parent's _sx/_sy.
	 */
	public float t;
	public float w;
	public float h;
	/**
	 * il, it, iw and ih are the left, top, width and height in parent pixels that initSize
	 * computes. is holds the reserved "sub" space that the layout modes subtract from the parent
	 * height.
	 */
	public float il;
	public float it;
	public float ib;
	public float iw;
	public float ih;
	public float is;
	/**
	 * Parent rectangle. initSizeFlat, the "relative"/"sttop" branches of initSize and the ih
	 * fallbacks in the style methods derive sizes from it.
	 */
	public Rect _prect;
	/**
	 * Number of cells across iw; initSize forces it to at least 1 so the gap division never has a
	 * zero divisor.
	 */
	protected int ncel;
	/**
	 * Cell width, cell height, horizontal gap between cells and vertical gap, all filled at the
	 * end of initSize.
	 */
	public float cw;
	public float ch;
	public float chs;
	public float cvs;
	public TextView _text;
	ImageView _arrow;
	/**
	 * Container returned by getLayout; the base class never assigns it.
	 */
	MyRelativeLayout _layout;
	public MyRelativeLayout _parent;
	/**
	 * Identifier set through setId and read back by getId; starts empty rather than null.
	 */
	public String _id = "";
	public int _ori_vid = 0;
	/**
	 * Suffix prepended to "trans_subfix" when setActions dispatches a command; setTrans never
	 * replaces it with an empty string.
	 */
	public String _trans = "";
	public ArrayList<IViewCreator> _childs = new ArrayList<IViewCreator>();
	boolean _update = false;
	boolean _inited = false;
	public float imin = 0;
	public float imax = 0;
	/**
	 * Dialog built by createLoadingDialog. It is kept in a field so the OK and Cancel listeners
	 * can dismiss it.
	 */
	protected Dialog loadingDialog;
	/**
	 * Seconds left before the agreement OK button unlocks. The timer thread decrements it and the
	 * UI runnables read it.
	 */
	protected int _delay = 0;
	
	/**
	 * Sets the parent scale factors, then insets a box inside _prect using only the rectangle's
	 * height. For a 300x100 rect at the origin: il = 10, it = 10, iw = 300 - 30 = 270, ih = 80.
	 */
	public void initSizeFlat() {
		_parent._sx = _parent._iw /_parent._vw;
		_parent._sy = _parent._ih /_parent._vh;
		il = (float) (_prect.left + _prect.height() * 0.1);
		it = (float) (_prect.top + _prect.height() * 0.1);
		iw = (float) (_prect.width() - _prect.height() * 0.3);
		ih = (float) (_prect.height() * 0.8);
	}

	/**
	 * Applies the show or hide animation named by "showmode" or "hidemode". It returns true only
	 * for "popdown" and "hide", and false for "popup", "show", an empty mode or any unknown mode.
	 */
	public boolean onShowLayout(final MyRelativeLayout _layout, boolean isShow) {
		String showmode = isShow ? _node.get("showmode") : _node.get("hidemode");
		if (showmode.isEmpty()) {
			return false;
		}
		switch (showmode) {
		case "popup":
			_layout.setAnimation(ConfigActivity.getPopUpAnimation());
			return false;
		case "popdown":
			// The GONE listener is registered first; the pop-down animation is attached only when
			// setAnimationEnd reports success. "popdown" returns true in either case.
			if (_layout.setAnimationEnd(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_layout.setVisibility(View.GONE);
				}
			})) {
				_layout.setAnimation(ConfigActivity.getPopDownAnimation());
			}
			return true;
		case "show":
			_layout.setAnimation(ConfigActivity.getShowAnimation());
			return false;
		case "hide":
			_layout.setAnimation(ConfigActivity.getHideAnimation());
			return true;
		}
		return false;
	}

	/**
	 * Converts node coordinates to parent pixels. _sx and _sy are pixels per node unit. For
	 * example, _iw = 1080 with _vw = 375 gives _sx = 2.88, so a node with left 10 and width 100
	 * gets il = 28.8 and iw = 288.
	 */
	public void initSize() {
		_parent._sx = _parent._iw /_parent._vw;
		_parent._sy = _parent._ih /_parent._vh;

		w = _node.getFloat("width");
		// A width below 0.001 counts as missing, and the width is taken from right minus left
		// instead.
		if (w < 0.001) {
			w = _node.getFloat("right") - _node.getFloat("left");
		}
		iw = _parent._sx * w;
		il = _parent._sx * _node.getFloat("left");
		// "ptop" selects special tops: "sttop" uses the static top from ConfigActivity, "relative"
		// uses the parent rect top, "title" uses the parent title height. These three are already
		// in pixels, so it equals t. A numeric ptop is scaled by _sx, not _sy, so it follows the
		// width scale.
		if (_node.has("ptop")) {
			if (_node.get("ptop").equals("sttop")) {
				t = ConfigActivity._sttop;
				it = t;
			} else if (_node.get("ptop").equals("relative")) {
				t = _prect.top;
				it = t;
			} else if (_node.get("ptop").equals("title")) {
				t = _parent._title_height;
				it = t;
			} else {
				t = _node.getFloat("ptop");
				it = _parent._sx * t;
			}
		} else {
			t = _node.getFloat("top");
			it = _parent._sy * t;
		}
		h = _node.getFloat("height");
		// Without an explicit height, the sources are tried in order: "hrate" (height as a
		// multiple of width), "bottom", "pbottom" (distance from the parent's bottom edge), then
		// "pheight". If none is present, both heights become 0.
		if (h < 0.001) {
			if (!_node.get("hrate").isEmpty()) {
				h = w * _node.getFloat("hrate");
				ih = iw * _node.getFloat("hrate");
			} else {
				if (_node.has("bottom")) {
					h = _node.getFloat("bottom") - t;
					ih = h * _parent._sy;
				} else {
					if (_node.has("pbottom")) {
						h = _parent._vh - _node.getFloat("pbottom") - t;
						// The pixel height is taken directly from parent pixels: parent height
						// minus the scaled bottom gap minus the pixel top. It does not come from
						// scaling h.
						ih = _parent._ih - _node.getFloat("pbottom") * _parent._sx - it;
					} else {
						if (_node.has("pheight")) {
							if (_node.get("pheight").equals("sttop")) {
								h = _prect.top;
								ih = h;
							} else if (_node.get("pheight").equals("title")) {
								h = _parent._title_height;
								ih = h;
							} else {
								h = _node.getFloat("pheight");
								ih = _parent._sx * _node.getFloat("pheight");
							}
						} else {
							h = 0;
							ih = 0;
						}
					}
				}
			}
		} else {
			// When width and height are within 0.01 of each other, the element is treated as
			// square and ih copies iw. This keeps it square even when _sx and _sy differ.
			if (Math.abs(w - h) < 0.01) {
				ih = iw;
			} else {
				ih = _parent._sy * h;
			}
		}

		// The layout modes below reposition the element inside the parent height after subtracting
		// the reserved space is. Most of them first test whether ih fits in _ih - is - it.
		if (_node.get("layout.mode").equals("topcenter")) {
			if (_node.has("layout.psub")) {
				is = _node.getFloat("layout.psub") * _parent._sx;
			} else {
				is = _node.getFloat("layout.sub") * _parent._sy;
			}
			// Too tall: the height shrinks to the available space, the width shrinks by the same
			// ratio w/h to keep the aspect, and the box is centred horizontally. Otherwise it is
			// centred vertically. Example: _ih = 1000, is = 100, it = 200, ih = 500 fits, so it =
			// 200 + (1000 - 500 - 100 - 200) / 2 = 300.
			if (ih > _parent._ih - is - it) {
				it = it;
				ih = _parent._ih - is - it;
				iw = ih * w / h;
				il = il + (_parent._iw - iw) / 2;
			} else {
				it = it
						+ (_parent._ih - ih - is - it) / 2;
			}
		} else if (_node.get("layout.mode").equals("lefttop")) {
			if (_node.has("layout.psub")) {
				is = _node.getFloat("layout.psub") * _parent._sx;
			} else {
				is = _node.getFloat("layout.sub") * _parent._sy;
			}
			// Same shrink-to-fit as topcenter, but the box keeps its left edge instead of being
			// recentred.
			if (ih > _parent._ih - is - it) {
				it = it;
				ih = _parent._ih - is - it;
				iw = ih * w / h;
			} else {
				it = it
						+ (_parent._ih - ih - is - it) / 2;
			}
		} else if (_node.get("layout.mode").equals("righttop")) {
			if (_node.has("layout.psub")) {
				is = _node.getFloat("layout.psub") * _parent._sx;
			} else {
				is = _node.getFloat("layout.sub") * _parent._sy;
			}
			// Same shrink-to-fit, then the box is pushed flush against the right edge of the
			// parent width.
			if (ih > _parent._ih - is - it) {
				it = it;
				ih = _parent._ih - is - it;
				iw = ih * w / h;
				il = _parent._iw - iw;
			} else {
				it = it
						+ (_parent._ih - ih - is - it) / 2;
			}
		} else if (_node.get("layout.mode").equals("buttomcenter")) {
			if (_node.has("layout.psub")) {
				is = _node.getFloat("layout.psub") * _parent._sx;
			} else {
				is = _node.getFloat("layout.sub") * _parent._sy;
			}
			// Shrink-to-fit variant that first moves the top down by the reserved space. When the
			// box fits, it is centred in the height left after is, without subtracting it.
			if (ih > _parent._ih - is - it) {
				it = it + is;
				ih = _parent._ih - is - it;
				iw = ih * w / h;
				il = il + (_parent._iw - iw) / 2;
			} else {
				it = it
						+ (_parent._ih - ih - is) / 2;
			}
		} else if (_node.get("layout.mode").equals("top")) {
			if (_node.has("layout.psub")) {
				is = _node.getFloat("layout.psub") * _parent._sx;
			} else {
				is = _node.getFloat("layout.sub") * _parent._sy;
			}
			// Only the height is clamped here; the width is left unchanged, so the aspect ratio
			// may change.
			if (ih > _parent._ih - is - it) {
				ih = _parent._ih - is - it;
			} else {
				it = it
						+ (_parent._ih - ih - is) / 2;
			}
		} else if (_node.get("layout.mode").equals("fixcenter")) {
			if (ih > _parent._ih - it) {
				it = it + (_parent._ih - ih) / 2;
			} else {
				it = it + (_parent._ih - ih) / 2;
			}
		} else if (_node.get("layout.mode").equals("fixbottom")) {
			if (ih > _parent._ih - it) {
				it = it  + (_parent._ih - ih);
			} else {
				it = it  + (_parent._ih - ih);
			}
		} else if (_node.get("layout.mode").equals("bottom")) {
			if (_node.has("layout.psub")) {
				is = _node.getFloat("layout.psub") * _parent._sx;
			} else {
				is = _node.getFloat("layout.sub") * _parent._sy;
			}
			// Places the box so that its bottom sits exactly is pixels above the parent's bottom
			// edge. Example: _ih = 1000, is = 50, ih = 200 gives it = 750.
			it = _parent._ih - is - ih;
		} else if (_node.get("layout.mode").equals("center")) {
			is = _node.getFloat("layout.rate");
			// "layout.rate" is the fraction of the element's height that sits above the parent's
			// vertical midpoint. A rate of 0.5 centres it: _ih = 1000, ih = 200 gives it = 400.
			it = _parent._ih / 2 - ih * is;
		} else if (_node.get("layout.mode").equals("bottomcenter")) {
			if (_node.has("layout.psub")) {
				is = _node.getFloat("layout.psub") * _parent._sx;
			} else {
				is = _node.getFloat("layout.sub") * _parent._sy;
			}
			if (ih > _parent._ih - is - it) {
				it = it;
				ih = _parent._ih - is - it;
				iw = ih * w / h;
				il = il + (_parent._iw - iw) / 2;
			} else {
				it = (_parent._ih - ih - is) - it;
			}
		}
		
        // Cell grid. A missing or non-positive "cell" means a single cell.
        if ((ncel = _node.getInt("cell")) <= 0) {
        	ncel = 1;
        }
        cw =  (_parent.getX(_node.getInt("iw")));
        ch =  (_parent.getYofX(_node.getInt("ih")));
        // Leftover width is split into ncel + 1 equal gaps, one on each side and one between
        // cells. Example: iw = 300, cw = 80, ncel = 3 gives (300 - 240) / 4 = 15.
        chs = (iw - cw * ncel) / (ncel + 1);
        // Without a positive "vspace", the vertical gap reuses the horizontal one.
        if (_node.getInt("vspace") > 0) {
        	cvs =  (_parent.getYofX(_node.getInt("vspace")));
        } else {
        	cvs = chs;
        }
	}
	
    /**
     * Copies the four "padding" integers straight into View.setPadding, which takes pixels; no
     * density conversion is applied.
     */
    public void stylePadding(View _text, TreeNode cfg) {
    	if (cfg.has("padding")) {
    		TreeNode node = cfg.node("padding");
	    	_text.setPadding(node.getInt("left"), node.getInt("top"), node.getInt("right"), node.getInt("bottom"));
    	}
    }
    
    /**
     * Background precedence: "transparent" (case-insensitive) picks the transparent drawable,
     * otherwise an image path, otherwise a colour parsed by getArgb, otherwise a layer drawable.
     * If none is set, the current background stays.
     */
    public void styleLayout(View _layout) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
    	String image = style.get("style.background.image");
    	String color = style.get("style.background.color");
    	
        if (image.equalsIgnoreCase("transparent")) {
        	_layout.setBackgroundResource(R.drawable.transparent);
        } else if (!image.isEmpty()) {
        	_layout.setBackground(ImageLoader.getDrawable(_layout.getContext(), image));
        } else if (!color.isEmpty()) {
        	_layout.setBackgroundColor(DensityUtil.getArgb(color));
        } else if (style.has("style.layer")) {
        	_layout.setBackground(DensityUtil.getLayerStatus(style.node("style.layer")));
        }
    }

    /**
     * Runs styleLabel first, then redoes the sizing and styling with a larger default (0.6 of the
     * height instead of 0.38). Last, it lets a separate "stylelink_color" node override only the
     * text colour.
     */
    public void styleAbsLabel(TextView _text) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
    	
    	styleLabel(_text);
    	if (!style.get("style.label.size").isEmpty()) {
    		// A size below 1.0 is a fraction of ih converted to dp and passed to the
    		// single-argument setTextSize, which Android treats as sp. A size of 1.0 or more is
    		// used directly as dp. Example: ih = 100 px at density 2 is 50 dp, so a size of 0.4
    		// gives 20.
    		if (style.getDouble("style.label.size") < 1.0) {
    			_text.setTextSize((float)(DensityUtil.px2dip(_parent.getContext(), ih) * style.getDouble("style.label.size")));
    		} else {
    			_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getFloat("style.label.size"));
    		}
    	} else {
    		_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(), ih) * 0.6f);
    	}

        String color = style.get("style.label.color");
        if (!color.isEmpty()) {
        	_text.setTextColor(DensityUtil.getRgb(color));
        } else {
        	_text.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));
        }
        if (style.get("style.label.strike").equals("1")) {
        	_text.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (style.get("style.label.underline").equals("1")) {
        	_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        if (style.get("style.label.bold").equals("1")) {
        	_text.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        }
        String font = style.get("style.label.font");
        if (!font.isEmpty()) {
        	Typeface mFace = FontUtil.getFont(_parent.getContext(), font);
        	if (mFace != null) {
        		_text.setTypeface(mFace);
        	}
        }
        String background = style.get("style.label.background");
        if (!background.isEmpty()) {
        	_text.setBackground(ImageLoader.getDrawable(_text.getContext(), background));
        } else{
        	if (style.has("style.label.layer")) {
        		_text.setBackground(DensityUtil.getLayer(style.node("style.label.layer")));
        	}
        }

        // The colour override runs last so it wins over "style.label.color". It applies only when
        // the linked node actually defines a label colour.
        if (!_node.get("stylelink_color").isEmpty()) {
        	String stylelink_color = _node.get("stylelink_color");
        	TreeNode colorNode = UtilsApp.gsAppCfg().node(stylelink_color);
        	String color2 = colorNode.get("style.label.color");
            if (!color2.isEmpty()) {
            	_text.setTextColor(DensityUtil.getRgb(color2));
            }
        } 
    }

    /**
     * Styles a plain label. Gravity comes from the "style.label" subtree. When ih is still near
     * zero, it is set to 80% of the parent rect height. That assignment persists in the field and
     * affects later sizing calls.
     */
    public void styleLabel(TextView _text) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
        _text.setGravity(UtilsField.getTextAlignment(style.node("style.label")));
        if (ih < 0.1) {
        	ih = (float) (_prect.height() * 0.8);
        }
    	if (!style.get("style.label.size").isEmpty()) {
    		if (style.getDouble("style.label.size") < 1.0) {
    			_text.setTextSize((float)(DensityUtil.px2dip(_parent.getContext(), ih) * style.getDouble("style.label.size")));
    		} else {
    			_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getFloat("style.label.size"));
    		}
    	} else {
    		// Default label text is 38% of the element height in dp.
    		_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(), ih) * 0.38f);
    	}

        String color = style.get("style.label.color");
        if (!color.isEmpty()) {
        	_text.setTextColor(DensityUtil.getRgb(color));
        } else {
        	_text.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));
        }
        if (style.get("style.label.strike").equals("1")) {
        	_text.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (style.get("style.label.underline").equals("1")) {
        	_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        if (style.get("style.label.bold").equals("1")) {
        	_text.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        }
        String font = style.get("style.label.font");
        if (!font.isEmpty()) {
        	Typeface mFace = FontUtil.getFont(_parent.getContext(), font);
        	if (mFace != null) {
        		_text.setTypeface(mFace);
        	}
        }
        String background = style.get("style.label.background");
        if (!background.isEmpty()) {
        	_text.setBackground(ImageLoader.getDrawable(_text.getContext(), background));
        } else{
        	if (style.has("style.label.layer")) {
        		_text.setBackground(DensityUtil.getLayer(style.node("style.label.layer")));
        	}
        }
    }
    
    
    /**
     * Same styling as styleLabel for a CheckBox. The ih fallback is 0.42667 of the parent rect
     * height and the default text size is 30% of ih.
     */
    public void styleCheck(CheckBox _check) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
        _check.setGravity(UtilsField.getTextAlignment(style.node("style.label")));
        if (ih < 0.1) {
        	ih = (float) (_prect.height() *  0.42667);
        }
    	if (!style.get("style.label.size").isEmpty()) {
    		if (style.getDouble("style.label.size") < 1.0) {
    			_check.setTextSize((float)(DensityUtil.px2dip(_parent.getContext(), ih) * style.getDouble("style.label.size")));
    		} else {
    			_check.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getFloat("style.label.size"));
    		}
    	} else {
    		_check.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(), ih) * 0.3f);
    	}
        String color = style.get("style.label.color");
        if (!color.isEmpty()) {
        	_check.setTextColor(DensityUtil.getRgb(color));
        } else {
        	_check.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));
        }
        if (style.get("style.label.strike").equals("1")) {
        	_check.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (style.get("style.label.underline").equals("1")) {
        	_check.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        if (style.get("style.label.bold").equals("1")) {
        	_check.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        }
        String font = style.get("style.label.font");
        if (!font.isEmpty()) {
        	Typeface mFace = FontUtil.getFont(_parent.getContext(), font);
        	if (mFace != null) {
        		_check.setTypeface(mFace);
        	}
        }
        String background = style.get("style.label.background");
        if (!background.isEmpty()) {
        	_check.setBackground(ImageLoader.getDrawable(_check.getContext(), background));
        } else{
        	if (style.has("style.label.layer")) {
        		_check.setBackground(DensityUtil.getLayer(style.node("style.label.layer")));
        	}
        }
    }
    
    /**
     * Places a label in a list row. Margins are multiples of the row height, defaulting to 0.2 on
     * the left and 0.1 on the right. The label is 0.8 of the row tall, starts 0.1 down, and spans
     * rateWidth of the row width.
     */
    protected void setListLabelLayoutParams(RelativeLayout mlayout, TextView text, Rect vrect, float rateWidth) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
    	String icon = _node.get("icon");
        
       	float margin_left = 0.2f;
       	float margin_right = 0.1f;
       	if (style.has("style.label.margin_left")) {
       		margin_left = style.getFloat("style.label.margin_left");
       	}
       	if (style.has("style.label.margin_right")) {
       		margin_right = style.getFloat("style.label.margin_right");
       	}
        
        float defWidth = UtilsApp.gsAppCfg.getFloat("widget.root.style.rate");
        // A positive app-wide "widget.root.style.rate" acts as a minimum for rateWidth. The node's
        // own "rate" is consulted only when that minimum does not apply.
        if (defWidth > 0.001 && rateWidth < defWidth) {
        	rateWidth = defWidth;
        } else if (style.has("rate")) {
        	rateWidth = style.getFloat("rate");
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Example: a 1000x100 row with rate 0.4 and no icon gives leftMargin 20, topMargin 10,
        // width 400 - 10 - 20 = 370, height 80. With an icon, leftMargin is 110, which clears the
        // 0.2h-to-1.0h icon slot from addListIcon with a 0.1h gap.
        if (icon.isEmpty()) {
        	lp.leftMargin = (int) (vrect.height() * margin_left);
        	lp.topMargin = (int) (vrect.height() * 0.1);
        	lp.width = (int) (vrect.width() * rateWidth - vrect.height() * margin_right - lp.leftMargin);
        	lp.height = (int) (vrect.height() * 0.8);
        } else {
        	lp.leftMargin = (int) (vrect.height() * 1.1);
        	lp.topMargin = (int) (vrect.height() * 0.1);
        	lp.width = (int) (vrect.width() * rateWidth - lp.leftMargin - vrect.height() * margin_right);
        	lp.height = (int) (vrect.height() * 0.8);
        }
        mlayout.addView(text, lp);
    }
    
	/**
	 * Places a checkbox label in a list row. It spans the full row unless "label.align" is
	 * "right"; the node's "rate" overrides either choice. Margins default to 0 here.
	 */
	protected void setListCheckLayoutParams(RelativeLayout mlayout, TextView text, Rect vrect, float rateWidth) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
		String icon = _node.get("icon");
		float offset = _node.getFloat("offset");

		float margin_left = 0;
		float margin_right = 0;
		if (style.has("style.label.margin_left")) {
			margin_left = style.getFloat("style.label.margin_left");
		}
		if (style.has("style.label.margin_right")) {
			margin_right = style.getFloat("style.label.margin_right");
		}

		if (!style.get("label.align").equals("right")) {
            rateWidth = 1;
		}
		if (style.has("rate")) {
			rateWidth = style.getFloat("rate");
		}
		// An offset above 0.001 is a fraction of the parent width. Smaller values are added to the
		// left margin unchanged.
		if (offset > 0.001) {
			offset = offset * _parent._iw;
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (icon.isEmpty()) {
			lp.leftMargin = (int) (vrect.height() * margin_left + offset);
			lp.topMargin = (int) (vrect.height() * 0.05);
			lp.width = (int) (vrect.width() * rateWidth - lp.leftMargin - vrect.height() * margin_right);
			lp.height = (int) (vrect.height() * 0.9);
		} else {
			lp.leftMargin = (int) (vrect.height() * 1.1 + offset);
			lp.topMargin = (int) (vrect.height() * 0.05);
			// With an icon, the width subtracts only the 1.1h icon area from the scaled row width;
			// the offset and right margin are not deducted.
			lp.width = (int) (vrect.width() * rateWidth - vrect.height() * 1.1f);
			lp.height = (int) (vrect.height() * 0.9);
		}
		mlayout.addView(text, lp);
	}
    
    /**
     * Styles an editable field from the "style.text" subtree. It sets the ih fallback, enabled
     * state, length limits, colour, paint flags, left padding, background, font, hint and hint
     * colour.
     */
    public void styleText(EditText _text) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
        if (ih < 0.1) {
        	ih = (float) (_prect.height() * 0.42667);
        }
        
        if (style.get("style.text.enable").equals("0")) {
        	_text.setEnabled(false);
        }
        String length = style.get("style.text.length");
        if (!length.isEmpty()) {
        	// Integer.parseInt throws NumberFormatException when "style.text.length" is not a
        	// plain integer.
        	_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(length))});
        }
        String color = style.get("style.text.color");
        if (!color.isEmpty()) {
        	_text.setTextColor(DensityUtil.getRgb(color));
        }
        if (style.get("style.text.strike").equals("1")) {
        	_text.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (style.get("style.text.underline").equals("1")) {
        	_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        if (style.get("style.text.bold").equals("1")) {
        	_text.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        }
        // "style.text.ems" is a left padding in dp, converted to pixels; the other three paddings
        // are reset to 0.
        if (!style.get("style.text.ems").isEmpty()) {
        	_text.setPadding(DensityUtil.dip2px(_text.getContext(), style.getInt("style.text.ems")), 0, 0, 0);
        }
        String background = style.get("style.text.background");
        // Background precedence here is transparent, then the layer, then a named value. A name
        // starting with '@' is looked up as a drawable resource and used only when the id is
        // positive. Any other name loads an image against the top activity.
        if (background.equalsIgnoreCase("transparent")) {
        	_text.setBackgroundResource(R.drawable.transparent);
        } else if (style.has("style.text.layer")) {
        	_text.setBackground(DensityUtil.getLayerStatus(style.node("style.text.layer")));
        } else if (!background.isEmpty()){
        	if (background.charAt(0) == '@') {
    			int resid = ResUtil.getDraw(background);
    			if (resid > 0) {
    				_text.setBackgroundResource(resid);
    			}
    		} else {
    			_text.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), background));
    		}
        }
        String font = style.get("style.text.font");
        if (!font.isEmpty()) {
        	Typeface mFace = FontUtil.getFont(_parent.getContext(), font);
        	if (mFace != null) {
        		_text.setTypeface(mFace);
        	}
        }

    	// setFilters replaces the whole filter array, so a node "maxlen" discards any limit set
    	// from "style.text.length" above.
    	if (!_node.get("maxlen").isEmpty()) {
	        _text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(_node.getInt("maxlen"))});
    	}
    	if (!_node.get("hint").isEmpty()) {
    		// The hint is a language key translated through Lang before display.
    		_text.setHint(Lang.get(_node.get("hint")));
    	}
        String hcolor = style.get("style.text.hintcolor");
        if (!hcolor.isEmpty()) {
            _text.setHintTextColor(DensityUtil.getRgb(hcolor));
        }
    }

    /**
     * Styles a read-only text value from the "style.text" subtree. Gravity, size, colours, flags,
     * font, background and left padding are all applied.
     */
    public void styleFieldLabel(TextView _text) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
        _text.setGravity(UtilsField.getTextAlignment(style.node("style.text")));

    	if (!style.get("style.text.size").isEmpty()) {
    		// A size below 1.0 is a fraction of ih. A size of 1.0 or more passes through px2dip,
    		// so here it is read as pixels and converted to dp, unlike styleLabel where it is
    		// already dp.
    		if (style.getDouble("style.text.size") < 1.0) {
    			_text.setTextSize((float)(DensityUtil.px2dip(_parent.getContext(), ih) * style.getDouble("style.text.size")));
    		} else {
    			_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(), style.getFloat("style.text.size")));
    		}
    	} else {
    		_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(), ih) * 0.38f);
    	}
        String color = style.get("style.text.color");
        if (!color.isEmpty()) {
        	_text.setTextColor(DensityUtil.getRgb(color));
        } else {
        	_text.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));
        }
        String  hintcolor = style.get("style.text.hintcolor");
        if (!hintcolor.isEmpty()) {
        	_text.setHintTextColor(DensityUtil.getRgb(hintcolor));
        } else {
        	// Without a configured hint colour, the hint is drawn in a fixed light grey.
        	_text.setHintTextColor(DensityUtil.getRgb("BEBEBE"));
        }
        if (style.get("style.text.strike").equals("1")) {
        	_text.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (style.get("style.text.underline").equals("1")) {
        	_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        if (style.get("style.text.bold").equals("1")) {
        	_text.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        }
        String font = style.get("style.text.font");
        if (!font.isEmpty()) {
        	Typeface mFace = FontUtil.getFont(_parent.getContext(), font);
        	if (mFace != null) {
        		_text.setTypeface(mFace);
        	}
        }
        String background = style.get("style.text.background");
        if (!background.isEmpty()) {
        	_text.setBackground(ImageLoader.getDrawable(_text.getContext(), background));
        } else{
        	if (style.has("style.text.layer")) {
        		_text.setBackground(DensityUtil.getLayer(style.node("style.text.layer")));
        	}
        }

        if (!style.get("style.text.ems").isEmpty()) {
        	_text.setPadding(DensityUtil.dip2px(_text.getContext(), style.getInt("style.text.ems")), 0, 0, 0);
        }
    }
  
	
	/**
	 * Places the value view to the right of the label column. leftMargin is rateWidth of the row
	 * width, and 0.8 of the row height is kept free at the right edge, where addListArrow draws
	 * its arrow.
	 */
	protected void setListTextLayoutParams(RelativeLayout mlayout, View view, Rect vrect, float rateWidth) {
		String icon = _node.get("icon");
        String arrow = _node.get("arrow");
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        if (style.has("style.label.margin_left")) {
        	style.getFloat("style.label.margin_left");
        }
        if (style.has("style.label.margin_right")) {
        	style.getFloat("style.label.margin_right");
        }
        
        float defWidth = UtilsApp.gsAppCfg.getFloat("widget.root.style.rate");
        if (defWidth > 0.001 && rateWidth < defWidth) {
        	rateWidth = defWidth;
        } else {
        	if (style.has("rate")) {
        		rateWidth = style.getFloat("rate");
        	}
        	// With no usable rate, the label column defaults to half of ih/iw, so rows with a
        	// larger height-to-width ratio get a proportionally wider label column.
        	if (rateWidth < 0.01) {
        		rateWidth = 0.5f * (ih / iw);
        	}
        }
        // Example: a 1000x100 row with rate 0.3 gives leftMargin 300, width 700 - 80 = 620. With
        // an icon, leftMargin becomes 410 and the width becomes 1000 - 80 - 410 = 510.
        lp.leftMargin = (int) (vrect.width() * rateWidth);
        lp.topMargin = (int) (vrect.height() * 0.1);
        lp.width = (int) (vrect.width() * (1.0f - rateWidth) - vrect.height() * 0.8);
        lp.height = (int) (vrect.height() * 0.8);
        if (!icon.isEmpty()) {
        	lp.leftMargin = (int) (lp.leftMargin + vrect.height() * 1.1);
        	lp.width = (int) (vrect.width() - vrect.height() * 0.8 - lp.leftMargin);
        }
        mlayout.addView(view, lp);
    }

    /**
     * Static variant that styles a button from the tree it is given, without resolving "stylelink"
     * and without touching the text size.
     */
    public static void styleButton2(final TreeNode ptree, final Button _button) {
		if (ptree.has("style.button")) {
			ptree.getFloat("style.text.scale");
			String color = ptree.get("style.button.color");
			if (!color.isEmpty()) {
				_button.setTextColor(DensityUtil.getRgb(color));
			}
		}
		String align = ptree.get("style.button.align");
		if (align.equals("left")) {
			_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
		} else if (align.equals("right")) {
			_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
		}
        // Background precedence: transparent, named resource or image, "style.button.layer",
        // "style.layer", and finally normal/selected status images swapped by a touch listener.
        String background = ptree.get("style.button.background");
        if (background.equalsIgnoreCase("transparent")) {
        	_button.setBackgroundResource(R.drawable.transparent);
        } else if (!background.isEmpty()) {
        	if (background.charAt(0) == '@') {
    			int resid = ResUtil.getDraw(background);
    			if (resid > 0) {
    				_button.setBackgroundResource(resid);
    			}
    		} else {
    			_button.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), background));
    		}
        } else if (ptree.has("style.button.layer")) {
        	_button.setBackground(DensityUtil.getLayerStatus(ptree.node("style.button.layer")));
        } else if (ptree.has("style.layer")) {
        	_button.setBackground(DensityUtil.getLayerStatus(ptree.node("style.layer")));
        } else {
        	if (!ptree.get("status.normal").isEmpty()) {
        		_button.setBackground(ImageLoader.getDrawable(_button.getContext(), ptree.get("status.normal")));
    			// Down, move, button-press and hover-enter show the "status.selected" image; any
    			// other action restores "status.normal". Returning false leaves the event
    			// unconsumed, so the button's own click handling still runs.
    			_button.setOnTouchListener(new View.OnTouchListener() {
    				@Override
    				public boolean onTouch(View v, MotionEvent event) {
    					if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_MOVE) {
    						if (!ptree.get("status.normal").isEmpty()) {
    							_button.setBackground(ImageLoader.getDrawable(_button.getContext(),ptree.get("status.selected")));
    						}
    					} else{
    						_button.setBackground(ImageLoader.getDrawable(_button.getContext(), ptree.get("status.normal")));
    					}
    					return false;
    				}
    			});
    		}
        }
    }
    
    /**
     * Styles a full button. When ih is unset it takes the whole parent rect height. Text size,
     * colour, alignment, flags, background and gravity follow, and caps are turned off so labels
     * keep their case.
     */
    public void styleButton(final Button _button) {
   		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
        if (ih < 0.1) {
        	ih = _prect.height();
        }
        _button.setAllCaps(false);
		if (style.has("style.button")) {
			float font_rate = style.getFloat("style.text.scale");
			if (font_rate > 0.01) {
				_button.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih) * font_rate);
			}
			String color = style.get("style.button.color");
			if (!color.isEmpty()) {
				_button.setTextColor(DensityUtil.getRgb(color));
			}
		}
		// The effective text size comes from "style.button.size" as a fraction of ih in dp, or
		// 0.32 of it by default. Example: ih = 120 px at density 3 is 40 dp, giving 12.8.
		if (style.getFloat("style.button.size") > 0) {
			_button.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih) * style.getFloat("style.button.size"));
		} else {
			_button.setTextSize((float) (DensityUtil.px2dip(_parent.getContext(), ih) * 0.32));
		}
		String align = style.get("style.button.align");
		if (align.equals("left")) {
			_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
		} else if (align.equals("right")) {
			_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
		}
		if (style.get("style.button.strike").equals("1")) {
			_button.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}
		if (style.get("style.button.underline").equals("1")) {
			_button.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		}
		if (style.get("style.button.bold").equals("1")) {
			_button.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		}

		String background = style.get("style.button.background");
		if (background.equalsIgnoreCase("transparent")) {
			_button.setBackgroundResource(R.drawable.transparent);
		} else if (!background.isEmpty()) {
			if (background.charAt(0) == '@') {
				int resid = ResUtil.getDraw(background);
				if (resid > 0) {
					_button.setBackgroundResource(resid);
				}
			} else {
				_button.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), background));
			}
		} else if (style.has("style.button.layer")) {
			_button.setBackground(DensityUtil.getLayerStatus(style.node("style.button.layer")));
		} else if (style.has("style.layer")) {
			_button.setBackground(DensityUtil.getLayerStatus(style.node("style.layer")));
		} else {
			if (!style.get("status.normal").isEmpty()) {
				_button.setBackground(ImageLoader.getDrawable(_button.getContext(), style.get("status.normal")));
				final TreeNode ptree = style;
				_button.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN
								|| event.getAction() == MotionEvent.ACTION_BUTTON_PRESS
								|| event.getAction() == MotionEvent.ACTION_HOVER_ENTER
								|| event.getAction() == MotionEvent.ACTION_MOVE) {
							if (!ptree.get("status.normal").isEmpty()) {
								_button.setBackground(ImageLoader.getDrawable(_button.getContext(), ptree.get("status.selected")));
							}
						} else {
							_button.setBackground(ImageLoader.getDrawable(_button.getContext(), ptree.get("status.normal")));
						}
						return false;
					}
				});
			}
		}
		// Gravity is set last from the "style.button" subtree and defaults to centre.
		_button.setGravity(UtilsField.getTextAlignment(style.node("style.button"), Gravity.CENTER));
    }
    
    
    /**
     * Styles a compact button. The default text is 0.28 of ih, and the status images live under
     * "style.button.status".
     */
    public void styleSmallButton(final Button _button) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
        if (ih < 0.1) {
        	ih = _prect.height();
        }
        _button.setAllCaps(false);
        float font_rate = style.getFloat("style.button.scale");
        if (font_rate > 0.01) {
        	_button.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih) * font_rate);
        }
		String color = style.get("style.button.color");
		if (!color.isEmpty()) {
			_button.setTextColor(DensityUtil.getRgb(color));
		}
		if (style.getFloat("style.button.size") > 0) {
			_button.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih) * style.getFloat("style.button.size"));
		} else {
			_button.setTextSize((float) (DensityUtil.px2dip(_parent.getContext(), ih) * 0.28));
		}

        String background = style.get("style.button.background");
        if (background.equalsIgnoreCase("transparent")) {
        	_button.setBackgroundResource(R.drawable.transparent);
        } else if (!background.isEmpty()) {
        	if (background.charAt(0) == '@') {
    			int resid = ResUtil.getDraw(background);
    			if (resid > 0) {
    				_button.setBackgroundResource(resid);
    			}
    		} else {
    			_button.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), background));
    		}
        } else if (style.has("style.button.layer")) {
        	_button.setBackground(DensityUtil.getLayerStatus(style.node("style.button.layer")));
        } else {
        	if (!style.get("style.button.status.normal").isEmpty()) {
        		_button.setBackground(ImageLoader.getDrawable(_button.getContext(), style.get("style.button.status.normal")));
    			final TreeNode ptree = style;
    			_button.setOnTouchListener(new View.OnTouchListener() {
    				@Override
    				public boolean onTouch(View v, MotionEvent event) {
    					if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS 
    							|| event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_MOVE) {
    						if (!ptree.get("style.button.status.normal").isEmpty()) {
    							_button.setBackground(ImageLoader.getDrawable(_button.getContext(),ptree.get("style.button.status.selected")));
    						}
    					} else{
    						_button.setBackground(ImageLoader.getDrawable(_button.getContext(), ptree.get("style.button.status.normal")));
    					}
    					return false;
    				}
    			});
    		} else {
    	        // With no background configured at all, a node whose "type" contains "scan" gets
    	        // the scan image; any other node gets the blue rectangle selector.
    	        if (_node.get("type").indexOf("scan") >= 0) {
    	        	_button.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), "images/scan.png"));
    	        } else {
    				_button.setBackgroundResource(R.drawable.btn_blue_rect_selector);
    	        }
    		}
        }
    }

    /**
     * Lays out a value view followed by a square button on the same row. The text uses the same
     * label-column rule as setListTextLayoutParams but reserves a full row height at the right.
     */
    protected void setListTextBottomLayout(RelativeLayout mlayout, View text, Button button, Rect vrect, float rateWidth) {
    	String icon = _node.get("icon");
        String arrow = _node.get("arrow");
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        if (style.has("style.label.margin_left")) {
        	style.getFloat("style.label.margin_left");
        }
        if (style.has("style.label.margin_right")) {
        	style.getFloat("style.label.margin_right");
        }
        
        float defWidth = UtilsApp.gsAppCfg.getFloat("widget.root.style.rate");
        if (defWidth > 0.001 && rateWidth < defWidth) {
        	rateWidth = defWidth;
        } else {
        	if (style.has("rate")) {
        		rateWidth = style.getFloat("rate");
        	}
        	if (rateWidth < 0.01) {
        		rateWidth = 0.5f * (ih / iw);
        	}
        }
        lp.leftMargin = (int) (vrect.width() * rateWidth);
        lp.topMargin = (int) (vrect.height() * 0.1);
        // Example: a 1000x100 row with rate 0.3 gives a text at left 300 and width 700 - 100 =
        // 600.
        lp.width = (int) (vrect.width() * (1.0f - rateWidth) - vrect.height());
        lp.height = (int) (vrect.height() * 0.8);
        if (!icon.isEmpty()) {
        	lp.leftMargin = (int) (lp.leftMargin + vrect.height() * 1.1);
        	lp.width = (int) (vrect.width() - vrect.height() * 0.8 - lp.leftMargin);
        }
        
        RelativeLayout.LayoutParams lp_button = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The button starts one pixel after the text and is 0.8h square. Its top adds vrect.top,
        // so it is positioned in the container's coordinates rather than relative to the row. In
        // the example, it sits at left 901 and is 80x80.
        lp_button.leftMargin = lp.leftMargin + lp.width + 1;
        lp_button.topMargin = (int) (vrect.top + vrect.height() * 0.1);
        lp_button.width = lp_button.height = (int) (vrect.height() * 0.8);
        
        mlayout.addView(text, lp);
        mlayout.addView(button, lp_button);
    }
    
    /**
     * Variant where the button width is width_rate multiples of the row height. The text and
     * button are both 0.9 of the row tall.
     */
    protected void setListTextBottomLayout(RelativeLayout mlayout, View text, Button button, Rect vrect, float rateWidth, float width_rate) {
    	String icon = _node.get("icon");
        String arrow = _node.get("arrow");
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        if (style.has("style.label.margin_left")) {
        	style.getFloat("style.label.margin_left");
        }
        if (style.has("style.label.margin_right")) {
        	style.getFloat("style.label.margin_right");
        }
        
        float defWidth = UtilsApp.gsAppCfg.getFloat("widget.root.style.rate");
        if (defWidth > 0.001 && rateWidth < defWidth) {
        	rateWidth = defWidth;
        } else {
        	if (style.has("rate")) {
        		rateWidth = style.getFloat("rate");
        	}
        	if (rateWidth < 0.01) {
        		rateWidth = 0.5f * (ih / iw);
        	}
        }
        lp.leftMargin = (int) (vrect.width() * rateWidth);
        lp.topMargin = (int) (vrect.height() * 0.1);
        // Example: a 1000x100 row, rate 0.3, width_rate 2 gives a text width of 700 - 8 - 200 =
        // 492. The button then starts at 300 + 492 + 1 = 793 and is 190 wide and 90 tall.
        lp.width = (int) (vrect.width() * (1.0f - rateWidth) - vrect.height() * 0.08 - vrect.height() * width_rate);
        lp.height = (int) (vrect.height() * 0.9);
        if (!icon.isEmpty()) {
        	lp.leftMargin = (int) (lp.leftMargin + vrect.height() * 1.1);
        	lp.width = (int) (vrect.width() - vrect.height() * 0.08 - lp.leftMargin - vrect.height() * width_rate);
        }
        
        RelativeLayout.LayoutParams lp_button = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp_button.leftMargin = lp.leftMargin + lp.width + 1;
        lp_button.topMargin = (int) (vrect.height() * 0.1);
        lp_button.height = (int) (vrect.height() * 0.9f);
        lp_button.width = (int) (vrect.height() * (width_rate - 0.1));
        
        mlayout.addView(text, lp);
        mlayout.addView(button, lp_button);
    }
    
    /**
     * Draws a 2-pixel line along the bottom of a list row, only when "separator.enable" is exactly
     * "1".
     */
    public void styleSeparator(RelativeLayout mlayout, Rect vrect) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
    	String icon = _node.get("icon");
        float margin_left = style.has("style.label.margin_left") ? style.getFloat("style.label.margin_left") : 0.2f;  
        if (style.has("style.label.margin_right")) {
        	style.getFloat("style.label.margin_right");
        }
        
		if (style.get("separator.enable").compareTo("1") == 0) {
			View view = new View(_parent.getContext());
			String cline = style.get("separator.color");
			if (!cline.isEmpty()) {
				view.setBackgroundColor(DensityUtil.getRgb(cline));
			} else {
				view.setBackgroundColor(_parent.getResources().getColor(R.color.devide_line));
			}

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// The line starts where the row's content starts: after the icon (1.1h) when there is
			// one, at margin_left times the height otherwise, or at 0 when "separator.full" is
			// "1". It always runs to the right edge.
			if (icon.isEmpty()) {
				if (style.get("separator.full").equals("1")) {
					lp.leftMargin = 0;
				} else {
					lp.leftMargin = (int) (vrect.height() * margin_left);
				}
			} else {
				lp.leftMargin = (int) (vrect.height() * 1.1);
			}
			lp.topMargin = vrect.height() - 2;
			lp.width = vrect.width() - lp.leftMargin;
			lp.height = 2;
			mlayout.addView(view, lp);
		}
	}
    
    /**
     * Static background helper that resolves "stylelink" on the given node. Precedence:
     * transparent, '@' resource name or image path, colour parsed by getRgb, then layer.
     */
    public static void styleBackground(TreeNode _node, View _layout) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
        String image = style.get("style.background.image");
        if (image.equalsIgnoreCase("transparent")) {
        	_layout.setBackgroundResource(R.drawable.transparent);
        } else if (!image.isEmpty()) {
        	if (image.charAt(0) == '@') {
    			int resid = ResUtil.getDraw(image);
    			if (resid > 0) {
    				_layout.setBackgroundResource(resid);
    			}
    		} else {
    			_layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), image));
    		}
        } else {
        	if (style.has("style.background.color")) {
            	_layout.setBackgroundColor(DensityUtil.getRgb(style.get("style.background.color")));
        	} else {
            	if (style.has("style.layer")) {
                	_layout.setBackground(DensityUtil.getLayerStatus(style.node("style.layer")));
            	}
        	}
        }
    }
    
    /**
     * Same precedence applied to a caller-supplied style node, which is replaced by its linked
     * app-config node when it carries "stylelink".
     */
    public void styleBackground(View _layout, TreeNode style) {
		if (!style.get("stylelink").isEmpty()) {
	 		style = UtilsApp.gsAppCfg().node(style.get("stylelink"));  
		}
        String image = style.get("style.background.image");
        if (image.equalsIgnoreCase("transparent")) {
        	_layout.setBackgroundResource(R.drawable.transparent);
        } else if (!image.isEmpty()) {
        	if (image.charAt(0) == '@') {
    			int resid = ResUtil.getDraw(image);
    			if (resid > 0) {
    				_layout.setBackgroundResource(resid);
    			}
    		} else {
    			_layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), image));
    		}
        } else {
        	if (style.has("style.background.color")) {
            	_layout.setBackgroundColor(DensityUtil.getRgb(style.get("style.background.color")));
            	_layout.setBackground(DensityUtil.getLayerStatus(style.node("style.layer")));
        	} else {
            	if (style.has("style.layer")) {
                	_layout.setBackground(DensityUtil.getLayerStatus(style.node("style.layer")));
            	}
        	}
        }
    }
    
    /**
     * Instance form that resolves the style from _node.
     */
    public void styleBackground(View _layout) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
        String image = style.get("style.background.image");
        if (image.equalsIgnoreCase("transparent")) {
        	_layout.setBackgroundResource(R.drawable.transparent);
        } else if (!image.isEmpty()) {
        	if (image.charAt(0) == '@') {
    			int resid = ResUtil.getDraw(image);
    			if (resid > 0) {
    				_layout.setBackgroundResource(resid);
    			}
    		} else {
    			_layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), image));
    		}
        } else {
        	if (style.has("style.background.color")) {
            	_layout.setBackgroundColor(DensityUtil.getRgb(style.get("style.background.color")));
            	_layout.setBackground(DensityUtil.getLayerStatus(style.node("style.layer")));
        	} else {
            	if (style.has("style.layer")) {
                	_layout.setBackground(DensityUtil.getLayerStatus(style.node("style.layer")));
            	}
        	}
        }
    }
    
    /**
     * List-row form; the precedence is the same as styleBackground.
     */
    public void styleListBackground(View _layout, Rect vrect) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
        String image = style.get("style.background.image");
        if (image.equalsIgnoreCase("transparent")) {
        	_layout.setBackgroundResource(R.drawable.transparent);
        } else if (!image.isEmpty()) {
        	if (image.charAt(0) == '@') {
    			int resid = ResUtil.getDraw(image);
    			if (resid > 0) {
    				_layout.setBackgroundResource(resid);
    			}
    		} else {
    			_layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), image));
    		}
        } else {
        	if (style.has("style.background.color")) {
            	_layout.setBackgroundColor(DensityUtil.getRgb(style.get("style.background.color")));
            	_layout.setBackground(DensityUtil.getLayerStatus(style.node("style.layer")));
        	} else {
            	if (style.has("style.layer")) {
                	_layout.setBackground(DensityUtil.getLayerStatus(style.node("style.layer")));
            	}
        	}
        }
    }

    /**
     * Adds the row icon as a square of 0.8 of the row height, 0.1h from the top so it is
     * vertically centred. It sits 0.2h from the left, shifted right by "offset" as a fraction of
     * the row width. Nothing is added when the node has no "icon".
     */
    public void addListIcon(RelativeLayout mlayout, Rect vrect) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
    	String icon = _node.get("icon");
        float offset = 0;
        if (style.getFloat("offset") > 0) {
        	offset = vrect.width() * style.getFloat("offset");
        }
		if (!icon.isEmpty()) {
			ImageView imageView = new ImageView(_parent.getContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = (int) (vrect.height() * 0.2) + (int) offset;
			lp.topMargin = (int) (vrect.height() * 0.1f);
			lp.width = (int) (vrect.height() * 0.8f);
			lp.height = (int) (vrect.height() * 0.8f);
			imageView.setImageBitmap(ImageLoader.getBitmap(_parent.getContext(), icon));
			mlayout.addView(imageView, lp);
		}
    }

    /**
     * Adds a right-edge arrow. Unlike the icon, the image name is read from the resolved style
     * rather than from _node. The arrow is stored in _arrow.
     */
    public void addListArrow(RelativeLayout mlayout, Rect vrect) {
		TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));  
        String arrow = style.get("arrow");
        double font_rate = 0.5;
        // The arrow's size fraction reuses a fractional "style.label.size" when present, otherwise
        // 0.5.
        if (!style.get("style.label.size").isEmpty() && style.getDouble("style.label.size") < 1) {
			font_rate = style.getDouble("style.label.size");
        } 
        if (!arrow.isEmpty()) {
            _arrow = new ImageView(_parent.getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The arrow's left edge is 0.7h from the right and it is vertically centred. For h =
            // 100 at rate 0.5 it is 50x50 at top 25, ending 20 pixels short of the row's right
            // edge.
            lp.leftMargin = (int)(vrect.width() - vrect.height() * 0.7);
            lp.topMargin = (int)(vrect.height() * (1.0 - font_rate) / 2);
            lp.width = (int) (vrect.height() * font_rate);
            lp.height = (int) (vrect.height() * font_rate);
            _arrow.setImageBitmap(ImageLoader.getBitmap(_parent.getContext(), arrow));
            mlayout.addView(_arrow, lp);
        }
    }
   
    /**
     * Fills lp for a button according to "align.mode". An empty mode insets the rect horizontally
     * by the offset. Other modes anchor the button left, right, bottom-left, bottom-right or
     * bottom-centre of mlayout's pixel size. Any other mode leaves lp untouched.
     */
    protected void resetRect(Button _button, TreeNode obj, MyRelativeLayout mlayout, Rect rect, RelativeLayout.LayoutParams lp) {
        RelativeLayout.LayoutParams cLayout = (RelativeLayout.LayoutParams) mlayout.getLayoutParams();
        int height = mlayout._ih;
        int width = mlayout._iw;
        float offset = obj.getFloat("offset");
        TreeNode align = obj.node("align");
        String mode = align.get("mode");
        // an offset above 0.97 is taken as an absolute value
        if (!(offset > 0.97)) {
            // A zero or missing offset becomes 15% of the rect width, and a fraction up to 0.97 is
            // scaled by the width. Example: width 400 with no offset gives 60, so in the empty
            // mode the button is 280 wide, starting 60 in.
            if (offset < 0.001) {
            	offset = rect.width() * 0.15f;
            } else {
            	offset = offset * rect.width();
            }
        }
        // The height is 0.99 of the rect rather than the full height, leaving a one-percent sliver
        // at the bottom.
        if (mode.isEmpty()) {
        	lp.leftMargin = (int) (rect.left + offset);
        	lp.topMargin = rect.top;
        	lp.width = (int) (rect.width() - offset * 2);
        	lp.height = (int) (rect.height() * 0.99f);
        } else if (mode.equals("left")) {
    		float h = align.getFloat("height");
    		if (h < 0.1) {h = rect.bottom;}
    		float m = align.getFloat("scale");
    		float mb = align.getFloat("marginTop");
        	// The "scale" value sets the button width as a fraction of the rect width. The left
        	// margin comes straight from "marginLeft" in pixels.
        	lp.leftMargin = (int) align.getFloat("marginLeft");
        	lp.rightMargin = align.getInt("marginRight");
        	lp.topMargin = rect.top;
        	lp.width = (int) (rect.width() * m);
        	lp.height = rect.height();
        } else if (mode.equals("right")) {
    		float h = align.getFloat("height");
    		if (h < 0.1) {h = rect.bottom;}
    		float m = align.getFloat("scale");
    		float mb = align.getFloat("marginTop");
        	// Anchors to the right: the left edge is the parent width minus the right margin minus
        	// the scaled width.
        	lp.leftMargin = (int) (width - align.getFloat("marginRight") - rect.width() * m);
        	lp.rightMargin = align.getInt("marginRight");
        	lp.topMargin = rect.top;
        	lp.width = (int) (rect.width() * m);
        	lp.height = rect.height();
        } else if (mode.equals("leftBottom")) {
    		float h = align.getFloat("height");
    		if (h < 0.1) {h = rect.bottom;}
    		float m = align.getFloat("scale");
    		float mb = align.getFloat("marginBottom");
    		// The top is placed so that the bottom edge sits "marginBottom" pixels above the
    		// parent's bottom.
    		float mt = height - mb - rect.height();
        	lp.leftMargin = (int) align.getFloat("marginLeft");
        	lp.rightMargin = align.getInt("marginRight");
        	lp.topMargin = (int) mt;
        	lp.width = (int) (rect.width() * m);
        	lp.height = rect.height();
        } else if (mode.equals("rightBotton") || mode.equals("rightBottom")) {
    		float h = DensityUtil.dip2px(mlayout.getContext(), align.getFloat("height"));
    		if (h < 0.1) {
    			h = rect.bottom;
    		}
    		float m = align.getFloat("scale");
    		float mb = align.getFloat("marginBottom");
    		float mt = height - mb - h;
        	lp.leftMargin = (int) (width - align.getFloat("marginRight") - rect.width() * m);
        	lp.rightMargin = align.getInt("marginRight");
        	lp.topMargin = (int) mt;
        	lp.width = (int) (rect.width() * m);
        	lp.height = (int) h;
        	_button.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        } else if (mode.equals("centerBotton")) {
    		float h = align.getFloat("height");
    		// A missing height falls back to the rect height; otherwise the dp value is converted
    		// to pixels. The scaled width is centred horizontally in the parent.
    		if (h < 0.1) {h = rect.height();} else {
    			h = DensityUtil.dip2px(mlayout.getContext(), h);
    		}
    		float m = align.getFloat("scale");
    		float mb = align.getFloat("marginBottom");
    		float mt = height - mb - h;
        	lp.leftMargin = (int) ((width - rect.width() * m) / 2);
        	lp.topMargin = (int) mt;
        	lp.width = (int) (rect.width() * m);
        	lp.height = (int) h;
        }
    }

    /**
     * Base implementation only records the parent and view index, then returns -1 without building
     * any view.
     */
    public int create(int vidx, MyRelativeLayout parent, TreeNode obj, Rect prect, float rateWidth){
    	_parent = parent;
		_vidx = vidx;
    	return -1;
    }
 
    public String getLabel(){return "";}
    
    public void setId(String id){_id = id;}
    
    public String getId(){return _id;}

    public void setField(String id){}
   
    public void flashing(int type, int count){}

    /**
     * An empty suffix is ignored, so a previously set value survives.
     */
    public void setTrans(String trans){if(!trans.isEmpty()){_trans = trans;}}
   
    public void setOriVid(int ori_vidx){_ori_vid = ori_vidx;}
    
    public String getTrans(){return _trans;}
   
    public View getLayout(){return _layout;}
    
    public View getView(){return _gv;}
    
    public void onResize(){}
    
    public void changeLang(TreeNode lang){}
    
    public TextView getTextView(){return _text;}
    
    /**
     * Makes the field focusable and focuses it, then asks the input method to show the keyboard
     * 300 ms later on a Timer thread. Any exception there is printed rather than propagated. A
     * null field does nothing.
     */
    public static void showKeyBoard(final EditText editText) {
        if (editText != null) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(editText, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300);
        }
    }

    /**
     * Lifecycle and data hooks with neutral defaults. Both updateField and setField(TreeNode)
     * report true, verify reports false, and getObject returns null.
     */
    public void viewDidAppear(){}
    public void viewDidDisappear(){}
    public boolean updateField(TreeNode obj){return true;}
    public  boolean setField(final TreeNode obj){ return true;}
    public boolean getVisibility() {return true;}
    public boolean verify(){return false;}
    public Object getObject(){return null;}
    public void onDestroy() {}
    public void onTrigger(int vidx, TreeNode cmd) {}
    public void onCreate(Bundle savedInstanceState) {}
    public void saveField() {}
    
	/**
	 * A click handler is installed only when "clickable" is exactly "1". It dispatches _node with
	 * the transaction name _trans plus "trans_subfix".
	 */
	public void setActions(View view) {
		if (_node.get("clickable").equals("1")) {
			view.setClickable(true);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
				}
			});
		}

		// Any "longclick" subtree becomes the command for a long press. Returning false leaves the
		// long click unconsumed, so the regular click handling may still run.
		if (_node.has("longclick")) {
			view.setLongClickable(true);
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					CmdHelper.viewAction(_vidx, _widget, _node.node("longclick"), null, _trans + _node.get("trans_subfix"));
					return false;
				}
			});
		}
	}    
    
	/**
	 * Builds and shows a non-cancelable agreement dialog that holds a web page at 70% of the app
	 * height. "service" and the default privacy page come from app config, or from a
	 * language-specific default address when unset. "other" loads the node's "other_url".
	 */
	public Dialog createLoadingDialog(String url) {
		// 得到加载view
		View v = LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.dialog_privacy, null);
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);
		final Button ok = (Button) v.findViewById(R.id.ok);
		final Button cancel = (Button) v.findViewById(R.id.cancel);
		WebView web = (WebView) v.findViewById(R.id.webview);
		ViewGroup.LayoutParams params = web.getLayoutParams();
		params.height = (int) (MainActivity._app_height * 0.7f);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		web.setLayoutParams(params);

		if (url.equals("service")) {
			String wloc = UtilsApp.gsAppCfg().get("widget.agreement.service");
			if (wloc.isEmpty()) {
				wloc = "http://d.vendor.example/app/common/" + Lang.get("lang.sys.language.code")+ "/service.html";
			}
			web.loadUrl(wloc);
		} else if (url.equals("other")) {
			web.loadUrl(_node.get("other_url"));
		} else {
			String wloc = UtilsApp.gsAppCfg().get("widget.agreement.privacy");
			if (wloc.isEmpty()) {
				wloc = "http://d.vendor.example/app/common/" + Lang.get("lang.sys.language.code")+ "/privacy.html";
			}
			web.loadUrl(wloc);
		}

		// The lock time comes from "locktime" but is never below 6 seconds.
		_delay = _node.getInt("locktime");
    	if (_delay < 6) {_delay = 6;}
		cancel.setText(Lang.get("lang.web.privacy.cancel"));
		// With "agreement" set to "1", the OK button is usable immediately and Cancel is hidden.
		// Otherwise OK stays disabled and shows the remaining seconds.
		if (_node.get("agreement").equals("1")) {
			ok.setText(Lang.get("lang.web.privacy.ok"));
			cancel.setEnabled(false);
			cancel.setVisibility(View.GONE);
			ok.setTextColor(Color.RED);
		} else {
			ok.setText(Lang.get("lang.web.privacy.ok") + "(" + _delay + ")");
			ok.setEnabled(false);
			web.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The countdown starts only after the page finishes loading. It ticks every
					// 1000 ms after an initial 1000 ms, decrementing the shared _delay on the
					// timer thread and posting the label change to the UI thread.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							_delay--;
							if (_delay > 0) {
								MainActivity._mainAct.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String txt = Lang.get("lang.web.privacy.ok") + "(" + _delay + ")";
										ok.setText(txt);
									}
								});
							} else {
								// When the count reaches zero, OK is relabelled without the
								// number, enabled and coloured red, and the timer is cancelled so
								// no further ticks run.
								MainActivity._mainAct.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String txt = Lang.get("lang.web.privacy.ok");
										ok.setText(txt);
										ok.setEnabled(true);
										ok.setTextColor(Color.RED);
									}
								});
								timer.cancel();
							}
						}
					}, 1000, 1000);
				}
			});
		}
		// 创建自定义样式dialog
		loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		Window dialogWindow = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		dialogWindow.setWindowAnimations(R.style.PopWindowAnimStyle);

		// Both buttons only dismiss the dialog; neither records a choice.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.dismiss();
			}
		});

		// Showing is posted to the UI thread, so the method can return the dialog before it is
		// actually visible.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingDialog.show();
			}
		});
		return loadingDialog;
	}
    
    // 用户隐私政策协议
	protected class MyClickSpan extends ClickableSpan {
		/**
		 * Page key handed to createLoadingDialog: "service", "other", or anything else for the
		 * privacy page.
		 */
		String _url;

		public MyClickSpan(String type) {
			super();
			_url = type;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
			super.updateDrawState(ds);
		}

		/**
		 * Tapping the span opens the agreement dialog for the page key given at construction.
		 */
		@Override
		public void onClick(View widget) {
			createLoadingDialog(_url);
		}
	}
}
