package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.touchid.fingerprint.FingerprintCallback;
import com.touchid.fingerprint.FingerprintVerifyManager;

/**
 * Fingerprint unlock, shown on the login layer when touch unlock is on (registered as "TouchID").
 * It loads the app's widget.model.touchid form and asks for a fingerprint as soon as it shows.
 * A match signs the user in and returns to the main screen; choosing the password, or a phone
 * that can't check fingerprints or has none enrolled, opens the password login. A mismatch or a
 * cancel keeps the screen locked.
 */
public class TouchIDController extends FormController {

    public TouchIDController(Context context) {
        super(context);
    }

    @Override
    public void viewDidLoad() {
        if (_cfg == null) {
            _cfg = _vcfg = UtilsApp.gsAppCfg().node("widget.model.touchid");
        }
        super.viewDidLoad();
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        post(this::verify); // once the login layer shows this screen (showLogin calls this before)
    }

    void verify() {
        ConfigActivity act = ConfigActivity.topActivity();
        if (FingerprintVerifyManager.canAuthenticate(act) <= 0) {
            ControllerHelper.showLogin("LoginController");
            return;
        }
        FingerprintVerifyManager.authenticate(act, new FingerprintCallback() {
            @Override
            public void onSucceeded() {
                UtilsField.setLogin(1);
                UtilsField.save();
                ConfigActivity.topActivity().showMain();
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onUsepwd() {
                ControllerHelper.showLogin("LoginController");
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onNoneEnrolled() {
                ControllerHelper.showLogin("LoginController");
            }

            @Override
            public void onHwUnavailable() {
                ControllerHelper.showLogin("LoginController");
            }
        });
    }
}
