/*
 * Builds a ButtonListView in a MyRelativeLayout from a config node and keeps its visibility and
 * background image in step with a data node. create makes the view, positions it from the
 * il/it/iw/ih values that initSize computes, and hands it the node and a local rect. updateField
 * reads the config's "visibile" and "image" subnodes and uses values from the incoming node as
 * keys into them. onResize and updateField use _view without a null check, so create must run
 * before either.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsBtnList extends IViewCreator
{
	/**
	 * Set by create; changeLang and setTrans check it for null, so they can be called before
	 * create.
	 */
	ButtonListView _view;
	/**
	 * Image key last applied as the background, so the same drawable is not loaded again on each
	 * update; null once the background is cleared.
	 */
	String _simg;
	
	int _input;
	
	public void changeLang(TreeNode node)
	{
		if( _view != null )
			_view.changeLang(node);
	}
	
	@Override
	public void onResize() 
	{
		// Recomputes il/it/iw/ih from the stored parent rect before the layout params are rebuilt
		// with the same sizing as create.
		initSize();			
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) this.il;
		lp.topMargin = (int) this.it;
		lp.width = (int)this.iw;
		lp.height = (int)this.ih;
		_view.setLayoutParams(lp);
	}
	
	public void setTrans(String action)
	{
		// Stored on the creator even when no view exists yet, and copied onto the view when it
		// does.
		_trans = action;
		if( _view != null )
			_view._trans = action;
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float ratio) 
	{
		Rect rectView = new Rect();
		
		super.create(vidx, parent, node, rect, ratio);
		
		_view = new ButtonListView(vidx, parent, _widget);
		_prect = new Rect(rect);
		_node = node;		
		_parent = parent;
		
		initSize();
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) this.il;
		lp.topMargin = (int) this.it;
		lp.width = (int)this.iw;
		lp.height = (int)this.ih;
		
		// The rect handed to the view starts at its own origin and has the layout size, e.g. iw
		// 300 and ih 80 give (0,0,300,80).
		rectView.top = 0;
		rectView.left = 0;
		rectView.right = lp.width;
		rectView.bottom = lp.height;
		_view.initView(_node, rectView);
		
		parent.addView(_view, lp);
		
		// Reports the height it uses only when hasspace is "1"; otherwise it returns 0.
		if( node.get("hasspace").equals("1") )
		{
			return ((int)ih);
		}
		return 0;
	}

	@Override
	public boolean verify() 
	{
		return false;
	}

	@Override
	public String getLabel() 
	{
		return null;
	}
	
	@Override
	public boolean setField(TreeNode node) 
	{
		return true;
	}

	@Override
	public boolean updateField(TreeNode node) 
	{
		// The value of the configured field picks a key in visibile; an empty value becomes
		// "default", and a key with no entry falls back to the "default" entry.
		TreeNode vis = _node.node("visibile");
		String field = _node.get("field");
		if( !field.isEmpty() )
		{
			String key = node.get(field);		
			if( key.isEmpty() )
				key = "default";

			String visibility = vis.get(key);
			if( visibility.isEmpty() )
			{
				visibility = vis.get("default");
			}
			// Only "1" or "true" in any case shows the view; anything else hides it and returns
			// before the image is touched.
			if( visibility.equals("1") || visibility.equalsIgnoreCase("true") )
			{
				if( _view.getVisibility() != View.VISIBLE )
					_view.setVisibility(View.VISIBLE);
			}
			else
			{
				if( _view.getVisibility() != View.GONE )
					_view.setVisibility(View.GONE);
				return true;
			}

			// build the image key from field, field1, field2, ... until an empty value
			TreeNode img = _node.node("image");
			field = _node.get("field");
			// Example: with field "a" and field1 "b", and a node holding a="x" and b="", opt
			// becomes "x" and the loop stops after reading b.
			int i = 0;
			String val, opt = "";
			do 
			{
				val = node.get(field);
				opt += val;
				i++;
				field = _node.get("field" + i);
			} while( !val.isEmpty() );
			
			if( opt.isEmpty() ) opt = "default";
			String s = img.get(opt);
			if( s.isEmpty() )
				s = img.get("default");
			// A non-empty key loads its drawable only when it differs from _simg; an empty one
			// clears the background with resource 0.
			if( !s.isEmpty() )
			{
				if( !s.equals(_simg) )
				{
					_simg = s;
					_view.setBackground(ImageLoader.getDrawable(_view.getContext(), s));
				}
			}
			else
			{
				_simg = null;
				_view.setBackgroundResource(0);				
			}
		}
		return true;
	}
} // CreatorAbsBtnList
