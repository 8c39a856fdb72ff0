/*
 * Builds one image view from a configuration tree node, places it in the parent layout, and later
 * changes what it shows as data arrives. create picks the first picture through a chain of checks:
 * a QR code, the about image, a dynamic-image mode, a default image, a remote URL downloaded on a
 * worker thread, a layer background, or a field name. It also sets alpha and click handlers.
 * updateField recomputes visibility from the node's "visibile" table and the image from data
 * values, and can start a Timer that steps through animation frames before settling on _simg.
 * flashing and the runnable toggle visibility or a background on the main looper, then restore the
 * earlier visibility, sharing _simg, _sbg, _loop and _delay with the other methods.
 */
package com.mivenex.ViewCreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.scancode.QRCode;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsImg extends IViewCreator
{
	String _fld ;
	int _idx ;
	/**
	 * Resting image path: the flash runnable swaps back to it, and the frame timer shows it once
	 * its list runs out.
	 */
	String _simg ;
	/**
	 * Remaining flash steps; its parity picks the hidden or shown state on each step.
	 */
	int _loop ;
	/**
	 * Milliseconds, first read from the node's "delay" and later replaced by flashing; it is also
	 * the frame timer's start delay and period, and a value of 0 or less stops the timer from
	 * being created.
	 */
	int _delay ;
	/**
	 * Image used as the "off" state while flashing; when empty, flashing hides the view instead.
	 */
	String _sbg ;
	LImageView _view ;
	int _input ;
	/**
	 * Visibility before flashing began, restored once the count reaches zero.
	 */
	boolean wasVisible;
	
	/**
	 * Animation frames read from "imgami.<key>.1", "imgami.<key>.2" and so on.
	 */
	ArrayList<String> _imglst = new ArrayList<String>();
	/**
	 * Index of the frame being shown; the timer thread advances it.
	 */
	int _ppos = 0;
	int _runseq = 0;
	Timer timer;
	TreeNode _act;
	
	/**
	 * Bound to the main looper, so the runnable's view changes run on the UI thread.
	 */
	Handler hCall = new Handler(Looper.getMainLooper());

    // Toggles visibility or background image until the flash count runs out
    Runnable runnable = new Runnable()
    {
    	public void run()
    	{
    		// Decrements before acting, so flashing(4, d) gives steps 3 (off), 2 (on), 1 (off),
    		// then 0 ends it; a loop of 0 goes to -1 and ends at once.
    		_loop--;
            if ( _sbg.isEmpty() )
            {
            	if ( _loop % 2 > 0 )
	            _view.setVisibility(View.GONE);
	            else
	            	_view.setVisibility(View.VISIBLE);
            }
            else
            {
	            if ( _loop % 2 > 0 )
	            	_view.setBackground(ImageLoader.getDrawable(_view.getContext(),_sbg));
	            else
	            	_view.setBackground(ImageLoader.getDrawable(_view.getContext(),_simg));
            }
            // Reposts itself until the count is used up, then restores the visibility from before
            // flashing, whatever the last toggle left.
            if ( _loop > 0 )
            	hCall.postDelayed(this, _delay);
            else {
            	if ( wasVisible )
        			_view.setVisibility(View.VISIBLE);
        		else
        			_view.setVisibility(View.GONE);
            }
        }
    };

	@Override
	public int create(int idx,MyRelativeLayout parent,TreeNode node,Rect prect,float density)
	{
		super.create(idx, parent, node, prect, density);
		_view = new LImageView(parent.getContext());
		_view._node = node;
		// Keeps its own copy of the parent rect rather than holding the caller's object.
		_prect = new Rect(prect);
		_gv = _view;
		_node = node;
		_parent = parent;
		initSize();
		_idx = idx;
		_act = _node.node("actions");
		_delay = _node.getInt("delay");

		// Margins and size come from il, it, iw and ih, so this must follow initSize, as onResize
		// also does.
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		par.leftMargin = (int)this.il;
		par.topMargin = (int)this.it ;
		par.width = (int)this.iw;
		par.height = (int)this.ih;

		// _simg briefly holds the visibility default; any value other than "1", empty included,
		// starts the view hidden.
		_simg = node.get("visibile.default");
		if ( !_simg.equals("1") )
			_view.setVisibility(View.GONE);

		_sbg = node.get("image.flush");
		_simg = node.get("image.default");
		
		// Only the first matching branch applies, so a node with "about" set to "1" shows
		// about.png even if it also has "image.default".
		if ( _node.get("imie").equals("1") )
		{
			// The QR content is a fixed prefix plus UtilsField.imie(), drawn at the view's iw by
			// ih size with colours from "black" and "white".
			Bitmap bm = QRCode.createQRCodeBitmap("module:awatch:" + UtilsField.imie(), (int)iw, (int)ih, "UTF-8", "L", "",DensityUtil.getRgb(_node.get("black")),DensityUtil.getRgb(_node.get("white")));
			_view.setBackground(new BitmapDrawable(bm));
		}
		else if ( _node.get("about").equals("1") )
		{
			_simg = Distribute.distribute() + "/about.png";
			_view.setImage(_simg);
		}
		else if ( !_node.get("style.dimage.mode").isEmpty() )
		{			
			if ( _node.get("style.dimage.mode").equals("swap") )
			{
				// An empty or "0" dicon becomes "9999", and both "0000" and "9999" map to the
				// logo. Any other code, such as "0012" with prefix "icons/", gives
				// "icons/0012.png".
				_simg = UtilsApp.gsSwap().get("dicon");
				if ( _simg.isEmpty() || _simg.equals("0") )
					_simg = "9999" ;
				if ( _simg.equals("0000") )
					_simg =  Distribute.distribute() + "/logo.png" ;
				else if ( _simg.equals("9999") )
				{
					_simg =  Distribute.distribute() + "/logo.png" ;
				}
				else
					_simg = _node.get("style.dimage.prefix") + _simg + ".png" ;
			}
			else if ( _node.get("style.dimage.mode").equals("logo") )
			{
				_simg = Distribute.distribute() + "/logo.png" ;
			}
			else if ( _node.get("style.dimage.mode").equals("module") )
			{
				// At creation, module and field modes show the placeholder prefix + "def.png";
				// updateField later picks the real image from data.
				_simg = "def" ;
				_simg = _node.get("style.dimage.prefix") + _simg + ".png" ;
			}
			else if ( _node.get("style.dimage.mode").equals("field") )
			{
				_simg = "def" ;
				_simg = _node.get("style.dimage.prefix") + _simg + ".png" ;
			}
			else if ( _node.get("style.dimage.mode").equals("icon") )
			{
	
			}
			else
			{
				// With no current device, _simg keeps the "image.default" value. It then goes
				// through the same empty, "0000" and "9999" checks, where "9999" prefers
				// "image.default" over the logo.
				TreeNode dev = UtilsField.curdev() ;
				if ( dev != null )
					_simg = dev.get("dicon") ;
				if ( _simg.isEmpty() || _simg.equals("0") ) 
					_simg = "9999" ;
				if ( _simg.equals("0000") )
				{
					_simg = "images/transparent.png" ;
					_simg = Distribute.distribute() + "/logo.png" ;
				}
				else if ( _simg.equals("9999") )
				{
					if ( _node.get("image.default").isEmpty() )
						_simg =  Distribute.distribute() + "/logo.png" ;
					else
						_simg = _node.get("image.default");
				}
				else
					_simg = _node.get("style.dimage.prefix") + _simg + ".png" ;
			}
			_view.setImage(_simg);
		}
		else if ( !_simg.isEmpty() )
		{
			_view.setImage(_simg);
		}
		else if ( node.has("image.url") )
		{
			String url = node.get("image.url");
			if ( !url.isEmpty() )
			{
				// "instlogo" expands to a logo named by UtilsField.iid(), and a leading '/' makes
				// the URL relative to the image base. Any other value is used as it is, and the
				// download runs off the UI thread.
				if ( url.equals("instlogo") )
					url = Distribute.getImageUrl() + "/logo/" + UtilsField.iid() + ".png" ;
				else if ( url.charAt(0) == '/' )
					url = Distribute.getImageUrl() + url ;
				new CreatorAbsImg.LoadImage(url).start();
			}
		}
		else if ( _node.has("style.layer") )
			_view.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
		else if ( _node.has("field") )
		{
			_fld = _node.get("field");
		}
		
		if ( _node.has("style.alpha") )
			_view.setAlpha(_node.getFloat("style.alpha"));
		// A plain "alpha" of at least 0.1 overrides "style.alpha"; smaller values are ignored.
		if ( _node.getFloat("alpha") >= 0.1 )
			_view.setAlpha(_node.getFloat("alpha"));

		if ( _node.get("longclick").equals("1") || _node.getInt("tkeep") > 2 )
		{
			_view.setLongClickable(true);
			_view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick( View v )
				{
                    CmdHelper.viewAction(_idx,_widget,_node,null,_trans);
					// Returning false leaves the long click unconsumed by this listener.
					return false;
				}
			});
		}
	
		if ( _node.get("click").equals("1") || _node.get("clickable").equals("1") )
		{
			_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // A normal click adds "trans_subfix" to the transition, while the long click
                    // passes _trans alone.
                    String trans = _trans + _node.get("trans_subfix");
                    CmdHelper.viewAction(_idx, _widget, _node, null, trans);
                }	
            });
        }

		if ( !_node.get("localimg").isEmpty() )
		{
			_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		
		if ( _node.get("linearlayout").equals("1") )
		{
			// Inside a linear layout only the height and left/top margins are fixed, and the width
			// wraps its content.
			LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,(int)this.ih);
			rp.leftMargin = (int)this.il;
			rp.topMargin = (int)this.it ;
			parent.addView(_view,rp);
		}
		else
		{
			parent.addView(_view,par);
		}
		
		// The return value is the vertical space this view claims: ih when "hasspace" is "1",
		// otherwise 0.
		if ( node.get("hasspace").equals("1") )
			return (int)this.ih ;
		else
			return 0 ;
	}
	
	@Override
    public void onResize()
    {
        initSize();
        // Views placed in a linear layout keep the params they got at creation.
        if (!_node.get("linearlayout").equals("1"))
        {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = (int) this.il;
            lp.topMargin = (int) this.it;
            lp.width = (int) this.iw;
            lp.height = (int) this.ih;
            _view.setLayoutParams(lp);
        }
    }
	
	/**
	 * Downloads and decodes a bitmap on its own thread, then hands it to the view on the UI
	 * thread.
	 */
	public class LoadImage extends Thread
    {
		public static final int ERROR = 404;
		public static final int SUCCESS = 200;
		private String result = "";
		private String httpUrl;
		private int mWhat;
		private Handler handler;
		
		public LoadImage(String httpUrl)
		{
			this.httpUrl = httpUrl;
		}
		
		public void run()
		{	
			try
			{
				InputStream is = new URL(httpUrl).openStream();
				final Bitmap bmp;
				try
				{
					bmp = BitmapFactory.decodeStream(is);
				}
				finally
				{
					// Closes the stream even when decoding throws.
					is.close();
				}
				// View changes must run on the UI thread. A stream that cannot be decoded gives a
				// null bitmap, which clears the image.
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            		@Override() public void run()
            		{
            			_view.setImageBitmap(bmp);
            		}
            	});
			}
			catch(Exception e)
			{
				// Bad URLs and network errors are only logged, and the view keeps whatever it
				// showed.
				e.printStackTrace();
			}
			
		}
    }
	
	@Override
	public boolean updateField(TreeNode data)
	{
		TreeNode vi = _node.node("visibile") ;
		
		String text = "" ;
		String vstr ;
		String fld = _node.get("field") ;
		// Null data changes nothing and reports false.
		if ( data == null )
			return false ;
		
		boolean visible = false ;
		String key = "" ;
		if ( fld.equals("lloc.gsmol") )
		{
			fld = "lloc.gsmol" ;
		}
		// Visibility is worked out only when no dynamic-image mode is set; with a mode the view
		// counts as visible. Without a "field", visible stays false, so the image is not updated
		// either.
		if ( _node.get("style.dimage.mode").isEmpty() )
		{
			if ( !fld.isEmpty() )
			{
				// Joins the values of "field", "field1", "field2" and so on. The first value is
				// always appended, and the loop stops when the next field's value is empty.
				if ( vi.get("field").equals("sys_sync") )
				{
					int i = 0 ;
					fld = _node.get("field") ;
					while ( true )
					{
							text += data.get(fld) ; i++ ;
							fld = _node.get("field"+i) ;
							if ( data.get(fld).isEmpty() ) break ;
					}
				}
				else
				{
					// Starts from the formatted main value, then appends the raw values of field1,
					// field2 and so on. It stops at an empty value or a missing field name.
					text = FormatterHelper.get(_node, data);
					fld = _node.get("field"+1) ;
					int i = 1 ;
					while ( true )
					{
						if ( !data.get(fld).isEmpty() )
							text += data.get(fld);
						else
							break ;
						i++ ;
						fld = _node.get("field"+i) ;
						if ( fld.isEmpty() ) break ;
					}
				}
				if ( vi.get("compare").equals("bool") )
				{
					try
					{
						// "5" becomes "1", while "-3" or a non-number such as "abc" becomes "0".
						int val = Integer.parseInt(text);
						text = val > 0 ? "1" : "0";
					}
					catch (Exception e)
					{
						text = "0" ;
					}
				}
				// The text is the lookup key; empty text uses the "empty" entry if one exists,
				// else "default". The key is kept because it also selects the animation frames
				// below.
				key = text ;
				if ( text.isEmpty() )
				{
					key = "empty" ;
					if ( vi.get("empty").isEmpty() )
						key = "default";

				}
				text = vi.get(key);
				if ( text.isEmpty() )
					text = vi.get("default");
				if ( text.equals("1") || text.equalsIgnoreCase("true")  )
				{
					visible = true ;
					if ( _view.getVisibility() != View.VISIBLE )
					{
						// With "changeami" set, a view that reappears is first reset to the
						// transparent image.
						if ( _node.get("changeami").equals("1") )
						{
							_view.setImage("images/transparent.png");
							_simg = "images/transparent.png" ;
						}
						_view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( _view.getVisibility() != View.GONE )
						_view.setVisibility(View.GONE);
				}
			}
		}
		else
			visible = true ;
		
		// With "localimg" set, the image is cleared and the method returns before any image
		// choice, whatever the visibility.
		if ( !_node.get("localimg").isEmpty() )
		{
			_view.setImage("");
			return true ;
		}
		
			if ( visible )
			{
				// A non-empty "imgfield" names a data value that is used directly as the image
				// path (see the else branch below).
				String imgfield= _node.get("imgfield") ;
				if ( imgfield.isEmpty() )
				{
				TreeNode image = _node.node("image") ;
				fld = _node.get("field") ;
				int i = 0 ;
				while ( true )
				{
					if ( i == 0 )
						text = FormatterHelper.get(_node, data);
					else
					{
						text += data.get(fld) ;
					}
					i++ ;
					fld = _node.get("field"+i) ;
					if ( data.get(fld).isEmpty() ) break ;
				}
				// An image is chosen only if the joined text is non-empty or "visibile.empty" is
				// defined, and never in "imie" mode, which keeps the QR background.
				if ( ( !text.isEmpty() || !_node.get("visibile.empty").isEmpty() ) && !_node.get("imie").equals("1") )
				{
					if ( _node.get("style.dimage.mode").isEmpty() )
					{
						if ( _node.get("mode").equals("lohi") )
						{
							// For example, level 20 with a field value of 15 picks image.lo, and
							// 25 picks image.hi; a missing entry falls back to image.default.
							float ver = _node.getFloat("level") ;
							float val = data.getFloat(_node.get("field")) ;
							vstr = val < ver ? "lo" : "hi" ;  
							text = image.get(vstr);
							if ( text.isEmpty() )
								text = image.get("default");
						}
						else
						{
							// The value itself is the key into the "image" table, so "2" picks
							// image.2; empty text or an unknown value uses image.default.
							text = image.get(text.isEmpty() ? "default" : text);
							if ( text.isEmpty() )
								text = image.get("default");
						}
					}
					else 
					{			
						if ( _node.get("style.dimage.mode").equals("swap") )
						{
							text = data.get("dicon");
							if ( text.isEmpty() || text.equals("0") )
								text = "9999" ;
							if ( text.equals("0000") )
								text =  Distribute.distribute() + "/logo.png" ;
							else if ( text.equals("9999") )
								text =  Distribute.distribute() + "/logo.png" ;
							else
								text = _node.get("style.dimage.prefix") + text + ".png" ;
						}
						else if ( _node.get("style.dimage.mode").equals("logo") )
						{
							text =  Distribute.distribute() + "/logo.png" ;
						}
						else if ( _node.get("style.dimage.mode").equals("module") )
						{
							// Term info of exactly 64 characters is Base64-decoded, and its first
							// byte is formatted as four digits. Other lengths of two or more take
							// the first two characters as hex, so "1A…" gives "0026". Non-hex
							// pairs are kept as they are.
							text = data.get("term_info");
							String mod = "" ;
							if ( text.length() > 1 )
							{
								if ( text.length() == 64 )
								{
									// first byte of the decoded term info, read as unsigned, is the module number
									byte[] buffer = Base64.decode(text,Base64.DEFAULT);
									int h = buffer[0] ;
									// Turns the signed byte into 0–255, so -1 becomes 255 and then
									// "0255".
									if ( h < 0 ) h  = 256 + h ;
									mod = String.format("%04d",h);
								}
								else
								{
									mod = text.substring(0, 2);
									String ss ;
									try
									{
										int h = Integer.parseInt(mod,16);
										ss = String.format("%04d",h);
										mod = ss ;
									}
									catch ( Exception e )
									{
											
									}
								}
								text = _node.get("style.dimage.custom") + mod + ".png" ;
							}
							else
							{
								// Term info shorter than two characters falls back to the main
								// field's value, or "def", with the normal prefix.
								mod = data.get(_node.get("field"));
								if ( !mod.isEmpty() )
									text = mod ;
								else
									text = "def" ;
								text = _node.get("style.dimage.prefix") + text + ".png" ;
							}
						}
						else if ( _node.get("style.dimage.mode").equals("field") )
						{
							String mod = data.get(_node.get("field"));
							if ( !mod.isEmpty() )
								text = mod ;
							else
								text = "def" ;
							 
								text = _node.get("style.dimage.prefix") + text + ".png" ;
						}
						else if ( _node.get("style.dimage.mode").equals("icon") )
						{
							// The device named by "tid" in the data wins over the current device.
							// With no device, the text is empty and the background is cleared
							// below.
							TreeNode ds = UtilsField.curdev() ;
							if ( !data.get("tid").isEmpty() )
							{
								ds = UtilsField.getDevice(data.get("tid")) ;
							}
							if ( ds != null )
							{
								String isi = UtilsField.getDevImg(ds) ;
								text = _node.get("style.dimage.prefix") + isi + ".png" ;
							}
							else
								text = "" ;
						}
						else
						{
							TreeNode dev = UtilsField.curdev() ;
							text = "" ;
							if ( dev != null )
								text = dev.get("dicon") ;
							if ( text.isEmpty() || text.equals("0") ) 
								text = "9999" ;
							if ( text.equals("0000") )
								text =  Distribute.distribute() + "/logo.png" ;
							else if ( text.equals("9999") )
							{
								if ( _node.get("image.default").isEmpty() )
									text =  Distribute.distribute() + "/logo.png" ;
								else
									text = _node.get("image.default");
							}
							else
								text = _node.get("style.dimage.prefix") + text + ".png" ;
						}
					}
					if ( fld.equals("lloc.gsmol") )
					{
						fld = "lloc.gsmol" ;
					}

					if ( !text.isEmpty() )
					{
						// Compares against the path the view currently shows. Only a change
						// updates _simg and may start the "imgami.<key>" animation; an unchanged
						// path is just set again.
						if ( !text.equals(_view._simg) )
						{
							_simg = text ;
							if ( _node.has("imgami."+key) )
							{
                                _imglst = new ArrayList<String>();
                                i = 0 ;
                                while ( true )
                                {
                                    i++ ;
                                    String tagName = "imgami."+key+"."+i;
                                    String imgurl = _node.get(tagName) ;
                                    if ( imgurl.isEmpty() ) break ;
                                    _imglst.add(imgurl) ;
                                }
                                if ( _imglst.size() > 0 )
                                {
                                    _ppos = 0 ;
                                    startTimer();
                                }
								else
                                	_view.setImage(text);
							}
							else 
								_view.setImage(text);
						}
						else
							_view.setImage(text);
					}
					else
						_view.setBackgroundResource(0);
				}
			}
			else 
			{
          		text = data.get(imgfield) ;
          		_view.setImage(text);;
            }
        }
		// Every non-null data record reports true.
		return true ;
	}
	
	@Override
	public boolean verify()
	{
		return false ;
	}
	
	@Override
	public boolean setField(TreeNode data)
	{
		String fld = _node.get("field");
		String txt = FormatterHelper.get(_node, data);
		// Writes the formatted value back into the data record only when both it and the field
		// name are non-empty.
		if ( !txt.isEmpty() && !fld.isEmpty() )
		{
			data.set(fld, txt);
			Log.e(fld,txt);
		}
    	return true ;
	}
	
	@Override
	public String getLabel()
	{
		return null;
	}
	
	@Override
	public void flashing(int loop,int delay)
	{
		// The first step is applied at once. A visible view is hidden or swapped to _sbg, and a
		// hidden one is shown, with wasVisible recording which case applied.
		if ( _view.getVisibility() == View.VISIBLE )
		{
			if ( _sbg.isEmpty() )
				_view.setVisibility(View.GONE);
			else
				_view.setBackground(ImageLoader.getDrawable(_view.getContext(),_sbg));
			wasVisible = true ;
    	}
    	else
    	{
    		_view.setVisibility(View.VISIBLE);
    		wasVisible = false ;
    	}
		_loop = loop ;
		// This also replaces the delay that startTimer uses as its frame period.
		_delay = delay ;
		hCall.postDelayed(runnable, delay);
	}

    public synchronized void startTimer()
    {
        // Cancels any running cycle, so only one frame timer is ever active.
        if ( timer != null )
        {
            timer.cancel();
            timer = null ;
        }
        if ( _imglst.size() > 0 )
        {
            try
            {
            	// The first frame is shown at once on the calling thread, and failures are
            	// ignored. With _delay of 0 or less, that frame stays because no timer is created.
            	_view.setImage(_imglst.get(0)) ;
            }
            catch ( Exception e )
            {
            	
            }
        }
        _ppos = 0 ;
        if ( timer == null && _delay > 0 )
        {
            timer = new Timer();
            TimerTask task = new TimerTask()
            {
                public void run()
                {
                    // _ppos changes on the timer thread. The posted runnable uses the index copied
                    // here, not a later value.
                    _ppos++;
                    // With 3 frames and a delay of 200: frame 0 at start, frame 1 at 200, frame 2
                    // at 400. At 600 _ppos reaches 3, so the timer stops and _simg is shown.
                    if (_ppos >= _imglst.size() )
                    {
                        if ( timer!= null )
                        {
                            timer.cancel();
                            timer = null;
                        }
                        if ( _simg != null && !_simg.isEmpty() ) {
							ConfigActivity.topActivity().runOnUiThread(new Runnable()
							{
								@Override()
								public void run()
								{
                                    _view.setImage(_simg);
                                }
                            });
                        }
                    }
                    else if ( !_imglst.isEmpty() )
                    {
                        final int pos = _ppos;
									ConfigActivity.topActivity().runOnUiThread(new Runnable()
									{
												@Override() public void run()
												{
													try
													{
  														// Rechecks the bound because updateField may have
  														// replaced _imglst before this runs.
  														if ( pos < _imglst.size() )
  														_view.setImage(_imglst.get(pos));
													}
													catch ( Exception e )
													{
													
													}
												}
									});
                    }
                }
            };
            // The first tick comes after one period, and later ticks repeat at the same period.
            timer.schedule(task, _delay, _delay);
        }
    }

}
