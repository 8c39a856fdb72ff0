/*
 * Puts the IMap map contract onto an AMap MapView. setMode picks what is drawn: live markers for
 * each device (1), a recorded path with a playback marker (2), a geofence circle with a crosshair
 * (5), or a trail for one device (6). init must run first to supply the MapView, then onCreate to
 * get _amap and register this object as listener. Nearly every other method returns early while
 * _layout or _amap is null. Markers and labels live in mMarks and mTexts, keyed by the device tid
 * field, and are emptied by clear() together with the map. Later updates then recreate the markers
 * instead of moving them.
 */
package com.mivenex.map;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The same instance is registered in onCreate as the marker-click, camera-change, map-click and
 * info-window handler, so those callbacks all share the fields below.
 */
public class GaodeMapImp extends IMap implements
		AMap.OnMarkerClickListener,
		AMap.OnCameraChangeListener,
		AMap.OnMapClickListener,
		AMap.InfoWindowAdapter

{
	/**
	 * Stays null until onCreate gets it from the MapView. Every drawing method checks it before
	 * touching the map.
	 */
	AMap					_amap; 			
	MyLocationStyle			myLocationStyle;
	LatLng					centerLatLng;
	Circle					_circle;

	/**
	 * Computed in initHistory as the highest "s" value over the drawn points.
	 */
	private int 			_maxspd;
	/**
	 * Number of path points initHistory actually drew, capped at 10000.
	 */
	private int 			_hcount;
	MapView					_layout;
	MapView					_mapview = null;
	/**
	 * Track-mode marker whose info window is open. Set by marker clicks or onTrack and cleared by
	 * a map click.
	 */
	Marker					_curMark;	
	/**
	 * Last clicked marker that carries an attached object. Its info window is hidden before
	 * another one is shown.
	 */
	Marker 					_route;
	/**
	 * Playback marker of history mode. initHistory creates it, onPlayMove moves it, and onPlay
	 * rebuilds the history while it is null.
	 */
	private Marker 			_hmark;
	private Marker 			marker2;
	
	/**
	 * Set true by onPhone. Set back to false once a phone fix arrives with both coordinates beyond
	 * 0.001 in magnitude.
	 */
	boolean					_lphone = false;
	/**
	 * UtilsField.ssk() as it was when initTrack last ran. updateLocation rebuilds everything when
	 * the current value differs.
	 */
	String					lssk;
	/**
	 * 0 leaves markers and labels unrotated. 1 turns them to the device direction. Fixed once in
	 * init.
	 */
	int						_rotate;
	
	private IMap.OnGetPoiResult	_poiResultCall;
	private IMap.OnSuggestion	_suggestCall;
	private int 			_page = 0;
	/**
	 * View id of the popup built by getInfoWindow. It stays -1 until a popup exists, and the
	 * playback and flow updates use it to refresh the popup fields.
	 */
	private int 			popvid = -1;
	private MyRelativeLayout _popwnd = null;
	
	/**
	 * Keyed by the device's "tid" field; flow mode also uses the keys "begin" and "dev". A second
	 * put with the same tid replaces the old entry.
	 */
	private Map<String, Marker>	mMarks = new TreeMap<>();  
    private Map<String, Text>   mTexts = new TreeMap<>(); 
    
    /**
     * Direction string last applied to a marker. updateFlow compares against it so it only rotates
     * when the direction text changes.
     */
    String						_flowdir = "";

    public GaodeMapImp() {}
	@Override
	public void init(TreeNode widget, View parent) {
		// The parent must be a MapView or the cast throws. The privacy show and agree calls run
		// here so they come before onCreate asks the view for its map.
		_widget = widget;
		_mapview = _layout = (MapView)parent;
		updatePrivacy();
		
		// A global value of "0" wins. Otherwise the widget's own value decides, and anything but
		// "0" means 1. Example: global "1" with widget "0" gives 0.
		if( UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0") ) {
			_rotate = 0;
		} else {
			_rotate = _widget.get("widget.map.config.car.rotate").equals("0")?0:1;
		}
	}
	
	public void updatePrivacy() {
       //显示高德地图相关的隐私信息
	    MapsInitializer.updatePrivacyShow(MyApplication.getInstance(),true,true);
		//同意高德地图相关的隐私信息
	    MapsInitializer.updatePrivacyAgree(MyApplication.getInstance(),true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if( _mapview != null ) {
			_mapview.onCreate(savedInstanceState);
		}
		
		// From here on the map exists, so the listeners and the location style can be attached.
		_amap = _mapview.getMap();
		if( _amap == null ) return;
		
		_amap.setOnMarkerClickListener(this);
		
		myLocationStyle = new MyLocationStyle();
		// Location updates every 10000 ms with type 1. The layer itself stays off until onPhone
		// turns it on.
		myLocationStyle.interval(10000);
		myLocationStyle.myLocationType(1);
		myLocationStyle.showMyLocation(true);
		_amap.setMyLocationStyle(myLocationStyle);
		_amap.setMyLocationEnabled(false);
		// Every fix is stored in _plat/_plng. Only a fix with both coordinates beyond 0.001 also
		// writes the distance to the current device, divided by 1000 with two decimals, into
		// lloc.pcdis. Example: a distance of 12340 gives "12.34".
		_amap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {   
            @Override
            public void onMyLocationChange(Location location) {
                _location = 1;
                _plat = location.getLatitude();
                _plng = location.getLongitude();
                if( Math.abs(_plat) > 0.001 && Math.abs(_plng) > 0.001) {                	
                    _lphone = false;
                    
                	TreeNode curdev = UtilsField.curdev();
                    if( curdev != null ) {                    	
                        double dist = MapUtils.getDistance(curdev.getDouble("lloc.lat"), curdev.getDouble("lloc.lng"),_plat,_plng);
                        curdev.set("lloc.pcdis", String.format("%.2f",dist/1000));
                    }
                }                
             }
         } );
		
		_amap.setInfoWindowAdapter(this);
		_amap.setOnCameraChangeListener(this);
		_amap.setOnMapClickListener(this);
    	
		// setMode stores the mode but draws nothing while _amap is null, so a mode chosen before
		// the map existed is replayed here. Mode 11 is not replayed.
		if( _curMode != 11 ) {
			setMode(_curMode);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if( _mapview != null ) {
			_mapview.onSaveInstanceState(outState);
		}
	}
	
	@Override
	public void onDestroy() {
		if( _mapview != null ) {
			_mapview.onDestroy();
		}
	}

	@Override
	public void onResume() {
		if( _mapview != null ) {
			if( _amap != null ) {
				// The location layer is switched off on resume and pause. Showing the phone
				// position again needs another onPhone call.
				_amap.setMyLocationEnabled(false);
			}
			_mapview.onResume();
		}
	}
	
	@Override
	public void onPause() {
		if( _mapview != null ) {
			if( _amap != null ) {
				_amap.setMyLocationEnabled(false);
			}
			_mapview.onPause();
		}
	}

	@Override
	public void release() {
	}

	@Override
	public View getMap() { return _mapview; }


	@Override
	public void setMode(int mode) {
		// The mode is stored before the guard so onCreate can replay it later. Modes other than 1,
		// 2, 5 and 6 just leave the map cleared.
		_curMode = mode;
		if( _layout == null || _amap == null ) return;
		clear();
		
		if( _curMode == 1 ) {
			initTrack();
		} else if( _curMode == 2  ) {
			initHistory();
		} else if( _curMode == 5  ) {
			initGeoFence();
		} else if( _curMode == 6  ) {
			initFlow();
		}
	}
	
	@Override
	public void setLocation(double lat, double lng) {
		if( _layout == null || _amap == null ) return;
		
		// The marker is not put in mMarks, so the next clear() removes it and no update moves it.
		// The camera pans to the point, then zooms to 15.
		LatLng center  = UtilsGaode.gdMars(lat, lng);
		_amap.addMarker(new MarkerOptions().anchor(0.5f,0.5f).position(center)); 
		_amap.animateCamera(CameraUpdateFactory.changeLatLng(center));
		_amap.animateCamera(CameraUpdateFactory.zoomTo(15));
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
	}

	public void clear() {
		if( _layout == null || _amap == null ) return;
		
		// The map and both lookup tables are cleared together, so no entry in the tables points to
		// a removed marker.
		_amap.clear(); 
		mMarks.clear();
		mTexts.clear();
	}

	public void  setCamera(LatLng center, float zoom) {
		// A center within 0.0001 in latitude and 0.001 in longitude of zero counts as unset and is
		// swapped for the configured default, if one exists. Example: (0.00005, 0.0005) jumps to
		// widget.map.def.lat/lng.
		if( Math.abs(center.latitude) < 0.0001 && Math.abs(center.longitude) < 0.001 && !UtilsApp.gsAppCfg().get("widget.map.def.lat").isEmpty() ) {
			center = new LatLng(UtilsApp.gsAppCfg().getFloat("widget.map.def.lat"),UtilsApp.gsAppCfg().getFloat("widget.map.def.lng"));
		}
		
		// A zoom above 0.1 moves and zooms together. A zoom of 0 only pans and keeps the user's
		// zoom.
		CameraUpdate camera = zoom>0.1?CameraUpdateFactory.newLatLngZoom(center,zoom):CameraUpdateFactory.changeLatLng(center);
		_amap.animateCamera(camera);
	}
		
	public void  setCamera(LatLng center) {
		// Same zero-center substitution as the overload above, but it always keeps the current
		// zoom.
		if( Math.abs(center.latitude) < 0.0001 && Math.abs(center.longitude) < 0.001 && !UtilsApp.gsAppCfg().get("widget.map.def.lat").isEmpty() ) {
			center = new LatLng(UtilsApp.gsAppCfg().getFloat("widget.map.def.lat"),UtilsApp.gsAppCfg().getFloat("widget.map.def.lng"));
		}
		_amap.animateCamera(CameraUpdateFactory.changeLatLng(center));
	}
	
	private void  setCamera(double lat, double lng) {
		// The LatLng is built directly from the given numbers, with no gdMars conversion.
		LatLng center = new LatLng(lat,lng);
		setCamera(center);
	}
	
	/**
	 * Draws the recorded path from UtilsMapPath.path(). With fewer than two points it places only
	 * the playback marker at the device's last location. Otherwise it draws a 10-pixel polyline
	 * with begin and end markers and the playback marker at the start.
	 */
	void initHistory() {
		TreeNode curdev = UtilsField.curdev();
		if( _layout == null || _amap == null ) return;
		clear();
		
		LatLng latlng;
		TreeNode path = UtilsMapPath.path();
		int count = path.size();
		// With no current device nothing is drawn and _hmark keeps its earlier value.
		if( count < 2 ) {
			if( curdev == null ) return;
			latlng = new LatLng(curdev.getDouble("lloc.lat"),curdev.getDouble("lloc.lng"));
	
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.icon(BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapHistory(_widget))); 
			markerOption.position(latlng);
			markerOption.draggable(false);
			if( _rotate > 0 ) {
				markerOption.anchor(0.5f, 0.5f);
			}
			_hmark = _amap.addMarker(markerOption);
			// Adding 100 to the z-index keeps the playback marker above the other markers.
			_hmark.setZIndex(_hmark.getZIndex()+100);
			
			setCamera(latlng, 14f);
			return;
		}
		
		// Only the first 10000 points are drawn, and _hcount records how many.
		if( count > 10000 ) count = 10000;
		_hcount = count;
		_maxspd = 0;
		// An empty trip color falls back to rgb(255,34,0).
		String trip_color = _widget.get("widget.map.config.trip.color");
		PolylineOptions line;
		if( trip_color.isEmpty() ) {
	        line = new PolylineOptions().width(10).color(Color.rgb(255,34,0));
		} else {
			line = new PolylineOptions().width(10).color(DensityUtil.getRgb(trip_color));
		}
        
		float rotate = 0.f;
		double ilat = 0,ilng = 0;
		TreeNode node = null,bnode = null;
		// The path keys are walked in the order enumerator(-1) yields. The loop stops at the cap
		// or when the keys run out.
		Iterator<String> it = path.enumerator(-1).iterator();
		for(int i = 0; i < count && it.hasNext(); i++ ) {
			node = path.node(it.next());
			
			int spd = node.getInt("s");
			ilat = node.getDouble("mt");
			ilng = node.getDouble("mg");
	
			if( _maxspd < spd ) _maxspd = spd;

			// The first node drawn becomes the begin point and fixes the starting rotation.
			if( bnode == null ) {
				bnode = node;
				// The device direction "d" is offset by 90 and later negated. Example: d = 0 gives
				// rotate 90, which puts the marker at -90.
				rotate = (float)bnode.getDouble("d") + 90;
			}
			
			latlng  = new LatLng(ilat,ilng);
			line.add(latlng);
		}
        _amap.addPolyline(line);

		latlng = new LatLng(bnode.getDouble("mt"),bnode.getDouble("mg"));
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.icon(BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrip(_widget,"begin")));
		markerOption.position(latlng);
		markerOption.draggable(false);
		_amap.addMarker(markerOption);

		markerOption = new MarkerOptions();
		markerOption.icon(BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapHistory(_widget)));
		markerOption.position(latlng);
		markerOption.draggable(false);
		if( _rotate > 0 ) {
			markerOption.anchor(0.5f, 0.5f);
		}
		// The playback marker sits on top of the begin marker at the same point, so playback
		// starts visibly from the start of the path.
		_hmark = _amap.addMarker(markerOption);
		if( _rotate > 0 ) {
			_hmark.setRotateAngle(-rotate);
		}
		_hmark.setZIndex(_hmark.getZIndex()+100);
		
		// The camera opens on the start of the path at zoom 14.
		setCamera(latlng, 14f);
		
		// After the loop, node holds the last point drawn, which becomes the end marker.
		latlng  = new LatLng(node.getDouble("mt"),node.getDouble("mg"));
		markerOption = new MarkerOptions();
		markerOption.icon(BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrip(_widget,"end")));
		markerOption.position(latlng);
		markerOption.draggable(false);
		_amap.addMarker(markerOption);				
		
		// The info window is only shown when the widget defines popinfo. Without it, getInfoWindow
		// would return null anyway.
		if( _widget.has("widget.map.popinfo") && path.size() > 0 ) {
			_hmark.showInfoWindow();
		} else {
			_hmark.hideInfoWindow();
		}		
	}

	@Override
	public void onPlay() {
		// The history is built lazily on the first play, so play works even if mode 2 was never
		// set up.
		if( _hmark == null ) {
			initHistory();
		}

		onPlayMove();
	}
	
	/**
	 * Draws the marker at the current point (the playback tick moves it on, the slider sets it);
	 * with no path nothing moves. The camera re-zooms to 14 for
	 * the first positions (pos ≤ 5) and only pans afterwards, so a zoom chosen during playback is
	 * kept. Recentering happens only while setCenter() is 0.
	 */
	protected void onPlayMove() {
		if( UtilsMapPath.path().size() == 0 ) {
			return;
		}
		
		double ilat = UtilsMapPath.mlat();
		double ilng = UtilsMapPath.mlng();
		TreeNode node = UtilsMapPath.curNode();
		
		// Same +90 offset and negation as in initHistory, so playback frames line up with the
		// starting pose.
		float rotate = UtilsMapPath.rotate() + 90;
		LatLng latlng  = new LatLng(ilat, ilng);
		if( _hmark != null ) {
			if( _rotate > 0 ) {
				_hmark.setRotateAngle(-rotate);
			}
			_hmark.setPosition(latlng);
			if( UtilsMapPath.setCenter() == 0 ) {
				if( UtilsMapPath.pos() <= 5 ) {
					setCamera(latlng, 14f);
				} else {
					setCamera(latlng);
				}
			}
			
			// The popup, if one was created, is refreshed with the fields of the current playback
			// node.
			if( popvid != -1 && node != null ) {
				ViewHelper.updateField(popvid, node);
			}
		}
	}
	
	void initNavi() {
	}
	
	/**
	 * Rebuilds the live view: for each device it adds a bold black label (size 26) and a marker at
	 * the gdMars-converted maplat/maplng. The snippet carries the tid, which click handlers use to
	 * find the device again.
	 */
	public void initTrack() {
		TreeNode devices = UtilsField.devices();
		String ctid = UtilsField.tid();
		
		if( _layout == null || _amap == null ) return;
		
		try {
			clear();
			
			// Records the session key that updateLocation compares against.
			lssk = UtilsField.ssk();
			LatLng center = null;
			if( devices != null ) {
				for(String tid :  devices.enumerator(-1)) {
					TreeNode item = devices.node(tid);
					TreeNode lloc = item.node("lloc");
		    		double lat = lloc.getDouble("maplat");
					double lng = lloc.getDouble("maplng");
					LatLng latlng = UtilsGaode.gdMars(lat, lng);
					
					// The loop variable is overwritten with the item's "tid" field, so the table
					// keys are that field, not the enumerator key.
					tid = item.get("tid");
					String name = item.get("dev_name");
					
					TextOptions textOptions = new TextOptions().position(latlng).
							text(name).
							fontColor(Color.BLACK).fontSize(26).
							align(4, 8).
							zIndex(1.f).typeface(Typeface.DEFAULT_BOLD);
			        Text text = _amap.addText(textOptions);
					
					MarkerOptions markerOption = new MarkerOptions();
					markerOption.position(latlng);
					markerOption.title(name).snippet(tid);
					markerOption.draggable(false);
					markerOption.icon(BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrack(_widget,item)));
					Marker marker = _amap.addMarker(markerOption);
					if( _rotate > 0 ) {
						marker.setRotateAngle(-lloc.getInt("dir"));
						if( text != null ) {
							// Labels turn with their markers so the text stays aligned with the
							// heading.
							text.setRotate(-lloc.getInt("dir"));
						}
					}
					
					// Labels are created with z-index 1, so markers land at 101 and draw above
					// every label.
					marker.setZIndex(text.getZIndex()+100);
					mMarks.put(tid, marker);
					mTexts.put(tid,text);
					
					if(tid.compareTo(ctid)== 0 ) {
						center = latlng;					
					}
				}
			}	
			// A pending "map.search.key" is used up once and keeps the camera where it is. Without
			// one, the camera centers on the current device at zoom 15.
			if( center != null ) {
				if( !UtilsApp.gsSwap().get("map.search.key").isEmpty() ) {
					UtilsApp.gsSwap().set("map.search.key", "");
				} else {
					setCamera(center, 15f);
				}
			}
        } catch(Exception e){}
		
	}

	/**
	 * Refreshes live positions. A changed session key triggers a full rebuild. Known tids have
	 * their marker and label moved, re-iconed and retitled. Unknown tids get a new label and
	 * marker. The current device also gets an address lookup and a camera pan.
	 */
	@Override
	public void updateLocation() {
		String ctid = UtilsField.tid();
		
		if( !UtilsField.ssk().equals(lssk) ) {
			initTrack();
			return;
		}
		
		if( _layout == null || _amap == null ) return;
		TreeNode devices = UtilsField.devices();
		
		try {
			LatLng center = null;
			if( devices != null ) {
				for(String tid :  devices.enumerator(-1)) {
					TreeNode item = devices.node(tid);
					TreeNode lloc = item.node("lloc");
		    		double lat = lloc.getDouble("maplat"); 
					double lng = lloc.getDouble("maplng");
					LatLng latlng = UtilsGaode.gdMars(lat, lng);
					
					tid = item.get("tid");
					// Names come from UtilsField.getTName here, while initTrack uses "dev_name",
					// so a label's text can change on the first update.
					String name = UtilsField.getTName(item);
					
					Marker marker = mMarks.get(tid); 
					
					if( marker != null ) {
						Marker ptrack = marker;
						Text text = mTexts.get(tid);
	            		ptrack.setPosition(latlng);
	            		text.setPosition(latlng);
	            		ptrack.setIcon(BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrack(_widget,item)));
	            		ptrack.setTitle(name);
	            		ptrack.setSnippet(tid);
	            		if( _rotate > 0 ) {
	            			String lastdir = lloc.get("dir");
	            			String newdir = item.get("lloc.dir");
							// Rotation is reapplied only when the marker's own angle differs from
							// the device direction.
							if( ptrack.getRotateAngle() != -lloc.getInt("dir") ) {
	                			ptrack.setRotateAngle(-lloc.getInt("dir"));
	                			// The direction string is kept so flow mode can spot a changed
	                			// heading.
	                			_flowdir = item.get("lloc.dir");
	            				if( text != null ) {
	            					text.setRotate(-lloc.getInt("dir"));
	            				}
	                		}
	            		}
	            		text.setText(name);
	            		
	            		// Only the current device drives the address lookup and the final pan.
	            		if( tid.equals(ctid) ) {
	            			getLocalAddress(tid,""+lat,""+lng);
	            			center = latlng;
	            		}
					} else {
						TextOptions textOptions = new TextOptions().position(latlng).
								text(name).
								fontColor(Color.BLACK).fontSize(26).
								align(4, 8).
								zIndex(1.f).typeface(Typeface.DEFAULT_BOLD);

						Text text = _amap.addText(textOptions);
						
						MarkerOptions markerOption = new MarkerOptions();
						markerOption.position(latlng);
						markerOption.title(name).snippet(tid);
						markerOption.draggable(false);
						markerOption.icon(BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrack(_widget,item)));
						Marker ptrack = _amap.addMarker(markerOption);   
						
						if( _rotate > 0 ) {
							String lastdir = lloc.get("dir");
	            			String newdir = item.get("lloc.dir");
							if( ptrack.getRotateAngle() != -lloc.getInt("dir") ) {
								ptrack.setRotateAngle(-lloc.getInt("dir"));
								_flowdir = item.get("lloc.dir");
	            				if( text != null ) {
	            					text.setRotate(-lloc.getInt("dir"));
	            				}
							}
						}
						ptrack.setZIndex(text.getZIndex()+100);

						mMarks.put(tid, ptrack); 
						mTexts.put(tid,text); 
						
						// A newly seen current device pans right away using the unconverted
						// maplat/maplng. Then the shared step below pans again to the converted
						// point.
						if(tid.equals(ctid)) {
							center = latlng;
							getLocalAddress(tid,""+lat,""+lng);
							setCamera(lat, lng);
						}
					}
				}
			}
			if( center != null ) {
				setCamera(center);
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * flow_latlng is the converted end of the trail, where the next segment starts.
	 * flow_lat/flow_lng are the string coordinates used to detect a move.
	 */
	LatLng flow_latlng;
	String flow_lat,flow_lng;
	Polyline flow_plpc;
	/**
	 * Starts a trail for the current device: a begin marker and a device marker on the same
	 * converted point. The device marker sits 100 above in z and is stored as "begin", "dev" and
	 * under the tid. The view then opens at zoom 13.
	 */
	public void initFlow() {
		clear();
		TreeNode curdev = UtilsField.curdev();
		
		if( _layout == null || _amap == null ) return;

		if( curdev != null ) {
			TreeNode lloc = curdev.node("lloc");
    		flow_lat = lloc.get("lat");
    		flow_lng = lloc.get("lng");
    		
    		flow_latlng = UtilsGaode.gdMars(lloc.getDouble("maplat"),lloc.getDouble("maplng")); 
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.position(flow_latlng);
			markerOption.draggable(false);
			markerOption.icon(BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrip(_widget,"begin")));
			Marker begin = _amap.addMarker(markerOption);
			mMarks.put("begin", begin);
			
			markerOption = new MarkerOptions();
			markerOption.position(flow_latlng);
			markerOption.draggable(false);
			markerOption.icon(BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrack(_widget, curdev)));
			Marker ptrack = _amap.addMarker(markerOption);  
			if( _rotate > 0 ) {
				ptrack.setRotateAngle(-lloc.getInt("dir"));
			}
			// Keeps the moving device marker drawn above the fixed begin marker.
			ptrack.setZIndex(begin.getZIndex()+100); 
			mMarks.put("dev",ptrack);
			mMarks.put(curdev.get("tid"),ptrack);

			getLocalAddress(curdev.get("tid"),flow_lat,flow_lng);			
			setCamera(flow_latlng,13);
		}
	}
	
	/**
	 * Extends the trail when the current device has moved. Each move adds a new two-point polyline
	 * from the previous point to the new one. Segments pile up until clear() removes them.
	 */
	@Override
	public void updateFlow() {
		TreeNode curdev = UtilsField.curdev();
		
		if( _layout == null || _amap == null ) return;
		if( curdev == null ) return;
		
		TreeNode lloc = curdev.node("lloc");
		String tname = curdev.get("tid");
		// The check compares strings, so "22.5" and "22.50" count as a move. When nothing moved,
		// only the popup is refreshed.
		if(lloc.get("maplat").equals(flow_lat) && lloc.get("maplng").equals(flow_lng)) {
			if( popvid > 0 ) {
				ViewHelper.updateField(popvid, curdev);
			}
			return;
		}
		
		// The new strings are stored first, so the next call compares against this position.
		flow_lat = lloc.get("maplat");
		flow_lng = lloc.get("maplng");
		double lat = lloc.getDouble("maplat");
		double lng = lloc.getDouble("maplng");
		LatLng latlng = UtilsGaode.gdMars(lat, lng);
		
		PolylineOptions line = new PolylineOptions().width(10).color(Color.rgb(255,34,0));
		line.add(flow_latlng);
		line.add(latlng);
		
        _amap.addPolyline(line);  
        Marker ptrack = mMarks.get("dev"); 
        if( ptrack != null ) {
			if( _rotate > 0 ) {
				// Rotation is only reapplied when the direction text differs from the one applied
				// last.
				if( !_flowdir.equals(curdev.get("lloc.dir")) ) {
					ptrack.setRotateAngle(-(float)curdev.getDouble("lloc.dir"));
					_flowdir = curdev.get("lloc.dir");
				}
			}
			ptrack.setPosition(latlng);
        }
        
        // The new point becomes the start of the next segment.
        flow_latlng = latlng;
        if( flow_plpc != null ) {
			List<LatLng> points = new ArrayList<LatLng>();  
			points.add(new LatLng(_plat,_plng));
			points.add(flow_latlng);
			flow_plpc.setPoints(points);
        }
        
        getLocalAddress(tname, ""+lat, ""+lng);
        if( popvid != -1 ) {
			ViewHelper.updateField(popvid, curdev);
		}
        // The camera pans with the device and keeps the user's zoom.
        setCamera(latlng);
	}
	
	/**
	 * Redraws the device labels and markers for geofence mode. It works like initTrack, but with
	 * no z-index raise and no camera move. It returns with an empty map when there is no device
	 * list.
	 */
	public void initGeoFence() {
		clear();

		TreeNode devices = UtilsField.devices();
		String ctid = UtilsField.tid();
		
		if( _layout == null || _amap == null ) return;
		if( devices == null ) return;
				
		LatLng center = null;
		if( devices != null ) {
			for(String tid :  devices.enumerator(-1)) {
				TreeNode item = devices.node(tid);
				TreeNode lloc = item.node("lloc");
	    		double lat = lloc.getDouble("maplat"); 
				double lng = lloc.getDouble("maplng");
				LatLng latlng = UtilsGaode.gdMars(lat, lng);
				
				tid = item.get("tid");
				String name = item.get("dev_name");
				
				TextOptions textOptions = new TextOptions().position(latlng).
						text(name).
						fontColor(Color.BLACK).fontSize(26).
						align(4, 8).
						zIndex(1.f).typeface(Typeface.DEFAULT_BOLD);
		        Text text = _amap.addText(textOptions);
		        if( _rotate > 0 ) {
		        	text.setRotate(-lloc.getInt("dir"));
		        }
		        // The label goes into mTexts before its marker exists. Each pair shares the tid
		        // key.
		        mTexts.put(tid,text);
		        
				MarkerOptions markerOption = new MarkerOptions();
				markerOption.position(latlng);
				markerOption.title(name).snippet(tid);
				markerOption.draggable(false);
				markerOption.icon(BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrack(_widget,item)));
				Marker marker = _amap.addMarker(markerOption);
				if( _rotate > 0 ) {
					String lastdir = lloc.get("dir");
        			String newdir = item.get("lloc.dir");
					if( marker.getRotateAngle() != -lloc.getInt("dir") ) {
						marker.setRotateAngle(-lloc.getInt("dir"));
						_flowdir = item.get("lloc.dir");
					}
				}
				mMarks.put(tid, marker);
				
				if(tid.compareTo(ctid)== 0 || center == null) {
					center = latlng;
				}
			}
		}
	}

	/**
	 * Works only in mode 5. Mode 2 takes the center from the stored geo.circle lat/lng. Mode 0, or
	 * no center yet, uses those values only when |lat| > 1 and |lng| > 2, and otherwise the device
	 * location. Mode 1 keeps the center that camera movement set.
	 */
	@Override
	public void onGeoFence(int mode) {
		if( _layout == null || _amap == null || _curMode != 5 ) return;
		
		if( _circle != null ) {
			_circle.remove();
			_circle = null;
		}
		
		String ctid = UtilsField.tid();
		TreeNode curdev = UtilsField.curdev();
		if( mode == 2 ) {
			centerLatLng = UtilsGaode.gdMars(UtilsApp.gsSwap().getFloat("geo.circle.lat"),UtilsApp.gsSwap().getFloat("geo.circle.lng"));
		} else if( mode == 0 ||  centerLatLng == null ) {
			double lat = UtilsApp.gsSwap().getFloat("geo.circle.lat");
			double lng = UtilsApp.gsSwap().getFloat("geo.circle.lng");
			// Example: a stored lat of 0.5 fails the check, so the center falls back to the
			// current device.
			if(Math.abs(lat) > 1 && Math.abs(lng) > 2 ) {
				centerLatLng = UtilsGaode.gdMars(lat,lng);
			} else {
				if( curdev != null ) {
					centerLatLng = UtilsGaode.gdMars(curdev.getDouble("lloc.lat"),curdev.getDouble("lloc.lng"));
				}
			}
		}
		
		String reset = UtilsApp.gsSwap().get("geo.circle.reset");
		double radius = UtilsApp.gsSwap().getDouble("geo.circle.radius"); 
		if( reset.equals("1") ) {
			// The flag is cleared before the camera moves. The camera-finish callback calls back
			// into onGeoFence, and this way it does not zoom again.
			UtilsApp.gsSwap().set("geo.circle.reset","0");
			 // Zoom follows the radius in meters. Above 30000 gives 8, above 12000 gives 9,
			 // anything else 11. Example: 15000 gives zoom 9.
			 if( radius > 40000 ) {
				 setCamera(centerLatLng,8);
			 } else if( radius > 30000 ) {
				 setCamera(centerLatLng,8);
			 } else if( radius > 12000 ) {
				 setCamera(centerLatLng,9);
			 } else if( radius > 100000 ) {
				 setCamera(centerLatLng,10);
			 } else {
				 setCamera(centerLatLng,11);
			 }
		}
		
		updateGeoFenceCross();
	}

	/**
	 * Clears the map, redraws the devices, and saves the fence center back to swap storage with
	 * six decimals after gdGPS. It then draws a crosshair and a circle of the stored radius. Both
	 * are centered on the camera target, not on centerLatLng.
	 */
	void updateGeoFenceCross() {
		if( _layout == null || _amap == null || _curMode != 5 ) return;
		
		Point LT,RT,LTL,LTR,LB; 
		LT = new Point();
		RT = new Point();
		LTL = new Point();
		LTR = new Point();
		LB = new Point();
		  
		clear();
		initGeoFence();
		
		Projection projection = _mapview.getMap().getProjection();	    
		LatLng center = UtilsGaode.gdGPS(centerLatLng.latitude,centerLatLng.longitude);
		UtilsApp.gsSwap().set("geo.circle.lat", String.format("%.6f",center.latitude));
		UtilsApp.gsSwap().set("geo.circle.lng", String.format("%.6f",center.longitude));
		
		// The screen points are fractions of the width and app height. Example: width 1000 and
		// height 2000 give left (50,1000), right (950,1000), top (500,600) and bottom (500,1400).
		LT.x = (int)(ConfigActivity._width * 0.05); LT.y = (int)(ConfigActivity.appheight() * 0.5);
		RT.x = (int)(ConfigActivity._width * 0.95); RT.y = (int)(ConfigActivity.appheight() * 0.5);
		LTL.x =(int)(ConfigActivity._width * 0.5); LTL.y = (int)(ConfigActivity.appheight() * 0.5 - ConfigActivity._width * 0.4);
		LTR.x = (int)(ConfigActivity._width * 0.5); LTR.y = (int)(ConfigActivity.appheight() * 0.5 + ConfigActivity._width * 0.4);
		LB.x = (int)(ConfigActivity._width * 0.5); LB.y = (int)(ConfigActivity.appheight() * 0.45);
		
		List<LatLng> points = new ArrayList<LatLng>();  
		LatLng left = projection.fromScreenLocation(LT);
		LatLng right = projection.fromScreenLocation(RT);
		LatLng top = projection.fromScreenLocation(LTL);
		LatLng bottom = projection.fromScreenLocation(LTR);
		LatLng plat  = _amap.getCameraPosition().target;

		// Half the latitude span between the top and bottom points sets the vertical arm length.
		// The horizontal arm takes the matching share of the longitude span between left and right.
		double xtd = (bottom.latitude - top.latitude)/2;
		double ytd = right.longitude - left.longitude;
		double xp = (ytd>=0)?xtd:xtd;
		// The pixel ratio (0.8·width)/(0.9·width) is always about 8/9. So the horizontal arm is
		// half the longitude span scaled by 8/9, whatever the screen size.
		double yp = ytd/2*(LTR.y - LTL.y)/(RT.x - LT.x);
		
		// vertical stroke through the center, then the horizontal one
		LatLng tempLatLng = new LatLng(plat.latitude-xp,plat.longitude);
		points.add(tempLatLng);

		tempLatLng = new LatLng(plat.latitude+xp,plat.longitude);
		points.add(tempLatLng);
		// Going back through the center before the horizontal arm stops the single polyline from
		// drawing a diagonal between the two strokes.
		points.add(plat);
		
		tempLatLng = new LatLng(plat.latitude,plat.longitude-yp);
		points.add(tempLatLng);
		
		tempLatLng = new LatLng(plat.latitude,plat.longitude+yp);
		points.add(tempLatLng);
		
		// Widths are configured in dp and turned into pixels for the current screen density.
		int cross_width = DensityUtil.dip2px(_layout.getContext(), _widget.getInt("widget.map.config.geofence.cross.width"));
		_amap.addPolyline(new PolylineOptions().
				addAll(points).width(cross_width).color(
				DensityUtil.getArgb(_widget.get("widget.map.config.geofence.cross.color"))));  
		
		int circle_width = DensityUtil.dip2px(_layout.getContext(), _widget.getInt("widget.map.config.geofence.circle.width"));
		// The same radius, read as an int, sets the circle size in meters.
		int radius = UtilsApp.gsSwap().getInt("geo.circle.radius");
		_amap.addCircle(new CircleOptions().center(plat).radius(radius).fillColor(
				DensityUtil.getArgb(_widget.get("widget.map.config.geofence.circle.fill.color"))).
				strokeColor(DensityUtil.getArgb(_widget.get("widget.map.config.geofence.circle.stroke.color"))).
				strokeWidth(circle_width));
	}
	
	@Override
	public void onPhone(boolean center) {	
		if( _layout == null || _amap == null ) return;
		
		// The camera only pans when a usable phone fix is already stored, meaning both coordinates
		// are beyond 0.001.
		if( Math.abs(_plat) > 0.001 && Math.abs(_plng) > 0.001) {
			setCamera(_plat,_plng);
		}
		
		// The style is set again before the layer is enabled. From then on, fixes reach the
		// listener registered in onCreate.
		myLocationStyle.showMyLocation(true);
		myLocationStyle.myLocationType(1);
		_amap.setMyLocationStyle(myLocationStyle);
        _amap.setMyLocationEnabled(true);
        _lphone = true;
	}

	@Override
	public void onCar() {
		String ctid = UtilsField.tid();
		
		if( _layout == null || _amap == null ) return;
		
		// Does nothing if the current tid has no marker, for example in history mode.
		Marker marker = mMarks.get(ctid);
		if( marker != null ) {
			setCamera(marker.getPosition());
		}
	}

	@Override
	public void onTrack(boolean center) {
		String ctid = UtilsField.tid();
		
		if( _layout == null || _amap == null ) return;
		
		// The marker becomes _curMark. The center flag decides whether its info window ends up
		// shown or hidden.
		Marker marker = mMarks.get(ctid);
		if( marker != null ) {
			_curMark = marker;
			_curMark.showInfoWindow();
			if( center ) {
				marker.showInfoWindow();
			} else {
				marker.hideInfoWindow();
			}
		}
	}


	@Override
	public void setSatellite(boolean on) {
		if( _layout == null || _amap == null ) return;
		
		if( on ) {
			_amap.setMapType(AMap.MAP_TYPE_SATELLITE);
		} else {
			_amap.setMapType(AMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public void setTraffic(boolean on) {
		if( _layout == null || _amap == null ) return;
		_amap.setTrafficEnabled(on);
	}

	@Override
	public void getLocalAddress(String tid, String lat, String lng) {
		// Only the tid is passed on. The lat and lng arguments are not used here.
		MapUtils.getLocalAddress(tid);
	}

	@Override
	public View getInfoContents(Marker arg0) { return null; }

	@Override
	public View getInfoWindow(Marker marker) {
		if( !_widget.has("widget.map.popinfo") ) {
			return null;
		}
		// Each call builds a new popup view and takes a new view id into popvid, so later
		// refreshes go to the newest popup.
		TreeNode pwidget = _widget.node("widget.map.popinfo");
		
		MyRelativeLayout popLayout = new MyRelativeLayout(_mapview.getContext());
		popvid =  ViewHelper.initVid();
        int iw = pwidget.getInt("width");
        int ih = pwidget.getInt("hegiht");
        popLayout._vw = 750;
		popLayout._vh = ih;
		// Sizes are in a 750-unit design width scaled to the screen width. Example: 375 units on a
		// 1080-pixel screen gives 540 pixels.
		popLayout._iw = (int)(iw/750.0*MainActivity.width());  
		popLayout._ih = (int)(ih/750.0*MainActivity.width());
		
		Rect irca = new Rect(0,0,popLayout._iw, popLayout._ih);
  	    ViewHelper.create(_widget, pwidget, popLayout, irca, popvid);
		
		popLayout.setBackgroundResource(R.drawable.transparent);
		TreeNode curdev = UtilsField.curdev();
		
		// With no current device the popup shows unfilled fields.
		if( curdev != null ) {
			ViewHelper.updateField(popvid, curdev);
		}
		return popLayout;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// In track mode, a marker without an attached object is a device. The previous device's
		// window is hidden only if that marker is still in the table. The listener gets the tid
		// from the snippet, and returning true consumes the click.
		if( _curMode == 1 || _curMode == 1 ) {  
	    	if( marker.getObject() == null ) {
	    		if(_curMark != null && mMarks.get(_curMark.getSnippet()) != null ) {
			    	_curMark.hideInfoWindow();
			    }
	    		_curMark = marker;
	    		if( _mapevt != null ) {
					TreeNode node = new TreeNode();
					node.set("tid",marker.getSnippet());
					_mapevt.OnMarkClick(node);
	    		}
	    	    return true;
	    	} else {
	    		// Markers with an object swap the open window, then fall through to notify and
	    		// return false.
	    		if( _route != null ) {
	    			_route.hideInfoWindow();
	    		}
	    		_route = marker;
	    		_route.showInfoWindow();
		    }
	    } else if( _curMode == 6 ) {
	    	if( marker != null ) {
		    	marker.showInfoWindow();
		    }
	    	
	    	 return true;
	    }
    
	    if( _mapevt != null ) {
			TreeNode node = new TreeNode();
			node.set("tid",marker.getSnippet());
			_mapevt.OnMarkClick(node);
	    }
	    
	    // Returning false leaves AMap's default marker handling in place.
	    return false;  
	}
	
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Only geofence mode reacts. Moving the map there moves the fence center to the new camera
		// target and redraws it.
		if( _curMode != 5 ) {
			return; 
		}
		
 		centerLatLng = cameraPosition.target;
 		onGeoFence(1);
	}

	@Override
	public void onMapClick(LatLng latlng) {
		try {
			if( _mapevt != null ) {
				_mapevt.OnMapClick(null);
			}
			
		    // In track mode the open device window is hidden, and the selection is cleared in
		    // every case.
		    if( _curMode == 1 || _curMode == 1 ) { 
		    	 if( _curMark != null && mMarks != null && mMarks.get(_curMark.getSnippet()) != null ) {			    	
		    	    _curMark.hideInfoWindow();
		    	    _curMark = null;
		    	} else {
		    		_curMark = null;
		    	}
		    } else if( _curMode == 6 ) { 
	    		// In flow mode only the device marker's window is hidden.
	    		Marker mark = mMarks.get("dev");
	    		if( mark != null ) {
	    			mark.hideInfoWindow();
	    		}
		    }
		} catch(NullPointerException e) {
			
		}
		
		// Runs on every map click, whatever the mode.
		clearNav();
	}
	
	public void clearNav() {
		// A user.mode of "1" is set back to "0", and view _vid is refreshed from the received
		// transaction data.
		if( UtilsField.runtime().get("user.mode").equals("1") ) {
			UtilsField.runtime().set("user.mode", "0");
			ViewHelper.updateField(_vid, UtilsApp.gsTxnRecv());
		}
	}

	@Override
	public void onNaviClick() {
		// If isOPen returns false for the top activity, the permission dialog is shown instead of
		// any navigation choice.
		if( !isOPen(ConfigActivity.topActivity()) ) {
			showMissingPermissionDialog();
		} else {
			// For map type "google" a single confirm is wired to h1 and h3. Otherwise a two-choice
			// confirm is wired to h1, h2 and h3.
			if( UtilsField.getMapType().equals("google") ) {
				UtilsDialog.showConfirm("lang.alert.nav_call", h1,h3);
			} else {
				UtilsDialog.showConfirm2(Lang.node("lang.alert.nav_call"), "lang.alert.nav_mode",h1,h2,h3,null);
			}
		}
	}
	
	@Override
	public void claerNearInfo() {

	}
	
	/**
	 * Runs on the main looper. arg1 of -1 does nothing; otherwise it opens a geo: URI at the
	 * device's lat/lng, whatever the map type.
	 */
	public static Handler h1 = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
        	if( msg.arg1 == -1 ) {	
        	} else {
        		// Assumes a current device exists, because curdev() is used without a null check.
        		TreeNode lloc = UtilsField.curdev().node("lloc");
        	    Uri mapUri = Uri.parse("geo:0,0?q="+lloc.getDouble("lat")+","+lloc.getDouble("lng")+"( Location vehicle)");
        	    Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
        	    mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    ConfigActivity.topActivity().startActivity(mapIntent);
        	}
        }
    };

   	/**
   	 * Also on the main looper. It ignores arg1 of -1 and otherwise opens the same geo: URI at the
   	 * device's lat/lng as h1.
   	 */
   	public static Handler h2 = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg)
        {
        	if( msg.arg1 == -1 ) {
        	} else {
        	    TreeNode lloc = UtilsField.curdev().node("lloc");
        	    Uri mapUri = Uri.parse("geo:0,0?q="+lloc.getDouble("lat")+","+lloc.getDouble("lng")+"( Location vehicle)");
        	    Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
        	    mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    ConfigActivity.topActivity().startActivity(mapIntent);
        	}
        }
    };
}
