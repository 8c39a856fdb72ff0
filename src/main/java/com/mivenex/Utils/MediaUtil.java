package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The sounds and vibration that answer the user. A command or result code sounds the audio file
 * the config names for it (application.sound.<code>, a path in the assets); sound and vibration
 * follow the user's settings (UtilsField.sound() / virbate()).
 */
public class MediaUtil {
    private static MediaPlayer _player;
    private static Context _ctx;

    public MediaUtil(Context ctx) {
        _ctx = ctx.getApplicationContext();
    }

    private static Context ctx() {
        return _ctx != null ? _ctx : MyApplication.getInstance();
    }

    private static void playCode(String code) {
        String file = UtilsApp.gsAppCfg().get("application.sound." + code);
        if (!file.isEmpty()) onMP(file, ctx(), 0);
    }

    /** A command was sent. */
    public static void onCommand(String trcd) {
        playCode(trcd);
    }

    public static void onSuccess(String code) {
        playCode(code);
        if (UtilsField.virbate() == 1) onVibrate();
    }

    public static void onError(String code) {
        playCode(code);
        if (UtilsField.virbate() == 1) onVibrate();
    }

    /** Stops a sound that is playing. */
    public static synchronized void onCalcel() {
        if (_player != null) {
            try {
                _player.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            _player.release();
            _player = null;
        }
    }

    /** Plays an audio file from the assets; mode 1 also vibrates. Silent when sound is off. */
    public static synchronized void onMP(String file, Context context, int mode) {
        if (mode == 1 && UtilsField.virbate() == 1) onVibrate();
        if (file == null || file.isEmpty() || UtilsField.sound() != 1) return;
        onCalcel();
        MediaPlayer mp = null;
        try (AssetFileDescriptor fd = context.getAssets().openFd(file)) {
            mp = new MediaPlayer();
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mp.setOnCompletionListener(p -> onCalcel());
            mp.prepare();
            mp.start();
            _player = mp;
        } catch (Exception e) {
            // no such sound
            if (mp != null) mp.release();
        }
    }

    public static void onVibrate() {
        Vibrator v = (Vibrator) ctx().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}
