package com.mivenex.ble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Distance of the phone to the device from the link's RSSI readings: a running average of the
 * last readings, and the zone it falls in against the levels captured on the BLE-net screen
 * (setCapture collects readings into the screen's lists, as positive numbers like getDis, and
 * updateDisList turns them into levels). Zones: 0 not known, 1 at/inside (at or within the
 * nearest level), 2 near, 3 away (beyond the farthest level).
 */
public class IBeaconHelper {
    private static final int WINDOW = 5;

    private final List<Integer> _rssi = new ArrayList<>();
    private final List<ArrayList<Double>> _lists = new ArrayList<>();
    private final List<Double> _levels = new ArrayList<>();
    private ArrayList<Double> _capture;
    private int _hostRssi;

    public IBeaconHelper() {
    }

    /** Starts over after a (re)connect: old readings say nothing of the new link. */
    public synchronized void init() {
        _rssi.clear();
    }

    public synchronized void addRssi(int rssi) {
        _rssi.add(rssi);
        while (_rssi.size() > WINDOW)
            _rssi.remove(0);
        if (_capture != null)
            _capture.add((double) Math.abs(rssi));
    }

    /** The RSSI at which the device itself hears the phone, as the device reports it. */
    public synchronized void setHostRssi(int rssi) {
        _hostRssi = rssi;
    }

    /** Readings go into the given list from now on (null stops capturing). */
    public synchronized void setCapture(ArrayList<Double> list) {
        _capture = list;
        if (list != null && !_lists.contains(list))
            _lists.add(list);
    }

    /** One level per captured list: the mean of its readings. */
    public synchronized void updateDisList() {
        _levels.clear();
        for (ArrayList<Double> l : _lists) {
            if (l.isEmpty())
                continue;
            double s = 0;
            for (Double d : l)
                s += d;
            _levels.add(s / l.size());
        }
        Collections.sort(_levels);
    }

    /** The pacing setting changed: readings taken under the old one are dropped. */
    public synchronized void updateRate() {
        _rssi.clear();
    }

    /** Average of the last readings as a positive number (0 = none yet), as the devices take it. */
    public synchronized int getDis() {
        if (_rssi.isEmpty())
            return _hostRssi;
        int s = 0;
        for (int r : _rssi)
            s += r;
        return Math.min(255, Math.abs(s / _rssi.size()));
    }

    public synchronized int getDistance() {
        if (_rssi.isEmpty() || _levels.isEmpty())
            return 0;
        double avg = 0;
        for (int r : _rssi)
            avg += r;
        avg = Math.abs(avg / _rssi.size());
        if (avg <= _levels.get(0))
            return 1;
        if (avg > _levels.get(_levels.size() - 1))
            return 3;
        return 2;
    }
}
