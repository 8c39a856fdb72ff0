/*
 * Stand-in for the fingerprint library's result callback (the library is not served).
 * Only the outcomes the app's code listens for.
 */
package com.touchid.fingerprint;

public interface FingerprintCallback {
    void onSucceeded();
    void onFailed();
    void onUsepwd();
    void onCancel();
    void onNoneEnrolled();
    void onHwUnavailable();
}
