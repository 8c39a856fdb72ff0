/*
 * Draws an RSSI threshold editor for a Bluetooth link: two concentric circles around a fixed
 * centre, whose radii are set by dragging an unlock handle and a lock handle along a horizontal
 * track, plus a marker that shows the live signal reading. Track positions map to values 50..90 in
 * 40 equal pixel steps from the inner radius to the max radius. The touch listeners move a handle
 * and call updateCircle, which keeps the handles apart, redraws both circles, publishes the step
 * values through ViewHelper.updateField and, on release, sends them via BLESend. viewDidAppear
 * requests the stored settings, and the first onRssi(rssi, lock) after it places the handles;
 * onRssi(rssi) only moves the marker.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.IBleCmd;

public class CreatorAbsBleRSSI extends IViewCreator implements IAction.Delegate, IBleCmd.BleRssiListener {
	MyRelativeLayout _layout;
	MyRelativeLayout _layunlock;
	LImageButton _imgunlock;
	/**
	 * Circle centre x, base radius, centre y and max radius, each a config value scaled by the
	 * parent's _sx in create.
	 */
	int _cl,_cr,_ct,_cmr;//center
	MyRelativeLayout _laylock;
	LImageButton _imglock;
	/**
	 * Marker left, width and height, scaled the same way.
	 */
	int _ll,_lw,_lh;//local
	LImageButton _local;

	long _t;
	String _bind;
	RelativeLayout.LayoutParams _params,_params2;
	long	_stime=0;
	int _val,_oval;
	/**
	 * _step is pixels per RSSI unit along the track; _step_split is five units, the least gap kept
	 * between the two handles. Example: scaled center.radius 100 and center.max_radius 500 give
	 * _step 400/40 = 10 and _step_split 50.
	 */
	float _step,_step_split;

	private float pos_x = 0;
	int _il=0;
	int _lst_il=0;
	/**
	 * Drags the unlock handle. On press it records the finger x plus il; on each move il+offset
	 * works out to the finger's x in the layout minus the point where the handle was grabbed, so
	 * il cancels and the handle follows the finger.
	 */
	View.OnTouchListener _lisunlock =new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN||event.getAction() == MotionEvent.ACTION_BUTTON_PRESS||event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
				pos_x = event.getX() + il;
				_lst_il=_il;
			}else if(event.getAction() == MotionEvent.ACTION_MOVE||event.getAction() == MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_OUTSIDE){

				RelativeLayout.LayoutParams pm =(RelativeLayout.LayoutParams)_imgunlock.getLayoutParams();
				float offset = event.getX() + pm.leftMargin-pos_x;
				// Clamp so the handle centre stays between the inner circle (_cl+_cr) and
				// _step_split short of the max radius, leaving room for the lock handle.
				if(il+offset<_cl+_cr-_params.width/2){
					_params.leftMargin = _cl+_cr-_params.width/2;
				}else if(il+offset>_cl+_cmr-_step_split-_params.width/2){
					_params.leftMargin = (int)(_cl+_cmr-_step_split-_params.width/2);
				}else {
					_params.leftMargin = (int)(il+offset);
				}
				_imgunlock.setLayoutParams(_params);
				// Only release (UP or OUTSIDE) passes notify=true, so the device is written once
				// per drag, not on every move.
				updateCircle(1,(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_OUTSIDE));

			}
			// Returning false leaves the event to the button's own touch handling.
			return false;
		}
	};
	private float pos2_x = 0;
	int _il2=0;
	int _lst_il2=0;
	/**
	 * Same drag scheme for the lock handle, mirrored: its centre is kept at least _step_split
	 * beyond the inner circle and may reach the max radius.
	 */
	View.OnTouchListener _lislock =new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN||event.getAction() == MotionEvent.ACTION_BUTTON_PRESS||event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
				pos2_x = event.getX() + il;
			}else if(event.getAction() == MotionEvent.ACTION_MOVE||event.getAction() == MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_OUTSIDE){

				RelativeLayout.LayoutParams pm =(RelativeLayout.LayoutParams)_imglock.getLayoutParams();
				float offset = event.getX() + pm.leftMargin-pos2_x;
				Log.e("dbg aaa",offset+"aa"+event.getX());
				if(il+offset<_cl+_cr-_params2.width/2+_step_split){
					_params2.leftMargin = (int)(_cl+_cr-_params2.width/2+_step_split);
				}else if(il+offset>_cl+_cmr-_params2.width/2){
					_params2.leftMargin = _cl+_cmr-_params2.width/2;
				}else {
					_params2.leftMargin = (int)(il+offset);
				}
				_imglock.setLayoutParams(_params2);
				// which=0 tells updateCircle the lock handle moved, so the unlock handle is the
				// one that gives way.
				updateCircle(0,(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_OUTSIDE));

			}
			return false;
		}
	};

	MyRelativeLayout lev1;
	MyRelativeLayout lev2;
	MyRelativeLayout lev3;
	@Override
	public int  create(int vidx, MyRelativeLayout lay, final TreeNode node, Rect rc, float rate){
		super.create( vidx,  lay,  node,  rc,  rate);
		_layout = new MyRelativeLayout(lay.getContext());
		_laylock = new MyRelativeLayout(lay.getContext());
		_layunlock = new MyRelativeLayout(lay.getContext());

		_imgunlock = new LImageButton(lay.getContext());

		_imglock = new LImageButton(lay.getContext());

		_local = new LImageButton(lay.getContext());
		_local.setClickable(false);
		_gv = _imgunlock;

		_vidx = vidx;
		_trans = lay.trans();
		_prect = new Rect(rc);
		_node = node;
		_parent = lay;

		initSize();

		_il2=_il;
		// Geometry from the node config is scaled by the parent's _sx, the same factor for x and
		// y.
		_cl = (int)(_node.getInt("center.left") * _parent._sx);
		_ct = (int)(_node.getInt("center.top") * _parent._sx);
		_cr = (int)(_node.getInt("center.radius") * _parent._sx);
		_cmr = (int)(_node.getInt("center.max_radius") * _parent._sx);
		_step = ((float)_cmr-_cr)/40f;
		_step_split=_step*5;

		_ll = (int)(_node.getInt("local.left") * _parent._sx);
		_lw = (int)(_node.getInt("local.width") * _parent._sx);
		_lh = (int)(_node.getInt("local.height") * _parent._sx);

		_bind = _node.get("bind");

		// Widgets shorter than 40dp are grown to 40dp and moved up by half the difference, keeping
		// their vertical centre. Example: ih 30px where 40dp is 60px gives it -= 15 and ih = 60.
		if(ih<DensityUtil.dip2px(lay.getContext(), 40)){
			it-=(DensityUtil.dip2px(lay.getContext(), 40)-ih)/2.0f;
			ih=DensityUtil.dip2px(lay.getContext(), 40);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int)il;
		params.topMargin = (int)it;
		params.width = (int)iw;
		params.height  = (int)ih;
		_imgunlock.setImage(_node.get("unlock.image"));

		_imglock.setImage(_node.get("lock.image"));

		_local.setImage(_node.get("local.image"));

		_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_params.leftMargin =  (int)(il+_node.getInt("unlock.left") * _parent._sx);
		_params.topMargin = (int)(_node.getInt("unlock.top") * _parent._sx);
		_params.width  = (int)(_node.getInt("unlock.width") * _parent._sx);
		_params.height  = (int)(_node.getInt("unlock.height") * _parent._sx);

		_params2= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_params2.leftMargin =  (int)(il+_node.getInt("lock.left") * _parent._sx);
		_params2.topMargin = (int)(_node.getInt("lock.top") * _parent._sx);
		_params2.width  = (int)(_node.getInt("lock.width") * _parent._sx);
		_params2.height  = (int)(_node.getInt("lock.height") * _parent._sx);

		// The circle layouts go straight into lay before _layout, so the handles and marker draw
		// over them, and the unlock circle draws over the lock circle.
		lay.addView(_laylock);
		lay.addView(_layunlock);
		lay.addView(_layout, params);
		_layout.addView(_imgunlock, _params);
		_layout.addView(_imglock, _params2);
		_layout.addView(_local);
		_imgunlock.setOnTouchListener(_lisunlock);
		_imglock.setOnTouchListener(_lislock);


		// Draws the first circles without writing to the device; updateLocal(10) is clamped to 50,
		// which puts the marker on the inner circle.
		updateCircle(0,false);
		updateLocal(10);
		return rc.height();
	}

	public void updateLocal(int rssi){
		// Values outside 50..90 are clamped. Example: rssi=70 with _step=10 puts the marker's
		// centre 200px beyond _cl+_cr.
		if(rssi<50){
			rssi=50;
		}else if(rssi>90){
			rssi=90;
		}
		// The marker is a square of side _lw centred at x = _cl+_cr+(rssi-50)*_step, y = _ct.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin =  _cl+_cr+(int)((rssi-50)*_step)-_lw/2;
		params.topMargin = _ct-_lw/2;
		params.width  = _lw;
		params.height = _lw;
		_local.setLayoutParams(params);
	}

	/*
	* which =0 lock,=1 unlock,=2 all
	* notify=true sends the values to the device
	*
	* */
	public void updateCircle(int which,boolean notify){
		// Keeps the _step_split gap between handle centres: a moved unlock handle pushes the lock
		// handle outward, a moved lock handle pushes the unlock handle inward, floored near the
		// inner circle. which=2 skips both and uses the positions as given.
		if(which==1){
			if(_params.leftMargin+_params.width/2>_params2.leftMargin+_params2.width/2-_step_split){
				_params2.leftMargin=(int)(_params.leftMargin+_step_split);
			}
		}else if(which==0){
			if(_params.leftMargin+_params.width/2>_params2.leftMargin+_params2.width/2-_step_split){
				_params.leftMargin=(int)(_params2.leftMargin-_step_split);
			}
			if(_params.leftMargin<_cl+_cr-_step_split){
				_params.leftMargin=(int)(_cl+_cr-_step_split);
			}
		}


		int width= (int)(_node.getInt("unlock.layer.borderWidth") * _parent._sx);
		// The radius is the handle centre's distance from _cl; a 2*radius square with that corner
		// radius renders as a filled, stroked circle centred at (_cl+il, _ct+it) in lay.
		int radius=_params.leftMargin - _cl+_params.width/2;
		int color= DensityUtil.getArgb(_node.get("unlock.layer.borderColor"));
		int colorbg=DensityUtil.getArgb(_node.get("unlock.layer.backgroundColor"));
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(colorbg);//内部颜色，如果不穿则显示透明
		gradientDrawable.setCornerRadius(radius);//设置角度，实际可以自由组合
		gradientDrawable.setStroke(width,color);//设置边框
		_layunlock.setBackground(gradientDrawable);


		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin =  (int)(_cl-radius+il);
		params.topMargin = (int)(_ct-radius+it);
		params.width  = radius*2;
		params.height = radius*2;
		_layunlock.setLayoutParams(params);


		int width2= (int)(_node.getInt("lock.layer.borderWidth") * _parent._sx);
		int radius2=_params2.leftMargin - _cl+_params2.width/2;
		int color2= DensityUtil.getArgb(_node.get("lock.layer.borderColor"));
		int colorbg2= DensityUtil.getArgb(_node.get("lock.layer.backgroundColor"));
		GradientDrawable gradientDrawable2 = new GradientDrawable();
		gradientDrawable2.setColor(colorbg2);//内部颜色，如果不穿则显示透明
		gradientDrawable2.setCornerRadius(radius2);//设置角度，实际可以自由组合
		gradientDrawable2.setStroke(width2,color2);//设置边框
		_laylock.setBackground(gradientDrawable2);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params2.leftMargin =  (int)(_cl-radius2+il);
		params2.topMargin = (int)(_ct-radius2+it);
		params2.width  = radius2*2;
		params2.height = radius2*2;
		_laylock.setLayoutParams(params2);

		// Converts handle centres back to step counts 0..40. Example: _cr 100, _step 10 and an
		// unlock centre 300 past _cl give cr 20, sent as 70 when notify is set.
		int cr=(int)((float)(_params.leftMargin - _cl+_params.width/2-_cr)/_step);
		int lr=(int)((float)(_params2.leftMargin - _cl+_params2.width/2-_cr)/_step);

        TreeNode ndu=new TreeNode();
        // The published field values are step counts, not the +50 device values.
        ndu.set("rssi_unlock",cr+"");
        ndu.set("rssi_lock",lr+"");
        ViewHelper.updateField(_vidx, ndu);

        if(notify){
        	cr+=50;
        	lr+=50;

        	// Argument order is unlock value, then lock value.
        	BLESend.setRssiSettingValue(cr, lr);

		}
	}

	public void updateImgs(){
	};
	@Override
	public  boolean setField(final TreeNode node){
		// Writes _val under the key named by the node's field entry.
		node.set(_node.get("field"), _val+"");
		return true;
	}
	@Override
	public boolean updateField(final TreeNode node){
		// Incoming updates are ignored for 8 seconds after _stime.
		if(System.currentTimeMillis()-_stime<8*1000) return true;

		if(_imgunlock!=null&&!_node.get("field").isEmpty()){
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {


				}
			});
		}
		return true;
	}

	@Override
	public void beginExecute(int vidx,TreeNode node){
	}
	@Override
	public  void  exceptinExecute(int vidx,TreeNode node){
		// On a failed command the previous value kept in _oval is put back into _val.
		_val=_oval;
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	@Override
	public void endExecute(int vidx,TreeNode node){
	}
	@Override
	public  void  finishExecute(int vidx,TreeNode node){
	}
	@Override
	public boolean verify(){
		return false;
	}
	@Override
	public String getLabel() {
		return null;
	}
	@Override
	public  void  changeLang(TreeNode node){

	}
	boolean _initrssi=false;

	@Override
	public void viewDidAppear(){
		// Clearing _initrssi lets the next onRssi(rssi, lock) reposition the handles from the
		// device's stored values.
		_initrssi=false;
		// Passes this object as the BleRssiListener for the replies.
		BLESend.getRssiSettingValue(true, this);

		// Preset level views are looked up by name in the same view set; each click sets the
		// handles, then sends unlock and lock values, e.g. lev1 sends unlock 58 and lock 65.
		if(lev1 ==null) {
			IViewCreator tmp = ViewHelper.getCreator(_vidx, "lock_lev1");
			if(tmp!=null) {
				lev1 = (MyRelativeLayout) tmp.getView();
				lev1.setClickable(true);
				lev1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_initrssi=false;
						// onRssi takes the lock value first and the unlock value second, the
						// reverse of setRssiSettingValue.
						onRssi(65,58);
						BLESend.setRssiSettingValue(58, 65);
					}
				});
			}
			IViewCreator tmp1 = ViewHelper.getCreator(_vidx, "lock_lev2");
			if(tmp1!=null) {
				lev2 = (MyRelativeLayout) tmp1.getView();
				lev2.setClickable(true);
				lev2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_initrssi=false;
						onRssi(70,63);
						BLESend.setRssiSettingValue(63, 70);
					}
				});
			}
			IViewCreator tmp2 = ViewHelper.getCreator(_vidx, "lock_lev3");
			if(tmp2!=null) {
				lev3 = (MyRelativeLayout) tmp2.getView();
				lev3.setClickable(true);
				lev3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_initrssi=false;
						onRssi(76,71);
						BLESend.setRssiSettingValue(71, 76);

					}
				});
			}

		}
	}
	@Override
	public void viewDidDisappear(){

		// Paired with the request in viewDidAppear, this time with false and no listener.
		BLESend.getRssiSettingValue(false, null);
	}

	@Override
	public void onRssi(int rssi) {
		// A single reading only moves the live marker.
		updateLocal(rssi);
	}
	@Override
	public void onRssi(int rssi,int lock) {

		// The first argument places the lock handle and is limited to 55..90; the second places
		// the unlock handle within 50..85. Subtracting 50 turns both into step counts.
		if(rssi<55){
			rssi=55;
		}else if(rssi>90){
			rssi=90;
		}
		if(lock<50){
			lock=50;
		}else if(lock>85){
			lock=85;
		}
		rssi-=50;
		lock-=50;

				// Only the first report after _initrssi is cleared is applied; later reports leave
				// the handles where they are. Example: (70, 63) puts the lock centre 20 steps and
				// the unlock centre 13 steps past the inner circle and publishes rssi_lock 20,
				// rssi_unlock 13.
				if(!_initrssi){
					_initrssi=true;

					_params2.leftMargin = (int)(_cl+_cr+rssi*_step-_params2.width/2);
					_imglock.setLayoutParams(_params2);

					_params.leftMargin = (int)(_cl+_cr+lock*_step-_params.width/2);
					_imgunlock.setLayoutParams(_params);

					// which=2 redraws without enforcing the gap and without writing back to the
					// device.
					updateCircle(2,false);
                  TreeNode   ndu=new TreeNode();
					ndu.set("rssi_unlock", lock+"");
					ndu.set("rssi_lock", rssi+"");
					ViewHelper.updateField(_vidx, ndu);

				}




	}
}
