package com.mivenex.map;

import android.location.Address;
import android.location.Geocoder;
import android.view.View;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.util.List;
import java.util.Locale;

/**
 * Map helpers shared by the map screens and widgets: the chosen map type, the map implementation
 * for a map view, coordinate conversion, distance and the device address.
 */
public class MapUtils {
	static final double EARTH_RADIUS = 6378137.0;      // 地球半径(米)

	/**
	 * A position on the drawn (GCJ-02) map.
	 */
	public static class LatLng extends com.amap.api.maps.model.LatLng {
		public LatLng(double latitude, double longitude) {
			super(latitude, longitude);
		}
	}

	/**
	 * The map type set in config.setting.maptype; "gaode" when unset.
	 */
	public static String maptype() {
		String type = DataHelper.getcfg("config.setting.maptype");
		return type.isEmpty() ? "gaode" : type;
	}

	/**
	 * Makes the map implementation for the inflated map view. Gaode is the only map this build
	 * carries, so every type gets it.
	 */
	public static IMap getMapView(TreeNode widget, String type, View view) {
		IMap map = new GaodeMapImp();
		map.init(widget, view);
		return map;
	}

	/**
	 * GPS (WGS-84) to the drawn map's (GCJ-02) coordinates.
	 */
	public static LatLng gdMars(double lat, double lng) {
		com.amap.api.maps.model.LatLng m = UtilsGaode.gdMars(lat, lng);
		return new LatLng(m.latitude, m.longitude);
	}

	/**
	 * Great-circle distance in metres between two points.
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double rlat1 = Math.toRadians(lat1);
		double rlat2 = Math.toRadians(lat2);
		double a = rlat1 - rlat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(rlat1) * Math.cos(rlat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}

	/**
	 * Looks up the address of the device's last position in the background and stores it in the
	 * device's lloc.addr. A device without a position is left alone.
	 */
	public static void getLocalAddress(final String tid) {
		final TreeNode dev = UtilsField.getDevice(tid);
		if (dev == null) return;
		final double lat = dev.getDouble("lloc.lat");
		final double lng = dev.getDouble("lloc.lng");
		if (Math.abs(lat) < 0.001 && Math.abs(lng) < 0.001) return;
		if (!Geocoder.isPresent()) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Geocoder geocoder = new Geocoder(MyApplication.getInstance(), Locale.getDefault());
					List<Address> list = geocoder.getFromLocation(lat, lng, 1);
					if (list != null && !list.isEmpty()) {
						Address addr = list.get(0);
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
							sb.append(addr.getAddressLine(i));
						}
						dev.set("lloc.addr", sb.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
