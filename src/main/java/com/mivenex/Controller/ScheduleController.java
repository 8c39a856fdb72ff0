/*
 * Shows a list of scheduled tasks held in the shared "schedule" transaction node and formats each
 * row's run date and times for display. It also applies server notifications that reload, add or
 * update, or delete rows. viewDidLoad empties the node and builds the list and the add button from
 * the configured view. viewDidAppear registers for notifications and may fire the configured
 * didAppear action. onNotify routes each response by its code into setData or a delete. _list
 * holds the row keys in display order and must stay aligned with _rows, because the adapter looks
 * rows up by list position.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.CreatorListRepeat;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.List;

public class ScheduleController extends ConfigController {
	/**
	 * Keys of _rows in display order; the adapter reads rows by position through this list, and
	 * setData rebuilds it from the node's keys.
	 */
	private List<String> _list = new ArrayList<String>();

	private MyListAdapter _adapter;
	private ListView mListView;

	private View mAdd;
	
	protected RelativeLayout _root;
	/**
	 * Shared node with one child per task; it is cleared on load so rows from an earlier visit are
	 * not shown before the query answers.
	 */
	protected TreeNode _rows; // 数据
	
	private View mBaseView;

	public long queryTime = 0;

	public ScheduleController(Context context) {
		super(context);
		_context = context;

		// Transaction prefix used to bind each cell, forming paths like "schedule.<rowKey>".
		_trans = "schedule";
	}
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * Resetting _loaded to 0 lets viewDidAppear run the tips and didAppear action again for this
	 * fresh view; setTouchBack comes after initView because it needs mListView, which initView
	 * creates.
	 */
	@Override
	public void viewDidLoad() {
		_loaded = 0;

		_rows = UtilsApp.gsTrans().node("schedule");
		_rows.clear();
		
		findView();
		initView();

		initTitleView();
		
		setBackground("form");
		_trans = "schedule";
		
		setTouchBack(mListView,false);
	}

	protected void findView() {
		super.findView();
		_root = this;
	}
	
	/**
	 * Must run after initView, since mAdd is only assigned there; the back button is wired only
	 * when titlebar.hide is not "1", and the add button is hidden without the "auth_add" role.
	 */
	protected void initTitleView() {
		if (!_vcfg.get("titlebar.hide").equals("1")) {
			_titleView.setBtnLeftOnclickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ControllerHelper.popControler(true);
				}
			});
		}
		if (!ViewHelper.checkMenuRole("auth_add")) {
			if (mAdd != null) {
				mAdd.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A return of 0 from loadView is the success case; only then are the "listview" and "add"
	 * creators looked up, and a failure while wiring the add button is swallowed, so mAdd may stay
	 * null.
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
					mListView.setDivider(null); // 去除分隔线
				}
			}

			creator = ViewHelper.getCreator(_vid,"add");
			if (creator != null) {
				try {
					mAdd = creator.getView();
					mAdd.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								CmdHelper.ctrlAction(_widget, "actions.schedule.showAdd",_vid,_cfg.get("session_trans"));
							}
					});
				} catch(Exception ex) {
				}
			}
		}
	}

	/**
	 * Rebuilds _list from the node and derives display fields per row; for example hour 8 and min
	 * 5 give time "0805" and run_time "08:05".
	 */
	public void setData() {
		_list.clear();
		
		List<String> keys = _rows.enumerator(-1);
		for (String id : keys) {
			_list.add(id);
			TreeNode row = _rows.node(id);
			String time = String.format("%02d%02d", row.getInt("hour"),row.getInt("min"));
			// Mode "M" holds comma-separated dates: the first gives "<month><unit>:<day>" and each
			// later one appends ",<day>", while params is rewritten to each date joined with the
			// time and "00" seconds, parsed as yyyyMMddHHmmss.
			if (row.get("mode").equals("M")) {
				String[] dates = row.get("params").split(",");
				String dstr = "";
				String params = "";
				for (int i=0;i<dates.length;i++) {
					if (dstr.isEmpty()) {
						dstr = DateTime.format(dates[i], "M", 0) + Lang.get("lang.common.unit.month") + ":";
						dstr += DateTime.format(dates[i], "d", 0);
						String p = DateTime.format(dates[i], "YMd", 0) + time + "00";
						params += DateTime.parser(p, "yyyyMMddHHmmss");
					} else {
						dstr += "," + DateTime.format(dates[i], "d", 0);
						String p = DateTime.format(dates[i], "YMd", 0) + time + "00";
						params += "," + DateTime.parser(p, "yyyyMMddHHmmss");
					}
				}
				row.set("run_date", dstr);
				row.set("params", params);
			} else {
				// Other modes describe the run days from the row's week value.
				row.set("run_date", CreatorListRepeat.parseRepeat(row.getInt("week"), 0));
			}
			
			// last_run and next_run are read as long timestamps; an empty value shows the "not
			// run" text instead.
			if (!row.get("last_run").isEmpty()) {
				String fmt_last_run = DateTime.fomatGmtDate(row.getLong("last_run"), "yyyy-MM-dd HH:mm:ss");
				row.set("fmt_last_run", fmt_last_run);
			} else {
				row.set("fmt_last_run", Lang.get("lang.schedule.notrun"));
			}
			if (!row.get("next_run").isEmpty()) {
				String fmt_next_run = DateTime.fomatGmtDate(row.getLong("next_run"), "yyyy-MM-dd HH:mm:ss");
				row.set("fmt_next_run", fmt_next_run);
			} else {
				row.set("fmt_next_run", Lang.get("lang.schedule.notrun"));
			}
			row.set("run_time", String.format("%02d:%02d", row.getInt("hour"),row.getInt("min")));
		}

		// The adapter refresh is posted to the UI thread, because setData is also reached from
		// notification handling.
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

		// Tips and didAppear fire only while _loaded is 0; firing didAppear sets _loaded to 1 so
		// it is not repeated on later appearances, but with no didAppear the tips toast shows on
		// every appearance.
		if (_vcfg != null) {
			if (_loaded == 0) {
				String tips = _vcfg.get("tips");
				if (!tips.isEmpty()) {
					ToastUtil.makeText(Lang.get(tips), 0x11);
				}
				String didAppear = _vcfg.get("didAppear");
				if (!didAppear.isEmpty()) {
					CmdHelper.ctrlAction(_widget, didAppear, _vid, _trans);
					_loaded = 1;
				}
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
		
		// A query response replaces every row with body.rows.
		if (code.equals(_vcfg.get("txncode"))) {
			_loaded = 1;

			_rows.clear();
			_rows.copy(notifyInfo.node("body.rows"));

			Log.e("rows devs", "" + body.node("rows").size());
			setData();
		} else if (code.equals(_vcfg.get("addcode"))) {
			int s = 0;
			int z = _list.size();
			String id = body.get("task_id");
			if (!id.isEmpty()) {
				TreeNode n = null;
				if (z > 0) {
					for (int i = 0; i < z; i++) {
						n = _rows.node(_list.get(i));
						if (n.get("task_id").equals(id)) {
							break;
						}
						n = null;
					}
					if (n != null) {
						n.copy(body);
						setData();
						return;
					}
					if (n == null) {
						// Bracketed keys are read as hex and others as decimal, so a last key of
						// "[000A]" gives s = 11 and a new key of "[000B]"; with an empty list s
						// stays 0 and the key is "[0000]".
						if (_list.get(z - 1).charAt(0) == '[') {
							s = Integer.parseInt(_list.get(z - 1).substring(1,_list.get(z - 1).length() - 1), 16) + 1;
						} else {
							s = Integer.parseInt(_list.get(z - 1)) + 1;
						}
					}
				}

				id = String.format("[%04X]", s);
				_list.add(id);
				_rows.node(id).copy(body);
				
				setData();
			}
		} else if (code.equals(_vcfg.get("delcode"))) {
			// _delrow is the index of the row being deleted; after removing it from both _rows and
			// _list it is set to the list size, so a repeated delete response falls outside the
			// range and does nothing.
			if (_delrow < _list.size()) {
				_rows.erase(_list.get(_delrow));
				_list.remove(_delrow);
				_delrow = _list.size();
				
				MainActivity.runUiThread(new Runnable(){
					@Override
					public void run() {
						_adapter.notifyDataSetChanged();
					}});
			}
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
			Log.e("rows devsls", "" + _list.size());
			// Returns 0 when no cell_widget is configured, matching getView, which cannot build a
			// cell then.
			if (_list == null || _vcfg.get("cell_widget").isEmpty()) {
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
		 * New cells are built from the cell_widget layout and scaled to the screen, for example a
		 * 320×80 widget on a width of 1080 gives _ih = 80 * 1080 / 320 = 270.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Rect margin = new Rect();
			if (convertView == null) {
				String cellWidget = _vcfg.get("cell_widget");
				if (cellWidget.isEmpty()) {
					return null;
				}
				TreeNode widget = _widget.node(cellWidget);
				
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
				holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
				holder.layout._iw = MainActivity.width();
				holder.layout._ih = widget.getInt("height") * MainActivity.width() / widget.getInt("width");
				holder.layout._vw = widget.getInt("width");
				holder.layout._vh = widget.getInt("height");
				
				Rect nowRect = MainActivity._mainAct.pushRect();
		        // A positive pushRect width overrides _iw, while _ih keeps the full-width scaling.
		        if (nowRect.width() > 0) {
		        	holder.layout._iw = nowRect.width();
		        }
				margin.right = (int) holder.layout._vw;
				margin.bottom = (int) holder.layout._vh;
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
				if (holder.vid == -1) {
					ViewHelper.release(holder.vid);
				}
			}
			
			// Binding runs on every call, so a reused cell shows the row at its current position.
			TreeNode row = _rows.node(_list.get(position));
			ViewHelper.setTrans(holder.vid,_trans + "." + _list.get(position));
			ViewHelper.updateField(holder.vid, row);

			IViewCreator dele = ViewHelper.getCreator(holder.vid,"delete");
			if (dele != null) {
				View del = dele.getView();
				del.setClickable(true);
				// The delete listener is recreated on each bind so it carries this position and
				// row path.
				del.setOnClickListener(new ListDeleteOnClickListener(holder.vid,position, dele._node, _trans + "." + _list.get(position)));
			}
			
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
