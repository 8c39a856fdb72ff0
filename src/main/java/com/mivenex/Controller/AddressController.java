/*
 * Shows the device list: rows are TreeNodes kept in a shared transaction node keyed by device tid,
 * and _list holds their keys in display order, so adapter position i maps to
 * _rows.node(_list.get(i)). Rows come from the locally held devices on load. They also come from
 * server responses, which onNotify routes by matching sys_head.code against the txncode, addcode
 * and delcode entries of the view config. Tapping a row selects that device. Delete either removes
 * the device at once in BLE mode or sends a delete action whose response later drops the row
 * remembered in _delrow, and the add control runs or offers the add actions the menu roles allow.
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
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.List;

public class AddressController extends ConfigController {

	/**
	 * Add control from the view config; stays null when the config defines no "add" widget, in
	 * which case the title bar's right button gets the same handler instead.
	 */
	private View mAdd;
	private ListView mListView;
	private MyListAdapter _adapter;
	/**
	 * Row keys into _rows in display order; the adapter reads only this list for its count and
	 * positions, so it must be rebuilt through setList or setData whenever _rows changes.
	 */
	private List<String> _list = new ArrayList<String>();
	
	/**
	 * Shared transaction node under "device_list"; it is cleared on load, so rows left from an
	 * earlier visit are dropped.
	 */
	protected TreeNode _rows;
	protected RelativeLayout _root;
	
	public AddressController(Context context) {
		super(context);
		_context = context;
		_trans = "device_list";
 	}
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public void viewDidLoad() {
		_trans = "device_list";
		_rows = UtilsApp.gsTrans().node(_trans);
		_rows.clear();
		ControllerHelper.regNotify(this);

		// initView creates _adapter, so it must run before setList and notifyDataSetChanged below.
		findView();
		initView();
		initTitleView();

		setBackground("form");
		setTouchBack(mListView, false);
		_loaded = 0;
		_list.clear();
		_rows.clear();
		// Fills from UtilsField.devices(), the locally held devices, and then lists their keys in
		// enumeration order.
		_rows.copy(UtilsField.devices());
		setList();

		_adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void findView() {
		super.findView();
		_root = this;
	}

	protected void initTitleView() {
		// Back is wired only when the title bar is shown; it unregisters notifications before
		// popping so this controller stops receiving responses.
		if (!_vcfg.get("titlebar.hide").equals("1")) {
			_titleView.setBtnLeftOnclickListener(new OnClickListener() {
				public void onClick(View v) {
					ControllerHelper.unregNotify(AddressController.this);
					ControllerHelper.popControler(false);
				}
			});
		}
		// The add control is hidden only when neither add role is granted; with one or both it
		// stays visible.
		if (ViewHelper.checkMenuRole("dev_list_add")==false && 
			ViewHelper.checkMenuRole("dev_list_add_lcdble")==false) {
			if (mAdd != null) {
				mAdd.setVisibility(View.GONE);
			}
		}
	}

	// Runs the only permitted add action directly, or offers a choice when both are permitted
	View.OnClickListener onRightClick = new View.OnClickListener() {
		public void onClick(View v) {
			ActionSheetDialog dlg = new ActionSheetDialog(ConfigActivity.topActivity()).builder()
                    .setCancelable(true).setCanceledOnTouchOutside(true);
			// findDup marks that at least one add action is allowed, and findAct becomes "@" when
			// both are, as the marker that the sheet must be shown instead of running an action.
			boolean findDup = false;
			String findAct = "";
			if (ViewHelper.checkMenuRole("dev_list_add")) {
				findDup = true;
				findAct = "actions.device.device_add";
				dlg.addSheetItem(Lang.get("lang.device.menu.device_add"), ActionSheetDialog.SheetItemColor.Blue,
	                    new ActionSheetDialog.OnSheetItemClickListener() {
	                        @Override
	                        public void onClick(int which) {
	                        	CmdHelper.ctrlAction(_widget, "actions.device.device_add" , _vid, _cfg.get("session_trans"));
	                        }
	                    });
			}
			if (ViewHelper.checkMenuRole("dev_list_add_lcdble")) {
				if(findDup == true)
					findAct = "@";
				else
					findAct = "actions.device.device_add_lcdble";
				findDup = true;
				dlg.addSheetItem(Lang.get("lang.device.menu.device_add_lcdble"), ActionSheetDialog.SheetItemColor.Blue,
	                    new ActionSheetDialog.OnSheetItemClickListener() {
	                        @Override
	                        public void onClick(int which) {
	                        	CmdHelper.ctrlAction(_widget, "actions.device.device_add_lcdble" , _vid, _cfg.get("session_trans"));
	                        }
	                    });
			}
			// Example: with only dev_list_add granted, findAct is "actions.device.device_add" and
			// runs at once while the built dialog is never shown; with both granted, findAct is
			// "@" and the two-item sheet appears.
			if(findDup) {
				if(findAct.equals("@") == false)
					CmdHelper.ctrlAction(_widget, findAct , _vid, _cfg.get("session_trans"));
				else
					dlg.show();	
			} else {
				UtilsDialog.showAlert("lang.common.alert.not_open", null);
			}
		}
    };
    
	private void initView() {
		// Widgets are looked up only when loadView(0) returns 0; otherwise mListView, _adapter and
		// mAdd stay unset.
		if (loadView(0) == 0) {
			IViewCreator c = ViewHelper.getCreator(_vid, "listview");
			if (c != null) {
				mListView = (ListView)c.getView();
				if (mListView != null) {
					_adapter = new MyListAdapter(_context);
					mListView.setAdapter(_adapter);
		        	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							onItemClickHis(position);
						}
					});
				}
			}
			c = ViewHelper.getCreator(_vid, "add");
			if (c != null) {
				mAdd = c.getView(); 
				mAdd.setOnClickListener(onRightClick);
			}
			else {
				if(_titleView._btnRight != null) {
					_titleView._btnRight.setOnClickListener(onRightClick);
				}
			}
		}
	}
	
	/**
	 * Delete handler bound to one row; _idx is the adapter position at bind time, so it matches
	 * the right row only while _list is unchanged since that getView.
	 */
	class DeleteOnClickListener implements View.OnClickListener {
		protected int _vid;
        protected TreeNode _node;
        protected String _trans;
        public int _idx;
    
        DeleteOnClickListener(int vid, int row, TreeNode node, String txn) {
        	_idx = row;
        	_vid = vid;
        	_node = node;
        	_trans = txn;
		}
        @Override
		public void onClick(View v) {
			// In BLE mode the device is removed from the stored devices and the row dropped from
			// _list at once, with no server round trip; the node itself stays in _rows.
			if(UtilsField.bleMode() == true) {
				UtilsField.removeDevs(UtilsField.getDevice(_rows.node(_list.get(_idx)).get("tid")));
				_list.remove(_idx);
				_adapter.notifyDataSetChanged();
				return;
			}
			// Otherwise the row is only remembered here; onNotify removes it when the delcode
			// response arrives.
			_delrow = _idx;
			CmdHelper.viewAction(_vid, _widget, _node, null, _trans);
		}
	}

	protected void onItemClickHis(int idx) {
		// The previous device's track_info is cleared even when the tap does not end in a switch.
		if(UtilsField.curdev() != null)
			UtilsField.curdev().set("track_info", "0");
		if(idx < _list.size()) {
			TreeNode n = _rows.node(_list.get(idx));
			if(n != null) {
				TreeNode old = UtilsField.curdev();
				// Switching away from an ASD device is not allowed
				if(old == null || !UtilsField.getDevType(old).startsWith("ASD")) {
					// BLE mode selects by MAC only; otherwise the device is flagged for tracking,
					// selected, saved, and a state update is run.
					if(UtilsField.bleMode() == true) {
						UtilsField.updateSelDev(n.get("mac"));
					} else {
						n.set("track_info", "1");
						n.set("ontrack", "1");
						UtilsField.updateSelDev(n);
						UtilsField.save();
						CmdHelper.runUpdateState();
					}
					// Redraw so each cell recomputes vecl_selflg against the tid now returned by
					// UtilsField.tid().
					_adapter.notifyDataSetChanged();
				}
			}
		}
    }
    
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (_list == null) {
				return 0;
			}
			return _list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Rect rc = new Rect();
			ViewHolder holder;

			// A view without a tag comes from the empty cell_widget branch, so it is rebuilt
			// rather than reused.
			if (convertView == null || convertView.getTag() == null) {
				String s1 = _vcfg.get("cell_widget");
				// Without a cell_widget, a bare panel is returned with no holder or tag.
				if (s1.isEmpty())
					return mInflater.inflate(R.layout.fragment_table_panel, null);
				TreeNode w = _widget.node(s1);
				holder = new ViewHolder();

            	convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
            	holder.layout = (MyRelativeLayout)convertView.findViewById(R.id.layout);
            	holder.layout._iw = ConfigActivity._width;
            	// The width from pushRect replaces the activity width unconditionally.
            	Rect rect = MainActivity._mainAct.pushRect();
                holder.layout._iw = rect.width();
                // A missing design size falls back to 750x300, and the height is scaled to keep
                // that ratio; for example _iw 1080 gives _ih = 300*1080/750 = 432.
                if (w.getInt("width") == 0 || w.getInt("height") == 0) {
                	holder.layout._vw = 750;
                	holder.layout._vh = 300;
                    holder.layout._ih = (int) (holder.layout._vh * holder.layout._iw / holder.layout._vw);
            	}
                else {
	                holder.layout._vw = w.getInt("width");
	                holder.layout._vh = w.getInt("height");
	                holder.layout._ih = (int) (holder.layout._vh * holder.layout._iw / holder.layout._vw);
                }

                // Builds the cell widget tree inside the layout and keeps its id in the holder for
                // binding on every reuse.
                holder.vid = ViewHelper.create(_widget, w, holder.layout, rc);
                convertView.setTag(holder);

                String url = _cfg.get("background.image");
                // "transparent" selects the transparent drawable, a leading '@' names a resource
                // applied only if found, and any other value is loaded as an image; an empty value
                // leaves the background as inflated.
                if (url.equalsIgnoreCase("transparent"))
                	holder.layout.setBackgroundResource(R.drawable.transparent);
                else if (!url.isEmpty()) {
	                holder.layout.setBackgroundResource(0);
	                if(url.charAt(0)=='@') {
	                	int id = ResUtil.getDraw(url);
	                	if(id > 0)
	                		holder.layout.setBackgroundResource(id);
	                } else {
	                	holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), url));
	                }
                }
			} else {
				holder = (ViewHolder) convertView.getTag();
				if (holder.vid == -1)
					ViewHelper.release(holder.vid);
				
			}
			
			TreeNode d = _rows.node(_list.get(position));
			// Marks the row of the current device so the cell template can show it as selected.
			if(d.get("tid").equals(UtilsField.tid()))
				d.set("vecl_selflg", "1");
			else
				d.set("vecl_selflg", "0");
			// Binds the cell to the row's path, for example "device_list." followed by the tid,
			// then fills its fields from the node.
			ViewHelper.setTrans(holder.vid, _trans + "." + _list.get(position));
			ViewHelper.updateField(holder.vid, d);

			IViewCreator c = ViewHelper.getCreator(holder.vid, "delete");
			if (c != null) {
				View v = c.getView();
				v.setClickable(true);
				// A new listener is attached on every bind, so a recycled cell always deletes the
				// position it now shows.
				v.setOnClickListener(new DeleteOnClickListener(holder.vid, position, c._node, _trans + "." + _list.get(position)) );
			}
			return convertView;
		}
	}
	
	/**
	 * Replaces all rows with a server list; only entries with a non-empty tid are kept, each
	 * stored and listed under its tid rather than its source key.
	 */
	public void setData(TreeNode rows){
		_list.clear();
		_rows.clear();
		UtilsField.copyDevs(_rows, rows);
		List<String> nodes = rows.enumerator(-1);
		for (String key : nodes) {
			TreeNode n = rows.node(key);
			String tid = n.get("tid");
			if(tid.isEmpty() == false) {
				_rows.node(tid).copy(n);
				_list.add(tid);
			}
		}
		// Pushes the rebuilt rows back to the shared device store.
		UtilsField.updateDevs(_rows);
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds _list from the keys of _rows in enumeration order.
	 */
	public void setList(){
		_list.clear();
		List<String> nodes = _rows.enumerator(-1);
		for (String key : nodes) {
			_list.add(key);
		}
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Time in ms of the last didAppear request; 0 lets the first appearance send at once.
	 */
	public long queryTime = 0;
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		if (_vcfg != null) {
			if(UtilsField.bleMode() == true) {
				_rows.copy(UtilsField.devices());
				setList();
			} else if (System.currentTimeMillis() - queryTime > 1000) {
				queryTime = System.currentTimeMillis();
				String didAppear = _vcfg.get("didAppear");
				CmdHelper.ctrlAction(_widget, didAppear, _vid, _trans);
			}
		}
	}
	
	@Override
	public void refreshData(int node_id, TreeNode msg) {
	}
	
	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		// Pairs with the regNotify in viewDidLoad.
		ControllerHelper.unregNotify(this);
	}
	
	@Override
	public void onNotify(TreeNode widget, TreeNode msg) {
		TreeNode b = msg.node("body");
		String code = msg.get("sys_head.code");
		// A full list response replaces every row.
		if (code.equals(_vcfg.get("txncode"))) {
			setData(b.node("rows"));
		}
		else if (code.equals(_vcfg.get("addcode"))) {
			// An added device is accepted only with both tid and drole; it is merged into _rows
			// under its tid, so a repeated add updates the existing row.
			if(!b.get("tid").isEmpty() && !b.get("drole").isEmpty()) {
				UtilsField.addDevs(b);
				TreeNode n = _rows.node(b.get("tid"));
				n.copy(b);
				setList();
				UtilsField.updateDevs(_rows);
				_adapter.notifyDataSetChanged();
			}
		} else if (code.equals(_vcfg.get("delcode"))) {
			// _delrow was set by the delete listener; after removal it is set to the list size so
			// a repeated delete response fails this check and removes nothing.
			if (_delrow < _list.size()) {
				TreeNode d = _rows.node(_list.get(_delrow));
				UtilsField.removeDevs(d);
				_rows.erase(_list.get(_delrow));
				_list.remove(_delrow);
				_delrow = _list.size();
				_adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Per-cell state stored as the view tag; vid stays -1 until a cell widget is created.
     */
    static class ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;
    }
}
