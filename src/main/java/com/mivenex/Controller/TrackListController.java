/*
 * Shows the device list as a ListView that is filled from a device tree, and lets the user select,
 * add or delete a device. _rows holds device nodes keyed by tid, and _list holds those tids in
 * display order. The adapter reads both by position, so each change to one is mirrored in the
 * other before notifyDataSetChanged. When UtilsField.bleMode() is true, rows come straight from
 * UtilsField.devices() and deletes stay local. Otherwise a query is sent when the view appears,
 * and onNotify applies list, add and delete replies by matching sys_head.code against txncode,
 * addcode and delcode.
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
import com.mivenex.Cmd.SendAction;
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

public class TrackListController extends ConfigController {
	protected RelativeLayout _root;		
	private ListView mListView;
	protected TreeNode _rows;
	private MyListAdapter _adapter;
	/**
	 * List position n maps to _rows.node(_list.get(n)).
	 */
	private List<String> _list = new ArrayList<String>();
	/**
	 * Time in milliseconds of the last didAppear query, used by viewDidAppear to throttle repeat
	 * queries.
	 */
	public long queryTime = 0;
	private View mAdd;
	private View mBaseView;
	
	public TrackListController(Context cxt) {
		super(cxt);
		_context = cxt;
		_trans = "device_list";
	}
	
	public String getName() {
	    return getClass().getSimpleName();
	}
	
	/**
	 * Binds _rows to the device_list transaction node, registers for notifications and builds the
	 * views. It then seeds the rows from the stored devices so the list has content before any
	 * reply; initView must run before setList because it creates the _adapter that setList
	 * notifies.
	 */
	public void viewDidLoad() {
		_trans = "device_list";
		_rows = UtilsApp.gsTrans().node(_trans);
		_rows.clear();
		ControllerHelper.regNotify(this);
        findView();
        initView();
        initTitleView();
        setBackground("form");
        setTouchBack(mListView, false);
        _loaded = 0;
		_list.clear();
		_rows.clear();
		_rows.copy(UtilsField.devices());
		setList();
		_adapter.notifyDataSetChanged();
	}
	
	protected void findView() {		
    	super.findView();
    	_root = this;
	}
	
	protected void initTitleView() {
		// The back button unregisters before popping, so the popped controller gets no further
		// notifications.
		if( !_vcfg.get("titlebar.hide").equals("1") ) {
			_titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ControllerHelper.unregNotify(TrackListController.this);
					ControllerHelper.popControler(false);
				}
			});
		}
		// Runs after initView, so mAdd is already set if the add view exists; it is hidden when
		// neither add role is granted.
		if( !ViewHelper.checkMenuRole("dev_list_add") && 
			!ViewHelper.checkMenuRole("dev_list_add_lcdble") ) {
			if( mAdd != null ) 
				mAdd.setVisibility(View.GONE);
		}
	}
	
	private void initView() {
		if( loadView(0) == 0 ) {
			IViewCreator item = ViewHelper.getCreator(_vid, "listview");
			if( item != null ) {
				mListView = (ListView) item.getView();
				if( mListView != null ) {
					_adapter = new MyListAdapter(_context);
					mListView.setAdapter(_adapter);
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							onItemClickHis(position);
						}
					});
				}
			}
			item = ViewHelper.getCreator(_vid, "add");
			if( item != null ) {
				mAdd = item.getView();
				mAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionSheetDialog dlg = new ActionSheetDialog(ConfigActivity.topActivity())
							.builder()
							.setCancelable(true)
							.setCanceledOnTouchOutside(true);
						// Counts the sheet items added; with neither role the user sees an alert
						// instead of an empty sheet.
						int cnt = 0;
						if( ViewHelper.checkMenuRole("dev_list_add") ) {
							dlg.addSheetItem(Lang.get("lang.device.menu.device_add"), 
								ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										CmdHelper.ctrlAction(_widget, "actions.device.device_add", _vid, _cfg.get("session_trans"));
									}
							});
							cnt++;
						}
						if( ViewHelper.checkMenuRole("dev_list_add_lcdble") ) {
							dlg.addSheetItem(Lang.get("lang.device.menu.device_add_lcdble"), 
								ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										CmdHelper.ctrlAction(_widget, "actions.device.device_add_lcdble", _vid, _cfg.get("session_trans"));									
									}
							});
							cnt++;
						}
						if( cnt > 0 )
							dlg.show();
						else
							UtilsDialog.showAlert("lang.common.alert.not_open", null);
					}					
				});
			}
		}
	}
	
	/**
	 * Clears track_info on the current device first, so after a pick only the chosen device
	 * carries "1". In BLE mode the device is only selected by mac; otherwise it is marked,
	 * selected, saved and a state update is run.
	 */
	protected void onItemClickHis(int position) {
		if( UtilsField.curdev() != null )
			UtilsField.curdev().set("track_info", "0");
		if( position >= _list.size() ) return;  
		TreeNode item = _rows.node(_list.get(position));
		if( item != null ) {
			if( UtilsField.bleMode() ) {
				UtilsField.updateSelDev(item.get("mac"));
			}
			else {
				item.set("track_info", "1");
				item.set("ontrack", "1");
				UtilsField.updateSelDev(item);
				UtilsField.save();
				CmdHelper.runUpdateState();
			}
		}
		_adapter.notifyDataSetChanged();
		SendAction.trackController(null);
	}

	/**
	 * Rebuilds both collections from a list reply, skipping children with an empty tid. For
	 * example, children a(tid=5), b(tid=""), c(tid=9) give _list = [5, 9], and every tid in _list
	 * has a node in _rows.
	 */
	public void setData(TreeNode rows) {
		_list.clear();
		_rows.clear();
		UtilsField.copyDevs(_rows, rows);
		for ( String child : rows.enumerator(-1) ) {
			TreeNode cnode = rows.node(child);
			String tid = cnode.get("tid");
			if( !tid.isEmpty() ) {
				_rows.node(tid).copy(cnode);
				_list.add(tid);
			}
		}
		UtilsField.updateDevs(_rows);
		_adapter.notifyDataSetChanged();		
	}
	
	/**
	 * The display order follows _rows.enumerator(-1).
	 */
	public void setList() {
		_list.clear();
		for ( String tid : _rows.enumerator(-1)) {
			_list.add(tid);
		}
		UtilsField.updateDevs(_rows);
		_adapter.notifyDataSetChanged();
	}
	
	@Override	
	public void viewDidAppear() {
		super.viewDidAppear();
		if( _vcfg != null) {
			if( UtilsField.bleMode() ) {
				_rows.copy(UtilsField.devices());
				setList();
			}
			else if( System.currentTimeMillis() - queryTime > 1000 ) {
				queryTime = System.currentTimeMillis();
				String didAppear = _vcfg.get("didAppear");
				CmdHelper.ctrlAction(_widget, didAppear, _vid, _trans);
			}
		}
	}
	
	@Override	
	public void viewDidDisappear() {
		super.viewDidDisappear();
		// In this class registration happens only in viewDidLoad.
		ControllerHelper.unregNotify(this);
	}
	
	@Override
    public void onNotify(TreeNode sender, TreeNode node) {		
		TreeNode body = node.node("body");
		String code = node.get("sys_head.code");
		if( code.equals(_vcfg.get("txncode")) ){
			setData(body.node("rows"));
		}
		else if( code.equals(_vcfg.get("addcode")) ) {
			// An add reply is applied only when the body carries both tid and drole.
			if( !body.get("tid").isEmpty() && !body.get("drole").isEmpty() ) {
				UtilsField.addDevs(body);
				_rows.node(body.get("tid")).copy(body);
				setList();
				_adapter.notifyDataSetChanged();
			}
		}
		else if( code.equals(_vcfg.get("delcode"))) {
			// _delrow holds the index set by DeleteOnClickListener. It is then reset to
			// _list.size(), so a repeated reply removes nothing: with 3 rows, deleting index 1
			// leaves size 2 and _delrow=2, and 2 < 2 is false.
			if( _delrow < _list.size() ) {
				UtilsField.removeDevs(_rows.node(_list.get(_delrow)));
				_rows.erase(_list.get(_delrow));
				_list.remove(_delrow);		
				_delrow = _list.size();
				_adapter.notifyDataSetChanged();
			}
		}				
	}

	public void refreshData(int vid, TreeNode field) { }
	
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {			
			return _list == null ? 0 : _list.size();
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
			Rect padding = new Rect();
			// When cell_widget is empty, the bare layout is returned with no ViewHolder tag, so if
			// it comes back as convertView the null-holder check returns it unchanged.
			if( convertView == null ) {
				String cwgt = _vcfg.get("cell_widget");
				if( cwgt.isEmpty() ) {
					return mInflater.inflate(R.layout.fragment_table_panel, null); 
				}
				else {					
					TreeNode item = _widget.node(cwgt);
					ViewHolder holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.fragment_table_panel, null); 
					holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
					holder.layout._iw = ConfigActivity._width;
					Rect rect = MainActivity._mainAct.pushRect();
					holder.layout._iw = rect.width();
					if( item.getInt("width") != 0 && item.getInt("height") != 0 ) {
						holder.layout._vw = item.getInt("width");
						holder.layout._vh = item.getInt("height");
						// Scales the configured cell height to the screen width, for example with
						// the 750x300 default and _iw=1080, _ih = 300*1080/750 = 432.
						holder.layout._ih = (int) (holder.layout._vh * holder.layout._iw / holder.layout._vw);
					}
					else {
						holder.layout._vw = 750;
						holder.layout._vh = 300;
						holder.layout._ih = (int) (holder.layout._vh * holder.layout._iw / holder.layout._vw);
					}
					holder.vid = ViewHelper.create(_widget, item, holder.layout, padding);
					convertView.setTag(holder);
					// The background value can be "transparent", a resource name starting with '@'
					// resolved through ResUtil, or an image loaded through ImageLoader.
					String image = _cfg.get("background.image");
					if( image.equalsIgnoreCase("transparent") )
						holder.layout.setBackgroundResource(R.drawable.transparent);
					else if( !image.isEmpty() ) {
						holder.layout.setBackgroundResource(0);
						if( image.charAt(0)=='@' ) {
							int res = ResUtil.getDraw(image);
							if( res > 0 )
								holder.layout.setBackgroundResource(res);
						}
						else
							holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), image));
					}
				}
			}
			else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				if( holder == null )
					return convertView;
				if( holder.vid == -1 ) 
					ViewHelper.release(holder.vid);
			}
			// Sets vecl_selflg to "1" only for the row whose tid is the current UtilsField.tid(),
			// so the cell widget can mark the selected device.
			TreeNode item = _rows.node(_list.get(position));
			if( item.get("tid").equals(UtilsField.tid()) )
				item.set("vecl_selflg", "1");
			else
				item.set("vecl_selflg", "0");
			// Binds the cell's views to the path device_list.<tid> and then fills them from the
			// row node.
			ViewHelper.setTrans(((ViewHolder) convertView.getTag()).vid, _trans+"."+_list.get(position));
			ViewHelper.updateField(((ViewHolder) convertView.getTag()).vid, item);
    		IViewCreator item1 = ViewHelper.getCreator(((ViewHolder)convertView.getTag()).vid, "delete");
    		// A new listener is attached on each bind, so it captures the position the recycled
    		// cell shows now.
    		if( item1 != null ) {
    			final View v = item1.getView();
    			v.setClickable(true);
    			v.setOnClickListener(new DeleteOnClickListener(
    				((ViewHolder)convertView.getTag()).vid, position, item1._node, _trans+"."+_list.get(position)
    			));
	    	}
			return convertView;
		}
	}	
	
	/**
	 * vid stays -1 until ViewHelper.create builds the cell.
	 */
	static class ViewHolder {
		public MyRelativeLayout layout;
		public int vid = -1;
	}
	
	/**
	 * Captures the row position at bind time. In BLE mode the row is removed at once; otherwise
	 * the index is stored in _delrow, the view action is sent, and the actual removal waits for
	 * the delcode reply in onNotify.
	 */
	class DeleteOnClickListener implements View.OnClickListener {
		protected String _trans;
		protected TreeNode _node;
		public int _idx;
		protected int _vid;
		
		DeleteOnClickListener(int vid, int idx, TreeNode node, String trans) {
			_idx = idx;
			_vid = vid;
			_node = node;
			_trans = trans;
		}
		
		public void onClick(final View v) {
			if( UtilsField.bleMode() ) {
				UtilsField.removeDevs(UtilsField.getDevice(_rows.node(_list.get(_idx)).get("tid")));
				_rows.erase(_list.get(_idx));
				_list.remove(_idx);
				_adapter.notifyDataSetChanged();
				return;
			}
			_delrow = _idx;
			CmdHelper.viewAction(_vid, _widget, _node, null, _trans);
		}		
	}
}
