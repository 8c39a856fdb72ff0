/*
 * Launch screen. It sets the app status to 1, builds a loading view from configuration, then
 * either shows a privacy-policy dialog or starts the main activity. Two paths reach jumpToNext: a
 * one-shot timer after 1500 ms and the end of initLoading. jumpToNext does nothing until _loaded
 * is true, and a stored policy agreement gates both paths. App data is loaded in a runnable posted
 * 10 ms later, so onCreate returns first, and on Android 11 and later window insets are passed to
 * reinitSize.
 */
package com.mivenex.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.CreatorAbsImLstAmi;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends ConfigActivity {
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Set at the end of initLoading; until then jumpToNext returns without navigating.
     */
    boolean _loaded = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_loading);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Status 1 is set before anything else runs; PushActivity closes itself when the status is
        // -1.
        MyApplication.getInstance().setAppStatus(1);
        setTimer();
        // The runnable runs on the main thread after onCreate returns. Status checks and
        // UtilsApp.load come first because initLoading reads the loaded config.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UtilsApp.checkAppStatus();
                UtilsField.checkAppStatus();
                UtilsApp.load();
                initLoading();
            }
        }, 10);
        // Same insets handling as PushActivity's observer: on Android 11 and later the listener
        // passes current insets to reinitSize and keeps them in _insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View root = getWindow().getDecorView();
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                    reinitSize(windowInsets);
                    _insets = windowInsets;
                    return windowInsets;
                }
            });
            root.requestApplyInsets();
        }
        else {
            reinitSize();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);  // intent 更新
        setContentView(R.layout.fragment_loading);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setTimer();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UtilsApp.checkAppStatus();
                UtilsField.checkAppStatus();
                UtilsApp.load();
                initLoading();
            }
        }, 10);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View root = getWindow().getDecorView();
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                    reinitSize(windowInsets);
                    _insets = windowInsets;
                    return windowInsets;
                }
            });
            root.requestApplyInsets();
        }
        else {
            reinitSize();
        }
    }

    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            if (shouldShowPrivacyPolicy()) {
                // 如果需要显示隐私政策，则不跳转到下一个Activity
                return;
            }
            jumpToNext();
        }
    }

    private void setTimer() {
        timerTask = new MyTimerTask();
        timer = new Timer();
        // Fires once after 1500 ms; it does not repeat.
        timer.schedule(timerTask, 1500);
    }

    private void jumpToNext() {
        if (!_loaded) return;
        //关闭并进行下一个活动的跳转
        Intent intent = null;
        try {
            //标记App为运行中
            MyApplication.getInstance().setAppStatus(1);

            // The target class name is built from packMain(); for example, "a.b" gives
            // "a.b.wxapi.MainActivity". If the class is not found, a RuntimeException is thrown.
            intent = new Intent(this, Class.forName(MyApplication.getInstance().packMain() + ".wxapi.MainActivity"));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        startActivity(intent);
        // Cancels the timer so that a pending task cannot start the main activity a second time.
        timer.cancel();
        finish();
    }

    private String getVersion() {
        // Returns the package versionName, or "error" if the package info cannot be found.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "error";
    }

    private void initApp() {
    }

    // 加载界面
    private void initLoading () {
        // Replaces the splash layout and builds the loading view. A "widget.loadview" node is
        // built full-screen through ViewHelper; otherwise a "widget.loading" or
        // "widget.root.loading" node supplies the icon, bottom image, top image and optional
        // image-list animation.
        UtilsApp.checkLoading();
        setContentView(R.layout.fragment_loading);
        MyRelativeLayout loadview = findViewById(R.id.layout);
        ImageView loadimg = findViewById(R.id.imageView1);
        ImageView loadimg2 = findViewById(R.id.img2);
        ImageView top = findViewById(R.id.top);
        _root = findViewById(R.id.root);
        // The background is set only when the distribution folder has a loading.png.
        Drawable bd = ImageLoader.getDrawable(this, Distribute.distribute() + "/loading.png");
        if (bd != null) {
            _root.setBackground(bd);
        }
        TreeNode tnLoading;
        try {
            if (UtilsApp.gsAppCfg().has("widget.loadview")) {
                tnLoading = UtilsApp.gsAppCfg().node("widget.loadview");
                // _iw/_ih hold the real screen size and _vw/_vh the configured design size, so the
                // view creator can scale one to the other.
                loadview._iw = _width;
                loadview._ih = _screen_height;
                loadview._vw = tnLoading.getInt("width");
                loadview._vh = tnLoading.getInt("height");
                Rect rcControl = new Rect();
                rcControl.left = 0;
                rcControl.top = 0;
                rcControl.right = loadview._iw;
                rcControl.bottom = loadview._ih;
                ViewHelper.create(UtilsApp.gsAppCfg(), tnLoading, loadview, rcControl);
            }
            else {
                // 创建方式对应控件, 或者简单的图片(.png一张底部, imgA顶部, 一个重复闪烁的小图 - 加载过程中(imglst))
                if (UtilsApp.gsAppCfg().has("widget.loading")) {
                    tnLoading = UtilsApp.gsAppCfg().node("widget.loading");
                }
                else {
                    tnLoading = UtilsApp.gsAppCfg().node("widget.root.loading");
                }
                // 设置控件参数
                WindowManager windowManager = getWindowManager();
                int width = windowManager.getDefaultDisplay().getWidth();
                int height = windowManager.getDefaultDisplay().getHeight();
                Drawable bdlogo = ImageLoader.getDrawable(this, Distribute.distribute() + "/loading_icon.png");
                if (bdlogo!=null) {
                    loadimg.setBackground(bdlogo);
                    // 设置控件参数
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.leftMargin = 0;
                    // Centers a square icon as wide as the screen. Example: 1080x2340 gives
                    // topMargin (2340-1080)/2 = 630 and a 1080x1080 box.
                    params.topMargin = (height - width) / 2;
                    params.width = width;
                    params.height = width;
                    loadimg.setLayoutParams(params);
                }
                // 底部背景
                if (!tnLoading.get("bottom").isEmpty()) {
                    String imgname = tnLoading.get("bottom");
                    if (!imgname.isEmpty()) {
                        bdlogo = ImageLoader.getDrawable(this, imgname);
                        if (bdlogo != null) {
                            // 设置控件参数
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            params.leftMargin = 0;
                            // Puts the square image at the bottom edge; with 1080x2340 the top
                            // margin is 1260.
                            params.topMargin = (height - width);
                            params.width = width;
                            params.height = width;
                            loadimg2.setBackground(bdlogo);
                            loadimg2.setLayoutParams(params);
                        }
                    }
                }
                // 顶部背景
                if (!tnLoading.get("top").isEmpty()) {
                    String imgname = tnLoading.get("top");
                    if (!imgname.isEmpty()&&top!=null) {
                        bdlogo = ImageLoader.getDrawable(this, imgname);
                        if (bdlogo != null) {
                            // 设置控件参数
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            params.leftMargin = 0;
                            // The top image is a screen-wide square placed at the origin; it is
                            // skipped when the layout has no top view.
                            params.topMargin = 0;
                            params.width = width;
                            params.height = width;
                            top.setBackground(bdlogo);
                            top.setLayoutParams(params);
                        }
                    }
                }
                // view
                if (tnLoading.has("imglst")) {
                    // The image-list creator fills the whole screen. The "rflag" value is set to
                    // "1" after create and before viewDidAppear and updateField run.
                    Object vo = new CreatorAbsImLstAmi();
                    Rect rcView = new Rect();
                    rcView.left = 0;
                    rcView.top = 0;
                    rcView.right = width;
                    rcView.bottom = height;
                    ((CreatorAbsImLstAmi)vo).create(0, loadview, tnLoading.node("imglst"), rcView, 0);
                    tnLoading.node("imglst").set("rflag","1");
                    ((CreatorAbsImLstAmi)vo).viewDidAppear();
                    ((CreatorAbsImLstAmi)vo).updateField(tnLoading.node("imglst"));
                }
            }
        }
        catch (Exception e) {
            // Any layout error is only printed, and _loaded is still set below, so navigation goes
            // on.
            e.printStackTrace();
        }
        _loaded = true;
        // 检查是否需要显示隐私政策
        if (shouldShowPrivacyPolicy()) {
            showPrivacyPolicyDialog();
        } else {
            jumpToNext();
        }
    }

    private boolean shouldShowPrivacyPolicy() {
        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Returns true until true is stored under "privacy_policy_agreed"; a refusal stores false,
        // so the dialog appears again on the next launch.
        return !prefs.getBoolean("privacy_policy_agreed", false);
    }

    private void showPrivacyPolicyDialog() {
        // Agreeing saves true and continues to the main activity; disagreeing saves false, shows a
        // notice and closes the splash.
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this, new PrivacyPolicyDialog.OnPrivacyPolicyListener() {
            @Override
            public void onAgree() {
                // 用户同意隐私政策，保存状态并跳转到下一个Activity
                savePrivacyPolicyAgreement(true);
                Toast.makeText(SplashActivity.this, "感谢您的信任，欢迎使用！", Toast.LENGTH_SHORT).show();
                jumpToNext();
            }

            @Override
            public void onDisagree() {
                // 用户不同意隐私政策，退出应用
                savePrivacyPolicyAgreement(false);
                Toast.makeText(SplashActivity.this, "您需要同意隐私政策才能继续使用", Toast.LENGTH_LONG).show();
                finish();
            }
        });
        dialog.show();
    }

    private void savePrivacyPolicyAgreement(boolean agreed) {
        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // apply writes the preference asynchronously, while the in-memory value is visible to
        // shouldShowPrivacyPolicy at once.
        prefs.edit().putBoolean("privacy_policy_agreed", agreed).apply();
    }

}
