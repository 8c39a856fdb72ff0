/*
 * Stand-in for the AMap map SDK's AMap (the map controller). It renders nothing: it keeps the
 * markers, polylines, circles, texts, camera, map type and layers the app sets as state, so a
 * test can read what a map job produced, and reports camera moves to the camera listener.
 */
package com.amap.api.maps;

import android.location.Location;
import android.view.View;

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

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinish(CameraPosition position);
    }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean traffic;
    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle;
    private OnMarkerClickListener markerClick;
    private OnMapClickListener mapClick;
    private OnCameraChangeListener cameraChange;
    private OnMyLocationChangeListener myLocationChange;
    private InfoWindowAdapter infoWindowAdapter;

    AMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        return p;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options, circles);
        circles.add(c);
        return c;
    }

    public Text addText(TextOptions options) {
        Text t = new Text(options);
        texts.add(t);
        return t;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        texts.clear();
    }

    /** Moves the camera at once; a real change is reported to the camera listener. */
    public void animateCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        boolean changed = zoom != camera.zoom || target.latitude != camera.target.latitude
                || target.longitude != camera.target.longitude;
        camera = new CameraPosition(target, zoom);
        if (changed && cameraChange != null) {
            cameraChange.onCameraChange(camera);
            cameraChange.onCameraChangeFinish(camera);
        }
    }

    public CameraPosition getCameraPosition() { return camera; }
    public Projection getProjection() { return new Projection(this); }

    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    public void setTrafficEnabled(boolean on) { traffic = on; }
    public boolean isTrafficEnabled() { return traffic; }
    public void setMyLocationEnabled(boolean on) { myLocationEnabled = on; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationStyle(MyLocationStyle style) { myLocationStyle = style; }
    public MyLocationStyle getMyLocationStyle() { return myLocationStyle; }

    /**
     * The marker-click, map-click and own-location listeners are only stored and never called in
     * this stub, unlike the AMap SDK, which calls them on taps and location fixes.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClick = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClick = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChange = l; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationChange = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }

    public List<Marker> getMarkers() { return markers; }
    public List<Polyline> getPolylines() { return polylines; }
    public List<Circle> getCircles() { return circles; }
    public List<Text> getTexts() { return texts; }

    int viewWidth() { return view.getWidth(); }
    int viewHeight() { return view.getHeight(); }
}
