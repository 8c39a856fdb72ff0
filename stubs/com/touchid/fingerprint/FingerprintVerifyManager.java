/*
 * Stand-in for the fingerprint sensor library (not served). There is no sensor here: it reports
 * the outcome that the start or a test sets with setEnrolled/setOutcome. By default no finger is
 * enrolled, so canAuthenticate answers 0 and authenticate reports onNoneEnrolled. A touch answers
 * one check: a check with no touch, or after a failed one, keeps listening, as a sensor does,
 * until touch() answers it.
 */
package com.touchid.fingerprint;

import android.content.Context;

public class FingerprintVerifyManager {
    public static final int SUCCEEDED = 0;
    public static final int FAILED = 1;
    public static final int USEPWD = 2;
    public static final int CANCEL = 3;
    public static final int HW_UNAVAILABLE = 4;

    private static int _enrolled = 0;
    private static int _outcome = -1; // no touch yet
    private static FingerprintCallback _listening;

    /** Number of enrolled fingers the stand-in reports (0 = none). */
    public static void setEnrolled(int count) {
        _enrolled = count;
    }

    /** Outcome of the next authenticate call (that call only) while a finger is enrolled. */
    public static void setOutcome(int outcome) {
        _outcome = outcome;
    }

    /** Greater than 0 when fingerprint login can be used. */
    public static int canAuthenticate(Context context) {
        return _enrolled;
    }

    /** A finger on the sensor: answers the check that listens, else the next check. */
    public static void touch(int outcome) {
        _outcome = outcome;
        FingerprintCallback listening = _listening;
        _listening = null;
        authenticate(null, listening);
    }

    public static void authenticate(Context context, FingerprintCallback callback) {
        if (callback == null) return;
        if (_enrolled <= 0) {
            callback.onNoneEnrolled();
            return;
        }
        int outcome = _outcome;
        _outcome = -1;
        _listening = null; // a new check takes the sensor from an earlier one
        switch (outcome) {
            case -1: _listening = callback; break;
            case SUCCEEDED: callback.onSucceeded(); break;
            case FAILED: _listening = callback; callback.onFailed(); break;
            case USEPWD: callback.onUsepwd(); break;
            case HW_UNAVAILABLE: callback.onHwUnavailable(); break;
            default: callback.onCancel(); break;
        }
    }
}
