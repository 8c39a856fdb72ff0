package com.mivenex.Utils;

import java.util.List;

/**
 * The track being replayed on a map: its points in order (mt latitude, mg longitude, s speed,
 * d direction, t time in epoch seconds), the current position, and the playback step that
 * up()/down() change (1 to 8 points a tick).
 */
public class UtilsMapPath {
    private static final TreeNode _path = new TreeNode();
    private static List<String> _keys = _path.enumerator(-1);
    private static int _pos = 0;
    private static int _step = 1;
    private static int _running = 0;

    public static synchronized void setPath(TreeNode rows) {
        _path.replace(rows);
        _keys = _path.enumerator(-1);
        _pos = 0;
    }

    public static TreeNode path() {
        return _path;
    }

    public static int maxPos() {
        return Math.max(0, _keys.size() - 1);
    }

    public static int pos() {
        return _pos;
    }

    public static void setPos(int pos) {
        _pos = Math.max(0, Math.min(pos, maxPos()));
    }

    /** 0 stopped, 1 paused, 2 playing. */
    public static void setRunning(int running) {
        _running = running;
    }

    /** Moves on by the step; -1 when there is no point to show. */
    public static synchronized int next() {
        if (_keys.isEmpty()) return -1;
        _pos = Math.min(_pos + _step, maxPos());
        return _pos;
    }

    public static void up() {
        _step = Math.min(_step * 2, 8);
    }

    public static void down() {
        _step = Math.max(_step / 2, 1);
    }

    public static synchronized TreeNode curNode() {
        return _keys.isEmpty() ? new TreeNode() : _path.node(_keys.get(_pos));
    }

    public static double mlat() {
        return curNode().getDouble("mt");
    }

    public static double mlng() {
        return curNode().getDouble("mg");
    }

    public static float rotate() {
        return curNode().getFloat("d");
    }

    public static int speed() {
        return curNode().getInt("s");
    }

    public static int tdt() {
        return curNode().getInt("t");
    }

    /** The map follows the marker while playing: 0 means recentre. */
    public static int setCenter() {
        return _running == 2 ? 0 : 1;
    }

    /** Metres driven from the first point to the current one (the screens show them as km or miles). */
    public static synchronized double mileage() {
        double km = 0;
        for (int i = 1; i <= _pos && i < _keys.size(); i++) {
            TreeNode a = _path.node(_keys.get(i - 1)), b = _path.node(_keys.get(i));
            km += distance(a.getDouble("mt"), a.getDouble("mg"), b.getDouble("mt"), b.getDouble("mg"));
        }
        return km * 1000;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.PI / 180;
        double h = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }
}
