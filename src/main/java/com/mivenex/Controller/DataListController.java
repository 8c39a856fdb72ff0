/*
 * Shows the rows of a transaction tree as a ListView of config-built cells and keeps them in step
 * with incoming notices. _rows is the node named by _trans in UtilsApp.gsTrans(), and _list holds
 * its row keys in display order, so list position i shows _rows.node(_list.get(i)). onNotify
 * matches sys_head.code against txncode, the three update codes, addcode and delcode to replace,
 * update, append or remove rows. Every path that changes the rows ends in notifyDataSetChanged on
 * the UI thread.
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
import java.util.List;

public class DataListController extends ConfigController {
    private ListView mListView;
    private MyListAdapter _adapter;
    /**
     * Row keys of _rows in display order; a list position is an index into this list.
     */
    private List<String> _list = new ArrayList<>();

    protected TreeNode _rows;

    public DataListController(Context  context) {
        super(context);
        this._context = context;
    }

    @Override
    public String getName() { return this.getClass().getSimpleName(); }

    @Override
    public void onResize() {
        onResizeView(0);
        setBackground( "form");

        ViewHelper.onResize(_vid);
    }

	@Override
	public void viewDidLoad() {
        // The transaction name defaults to datalist and also names the node in gsTrans that holds
        // the rows.
        if (_vcfg.get("trans").isEmpty())
            this._trans = "datalist";
        else
            this._trans = _vcfg.get("trans");

        // Rows left from an earlier use of the same transaction are cleared on load.
        _rows = UtilsApp.gsTrans().node(_trans);
        _rows.clear();

        findView(); initView();
        initFormTitleView();
        setBackground(  "form");

        // Registered once at load; viewDidAppear does not register again.
        ControllerHelper.regNotify(this);

        setTouchBack(mListView, false);
	}

    private void initView() {
        loadView(0);

        // The list view comes from the views built by loadView; if none is named listview,
        // mListView and _adapter stay null.
        IViewCreator v =  ViewHelper.getCreator(_vid, "listview");
        if (v != null) {
            mListView = (ListView) v.getView();

            mListView.setAdapter(_adapter = new MyListAdapter(_context));
            mListView.setDivider(new ColorDrawable(0));
        }
    }

    public long queryTime = 0;

	@Override
	public void viewDidAppear() {
        // Runs the didAppear action unless BLE mode is on or less than 3000 ms have passed since
        // the last run.
        if ((_vcfg != null) && (!UtilsField.bleMode()) && ((System.currentTimeMillis() - queryTime) > 3000)) {
            queryTime = System.currentTimeMillis();

            String s = _vcfg.get("didAppear");

            if (!s.isEmpty()) {
                CmdHelper.ctrlAction(this._widget, s, _vid, _trans);
            }
        }

		super.viewDidAppear();
	}
	
	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
	}

    @Override
    public void refreshData(int vid, TreeNode nd) {

    }

    @Override
    public void onNotify(TreeNode node, TreeNode n) {
        n.node("body");

        String code = n.get("sys_head.code");

        if (code.equals(_vcfg.get("txncode"))) {
            setData(n.node("body.rows"));
        } else if (code.equals(_vcfg.get("updcode")) || code.equals(_vcfg.get("updcode2")) || code.equals(_vcfg.get("updcode3"))) {
            // A notice without body.idx, or with an index at or past the end of _list, is ignored;
            // otherwise body is copied into that row's node.
            if (!n.get("body.idx").isEmpty()) {
                int idx = n.getInt("body.idx");
                if (_list.size() > idx) {
                    _rows.node(_list.get(idx)).copy(n.node("body"));
                    MainActivity.topActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            _adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (code.equals(_vcfg.get("addcode"))) {
            MainActivity.topActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // pick the first unused row key
                    String s = String.format("[%04X]", _list.size() + 1);
                    int i = _list.size() + 2;
                    while (_rows.has(s)) s = String.format("[%04X]", i++);

                    _list.add(s);

                    _rows.node(s).copy(n.node("body"));

                    _adapter.notifyDataSetChanged();
                }
            });
        } else if (code.equals(_vcfg.get("delcode"))) {
            if (!n.get("body.idx").isEmpty()) {
                int idx = n.getInt("body.idx");
                // The removal runs on the UI thread, so _list and the adapter's count change
                // together.
                MainActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The bounds check runs inside the UI runnable, so it sees _list as it is
                        // when the removal actually happens.
                        if (_list.size() > idx) {
                            _rows.erase(_list.get(idx));
                            _list.remove(idx);

                            _adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces every row with the children of nd; _list is rebuilt in the enumeration order of
     * _rows.
     */
    public void setData(TreeNode nd) {
        // The rebuild runs on the UI thread, so _list and the adapter's count change together.
        MainActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                _list.clear();

                _rows.clear();
                _rows.copy(nd);

                for (String key : _rows.enumerator(-1)) {
                    _list.add(key);
                }

                _adapter.notifyDataSetChanged();
            }
        });
    }

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
            // With neither tbcell nor cell_widget configured the list reports no rows, since
            // getView could not build a cell for them.
            if (_list == null || (_vcfg.get("tbcell").isEmpty() && _vcfg.get("cell_widget").isEmpty())) return 0;

            return _list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            Rect r = new Rect();

			if (convertView == null) {
			    String cellid = _vcfg.get("tbcell");

			    if (cellid.isEmpty()) cellid = _vcfg.get("cell_widget");

			    // Without a cell id no view can be built and null is returned.
			    if (cellid.isEmpty()) return null;

                TreeNode v = _widget.node(cellid);

				holder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
				holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);

                // The cell is scaled to the pushRect width while keeping the config's aspect
                // ratio. For example, a 360×120 cell on a 1080-wide rect gets _ih = 120 * 1080 /
                // 360 = 360, in integer arithmetic.
                Rect r1 = MainActivity._mainAct.pushRect();
                holder.layout._iw =r1.width();
                holder.layout._ih = v.getInt("height") * r1.width() /  v.getInt("width");
                holder.layout._vw = v.getInt("width");
                holder.layout._vh = v.getInt("height");

				holder.vid = ViewHelper.create(_widget, v, holder.layout, r);

                convertView.setTag(holder);

                // The cell background comes from _cfg: transparent uses the transparent drawable,
                // a leading @ names a drawable resource that is applied only when its id is above
                // 0, and any other value is loaded by ImageLoader.
                String s = _cfg.get("background.image");

                if (s.equalsIgnoreCase("transparent")) {
                    holder.layout.setBackgroundResource(R.drawable.transparent);
                } else if (!s.isEmpty())
                {
                    holder.layout.setBackgroundResource(0);
                    if (s.charAt(0) == '@') {
                        int id = ResUtil.getDraw(s);
                        if (id > 0) holder.layout.setBackgroundResource(id);
                    } else
                        holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), s));
                }
			} else {
				holder = (ViewHolder) convertView.getTag();

				if (holder.vid == -1) {
                    ViewHelper.release(holder.vid);
                }
            }

            // Each row node gets its position as idx, the same index that update and delete
            // notices use through body.idx to find a row in _list.
            TreeNode nd = _rows.node(_list.get(position));
            nd.set("idx", ""+position);
            // The cell is bound to the row's path, for example datalist.[0003], and then filled
            // from the row node.
            ViewHelper.setTrans(holder.vid, _trans + "." + _list.get(position));
            ViewHelper.updateField(holder.vid, nd);

			return convertView;
		}
	}

	public final class ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;
    }
}
