/*
 * Collects Bluetooth beacon distance samples for one of six car positions and turns two of them
 * into distance bounds for the current device. checkView builds a configured form and wires its
 * check, stop and commit buttons. The check button starts and ends capture into the list picked by
 * the form's "mode" field. The stop button clears that list. Commit reduces the in-car and nearby
 * samples to four bounds and saves them. A self-reposting one-second task shows the in-car and
 * nearby sample counts on the label.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.Locale;

public class BleNetController extends ConfigController {
	protected Context _context;
	protected View _baseView;
	protected boolean _setbg=false;
	protected int _showView=0;

	protected RelativeLayout _root;
	protected MyRelativeLayout _layout;
	protected MyApplication _app;

	protected Button _btncmt;
	protected Button _btnchk;
	protected Button _btnstop;
	protected TextView _label;
	/**
	 * Empty while no capture runs; otherwise it holds the mode code whose list was handed to
	 * setCapture.
	 */
	private String _mode="";
	private int _finish=0;

	private ArrayList<Double> _carin=new ArrayList<>();
	private ArrayList<Double> _cardor=new ArrayList<>();
	private ArrayList<Double> _carnear=new ArrayList<>();
	private ArrayList<Double> _carleaf1=new ArrayList<>();
	private ArrayList<Double> _carleaf2=new ArrayList<>();
	private ArrayList<Double> _carleaf3=new ArrayList<>();

	/**
	 * _hpr re-arms itself through postCheck, so once posted it runs every second until
	 * viewDidDisappear or release removes it.
	 */
	Handler _hp2	= new Handler(Looper.getMainLooper());
	Runnable _hpr= new Runnable() {
		public void run(){
			_activity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					if (_label != null)
					{
						_label.setText( String.format("车内样本[%d],周边样本[%d]",_carin.size(),_carnear.size()) );
					}
					postCheck();
				}
			} );
		}
	};

	public long queryTime = 0;

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	public BleNetController(Context context) {
		super(context);
		_context=context;
	}
	
	@Override
	public void refreshData(int tag,TreeNode node) {
	}
	
	@Override
	protected void findView() {
		removeAllViews();
		_root = this;

		_titleView = new TitleBarView(getContext());
		_layout = new MyRelativeLayout(getContext());
		addView(_titleView);
		addView(_layout);
		// -1 is MATCH_PARENT, but width and height are then overwritten with the activity's fixed
		// size.
		RelativeLayout.LayoutParams rp = new   RelativeLayout.LayoutParams(-1,-1);
		rp.leftMargin = 0;
		rp.topMargin = 0;
		rp.width = ConfigActivity._width;
		rp.height = ConfigActivity.appheight();
		setLayoutParams(rp);
		setBackgroundColor(getResources().getColor(R.color.white));
	}

	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}
		} );
	}

	@Override
	public void postCheck() {
		// Removing before posting keeps a single pending run, so repeated calls from viewDidAppear
		// and _hpr never stack timers.
		_hp2.removeCallbacks(_hpr);
		_hp2.postDelayed(_hpr,1000);
	}

	protected void checkView() {
		Rect rc = new Rect();
		int thead = (int)getResources().getDimension(R.dimen.fragment_title_head);

		if(_context==null) {
			Log.i("lzhTrackFragment gmap", "null");
			return;
		} else if(_vcfg == null || _vid != -1) {
			return;
		}

		if (_vcfg.has("titlebar.height")) {
			int h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
			// A configured title height is used only if it converts to more than 20 px; otherwise
			// the dimension resource stays.
			if (h > 20) {
				thead = h;
			}
		}

		RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(-1, -1);
		// In full-screen mode the title bar is taller by ConfigActivity._sttop, but rc and the
		// content offset below still use thead alone.
		if(ScreenUtil.showFullScreen()) {
			pm.leftMargin = 0;
			pm.topMargin = 0;
			pm.width = ConfigActivity._width;
			pm.height = ConfigActivity._sttop+thead;
		}
		else{
			pm.leftMargin = 0;
			pm.topMargin = 0;
			pm.width = ConfigActivity._width;
			pm.height = thead;
		}
		_titleView.setLayoutParams(pm);
		rc.left = 0;
		rc.top = 0;
		rc.right = ConfigActivity._width;
		rc.bottom = thead;
		_titleView.initView(rc);

		// The view's own background wins; the app-wide root form background is a fallback.
		if(_vcfg.has("background")) {
			String img = _vcfg.get("background.image");
			if (!img.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), img));
			}
		} else if(UtilsApp.gsAppCfg().has("widget.root.form") ) {
			String img = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
			if (!img.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), img));
			}
		}

		_vid = ViewHelper.getViewId();

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1,-1);
		p.leftMargin = 0;
		// The content layout starts directly below the title and takes the remaining app height.
		p.topMargin = thead;
		p.width = ConfigActivity._width;
		p.height = ConfigActivity.appheight()-thead;

		rc.set(0, 0, ConfigActivity._width, p.height);
		_layout._iw = ConfigActivity._width;
		_layout._ih = p.height;
		_layout._vw = _vcfg.getInt("width");
		_layout._vh = _vcfg.getInt("height");
		_layout.setClickable(true);

		rc.set(0, 0, p.width, p.height);
		_vid = ViewHelper.create(_widget, _vcfg,_layout,rc);
		_titleView.setConfig(this,_vcfg);
		
		ViewHelper.setTrans(_vid, _trans);

		_layout.setLayoutParams( p );

		{
			// Each named widget is optional; a missing one leaves its field null and its handler
			// unset.
			IViewCreator widget = ViewHelper.getCreator(_vid,"label");
			if (widget!=null) {
				_label = (TextView) widget.getView();
			}
		}
		{
			IViewCreator widget = ViewHelper.getCreator(_vid,"check");
			if (widget!=null){
				_btnchk = (Button)widget.getView();
				if (_btnchk!=null) {
					_btnchk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TreeNode node=new TreeNode();
							ViewHelper.setField(_vid,node);
							String mode=node.get("mode");
							// The first press starts a capture for the form's mode, and the next
							// press ends it. A mode outside the six codes still makes _mode
							// non-empty, so the next press only ends capture.
							if (_mode.isEmpty()) {
								_mode=mode;
								if (_mode.equals("11")) {
									UtilsApp.gsIbeacon().setCapture(_carin);
								}
								else if (_mode.equals("12")) {
									UtilsApp.gsIbeacon().setCapture(_cardor);
								}
								else if (_mode.equals("13")) {
									UtilsApp.gsIbeacon().setCapture(_carnear);
								}
								else if (_mode.equals("21")) {
									UtilsApp.gsIbeacon().setCapture(_carleaf1);
								}
								else if (_mode.equals("22")) {
									UtilsApp.gsIbeacon().setCapture(_carleaf2);
								}
								else if (_mode.equals("23")) {
									UtilsApp.gsIbeacon().setCapture(_carleaf3);
								}
								_btnchk.setText(Lang.get("lang.common.keys.end"));
							}
							else {
								UtilsApp.gsIbeacon().setCapture(null);
								TreeNode node2=new TreeNode();
								ViewHelper.setField(_vid,node2);
								// A position is marked as learned only when its list holds more
								// than 20 samples; 20 or fewer leaves its field unset.
								if (_carin.size()>20) {
									node2.set("dis0","1");
								}
								if (_cardor.size()>20) {
									node2.set("dis1","1");
								}
								if (_carnear.size()>20) {
									node2.set("dis2","1");
								}
								if (_carleaf1.size()>20) {
									node2.set("go1","1");
								}
								if (_carleaf2.size()>20) {
									node2.set("go2","1");
								}
								if (_carleaf3.size()>20) {
									node2.set("go3","1");
								}
								ViewHelper.updateField(_vid,node2);
								_mode="";
								_btnchk.setText(Lang.get("lang.common.keys.learn"));
							}
						}
					});
				}
			}
		}
		{
			IViewCreator widget = ViewHelper.getCreator(_vid,"stop");
			if (widget!=null){
				_btnstop = (Button)widget.getView();
				if (_btnstop!=null) {
					_btnstop.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TreeNode node=new TreeNode();
							ViewHelper.setField(_vid,node);
							String mode=node.get("mode");
							// This ends any running capture first, then clears the selected list.
							if (!_mode.isEmpty()) {
								UtilsApp.gsIbeacon().setCapture(null);
								_btnchk.setText(Lang.get("lang.common.keys.learn"));
							}
							{
								_mode=mode;
								if (_mode.equals("11")) {
									_carin.clear();
								}
								else if (_mode.equals("12")) {
									_cardor.clear();
								}
								else if (_mode.equals("13")) {
									_carnear.clear();
								}
								else if (_mode.equals("21")) {
									_carleaf1.clear();
								}
								else if (_mode.equals("22")) {
									_carleaf2.clear();
								}
								else if (_mode.equals("23")) {
									_carleaf3.clear();
								}
								// Reset so the next check press starts a new capture instead of
								// ending one.
								_mode="";
							}
						}
					});
				}
			}
		}
		{
			IViewCreator widget = ViewHelper.getCreator(_vid,"commit");
			if (widget!=null){
				_btncmt = (Button)widget.getView();
				if (_btncmt!=null) {
					_btncmt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickCommit();
						}
					});
				}
			}
		}
		postCheck();
	}

	double min,max;

	// Widens min/max with the samples that lie within aver*wet of the average
	private void getDetl(ArrayList<Double> cardor,double wet) {
		double sum=0;
		for (double dist : cardor) {
			sum += dist;
		}
		// An empty list gives NaN here, every comparison below is false, and min and max keep
		// their starting values.
		double aver = sum / cardor.size();
		double outliers=aver*wet;

		for (double dist : cardor) {
			// Strict comparison: for samples 1, 2, 3 with wet 0.5, aver is 2 and the limit is 1,
			// so only 2 is kept and min = max = 2.
			if (Math.abs(aver-dist)<outliers) {
				if (dist>max) {
					max=dist;
				}
				if (dist<min) {
					min=dist;
				}
			}
		}
	}

	private void onClickCommit() {
		TreeNode node=UtilsField.curdev();

		// 100 and 0 are sentinels; if no sample is kept, min stays above max, and the check below
		// aborts the commit.
		min=100;
		max=0;
		getDetl(_carin,0.5);
		double car=min,cdr=max;

		min=100;
		max=0;
		getDetl(_carnear,0.45);
		double car_near=min,cdr_near=max;

		if (car>cdr || car_near>cdr_near) {
			return;
		}

		// A single kept in-car value v becomes the range [v/2, v], e.g. 2 gives [1, 2].
		if (car==cdr) {
			car=cdr/2;
		}

		// After these swaps cdr is the smaller maximum and car the smaller minimum, so the in-car
		// bounds sit below the nearby ones.
		if (cdr_near<cdr) {
			double rec = cdr;
			cdr = cdr_near;
			cdr_near = rec;
		}
		if (car>car_near) {
			double rec = car;
			car = car_near;
			car_near = rec;
		}

		// Overlapping ranges meet at the midpoint: car=1, cdr=3, car_near=2, cdr_near=5 gives cdr
		// = car_near = 2.5, stored as "1.00,2.50,2.50,5.00".
		if (cdr>car_near) {
			cdr=(cdr+car_near)/2;
			car_near=cdr;
		}

		// Locale.US forces a dot decimal separator, so the comma-separated string keeps four
		// fields in any system locale.
		String ket = String.format(Locale.US, "%2.2f,%2.2f,%2.2f,%2.2f", car,cdr,car_near,cdr_near);
		UtilsApp.gsSwap().set("pke.bt_dev",ket);
		CmdHelper.ctrlAction(_widget, "actions.device.103017", -1,_trans);

		_finish=1;

		// The swap value and device action are always issued. The device record, and the refreshed
		// list in BluetoothControl.updateDisList, are updated only when a current device exists.
		if (node!=null) {
			node.set("bt_dev",ket);
			UtilsField.save();
			BluetoothControl.updateDisList();
		}
	}

	protected void release() {
		// Already released or never built; returning keeps repeated calls harmless.
		if (_vid == -1)
			return;
		_hp2.removeCallbacks(_hpr);
		_layout.removeAllViews();
		ViewHelper.release(_vid);
		_vid = -1;
	}

    @Override
	public void viewDidLoad() {
		// Order matters: checkView needs _titleView and _layout from findView, and initTitleView
		// needs _titleView.
		findView();
		checkView();
		initTitleView();
	}

    @Override
    public void viewDidAppear() {
		super.viewDidAppear();
		// Restarts the label refresh stopped in viewDidDisappear.
		postCheck();
	}

    @Override
    public void viewDidDisappear() {
		super.viewDidDisappear();
		_hp2.removeCallbacks(_hpr);
		ViewHelper.viewDidAppear(_vid);
	}
}
