/*
 * Lists the NFC entries of the current device. viewDidAppear seeds default entries when the
 * device's nfcs node is empty, shows them and sends the 303169 device query. onNotify copies the
 * query reply, or a reply whose code matches txncode, into the device's nfcs node and redraws.
 * setData copies those entries into the shared "nfcs" transaction node _rows and rebuilds _list
 * from its keys, which the adapter reads by position.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NFCBLEController extends ConfigController {
	private ListView mListView;
	private MyListAdapter _adapter;
	/**
	 * Replaced in viewDidLoad by the shared "nfcs" transaction node, so cells bound to nfcs.<key>
	 * read the same data.
	 */
	protected TreeNode _rows = new TreeNode();
	/**
	 * Keys of _rows in enumeration order; list position n shows _rows.node(_list.get(n)).
	 */
	private List<String> _list = new ArrayList<String>();
	public long queryTime = 0;

	public NFCBLEController(Context context) {
		super(context);
		_context = context;
	}

	public String getName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Recomputes the layout and background for the new size, then passes the resize on to the
	 * loaded views.
	 */
	public void onResize() {
		onResizeView(0);
		setBackground("form");
		
		ViewHelper.onResize(_vid);
	}
	
	public void viewDidLoad() {
		// _trans is fixed to nfcs here, so the row paths set in getView are nfcs.<key>.
		_trans = "nfcs";
		_rows = UtilsApp.gsTrans().node(_trans);
		_rows.clear();

		findView();
		initView();
		initFormTitleView();
		
		setBackground("form");
		ControllerHelper.regNotify(this);
		setTouchBack(mListView, false);
	}

	private void initView() {
 		loadView(0);
		IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
		if (creator != null) {
			mListView = (ListView) creator.getView();
			_adapter = new MyListAdapter(_context);
		    mListView.setAdapter(_adapter);
		    mListView.setDivider(new ColorDrawable(0x00000000));//去掉拉横线
		}
	}

	public void viewDidAppear() {
		if (_vcfg != null) {
			TreeNode dev = UtilsField.curdev();
    		long now = System.currentTimeMillis();
			if (dev != null) {
				TreeNode nfcs = dev.node("nfcs");
				// Fill default entries when the device has none yet
				if (nfcs.size() == 0) {
					// Keys are four hex digits in brackets and idx is two hex digits; for example,
					// i = 6 gives key [0006], idx 06 and name Apple 06. Entries 0 to 4 are named
					// Android and 5 to 6 Apple, all with status 0 and the current time in seconds.
					for (int i = 0; i < 5; i++) {
				        nfcs.set("[" + String.format("%04X", i) + "].idx", String.format("%02X", i));
				        nfcs.set("[" + String.format("%04X", i) + "].status", "0");
				        nfcs.set("[" + String.format("%04X", i) + "].nfc_name", String.format("Android %02X", i));
				        nfcs.set("[" + String.format("%04X", i) + "].create_date", "" + now / 1000);
					}
					for (int i = 5; i < 7; i++) {
				        nfcs.set("[" + String.format("%04X", i) + "].idx", String.format("%02X", i));
				        nfcs.set("[" + String.format("%04X", i) + "].status", "0");
				        nfcs.set("[" + String.format("%04X", i) + "].nfc_name", String.format("Apple %02X", i));
				        nfcs.set("[" + String.format("%04X", i) + "].create_date", "" + now / 1000);
					}
				}
				
				setData(dev);
				
				// _loaded is reset before the 303169 query is sent, and that query's reply sets it
				// back to 1.
				_loaded = 0;
				CmdHelper.ctrlAction(_widget, "actions.device.303169", _vid, _trans);
			}
		}
		super.viewDidAppear();
	}
	
	public void viewDidDisappear() {
		super.viewDidDisappear();
	}

	public void refreshData(int index, TreeNode args) {
	}
	
	public void onNotify(TreeNode config, TreeNode msg) {
		TreeNode body = msg.node("body");
		String txncode = msg.get("sys_head.code");
		// 303169 is the query sent by viewDidAppear, and its body.nfcs replaces the device's
		// entries; a txncode reply carries the entries in body.rows instead.
		if (txncode.equals("303169")) {
			_loaded = 1;
			TreeNode dev = UtilsField.curdev();
			if (dev != null) {
				dev.node("nfcs").copy(msg.node("body.nfcs"));
  				setData(dev);
  			}
		} else if (txncode.equals(_vcfg.get("txncode"))) {
			TreeNode dev = UtilsField.curdev();
			long now = System.currentTimeMillis();
			if (dev != null) {
				dev.node("nfcs").copy(msg.node("body.rows"));
  				setData(dev);
  			}
		} else if (txncode.equals(_vcfg.get("updcode")) || txncode.equals(_vcfg.get("updcode2"))|| txncode.equals(_vcfg.get("updcode3"))) {
			// body.idx is used as a position in _list, not as a key; an index at or past the list
			// size is ignored.
			if (!msg.get("body.idx").isEmpty()) {
				int index = msg.getInt("body.idx");
				if (_list.size() > index) {
					TreeNode trow = _rows.node(_list.get(index));
    				// The whole reply body, idx included, is copied onto the matching row.
    				trow.copy(msg.node("body"));
    				MainActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_adapter.notifyDataSetChanged();
						}
				    });
				}
			}
		} else if (txncode.equals(_vcfg.get("addcode"))) {
		} else if (txncode.equals(_vcfg.get("delcode"))) {
		}
	}
	
	/**
	 * Rows come from the current device's nfcs node rather than from the data argument; with no
	 * current device the list ends up empty.
	 */
	public void setData(TreeNode data) {
		// The rebuild runs on the UI thread, so _list and the adapter's count change together.
		MainActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TreeNode dev = UtilsField.curdev();
				_list.clear();
				_rows.clear();
				if (dev != null) {
					_rows.copy(dev.node("nfcs"));
				}

				Set<String> set = _rows.enumerator(-1);
				Iterator<String> it = set.iterator();
				while(it.hasNext()){
					String v = it.next();
					_list.add(v);
				}
				if (_list.size() > 8) {
					int a = _list.size();
				}
				_adapter.notifyDataSetChanged();
			}
	    });
    }
	
    /**
     * Shows no rows unless the view config names a tbcell or a cell_widget; when both are set,
     * tbcell is used.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
        	if (_list == null || (_vcfg.get("tbcell").isEmpty() && _vcfg.get("cell_widget").isEmpty())) return 0;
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
    		// A recycled row keeps its cell view and is only rebound to the new entry, so the
    		// layout built at creation is reused for every row.
    		if (convertView != null) {
    			holder = (ViewHolder) convertView.getTag();
    			if (holder.vid == -1) {
    				ViewHelper.release(holder.vid);
    			}
    		} else {
    			String cid = _vcfg.get("tbcell");
    			if (cid.isEmpty()) {
    				cid = _vcfg.get("cell_widget");
    			} else {
    			}
    			if (cid.isEmpty()) return null;
        		TreeNode cell = _widget.node(cid);
        		
        		holder = new ViewHolder();
        		convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
    			holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
    			holder.layout._iw = ConfigActivity._width;
        		// Height is scaled to the screen width: a 720 by 120 cell on a 1080 wide screen
        		// gives 120*1080/720 = 180.
        		holder.layout._ih = cell.getInt("height") * ConfigActivity._width / cell.getInt("width");
    			holder.layout._vw = cell.getInt("width");
    			holder.layout._vh = cell.getInt("height");
    			
    	        holder.vid = ViewHelper.create(_widget, cell, holder.layout, rect);
    			convertView.setTag(holder);
    			
    			//set background
                String bg = _cfg.get("background.image");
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
        	}
            
        	TreeNode row = _rows.node(_list.get(position));
    		// Binds the cell to nfcs.<key> and fills its fields from that row on every call,
    		// whether the row view is new or recycled.
    		ViewHelper.setTrans(holder.vid, _trans + "." + _list.get(position));
    		ViewHelper.updateField(holder.vid, row);
            return convertView;
        }
    }
    
    public final class ViewHolder {
    	public MyRelativeLayout layout;
		public int vid = -1;
	}
}
