/*
 * Embeds a KSY texture-view video player in a layout described by a TreeNode, and can move it into
 * a full-screen overlay and back. create works out the player's rectangle with the parent layout's
 * scaling helpers, keeps it in oriparam and builds the player through initPlayerView. Trigger code
 * 666 rebuilds the player at 90 degrees inside a black layout added to the activity content and
 * hides the input root. The back image undoes this and restores oriparam. Disappearing stops and
 * releases the player; appearing rebuilds it if needed and, after a delay, loads or resumes the
 * current device's video_uri, while listeners start, stop or retry playback.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionMngInput;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.player.util.QosObject;
import com.mivenex.player.util.QosThread;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;
import com.ksyun.media.player.KSYTextureView;

import java.io.IOException;

public class CreatorAbsMediaVodTexture extends IViewCreator implements IAction.Delegate {

    static final String TAG = "mediavod";
    /**************播放参数配置**************************/
    private boolean mPlayerPanelShow = false;
    /**
     * Set when viewDidDisappear releases the player; viewDidAppear reads it to rebuild the
     * released view before playing again.
     */
    private boolean mPause = false;
    private boolean mmute = false;
    private boolean useHwCodec = false;

    // 分辨率

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * Replaced on every initPlayerView with a thread that reports to mHandler; onPrepared starts
     * it only if it is not already alive.
     */
    private QosThread mQosThread;
    private Surface mSurface = null;

    /**
     * Replaced by each initPlayerView call, so a reference to an older instance points at a
     * released player.
     */
    private KSYTextureView _view = null;// 使用Texture View渲染 (可缩放，可旋转，可透明)

    /***********Full screen view*************/
    private SurfaceHolder mSurfaceHolder = null;

    /**
     * Embedded rectangle computed once in create; the back button reuses it to put the player back
     * where it was.
     */
    RelativeLayout.LayoutParams oriparam;
    /**
     * Black, clickable container that holds the player and the back image while in full screen.
     */
    MyRelativeLayout _fullbg;
    LImageView _imgback;
    int _idx;
    int _input;

    private TextureView mVideoTextureView = null;

    private SurfaceTexture mSurfaceTexture = null;

    private Handler mHandler;
    private ViewGroup decorView;

    String _simg;
    String _sbg;
    /**
     * Only set in viewDidAppear when a source is loaded from state 0; both full-screen transitions
     * reload from this value.
     */
    private String _url = "";

    /**
     * Rotation passed to the last initPlayerView, reapplied when the player reports a rotation
     * change in onInfo.
     */
    private int mRotate = 0; // 旋转角度

    Context mContext;

    /**
     * Recomputes the same rectangle as create, without the valign centering, and applies it to
     * whichever player instance is current.
     */
    @Override
    public void onResize() {
        MyRelativeLayout parent = _parent;

        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        // A zero width falls back to the edge distance. Example: width 0, left 10, right 110 give
        // w 100; heights work the same way from top and bottom.
        if (w < 0.001)
            w = _node.getFloat("right") - _node.getFloat("left");
        if (h < 0.001)
            h = _node.getFloat("bottom") - _node.getFloat("top");

        // y and the height both take the scaled width imgw, so the width must be scaled before
        // them.
        float x = parent.getX(_node.getFloat("left"),w,h);
        float imgw = parent.getW(w, w, h);
        float y = parent.getY(_node.getFloat("top"), imgw,w,h);
        float imgh = parent.getH(h, imgw, w, h);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int)x;
        param.topMargin = (int)y;
        param.width = (int)imgw;
        param.height = (int)imgh;
        _view.setLayoutParams(param);

    }

    TreeNode _node;
    /**
     * Returns the vertical space the player takes up: imgh when hasspace is "1", otherwise 0 so
     * later items are not pushed down.
     */
    @Override
    public int create(int idx, MyRelativeLayout widget, TreeNode node, Rect rectValid, float scale)
    {
        super.create(idx, widget, node, rectValid, scale);
        mContext = widget.getContext();
        _node = node ;
        _imgback = new LImageView(widget.getContext());

        _fullbg = new MyRelativeLayout(widget.getContext());
        _fullbg.setBackgroundColor(DensityUtil.getArgb("000000"));
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _fullbg.setClickable(true);
        param.leftMargin = 0;

        // The back button is a square of back_size times the widget scale, pinned to the
        // bottom-left. Example: back_size 40 and _sx 1.5 give 60 px, with topMargin set to the app
        // height minus 60.
        param.width = param.height = (int)(_node.getInt("back_size") * widget._sx);
        param.topMargin = MainActivity.appheight() - param.height;

        String imgback = _node.get("image.back");
        _imgback.setImage(imgback);
        _imgback.setLayoutParams(param);
        // Leaves full screen: shows the input root again, removes the overlay, and puts a new
        // unrotated player back into the parent at oriparam.
        _imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout root = ActionMngInput.getRoot();
                if (root != null)     // 没有创建完成
                    root.setVisibility(View.VISIBLE);


                // fullscreen view -> back
                ViewGroup content = (ViewGroup)MainActivity.topActivity().getWindow().getDecorView().findViewById(android.R.id.content); // directly from activity
                decorView = content;
                decorView.removeView(_fullbg);
                _fullbg.removeView(_imgback);
                _fullbg.removeView(_view);
                // Must come after the removals: initPlayerView releases the full-screen player and
                // builds a fresh one, which is then added with the saved rectangle.
                initPlayerView(0);
                _parent.addView(_view, oriparam);
                _view.setRotateDegree(0);

                // The source is set again after 500 ms, and tmload is reset so the onError retry
                // window counts from this load.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _view.setDataSource(_url);
                            _view.prepareAsync();
                            tmload = System.currentTimeMillis();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        });
        _idx = idx;
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if (w < 0.001)
            w = node.getFloat("right") - node.getFloat("left");
        if (h < 0.001)
            h = node.getFloat("bottom") - _node.getFloat("top");

        float x = widget.getX(_node.getFloat("left"),w,h);
        float imgw = widget.getW(w, w, h);
        float y = widget.getY(_node.getFloat("top"), imgw,w,h);
        float imgh = widget.getH(h, imgw, w, h);

        // This centres on the scaled height imgh. Example: widget height 800 and imgh 200 give y
        // 300.
        if (_node.get("valign").equals("center"))
        {
            y = (widget.getHeight() - imgh)/2;
        }

        oriparam = (new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        oriparam.leftMargin = (int)x;
        oriparam.topMargin = (int)y;
        oriparam.width = (int)imgw;
        oriparam.height = (int)imgh;

        // What 1 hides the player panel flag; what 2 with a QosObject returns early while the
        // panel is hidden and otherwise does nothing further.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        mPlayerPanelShow = false;
                        break;
                    case 2:
                        if(msg.obj instanceof QosObject) {
                            QosObject info = (QosObject) msg.obj;
                            if (!mPlayerPanelShow)
                                return;

                        }
                }
            }
        };

        // Must run before addView, because _view holds no player until initPlayerView creates one.
        initPlayerView(0);


        widget.addView(_view, oriparam);
        if (node.get("hasspace").equals("1"))
            return (int)imgh;
        else
            return 0;

    }

    /**
     * Always reports false.
     */
    @Override
    public boolean verify() {
        return false;
    }

    /**
     * Releases any previous player, then builds a new one that is not attached to any parent, so
     * callers add it themselves. The view is created at 90 degrees whatever rotate is; the
     * argument is only kept in mRotate for onInfo.
     */
    protected void initPlayerView(int rotate) {
        if (_view != null) {
            _view.release();
        }
        mRotate = rotate;

        _view = new KSYTextureView(_parent.getContext());

        _simg = _node.get("visibile.default");
        if (!_simg.equals("1"))
            _view.setVisibility(View.GONE);
        // A value in "alpha" of at least 0.1 overrides style.alpha. Example: style.alpha 0.5 with
        // alpha 0.8 gives 0.8; with alpha 0 the 0.5 stays.
        if (_node.has("style.alpha"))
            _view.setAlpha(_node.getFloat("style.alpha"));
        if (_node.getFloat("alpha") >=0.1)
            _view.setAlpha(_node.getFloat("alpha"));
        // Either "click" or "clickable" set to "1" makes a tap run the node's configured view
        // action.
        if (_node.get("click").equals("1") || _node.get("clickable").equals("1")) //clickable
            _view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    CmdHelper.viewAction(_idx, _widget, _node, null, _trans);
                }
            });

        _view.setKeepScreenOn(true);

        _view.setBackgroundResource(MainActivity._mainAct.getIcon());

        // Each rebuild gets its own QoS thread tied to the shared mHandler.
        mQosThread = new QosThread(mContext, mHandler);

        _view.setRotateDegree(90);
        _view.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        _view.setOnCompletionListener(mOnCompletionListener);
        _view.setOnPreparedListener(mOnPreparedListener);
        _view.setOnInfoListener(mOnInfoListener);
        _view.setOnVideoSizeChangedListener(mOnVideoSizeChangeListener);
        _view.setOnErrorListener(mOnErrorListener);
        _view.setOnSeekCompleteListener(mOnSeekCompletedListener);
        _view.setScreenOnWhilePlaying(true);
        _view.setBufferTimeMax(5);
        _view.setTimeout(5, 30);

        useHwCodec = true;
        Log.e(TAG, "Hardware !!!!!!!!");
        // Decoding is left to the player's auto mode, even though useHwCodec is set to true just
        // above.
        _view.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_AUTO);
    }

    /**
     * Shows or hides the player from a data node through the "visibile" subtree. Returns false
     * only for a null node; nothing changes unless style.dimage.mode is empty and a field is
     * configured.
     */
    @Override
    public boolean updateField(TreeNode node) {
        TreeNode visibile = _node.node("visibile");

        String value = "0";
        String field_name = _node.get("field");

        if (node == null)
            return false;
        if (_node.get("style.dimage.mode").isEmpty() && !field_name.isEmpty()) {
            String field_value = "";
            // In sys_sync mode the values of field, field1, field2 and so on are concatenated; the
            // loop stops once the next configured field has no value in the data node.
            if (visibile.get("field").equals("sys_sync")) {
                int idx = 0;
                field_name = _node.get("field");
                do {
                    field_value += node.get(field_name);
                    idx++;
                    field_name = _node.get("field" + idx);
                } while (!node.get(field_name).isEmpty());
            } else
                field_value = node.get(field_name);

            // With bool compare a positive integer maps to "1"; zero, negatives and unparsable
            // text all leave or set "0", since the exception is swallowed.
            if (visibile.get("compare").equals("bool")) {
                try {
                    if (Integer.parseInt(field_value) > 0)
                        value = "1";
                    else
                        value = "0";
                }
                catch (Exception e)
                {

                }
            } else
                value = field_value;

            // An empty value looks up the "empty" key when visibile defines one, otherwise
            // "default".
            if (value.isEmpty()) {
                value = "empty";
                if (visibile.get("empty").isEmpty())
                    value = "default";
            }

            // Unknown keys fall back to "default"; only "1" or "true" in any case shows the view,
            // and anything else hides it.
            String simg = visibile.get(value);
            if (simg.isEmpty())
                simg = visibile.get("default");
            if (simg.equals("1") || simg.equalsIgnoreCase("true")) {
                if (_view.getVisibility() != View.VISIBLE)
                    _view.setVisibility(View.VISIBLE);
            } else {
                if (_view.getVisibility() != View.GONE) {
                    _view.setVisibility(View.GONE);
                }
            }
        }
        return true;
    }


    /**
     * When the player was released on disappear, it is rebuilt first; then, after 6 s, the current
     * device's video_uri is loaded or resumed.
     */
    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        int state = _view.mCurrentState;
        if (_view != null) {
            // A player released on disappear is replaced by a new view in the same place.
            if (mPause) {
                // Parent, index, layout params and visibility are read before removeView so the
                // replacement lands in the same slot and state.
                ViewGroup holder = (ViewGroup) _view.getParent();
                ViewGroup.LayoutParams lp = _view.getLayoutParams();
                int pos = holder != null ? holder.indexOfChild(_view) : -1;
                int vis = _view.getVisibility();
                if (holder != null)
                    holder.removeView(_view);
                _view = null;
                initPlayerView(mRotate);
                _view.setVisibility(vis);
                if (holder != null)
                    holder.addView(_view, pos, lp);
                mPause = false;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TreeNode dev = UtilsField.curdev();
                    if (dev != null) {
                        try {
                            String uri = dev.get("video_uri");
                            if (!uri.isEmpty()) {
                                // At state 0 the source is set and prepared, and tmload is
                                // stamped; any other state just resumes with start.
                                if (_view.mCurrentState == 0)
                                {
                                    _url = uri;
                                    _view.setDataSource(uri);
                                    _view.prepareAsync();
                                    tmload = System.currentTimeMillis();
                                } else
                                {
                                    _view.start();
                                    mPause = false;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 6000);
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        int state = _view.mCurrentState;
        if (_view != null) {
            _view.stop();
            state = _view.mCurrentState;
            mPause = true;
            _view.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The action delegate callbacks take no action for this view.
     */
    @Override
    public void beginExecute(int code, TreeNode n) {

    }

    @Override
    public void endExecute(int code, TreeNode n) {

    }

    @Override
    public void finishExecute(int code, TreeNode n) {

    }

    @Override
    public void exceptinExecute(int code, TreeNode n) {

    }

    @Override
    public String getLabel() { return null;}

    @Override
    public boolean setField(TreeNode data) {return true;}

    /**
     * Time of the last setDataSource/prepareAsync; 0 means no load yet, which turns off the error
     * retry.
     */
    long tmload = 0;
    @Override
    public void onTrigger(int code, TreeNode n) {

        super.onTrigger(code, n);
        // The player fills the width above the back button. Example: app height 1920, back_size 40
        // and _sx 1.5 give a height of 1860.
        if (code == 666) // full screen click
        {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            param.leftMargin = 0;
            param.topMargin = 0;

            param.width = MainActivity._width;
            param.height = (int)(MainActivity._app_height - (_node.getInt("back_size") * _parent._sx));
            // fullscreen view

            ViewGroup content = (ViewGroup)MainActivity.topActivity().getWindow().getDecorView().findViewById(android.R.id.content); // directly from activity

            _parent.removeView(_view);
            _view.setRotateDegree(90);
            // Builds a new player with mRotate 90 so later rotation-change events keep the
            // full-screen orientation.
            initPlayerView(90);

            RelativeLayout root = ActionMngInput.getRoot();
            if (root != null)
                root.setVisibility(View.GONE);

            decorView = content;
            // The back image is added before the player and the overlay covers the full app size,
            // placed in the activity content instead of the parent.
            _fullbg.addView(_imgback);
            _fullbg.addView(_view, param);


            param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            param.leftMargin = 0;
            param.topMargin = 0;

            param.width = MainActivity._width;
            param.height = MainActivity._app_height;
            decorView.addView(_fullbg, param);

            // The new player loads the stored _url after 100 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        _view.setDataSource(_url);
                        _view.prepareAsync();
                        tmload = System.currentTimeMillis();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, 100);



        }
    }



    /************************************以下播放流程处理*************************************/
    private IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
        // Records the video size, applies the scaling mode and starts playback. The isAlive check
        // stops a second start of a running thread, which Thread.start would reject.
        @Override
        public void onPrepared(IMediaPlayer mp) {
            Log.d(TAG, "OnPrepared");
            mVideoWidth = _view.getVideoWidth();
            mVideoHeight = _view.getVideoHeight();
            _view.setVideoScalingMode(2);
            _view.start();

            if (mQosThread != null) {
                if(!mQosThread.isAlive())
                    mQosThread.start();
            }

        }
    };

    /**
     * buf percent
     **/
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {

            long duration = _view.getDuration();
            long progress = duration * percent / 100;
        }
    };

    /**
     * you can check resolution
     **/
    private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int _width, int _height, int sar_num, int sar_den) {
            // Only acts once onPrepared has stored a nonzero size and the new size differs; the
            // new size is then read back from the player.
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                if (_width != mVideoWidth || _height != mVideoHeight) {
                    mVideoWidth = mp.getVideoWidth();
                    mVideoHeight = mp.getVideoHeight();
                    if (_view != null) {
                        _view.setVideoScalingMode(2);
                    }
                }
            }
        }
    };

    /**
     * seek end
     **/
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompletedListener = new IMediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            Log.e(TAG, "onSeekComplete...............");
        }
    };


    /**
     * video end
     **/
    private IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
        // Playback stops at the end instead of looping.
        @Override
        public void onCompletion(IMediaPlayer mp) {
            _view.stop();
        }
    };

    /**
     * you can set error listener
     */
    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        // An error within 15 s of the last load stops now and schedules start after 3 s; later
        // errors only stop. Example: load at t, error at t+4 s gives a retry at t+7 s; an error at
        // t+20 s just stops. Returns false in both cases.
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.e(TAG, "OnErrorListener, Error:" + what + ",extra:" + extra);
            if (tmload > 0 && System.currentTimeMillis() - tmload < 15000)
            {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "OnErrorListener, Error: retry");
                        _view.start();
                    }
                }, 3000);
                _view.stop();
            }
            else
                _view.stop();
            return false;
        }
    };

    /**
     * Every branch returns false; only two cases act beyond logging.
     */
    public IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener()
    {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {

            switch (what) {
                case 701:
                    Log.d(TAG, "Buffering Start.");
                    break;
                case 702:
                    Log.d(TAG, "Buffering End.");
                    break;
                case 10002:
                    Log.d(TAG, "Audio Rendering Start.");
                    break;
                case 50001:
                    Log.d(TAG, "Succeed to reload video.");
                    return false;
                case 40020:
                    Log.d(TAG, "Audio MEDIA_INFO_SUGGEST_RELOAD Start.");
                    if (_view != null)
                    {
                        TreeNode dev = UtilsField.curdev();
                        if (dev != null) {
                            String uri = dev.get("video_uri");
                            if (!uri.isEmpty()) {
                                // A reload is done from the current device's video_uri rather than
                                // _url, and is skipped when no device or URI is set.
                                _view.reload(uri, false, KSYMediaPlayer.KSYReloadMode.KSY_RELOAD_MODE_ACCURATE);
                            }
                        }
                    }
                    return false;
                case 10001:
                    Log.e("ROTATION_CHANGED", what + "  " + extra);
                    // The player's rotation is forced back to the one stored by the last
                    // initPlayerView.
                    if (_view != null)
                        _view.setRotateDegree(mRotate);
                    Log.d(TAG, "Buffering Start.");
                    break;

                default:
                    return false;
            }
            return false;
        }
    };
}
