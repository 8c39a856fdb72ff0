/*
 * Shows a vehicle's trip history as a strip of five day cells with daily totals, above a list of
 * the trips for the selected day. viewDidAppear or the date picker puts a date range into the swap
 * node and sends the configured day query. onNotify routes each reply by its sys_head.code: a day
 * reply goes to setDaily on the UI thread, and a trip reply goes to setData. setDaily fills the
 * day cells, selects the newest day and calls loadList, which sends the trip query for that day.
 * _list holds the keys of _tripRows in display order, and the adapter reads both, so the two must
 * change together. initView(int, MyRelativeLayout) must run first, because it creates the adapter,
 * the selection bar and the picker.
 */
package com.mivenex.map;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.HistoryController;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoryListView {
	/**
	 * Day records keyed by date string. setDaily rebuilds it, and OnDaylyClicker reads it through
	 * the keys in _dayList.
	 */
	protected TreeNode _dayRows = new TreeNode();
	private ListView _tripList;
	private MyRelativeLayout _dayView;
	private MyListAdapter _dayAdapter;
	private MyListAdapter _tripAdapter;
	private MyRelativeLayout _query;
	TimePickerView _pvTime;
	/**
	 * Keys of _dayRows in enumeration order, so index i matches day cell i and the pos of its
	 * OnDaylyClicker.
	 */
	private List<String> _dayList = new ArrayList<String>();
	/**
	 * Day cell layouts are created once and reused by index. setDaily hides all of them first and
	 * shows again the ones it fills.
	 */
	protected ArrayList<MyRelativeLayout> _dayviews = new ArrayList<MyRelativeLayout>();
	/**
	 * Row keys of _tripRows in display order. getCount and getView take positions from this list,
	 * and a successful delete removes a key only from here.
	 */
	private List<String> _list = new ArrayList<String>();
	protected RelativeLayout _root;
	/**
	 * Thin bar under the selected day cell, placed by setDaySel.
	 */
	protected View _daysel;
	/**
	 * Epoch seconds of the last day in the five-day strip. It starts at the current time and is
	 * replaced by the date the picker returns.
	 */
	long _curtime = System.currentTimeMillis() / 1000;
	int _slot;
	protected TreeNode _tripRows;
	Context _context;
	TreeNode _widget;
	TreeNode _vcfg;
	int _vid;
	String _trans;
	private MyRelativeLayout _layout;
	private HistoryController hisctrl;

	public String getName()
	{
		return getClass().getSimpleName();
	}

	public HistoryListView(Context context, TreeNode widget, TreeNode vcfg, HistoryController ctrl)
	{
		_widget = widget;
		hisctrl = ctrl;
		_context = context;
		_vcfg = vcfg;
		_trans = "cache_triplist";
		// The node comes from the global trans store, so the path that getView passes to setTrans
		// (_trans + "." + key) resolves to this same node.
		_tripRows = UtilsApp.gsTrans().node(_trans);
	}

	/**
	 * Looks up the child views named "listview", "daylist" and "query" for this view id. The
	 * private initView uses _tripList and _query without checks, so both must exist for vid.
	 */
	public void initView(int vid, MyRelativeLayout layout)
	{
		_vid = vid;
		IViewCreator creator;
		_layout = layout;
		creator = ViewHelper.getCreator(vid, "listview");
		if (creator != null)
			_tripList = (ListView)creator.getView();

		creator = ViewHelper.getCreator(_vid, "daylist");
		if (creator != null)
		{
			_dayView = (MyRelativeLayout)creator.getView();
			{
				_daysel = new View(_context);
				_daysel.setBackgroundColor(DensityUtil.getRgb(_vcfg.get("dayselcolor")));
				_dayView.addView(_daysel);
				// setDaySel reads _dayView's _iw and _ih, so the bar can only be placed once
				// _dayView is known.
				setDaySel(0);
			}
		}

		creator = ViewHelper.getCreator(_vid, "query");
		if (creator != null)
			_query = (MyRelativeLayout)creator.getView();
		initView();
	}

	private void initView()
	{
		_tripAdapter = new MyListAdapter(_context);
		_tripList.setAdapter(_tripAdapter);
		_tripList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				onItemClickHis(index);
			}
		});
		_tripList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				// A long press acts only when the config has a longClick entry. Returning false
				// otherwise leaves the press unconsumed.
				if (_vcfg.get("longClick").isEmpty() == false) {
					UtilsApp.gsSwap().clear();
					// The pressed row is copied into the cleared swap node as the data for the
					// delete request.
					UtilsApp.gsSwap().copy(_tripRows.node(_list.get(index)));
					// The delegate records the row key and the current list generation at the
					// moment of the press.
					SendAction.delHistory(new DeleteDelegate(index));
					return true;
				}
				return false;
			}
		});

		TimePickerView.Builder builder = new TimePickerView.Builder(ConfigActivity.topActivity(), new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {//选中事件回调

				// The picked day is truncated to local midnight before the range is built.
				date.setHours(0);
				date.setMinutes(0);
				date.setSeconds(0);
				String daycode = _vcfg.get("dayqry");
				if (daycode.isEmpty() == false) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, 23);
					c.set(Calendar.MINUTE, 00);
					c.set(Calendar.SECOND, 00);
					long tm = date.getTime();
					// The picked day becomes the last day of the strip. The query covers the four
					// days before it through the picked day, for example the 6th to the 10th when
					// the 10th is picked, which matches the five cells that setDaily builds.
					_curtime = tm / 1000;
					UtilsApp.gsSwap().set("history.bgdt", DateTime.format(tm - 1000l * 24 * 3600 * 4, "YMd", 0));
					UtilsApp.gsSwap().set("history.eddt", DateTime.format(tm, "YMd", 0));
					UtilsApp.gsSwap().set("history.page_size", "5");
					CmdHelper.ctrlAction(_widget, daycode, _vid, "");
				}
			}

			@Override
			public void onCancel() {
			}
		}).setOutSideCancelable(false);
		// Only the year, month and day columns are shown in the picker.
		builder.setType(new boolean[]{true, true, true, false, false, false});
		_pvTime = builder.build();

		_query.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_pvTime.show();
			}
		});
	}

	/**
	 * The list position maps to a row key through _list. The row's bgtdt and edtdt are handed to
	 * the controller as the time span to show.
	 */
	protected void onItemClickHis(int index) {
		TreeNode tnd = _tripRows.node(_list.get(index));
		hisctrl.onQueryHis(tnd.getLong("bgtdt"), tnd.getLong("edtdt"));
	}
	/**
	 * Millisecond time of the last day query sent by viewDidAppear, used to throttle repeated
	 * appearances.
	 */
	public long _qdt = 0;
	/**
	 * Set by onNotify once a trip or day reply arrives. While it is set, viewDidAppear sends no
	 * more day queries.
	 */
	public boolean _init_day = false;
	public boolean _init_trip = false;
	public void viewDidAppear()
	{
		if (_vcfg != null) {
			if (_init_day == false)
			{
				long t = System.currentTimeMillis();
				// Appearances less than a second apart send at most one query.
				if (t - _qdt > 1000) {
					_qdt = t;
					String daycode = _vcfg.get("dayqry");
					if (daycode.isEmpty() == false) {
						Calendar c = Calendar.getInstance();
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 00);
						c.set(Calendar.SECOND, 00);
						long tm = c.getTime().getTime();
						// On first appearance the range runs from thirty days before today's
						// midnight up to today.
						UtilsApp.gsSwap().set("history.bgdt", DateTime.format(tm - 1000l * 24 * 3600 * 30, "YMd", 0));
						UtilsApp.gsSwap().set("history.eddt", DateTime.format(tm, "YMd", 0));
						UtilsApp.gsSwap().set("history.page_size", "5");
						CmdHelper.ctrlAction(_widget, daycode, _vid, "");
					}
				}
			}
		}
	}

	/**
	 * Places a bar 5 px high along the bottom of the strip, one fifth of its width, shifted by i
	 * fifths. For example, with _iw 500 and i 3 the bar has width 100 and leftMargin 300.
	 */
	protected void setDaySel(int i) {
		RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = _dayView._ih - 5;
		layoutParams.width = _dayView._iw / 5;
		layoutParams.leftMargin = layoutParams.width * i;
		layoutParams.height = 5;
		_daysel.setLayoutParams(layoutParams);
	}

	/**
	 * Must run on the UI thread, as onNotify arranges. It expects root to hold a "rows" node of
	 * day records, each carrying a txndate.
	 */
	public void setDaily(TreeNode root )
	{
		TreeNode rows = root.node("rows");
		String celid = _vcfg.get("daycell");

		Rect globalVisibleRect = new Rect();

		long now = System.currentTimeMillis() / 1000;
		// Without a day cell template no cells can be built, so the strip and the list are left
		// unchanged.
		if (celid.isEmpty())
			return;
		TreeNode widget = _widget.node(celid);

		_dayRows.clear();
		_dayList.clear();
		for (int i = 0; i < _dayviews.size(); i++)
			_dayviews.get(i).setVisibility(View.GONE);
		// the five days ending at _curtime
		long curtm = _curtime - 3600 * 24 * 4;
		// Creates a zero placeholder for each of the five days, so days without trips still show a
		// cell. With _curtime on the 10th, the keys cover the 6th through the 10th.
		for (int i = 0; i < 5; i++)
		{
			String sDate = DateTime.format(curtm, "Ymd", 0);
			TreeNode rec = _dayRows.node(sDate);
			rec.set("times", "0");
			rec.set("miles", "0");
			rec.set("avgspd", "-");
			rec.set("maxspd", "-");
			rec.set("txndate", sDate);
			curtm += 60 * 60 * 24;
		}

		// A server row replaces the placeholder with the same txndate. A row whose date falls
		// outside the five days adds an extra entry.
		for (String row : rows.enumerator(-1))
		{
			TreeNode treeNode = rows.node(row);
			String date = treeNode.get("txndate");
			if (date.isEmpty() == false)
				_dayRows.node(date).replace(treeNode);
		}

		MyRelativeLayout layout;
		int i = 0;
		for (String row : _dayRows.enumerator(-1))
		{
			TreeNode treeNode = _dayRows.node(row);
			_dayList.add(row);

			int vid = -1;
			// A new cell is built only when no cached layout exists at index i. Each cell is one
			// fifth of the strip wide, and its view id is kept in the tag for reuse.
			if (_dayviews.size() <= i)
			{
				layout = new MyRelativeLayout(_dayView.getContext());
				layout._iw = _dayView._iw / 5;
				layout._ih = _dayView._ih;

				layout._vw = widget.getInt("width");
				layout._vh = widget.getInt("height");
                globalVisibleRect.left = 0;
                globalVisibleRect.top = 0;
                globalVisibleRect.right = layout._iw;
                globalVisibleRect.bottom = layout._ih;
				vid = ViewHelper.create(_widget, widget, layout, globalVisibleRect);
				layout.setTag(vid);

				_dayviews.add(layout);
				_dayView.addView(layout);
			}
			else
			{
				layout = _dayviews.get(i);
				layout.setVisibility(View.VISIBLE);
				vid = (int)layout.getTag();
			}

			{
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.leftMargin = layout._iw * i;
				params.topMargin = 0;
				params.width = layout._iw;
				params.height = layout._ih;
				layout.setLayoutParams(params);

				// An 8-character txndate in YYYYMMDD form is turned into an "MM-DD" label in the
				// date field.
				if (treeNode.get("txndate").length() == 8) {
					String sdt = treeNode.get("txndate");
					treeNode.set("date", sdt.substring(4, 6) + "-" + sdt.substring(6));
				}
				if (treeNode.getInt("avgspd") == 0)
				{
					// A missing average speed is derived as trip * 1000 / times * 3600. For
					// example, trip 2 and times 7200 give 2000 / 7200 * 3600 = 1000.
					if (treeNode.getInt("times") > 0)
						treeNode.set("avgspd", "" + treeNode.getFloat("trip") * 1000 / treeNode.getInt("times") * 60 * 60);
					else
						treeNode.set("avgspd", "-");
				}
				ViewHelper.updateField(vid, treeNode);

				layout.setClickable(true);
				layout.setOnClickListener(new OnDaylyClicker(i));
			}
			i++;
		}
		// Index 4 is the fifth day in enumeration order. It is shown in the top panel, its trips
		// are loaded, and it is marked as selected.
		if (_dayList.size() >= 5)
		{
			TreeNode rootPanel = _dayRows.node(_dayList.get(4));
			ViewHelper.updateField(_vid, rootPanel);

			loadList(rootPanel.get("txndate"));

			// Removing and re-adding the bar makes it the last child, so it draws above any cells
			// added since.
			_dayView.removeView(_daysel);
			_dayView.addView(_daysel);
			setDaySel(4);
		}
		else
		{
			// With fewer than five days, the panel is cleared and the trip list is emptied.
			ViewHelper.updateField(_vid, UtilsApp.gsSwap().node("clear"));
			_tripRows.clear();
			_list.clear();
			_tripAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs only when tripqry is configured and txndate has 8 characters. It sends that day's range
	 * in epoch seconds, from local midnight to 24 hours later; for example, a midnight of T ms
	 * gives bgdt T/1000 and eddt T/1000 + 86400.
	 */
	public void loadList(String txndate) {
		String daycode = _vcfg.get("tripqry");
		if (daycode.isEmpty() == false && txndate.length() == 8) {
			try {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(DateTime.parser(txndate, "yyyymmdd") * 1000L);
				// Calendar months are zero-based, hence the minus one. This call replaces the date
				// parsed on the line before.
				c.set(Integer.parseInt(txndate.substring(0, 4)), Integer.parseInt(txndate.substring(4, 6)) - 1, Integer.parseInt(txndate.substring(6)));
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 00);
				c.set(Calendar.SECOND, 00);
				long tm = c.getTime().getTime();
				UtilsApp.gsSwap().set("history.bgdt", "" + Math.round(tm/1000.0));
				UtilsApp.gsSwap().set("history.eddt", "" + Math.round((tm + 1000 * 24 * 3600)/1000.0));
				CmdHelper.ctrlAction(_widget, daycode, _vid, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setData(TreeNode treeNode)
	{
		// Hides the waiting dialog and frees the command slot before posting the list update.
		UtilsDialog.hideWaiting();
		CmdHelper.delSlot(_slot);

		// The rows and the adapter are updated on the UI thread.
		MainActivity.runUiThread(new Runnable() {
			@Override
			public void run() {
				// Bumping the generation on each reload stops a delete that is still pending from
				// removing a key from the new list.
				_listGen++;
				_list.clear();
				_tripRows.clear();
				// The rows under body.rows replace the cache, and _list is rebuilt in their
				// enumeration order.
				_tripRows.replace(treeNode.node("body.rows"));
				for (String row : _tripRows.enumerator(-1))
					_list.add(row);
				_tripAdapter.notifyDataSetChanged();
			}
		});
	}

	private int _listGen = 0;
	private Handler handler = new Handler();
	/**
	 * Shows the waiting dialog on the main thread whenever it receives any message.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			UtilsDialog.showWaiting();
		}
	};
	/**
	 * Routes a reply by its sys_head.code. The txncode reply refreshes the trip list, and the
	 * daycode reply rebuilds the day strip on the UI thread; both set _init_day.
	 */
	public void onNotify(TreeNode source, TreeNode root) {

		TreeNode body = root.node("body");
		String txncode = root.get("sys_head.code");
		if (txncode.equals(_vcfg.get("txncode")))
		{
			_init_day =true;
			setData(root);
			return;
		}

		if (txncode.equals(_vcfg.get("daycode")))
		{
			_init_day =true;
			MainActivity.runUiThread(new Runnable() {
				@Override
				public void run() {
					setDaily(body);
				}
			});
			return;
		}

		String delcode = _vcfg.get("delcode");
		final boolean bdel = txncode.equals(delcode);
	}


	/**
	 * On success (tag 0), this drops the pressed row's key from _list unless the list was reloaded
	 * meanwhile. The row itself stays
	 * in _tripRows.
	 */
	class DeleteDelegate implements IAction.Delegate {
		int _pos;
		String _key;
		int _gen;
		/**
		 * Keeping the key rather than the position makes the removal independent of later shifts
		 * in the list.
		 */
		public DeleteDelegate(int pos)
		{
			_pos = pos;
			_key = _list.get(pos);
			_gen = _listGen;
		}

		/**
		 * Tag 0 counts as success. Any other tag only hides the dialog and frees the slot.
		 */
		public void finishExecute(int tag,TreeNode data)
		{
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);

			if (tag == 0)
			{
				MainActivity.runUiThread(new Runnable() {
					@Override
					public void run() {
						if (_gen == _listGen)
							_list.remove(_key);
						_tripAdapter.notifyDataSetChanged();
					}
				});
			}
		}

        /**
         * On failure the list is left as it was.
         */
        public void exceptinExecute(int tag,TreeNode data) {
			UtilsDialog.hideWaiting();
        }
        public void beginExecute(int tag,TreeNode data) {
        }
        public void endExecute(int tag,TreeNode data) {
        }

    }

	public void viewDidDisappear() {
	}

	public void refreshData(int sn, TreeNode treeNode) {
	}

	/**
	 * Selects day cell pos: it shows that day's totals, loads its trips and moves the bar.
	 */
	class OnDaylyClicker implements View.OnClickListener
	{
		int pos;
		OnDaylyClicker(int i) {
			pos = i;
		}
		@Override
		public void onClick(View v) {

			TreeNode rootPanel = _dayRows.node(_dayList.get(pos));
			ViewHelper.updateField(_vid, rootPanel);
			loadList(rootPanel.get("txndate"));
			setDaySel(pos);
		}
	}

	/**
	 * Holds a trip cell's layout and the view id returned by ViewHelper.create, where -1 means no
	 * id yet.
	 */
	public final class ViewHolder {
		public MyRelativeLayout layout;
		public int vid = -1;
	}

	/**
	 * Trip list adapter whose items are the keys in _list, resolved through _tripRows. getItem
	 * returns null and getItemId returns 0 for every position.
	 */
	public class MyListAdapter extends BaseAdapter{

		private LayoutInflater mInflater;


		public MyListAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			if (_list == null)
				return 0;
			//返回了多少个条目
			return _list.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Rect globalVisibleRect = new Rect();
			ViewHolder holder;
			// A new cell takes the full screen width and a height that keeps the template's aspect
			// ratio. For example, a 750x150 template on a 1080-wide screen gives 150 * 1080 / 750
			// = 216.
			if (convertView == null) {
				String celid = _vcfg.get("tripcell");
				// Without a tripcell template no cell is built, and null is returned.
				if (celid.isEmpty())
					return null;

				TreeNode treeNode = _widget.node(celid);
				{
					holder = new ViewHolder();

					MyRelativeLayout layout = new MyRelativeLayout(_layout.getContext());
					holder. layout = layout;
					holder.layout._iw = ConfigActivity._width;
					holder.layout._vw = treeNode.getInt("width");
					holder.layout._vh = treeNode.getInt("height");
					holder.layout._ih = (int) (holder.layout._vh * holder.layout._iw / holder.layout._vw );
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					params.leftMargin = 0;
					params.topMargin = 0;
					params.width = ConfigActivity._width;
					params.height = holder.layout._ih;
					globalVisibleRect.right = params.width;
					globalVisibleRect.bottom = params.height;

					holder.vid = ViewHelper.create(_widget, treeNode, holder.layout, globalVisibleRect);
					layout.setTag(holder);
					{
						// The config background is either "transparent", a resource name starting
						// with "@" (applied only if it resolves to an id above zero), or an image
						// that ImageLoader loads.
						String bkimg = _vcfg.get("background.image");
						if (bkimg.equalsIgnoreCase("transparent"))
							holder.layout.setBackgroundResource(R.drawable.transparent);
						else if (!bkimg.isEmpty()) {
							holder.layout.setBackgroundResource(0);
							if (bkimg.charAt(0) == '@') {
								int res = ResUtil.getDraw(bkimg);
								if (res > 0)
									holder.layout.setBackgroundResource(res);
							}
							else {
								holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bkimg));
							}
						}
					}
					holder.layout.setLayoutParams(params);

					convertView = layout;

				}
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
				if (holder.vid == -1)
					ViewHelper.release(holder.vid);
			}

			TreeNode treeNode = _tripRows.node(_list.get(position));

			// Derived fields are recomputed on each bind. times = edsdt - bgsdt and avgspd = trip
			// / times * 3600; for example, trip 10 and times 1800 give 20, and times of zero or
			// less gives "0".
			if (treeNode.getLong("bgsdt") > 0 || treeNode.getLong("edsdt") > 0)
				treeNode.set("times", "" + (treeNode.getLong("edsdt") - treeNode.getLong("bgsdt")) );
			if (treeNode.getLong("times") > 0)
				treeNode.set("avgspd", "" + treeNode.getFloat("trip") / treeNode.getLong("times") * 60 * 60);
			else
				treeNode.set("avgspd", "0");
			// The cell is bound to this row's trans path, so its fields resolve inside _tripRows.
			ViewHelper.setTrans(holder.vid, _trans + "." + _list.get(position));
			ViewHelper.updateField(holder.vid, treeNode);

			return convertView;
		}
	}

}
