/*
 * Shows the current terminal's modules as a configurable list. viewDidLoad chooses the terminal
 * id, binds _rows to the shared "modules" transaction node and fills it from the cached
 * UtilsField.modules. setData keeps two structures in step: _list holds serials in display order
 * and _rows holds one node per serial, and the adapter reads both by position. onNotify applies
 * server replies whose code matches the txncode, addcode/addcode1, updcode or delcode entries of
 * the view config, and updates the UtilsField module cache along with the list. The add button
 * offers only the add actions that the user's roles allow.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ModelListController extends ConfigController {
	protected RelativeLayout _root;
	private ListView mListView;
	private MyListAdapter _adapter;
	private View mBaseView;
	private ImageButton mAdd;

	protected TreeNode _models = new TreeNode();
	/**
	 * Bound in viewDidLoad to the shared "modules" transaction node, so clearing or filling it
	 * changes that shared node; each child is keyed by a module serial.
	 */
	protected TreeNode _rows = null;
	/**
	 * Serials in display order; list position n shows _rows.node(_list.get(n)), so this list and
	 * _rows must always change together.
	 */
	private List<String> _list = new ArrayList<String>();
	private String _modtrans;
	public long queryTime = 0;
	public long _init = 0;
	/**
	 * Terminal whose modules are listed; onNotify also stores a refreshed list in the module cache
	 * under this id.
	 */
	private String _tid;

	public interface onHisListCallback {
		public void playHistory();
	}

	public ModelListController(Context context) {
		super(context);
		_context = context;
		_modtrans = "modules";
	}
	
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public void viewDidLoad() {
		_modtrans = "modules";
		// _rows must be bound before setData or getView run, since both read it; clearing drops
		// rows left in the shared node from an earlier visit.
		_rows = UtilsApp.gsTrans().node(_modtrans);
		_rows.clear();
		
		findView();
		initView();
		initTitleView();
		
		setBackground("form");
		ControllerHelper.regNotify(this);
		_loaded = 0;
		
		// The term_id in this controller's own transaction node takes precedence; the global tid
		// is used when _trans is empty or its term_id is blank.
		_tid = UtilsField.tid();
		if (!_trans.isEmpty()) {
			TreeNode trans = UtilsApp.gsTrans().node(_trans);
			if (!trans.get("term_id").isEmpty()) {
				_tid = trans.get("term_id");
			}
		}
		// Shows the cached module list at once; onNotify replaces it when the query reply arrives.
		setData(UtilsField.modules(_tid));
	}

	protected void findView() {
		super.findView();
		_root = this;
	}

	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
		    	
	         @Override
	         public void onClick(View v) {
	        	 ControllerHelper.unregNotify(ModelListController.this);
	        	 ControllerHelper.popControler(false);;
	         }
		 });

		// Without the mod_list_add menu role the add button is hidden; mAdd was set by initView,
		// which viewDidLoad runs before this method.
		if (!ViewHelper.checkMenuRole("mod_list_add")) {
			if (mAdd != null) {
				mAdd.setVisibility(View.GONE);
			}
		}
	}

	private void initView() {
		// Widgets are looked up only when loadView(0) returns 0; otherwise mListView and mAdd stay
		// null and no handlers are attached.
		if (loadView(0) == 0) {
			IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
			if (creator != null) {
				mListView = (ListView) creator.getView();
				if (mListView != null) {
					_adapter = new MyListAdapter(_context);
				    mListView.setDividerHeight(0);
				    mListView.setAdapter(_adapter);
				    // A tapped row opens the module details with that row's fields
				    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				    		TreeNode info = new TreeNode();
				    		info.copy(UtilsApp.gsAppCfg().node("actions.lists.modinfo"));
				    		info.node("fields").copy(_rows.node(_list.get(position)));
				    		CmdHelper.viewAction(_vid, _widget, info, null, _trans);
				    	}
				    });
				}
			}
			creator = ViewHelper.getCreator(_vid, "add");
			if (creator != null) {
				mAdd = (ImageButton) creator.getView();
				mAdd.setOnClickListener(new OnClickListener() {
					 public void onClick(View v) {
						 ActionSheetDialog dlg = new ActionSheetDialog(MainActivity.topActivity()).builder();
						 dlg.setCancelable(true).setCanceledOnTouchOutside(true);
						 // btns counts the permitted add actions and action keeps the last one
						 // added; for example, a user with only mod_13 ends with btns 1 and action
						 // add_video, which runs without showing the sheet.
						 int btns = 0;
						 String action = "";
						 if (ViewHelper.checkUserRole("mod_11")) {
							 dlg.addSheetItem(Lang.get("lang.module.menu.add_tpms"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
	                            public void onClick(int which) {
	                            	CmdHelper.ctrlAction(_widget, "actions.module.add_tpms", _vid, _cfg.get("session_modtrans"));
	                            }
	                        });
							 btns++;
							 action = "actions.module.add_tpms";
						 }
						 if (ViewHelper.checkUserRole("mod_13")) {
							 dlg.addSheetItem(Lang.get("lang.module.menu.add_video"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
	                            public void onClick(int which) {
	                            	CmdHelper.ctrlAction(_widget, "actions.module.add_video", _vid, _cfg.get("session_modtrans"));
	                            }
	                        });
							 btns++;
							 action = "actions.module.add_video";
						 }
						 if (ViewHelper.checkUserRole("mod_15")) {
							 dlg.addSheetItem(Lang.get("lang.module.menu.add_lcdkey"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
	                            public void onClick(int which) {
	                            	CmdHelper.ctrlAction(_widget, "actions.module.add_lcdkey", _vid, _cfg.get("session_modtrans"));
	                            }
	                        });
							 btns++;
							 action = "actions.module.add_lcdkey";
						 }
						 // A single available action runs directly, several show the sheet
						 if (btns > 0) {
							 if (btns == 1) {
								 CmdHelper.ctrlAction(_widget, action, _vid, _cfg.get("session_modtrans"));
							 } else {
								 dlg.show();
							 }
						 }  else {
							 // A user with no add role sees the not-open alert instead of an empty
							 // sheet.
							 UtilsDialog.showAlert("lang.common.alert.not_open", null);
						 }
					 }
				});
			}
		}
	}

    /**
     * Rebuilds _list and _rows from the children of data and keeps only entries with a non-empty
     * serial. Two entries with the same serial share one _rows node but add two _list positions.
     * With no current device the cleared lists stay empty and only the redraw is posted. The
     * redraw always goes through MainActivity.runUiThread.
     */
    public void setData(TreeNode data) {
    	_list.clear();
    	_rows.clear();
    	
		Set<String> set = data.enumerator(-1);
		Iterator<String> it = set.iterator();//返回一个迭代器，迭代器具有和枚举器同样的功能
		TreeNode models = UtilsField.modules();
		TreeNode dev = UtilsField.curdev();
		if (dev == null) {
			MainActivity.runUiThread(new Runnable() {
				@Override
				public void run() {
					_adapter.notifyDataSetChanged();
				}
			});
    		return;
    	}
		while(it.hasNext()){
			String terminal_id = it.next();//得到下一个元素
			TreeNode model = data.node(terminal_id);
			String serial = model.get("serial");
			if (!serial.isEmpty()) {
				_list.add(serial);
				TreeNode cfg2 = _rows.node(serial);
        		cfg2.copy(model);
			}
		}
		MainActivity.runUiThread(new Runnable() {
			@Override
			public void run() {
				_adapter.notifyDataSetChanged();
			}
		});
    }
	
    /**
     * Builds each row from the widget named by cell_widget in the view config and binds it to that
     * row's _rows node; getItem and getItemId return null and 0, so row data is reached through
     * _list.
     */
    public class MyListAdapter extends BaseAdapter {
            private LayoutInflater mInflater;

            public MyListAdapter(Context context) {
                mInflater = LayoutInflater.from(context);
            }

            @Override
            public int getCount() {
            	if (_list == null) return 0;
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
       		ViewHolder holder = null;
        		Rect rect = new Rect();
        		// A recycled row releases its previous inner view and empties its layout, so a new
        		// cell view is created on every call.
        		if (convertView != null) {
        			holder = (ViewHolder) convertView.getTag();
        			if (holder.vid != -1) {
        				ViewHelper.release(holder.vid);
        			}
        			holder.layout.removeAllViews();
        		} else {
         			convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
        			holder = new ViewHolder();
        			holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
        			holder.layout._iw = ConfigActivity._width;
        		}
        		
        		TreeNode trans = _rows.node(_list.get(position));
        		String cell_name = _vcfg.get("cell_widget");
        		TreeNode cell;
        		// Rows with bind 1, and rows with no positive height, use the cell's own height;
        		// other rows replace it with their own. The displayed height is scaled to the
        		// screen width: a 750 by 150 cell on a 1080 wide screen gives 150*1080/750 = 216.
        		if (trans.get("bind").equals("1")) {
        			cell = _widget.node(cell_name);
        			holder.layout._ih = cell.getInt("height") * ConfigActivity._width / cell.getInt("width");
        			holder.layout._vw = cell.getInt("width");
        			holder.layout._vh = cell.getInt("height");
        		} else {
            		cell = _widget.node(cell_name);
        			if (trans.getInt("height") > 0) {
                		holder.layout._ih = trans.getInt("height") * ConfigActivity._width / cell.getInt("width");
        				holder.layout._vw = cell.getInt("width");
        				holder.layout._vh = trans.getInt("height");
        			} else {
                		holder.layout._ih = cell.getInt("height") * ConfigActivity._width / cell.getInt("width");
        				holder.layout._vw = cell.getInt("width");
        				holder.layout._vh = cell.getInt("height");
        			}
        		}
        		if (cell_name.isEmpty()) return null;
        		
        		// The cell is created in a rect of its design size (_vw by _vh); the layout's _iw
        		// and _ih hold the size it takes on screen.
        		Rect currentObjleft = new Rect(0, 0, (int)holder.layout._vw, (int)holder.layout._vh);
        		holder.vid = ViewHelper.create(_widget, cell, holder.layout, currentObjleft);
    			convertView.setTag(holder);
    			
    			//set background
                String bg = cell.get("background.image");
                // "transparent" uses a bundled drawable, a value starting with @ is looked up as a
                // resource and skipped when not found, and any other value is loaded through
                // ImageLoader; an empty value leaves the background unchanged.
                if (bg.equalsIgnoreCase("transparent")) {
                	holder.layout.setBackgroundResource(R.drawable.transparent);
                } else if (!bg.isEmpty()) {
                	holder.layout.setBackgroundResource(0);
	        		if (bg.charAt(0) == '@') {
		        		int resourceId = ResUtil.getDraw(bg);
		        		if (resourceId > 0) {
		        			holder.layout.setBackgroundResource(resourceId);
		        		}
	        		} else {
	        			holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bg));
	        		}
                }
        		
        		try {
	    			RelativeLayout.LayoutParams params_r = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    			params_r.leftMargin = 0;
	    			params_r.topMargin = 0;
	    			params_r.width = holder.layout._iw;
	    			params_r.height = holder.layout._ih;
	    			holder.layout.setLayoutParams(params_r);
        		} catch (Exception e1) {
        		}
        		
        		// Pointing the cell at modules.<serial> ties its fields to this row's node in the
        		// shared transaction, and updateField then fills them from that row.
        		ViewHelper.setTrans(holder.vid, _modtrans + "." + _list.get(position));
        		ViewHelper.updateField(holder.vid, trans);
        		
        		IViewCreator cr2 = ViewHelper.getCreator(holder.vid, "delete");
        		if (cr2 != null) {
	        		View view = cr2.getView();
	        		view.setClickable(true);
	        		// The delete listener receives this row's position and transaction path at
	        		// bind time; when the delete reply arrives, onNotify removes the row at
	        		// _delrow.
	        		ListDeleteOnClickListener listener = new ListDeleteOnClickListener(holder.vid, position, cr2._node, _modtrans + "." + _list.get(position));
	        		view.setOnClickListener(listener);
        		}

            return convertView;
        }
        
    }

    /**
     * vid stays -1 until a cell view has been created, and getView uses this to decide whether
     * there is a view to release.
     */
    static class ViewHolder {
		public MyRelativeLayout layout;
		public int vid = -1;
	}

	/**
	 * Only on first appearance (_loaded still 0) does this publish the config's module_id to the
	 * swap node and run the didAppear action; once a query reply has set _loaded to 1, later
	 * appearances skip both.
	 */
	public void viewDidAppear() {
		super.viewDidAppear();
		if (_vcfg != null) {
			if (_loaded == 0) {
				UtilsApp.gsSwap().set("module.module_id", _vcfg.get("module_id"));
				String action = _vcfg.get("didAppear");
				if (!action.isEmpty()) {
					CmdHelper.ctrlAction(_widget, action, _vid, _trans);
				}
			}
		}
	}
	
	public void viewDidDisappear() {
		super.viewDidDisappear();
	}

	public void refreshData(int index, TreeNode args) {
	}
	
	public void onNotify(TreeNode config, TreeNode msg) {
		TreeNode body = msg.node("body");
		String txncode = msg.get("sys_head.code");
		if (!txncode.isEmpty()) {
			if (txncode.equals(_vcfg.get("txncode"))) {
    			_loaded = 1;
				// A query reply replaces the whole list, and the new rows are written back to the
				// module cache for _tid.
				TreeNode rows = body.node("rows");
				setData(rows);
				
				UtilsField.updateModules(_tid, _rows);
			} else if (txncode.equals(_vcfg.get("addcode")) || txncode.equals(_vcfg.get("addcode1"))) {
				String serial = body.get("serial");
				// An add needs both serial and term_id. The reply's nested rows are erased before
				// copying, so the stored row keeps only the module's own fields. The new module
				// goes to the end of the list.
				if (!serial.isEmpty() && !body.get("term_id").isEmpty()) {
					UtilsField.addModules(body);
        			_list.add(serial);
        			TreeNode row = _rows.node(serial);
        			body.erase("rows");
        			row.copy(body);
	 			    _adapter.notifyDataSetChanged();
				}
			} else if (txncode.equals(_vcfg.get("updcode"))) {
				String serial = body.get("serial");
				// An update changes only a serial that is already listed, so an update for an
				// unknown module is dropped.
				if (!serial.isEmpty() && !body.get("term_id").isEmpty() && _rows.has(serial)) {
					TreeNode row = _rows.node(serial);
					body.erase("rows");
					row.copy(body);
					_adapter.notifyDataSetChanged();
				}
			} else if (txncode.equals(_vcfg.get("delcode"))) {
				int delrow = _delrow;
				// The index is checked against the current size, so an out-of-range index removes
				// nothing. Afterwards _delrow is set to the size, one past the last row, so a
				// repeated delete reply does nothing.
				if (delrow < _list.size()) {
					UtilsField.removeModules(_rows.node(_list.get(delrow)));
					_rows.erase(_list.get(delrow));
					_list.remove(delrow);
					_delrow = _list.size();
					_adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
