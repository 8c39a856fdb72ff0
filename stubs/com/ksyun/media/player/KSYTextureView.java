/*
 * Stand-in for the KSYun video player SDK's KSYTextureView (the native player view can't be had).
 * It takes the URL, keeps the player state in mCurrentState and reports each step to the
 * listeners on the main thread: prepareAsync -> onPrepared, start -> playing, stop/release ->
 * idle, reload -> info 50001. A prepare without a URL reports an error.
 */
package com.ksyun.media.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Plays nothing: prepare succeeds on the next main-loop turn without reading the URL, start only
 * sets the state, and the completion, buffering, seek and size listeners are stored but never
 * called, whereas the SDK's view decodes the stream and reports those events.
 */
public class KSYTextureView extends FrameLayout {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    public int mCurrentState = STATE_IDLE;

    private final KSYMediaPlayer player = new KSYMediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IMediaPlayer.OnPreparedListener onPrepared;
    private IMediaPlayer.OnCompletionListener onCompletion;
    private IMediaPlayer.OnBufferingUpdateListener onBuffering;
    private IMediaPlayer.OnSeekCompleteListener onSeekComplete;
    private IMediaPlayer.OnVideoSizeChangedListener onSizeChanged;
    private IMediaPlayer.OnErrorListener onError;
    private IMediaPlayer.OnInfoListener onInfo;
    private int rotateDegree;
    private int scalingMode;
    private int bufferTimeMax;
    private int prepareTimeout, readTimeout;
    private boolean screenOnWhilePlaying;

    public KSYTextureView(Context context) {
        super(context);
    }

    public KSYTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataSource(String path) throws IOException {
        player.dataSource = path;
    }

    public String getDataSource() { return player.dataSource; }

    public void prepareAsync() {
        if (player.dataSource == null || player.dataSource.isEmpty()) {
            mCurrentState = STATE_ERROR;
            handler.post(() -> { if (onError != null) onError.onError(player, 1, 0); });
            return;
        }
        mCurrentState = STATE_PREPARING;
        handler.post(() -> {
            if (mCurrentState != STATE_PREPARING) return;
            mCurrentState = STATE_PREPARED;
            if (onPrepared != null) onPrepared.onPrepared(player);
        });
    }

    public void start() {
        if (mCurrentState == STATE_PREPARED || mCurrentState == STATE_PAUSED
                || mCurrentState == STATE_PLAYBACK_COMPLETED) {
            mCurrentState = STATE_PLAYING;
        }
    }

    public void stop() {
        mCurrentState = STATE_IDLE;
    }

    public void release() {
        mCurrentState = STATE_IDLE;
        player.dataSource = null;
    }

    public void reload(String path, boolean flushBuffer, KSYMediaPlayer.KSYReloadMode mode) {
        player.dataSource = path;
        handler.post(() -> { if (onInfo != null) onInfo.onInfo(player, IMediaPlayer.MEDIA_INFO_RELOADED, 0); });
    }

    /**
     * Always 0 in this stub, where the SDK returns the length of the prepared media.
     */
    public long getDuration() { return 0; }
    public int getVideoWidth() { return player.getVideoWidth(); }
    public int getVideoHeight() { return player.getVideoHeight(); }

    public void setDecodeMode(KSYMediaPlayer.KSYDecodeMode mode) { player.decodeMode = mode; }
    /**
     * Only stored in this stub; the picture is not turned as in the SDK's view.
     */
    public void setRotateDegree(int degree) { rotateDegree = degree; }
    public int getRotateDegree() { return rotateDegree; }
    public void setVideoScalingMode(int mode) { scalingMode = mode; }
    public void setBufferTimeMax(float seconds) { bufferTimeMax = (int) seconds; }
    public void setTimeout(int prepareTimeout, int readTimeout) {
        this.prepareTimeout = prepareTimeout;
        this.readTimeout = readTimeout;
    }
    public void setScreenOnWhilePlaying(boolean on) { screenOnWhilePlaying = on; }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) { onPrepared = l; }
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) { onCompletion = l; }
    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) { onBuffering = l; }
    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) { onSeekComplete = l; }
    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener l) { onSizeChanged = l; }
    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) { onError = l; }
    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) { onInfo = l; }
}
