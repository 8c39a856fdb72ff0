/*
 * Shows the device list screen: it inflates a layout with a title bar, a search box, four filter
 * tabs and a list, then fills the list from the device tree. initList walks UtilsField.devices()
 * once, sorting device keys into all, online, offline and idle lists by lloc.devst and writing the
 * counts onto the tabs, while initQuery builds a separate key list of name or id matches. The
 * adapter count, each row and each row click all pick their key list in one order: a non-empty
 * query first, then the tab held in _cur. Tapping a row makes that device the selected one and
 * redraws the main screen.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.export.UtilsVar;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VeclListController extends ConfigController {

	private MyApplication _app;
	/**
	 * Device tree whose keys fill the lists below; replaced on each initList call and read by
	 * search, row binding and clicks.
	 */
	private TreeNode _rows = null;
	private RelativeLayout mBg;
	protected 	  Context 	   _context;
	protected 	  EditText  _query;
	protected	  ImageView _img;
	protected	  Button 	_qbtn;
	protected 	  ListView  _listView;
	protected 	  MyAdapter _adapter;
	/**
	 * _cur holds whichever of the four tab buttons is selected and is compared by identity to
	 * choose a key list.
	 */
	protected	  Button    _all,_onl,_ofl,_idle,_cur;
	/**
	 * _list holds every key, _lonl, _lofl and _lidl the per-status subsets, and _lqry the result
	 * of the last non-empty search.
	 */
	private List<String> 	_list = new ArrayList<String>();
	private List<String> 	_lonl = new ArrayList<String>();
	private List<String> 	_lofl = new ArrayList<String>();
	private List<String> 	_lidl = new ArrayList<String>();
	private List<String> 	_lqry = new ArrayList<String>();
	/**
	 * Counters equal the sizes of the matching lists and are used only for the tab labels.
	 */
	int _nall;
	int _nonl;
	int _nofl;
	int _nidl;
	private View _baseView;
	
	public static OnVeclChange mChange;
	
	public VeclListController(Context context)
	{
		super(context);
		_context = context;
	}
	
	public String getName() {return this.getClass().getSimpleName();}
	/**
	 * Order matters: findView creates the list, background and tab buttons that showList uses, and
	 * checkView sizes the title bar that findView looked up.
	 */
	public void viewDidLoad()
	{
		findView();
		checkView();
		showList();
		_listView.startAnimation(ConfigActivity.getPopDownAnimation());
	}
	protected void findView()
	{
		// Inflated with no parent; the layout params are applied when the view is added at the end
		// of findView.
		_baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_vecl_list, null);
        _titleView = (TitleBarView)_baseView.findViewById(R.id.title_bar);
        _listView = 	(ListView)_baseView.findViewById(R.id.vecl_list);
        _query = 		(EditText)_baseView.findViewById(R.id.text);
        _img = 			(ImageView)_baseView.findViewById(R.id.image);
        _qbtn = 		(Button)_baseView.findViewById(R.id.query);
        _all = 			(Button)_baseView.findViewById(R.id.all);
        _onl = 			(Button)_baseView.findViewById(R.id.onl);
        _ofl =			(Button)_baseView.findViewById(R.id.ofl);
        _idle = 		(Button)_baseView.findViewById(R.id.idle);
        mBg = 			(RelativeLayout) _baseView.findViewById(R.id.vecl_list_lay);
        _listView.setAlpha((float) 0.8);
		if (UtilsField.bleMode())
		{
			LinearLayout calc  = (LinearLayout) _baseView.findViewById(R.id.calc);
			calc.setVisibility(View.GONE);
		}
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				ConfigActivity.topActivity().removeWidget();
				// The current device's type is read after the lookup, and when it starts with
				// "ASD" the selection is left unchanged.
				TreeNode dev = _rows.node(_list.get(position));
				TreeNode curdev = UtilsField.curdev();
				if (curdev!=null && UtilsField.getDevType(curdev).startsWith("ASD")) return;
				UtilsField.updateSelDev(dev);
				// Stores the current time in whole seconds (milliseconds / 1000) before the main
				// screen is redrawn.
				UtilsVar.setLong("203100_get", System.currentTimeMillis()/1000);
				MainActivity._mainAct.reshowMain();
			}
		});

		_img.setBackground(ImageLoader.getDrawable(MyApplication.getInstance(), "images/search.png"));

		_query.setPadding(DensityUtil.dip2px(getContext(), 36),0,0,0);
        _qbtn.setText(Lang.get("lang.common.keys.finish"));
        _query.setHint(Lang.get("lang.device.info.qryhint"));
        
        // The all tab starts selected, with the same white-on-blue look that the tab listeners
        // give a newly chosen tab.
        _cur = _all;
        _cur.setTextColor(getResources().getColor(R.color.white));
        _cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
        _query.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Clearing the text fires onTextChanged with an empty string, so the list falls
				// back to the selected tab.
				if (hasFocus) _query.setText("");
			}});
		
        _query.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Empty text skips initQuery, so _lqry keeps its old keys, but it is ignored
				// because getCount and row binding check whether the query is empty first.
				if (s.toString().length()>0)
				{
					initQuery(s.toString());
				}
				updateData();
			}});
		// Each tab listener resets the previous tab's look, makes its own button current and
		// refreshes; the four listeners differ only in their target button.
		_all.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _all;
				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}});
		_onl.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _onl;
				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}});
		_ofl.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _ofl;
				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}});
		_idle.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _idle;
				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}});
		_qbtn.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				ConfigActivity.topActivity().removeWidget();
				// Returning false leaves the touch unconsumed, so the button still gets its normal
				// press handling after the widget is removed.
				return false;
			}
		});
		// -1 is MATCH_PARENT; width and height are then overwritten, the top is shifted by _sttop,
		// and on the main activity the height loses the main tab bar's height.
		RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(-1, -1);
		pr.leftMargin 	= 0;
		pr.topMargin 	= ConfigActivity._sttop;
		pr.width 	= ConfigActivity._width;
		if (ConfigActivity.topActivity()==ConfigActivity._mainAct)
			pr.height = (int) (ConfigActivity.appheight() - UtilsField.mainTabHeight(_context, null));
		else
			pr.height 	= ConfigActivity.appheight();
		addView(_baseView, pr);
	}
	public void showList()
	{
		// initList only appends, so the lists and counters are cleared first; without this a
		// second call would list every device twice.
		_list.clear();
		_lonl.clear();
		_lofl.clear();
		_lidl.clear();
		_nall = _nonl = _nofl = _nidl = 0;
		mBg.setVisibility(View.VISIBLE);
		initList();
		updateData();
	}
	protected void checkView()
	{
		Rect target = new Rect();
		
        // Starts from the dimension resource and is raised to the configured height if that is
        // larger, e.g. 48 px against 40 dp at density 2 (80 px) gives 80.
        int height = (int) this.getResources().getDimension(R.dimen.fragment_title_head);
        if (_context==null) 
        {
        	Log.i("devTrackFragment", "null");
        	return;
        }
        // The title bar is sized only when a config is present and _vid is -1; otherwise it keeps
        // its layout as inflated.
        if (_cfg!=null && _vid == -1)
        {
	        if (_vcfg.has("titlebar.layout.height"))
	        {
	        	int h1 = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.layout.height"));
	        	if (h1 > height)
	        		height = h1;
	        }

	        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, -1);
	        
	        // In full screen the bar also covers the status bar strip, e.g. _sttop 60 and height
	        // 80 give a 140 px bar, while the target rectangle keeps height 80.
	        if (ScreenUtil.showFullScreen())
	        {
		        p.leftMargin = 0;
		        p.topMargin = 0;
		        p.width = ConfigActivity._width;
		        p.height= ConfigActivity._sttop+height;
	        }else
	        {
		        p.leftMargin = 0;
		        p.topMargin = 0;
		        p.width = ConfigActivity._width;
		        p.height= height;
	        }
	        
	        _titleView.setLayoutParams(p);
	        target.left 	= 0;
	        target.top	 	= 0;
	        target.right 	= ConfigActivity._width;
	        target.bottom = height;
	        _titleView.initView(target);
        }
	}
	public void initQuery(String qry)
	{
		// Matches by case-sensitive substring, first on the name and then on the id; the else-if
		// means a key matching both is added only once.
		Iterator<String> it = _rows.enumerator(-1).iterator();
		_lqry.clear();
		while (it.hasNext())
		{
			String k = it.next();
			TreeNode dev = _rows.node(k);
			if (UtilsField.getTName(dev).indexOf(qry)>=0)
				_lqry.add(k);
			else if (UtilsField.getTid(dev).indexOf(qry)>=0)
				_lqry.add(k);
		}
	}
	public void initList()
	{
			// Takes the current device tree on every call, so a later showList reflects devices
			// added or removed since.
			_rows = UtilsField.devices(); 
		Iterator<String> it = _rows.enumerator(-1).iterator();
		while (it.hasNext())
		{
			String k = it.next();
			TreeNode dev = _rows.node(k);
			_list.add(k);
			_nall++;
			// devst: 1/2 online, 0 offline, anything else idle
			switch (dev.getInt("lloc.devst"))
			{
			case 1:
			case 2:_lonl.add(k); _nonl++;break;
			case 0:_lofl.add(k); _nofl++;break;
			default:_lidl.add(k);_nidl++;break;
			}
		}
		// Labels take the form of the translated text followed by the count in parentheses, e.g. a
		// label plus "(12)" for twelve devices.
		_all.setText(Lang.get("lang.device.dict.devst.all")+"("+_nall+")");
		_onl.setText(Lang.get("lang.device.dict.devst.onl")+"("+_nonl+")");
		_ofl.setText(Lang.get("lang.device.dict.devst.ofl")+"("+_nofl+")");
		_idle.setText(Lang.get("lang.device.dict.devst.idl")+"("+_nidl+")");
	}
	public void updateData()
	{
		// The adapter is created on the first call only; later calls just request a redraw, posted
		// through runUiThread.
		if (_adapter==null)
		{
            _adapter = new MyAdapter(_context);
            _listView.setAdapter(_adapter);
		}
		MainActivity.runUiThread(new Runnable(){public void run(){_adapter.notifyDataSetChanged();}});
	}
	/**
	 * Reuses row views through ViewHolder tags and binds the device at the given position from
	 * whichever key list getCount counted.
	 */
	public View getListView(int position, View convertView,ViewGroup parent, LayoutInflater inflater)
	{
		ViewHolder holder;
		if (convertView==null)
		{
			holder=new ViewHolder();
			
			convertView = inflater.inflate(R.layout.fragment_vecl_list_item, null);
			holder.icon 	=  (ImageView)convertView.findViewById(R.id.image);
			holder.layout 	= (RelativeLayout) convertView.findViewById(R.id.layout);
			holder.info1 	= (TextView) convertView.findViewById(R.id.info1);
			holder.info2 	= (TextView) convertView.findViewById(R.id.info2);
			holder.st 		= (TextView) convertView.findViewById(R.id.st1);
			holder.st2		= (TextView) convertView.findViewById(R.id.st2);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		TreeNode dev = null;
		// This branch order must match getCount, or a position could index past the end of the
		// chosen list.
		if (!_query.getText().toString().isEmpty())
			dev = _rows.node(_lqry.get(position));
		else
		if (_cur==_all)
			dev = _rows.node(_list.get(position));
		else 
		if (_cur==_onl)
			dev = _rows.node(_lonl.get(position));
		else 
		if (_cur==_ofl)
			dev = _rows.node(_lofl.get(position));
		else 
		if (_cur==_idle)
			dev = _rows.node(_lidl.get(position));
		else
			dev = _rows.node(_list.get(position));
		
		// A new listener is attached on each bind so a recycled row carries its current position.
		holder.layout.setOnClickListener(new MyOnClickListener(position));
		holder.icon	.setBackground(ImageLoader.getIconCar(_widget, dev));
		holder.info1.setText(UtilsField.getTName(dev) + "(IMIE:" + UtilsField.getTid(dev) + ")");
		// Only an expire_date above 1000000000 is formatted as a Y-m-d date; zero or smaller
		// values leave the line empty.
		if (dev.getFloat("expire_date") > 1000000000f)
			holder.info2.setText(Lang.get("lang.device.sim.sim_expire") +": "+ DateTime.format(dev.getLong("expire_date"), "Y-m-d", 0));
		else holder.info2.setText("");
		// Status text is filled only outside BLE mode, with updateOnline run on the lloc node
		// before devst_info is read.
		if (!UtilsField.bleMode())
		{
			holder.st.setText(Lang.getDict("lang.device.dict.devst", dev.get("lloc.devst")));
			UtilsField.updateOnline(dev.node("lloc"));
			holder.st2.setText(dev.get("lloc.devst_info"));
		}
		return convertView;
	}
	/**
	 * getItem and getItemId return fixed values; all row content comes from getListView.
	 */
	public class MyAdapter extends BaseAdapter
	{
        private LayoutInflater mInflater;
        public MyAdapter(Context context){this.mInflater = LayoutInflater.from(context);}

        public int getCount() 
        {
			// A non-empty query overrides the selected tab; a _cur matching no tab falls back to
			// the full list.
			if (!_query.getText().toString().isEmpty()) return _lqry.size();
			else
        	if (_cur==_all)return _list.size();
        	else if (_cur==_onl)return _lonl.size();
        	else if (_cur==_ofl)return _lofl.size();
        	else if (_cur==_idle)return _lidl.size();
        	else return _list.size();
        }
        public Object getItem(int position){return null;}
        public long getItemId(int position){return 0;}
        public View getView(int position, View convertView, ViewGroup parent){
        	return getListView(position,convertView,parent,mInflater);
        }
	}
	/**
	 * Caches a row's child views so getListView need not look them up again on reuse.
	 */
	public final class ViewHolder	{
		public ImageView 		icon;
		public RelativeLayout 	layout;
		public TextView 		info1;
		public TextView 		info2;
		public TextView 		st;
		public TextView 		st2;
	}
	/**
	 * Holds the position captured at bind time; onClick checks it against the chosen list because
	 * the lists may have changed since the row was bound.
	 */
	class MyOnClickListener implements View.OnClickListener
	{
		int _pos;
		MyOnClickListener(int pos){
			_pos = pos;
		}
		public void onClick(View v) 
		{
			ConfigActivity.topActivity().removeWidget();
			// Clears track_info on the previously selected device before another one is chosen.
			if (UtilsField.curdev()!=null)
     			UtilsField.curdev().set("track_info", "0");
			TreeNode dev = null;
			// If a query is set but _lqry is too short for the position, the tab branches are
			// tried instead.
			if (!_query.getText().toString().isEmpty() && _lqry.size()>_pos)
				dev = _rows.node(_lqry.get(_pos));
			else 
			if (_cur==_all && _list.size()>_pos)
				dev = _rows.node(_list.get(_pos));
			else 
			if (_cur==_onl && _lonl.size()>_pos)
				dev = _rows.node(_lonl.get(_pos));
			else 
			if (_cur==_ofl && _lofl.size()>_pos)
				dev = _rows.node(_lofl.get(_pos));
			else 
			if (_cur==_idle && _lidl.size()>_pos)
				dev = _rows.node(_lidl.get(_pos));
			else{
				// Last fallback: positions beyond the full list do nothing.
				if (_list.size()<=_pos)return;
				dev = _rows.node(_list.get(_pos));
			}					
			if (dev!=null)
			{
				TreeNode curdev = UtilsField.curdev();
				if (curdev!=null && UtilsField.getDevType(curdev).startsWith("ASD")) return;
				// In BLE mode the device is selected by its mac value; otherwise it is flagged for
				// tracking, made current, saved, and a state update and a broadcast are sent
				// before the main screen is redrawn.
				if (UtilsField.bleMode())
					UtilsField.updateSelDev(dev.get("mac"));
				else
				{
					dev.set("track_info", "1");
					dev.set("ontrack", "1");
					UtilsField.updateSelDev(dev);
					UtilsField.save();
					CmdHelper.runUpdateState();
					ControllerHelper.sendUpdate(0, null);
					MainActivity._mainAct.reshowMain();
				}
			}
		}		
	}
	public interface OnVeclChange
	{
		public void onChange();
	}
}
