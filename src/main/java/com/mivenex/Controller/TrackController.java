/*
 * Drives a map screen that shows the selected device's location and lets the user switch map
 * layers, search nearby places and follow a track. doviewDidLoad loads the widget config, then
 * initTitleView sizes the title bar and content area and builds the views into _vid, and initView
 * binds the map buttons found in _vid. Only after that does it create _map from _mapview. Click
 * listeners read _map when clicked, not when they are attached. Lifecycle calls are forwarded to
 * _map, and device updates reach the screen through refreshData. Map callbacks (OnMarkClick,
 * OnMapClick) set the "track_info" flag on the current device and refresh.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

public class TrackController extends ConfigController implements IMap.OnMapEvent {
	/**
	 * Map type read when the view is built; viewDidAppear compares it with the current type and
	 * rebuilds the screen if they differ.
	 */
	protected String mtp; //地图类型
	
	protected Button mCar; //车位置
	protected Button mPhone; //手机位置
	protected Button mCarTrk; //车轨迹
	protected Button mSatellite; //卫星地图
	protected Button mTraffic; //路况
	protected Button mHistory; //轨迹
	protected Button mNavi; //导航
	
	protected ImageButton mPark; //停车点
	protected ImageButton mOil; //加油站
	protected ImageButton mRepair; //修理点
	protected ImageButton mHelp; //救援点

	protected Button mNear; //清除

	protected boolean _setbg=false;
	protected View _baseView;
	protected int _tabheight=0;
	protected RelativeLayout _root;
	public View _mapview;
	
	/**
	 * Becomes true once doviewDidLoad has been triggered; viewDidAppear and onResume build the
	 * screen only while it is still false.
	 */
	private boolean _updatePrivacy=false;
	private boolean _shwRole=false;
	Rect    rect=new Rect();
	/**
	 * JSON of the device as last rendered, used by refreshData to skip repeat updates when the
	 * location time has not advanced.
	 */
	String  _lsupdstr="";
	/**
	 * Created in doviewDidLoad and null before it, so most lifecycle methods check it first.
	 */
	public IMap _map;

	protected Context _context=null;

	public TrackController(Context cxt) {
		super(cxt);
		_context=cxt;
	}
	
	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
	
	@Override
	public void onResize() {
		// Nothing is resized before login (login() below zero) or before the map has been built.
		if (UtilsField.login()<0 || _map==null) return;
		
		onResizeView(_tabheight);
        ViewHelper.onResize(_vid);
	}
	
	/**
	 * 初始化View控件
	 */
	public void initView() {
		// Creators are looked up by id in _vid, which initTitleView fills; an id absent from the
		// config leaves its field null and that button is skipped.
		IViewCreator btn;
		
		//电话
		btn= ViewHelper.getCreator(_vid, "btnphone");
		if (btn!=null) {
			mPhone=(Button) btn.getView();
		}
		btn= ViewHelper.getCreator(_vid, "btncar");
		if (btn!=null) {
			mCar=(Button) btn.getView();
		}
		btn= ViewHelper.getCreator(_vid, "btntrack");
		if (btn!=null) {
			mCarTrk=(Button) btn.getView();
		}
		btn= ViewHelper.getCreator(_vid, "btnsatellite");
		if (btn!=null) {
			mSatellite=(Button) btn.getView();
		}
		btn= ViewHelper.getCreator(_vid, "btntraffic");
		if (btn!=null) {
			mTraffic=(Button) btn.getView();
		}
		btn= ViewHelper.getCreator(_vid, "btnhistory");
		if (btn!=null) {
			mHistory=(Button) btn.getView();
		}
		btn= ViewHelper.getCreator(_vid, "btnnavi");
		if (btn!=null) {
			mNavi=(Button) btn.getView();
		}
		
		//车
		if (mCar!=null) {
			setButtonBg(mCar,
					_widget.get("widget.map.config.icon.car.normal"),
					_widget.get("widget.map.config.icon.car.selected"));
			// _map is read at click time; it is assigned in doviewDidLoad after initView returns.
			mCar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_map.onCar();
				}		
			});
		}
        
		//手机
		if (mPhone!=null) {
			setButtonBg(mPhone,
					_widget.get("widget.map.config.icon.phone.normal"),
					_widget.get("widget.map.config.icon.phone.selected"));
			mPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utils.canLocal(true))
						_map.onPhone(true);
				}		
			});
		}
        
		//车轨迹
		if (mCarTrk!=null) {
			setButtonBg(mCarTrk,
					_widget.get("widget.map.config.icon.track.normal"),
					_widget.get("widget.map.config.icon.track.selected"));
			mCarTrk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selected flag flips on each tap and the background switches to the
					// opposite icon. For example, an unselected button gets the selected icon and
					// the map receives onTrack(true).
					boolean selected = mCarTrk.isSelected();
						
					if (selected) {
						mCarTrk.setBackground(ImageLoader.getDrawable(mCarTrk.getContext(),
								_widget.get("widget.map.config.icon.track.normal")));
				    } else {
						mCarTrk.setBackground(ImageLoader.getDrawable(mCarTrk.getContext(),
								_widget.get("widget.map.config.icon.track.selected")));
				    }
					mCarTrk.setSelected(!selected);
					_map.onTrack(!selected);
				}		
			});
		}
        
		//卫星图
		if (mSatellite!=null) {
	        // Satellite and traffic set only their normal icon here and keep their own selected
	        // state, just like the track toggle.
	        mSatellite.setBackground(ImageLoader.getDrawable(mSatellite.getContext(), 
	        		_widget.get("widget.map.config.icon.satellite.normal")));
	        mSatellite.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	boolean selected=mSatellite.isSelected();
	            	
	                if (selected) {
	                    mSatellite.setBackground(ImageLoader.getDrawable(mSatellite.getContext(), 
	                    		_widget.get("widget.map.config.icon.satellite.normal")));
	                } else {
	                    mSatellite.setBackground(ImageLoader.getDrawable(mSatellite.getContext(), 
	                    		_widget.get("widget.map.config.icon.satellite.selected")));
	                }
	                mSatellite.setSelected(!selected);
	                //地图设置
	                _map.setSatellite(!selected);
	            }        
	        });
		}
        
		//路况
		if (mTraffic!=null) {
	        mTraffic.setBackground(ImageLoader.getDrawable(mTraffic.getContext(),
	        		_widget.get("widget.map.config.icon.traffic.normal")));
	        mTraffic.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	boolean selected=mTraffic.isSelected();
	            	
	                if (selected) {
	                    mTraffic.setBackground(ImageLoader.getDrawable(mTraffic.getContext(),
	                    		_widget.get("widget.map.config.icon.traffic.normal")));
	                } else {
	                    mTraffic.setBackground(ImageLoader.getDrawable(mTraffic.getContext(),
	                    		_widget.get("widget.map.config.icon.traffic.selected")));
	                }
	                mTraffic.setSelected(!selected);
	                //地图设置
	                _map.setTraffic(!selected);
	            }        
	        });
		}
        
		//历史
		if (mHistory!=null) {
			// History reuses the track icons but opens the history controller instead of toggling.
			setButtonBg(mHistory,
					_widget.get("widget.map.config.icon.track.normal"),
					_widget.get("widget.map.config.icon.track.selected"));
			mHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SendAction.historyController(null);
				}		
			});
		}
        
		//导航
		if (mNavi!=null) {
			setButtonBg(mNavi,
					_widget.get("widget.map.config.icon.navi.normal"),
					_widget.get("widget.map.config.icon.navi.selected"));
			mNavi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_map.onNaviClick();
				}		
			});
		}
	}

	
	/**
	 * 初始化标题栏
	 */
	private void initTitleView() {
		// Title height starts from the dimension resource, becomes 0 when titlebar.hide is "1",
		// and otherwise is raised to the configured dip height only if that is larger.
		int height=(int)getResources().getDimension(R.dimen.fragment_title_head);
		
		if (_vcfg.get("titlebar.hide").equals("1")) {
			height=0;
		} else if (_vcfg.has("titlebar.layout.height")) {
			int th=DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			if (th>height) height=th;
		}
		
		RelativeLayout.LayoutParams bottomParams=new RelativeLayout.LayoutParams(-1,-1);
		// In full-screen mode the title area also covers the status bar height _sttop.
		if (ScreenUtil.showFullScreen()) {
			bottomParams.leftMargin=0;
			bottomParams.topMargin=0;
			bottomParams.width=ConfigActivity._width;
			bottomParams.height=ConfigActivity._sttop+height;
		} else {
			bottomParams.leftMargin=0;
			bottomParams.topMargin=0;
			bottomParams.width=ConfigActivity._width;
			bottomParams.height=height;
		}
		if (!_vcfg.get("titlebar.hide").equals("1")) {
			_titleView.setLayoutParams(bottomParams);
			rect.left=0;
			rect.top=0;
			rect.right=ConfigActivity._width;
			rect.bottom=height;
			_titleView.initView(rect);
			_titleView.setConfig(this,_vcfg);
			if (!_vcfg.has("titlebar.left.action")) {
				_titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!popController())
							ControllerHelper.finishControler(_activity);
					}
				});
			}
		} else {
			// With the title hidden, the content area reserves no title space.
			height=0;
		}
		
		// With fulltabs "1" the content area also takes the tab bar's space.
		if (_vcfg.get("fulltabs").equals("1"))
			_tabheight=0;
			
		//设置主页
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1,-1);
		// When a tab bar is shown, content is full width and app height minus tab height, starting
		// at the top.
		if (_tabheight>0) {
			if (ScreenUtil.showFullScreen()) {
				params.leftMargin=0;
				params.topMargin=0;
				params.width=ConfigActivity._width;
				params.height=ConfigActivity._app_height-_tabheight;
			} else{
				params.leftMargin=0;
				params.topMargin=0;
				params.width=ConfigActivity._width;
				params.height=ConfigActivity._app_height-_tabheight;
			}
		} else {
			// Without tabs, fullstate starts at 0 and full starts below the status bar; the
			// default starts below status bar and title. With _app_height 1920, _sttop 60 and
			// height 150, topMargin is 210 and height is 1710.
			if (_vcfg.get("fullstate").equals("1")) {
				params.leftMargin=0;
				params.width=ConfigActivity._width;
				params.topMargin=0;
				params.height=ConfigActivity._app_height-_tabheight;
			} else if (_vcfg.get("full").equals("1")) {
				params.leftMargin=0;
				params.topMargin=ConfigActivity._sttop;
				params.width=ConfigActivity._width;
				params.height=ConfigActivity._app_height-_tabheight-ConfigActivity._sttop;
			} else {
				params.leftMargin=0;
				params.topMargin=ConfigActivity._sttop+height;
				params.width=ConfigActivity._width;
				params.height=ConfigActivity._app_height-_tabheight-height-ConfigActivity._sttop;
			}
		}
		// The layout receives both the content size just computed and the width and height
		// declared in the config node.
		_layout._iw=params.width;
		_layout._ih=params.height;
		// Any config path ending in ".track" shares the widget.map.track node.
		TreeNode cfg = _widget.node(_cfgPath.endsWith(".track") ?"widget.map.track" :_cfgPath);
		_layout._vw=cfg.getInt("width");
		_layout._vh=cfg.getInt("height");
		_layout.setLayoutParams(params);
		
		rect.set(0,0,params.width,params.height);
		// _vid is created here; initView, refreshData and onResize all depend on it.
		_vid=ViewHelper.create(_widget,cfg,_layout,rect);
		ViewHelper.setTrans(_vid, _trans);
		
		IViewCreator btn;
		//停车点
		btn= ViewHelper.getCreator(_vid, "park");
		if (btn!=null) {
			mPark=(ImageButton) btn.getView();
			if (mPark!=null) {
				mPark.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each nearby button searches its category label through the map, sets
						// runtime "shownear" to "0" and refreshes.
						_map.searchInCity("", Lang.get("lang.map.near.park"), 0,null);
						UtilsApp.gsRuntime().set("shownear", "0");
						refreshData(0,null);
					}		
				});
			}
		}
        
		//加油站
		btn= ViewHelper.getCreator(_vid, "oil");
		if (btn!=null) {
			mOil=(ImageButton) btn.getView();
			if (mOil!=null) {
				mOil.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UtilsApp.gsRuntime().set("shownear", "0");
						_map.searchInCity("", Lang.get("lang.map.near.oil"), 0,null);
						refreshData(0,null);
					}		
				});
			}
		}
        
		//修理点
		btn= ViewHelper.getCreator(_vid, "repair");
		if (btn!=null) {
			mRepair=(ImageButton) btn.getView();
			if (mRepair!=null) {
				mRepair.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UtilsApp.gsRuntime().set("shownear", "0");
						_map.searchInCity("", Lang.get("lang.map.near.repair"), 0,null);
						refreshData(0,null);
					}		
				});
			}
		}
        
		//救援点
		btn= ViewHelper.getCreator(_vid, "help");
		if (btn!=null) {
			mHelp=(ImageButton) btn.getView();
			if (mHelp!=null) {
				mHelp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UtilsApp.gsRuntime().set("shownear", "0");
						_map.searchInCity("", Lang.get("lang.map.near.help"), 0,null);
						refreshData(0,null);
					}		
				});
			}
		}
        
		//清除
		btn= ViewHelper.getCreator(_vid, "showclear");
		if (btn!=null) {
			mNear=(Button) btn.getView();
			if (mNear!=null) {
				mNear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes the nearby search results from the map, then refreshes the
						// fields.
						_map.claerNearInfo();
						refreshData(0,null);
					}		
				});
			}
		}
        
		//地图控件
		btn= ViewHelper.getCreator(_vid, "mapview");
		// This container is later handed to MapUtils.getMapView to host the map.
		if (btn!=null) {
			_mapview=btn.getView();
		}
	}
	
	@Override
	public void refreshData(int pos,TreeNode data) {
		// Returns when there is no current device or no title. A newer lloc.sdt is recorded and
		// always refreshes. Otherwise the device JSON must differ from the last one; a second call
		// with sdt 100 and identical JSON returns early.
		TreeNode dev=UtilsField.curdev();
		if (dev==null || _title==null) return;
		if (dev.getLong("lloc.sdt")>_updsdt) {
			_updsdt=dev.getLong("lloc.sdt");
		} else {
			String s=dev.toJson();
			if (s.equals(_lsupdstr))
				return;
			_lsupdstr=s;
		}
		
		// Rendering is posted to the UI thread and reads the current device again there.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TreeNode dev=UtilsField.curdev();
				if (dev!=null) {
					if (_map!=null) {
						_map.updateLocation();
					}
					ViewHelper.updateField(_vid,dev);
					
					if (!_vcfg.get("titlebar.hide").equals("1") && _titleView!=null)
						_titleView.refreshData(dev);
				}	
			}
		}) ;
	}
	
	/**
	 * Unlike refreshData(int, TreeNode), this refresh runs on the calling thread, skips the
	 * duplicate check and leaves the title untouched.
	 */
	public void refreshData() {
		TreeNode dev=UtilsField.curdev();
		if (dev==null || _title==null) return;
		if (_map!=null)
			_map.updateLocation();
		
		ViewHelper.updateField(_vid, dev);
	}

	@Override
	public void viewDidLoad() {
		// Returns only when the user is logged out and a map already exists; otherwise the screen
		// is rebuilt.
		if (UtilsField.login()<0 && _map!=null) return;
		
		_updatePrivacy=true;
		doviewDidLoad();
	}
		
	public void doviewDidLoad() {
		// Building starts from an empty container, so calling it again replaces every view.
		removeAllViews();
		setBackgroundColor(Color.TRANSPARENT);
			
		//参数配置
		String cfgPath=_cfgPath;
		// The main activity also loads the trackmain widget file and reads the tab bar height.
		// Other activities keep _tabheight as it is (0 from the field initialiser).
		if (_activity.equals(MainActivity._mainAct)) {
			if (_cfgPath.endsWith(".track")) {
				UtilsApp.loadFileWidget(_widget,"widget.map.track");
				UtilsApp.loadFileWidget(_widget,"widget.map.trackmain");
				_vcfg=_widget.node("widget.map.track");
			} else {
				UtilsApp.loadFileWidget(_widget,_cfgPath);
				_vcfg=_widget.node(_cfgPath);
			}
			
			//获取标签条高度(m_tab)
			_tabheight=(int)UtilsField.mainTabHeight(getContext(), null);
		} else {
			if (_cfgPath.endsWith(".track")) {
				UtilsApp.loadFileWidget(_widget,"widget.map.track");
				_vcfg=_widget.node("widget.map.track");
			} else {
				UtilsApp.loadFileWidget(_widget,_cfgPath);
				_vcfg=_widget.node(_cfgPath);
			}
		}


		//选择地图
		mtp=UtilsField.getMapType();
		UtilsField.runtime().set("user.mode", "0");

		//初始化主页上的所有子view
		findView();
		
		//初始化标题栏
		initTitleView();
		
		//初始化View控件
		initView();

		//设置主背景
		setBackground("tab");
		
		//创建地图
		_map= MapUtils.getMapView(_widget,mtp,_mapview);
		_map.onCreate(_activity._savedInstanceState);
		_map._vid=_vid;
		_map.setMapEventListener(this);
			
		//搜索地址
		if (!_cfg.get("serarch").isEmpty()) {
			if (_cfg.get("serarch").equals("swap")) {
				UtilsApp.gsSwap().get("map.search.mode");
				if (UtilsApp.gsSwap().get("map.search.mode").equals("nav"))
					_map.searchInCity("", UtilsApp.gsSwap().get("map.search.key"), 0,null);
				else
					_map.searchInCity("", UtilsApp.gsSwap().get("map.search.key"), 0,null);
			} else {
				_map.searchInCity("", _cfg.get("serarch"), 0,null);
			}
		}
		
		//设置地点数据
		refreshData(0,null);
	}
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		// Appearance handling waits until login and a built map.
		if (UtilsField.login()<0 || _map==null) return;

		// Builds the screen here if neither viewDidLoad nor onResume has done so.
		if (!_updatePrivacy) {
			_updatePrivacy=true;
			doviewDidLoad();
		}
				
		//注册更新消息
		UtilsField.regUpdate(this);
		
		if (_map!=null) {
			_map.onCar();
		}
			
		//得到指令信息
		if (_vcfg!=null) {
			// The didAppear action runs once; _loaded stops it from repeating on later
			// appearances.
			String appear=_vcfg.get("didAppear");
			if (!appear.isEmpty() && _loaded==0) {
				CmdHelper.ctrlAction(_widget, appear, _vid, _trans);
				_loaded=1;
			}
		}
		
		// If the map type changed since building, the old map is paused and destroyed before
		// viewDidLoad builds one of the new type.
		if (!mtp.isEmpty()) {
			String tp=UtilsField.getMapType();
			if (!mtp.equals(tp)) {
				_map.onPause();
				_map.onDestroy();
				viewDidLoad();
			}
		}
		
		setDevQuery(1);
		refreshData();
	}
	
	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		if (UtilsField.login()<0 || _map==null) return;
		
		//移除更新消息
		UtilsField.unregUpdate(this);
		setDevQuery(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Forwards creation to an existing map except for type "gaode"; doviewDidLoad already
		// calls onCreate on maps it creates.
		mtp=UtilsField.getMapType();
		if ( _map!=null ) {
			if (!mtp.equals("gaode"))
				_map.onCreate(savedInstanceState);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if ( _map!=null )
			_map.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		if (UtilsField.login()<0) return;

		// On the first resume the screen is built instead of resuming a map.
		if (!_updatePrivacy) {
			_updatePrivacy=true;
			doviewDidLoad();
			return;
		}
		if ( _map!=null )
			_map.onResume();
	}
	@Override
	public void onPause() {
		if ( _map!=null )
			_map.onPause();
	}
	@Override
	public void onDestroy() {
		if ( _map!=null )
			_map.onDestroy();
	}
	
	@Override
	public void OnMarkClick(TreeNode mark) {
		// A mark of the current device sets its track_info to "1", asks for its address and
		// refreshes. For another known device, the old current device is cleared, selection moves
		// to the tapped one, and the same steps follow. An unknown tid is ignored.
		String tid=mark.get("tid");
		if (tid.equals(UtilsField.tid())) {
			TreeNode dev = UtilsField.curdev();
			dev.set("track_info", "1");
			_map.getLocalAddress(tid, dev.get("lloc.lat"), dev.get("lloc.lng"));		
			refreshData(0,null);
		} else {
			TreeNode dev=UtilsField.getDevice(tid);
			if (dev!=null) {
				UtilsField.curdev().set("track_info", "0");
				UtilsField.updateSelDev(tid);
				
				dev = UtilsField.curdev();
				dev.set("track_info", "1");	
				_map.getLocalAddress(tid, dev.get("lloc.lat"), dev.get("lloc.lng"));
				refreshData(0,null);
			}
		}
	}
	
	/**
	 * Address results need no handling on this screen.
	 */
	@Override
	public void OnGetAddress(TreeNode mark) {
	}
	
	@Override
	public void OnMapClick(TreeNode mark) {
		// A tap on empty map hides the current device's info by clearing track_info.
		TreeNode dev = UtilsField.curdev();
		if (dev!=null) {
			dev.set("track_info", "0");
			refreshData(0,null);
		}
	}
}
