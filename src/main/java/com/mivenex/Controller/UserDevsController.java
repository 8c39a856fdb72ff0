/*
 * Lists the known devices in a pull-to-refresh list, split into filter buckets: all, engine
 * started, online, offline, privacy, authorized and text query. initList sorts every device key
 * from UtilsField.devices() into bucket lists and puts the per-bucket counts into fields. The
 * filter buttons and the query box only repoint _llcur at one of those lists and call updateData,
 * which pushes the counts and hands a copy of that list to the adapter on the UI thread. Server
 * replies arrive through onNotify, which replaces the device data and rebuilds the buckets. The
 * adapter builds each cell from the configured cell widget and fills it from the device node
 * looked up in _rows by key.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserDevsController extends ConfigController {
	protected Context					_context;

	protected PullLoadMoreRecyclerView 	_listView;
	protected RecyclerViewAdapter 		_adapter;

	protected LImageButton				_cur;
	protected LImageButton				_all;
	protected LImageButton				_start;
	protected LImageButton				_onl;
	protected LImageButton				_ofl;
	protected LImageButton				_privacy;
	protected LImageButton				_auth;

	protected EditText					_query;
	protected Button					_qbtn;
	protected ImageView 				_img;
    private MyApplication               _app;
	
	/**
	 * Device tree the adapter reads rows from by key; viewDidLoad seeds it from the trans node,
	 * and initList replaces it with UtilsField.devices().
	 */
	private TreeNode 					_rows = null;
	/**
	 * Bucket lists of device keys; initList refills these, and initQuery refills _lqry.
	 */
	private List<String>				_list = new ArrayList<String>();
	private List<String>				_lstart = new ArrayList<String>();
	private List<String>				_lonl = new ArrayList<String>();
	private List<String>				_lofl = new ArrayList<String>();
	private List<String>				_lpri = new ArrayList<String>();
	private List<String>				_lauth = new ArrayList<String>();
	private List<String>				_lqry = new ArrayList<String>();
	/**
	 * List currently shown by the adapter; the filter buttons and the query box switch it between
	 * the bucket lists.
	 */
	private List<String>				_llcur = _list;
	/**
	 * Holds the list that was active before a query began, so that clearing the query text can
	 * restore it.
	 */
	private List<String>				_llcur2;

	/**
	 * Counts per bucket plus "cursel", the index of the selected filter (0 all, 1 engine, 2
	 * online, 3 offline, 4 privacy, 5 auth), pushed to the view.
	 */
	TreeNode	fields = new TreeNode();
	/**
	 * Last query text seen, used to ignore text-change callbacks that carry the same text.
	 */
	String		_lsqry = "";
	long		_lsupd = 0;
	/**
	 * Time in ms of the last didAppear action, used to throttle it to one every 5 s.
	 */
	long		_tqry = 0;
	
	/**
	 * Bucket sizes rebuilt by initList; a zero _nall makes viewDidAppear build the lists from
	 * cached devices.
	 */
	int	_nall;
	int	_neng;
	int	_nonl;
	int	_nofl;
	int	_npri;
	int	_nauth;
	private View _baseView;
	public	static OnVeclChange	mChange;
    
    public UserDevsController(Context context) {
        super(context);
        _context = context;
    }

    @Override
	public void viewDidLoad()
    {
    	// _trans must be set before the node lookup and before registering, since both depend on
    	// it; regNotify is what routes replies into onNotify.
    	_trans = "sys_devs";
    	_rows = UtilsApp.gsTrans().node(_trans);
    	ControllerHelper.regNotify(this);

    	findView();
    	initView();
		initTitleView();

        setBackground("form");
		setTouchBack(_listView, false);
        // Zero means no list reply yet, which lets viewDidAppear issue its didAppear action.
        _loaded = 0;
    }
    
    @Override
	public void viewDidAppear()
    {
    	super.viewDidAppear();
        String path = _vcfg.get("didAppear");
        // The action fires only if a didAppear path is configured, no reply has loaded the list
        // (onNotify sets _loaded to 1), and more than 5000 ms have passed since the last one; a
        // return after 3 s skips it.
        if(!path.isEmpty() && _loaded==0 && System.currentTimeMillis() - _tqry > 5000) {
        	_tqry = System.currentTimeMillis();
            CmdHelper.ctrlAction(_widget, path, _vid, _trans);
        }
        Log.e("devrows g", ""+UtilsField.devices().size());
        if(_nall == 0) {
        	showList();
        }
        // Goes through the 1500 ms throttle in refreshData.
        refreshData(0, null);
    }
    
    @Override
    protected void findView()
    {
        super.findView();
        _root = this;
    }

    protected void initTitleView() {
        if (!_vcfg.get("titlebar.hide").equals("1")) {
            _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Unregisters before popping so onNotify no longer reaches this controller
                	// after it leaves.
                	ControllerHelper.unregNotify(UserDevsController.this);
                    ControllerHelper.popControler(false);
                }
            });
        }
    }

    private void initView() {
    	// A non-zero result from loadView stops all setup, so no list, query box or buttons are
    	// wired.
    	if(loadView(0)!=0) {
    		return;
    	}
    	IViewCreator ic = ViewHelper.getCreator(_vid, "listview");
    	if(ic!=null) {
	        _listView = (PullLoadMoreRecyclerView)ic.getView();
	        if(_listView!=null) {
                _adapter = new RecyclerViewAdapter(_context);
                _listView.setAdapter(_adapter);
	        	_listView.setPullRefreshEnable(true);
	        	_listView.setPushRefreshEnable(false);
		
		        _listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener()
		        {
		            @Override
		            public void onRefresh() {
                		Log.e("adapter2", "onRefresh");
		                CmdHelper.viewAction(_vid, _widget, _vcfg, null, _trans);
		                // The spinner stops after 2000 ms whatever happens; the actual reply is
		                // handled in onNotify.
		                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
		                    public void run() {
		                        _listView.setPullLoadMoreCompleted();
		                    }
		                }, 2000);
		            }
		
		            @Override
		            public void onLoadMore() {
                		Log.e("adapter2", "onLoadMore");
		            }
		        });
	        }
    	}
    	ic = ViewHelper.getCreator(_vid, "query");
    	if(ic!=null) {
    		EditText et = _query = (EditText)ic.getView();
            if (et != null) {
                et.setPadding(DensityUtil.dip2px(getContext(), 36), 0, 0, 0);
                _query.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        final String text = charSequence.toString();
                        // Skips repeated callbacks for identical text.
                        if(_lsqry.equals(text)) {
                            return;
                        }
                        _lsqry = text;
                        if(text.length()>0) {
                            // The filtering runs in a posted runnable, so the updateData below may
                            // first show the previous _lqry contents until the runnable refills it
                            // and updates again.
                            MyApplication.postRunable(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    initQuery(text);
                                    updateData();
                                }
                            });
                            // Saves the prior list only when not already in query mode; otherwise
                            // typing a second character would save _lqry itself.
                            if(_llcur != _lqry) {
                                _llcur2 = _llcur;
                            }
                            _llcur = _lqry;
                        } else {
                            // Clearing the text restores the saved list; if none was saved, _llcur
                            // becomes null and updateData leaves the adapter unchanged.
                            _llcur = _llcur2;
                            _llcur2 = null;
                        }
                        updateData();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }
    	}
        
		ic = ViewHelper.getCreator(_vid, "all");
		if(ic!=null) {
	        _all = (LImageButton)ic.getView();
	        _all.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v)
	            {
	                // Each filter button follows the same pattern: store its index in cursel,
	                // remember the button, point _llcur at its bucket and refresh.
	                fields.set("cursel", "0");
	                _cur = _all;
	                _llcur = _list;
	                updateData();
	            }
	        });
		}
		ic = ViewHelper.getCreator(_vid, "eng");
		if(ic!=null) {
	        _start = (LImageButton)ic.getView();
	        _start.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v)
	            {
	                fields.set("cursel", "1");
	                _cur = _start;
	                _llcur = _lstart;
	                updateData();
	            }
	        });
		}

		ic = ViewHelper.getCreator(_vid, "onl");
		if(ic!=null) {
	        _onl = (LImageButton)ic.getView();
	        _onl.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v)
	            {
	                fields.set("cursel", "2");
	                _cur = _onl;
	                _llcur = _lonl;
	                updateData();
	            }
	        });
		}
		ic = ViewHelper.getCreator(_vid, "ofl");
		if(ic!=null) {
	        _ofl = (LImageButton)ic.getView();
	        _ofl.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v)
	            {
	                fields.set("cursel", "3");
	                _cur = _ofl;
	                _llcur = _lofl;
	                updateData();
	            }
	        });
		}
		ic = ViewHelper.getCreator(_vid, "pri");
		if(ic!=null) {
	        _privacy = (LImageButton)ic.getView();
	        _privacy.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v)
	            {
	                fields.set("cursel", "4");
	                _cur = _privacy;
	                _llcur = _lpri;
	                updateData();
	            }
	        });
		}
		ic = ViewHelper.getCreator(_vid, "auth");
		if(ic!=null) {
	        _auth = (LImageButton)ic.getView();
	        _auth.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v)
	            {
	                fields.set("cursel", "5");
	                _cur = _auth;
	                _llcur = _lauth;
	                updateData();
	            }
	        });
		}
		// With the query setting at "1" the view opens on the query list; otherwise it opens on
		// all devices, but only when the all button exists.
		if(_vcfg.get("query").equals("1")) {
            _cur = _all;
            _llcur = _lqry;
	        fields.set("cursel", "0");
		} else {
			if(_all != null) {
                _cur = _all;
				_llcur = _list;
		        fields.set("cursel", "0");
			}
		}
    	ViewHelper.updateField(_vid, fields);
    }

    public void showList() {
    	initList();
    	updateData();
    }
    public void initQuery(String qry) {
    	// A key matches when the query is a substring of the device name or of its tid, compared
    	// case-sensitively; the else-if adds each key at most once.
    	TreeNode devs = UtilsField.devices();
    	List<String> list = devs.enumerator(-1);
    	Iterator<String> ite = list.iterator();
    	_lqry.clear();
    	while (ite.hasNext())
    	{
    		String key = ite.next();
    		TreeNode node = devs.node(key);
    		if(UtilsField.getTName(node).contains(qry)) {
    			_lqry.add(key);
    		} else if(UtilsField.getTid(node).contains(qry)) {
    			_lqry.add(key);
    		}
    	}
    }
    public void initList() {
    	// Seconds, to compare with rent_end.
    	long ccsec = System.currentTimeMillis()/1000;
    	_rows = UtilsField.devices();
    	List<String> list = _rows.enumerator(-1);
    	Iterator<String> ite = list.iterator();
    	_list.clear();
    	_lofl.clear();
    	_lonl.clear();
    	_lstart.clear();
    	_lpri.clear();
    	_lauth.clear();
    	// Counts are reset with the lists so a rebuild never adds to the old totals.
    	_nall = _neng = _nofl = _npri = _nonl = _nauth = 0;
    	while (ite.hasNext())
    	{
    		String key = ite.next();
    		TreeNode node = _rows.node(key);
    		_list.add(key);
    		_nall++;
    		// 1: online, 2: engine started, anything else counts as offline
    		switch (node.getInt("lloc.devst")) {
			case 1:
				_lonl.add(key);
				_nonl++;
				break;
			case 2:
				_lstart.add(key);
				_neng++;
				break;
			default:
				_nofl++;
				_lofl.add(key);
				break;
			}
			// The privacy and auth buckets are independent of status, so one key can sit in
			// several lists.
			if(node.get("privacy").equals("1")) {
				_lpri.add(key);
				_npri++;
			}
			if(node.getLong("rent_end")>ccsec) {
				// Writes the derived auth flag back onto the device node; for example, rent_end
				// one hour ahead gives "1", while a missing or past value gives "0".
				node.set("auth", "1");
				_lauth.add(key);
				_nauth++;
			} else {
				node.set("auth", "0");
			}
    	}
    	fields.set("all", ""+_nall);
    	// Engine-started count goes to field eng2, online count to eng1.
    	fields.set("eng2", ""+_neng);
    	fields.set("eng1", ""+_nonl);
    	fields.set("ofl", ""+_nofl);
    	fields.set("pri", ""+_npri);
    	fields.set("auth", ""+_nauth);
    }
	public void updateData() {
        // Runs on the UI thread because callers include posted runnables and notification
        // callbacks.
        MainActivity._mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewHelper.updateField(_vid, fields);
                if(_adapter!=null&&_llcur!=null) {
                    // addAllData copies the list, so later clears of the bucket lists leave the
                    // adapter unchanged until the next updateData.
                    _adapter.addAllData(_llcur);
                }
            }
        });
    }
    long ut = 0;
    @Override
    public void refreshData(int update, TreeNode node) {
        long uptimestamp = System.currentTimeMillis();
        // Calls within 1500 ms of the last accepted one only refresh the fields; with calls at 0,
        // 1000 and 2000 ms, the first and last update the list and the middle one does not.
        if(uptimestamp - ut < 1500) {
        	ViewHelper.updateField(_vid, fields);
        	return;
        }
        ut = uptimestamp;
        updateData();
    }
    @Override
    public void onNotify(TreeNode node, TreeNode json) {
    	TreeNode body = json.node("body");
    	String code = json.get("sys_head.code");
    	// A list reply replaces the stored devices only when it has rows, but the buckets are
    	// rebuilt either way, and _loaded stops further didAppear requests.
    	if(code.equals(_vcfg.get("txncode")) || code.equals(_vcfg.get("txncode2"))) {
    		Log.e("rows devs", ""+body.node("rows").size());
    		if(body.node("rows").size()>0) {
    			UtilsField.resetDevs(body.node("rows"));
    		}
	        showList();
    		_loaded = 1;
    	} else if(code.equals("100105")) {
    		String tid = body.get("tid");
    		if(!tid.isEmpty()) {
    			TreeNode dev = UtilsField.getDevice(tid);
    			dev.set("active_date", body.get("active_date"));
    			UtilsField.saveDevs();
    		}
    	}
    }

    public interface OnVeclChange{
		public void onChange();
	}
	//封装ViewHolder
	public class ViewHolder extends RecyclerView.ViewHolder {
		public MyRelativeLayout	layout;
		public int	vid = -1;

		public ViewHolder(View itemView) {
			super(itemView);
		}
	}
	
	public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		/**
		 * Private copy of the keys shown, replaced wholesale by addAllData.
		 */
		private List<String> dataList = new ArrayList<>();
	 	private Context mContext;
	 	private LayoutInflater mInflater;

	 	public RecyclerViewAdapter(Context context) {
	 		mContext = context;
	 		mInflater = LayoutInflater.from(mContext);
	 	}
	
	 	public void addAllData(List<String> list) {
        	dataList.clear();
            dataList.addAll(list);
            notifyDataSetChanged();
            Log.e("rows devsupd", ""+dataList.size());
	 	}
        /**
         * Appends keys and notifies only the appended range, starting at the old size.
         */
        public void addData(List<String> list) {
        	int position = dataList.size();
            dataList.addAll(list);
            Log.e("rows devsupd", ""+dataList.size());
            notifyItemRangeChanged(position, list.size());
        }

        /**
         * Empties the data without notifying the RecyclerView.
         */
        public void clearData() {
        	dataList.clear();
        }

	 	@Override
	 	public int getItemViewType(int position) {
	 		if(position < dataList.size()) {
		 		TreeNode node = _rows.node(dataList.get(position));
		 		// The view type comes from the row field named by tbcell_field, mapped through
		 		// dict when one exists; with field "x", dict {"a":2} and row x="a", the type is 2.
		 		// With no field configured the type is -1.
		 		if(!_vcfg.get("tbcell_field").isEmpty()) {
		 			if(_vcfg.has("dict")) {
		 				Log.e("tbcell_field1", ""+_vcfg.node("dict").getInt(node.get(_vcfg.get("tbcell_field"))));
		 				return _vcfg.node("dict").getInt(node.get(_vcfg.get("tbcell_field")));
		 			} else {
		 				Log.e("tbcell_field", ""+node.getInt(_vcfg.get("tbcell_field")));
		 				return node.getInt(_vcfg.get("tbcell_field"));
		 			}
		 		}
	 		}
	 		return -1;
	 	}
	
	 	@Override
	 	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		    Rect rc = new Rect();
		    Log.e("adapter2", "onCreateViewHolder" + dataList.size());
	 		String widget = _vcfg.get("cell_widget");
	 		// Without a cell_widget setting no holder is created.
	 		if(widget.isEmpty()) {
	 			return null;
	 		}
	 		// A non-negative type picks a numbered widget variant: widget "cell" and type 2 give
	 		// "cell2", while -1 keeps "cell".
	 		if(viewType>=0) {
	 			widget = widget + (viewType);
	 		}
		    TreeNode node = _widget.node(widget);
		    MyRelativeLayout v = new MyRelativeLayout(getContext());
		    final ViewHolder vh = new ViewHolder(v);
		    vh.layout = v;
		    vh.layout._iw = MainActivity.width();
		    // Scales the widget's design size to the screen width and keeps its aspect ratio:
		    // width 375 and height 100 on a 1080 px screen give 100*1080/375 = 288; the multiply
		    // comes first to limit integer truncation.
		    vh.layout._ih = node.getInt("height") * vh.layout._iw / node.getInt("width");
		    vh.layout._vw = node.getInt("width");
		    vh.layout._vh = node.getInt("height");
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(vh.layout._iw, vh.layout._ih);
		    vh.layout.setLayoutParams(lp);
		    vh.vid = ViewHelper.create(_widget, node, vh.layout, rc);
		    
		    String bi = _vcfg.get("background.image");
		    // Background precedence: "transparent", then a non-empty image setting, then a
		    // background layer.
		    if(bi.equalsIgnoreCase("transparent")) {
		    	vh.layout.setBackgroundResource(R.drawable.transparent);
		    } else if(!bi.isEmpty()) {
	            vh.layout.setBackgroundResource(0);
		    	// A value starting with '@' is a resource name resolved by ResUtil; an id of 0 or
		    	// less leaves the background cleared.
		    	if(bi.charAt(0) == '@') {
		    		int id = ResUtil.getDraw(bi);
		    		if(id > 0) {
		    	        vh.layout.setBackgroundResource(id);
		    		}
		    	} else {
	                vh.layout.setBackground(ImageLoader.getDrawable(MainActivity.topActivity(), bi));
		    	}
		    } else if(_vcfg.has("background.layer")) {
		    	// A child named "background" gets the pressed-state layer; failing that, the whole
		    	// cell gets the status layer.
		    	IViewCreator ic = ViewHelper.getCreator(vh.vid, "background");
		    	if(ic != null) {
		    		View v2 = ic.getView();
		    		v2.setBackground(DensityUtil.getLayerPress(_vcfg.node("background.layer")));
		    	} else {
	                vh.layout.setBackground(DensityUtil.getLayerStatus(_vcfg.node("background.layer")));
		    	}
		    }
		    
		    return vh;
	 	}
	
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads){
	        Log.e("adapter2", "onBindViewHolder payloads" + dataList.size());
	        super.onBindViewHolder(holder, position, payloads);
		}
	 	@Override
	 	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			Log.e("adapter2", "onBindViewHolder" + dataList.size());
		 	ViewHolder vh = (ViewHolder)holder;
		    long ccsec = System.currentTimeMillis()/1000;
			// Guards against a bind arriving after the data shrank.
			if(dataList.size() <= position) {
				return;
			}
		    // Binds the cell to the path built from _trans and this device key.
		    ViewHelper.setTrans(vh.vid, _trans+"."+dataList.get(position));
		    TreeNode node = _rows.node(dataList.get(position));
		    // order_lef_st is set before updateField so the cell reflects it: "0" once eddt is in
		    // the past, "1" otherwise.
		    if(node.getLong("eddt")<ccsec) {
			    node.set("order_lef_st", "0");
		    } else {
			    node.set("order_lef_st", "1");
		    }
			ViewHelper.updateField(vh.vid, node);
		    // Stores the position on the device node after the fields have been pushed.
		    node.set("row_idx", ""+position);
		}
	 	@Override
	 	public int getItemCount() {
	 		return dataList.size();
	 	}
	}
	}
