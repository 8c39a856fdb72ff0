package com.mivenex.map;

import com.amap.api.maps.model.LatLng;

/**
 * Coordinate conversion for the Gaode map: device positions are WGS-84 (GPS), the map draws in
 * GCJ-02 ("mars"). Points outside China are left as they are.
 */
public class UtilsGaode {
	static final double A  = 6378245.0;               // 长半轴
	static final double EE = 0.00669342162296594323;  // 偏心率平方

	static boolean outOfChina(double lat, double lng) {
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}

	/**
	 * Offset {dlat, dlng} that GCJ-02 adds to a WGS-84 point.
	 */
	static double[] delta(double lat, double lng) {
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[]{dLat, dLng};
	}

	/**
	 * GPS (WGS-84) to map (GCJ-02).
	 */
	public static LatLng gdMars(double lat, double lng) {
		if (outOfChina(lat, lng)) {
			return new LatLng(lat, lng);
		}
		double[] d = delta(lat, lng);
		return new LatLng(lat + d[0], lng + d[1]);
	}

	/**
	 * Map (GCJ-02) back to GPS (WGS-84), refined until the round trip is within about 1e-7 degree.
	 */
	public static LatLng gdGPS(double lat, double lng) {
		if (outOfChina(lat, lng)) {
			return new LatLng(lat, lng);
		}
		double wlat = lat, wlng = lng;
		for (int i = 0; i < 10; i++) {
			LatLng m = gdMars(wlat, wlng);
			double elat = m.latitude - lat;
			double elng = m.longitude - lng;
			wlat -= elat;
			wlng -= elng;
			if (Math.abs(elat) < 1e-7 && Math.abs(elng) < 1e-7) {
				break;
			}
		}
		return new LatLng(wlat, wlng);
	}
}
