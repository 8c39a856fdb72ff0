/*
 * Runs a firmware update screen. The user picks a file, which is split into a header, version,
 * info and data part, hex-encoded and announced through BLESend.initFrimUpdate. onBleMsg then
 * reacts to each device reply by its code. It updates the tips text and progress bar, sends the
 * file info, streams the data in 128-byte blocks through sendFirm, and ends with a check request.
 * viewDidLoad must run findView, checkView, initView and initTitleView in that order, because each
 * step uses views or sizes made by the one before. The upload position, hex strings and step flags
 * are shared fields that the file callback, the button handlers and the message handler all read
 * and change.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BleCY02;
import com.mivenex.ble.IBleCmd;
import com.mivenex.jbs.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * FileSelectUtils.Call brings the onFileSelect callback, and IBleCmd.OnBleMsg brings onBleMsg,
 * which receives every device reply during an update.
 */
public class FirmwareController extends ConfigController implements FileSelectUtils.Call,IBleCmd.OnBleMsg{
    protected Context	_context;
    protected TextView	_flab;
    protected TextView	_fver;
    protected Button	_file;
    protected TextView	_tlab;
    protected TextView	_tver;
    protected Button	_tupd;
    protected Button	_fupd;
    protected ProgressBar _prob;
    protected TextView	_tips;

    protected boolean	_setbg	  = false;
    /**
     * showView sets this to 1 only while _vid is -1.
     */
    protected int		_showView = 0;
    protected String    _tstr;
    /**
     * _width and _height are set in checkView to the full screen width and the app height minus
     * the title height. setView places every child as a fraction of these two values.
     */
    protected float	_width;
    protected float	_height;

    protected ScrollView		_scroll;
    protected MyApplication _app;
    protected RelativeLayout _root;
    protected MyRelativeLayout _layout;
    protected View _baseView;

