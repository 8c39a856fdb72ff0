/*
 * Defines a map component's callback interfaces, mode and navigation constants, and a set of
 * lifecycle, mode, search and display methods whose bodies here do nothing. The static helpers do
 * real work: checking whether a location provider is on, deciding whether LBS positioning applies
 * to a device, opening this app's settings screen, and opening the vehicle's last location in an
 * external map app. onNaviClick ties these together: when Utils.canLocal(true) passes and a
 * provider is enabled, it shows a confirm dialog wired to h1 and h3; otherwise it calls
 * showMissingPermissionDialog.
 */
package com.mivenex.map;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.List;

public class IMap {

	/**
	 * 地图事件监听
	 */
	public interface OnMapEvent
	{
		void OnMapClick(TreeNode loc);
		void OnGetAddress(TreeNode myloc);
		void OnMarkClick(TreeNode loc);
	}
	/*
	 * 地址补充事件
	 */
	public interface OnSuggestion {
		void mapSuggestion(List<String> datas);
	}
	public interface OnGetPoiResult {
		/**
		 * Delivers a search result node together with the page index it belongs to.
		 */
		void mapGetPoiResult(TreeNode node, int pageIndex);
	}
	public IMap() {
	}
	/**
	 * Listener stored by setMapEventListener. No method in this class calls it.
	 */
	public OnMapEvent _mapevt;
	public void setMapEventListener(OnMapEvent listener) {
		_mapevt = listener;
	}
	/**
	 * These static fields are shared by every instance; the stored coordinates start at 0.
	 */
	public static int _location;
	public static double _plat = 0;
	public static double _plng = 0;
	public String _markImg;

	public void setMarkImage(String url) {
		_markImg = url;
	}
	public boolean _rotate = true;
	public void setRotate(boolean shown) {
		_rotate = shown;
	}
	public void init(TreeNode vcfg, View mapView) {

	}

	public void release() {
	}

	public void onCreate(Bundle state) {

	}

	public void onPause() {
	}

	TreeNode _widget;
	public int _vid = 0;

	public void init(ConfigController parent) {
	}

	public void onResume() {
	}

	public void onDestroy() {

	}

	public void onSaveInstanceState(Bundle outState) {

	}

	public void onTrack(boolean simulte) {

	}

	public void onPlay() {

	}
	public void onPhone(boolean carOpen)
	{
	}
	public void onCar()
	{
	}
	public void onGeoFence(int action)
	{

	}
	public void navCar(int type) {

	}
	/**
	 * Travel types for navCar.
	 */
	public static final int NAV_CAR = 1;
	public static final int NAV_WALK = 2;
	public static final int NAV_BUS = 3;

	public View getMap() {
		return null;
	}

	private int LOCATION_PERMISSION_REQUEST_CODE = 100;
	public void onNaviClick()
	{
		if (Utils.canLocal(true))
		{
			if (isOPen(ConfigActivity.topActivity()))
			{
				// Handing h1 and h3 to the dialog lets the message's arg1 decide what h1 does; h1
				// ignores arg1 -1.
				UtilsDialog.showConfirm("lang.map.alert.navi_call", h1, h3);
				return;
			}
		}
		showMissingPermissionDialog();
	}

	public void getLocalAddress(String lat, String lng, String data) {

	}
	// opens the vehicle's last location in an external map app
	public static Handler h1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			// arg1 -1 returns without opening anything.
			if (msg.arg1 == -1)
				return;
			TreeNode lloc = UtilsField.curdev().node("lloc");
			double lat = lloc.getDouble("lat");
			double lng = lloc.getDouble("lng");
			// A geo URI centred on 0,0 whose query is the coordinates followed by a label in
			// parentheses. For example, lat 1.5 and lng 2.5 give "geo:0,0?q=1.5,2.5( Location
			// vehicle)".
			Uri uri = Uri.parse("geo:0,0?q=" + lat + "," + lng+"( Location vehicle)");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ConfigActivity.topActivity().startActivity(intent);
		}
	};

	public static Handler h3 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int act = msg.arg1;
		}
	};

	/**
	 * Returns true when either the GPS or the network provider is enabled.
	 */
	public static final boolean isOPen(final Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gps || network) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the mod_LBS flag's "1" test only when the last fix time tdt is set, more than 900
	 * seconds old, and older than lbsdt. For example, tdt = now-1000 and lbsdt = now-500 with the
	 * flag "1" give true, while tdt = now-600 gives false.
	 */
	public static boolean lbsEnable(TreeNode dev)
	{
		String lbsEnable = DataHelper.getcfg(dev, "config.devcfg.mod_LBS");
		TreeNode lloc = dev.node("lloc");
		long now = System.currentTimeMillis()/1000;
		long tm = lloc.getLong("tdt");
		long lbstm = lloc.getLong("lbsdt");
		if (tm > 0 && now - tm > 60 * 15 && lbstm > tm)
			return lbsEnable.equals("1");
		return false;
	}

	/**
	 * Opens this package's app details screen with request code 11.
	 */
	static void startAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + MyApplication.getInstance().packName()));
		ConfigActivity.topActivity().startActivityForResult(intent, 11);
	}

	/**
	 * MODE_TRACK and MODE_GPSTRACK share the value 1, and _curMode starts at MODE_UNKNOWN, which
	 * is 11.
	 */
	public static final int MODE_UNKNOWN    = 11;
	public static final int MODE_GPSTRACK   = 1;
	public static final int MODE_HISTORY    = 2;
	public static final int MODE_NEAR    	= 3;
	public static final int MODE_POI		= 4;
	public static final int MODE_GEO		= 5;
	public static final int MODE_FLOW		= 6;
	public static final int MODE_TRACK		= 1;
	public static final int MODE_WARN		= 0;

	public int _curMode = MODE_UNKNOWN;
	public void setMode(int mode) {
	}

	public static void showMissingPermissionDialog() {
	}

	public void updateLocation() {
	}
	public void setLocation(double lat, double lng) {
	}
	public void setTraffic(boolean checked) {

	}

	public void setSatellite(boolean checked) {

	}
	public void updatePrivacy() {

	}
	public void claerNearInfo() {

	}

	public void updateFlow() {

	}
	public void requestSuggestion(String cityName, String key,
								  OnSuggestion mapwindow) {

	}
	public void searchNav(String pageIndex, String poi, int curpage,
						  OnGetPoiResult mapwindow) {

	}
	public void searchInCity(String cityName, String key, int pageIndex,
							 OnGetPoiResult mapwindow) {

	}

}
