/*
 * Shows a geofence screen that switches between a list of saved circular fences and a map form for
 * adding or editing one. Rows arrive through onNotify and are kept in _rows, a node of the global
 * trans store, while _list holds their keys in display order for MyListAdapter. Choosing a row or
 * the add button copies the fence values into geo.* fields of the global swap store, fills the
 * form from them and shows the map. The slider, the radius dialog and the map read and write those
 * same fields, and saving packs them into geo.path and geo.type before the add or save action
 * runs. viewDidAppear and the click handlers use _map without a null check, so viewDidLoad must
 * run first.
 */
package com.mivenex.Controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.View.LImageButton;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class GeoFenceController extends ConfigController
{
	protected MyRelativeLayout _maplayout;
	protected MyRelativeLayout _mapctrl;
	/**
	 * Fence rows keyed by id. viewDidLoad replaces this empty node with the shared trans node for
	 * geofences, so the rows live in the global store.
	 */
	protected TreeNode _rows			= new TreeNode();
	private ListView _listview;
    private MyListAdapter _adapter;
	/**
	 * Row keys in list order; each ListView position shows _rows.node(_list.get(position)).
	 */
	private List<String> _list 			= new ArrayList<String>();
	public  IMap 	_map;
	public View 	_mapview;
	View            _phone;
	View            _car;
	View            _commit;
	SeekBar         _slider;
	TextView        _vdis;
	protected Button _save;
	protected Button _swlist;
	/**
	 * List config node; viewDidAppear runs its "action" entry when the list is showing.
	 */
	TreeNode        _lcfg;
	/**
	 * Time in milliseconds of the last load attempt in viewDidAppear, used to skip repeats within
	 * one second.
	 */
	long            _tshow = 0;
	
    public GeoFenceController(Context context) 
    {
    	super(context);
		_context = context;
		// Trans path under which rows and form fields are stored; viewDidLoad sets it again.
		_trans   = "geofences";
    }
    
	@Override
	public String getName()
	{
		return this.getClass().getSimpleName();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    }


	/* 初始化 */
	@Override
    public void viewDidLoad()
    {
 	    _trans = "geofences";
		_vcfg  = _widget.node("widget.map.geofence_set");
		_lcfg  = _widget.node("widget.map.geofence_list");
		// Registers the controller so messages reach onNotify.
		ControllerHelper.regNotify(this);
		_rows  = UtilsApp.gsTrans().node(_trans);

		// Order matters: findView creates the list and layouts that initView sizes, and initView
		// finds the mapview that getMapView then wraps.
		findView();
		initView();
		initTitleView();
		_map = MapUtils.getMapView(_widget,UtilsField.getMapType(),_mapview);
		_map.onCreate(_activity._savedInstanceState);
		_map.setMode(5);
		Utils.canLocal(true);
    }

    @Override
    protected void findView() 
    {
    	super.findView();
    	_root = this;
    	Rect rect = new Rect();
		_listview = new ListView(getContext());
		_maplayout = new MyRelativeLayout(getContext());
		_mapctrl = new MyRelativeLayout(getContext());
    	// Removing the title view and adding it back last keeps it on top, since children added
    	// later draw above the map, the form and the list.
    	removeView(_titleView);
    	addView(_maplayout);
    	addView(_mapctrl);
		addView(_listview);
    	addView(_titleView);
    }
    
    
    /* 初始化RelativeLayout对象(工作区) */
    private void initView()
    {
    	Rect rect = new Rect();
    	int  w    = ConfigActivity._width;
    	int  h    = _titleView._title_height;
    	int  nh   = MainActivity._nav_height;

    	if (_context == null) return;
		
    	// A configured title height in dp, converted to pixels, can only raise h; it never drops
    	// below the title view's own height.
    	if( _vcfg.has("titlebar.layout.height") )
    	{
			int th = DensityUtil.dip2px(getContext(),_vcfg.getInt("titlebar.layout.height"));
			if ( th > h ) h = th;
    	}

    	RelativeLayout.LayoutParams ttl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	ttl.leftMargin = 0;
    	ttl.topMargin  = 0;
    	ttl.width      = ConfigActivity._width;
    	ttl.height  = _titleView._title_height;
    	_titleView.setLayoutParams(ttl);
		
		rect.left      = 0;
		rect.top       = 0;
		rect.right     = ConfigActivity._width;
		rect.bottom    = _titleView._ih;
		_titleView.initView(rect);

    	RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Three cases choose the work area: fullstate fills from the top of the screen, full
		// starts below the status bar offset, and otherwise it starts below the title bar. For
		// example, with a 1920 pixel screen, h of 150 and nh of 120, the default case gives a top
		// of 150 and a height of 1650.
		if ( _vcfg.get("fullstate").equals("1") ) // 全屏模式
    	{
    		rp.leftMargin= 0;
    		rp.width     = ConfigActivity._width;
    		rp.topMargin = 0;
    		rp.height    = ConfigActivity._screen_height - nh;
        }
    	else
    	if ( _vcfg.get("full").equals("1") ) // 全屏模式
    	{
    		rp.leftMargin= 0;
    		rp.width     = ConfigActivity._width;
    		rp.topMargin = ConfigActivity._sttop;
    		rp.height    = ConfigActivity._screen_height - ConfigActivity._sttop - nh;
        }
    	else
    	{
    		rp.leftMargin= 0;
    		rp.topMargin = h;
    		rp.width     = ConfigActivity._width;
    		rp.height    = ConfigActivity._screen_height - h - nh;
    	}

	    _layout._ih         = rp.height;
		_layout._iw         = w;
		_layout._vw         = _vcfg.getInt("width");
		_layout._vh         = _vcfg.getInt("height");
		_layout._title_height  = ttl.height;

		// When the main activity reports a pushed rectangle with a width, its size replaces the
		// screen-based one, and the height drops the navigation and title heights, e.g. 1800 - 120
		// - 150 = 1530.
		Rect rcRect = MainActivity._mainAct.pushRect();
		if( rcRect.width() > 0 )
		{
			rp.width  = rcRect.width();
			_layout._iw = rp.width;
			rp.height = rcRect.height()-nh-h;
			_layout._ih = rp.height;
		}

		// The list and the map form share the same area and overlap; the code shows one and hides
		// the other.
		_listview.setLayoutParams(rp);
		_mapctrl.setLayoutParams(rp);

		_adapter = new MyListAdapter(_context);
		_listview.setAdapter(_adapter);
		_listview.setDividerHeight(0);
		_listview.setBackgroundColor(getResources().getColor(R.color.transparent));
		_listview.setOnItemClickListener(
				new ListView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapter, View itemView, int position, long id)
					{
						// Copies the chosen row into the swap store with geo.add set to "0", which
						// makes the submit button run the save action instead of add.
						TreeNode row = _rows.node(_list.get(position));

						UtilsApp.gsSwap().set("geo.circle.radius",row.get("radius"));
						UtilsApp.gsSwap().set("geo.add","0");
						UtilsApp.gsSwap().set("geo.circle.lat",row.get("lat"));
						UtilsApp.gsSwap().set("geo.circle.lng",row.get("lng"));
						UtilsApp.gsSwap().set("geo.geoname",row.get("gis_name"));
						UtilsApp.gsSwap().set("geo.gis_id",row.get("gis_uuid"));
						UtilsApp.gsSwap().set("geo.id",row.get("id"));
						UtilsApp.gsSwap().set("geo.circle.reset","1");

						// A two-character gis_type is split so its first character goes to
						// geo.301503 and its second to geo.301502, the reverse of onSaveGeo; e.g.
						// "21" gives "2" and "1". Any other length sets both to "1".
						String gsType = row.get("gis_type");
						if ( gsType.length() == 2 )
                        {
							UtilsApp.gsSwap().set("geo.301503",gsType.substring(0,1));
							UtilsApp.gsSwap().set("geo.301502",gsType.substring(1));
						}
						else
						{
							UtilsApp.gsSwap().set("geo.301502","1");
							UtilsApp.gsSwap().set("geo.301503","1");
						}

						_listview.setVisibility(View.GONE);
						_mapctrl.setVisibility(View.VISIBLE);
						_listview.setAnimation(ConfigActivity.getHideAnimation());

						// Pushes the swap values into the form fields before the slider and the
						// label are set.
						ViewHelper.updateField(_vid,UtilsApp.gsSwap());
						_map.setMode(5);
						// Inverse of the slider mapping radius = progress*100+500; a 2500 meter
						// radius gives progress 20, and integer division makes 2550 give 20 too.
						// If the position changes, onProgressChanged fires and rewrites the radius
						// from the slider.
						_slider.setProgress((row.getInt("radius")-500)/100);
						String szRadius;
						// The radius in meters is shown in kilometers, e.g. 2500 gives 2.5 plus
						// the km unit; when the config flag role.devrole.303624 is "1", the
						// kilometers are multiplied by 0.62 and shown with "mi".
						if ( DataHelper.getcfg("role.devrole.303624").equals("1"))
						{
							szRadius = UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000.0f*0.62+"mi";
						}
						else
						{
							szRadius = UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000.0f+ Lang.get("lang.common.unit.km");
						}
						_vdis.setText(szRadius);
					}
				});

		_mapctrl._iw = rp.width;
		_mapctrl._ih = rp.height;
		_mapctrl._vw = _vcfg.getInt("width");
		_mapctrl._vh = _vcfg.getInt("height");
		rect.set( 0, 0, rp.width, rp.height );
		// Builds the form from _vcfg inside _mapctrl; the returned _vid is used below to find
		// named child views and to read and write the fields.
		_vid = ViewHelper.create(_widget, _vcfg, _mapctrl, rect);
		ViewHelper.setTrans(_vid, _trans);

		_titleView._vid = _vid;
		_titleView.setConfig(this,_vcfg);

		// Each named child is optional, and its handler is wired only when the config created it.
		IViewCreator vc = ViewHelper.getCreator(_vid, "onphone");
		if( vc != null)
		{
			_phone = vc.getView();
			if( _phone != null )
			{
				_phone.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if( _map != null )
								_map.onPhone(true);
						}
					});
			}
		}
		vc = ViewHelper.getCreator(_vid, "oncar");
		if( vc != null)
		{
	    	_car = vc.getView();
			if( _car != null )
			{
				_car.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if( _map != null )
								_map.onCar();
						}
					});
			}
    	}
		vc = ViewHelper.getCreator(_vid, "submit");
		if( vc != null)
		{
			_save = (Button)vc.getView();
			if( _save != null )
			{
				_save.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// onSaveGeo runs first so the form values are in the swap store and
							// geo.path and geo.type are built before the action is invoked.
							onSaveGeo();
							if( UtilsApp.gsSwap().get("geo.add").equals("1") )
							{
								CmdHelper.viewAction(_vid, _widget, _vcfg.node("add"), null, _trans);
							}
							else
							{
								CmdHelper.viewAction(_vid, _widget, _vcfg.node("save"), null, _trans);
							}
						}
					});
			}
    	}
		vc = ViewHelper.getCreator(_vid, "swlist");
		if( vc != null)
		{
			_swlist = (Button)vc.getView();
			_swlist.setOnClickListener(						
					new View.OnClickListener()
			        {
						@Override
			            public void onClick(View v)
			            {
			            	// Switches to the list only when it is hidden; unlike the back path,
			            	// it sets no show animation.
			            	if( _listview.getVisibility() == View.GONE )
							{
								_listview.setVisibility(View.VISIBLE);
								_mapctrl.setVisibility(View.GONE);
							}
						}
					} );
    	}
		vc = ViewHelper.getCreator(_vid, "slider");
		if( vc != null)
		{
			_slider  = (SeekBar)vc.getView();
			// Progress 0..95 maps to 500..10000 meters in 100 meter steps through
			// progress*100+500.
			_slider.setMax(95); // 0.5-10
			_slider.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser)
					{
						// Every change, including programmatic setProgress calls, rewrites the
						// radius and marks the circle for reset before the map is asked to redraw
						// it.
						UtilsApp.gsSwap().set("geo.circle.radius",""+(progress*100+500));
						UtilsApp.gsSwap().set("geo.circle.reset","1");
						UtilsApp.gsSwap().set("geo.circle.resetsg","1");
						String szRadius;
						if ( DataHelper.getcfg("role.devrole.303624").equals("1"))
						{
							szRadius = UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000.0f*0.62+"mi";
						}
						else
						{
							szRadius = UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000.0f+ Lang.get("lang.common.unit.km");
						}
						_vdis.setText(szRadius);
						Log.e("onCamera", "onProgressChanged");
						_map.onGeoFence(2);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});
		}
		
		vc = ViewHelper.getCreator(_vid, "meter");
		if( vc != null)
		{
			_vdis  = (TextView)vc.getView();
			_vdis.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Tapping the distance label opens a numeric dialog whose texts come from
						// keys under lang.input.map.101321_radius.
						createLoadingDialog("lang.input.map.101321_radius");
					}
				});
		}

		vc = ViewHelper.getCreator(_vid, "mapview");
		if( vc != null)
		{
			// _mapview has to be set here, since viewDidLoad hands it to MapUtils.getMapView right
			// after initView returns.
			_mapview = vc.getView();
		}
		vc = ViewHelper.getCreator(_vid, "title_back");
		if ( vc != null )
		{
			LImageView backView = (LImageView) vc.getView();
			if ( backView != null )
			{
				backView.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onLeftClick();
						}
					}
				);
			}
		}
		vc = ViewHelper.getCreator(_vid, "geo_add");
		if ( vc != null )
		{
			LImageButton addBtn = (LImageButton) vc.getView();
			addBtn.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onRightClick();
					}
				});
		}
		// Hidden at the start so the list shows first.
		_mapctrl.setVisibility(View.GONE);
		setBackground(_vcfg,_layout,"form");
    }
    /**
     * Back returns from the map form to the list; from the list it closes the controller.
     */
    private void onLeftClick()
	{
		if ( _listview.getVisibility() == View.GONE)
		{
			String szLeftIcon = _widget.get("widget.map.config.geofence.titlebar.icon.add");
			String szLeftIcockSel = _widget.get("widget.map.config.geofence.titlebar.icon.add_sel");
			_mapctrl.setVisibility(View.GONE);
			_listview.setVisibility(View.VISIBLE);
			_listview.setAnimation(ConfigActivity.getShowAnimation());
		}
		else
		{
			ControllerHelper.finishControler(_activity);
		}
	}
	/**
	 * Starts a new fence with defaults of 1000 meters, both type parts "1", an empty name, a fresh
	 * UUID as gis_id and coordinates 0,0. geo.add is "1", so submit runs the add action.
	 */
	private void onRightClick()
	{
		UtilsApp.gsSwap().set("geo.circle.radius", "1000");
		UtilsApp.gsSwap().set("geo.301502", "1");
		UtilsApp.gsSwap().set("geo.301503", "1");
		UtilsApp.gsSwap().set("geo.add", "1");
		UtilsApp.gsSwap().set("geo.geoname", "");
		UtilsApp.gsSwap().set("geo.gis_id", UtilsUUID.getUUID());
		UtilsApp.gsSwap().set("geo.circle.lat", "0");
		UtilsApp.gsSwap().set("geo.circle.lng", "0");
		UtilsApp.gsSwap().set("geo.circle.reset", "1");

		if ( _listview.getVisibility() == View.VISIBLE )
		{
			_listview.setVisibility(View.GONE);
			_listview.setAnimation(ConfigActivity.getHideAnimation());
		}
		_mapctrl.setVisibility(View.VISIBLE);

		ViewHelper.updateField(_vid, UtilsApp.gsSwap());
		_map.setMode(5);
		String szRadius;
		if ( DataHelper.getcfg("role.devrole.303624").equals("1"))
		{
			szRadius = UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000.0f*0.62+"mi";
		}
		else
		{
			szRadius = UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000.0f+ Lang.get("lang.common.unit.km");
		}
		_vdis.setText(szRadius);
		// Progress 5 matches the 1000 meter default: 5*100+500.
		_slider.setProgress(5);
		_map.onCar();
		_map.onGeoFence(0);
	}

    /* 初始化TitleView对象(标题栏) */
    protected void initTitleView()
    {
    	// The title's right button adds a fence and its left button goes back, the same as geo_add
    	// and title_back in the form.
    	_titleView.setCommonTitle(View.VISIBLE, 0, View.GONE, 0);
		_titleView.setBtnLeftOnclickListener(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onLeftClick();
				}
			});
		String szLeftIcon = _widget.get("widget.map.config.geofence.titlebar.icon.add");
		String szLeftIcockSel = _widget.get("widget.map.config.geofence.titlebar.icon.add_sel");
		_titleView.setRightImage(szLeftIcon,szLeftIcockSel);
		_titleView.setBtnRightOnclickListener(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onRightClick();
				}
			});
    }

    EditText edit;
    /**
     * Builds and shows a modal numeric input dialog for the radius, with every label looked up as
     * info plus a suffix such as ".ok" or ".title". The dialog is kept in loadingDialog so the key
     * listener can close it, and it is shown through runOnUiThread on the top activity.
     */
    public Dialog createLoadingDialog(final String info)
    {
		LayoutInflater inflater  = LayoutInflater.from(ConfigActivity.topActivity());
        View v = inflater.inflate(R.layout.dialog_input, null);
		RelativeLayout layout    = (RelativeLayout) v.findViewById(R.id.dialog_view);
		Button    Ok 	         = (Button) v.findViewById(R.id.ok);
		Button    Cancel 	     = (Button) v.findViewById(R.id.cancel);
		TextView  Label          = (TextView)v.findViewById(R.id.label);
		TextView  Unit           = (TextView)v.findViewById(R.id.unit);
		TextView  Title          = (TextView)v.findViewById(R.id.title);
		// Kept in a field so the OK handler can read the entered text.
		edit 	                 = (EditText) v.findViewById(R.id.editText);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		Ok.setText(Lang.get(info+".ok"));
		Cancel.setText(Lang.get(info+".cancel"));
		Unit.setText(Lang.get(info+".unit"));
		Title.setText(Lang.get(info+".title"));
		Label.setText(Lang.get(info+".label"));
		loadingDialog            = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);	
		// Back and outside touches do not cancel it; dlbBack handles keys instead.
		loadingDialog.setCancelable(false);	
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width  = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		window.setWindowAnimations(R.style.PopWindowAnimStyle);
		Ok.setOnClickListener(
				new View.OnClickListener()
				{						
					@Override
					public void onClick(View v)
					{
						loadingDialog.dismiss();
						// Input is in whole kilometers, so "3" becomes 3000 meters. A value that
						// fails to parse, such as one too large for an int, leaves the radius
						// unchanged because the exception is ignored.
						if ( !edit.getText().toString().isEmpty() )
						{
							String szKey     = Lang.get(info+".field");
							String szRadius  = edit.getText().toString();
							if( !szRadius.isEmpty() )
							{
								try {
									int lRadius = Integer.parseInt(szRadius);
									UtilsApp.gsSwap().set("geo.circle.radius", "" + lRadius * 1000);
									UtilsApp.gsSwap().set("geo.circle.reset", "1");
									String szText;
									if ( DataHelper.getcfg("role.devrole.303624").equals("1"))
									{
										szText = UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000.0f*0.62+"mi";
									}
									else
									{
										szText = UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000.0f+ Lang.get("lang.common.unit.km");
									}
									_vdis.setText(szText);
									_map.onGeoFence(1);
								} catch (Exception e) {

								}
							}
						}
					}
				});
        Cancel.setOnClickListener(
				new View.OnClickListener()
				{						
					@Override
					public void onClick(View v)
					{
						loadingDialog.dismiss();
					}
				});
		loadingDialog.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						loadingDialog.show();
					}
				});
		return loadingDialog;
    }
    /**
     * Reads the form into the swap store and packs the circle as "lat,lng,radius". Commas inside a
     * coordinate become dots so the path splits into exactly three parts in getView; e.g. lat
     * "22,5", lng "114,1" and radius 2000 give "22.5,114.1,2000". A radius at or near zero or
     * below falls back to 5000. geo.type joins geo.301503 and then geo.301502.
     */
    public void onSaveGeo()
	{
		ViewHelper.setField(_vid,UtilsApp.gsSwap());
		String szLat     = UtilsApp.gsSwap().get("geo.circle.lat");
		String szLng     = UtilsApp.gsSwap().get("geo.circle.lng");
		if ( UtilsApp.gsSwap().getFloat("geo.circle.radius") <= 0.001 )
		{
			UtilsApp.gsSwap().set("geo.circle.radius","5000");
		}
		String szPaths = szLat.replace(",",".")+","+szLng.replace(",",".")+","+UtilsApp.gsSwap().get("geo.circle.radius");
		UtilsApp.gsSwap().set("geo.path",szPaths);
		UtilsApp.gsSwap().set("geo.type",UtilsApp.gsSwap().get("geo.301503")+UtilsApp.gsSwap().get("geo.301502"));
	}
    /**
     * The current dialog; each createLoadingDialog call replaces it.
     */
    Dialog    loadingDialog;
	//任意按键时关闭dialog
	DialogInterface.OnKeyListener dlbBack=new DialogInterface.OnKeyListener()
	   {
		// Returns true so the key is not passed on to the activity.
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event)
		{
			loadingDialog.dismiss();
			return true;
		}
	};

    
    /**
     * Cell holder kept as the view tag; vid is the id returned by ViewHelper.create.
     */
    public final class ListHolder
	{
		public RelativeLayout _root;
		public MyRelativeLayout layout;
        public int     vid = -1;
	}
	
	/**
	 * Shows one cell per key in _list and reads the row from _rows on every call.
	 */
	public class MyListAdapter extends BaseAdapter  
	{
		private LayoutInflater mInflater;
	
		public MyListAdapter(Context context)  
		{
			mInflater = LayoutInflater.from(context);
		}
		
		/* 元素集合总数 */
		public int getCount() 
		{
			if (_list==null) return 0;
			return _list.size() ;
		}
		/* 根据position获得Item */
		public Object getItem(int arg0)  
		{
			return null;
		}
		/* 根据position获得Item的id */
		public long getItemId(int arg0)
		{
			return 0;
		}
				
		/* setTag,getTag  */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ListHolder holder 	= null;
			View  view          = null;
    		Rect  rc            = new Rect();
	    	TreeNode row        = _rows.node(_list.get(position));

			// New cells are built from the widget named by cell_widget and scaled to the screen
			// width: for a 750x200 cell on a 1080 pixel screen, _ih = 200*1080/750 = 288.
			if (convertView == null)  
			{
	    	    String szWidget = _vcfg.get("cell_widget");
	    	    if( szWidget.isEmpty() ) return null;
	    		TreeNode vcfg   = _widget.node(szWidget);
	    		
				holder 		 = new ListHolder();
				view         = mInflater.inflate(R.layout.fragment_table_panel, null);
				holder.layout = (MyRelativeLayout) view.findViewById(R.id.layout);
				
				holder.layout._iw = ConfigActivity._width;
				holder.layout._ih = (vcfg.getInt("height")*ConfigActivity._width/vcfg.getInt("width"));
				holder.layout._vw = vcfg.getInt("width");
				holder.layout._vh = vcfg.getInt("height");
				holder.vid = ViewHelper.create(_widget, vcfg, holder.layout, rc);
				view.setTag(holder);
				
				// background.image may be "transparent", a resource name starting with '@' that
				// ResUtil resolves (leaving no background when it is not found), or an image
				// loaded by ImageLoader; an empty value keeps the layout's own background.
				String szBackgr = _cfg.get("background.image");
				if ( szBackgr.equalsIgnoreCase("transparent") )
				{
					holder.layout.setBackgroundResource(R.drawable.transparent);
				}
				else
				if ( !szBackgr.isEmpty() )
				{
					holder.layout.setBackgroundResource(0);
					
					if (szBackgr.charAt(0)  == '@')
					{
						int draw = ResUtil.getDraw(szBackgr);
						if ( draw > 0 ) holder.layout.setBackgroundResource(draw);
					}
					else
					{
						holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), szBackgr));
					}
				}
			}
			else
			{
				view = convertView;
				holder = (ListHolder) view.getTag();
				if ( holder.vid == -1 )
					ViewHelper.release(holder.vid);
			}
			// gis_path holds "lat,lng,radius" as written by onSaveGeo. Only a three-part value
			// refreshes lat, lng, radius and the formatted lines, e.g. radius 2000 is shown as 2.0
			// km; otherwise the values already on the row stay.
			String szLatLng  = row.get("gis_path");
			String[] sz = szLatLng.split(",");
			if ( sz.length == 3 )
			{
				row.set("lat",sz[0]);
				row.set("lng",sz[1]);
				row.set("radius",sz[2]);
				row.set("fmtradius", Lang.get("lang.map.geofence.radius")+":"+row.getFloat("radius")/1000+Lang.get("lang.common.unit.km"));
				// Shows the address when the row has one, and the raw coordinates otherwise.
				if( !row.get("addr").isEmpty() )
					row.set("fmtaddr", Lang.get("lang.map.geofence.addr")+":"+row.get("addr"));
				else
					row.set("fmtaddr", Lang.get("lang.map.geofence.latlng")+":"+sz[0]+ new String(",")+sz[1]);
			}
			row.set("fmtname", Lang.get("lang.map.geofence.gen_name")+":"+row.get("gis_name"));
			// Binds the cell to geofences.<key> so its fields map to this row, then fills them.
			ViewHelper.setTrans(holder.vid,_trans+"."+_list.get(position));
			ViewHelper.updateField(holder.vid,row);
    		
	        /** * 删除按钮响应 */
		    IViewCreator vc = ViewHelper.getCreator(holder.vid, "delete");
			if (vc != null)
            {
		    	View deleteBtn	         = vc.getView();
		    	deleteBtn.setClickable(true);
		    	// A new listener is set on each call, so a recycled cell deletes the row it now
		    	// shows rather than the one it was built for.
		    	ListDeleteOnClickListener listener = new ListDeleteOnClickListener(holder.vid,position,vc._node,_trans+"."+_list.get(position));
		    	deleteBtn.setOnClickListener(listener);
            }
		    
			return view;
		}

	}


    /**
     * Loads only while _loaded is 0, which lasts until the first list reply, and at most once per
     * second. With the form showing, it refreshes the form and the fence on the map; otherwise it
     * runs the list config's action.
     */
    @Override
    public void viewDidAppear()
    {
		long t = System.currentTimeMillis();

		ControllerHelper.regUpdate(this);
		_map.setMode(5);
    	if( _lcfg != null )
		{
			if ( _loaded == 0 && (t-_tshow) > 1000 )
			{
				_tshow = t;
				if (_listview.getVisibility() == View.GONE)
				{
					ViewHelper.updateField(_vid, UtilsApp.gsSwap());
					_map.onGeoFence(0);
				}
				else
				{
					String szAction = _lcfg.get("action");
					if (!szAction.isEmpty())
					{
						CmdHelper.ctrlAction(_widget, szAction, _vid, _trans);
					}
				}
			}
		}
    }
	@Override
	public void viewDidDisappear()
	{
		// Pairs with regUpdate in viewDidAppear.
		ControllerHelper.unregUpdate(this);
	}

    @Override
	public void onSaveInstanceState(Bundle outState)
    {
		// Forwards lifecycle calls to the map, which is null until viewDidLoad.
		if (_map!=null) _map.onSaveInstanceState(outState);
	}	
	@Override
	public void onResume()
	{
		if (_map!=null) _map.onResume();
	}	
	@Override
	public void onPause()
	{
		if (_map!=null) _map.onPause();
	}	
	@Override
	public void onDestroy() 
	{
		if (_map!=null) _map.onDestroy();
	}

	/**
	 * Last seen UtilsField.tid(); refreshData calls onCar only when the value changes.
	 */
	String 	_tid ="";
	public void refreshData(int type,TreeNode node)
	{
		if( !_tid.equals(UtilsField.tid()) )
		{
			_tid = UtilsField.tid();
			_map.onCar();
		}
	}
	/**
	 * Dispatches on the message code; row changes are applied here, and view updates are posted to
	 * the UI thread.
	 */
	public void onNotify(TreeNode msg,TreeNode node)
	{
		TreeNode body   = node.node("body");
		if ( node == null )
			return;
		
		String  szCmd   = msg.get("code");
		if ( szCmd.equals("101322") )
		{
			// Removes the row at _delrow from both _rows and _list, then sets _delrow to the list
			// size so a repeated message removes nothing.
			if ( _delrow < _list.size() ) // 删除
			{
				_rows.erase(_list.get(_delrow));
				_list.remove(_delrow);
				_delrow = _list.size();
				_activity.runOnUiThread(
					new Runnable()
					{
						public void run()
						{
							_adapter.notifyDataSetChanged();
						}
					});
			}
		}
		else
		if ( szCmd.equals("101324") )
		{
			// Marks the list as loaded so viewDidAppear stops running the list action.
			_loaded = 1;
			_rows.clear();
			List<String> subItems = new  ArrayList<String>();
			TreeNode rows = body.node("rows");
			subItems.addAll(rows.enumerator(-1));
			int nSub = subItems.size();
			for(int i=0;i<nSub;i++)
			{
				TreeNode row = rows.node(subItems.get(i));
				// Rows without an id are dropped, and rows that share an id land in the same node.
				if (!row.get("id").isEmpty() )
				{
					TreeNode items = _rows.node(row.get("id"));
					items.copy(row);
				}
			}
			final List<String> keys = new ArrayList<String>();
			keys.addAll(_rows.enumerator(-1));
			// Keys are gathered here, and _list is replaced on the UI thread together with the
			// visibility change and the adapter notify.
			_activity.runOnUiThread(
                    new Runnable()
                    {
                        public void run()
						{
							_list.clear();
							_list.addAll(keys);
							_listview.setVisibility(View.VISIBLE);
							_mapctrl.setVisibility(View.GONE);
							_listview.setAnimation(ConfigActivity.getShowAlphaAnimation());
							_adapter.notifyDataSetChanged();
                        }
                    }
            );
		}
		else
		if ( szCmd.equals("101323") )
		{
			int nSel  = _list.size();
			String id = body.get("id");
			if( !id.isEmpty() )
			{
				TreeNode row = _rows.node(id);
				// The reply's rows and total entries are removed so only the fence fields are
				// copied into the row keyed by id. _list is then rebuilt from all keys and the
				// list is shown again.
				body.erase("rows");
				body.erase("total");
				row.copy(body);
				_list.clear();
				_list.addAll(_rows.enumerator(-1));
				_activity.runOnUiThread(
						new Runnable()
						{
							public void run()
							{
								_listview.setVisibility(View.VISIBLE);
								_mapctrl.setVisibility(View.GONE);
								_adapter.notifyDataSetChanged();
							}
						}
				);
			}
		}
		else
		if ( szCmd.equals("101321") )
		{
			// Handled like 101323: the row is inserted or updated by id and the view returns to
			// the list.
			String id = body.get("id");
			if( !id.isEmpty() )
			{
				TreeNode row = _rows.node(id);
				body.erase("rows");
				body.erase("total");
				row.copy(body);
				_list.clear();
				_list.addAll(_rows.enumerator(-1));
				_activity.runOnUiThread(
						new Runnable()
						{
							public void run()
							{
								_listview.setVisibility(View.VISIBLE);
								_mapctrl.setVisibility(View.GONE);
								_adapter.notifyDataSetChanged();
							}
						}
				);
			}
		}
	}

}
