/*
 * Lists skin choices and stores the one the user picks in config.setting.skincolor. In "color"
 * mode the rows come from the app config "widget.skin.colors" each time the view appears.
 * Otherwise the didAppear action is sent, at most once per second, and rows arrive through
 * onNotify. setData copies the rows into the shared "skin" node and marks the row matching the
 * current skin. cursel keeps that row's key, so a later click can clear its mark.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.List;

public class SkinController extends ConfigController {
	private List<String> _list = new ArrayList<String>();

	private MyListAdapter _adapter;
	private ListView mListView;

	private View mAdd;
	
	protected RelativeLayout _root;
	protected TreeNode _rows; // 数据
	
	private View mBaseView;
	
	/**
	 * Read from the view config in viewDidLoad; "color" selects the local colour list.
	 */
	private String mode = "";

	/**
	 * Time in milliseconds of the last didAppear request, used for the one-second throttle.
	 */
	public long queryTime = 0;

	public SkinController(Context context) {
		super(context);
		_context = context;
	}
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * setTouchBack needs mListView, so it follows initView, and mode must be read before
	 * viewDidAppear uses it.
	 */
	@Override
	public void viewDidLoad() {
		_rows = UtilsApp.gsTrans().node("skin");
		_rows.clear();
		
		findView();
		initView();

		initTitleView();
		
		setBackground("form");
		setTouchBack(mListView,false);
		
		_loaded = 0;
		
		mode = _vcfg.get("mode");
	}

	@Override
	protected void findView() {
		super.findView();
		_root = this;
	}
	
	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(false);
			}
		});
	}

	/**
	 * The list is only wired when loadView(0) returns 0, and item clicks go to onItemClickHis.
	 */
	private void initView() {
		int vid = loadView(0);
		if (vid == 0) {
			IViewCreator creator = ViewHelper.getCreator(_vid,"listview");
			if (creator != null) {
				mListView = (ListView) creator.getView();
				if (mListView != null) {
					_adapter = new MyListAdapter(_context);
					mListView.setAdapter(_adapter);
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
							onItemClickHis(position);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Key of the row currently flagged selflg "1", or empty when none is.
	 */
	String cursel = "";
	/**
	 * Positions beyond _list are ignored; the old flag is cleared first, then a non-empty value is
	 * saved as the skin setting, flagged and persisted through UtilsField.saveLogin.
	 */
	protected void onItemClickHis(int position){
		if (position >= _list.size()) {
			return;
		}

		TreeNode row = _rows.node(_list.get(position));
		if (row != null) {
			if (!cursel.isEmpty()) {
				_rows.node(cursel).set("selflg", "0");
			}
	        String value = row.get("value");
	        if (!value.isEmpty()) {
		        DataHelper.setcfg("config.setting.skincolor",value);//配置皮肤
		        row.set("selflg", "1");
		        UtilsField.saveLogin();
	        }
			// cursel moves to the clicked key even when its value is empty, so no row stays
			// flagged in that case.
			cursel = _list.get(position);
		}
		MainActivity.runUiThread(new Runnable(){
			@Override
			public void run() {
				_adapter.notifyDataSetChanged();
			}});
	};
	
	/**
	 * Replaces all rows with a copy of data and flags every row whose value equals the stored
	 * skin; if several match, cursel ends on the last one.
	 */
	public void setData(TreeNode data) {
		_list.clear();
		_rows.clear();
		_rows.copy(data);
		List<String> keys = _rows.enumerator(-1);
		String skincolor = DataHelper.getcfg("config.setting.skincolor");
		for (String id : keys) {
			TreeNode row = _rows.node(id);
			if(row.get("value").equals(skincolor))
			{
				row.set("selflg", "1");
				cursel = id;
			}
			_list.add(id);
		}

		MainActivity.runUiThread(new Runnable(){
			@Override
			public void run() {
				_adapter.notifyDataSetChanged();
			}});
	}
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();

		ControllerHelper.regNotify(this);
		
		if (_vcfg != null) {
			String tips = _vcfg.get("tips");
			if (!tips.isEmpty()) {
				ToastUtil.makeText(Lang.get(tips), 0x11);
			}
		}
		
		// Color mode rebuilds the list locally on each appearance; otherwise a reappearance within
		// 1000 ms, such as 600 ms after the last request, sends no new query.
		if (mode.equals("color")) {
			setData(UtilsApp.gsAppCfg().node("widget.skin.colors"));
		} else {
			if (System.currentTimeMillis() - queryTime > 1000) {
				queryTime = System.currentTimeMillis();
				String didAppear = _vcfg.get("didAppear");
				CmdHelper.ctrlAction(_widget, didAppear, _vid, _trans);
			}
		}
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		ControllerHelper.unregNotify(this);
	}
	
	@Override
	public void onNotify(TreeNode sender, TreeNode notifyInfo) {
		TreeNode body = notifyInfo.node("body");
		String code = notifyInfo.get("sys_head.code");
		
		// Both query and delete responses carry the full list, so each simply replaces all rows.
		if (code.equals(_vcfg.get("txncode"))) {
			setData(notifyInfo.node("body.rows"));
		}else if (code.equals(_vcfg.get("delcode"))) {
			setData(notifyInfo.node("body.rows"));
		}
	}
	
	@Override
	public void refreshData(int what, TreeNode res) {
	}
	
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			if (_list == null) {
				return 0;
			} else {
				return _list.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * With no cell_widget, a bare panel without a holder is returned, and on reuse a missing
		 * holder returns the view unchanged.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Rect margin = new Rect();
			if (convertView == null) {
				String cellWidget = _vcfg.get("cell_widget");
				if (cellWidget.isEmpty()) {
					return mInflater.inflate(R.layout.fragment_table_panel, null);
				}
				TreeNode widget = _widget.node(cellWidget);
				
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
				holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
				// The cell keeps the designed aspect ratio at the configured screen width, and
				// margin stays empty here.
				holder.layout._iw = ConfigActivity._width;
				holder.layout._ih = widget.getInt("height") * ConfigActivity._width / widget.getInt("width");
				holder.layout._vw = widget.getInt("width");
				holder.layout._vh = widget.getInt("height");
				holder.vid = ViewHelper.create(_widget, widget, holder.layout, margin);
				convertView.setTag(holder);

				// "transparent" picks the transparent drawable, "@name" a resource found by
				// ResUtil, and any other non-empty value an image loaded by ImageLoader.
				String image = _cfg.get("background.image");
	            if (image.equalsIgnoreCase("transparent")) {
					holder.layout.setBackgroundResource(R.drawable.transparent);
	            } else if (!image.isEmpty()) {
					holder.layout.setBackgroundResource(0);
					if (image.charAt(0) == '@') {
						int draw = ResUtil.getDraw(image);
						if (draw > 0) {
							holder.layout.setBackgroundResource(draw);
						}
					}else {
						holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), image));
					}
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
				if (holder == null) {
					return convertView;
				}
				if (holder.vid == -1) {
					ViewHelper.release(holder.vid);
				}
			}
			
			TreeNode row = _rows.node(_list.get(position));
			// Each cell binds to "skin.<rowKey>", so the displayed fields, including selflg, come
			// from that row.
			ViewHelper.setTrans(holder.vid,"skin." + _list.get(position));
			ViewHelper.updateField(holder.vid, row);

			return convertView;
		}
	}
	
	/**
	 * vid is -1 until ViewHelper.create assigns the cell's view id.
	 */
	static class ViewHolder {
		public int vid = -1;
		public MyRelativeLayout layout;
	}
}
