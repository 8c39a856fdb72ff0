/*
 * Shows an authorization list whose rows are kept in the shared "auth" transaction node, with
 * _list holding their keys in display order for the adapter. Nothing is shown on load; each
 * appearance sends the configured didAppear action until a response with the txncode arrives,
 * which fills the rows and sets _loaded to 1. Add responses update the row whose auth_lname
 * matches or append one under a generated key. Delete responses drop the row the delete button
 * remembered in _delrow. Tapping a row copies it into the shared swap node and runs the configured
 * section commands.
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
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.List;

public class AuthController extends ConfigController {

	private View mAdd;
	private ListView mListView;
	private MyListAdapter _adapter;
	/**
	 * Keys into _rows in display order, either the server's row keys or generated "[XXXX]" keys
	 * for added entries.
	 */
	private List<String> _list = new ArrayList<String>();
	
	protected TreeNode _rows;
	protected RelativeLayout _root;
	
	public AuthController(Context context) {
		super(context);
		_context = context;
		_trans = "auth";
		_loaded = 0;
 	}
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public void viewDidLoad() {
		// Registered before the rows are cleared; viewDidAppear registers again on each
		// appearance, and viewDidDisappear does not unregister.
		ControllerHelper.regNotify(this);
		_trans = "auth";
		_rows = UtilsApp.gsTrans().node("auth");
		_rows.clear();

		findView();
		initView();
		initTitleView();
		
		setBackground("form");
		// 0 means the list has not been fetched yet; viewDidAppear keeps requesting it until
		// onNotify sets 1.
		_loaded = 0;
		setTouchBack(mListView, false);
	}
	
	@Override
	protected void findView() {
		super.findView();
		_root = this;
	}

	protected void initTitleView() {
		if (!_vcfg.get("titlebar.hide").equals("1")) {
			_titleView.setBtnLeftOnclickListener(new OnClickListener() {
				public void onClick(View v) {
					ControllerHelper.popControler(true);
				}
			});
		}
		// Only the add view is hidden; the title bar's right button below is wired regardless, and
		// onAddClick repeats the role check.
		if (ViewHelper.checkMenuRole("auth_add")==false) {
			if (mAdd != null) {
				mAdd.setVisibility(View.GONE);
			}
		}
			
		_titleView.setBtnRightOnclickListener(new OnClickListener() {
			public void onClick(View v) {
				onAddClick();
			}
		});
	}
	
	private void initView() {
		// Nothing is looked up unless loadView(0) returns 0.
		if (loadView(0) == 0) {
			IViewCreator c = ViewHelper.getCreator(_vid, "listview");
			if (c != null) {
				mListView = (ListView)c.getView();
				if (mListView != null) {
					_adapter = new MyListAdapter(_context);
					mListView.setAdapter(_adapter);
	    			mListView.setDivider(null);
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
				try {
					mAdd = c.getView();
					mAdd.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							onAddClick();
						}
					});
				} catch(Exception e) { };
			}
		}
	}

	// Runs the only permitted add action directly, or offers a choice when both are permitted
	protected void onAddClick() {
		ActionSheetDialog dlg = new ActionSheetDialog(ConfigActivity.topActivity()).builder()  
		        .setCancelable(true)  
		        .setCanceledOnTouchOutside(true); 
		// Example: with only auth_watch granted, findAct stays "actions.auth.watch" and runs
		// directly; with auth_share and auth_watch both granted, it turns into "@" and both items
		// are shown.
		boolean findDup = false;
		String findAct = "";

		if (ViewHelper.checkMenuRole("auth_share")) {
			findDup = true;
	        findAct = "actions.auth.share";
	        dlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_share"), ActionSheetDialog.SheetItemColor.Blue,
	                    new ActionSheetDialog.OnSheetItemClickListener() {
	                        @Override
	                        public void onClick(int which) {
					    		CmdHelper.ctrlAction(_widget, "actions.auth.share" , _vid, _cfg.get("session_trans"));
					    	}
	                    });
	    }
		if (ViewHelper.checkMenuRole("auth_watch")) {
			if(findDup == true)
	        	findAct = "@";
	        else
	        	findAct = "actions.auth.watch";
			findDup = true;
	        dlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_watch"), ActionSheetDialog.SheetItemColor.Blue,
	                    new ActionSheetDialog.OnSheetItemClickListener() {
	                        @Override
	                        public void onClick(int which) {
					    		CmdHelper.ctrlAction(_widget, "actions.auth.watch" , _vid, _cfg.get("session_trans"));
					    	}
	                    });
	    }
		if (findDup) {
			if(findAct.equals("@") == false)
				CmdHelper.ctrlAction(_widget, findAct , _vid, _cfg.get("session_trans"));
			else
				dlg.show();	
		} else {
			UtilsDialog.showAlert("lang.common.alert.not_open", null);
		}
	}
    
	/**
	 * Only records the row and sends the delete action; the row disappears when the delcode
	 * response reaches onNotify.
	 */
	class ListDeleteOnClickListener implements android.view.View.OnClickListener {
		protected int _vid;
        protected TreeNode _node;
        protected String _trans;
        public int _idx;
        ListDeleteOnClickListener(int vid, int row, TreeNode node, String txn) {
        	_idx = row;
        	_vid = vid;
        	_node = node;
        	_trans = txn;
		}
		@Override
		public void onClick(View v) {
			_delrow = _idx;
			CmdHelper.viewAction(_vid, _widget, _node, null, _trans);
		}
	}

	protected void onItemClickHis(int idx) {
		// idx is used as given, so it must be a current position in _list.
		TreeNode n = _rows.node(_list.get(idx));
		// The swap node is cleared first so fields of a previously tapped row do not remain beside
		// the new ones.
		UtilsApp.gsSwap().clear();
		UtilsApp.gsSwap().copy(n);
    	CmdHelper.execute(_widget, _vcfg.node("table.sections"), true, _trans);
    }
    
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reporting no rows without a cell_widget keeps getView from reaching its null return.
			if (_list == null || _vcfg.get("cell_widget").isEmpty()) {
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

			// Every view built below gets a holder tag, so any recycled view can be read back as a
			// ViewHolder.
			if (convertView == null) {

				String s1 = _vcfg.get("cell_widget");
				if (s1.isEmpty())
					return null;
				TreeNode w = _widget.node(s1);
				holder = new ViewHolder();

	        	convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
	        	holder.layout = (MyRelativeLayout)convertView.findViewById(R.id.layout);

            	holder.layout._iw = ConfigActivity._width;
            	Rect rect = MainActivity._mainAct.pushRect();
                // The pushRect width is used only when positive; otherwise the activity width
                // stays.
                if (rect.width() > 0)
	                holder.layout._iw = rect.width();
	            // Height scales with the design ratio in integer math; for example, design 750x200
	            // at _iw 1080 gives 200*1080/750 = 288.
	            holder.layout._ih = w.getInt("height") * holder.layout._iw / w.getInt("width");
	                holder.layout._vw = w.getInt("width");
	                holder.layout._vh = w.getInt("height");

                holder.vid = ViewHelper.create(_widget, w, holder.layout, rc);
                convertView.setTag(holder);

                // A leading '@' names a drawable resource applied only if found, other values are
                // loaded as images, and an empty value gives the transparent drawable.
                String url = _cfg.get("background.image");
                if (!url.isEmpty()) { 
	                holder.layout.setBackgroundResource(0);
	                if(url.charAt(0)=='@') {
	                	int id = ResUtil.getDraw(url);
	                	if(id > 0) {
	                		holder.layout.setBackgroundResource(id);
	                	}
	                } else {
	                	holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), url));
	                }
                } else {
                	holder.layout.setBackgroundResource(R.drawable.transparent);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
				if (holder.vid == -1)
					ViewHelper.release(holder.vid);  
			}
			
			// Cells are bound under "auth." plus the row key and filled from that row.
			ViewHelper.setTrans(holder.vid, "auth." + _list.get(position));
			ViewHelper.updateField(holder.vid, _rows.node(_list.get(position)));
			
			IViewCreator c = ViewHelper.getCreator(holder.vid, "delete");
			if (c != null) {
				View v = c.getView();
				v.setClickable(true);
				v.setOnClickListener(new ListDeleteOnClickListener(holder.vid, position, c._node, _trans + "." + _list.get(position)) );
			}
			return convertView;
		}
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		ControllerHelper.regNotify(this);
		// Skipped once the list has loaded, so returning to this screen does not refetch; an empty
		// didAppear sends nothing.
		if (_vcfg != null && _loaded != 1) {
			String didAppear = _vcfg.get("didAppear");
			if (!didAppear.isEmpty()) {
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
	}
	
	@Override
	public void onNotify(TreeNode widget, TreeNode msg) {	
		TreeNode b = msg.node("body");
		String txncode = msg.get("sys_head.code");
		// A full list replaces _rows, and its keys are used as they come.
		if (txncode.equals(_vcfg.get("txncode"))) {
			_loaded = 1;
			_rows.clear();
			_rows.copy(msg.node("body.rows"));
			setData();
		} else if (txncode.equals(_vcfg.get("addcode"))) {
			// idx starts as the row count; it bounds the scan and then seeds the new key.
			int idx = _list.size();
			String name = b.get("auth_lname");
			if (!name.isEmpty()) {
				TreeNode n = null;
				// Linear search by auth_lname; n stays non-null only on a match, in which case
				// that row is overwritten instead of a new one being added.
				for (int i = 0; i < idx; i++) {
					n = _rows.node(_list.get(i));
					if (n.get("auth_lname").equals(name))
						break;
					n = null;
				}
				if (n == null) {
					// New key follows the last one; the first entry gets 0
					if (idx > 0) {
						try {
				 			if (_list.get(idx-1).charAt(0) == '[') {
				 				String s = _list.get(idx-1);
				 				idx = Integer.parseInt(s.substring(1, s.length()-1), 16);
				 			}
				 			else {
				 				// A key without brackets is read as decimal; for example "12"
				 				// gives 13, which is written as "[000D]".
				 				idx = Integer.parseInt(_list.get(idx-1));
				 			}
		 					idx += 1;
						} catch (Exception e1) {
							idx = _list.size() + 1000;
							e1.printStackTrace();
						}
					}
					// The brackets are stripped, the rest is parsed as a hex number plus one,
					// and the result is written as four hex digits in brackets. For example,
					// "[000C]" gives 13, which becomes "[000D]". An unparseable key falls back to
					// list size + 1000.
					String key = String.format("[%04X]", idx);
					_list.add(key);
					n = _rows.node(key);
				}
				n.copy(b);	
				setData();
			}
		} else if (txncode.equals(_vcfg.get("delcode"))) {
			// After removal _delrow is set to the list size, so a repeated delete response fails
			// this check and removes nothing.
			if (_delrow < _list.size()) {
				_rows.erase(_list.get(_delrow));
				_list.remove(_delrow);
				_delrow = _list.size();
				MainActivity.runUiThread(new Runnable() {
					public void run() {
						_adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
	public void setData(){
		// Hides the waiting indicator and drops the pending slot, then rebuilds _list from _rows
		// in enumeration order; the adapter refresh is handed to MainActivity.runUiThread.
		UtilsDialog.hideWaiting();
		CmdHelper.delSlot(_slot);
		_list.clear();
		List<String> nodes = _rows.enumerator(-1);
		for (String key : nodes) {
			_list.add(key);
		}
		MainActivity.runUiThread(new Runnable() {
			public void run() {
				_adapter.notifyDataSetChanged();
			}
		});
	}
	
    /**
     * Per-cell holder kept in the view tag; vid stays -1 until the cell widget is created.
     */
    static class ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;
    }
}
