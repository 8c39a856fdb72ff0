/*
 * Builds an image view that opens an option picker when tapped and keeps the selected option's
 * value in _val. create loads the first-level options from the node's option children, filtered by
 * platform, into a label list plus label-to-value and value-to-label maps. It can also add
 * repeated second and third levels, and it wires the picker's selection to bindings and actions.
 * updateField resolves an incoming value to a known option or the defaults, then chooses
 * visibility and the shown image from the visibile and image tables, while setField writes _val
 * out. LoadImage fetches a bitmap from a URL on its own thread and sets it on the view on the UI
 * thread.
 */
package com.mivenex.ViewCreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.bigkoo.pickerview.OptionsPickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreatorAbsImgPicker extends IViewCreator
{
	LImageView							_view;
	OptionsPickerView					_poView;
	/**
	 * _mkey maps option labels to values and _mval maps values back to labels, while _opts keeps
	 * the labels in enumeration order, which is also the picker's index order.
	 */
	Map<String, String>					_mkey		= new TreeMap<String, String>();
	Map<String, String>					_mval		= new TreeMap<String, String>();
	Map<String, TreeNode>				_mvals		= new TreeMap<String, TreeNode>();
	List<String>						_opts		= new ArrayList<String>();
	ArrayList<ArrayList<String>>		_opts2;
	ArrayList<ArrayList<ArrayList<String>>>	_opts3;
	int									_size1		= 0;
	int									_size2		= 0;
	int									_size3		= 0;
	String								_key		= "";
	String								_val		= "";
	String								_val2		= "";
	/**
	 * _dkey and _dval are the default label and value that updateField uses when it meets a value
	 * no option has.
	 */
	String								_dkey		= "";
	String								_dval		= "";
	String								_simg;
	String								_sbg;
	String								_fld;
	int									_idx;
	TreeNode							_act;
	int									_min;
	int									_max;
	String								_path		= "";
	/**
	 * _selidx keeps the first-level index picked while an action runs, so finishExecute can read
	 * it later.
	 */
	int									_selidx		= 0;

	@Override
	// 尺寸发生改变
	public void onResize()
	{
		this.initSize();
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		param.leftMargin = (int)il;
		param.topMargin = (int)it;
		param.width = (int)iw;
		param.height = (int)ih;
		_view.setLayoutParams(param);
	}
	
	@Override
	public int create(final int idx, MyRelativeLayout widget, TreeNode node, Rect rParent, float dhight)
	{
		super.create(idx, widget, node, rParent, dhight);
		
		_gv = _view = new LImageView(widget.getContext());
		
		_vidx = idx;
		_prect = new Rect(rParent);
		_node = node;
		_parent = widget;
		this.initSize();
		
		//分类赋值
		_idx = idx;
		_act = _node.node("actions");
		_delay = _node.getInt("delay");
		//概要处理
		int ext = 0;
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		param.leftMargin = (int)il;
		param.topMargin = (int)it;
		param.width = (int)iw;
		param.height = (int)ih;
		
		_simg = node.get("visibile.default");
		if (!_simg.equals("1")) _view.setVisibility(View.GONE);

		_sbg = node.get("image.flush");
		
		_simg = node.get("image.default");
		// A default image takes priority over a style.layer background, and the field name is kept
		// only when neither is present.
		if (!_simg.isEmpty())_view.setImage(_simg);
		else if (_node.has("style.layer"))
		{
	        _view.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
		}
		else if(_node.has("field"))
			_fld = _node.get("field");
		
		if (_node.has("style.alpha")) _view.setAlpha(_node.getFloat("style.alpha"));
		if (_node.getFloat("alpha") >= 0.1) _view.setAlpha(_node.getFloat("alpha"));


		// 选项信息处理
		String lab1 = Lang.get(node, "label1");
		String lab2 = Lang.get(node, "label2");
		String lab3 = Lang.get(node, "label3");
		_poView = new OptionsPickerView.Builder(widget.getContext(), new OptionsPickerView.OnOptionsSelectListener()
		{
			@Override
			public void onOptionsSelect(int options1, int option2, int options3, View v)
			{
				// 返回的分别是三个级别的选中位置
				_val = _mkey.get(_opts.get(options1));
				if (_node.has("initsave") && !_node.get("initsave").isEmpty())
				{ // 直接保存值
					// With initsave set, the value is stored under "field." plus that name before
					// any action or binding runs.
					UtilsVar.setString("field." + _node.get("initsave"), _val);
				}
				if (_node.has("action"))
				{
					// The index is saved because the binding is pushed only once the action
					// finishes.
					_selidx = options1;
					CmdHelper.viewAction(_vidx, _widget, _node, new IAction.Delegate()
					{
						@Override
						public void beginExecute(int idx, TreeNode action)
						{
						};
						@Override
						public void endExecute(int idx, TreeNode action)
						{
						};
						@Override
						public void exceptinExecute(int idx, TreeNode action)
						{
						};
						@Override
						public void finishExecute(int idx, TreeNode action)
						{
							// The value is recomputed from the saved index and then pushed to the
							// binding if the node has one.
							_val = _mkey.get(_opts.get(_selidx));
							if (ViewHelper.hasBind(_node))
								ViewHelper.setBind(_vidx, _node, _val);
						};
					}, _trans);
				}
				else
				{
					// Without an action the binding is updated straight away.
					_val = _mkey.get(_opts.get(options1));
					if (ViewHelper.hasBind(_node))
						ViewHelper.setBind(_vidx, _node, _val);
				}
			}
		}).setLabels(lab1, lab2, lab3).setTitleText(Lang.get(node, "label")).build();
		TreeNode ops = _node.node("option");
		Iterator<String> key = ops.enumerator(-14).iterator();
		// defval and defkey seed both the current and the default selection, and if defval is
		// empty the first accepted option becomes the default.
		_dval = _val = _node.get("defval");
		_dkey = _key = Lang.get(_node, "defkey");
		while (key.hasNext())
		{
			TreeNode one = ops.node(key.next());
			// An option is accepted when it names no platform or its platform text contains "ads".
			if (one.get("platform").isEmpty() || one.get("platform").contains("ads"))
			{
				_opts.add(Lang.get(one, "key"));
				_mkey.put(Lang.get(one, "key"), one.get("val"));
				_mval.put(one.get("val"), Lang.get(one, "key"));
				if (_val.isEmpty())
				{
					_val = one.get("val");
					_dval = _val;
					_dkey = _key = Lang.get(one, "key");
				}
			}
		}
		_size1 = _opts.size();
		if (_node.has("option2"))
		{
			_opts2 = new ArrayList<ArrayList<String>>();
			TreeNode ops2 = _node.node("option2");
			Iterator<String> key2 = ops2.enumerator(-14).iterator();
			ArrayList<String> opts = new ArrayList<String>();
			while (key2.hasNext())
			{
				String fkey = key2.next();
				TreeNode one = ops2.node(fkey);
				opts.add(Lang.get(one, "key"));
			}
			_size2 = opts.size();
			// Every first-level entry shares the same second-level list instance, so the second
			// level does not depend on the first choice.
			for(int i = 0; i < _opts.size(); i++)
				_opts2.add(opts);
		}
		if (_node.has("option3"))
		{
			_opts3 = new ArrayList<ArrayList<ArrayList<String>>>();
			TreeNode ops3 = _node.node("option3");
			Iterator<String> key3 = ops3.enumerator(-14).iterator();
			ArrayList<String> opts = new ArrayList<String>();
			while (key3.hasNext())
			{
				String fkey = key3.next();
				TreeNode one = ops3.node(fkey);
				opts.add(Lang.get(one, "key"));
			}
			_size3 = opts.size();
			// For each first-level entry, one third-level list is added per second-level label,
			// and all of them are the same list: 3 first options, 2 second and 4 third give 3
			// groups of 2 references to the 4-label list.
			for(int i = 0; i < _opts.size(); i++)
			{
				Iterator<String> it2 = _opts2.iterator().next().iterator();
				ArrayList<ArrayList<String>> opst3 = new ArrayList<ArrayList<String>>();
				while (it2.hasNext())
				{
					it2.next();
					opst3.add(opts);
				}
				_opts3.add(opst3);
			}
		}
		_poView.setPicker(_opts, _opts2, _opts3);
		if (!_opts.isEmpty())
		{
			// After the picker is loaded, _val is reset to the first option's value whenever at
			// least one option exists, replacing any defval value.
			_val = _mkey.get(_opts.get(0));
		}
		_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int sz = _opts.size();
				TreeNode dev = UtilsField.curdev();
				// When no value is set yet, the current device's formatted value is tried before
				// searching the options.
				if (_val.isEmpty() && dev != null)
				{
					_val = FormatterHelper.get(_node, dev);
				}
				int i = 0;
				for(Iterator<String> it = _opts.iterator(); it.hasNext();)
				{
					String one = _mkey.get(it.next());
					if (_val.equals(one))
					{
						break;
					}
					i++;
				}
				// A value that matches no option selects index 0; with options valued "a", "b" and
				// "c" and _val "b", index 1 is preselected.
				if (i >= sz) i = 0;
				_poView.setSelectOptions(i);
				_poView.show();
			}
		});
		widget.addView(_view, param);
		
		if (node.get("hasspace").equals("1"))ext = (int)ih;
		
		return ext;
	};

	// 从指定的地方设置文字信息
	@Override
	public boolean setField(TreeNode node)
	{
		String fld = _node.get("field");
		// Writes the current selection rather than a formatted value, does nothing when field is
		// empty, and returns true either way.
		if (!fld.isEmpty())
		{
			node.set(fld, _val);
		}
		return true;
	}
	// 从指定的地方加载文字信息
	@Override
	public boolean updateField(TreeNode node)
	{
		boolean ret = true;
		TreeNode vis = _node.node("visibile");
		String fld = _node.get("field");

		if (node == null) return false;
		String val = "0";
		// When a binding exists, it supplies the value instead of the data node.
		if (ViewHelper.hasBind(_node))
			val = ViewHelper.getBind(_node);
		else
			val = FormatterHelper.get(_node, node);
		if (!val.isEmpty() && !fld.isEmpty())
		{
			String key = _mval.get(val);
			// A value with no matching option falls back to the default label and value, so an
			// unknown "9" becomes _dval.
			if (key==null||key.isEmpty())
			{
				key = _dkey;
				val = _dval;
			}
			_val = val;
			_key = key;
			// With optionvar set to "1", the resolved value is written back into the data node, so
			// an unknown value is replaced there by the default.
			if (_node.get("optionvar").equals("1"))
				node.set(_node.get("field"), _val);
			val = "";
			if (fld.equals("lloc.lig_big"))fld = "lloc.lig_big";
			if (!fld.isEmpty())
			{
				String fval = "";
				// Normal mode starts from the formatted value, while sys_sync mode below starts
				// from the raw data value of field; both then append field1, field2 and so on
				// until one is empty in the data.
				if(!vis.get("field").equals("sys_sync"))
				{
					val = FormatterHelper.get(_node, node);
					String fld1 = _node.get("field1");
					int i = 1;
					while (!node.get(fld1).isEmpty())
					{
						val += node.get(fld1);
						i++;
						fld1 = _node.get("field" + i);
						if (fld1.isEmpty())
						{
							break;
						}
					}
					fval = val;
				}
				else
				{ // 兼容老模式
					String fld1 = _node.get("field");
					for(int i = 0; ;)
					{
						fval += node.get(fld1);
						i++;
						fld1 = _node.get("field" + i);
						if (node.get(fld1).isEmpty()) break;
					}
				}
				// compare "bool" reduces the key to "1" for integers above zero and to "0" for
				// zero, negatives or anything that does not parse, so "12" becomes "1".
				if(vis.get("compare").equals("bool")){ // 取值要求为大于零时判断
					try {
						if(Integer.parseInt(fval)>0) fval = "1";
						else fval="0";
					} catch (Exception e) {
						fval="0";
					}
				}
					
				if (fval.isEmpty())
				{
					fval = "empty";
					if (vis.get("empty").isEmpty()) fval = "default";
				}
				val = vis.get(fval);
				if (val.isEmpty()) val = vis.get("default");
				if (!val.equals("1") && !val.equalsIgnoreCase("true"))
				{
					if (_view.getVisibility() != View.GONE) _view.setVisibility(View.GONE);
				}
				else
				{
					if (_view.getVisibility() != View.VISIBLE)
					{ // 动态修改背景图片
						// When the view becomes visible with changeami "1", a transparent image is
						// set and recorded in _simg, so the comparison below does not skip
						// reloading the configured image.
						if (_node.get("changeami").equals("1"))
						{
							_view.setImage("images/transparent.png");
							_simg = "images/transparent.png";
						}
						_view.setVisibility(View.VISIBLE);
					}
					// 根据字段赋值对象
					String imgf = _node.get("imgfield");
					// With no imgfield, the image key is built from the data as in the visibility
					// step and looked up in the image table, and setImage runs only when the
					// chosen image differs from _simg.
					if (imgf.isEmpty())
					{
						TreeNode pic = _node.node("image");
						String imgfield = _node.get("field");
						String imgval = "";
						for(int i = 0;;)
						{
							String tmp;
							if (i == 0)
								tmp = FormatterHelper.get(_node, node);
							else
								tmp = node.get(imgfield);
							imgval += tmp;
							i++;
							imgfield = _node.get("field" + i);
							if (node.get(imgfield).isEmpty()) break;
						}
						String imgid = "default";
						if (!imgval.isEmpty()) imgid = imgval;
						String img = pic.get(imgid);
						if (img.isEmpty()) img = pic.get("default");
						if (!img.isEmpty())
						{
							if (!img.equals(_simg))
							{
								_simg = img;
								_view.setImage(img);
							}
						}
						else
							_view.setBackgroundResource(0);
					}
					else
					{ // 直接获取字段作为图片id
						// imgfield names a data field whose value is used directly as the image,
						// again applied only when it changed.
						String img = node.get(imgf);
						if (!img.equals(_simg))
						{
							_simg = img;
							_view.setImage(img);
						}
					}
				}
			}
		}
		return ret;
	}

	// 综合判断
	@Override
	public boolean verify() { return false; }

	// 取得当前的显示内容
	@Override
	public String getLabel() { return null; }

	/**
	 * A thread that downloads and decodes a bitmap from httpUrl, so starting it keeps the network
	 * work off the UI thread.
	 */
	public class LoadImage extends Thread
	{
		private String				httpUrl;
		private String				result	= "";
		private int					mWhat;

		// 请求状态码
		public static final int		ERROR	= 404;
		public static final int		SUCCESS	= 200;

		private Handler	handler;

		public LoadImage(String $httpUrl)
		{
			httpUrl = $httpUrl;
		}

		@Override
		public void run()
		{
			try
			{
				InputStream in = new URL(httpUrl).openStream();
				final Bitmap bmp;
				// The finally block closes the stream even when decoding throws.
				try
				{
					bmp = BitmapFactory.decodeStream(in);
				}
				finally
				{
					in.close();
				}
				// Android views may be changed only on the UI thread, so the bitmap is handed to
				// the top activity's UI thread.
				ConfigActivity.topActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						_view.setImageBitmap(bmp);

					}
				});
			}
			catch (Exception e)
			{
				// Any network or decode failure is printed, and the view keeps its current image.
				e.printStackTrace();
			}
		}
	}
}