    public FirmwareController(Context context) {
        super(context);
        _context = context;
        // The constructor already starts the periodic timer; viewDidAppear calls checkThread again
        // after viewDidDisappear has cancelled it.
        checkThread();
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    private Timer _timer;
    /**
     * Guards _timer in both checkThread and viewDidDisappear, so creating and cancelling the timer
     * cannot overlap.
     */
    private Lock _lock = new ReentrantLock();

    /**
     * Creates the shared timer when none is running. The lock keeps two callers from both seeing it as
     * null. It ticks every 2000 ms after a first 2000 ms delay.
     */
    public void checkThread() {
        _lock.lock();

        if (_timer == null) {
            _timer = new Timer();
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // periodic tick, currently no work
                        }
                    });
                }
            }, 2000, 2000);
        }
        _lock.unlock();
    }

    @Override
    protected void findView() {
        // Clearing the children first keeps a second call from stacking another title bar and
        // scroll view. The title is added before the scroll view.
        removeAllViews();
        _root = this;
        _titleView = new TitleBarView(this.getContext());
        _scroll = new ScrollView(this.getContext());

        addView(_titleView);
        addView(_scroll);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.width = ConfigActivity._width;
        lp.height = ConfigActivity.appheight();
        // The controller fills the screen width and the app height that ConfigActivity reports.
        setLayoutParams(lp);
        setBackgroundColor(this.getResources().getColor(R.color.white));
    }

    protected void initTitleView() {
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(true);
            }
        });
    }

    protected void showView() {
        if (( _vid == -1 )) {
            _showView = 1;
        }
    }

    protected void checkView() {
        Rect v = new Rect();

        // The title height starts from the dimension resource and is raised to the configured
        // titlebar height when that is larger. For example, 48 px from the resource and 30 dip at
        // density 3 give th = 90.
        int th = (int)getResources().getDimension(R.dimen.fragment_title_head);

        // Without a context or view config, nothing below runs, so _layout, _width and _height
        // keep whatever values they had before.
        if (_context == null || _vcfg == null)
            return;

        if (_vcfg.has("titlebar.layout.height")) {
            int h = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (h > th) th = h;
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // In full-screen mode the title bar also covers the status bar area, so its height adds
        // ConfigActivity._sttop to th.
        if (ScreenUtil.showFullScreen()) {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._width;
            lp.height = ConfigActivity._sttop + th;
        } else {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._width;
            lp.height = th;
        }
        _titleView.setLayoutParams(lp);

        v.left = 0;
        v.top = 0;
        v.right = ConfigActivity._width;
        v.bottom = th;
        // The title bar's own view rect spans the full width and th only, without _sttop.
        _titleView.initView(v);

        String bg = _vcfg.get("background.image");
        // A non-empty background.image replaces the root background with the loaded drawable.
        if (!bg.isEmpty()) {
            _root.setBackgroundResource(0);
            _root.setBackground( ImageLoader.getDrawable(ConfigActivity.topActivity(), bg) );
        }

        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        slp.leftMargin = 0;
        slp.topMargin = 0;
        // _width and _height are captured before the optional percentage narrowing below. setView
        // therefore lays out children against the full screen width, even when the layout itself
        // is made narrower.
        _width = slp.width = ConfigActivity._width;
        _height = slp.height = ConfigActivity.appheight() - th;

        v.set(0, 0, ConfigActivity._width, slp.height);
        _layout = new MyRelativeLayout(this.getContext());
        _layout._iw = ConfigActivity._width;
        _layout._ih = slp.height;
        _layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");

        if (_vcfg.has("layout")) {
            // Although the check reads _vcfg, the width percentage, the four insets and the
            // background are read from _cfg, and the insets are converted from dip to pixels.
            int vwidth = _cfg.getInt("layout.width");
            int l   = DensityUtil.dip2px(this.getContext(), _cfg.getInt("layout.left"));
            int t   = DensityUtil.dip2px(this.getContext(), _cfg.getInt("layout.top"));
            int r   = DensityUtil.dip2px(this.getContext(), _cfg.getInt("layout.right"));
            int bom = DensityUtil.dip2px(this.getContext(), _cfg.getInt("layout.button"));
            String bk = _cfg.get("layout.background");
            String va = _vcfg.get("layout.valign");

            // The string "transparent" picks the transparent drawable. A leading '@' looks up a
            // resource and applies it only when the id is positive. Any other non-empty value is
            // loaded as an image.
            if (bk.equalsIgnoreCase("transparent")) {
                _layout.setBackgroundResource(R.drawable.transparent);
            } else if (!bk.isEmpty()) {
                int img;
                if (bk.charAt(0) == '@') {
                    img = ResUtil.getDraw(bk);
                    if (img > 0) {
                        _layout.setBackgroundResource(img);
                    }
                } else {
                    _layout.setBackground( ImageLoader.getDrawable(ConfigActivity.topActivity(), bk) );
                }
            }

            // A positive layout.width is a percentage of the screen, centred by the left margin.
            // For example, width 1080 and 80 give slp.width = 864 and leftMargin = 108.
            if (vwidth > 0) {
                slp.width = slp.width * vwidth / 100;
                slp.leftMargin = (ConfigActivity._width - slp.width) / 2;
            }
            v.set(l, t, slp.width - r, slp.height - bom);
        } else {
            v.set(0, 0, slp.width, slp.height);
        }

        _titleView.setConfig(this, _vcfg);

        // setView needs the new _layout and the _width and _height set above, so it must stay
        // after them.
        setView();

        _layout.setLayoutParams(slp);

        RelativeLayout.LayoutParams scp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The scroll view gets the same centring offset, keeps the full screen width, and starts
        // just below the title height.
        scp.leftMargin = (ConfigActivity._width - slp.width) / 2;
        scp.topMargin = th;
        scp.width = ConfigActivity._width;
        scp.height = ConfigActivity.appheight() - th;
        _scroll.setLayoutParams(scp);
        _scroll.addView(_layout);
        _scroll.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Creates the nine widgets and places them in _layout in rows 50 dp tall. Each row is offset
     * by 5% of _width from the top.
     */
    protected void setView() {
        _flab = new TextView(_context);
        _fver = new TextView(_context);
        _file = new Button(_context);
        _tlab = new TextView(_context);
        _tver = new TextView(_context);
        _tupd = new Button(_context);
        _fupd = new Button(_context);
        _prob = new ProgressBar(_context);
        _tips = new TextView(_context);

        _prob.setIndeterminate(false);
        _prob.setProgressDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
        _prob.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));

        //读取文件版本
        float _height_btn = DensityUtil.dip2px(_context, 50);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Row one at width 1000: the label spans 50 to 300, the file version 300 to 700, and the
        // select button 800 to 950.
        lp.leftMargin = (int) (_width * 0.05f);
        lp.topMargin = (int) (_width * 0.05f);
        lp.width = (int) (_width *0.25f);
        lp.height = (int)_height_btn;
        _flab.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) (_width * 0.2f + _width * 0.05f * 2);
        lp.topMargin = (int) (_width * 0.05f);
        lp.width = (int) (_width * 0.55f - _width * 0.05f * 3);
        lp.height = (int)_height_btn;
        _fver.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) (_width * 0.8f);
        lp.topMargin = (int) (_width * 0.05f);
        lp.width = (int) (_width *0.2f - _width * 0.05f);
        lp.height = (int)_height_btn;
        _file.setLayoutParams(lp);

        //当前版本
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Row two sits one button height lower. The label spans 50 to 300 and the device version
        // runs from 300 to the right edge at 1000 when the width is 1000.
        lp.leftMargin = (int) (_width * 0.05f);
        lp.topMargin = (int) (DensityUtil.dip2px(_context, 50) + _width * 0.05f);
        lp.width = (int) (_width*0.25f);
        lp.height = (int)_height_btn;
        _tlab.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) (_width * 0.05f + _width*0.25f);
        lp.topMargin = (int) (DensityUtil.dip2px(_context, 50) + _width * 0.05f);
        lp.width = (int) (_width*0.75f - _width * 0.05f);
        lp.height = (int)_height_btn;
        _tver.setLayoutParams(lp);


        //升级
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Row three holds the update and mode buttons at 15% and 55% of the width, each 30% wide.
        lp.leftMargin = (int) (_width * 0.15f);
        lp.topMargin = (int) (DensityUtil.dip2px(_context, 50) * 2 + _width * 0.05f);
        lp.width = (int) (_width*0.3f);
        lp.height = (int)_height_btn;
        _tupd.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) (_width * 0.55f);
        lp.topMargin = (int) (DensityUtil.dip2px(_context, 50) * 2 + _width * 0.05f);
        lp.width = (int) (_width * 0.3f);
        lp.height = (int) _height_btn;
        _fupd.setLayoutParams(lp);

        // The progress bar sits one row under the mode button, at the same x position and width.
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) (_width * 0.55f);
        lp.topMargin = (int) (DensityUtil.dip2px(_context, 50) * 3 + _width * 0.05f);
        lp.width = (int) (_width * 0.3f);
        lp.height = (int) _height_btn;
        _prob.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) (_width * 0.05f);
        lp.topMargin = (int) (DensityUtil.dip2px(_context, 50) * 4 + _width * 0.05f);
        lp.width = (int) (_width * 0.9f);
        // The tips area starts at row five and takes the rest of _height, 90% of the width wide.
        lp.height = (int)(_height - (DensityUtil.dip2px(_context, 50) * 4 + _width * 0.05f));
        _tips.setLayoutParams(lp);

        _layout.addView(_flab);
        _layout.addView(_fver);
        _layout.addView(_file);
        _layout.addView(_tlab);
        _layout.addView(_tver);
        _layout.addView(_tupd);
        _layout.addView(_fupd);
        _layout.addView(_prob);
        _layout.addView(_tips);

        _flab.setTextColor(getContext().getResources().getColor(R.color.black));
        _fver.setTextColor(getContext().getResources().getColor(R.color.black));
        _file.setTextColor(getContext().getResources().getColor(R.color.black));
        _tlab.setTextColor(getContext().getResources().getColor(R.color.black));
        _tver.setTextColor(getContext().getResources().getColor(R.color.black));
        _tupd.setTextColor(getContext().getResources().getColor(R.color.black));
        _fupd.setTextColor(getContext().getResources().getColor(R.color.black));
        _tips.setTextColor(getContext().getResources().getColor(R.color.black));

        _flab.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        _fver.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        _tlab.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        _tver.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Tips are top-aligned because step messages are appended to them as new lines.
        _tips.setGravity(Gravity.LEFT | Gravity.TOP);

        _flab.setText(Lang.get("lang.device.firmware.file_ver"));
        _file.setText(Lang.get("lang.device.firmware.select"));
        _tlab.setText(Lang.get("lang.device.firmware.term_ver"));
        _tupd.setText(Lang.get("lang.device.firmware.update"));
        _fupd.setText(Lang.get("lang.device.firmware.force_update"));
        _tips.setText(Lang.get("lang.device.firmware.tips"));
    }

    protected void initView() {
        _file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a new file resets the one-shot step flags, the block position and the
                // log text, so the next upload starts at byte 0. The points string keeps its
                // earlier dots.
                sl_info = true;
                sl_down = true;
                sl_check = true;
                sl_rest = true;
                n_pos = 0;
                _tstr = "";
                FileSelectUtils.getFile(FirmwareController.this);
            }
        });

        _tupd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button restarts the update flow with mode 1, while a file selection uses
                // mode 0.
                BLESend.initFrimUpdate(FirmwareController.this,1);
            }
        });

        _fupd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the static BleCY02.btencode flag and shows the new state on the button.
                // After the first click, the button no longer shows the force-update label.
                if(BleCY02.btencode) {
                    _fupd.setText("normal");
                    BleCY02.btencode = false;
                } else {
                    _fupd.setText("encode");
                    BleCY02.btencode = true;
                }
            }
        });

        // The result of canWrite is not used here, but onFileSelect does nothing unless it returns
        // true.
        Utils.canWrite();
    }

    protected void release() {
        // Once _vid is -1 the call does nothing, and setting it to -1 at the end makes a second
        // release a no-op.
        if (( _vid == -1 ))return;

        _layout.removeAllViews();
        ViewHelper.release(_vid);
        _vid = -1;
    }

    @Override
    public void viewDidLoad() {
        findView();

        checkView();

        initView();

        initTitleView();
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();

        // The registration is undone in viewDidDisappear. checkThread recreates the timer that
        // viewDidDisappear cancelled.
        UtilsField.regUpdate(this);
        checkThread();

        // Pulls the current device data at once instead of waiting for an update.
        refreshData(0, null);
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        UtilsField.unregUpdate(this);

        // The timer is set to null after cancelling so that the next checkThread builds a new one;
        // a cancelled Timer cannot be scheduled again.
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    @Override
    public void refreshData(int typ, TreeNode upds) {
        // Only views bound to "dev" refresh. They skip the refresh when there is no current device
        // or no title, and otherwise reread the device on the UI thread.
        if (_vcfg.get("bind").equals("dev")) {
            if (( UtilsField.curdev() == null || _title == null))return;
            else {
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        TreeNode app = UtilsField.curdev();
                        ViewHelper.updateField(_vid, app);

                        if (_titleView != null) _titleView.refreshData(app);
                    }
                });
            }
        }
    }

    /**
     * The parsed parts of the selected file: f_head is 4 bytes, f_ver 16, f_info 12, and f_data
     * holds the rest. s_info and s_data are their hex forms, two characters per byte, and onBleMsg
     * and sendFirm read them later.
     */
    InputStream f_in;
    DataInputStream f_data_in;
    File   f_file;
    int    fd_len;
    /**
     * n_proc is the progress bar maximum for the whole update.
     */
    int n_proc;
    byte[] f_head;
    byte[] f_ver;
    byte[] f_info;
    byte[] f_data;
    String s_info;
    String s_data;

    /**
     * Reads the stream in 4096-byte chunks until it returns -1 and returns every byte. The caller
     * still owns the stream and closes it.
     */
    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Override
    public void onFileSelect(Uri selectedFile) {
        // When canWrite is false, the selection is ignored without any message.
        if(Utils.canWrite()) {
            int file_len = 0;
            f_in = FileSelectUtils.getInput(_context,selectedFile);
            if (f_in != null) {
                try {
                    f_head = new byte[4];
                    // The whole stream is read first; its size is the full file length, and fd_len is derived from it.
                    byte[] all = readAll(f_in);
                    file_len = all.length;
                    f_data_in = new DataInputStream(new ByteArrayInputStream(all));

                    // Only files over 160 bytes are parsed. The fixed header is 4 head bytes, 16
                    // version bytes and 12 info bytes, which is 32 bytes in all, and everything
                    // after it is firmware data. initFrimUpdate below runs only for such files.
                    if (file_len > 160) {
                        f_data_in.readFully(f_head);
                        f_ver = new byte[16];
                        f_data_in.readFully(f_ver);
                        f_info = new byte[12];
                        f_data_in.readFully(f_info);
                        s_info = Hex.bytesToHexString(f_info);
                        // The data length is everything after the 32-byte header; a 1000-byte file
                        // gives fd_len = 968.
                        fd_len = file_len - 32;
                        f_data = new byte[fd_len];
                        f_data_in.readFully(f_data);
                        s_data = Hex.bytesToHexString(f_data);
                        // The progress maximum is 7 plus one step per 20 data bytes, because each
                        // byte takes two hex characters. With 968 bytes the hex string has 1936
                        // characters, so n_proc is 7 + 48 = 55. The data phase then ends at 6 +
                        // 968 / 20 = 54, which is n_proc - 1.
                        n_proc = 7 + s_data.length() / 40;
                        // The 16 version bytes are shown as UTF-8 text as they are, including any
                        // padding bytes.
                        _fver.setText(new String(f_ver, "UTF-8"));
                        _tstr = Lang.get("lang.device.firmware.step_version");
                        _tips.setText(_tstr);
                        _prob.setMax(n_proc);
                        _prob.setProgress(1);
                        BLESend.initFrimUpdate(this,0);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // read errors are ignored
                } finally {
                    // The input stream is closed whether parsing succeeded or failed.
                    try {
                        f_in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // When no stream can be opened for the selection, only a "file not exist" message
                // is shown.
                _tstr = Lang.get("lang.device.firmware.file_not_exist");
                _tips.setText(_tstr);
            }
        }
    }

    public final int MODE_GET_VERSION = 0;
    public final int MODE_GET_RAND = 1;
    public final int MODE_SET_RAND = 2;
    public final int MODE_WAIT_OPR = 3;
    public final int MODE_SEND_UPDATE = 4;
    public final int MODE_WAIT_FINISH = 5;
    public int _mode = 0;

    /**
     * n_pos is the byte offset of the next block in f_data, and n_len is the block size of 128
     * bytes. s_time records when the last block was sent, for the 5-second resend.
     */
    int n_pos = 0,n_len = 128;
    long s_time = 0;
    int n_retry = 0;
    /**
     * Returns len bytes starting at pos and leaves zeros past fd_len. For example, fd_len 300, pos
     * 256 and len 128 copy 44 bytes and leave 84 zeros. When pos is at or beyond fd_len, the
     * result is all zeros.
     */
    public byte[] getByte(int pos ,int len) {
        byte[] ret = new byte[len];
        int max = Math.min(len, fd_len - pos);
        for (int i = 0;i<max;i++) {
            ret[i] = f_data[pos + i];
        }
        return ret;
    }

    /**
     * Each flag lets the first reply of a step add that step's heading and then turns off. Later
     * replies of the same step only add dots. Only the select button sets them back to true.
     */
    public boolean sl_info = true,sl_down = true,sl_check = true,sl_rest = true;
    /**
     * A rolling string of up to ten dots, shown after _tstr but never stored in it; the eleventh
     * dot resets it to empty.
     */
    String points = "";
    @Override
    public void onBleMsg(IBleCmd.BtMsg msg) {
        // Dispatches on the reply's four-character code. UI changes are posted to the UI thread
        // through the top activity, while sends happen directly in this method.
        switch (msg.trcd) {
            //信息
            case "3401":
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if(sl_info) {
                            _tstr = _tstr + "\n" + Lang.get("lang.device.firmware.step_firminfo");
                            sl_info= false;
                        } else {
                            points =points + ".";
                        }
                        if(points.length() > 10)points = "";
                        _tips.setText(_tstr+points);
                        _prob.setProgress(5);
                    }
                });
                // Resends the file info: 8 hex characters of head, 32 of version and 24 of info,
                // 64 characters in all.
                BLESend.sendFirmInfo(Hex.bytesToHexString(f_head)+Hex.bytesToHexString(f_ver)+s_info);
                break;
            // resend the current data block when no reply came within 5 seconds
            case "3601":
                // A 3601 reply resends the current block only when more than 5000 ms have passed
                // since the last send; earlier replies are ignored. A '*' marks each resend in the
                // log.
                if(System.currentTimeMillis() - s_time > 5000) {
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            _tstr = _tstr + "*";
                            _tips.setText(_tstr);
                        }
                    });
                    sendFirm();
                }
                break;
            case "3701":
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        points =points + ".";
                        if(points.length() > 10)points = "";
                        _tips.setText(_tstr+points);
                        // 3701 and 3721 only move the progress bar to n_proc - 2 and n_proc - 1.
                        _prob.setProgress(n_proc -2);
                    }
                });
                break;
            case "3721":
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        points =points + ".";
                        if(points.length() > 10)points = "";
                        _tips.setText(_tstr);
                        _prob.setProgress(n_proc -1);
                    }
                });
                break;
            case "0000":
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _tstr = _tstr + "\n" + Lang.get("lang.device.firmware.step_firmres_fail");
                        _tips.setText(_tstr);
                        _prob.setProgress(n_proc -1);
                    }
                });
                // After a failure report, the update state is reset with no listener and mode 0.
                BLESend.initFrimUpdate(null,0);
                break;
            case "6205":
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The device's version comes back as hex in msg.value and is decoded
                            // to UTF-8 text for the terminal version field.
                            _tver.setText(new String(Hex.hexStringToBytes(msg.value), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        _tstr = _tstr + "\n" + Lang.get("lang.device.firmware.step_wait_update");
                        _tips.setText(_tstr);
                        _prob.setProgress(2);
                    }
                });
                break;
            case "6703":
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _tstr = _tstr + "\n" + Lang.get("lang.device.firmware.step_sharehand");
                        _tips.setText(_tstr);
                        _prob.setProgress(3);
                    }
                });
                break;
            case "6704":
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _tstr = _tstr +".";
                        _tips.setText(_tstr);
                        _prob.setProgress(4);
                    }
                });
                // 6704 moves progress to 4, clears the retry count and sends the file info that
                // opens the data phase.
                n_retry = 0;
                //发送文件信息
                BLESend.sendFirmInfo(Hex.bytesToHexString(f_head)+Hex.bytesToHexString(f_ver)+s_info);
                break;
            // 7401 adds the info and data headings once, then starts streaming with sendFirm at
            // the current n_pos. The send runs right away, while the text update is only queued on
            // the UI thread.
            case "7401":
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if(sl_info) {
                            sl_info= false;
                            _tstr = _tstr + "\n" + Lang.get("lang.device.firmware.step_firminfo");
                        } else {
                            points =points + ".";
                        }
                        if(points.length() > 10)points = "";
                        _tips.setText(_tstr+points);
                        _prob.setProgress(5);
                        if(sl_down) {
                            sl_down = false;
                            _tstr = _tstr + "\n" + Lang.get("lang.device.firmware.step_firmdata") + "\n";
                        }
                        else {
                            _tstr = _tstr + ".";
                        }
                    }
                });
                n_retry = 0;
                sendFirm();
                break;
            case "7601":
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The first two characters of msg.msg carry the result, so the reply needs
                        // at least two characters. "01" counts as accepted, and anything else logs
                        // a '-'.
                        if(msg.msg.substring(0,2).equals("01")) {
                            points =points + ".";
                            if(points.length() > 10)points = "";
                            _tips.setText(_tstr+points);
                            _prob.setProgress(6+n_pos / 20);
                        } else {
                            _tstr = _tstr + "-";
                            _tips.setText(_tstr);
                            _prob.setProgress(6+n_pos / 20);
                        }

                    }
                });
                // Only an accepted block moves n_pos forward by 128. Otherwise sendFirm sends the
                // same block again.
                if(msg.msg.substring(0,2).equals("01"))n_pos+=n_len;
                sendFirm();
                break;
            case "7701":
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if(msg.msg.substring(0,2).equals("01")) {
                            // The first successful 7701 reply adds the result heading, and later
                            // ones only add dots. Progress stays at n_proc - 2 in both branches.
                            if(sl_rest) {
                                sl_rest = false;
                            _tstr = _tstr + "\n" + Lang.get("lang.device.firmware.step_firmres");
                            } else {
                                points =points + ".";
                                if (points.length() > 10) points = "";
                            }
                            _tips.setText(_tstr+points);
                            _prob.setProgress(n_proc-2);
                        } else {
                            points =points + ".";
                            if(points.length() > 10)points = "";

                            _tips.setText(_tstr+points);
                            _prob.setProgress(n_proc-2);
                        }
                    }
                });
                break;
            case "7721":
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // A "01" result appends the success line. Other results only grow points,
                        // which this case does not display.
                        if(msg.msg.substring(0,2).equals("01")) {
                            _tstr = _tstr + "\n" + Lang.get("lang.device.firmware.step_firmres_suc");
                        } else {
                            points =points + ".";
                        }
                        if(points.length() > 10)points = "";
                        _tips.setText(_tstr);
                        _prob.setProgress(n_proc-1);
                    }
                });
                break;
        }
    }

    /**
     * Sends the next block as an 8-digit hex offset, a 4-digit hex length and the block's hex
     * data, clamped to the bytes that remain. With 1936 hex characters and n_pos 896, len becomes
     * (1936 - 1792) / 2 = 72, giving "00000380", "0048" and 144 data characters. Once n_pos
     * reaches 968, len is 0 and the check step starts.
     */
    public void sendFirm() {
        int len = n_len;
        if(len * 2  + n_pos * 2 >= s_data.length())len = (s_data.length() - n_pos * 2 )/ 2;
        Log.e("firmsend pos", n_pos + " len:" + len+ "max:" + s_data.length());
        if(len > 0) {
            // s_time changes only when a block is actually sent, which the 3601 resend timing
            // relies on.
            s_time = System.currentTimeMillis();
            BLESend.sendFirm(String.format("%08X%04X%s",n_pos,len,s_data.substring(n_pos * 2,n_pos * 2 + len * 2)));
        } else {
            // With nothing left to send, the log shows the check step, progress moves to n_proc -
            // 2, and an empty check request goes out.
            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                public void run() {
                    _tstr = _tstr + "\n" + Lang.get("lang.device.firmware.step_firmchk") + "\n";
                    _tips.setText(_tstr);
                    _prob.setProgress(n_proc - 2);
                }
            });
            BLESend.sendFirmCheck("");
        }
    }
}
