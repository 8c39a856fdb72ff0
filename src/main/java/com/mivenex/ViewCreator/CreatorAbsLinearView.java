/*
 * Builds a linear container from a configuration node, creates its children inside it, and handles
 * click marking, field-driven visibility, styling and a collapse and expand trigger. Two views
 * take part: _layout, a MyLinearLayout passed as parent to ViewHelper.create and returned by
 * getView, and _mview, the LinearLayout that is added to the parent view and linked to _layout
 * through _layout._layout. create sets sizes and the child viewport in _rect, creates the
 * children, then styles and attaches _mview. onResize and onTrigger recompute sizes through
 * initSize and reapply them. A global mark in UtilsApp.gsTrans records which index, for a given
 * id, shows the pressed background.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyLinearLayout;
import com.mivenex.View.MyRelativeLayout;

import java.util.List;

public class CreatorAbsLinearView extends IViewCreator {	
	
	 MyLinearLayout _layout;
	 LinearLayout _mview;
	 /**
	  * Child viewport in local coordinates, from the origin to iw by ih.
	  */
	 Rect _rect;
 	// 创建组件
	@Override
	public int create(int role, MyRelativeLayout v, TreeNode node, Rect location, float trans) {
		
		_rect = new Rect();
		super.create(role, v, node, location, trans);
		
		_vidx = role;
		_layout = new MyLinearLayout(v.getContext());
		_layout._title_height = v._title_height;
		_mview = new LinearLayout(v.getContext());
		_layout.setClipToPadding(false);
		_layout.setClipChildren(false);
		_gv = _layout;
		_trans = v.trans();
		_prect = new Rect(location);
		_node = node; 
		_parent = v;
		initSize();
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    lay.leftMargin = (int) (il);
	    lay.topMargin = (int) (it);
	    lay.width = (int) (iw);
	    lay.height = (int) (ih);   
	    _layout._iw = (int) (iw);
	    _layout._ih = (int) (ih);
	    // Logical size for children: logic_width and logic_height when positive, else w and h.
	    _layout._vw = _node.getInt("logic_width") > 0 ? _node.getInt("logic_width") : w;
	    _layout._vh = _node.getInt("logic_height") > 0 ? _node.getInt("logic_height") : h;
	    _layout._ctrl = v._ctrl;
	    _rect.left = 0;
	    _rect.top = 0;
	    _rect.right = (int) (iw);
	    _rect.bottom = (int) (ih);
	     
	    
	    // 高度不定，依赖子元素
	    if ((int) (ih) == 0) {
	    	
	    	// With zero height, children get the parent's height, since the final height depends
	    	// on them.
	    	_layout._ih = v._ih;
	    	_rect.bottom = v._ih;
	    }
	     
		 createChild(node);
		 styleBackground(_mview);
		 
		 String align = _node.get("style.align");
		 if (align.equals("center"))
			 _mview.setGravity(Gravity.CENTER);
		 else if (align.equals("right"))
			 _mview.setGravity(Gravity.END);
		 
		 // Only an explicit 0 hides the container at the start; a missing value leaves it shown.
		 if (_node.get("visibile.default").equals("0"))
			 _mview.setVisibility(View.GONE);
		 
		 // Background precedence is image, then color, then layer, each replacing what
		 // styleBackground set.
		 if (!_node.get("style.background.image").isEmpty()) 
			 _mview.setBackground(ImageLoader.getDrawable(v.getContext(), _node.get("style.background.image")));
		 else if (!_node.get("style.background.color").isEmpty()) 
			 _mview.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.color")));
		 else if (_node.has("style.layer")) 
			 _mview.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
		 
		 if (_node.has("style.alpha"))
			 _mview.setAlpha(_node.getFloat("style.alpha"));
		 
		 if (_node.get("clickable").equals("1")) {
			
			 _mview.setClickable(true);
			 _mview.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View view) {  
	                	// The instances under the previously marked index and this id get the
	                	// status background back, this index becomes the mark, and this view shows
	                	// the pressed background.
	                	if (_node.get("background_mark").equals("1") && !_node.get("id").isEmpty()) {
			    			
			    			TreeNode trans = UtilsApp.gsTrans();
			    			 
			    			List<IViewCreator> creators = ViewHelper.getCreators(trans.getInt("sys_info.background_mark" + _node.get("id")), _node.get("id"));
			    			 
			    			if (creators != null) {
					    		 
								for (int i = 0; i < creators.size(); i++) {
						    		  
									((MyRelativeLayout)creators.get(i).getView()).setBackground(DensityUtil.getLayerStatus(_node.node("style.layer")));
						    	}
					    	}
			    			
			    			trans.set("sys_info.background_mark" + _node.get("id"), "" + _vidx);
			    			_mview.setBackground(DensityUtil.getLayerPress(_node.node("style.layer")));   
	                	}
	                	
	                	// The action runs whether or not marking applied.
	                	if (_node.has("action"))
	                        CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
	                }
	            });
		 }
		 
		if (_node.get("horizontal").equals("1"))
			_mview.setOrientation(LinearLayout.HORIZONTAL);
		else
			_mview.setOrientation(LinearLayout.VERTICAL);
		
		RelativeLayout.LayoutParams lay2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Width and height both nonzero fix margins and size; width only keeps wrapped height;
		// height only sets height with full width and no margins; neither gives full width and
		// wrapped height.
		if ((int) (iw) != 0) {

			if ((int) (ih) != 0) {
				
				lay2.leftMargin = (int) (il);
				lay2.topMargin = (int) (it);
				lay2.width = (int) (iw);
				lay2.height = (int) (ih);   
			} else {
				lay2.width = (int) (iw);
				lay2.leftMargin = (int) (il); 
				lay2.topMargin = (int) (it); 
			}
		} else {

			if ((int) (ih) != 0) {

				lay2.height = (int) (ih);   
			}
		} 
		 v.addView(_mview, lay2);
		
		// Zero when the height is left to the children.
		return (int) (ih);
	}
	
	@Override
	public void onResize() {
		
		MyRelativeLayout v = _parent;
		 
		initSize();
		 
		if (_node.has("style.layer"))
			_layout.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
		
		_layout._iw = (int) (iw);
	    _layout._ih = (int) (ih);
	    
	    // The params are of the parent's kind: a linear parent's inside another linear view, else a
	    // relative layout's.
	    ViewGroup.MarginLayoutParams lay2 = v instanceof MyLinearLayout
	    		? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
	    		: new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    lay2.leftMargin = (int) (il);
	    lay2.topMargin = (int) (it);
	    lay2.width = (int) (iw);
	    lay2.height = (int) (ih);
	       
	  // 自身内部
		_mview.setLayoutParams(lay2);
	}
	
	protected void createChild(TreeNode node) {
		 
		// 内部首先创建subview

		// 子元素窗口rect没有改变，仅仅需要更新子元素在窗口中所占坐标
		 Rect viewport = new Rect(_rect);
		 
		// 父元素转换本地坐标
		 _layout._layout = _mview;
		  
         // Children are created into _layout with a copy of _rect as their viewport.
         ViewHelper.create(  _widget /* 父组建 */, 
	                          node /* 配置树 */, 
						      _layout /* _parent */, 
	                          viewport, 
	                          _vidx);
         
         // With auto_height 1 the height becomes the viewport height after ViewHelper.create
         // returns, and onResize reapplies the layout.
         if (_node.get("auto_height").equals("1")) { 
        	 ih = viewport.bottom - viewport.top;
        	 onResize();
         }
	}
	 
	// 更新字段值
	@Override
	public boolean updateField(TreeNode field) {
		
		 TreeNode visibleNode = _node.node("visibile"); 
		 String index_field = _node.get("field");
		 
		 if (_layout == null) 
			 return true;
		  
		 // Restores the pressed background while the global mark still holds this index, as after
		 // a refresh.
		 if (_node.get("background_mark").equals("1") && !_node.get("id").isEmpty()) {
			
			TreeNode trans = UtilsApp.gsTrans();
			if (trans.getInt("sys_info.background_mark" + _node.get("id")) == _vidx)
				_layout.setBackground(DensityUtil.getLayerPress(_node.node("style.layer"))); 
		}
		
		// 组建不可见
		if (!ViewHelper.checkRole(_node)) {

			if (_layout.getVisibility() == View.VISIBLE)
				_layout.setVisibility(View.GONE);
		 
	    	return true;
		}	
	    	 
		 // 组建更新字段
		 if (!_node.has("field"))  {
			 
			 // 必须可见
			 if (_layout.getVisibility() == View.GONE)
			     _layout.setVisibility(View.VISIBLE);
			 
			 return true;
		}
		
		// The value comes from the formatted field when field is nonempty, else from a binding;
		// with neither, visibility is left unchanged.
		String value = null; 
		
		// 设置字段方式
		if (!index_field.isEmpty()) 
			value = FormatterHelper.get(_node /* 组建配置配置数 */, 
    				                    field /* 字段值 */); 
		else if (ViewHelper.hasBind(_node))
			value = ViewHelper.getBind(_node);
		
	    if (value != null) {
	    	
	    	String key = value;
	    	// Same lookup as the label: value x selects visibile.x, an empty value selects
	    	// visibile.empty or visibile.default, and a missing entry falls back to default. Here
	    	// only 0 hides; any other result, an empty one included, shows _mview.
	    	if (key.isEmpty()) {
				 
				 key = "empty"; 	// 空字段
				 if (visibleNode.get(key).isEmpty())
					 key = "default";
			 }
			 
			 value = visibleNode.get(key);
			 if (value.isEmpty())
			     value = visibleNode.get("default");
			 _mview.setVisibility(value.equals("0") ? View.GONE : View.VISIBLE);
	    }
	    
	    if (!_node.get("stylefield").isEmpty() && !field.get(_node.get("stylefield")).isEmpty()) 
	    	updateStyle(field.get(_node.get("stylefield")));
	  
		return true;
	}
	
	public void updateStyle(String suffix) {
		 
		TreeNode style = _node.node("style");
		// A missing suffixed block falls back to the base style block, so an unknown suffix
		// restores the default look.
		if (_node.has("style" + suffix))  
			  
			style = _node.node("style" + suffix); 
			 
		// A background color wins over a layer; with neither, the background stays.
		String clr = style.get("background.color");
		if (! clr.isEmpty())
			_layout.setBackgroundColor(DensityUtil.getArgb(clr));
		else if (style.has("layer"))
			_layout.setBackground(DensityUtil.getLayer(style.node("layer")));
		 
		if (style.has("alpha"))
			_layout.setAlpha(style.getFloat("alpha"));
	}
	
	// 获取标签
	@Override
	public String getLabel() {
		 
		return "";
	}
	
	@Override
	public View getView() {
		 
		return _layout;
	}

	@Override
	public void changeLang(TreeNode node) {
	}

	// 按钮等控件不设置内容
	@Override
	public boolean setField(TreeNode field) {
		 
		return true;
	}
	
	@Override
	public boolean verify() {
		 
		return false;
	}
	
	@Override
	public void onTrigger(int trigger, TreeNode input) {
  		
		if (_layout == null)
			return ;
		   
	    int min_height = _node.getInt("min_height");
	    int max_height = _node.getInt("max_height");
	    // Only pop_updown is handled, and only when max_height is positive.
	    if (input.get("trigger_event").equals("pop_updown")) {
	    	 if (max_height > 0) {
	    		  
	    		  RelativeLayout.LayoutParams lay1 = (RelativeLayout.LayoutParams)_layout.getLayoutParams();
		    	  
		     // 当前已展开到最大高度
		     boolean expanded = Math.abs(lay1.height - max_height * _parent._sx) < 1.0f;
	        if (expanded) {
	        	
	        	 // The new height is stored as pheight so that initSize computes ih from it.
	        	 _node.set("pheight", "" + min_height);
	        } else {
	        	
	        	 _node.set("pheight", "" + max_height);
	        }
	        
	        initSize();
	        
	        lay1.leftMargin = (int)(il);
	        lay1.topMargin = (int)(it);
	        lay1.width = (int)(iw);
	        lay1.height = (int)ih;
		    _layout.setLayoutParams(lay1);
		    
		    // Collapsing plays the pop-down animation, expanding the pop-up one.
		    if (expanded)
		        _layout.setAnimation(ConfigActivity.getPopDownAnimation());
		    else 
		    	_layout.setAnimation(ConfigActivity.getPopUpAnimation());
		    
		    // Passes this index to ViewHelper.onResize once the new height is applied.
		    ViewHelper.onResize(_vidx);
	    	 }
	    }
	}
}
