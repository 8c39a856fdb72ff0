/*
 * Builds a circular avatar view from a configuration node, adds it to the parent layout and
 * fetches the current user's avatar from a server on a background thread. create sets size,
 * visibility, a default image and alpha, plus a click handler that records the click time and
 * passes the click to CmdHelper. viewDidAppear schedules a fetch 1.5 s later. updateField restores
 * the default image when the user id has changed, and fetches again once more than 3 s have passed
 * since _load. The fetch thread and the UI thread share _load and _uid.
 */
package com.mivenex.ViewCreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FileLoader;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.CircleImageView;
import com.mivenex.View.MyRelativeLayout;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

public class CreatorAbsAvatar extends IViewCreator {
    int _idx = 0;
    int _inited = 0;
    int _input = 0;
    TreeNode _act;
    CircleImageView _view;
    String _sbg;
    String _simg;
    /**
     * Holds a millisecond time, 1 or 0. updateField reloads only while it is above zero, and a
     * value of 1 passes its three-second test at once.
     */
    long _load=System.currentTimeMillis();
    /**
     * User id whose avatar was last requested; updateField compares it with UtilsField.uid() to
     * notice a user change.
     */
    String _uid;
    Handler handler = new Handler();

    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) il;
        lp.topMargin = (int) it;
        lp.width = (int) iw;
        lp.height = (int)ih;
        _view.setLayoutParams(lp);
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rc, float fs) {
        super.create(idx, parent, node, rc, fs);
        _idx = idx;
        _uid = UtilsField.uid();
        _view = new CircleImageView(parent.getContext());
        _node = node;
        _parent = parent;

        initSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) il;
        lp.topMargin = (int) it;
        lp.width = (int) iw;
        lp.height = (int)ih;

        // 显示状态
        _simg = node.get("visibile.default");
        // Any value other than exactly "1", including an empty one, hides the view.
        if (!_simg.equals("1")){
         _view.setVisibility(View.GONE); //控制组件是否隐藏
        }

        _sbg = node.get("image.flush");
        // 缺省图
        _simg = node.get("image.default");
        // The default picture and the first fetch happen only when FileLoader.check("avatar.png")
        // returns false.
        if (!FileLoader.check("avatar.png")) {
            if (!_simg.isEmpty()) {
                _view.setImageBitmap(ImageLoader.getBitmap(parent.getContext(), _simg));
            }
            loadImg();
        }

        if(_node.has("style.alpha")){
            _view.setAlpha(_node.getFloat("style.alpha")); //设置透明度
        }

        // When "alpha" is 0.1 or more it overrides any "style.alpha" set just above.
        if(_node.getFloat("alpha")>=0.1){
            _view.setAlpha(_node.getFloat("alpha"));
        }

        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.canCamera(true)) {// 权限检查
                    // Stamping the click time lets updateField fetch the avatar again once 3 s
                    // have passed.
                    _load = System.currentTimeMillis();
                    CmdHelper.viewAction(_idx, _widget, _node, null, _trans);
                }
            }
        });

            //添加控件至父布局
            parent.addView(_view, lp);
            if (node.get("hasspace").equals("1"))
                return (int) ih;
            else
                return 0;

    }


    /**
     * Each call starts a new thread. The uid is passed along so the thread can record which user's
     * picture it handled.
     */
    private void loadImg (){
        String uid = UtilsField.uid();
        String avateUrl = Distribute.getUrl()+"/avatar/"+UtilsField.uid()+".png";
        LoadImage l = new LoadImage(avateUrl,uid);
        l.start();
    }


    @Override
    public void viewDidAppear() {
        //加载头像图片
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadImg();
                                }
                            }
                ,1500);
    }

    public class LoadImage extends Thread {
        public static final int SUCCESS = 200;
        public static final int ERROR = 404;
        private Handler handler;
        private int mWhat;
        private String result = "";
        private String httpUrl;
        private String uid;
        public LoadImage(String httpUrl,String uid) {
            this.uid = uid;
            this.httpUrl = httpUrl;
        }

        @Override
        public void run() {
            // The stream is closed in finally even if decoding throws. The bitmap is then applied
            // through runOnUiThread, because views may only be changed on the UI thread.
            try {
                final URL netUrl = new URL(httpUrl);
                final InputStream in = netUrl.openStream();
                final Bitmap bmp;
                try {
                    // BitmapFactory.decodeStream returns null for data it cannot decode; the null
                    // is still passed to setImageBitmap.
                    bmp = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                // Zero pauses updateField's reloads until the UI thread sets _load to 1.
                _load = 0;

                _uid = uid;
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _load = 1;
                        _view.setImageBitmap(bmp);
                    }
                });
            } catch (FileNotFoundException e) {
                // A missing file or a TLS failure sets _load to 0, so periodic retries stop. Other
                // exceptions leave _load as it was, so retries continue.
                _load = 0;
                _uid = uid;
            } catch (SSLHandshakeException e){
                _load = 0;
                _uid = uid;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public boolean verify() {

        return false;
    }

    @Override
    public boolean updateField(TreeNode node) {
        TreeNode visibile_node = _node.node("visibile");
        String field = _node.get("field"); //获取xml 文件中的对应field
        // A different current user brings back the default image. It also sets _load to 1, so the
        // check below fetches at once.
        if(!UtilsField.uid().equals(_uid)){
            _load = 1;
            _view.setImageBitmap(ImageLoader.getBitmap(_view.getContext(), _simg));
        }
        // 距上次加载超过3秒时重新加载头像
        long now = System.currentTimeMillis();
        // Example: a click at 10,000 ms and a call at 13,500 ms gives 3,500 > 3000, so it reloads.
        // With _load at 0 it never reloads.
        if(now-_load > 3000 && _load>0) {
            loadImg();
        }
        return true;
    }



    @Override
    public boolean setField(TreeNode node) {

        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }



}
