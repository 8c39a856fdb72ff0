/*
 * Builds Android view groups from configuration trees and keeps track of the widget creators it
 * builds. Each config item's type string selects a creator class from a lazily filled registry.
 * The create methods lay the items out top to bottom inside a rectangle, record every creator
 * under a numeric view id, and then attach any buttons queued during creation. That view id is
 * later used to broadcast resize, language, trigger, field and appearance events to the whole
 * group. Role, platform, language and condition checks decide which items are built, and the
 * databind helpers read and write widget values in the app's config, device and swap stores.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyLinearLayout;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.touchid.fingerprint.FingerprintVerifyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.altbeacon.beacon.logging.LogManager;

/**
 * All state is static, so every screen shares one creator registry, one id counter, one
 * id-to-creators map and one pending button queue.
 */
public class ViewHelper {

	/**
	 * Maps a config "type" string to the creator class instantiated for it; several keys share one
	 * class, for example "abswheel" and "abswheelopt".
	 */
	static Map<String, Class> _creators = new TreeMap<>();
	/**
	 * Next id handed out by getViewId, initVid and create; ids start at 1 and are never reused
	 * within the process.
	 */
	static int _idx = 1;
	/**
	 * View id to the creators built for that group, in creation order; the broadcast methods below
	 * iterate these lists.
	 */
	static Map<Integer, List<IViewCreator>> _views = new TreeMap<>();
    static Map<String, View> _vlist = new TreeMap<>();
    static Map<Integer, View> _responder = new TreeMap<>();
    static String _strLang;
	
	// Button queued to be added to the layout once all items are created
	static class Btn {
		public RelativeLayout.LayoutParams 	p;
		public View   	 v;
		
		public Btn() {

		}
	}
	/**
	 * Buttons registered by creators through addBtn while a group is being built; the create
	 * methods add them to the parent after all items, then clear the queue.
	 */
	static List<Btn> _btns = new ArrayList<ViewHelper.Btn>();
	
	/**
	 * Fills the registry only while it is empty, so repeated calls from create and newViewCreator
	 * cost one emptiness check after the first.
	 */
	static void init() {
		if (_creators.isEmpty()) {
			// style-creator
			_creators.put("space", 				CreatorSpace.class);
			_creators.put("absslider", 			CreatorAbsSlider.class);
			_creators.put("absstepslider",      CreatorAbsSliderStep.class);
			_creators.put("absimg", 			CreatorAbsImg.class);
			_creators.put("absimglocal", 		CreatorAbsImgLocal.class);
			_creators.put("absimgpicker", 		CreatorAbsImgPicker.class);
			_creators.put("absprocess", 		CreatorAbsProcess.class);
			_creators.put("absimglab", 			CreatorAbsImgLab.class);
			_creators.put("absbtn", 			CreatorAbsBtn.class);
			_creators.put("absbtnscan", 		CreatorAbsBtnScan.class);
			_creators.put("absver", 			CreatorAbsVersion.class);
			_creators.put("absimgbtn", 			CreatorAbsImgBtn.class);
			_creators.put("absimgstbtn", 		CreatorAbsImgStBtn.class);
			_creators.put("abslabel",           CreatorAbsLabel.class);
			_creators.put("abslabvar",          CreatorAbsLabelVariant.class);
			_creators.put("abstexthint",        CreatorAbsTextHint.class);
			_creators.put("absmline",           CreatorAbsMulLabel.class);
			_creators.put("absani",             CreatorAbsImgAmi.class);
			_creators.put("absimglstami",       CreatorAbsImLstAmi.class);
			_creators.put("absimglst",          CreatorAbsImLstAmi.class);
			_creators.put("absimgtimeout",      CreatorAbsImgTimeout.class);
			_creators.put("abscircle",          CreatorAbsCircle.class);
			_creators.put("absbtnlst",          CreatorAbsBtnList.class);
			_creators.put("absimgro",           CreatorAbsImgRotate.class);
			_creators.put("absimrandmove",      CreatorAbsImgRandMove.class);
			_creators.put("absgrp", 			CreatorAbsGroupView.class);
			_creators.put("abslinear", 			CreatorAbsLinearView.class);
			_creators.put("abssscale", 			CreatorAbsScaleView.class);
			_creators.put("absstretch", 		CreatorAbsStretchView.class);
			_creators.put("absgrplst", 			CreatorAbsGroupList.class);
			_creators.put("absdatalst", 		CreatorDataList.class);
			_creators.put("absgrpdatalst", 		CreatorAbsGroupList.class);
			_creators.put("absscroll", 			CreatorAbsScrollView.class);
			_creators.put("absscroll2", 		CreatorAbsScrollView2.class);
			_creators.put("absmapview", 		CreatorAbsMapView.class);
			_creators.put("absmap",		 		CreatorAbsMap.class);
			_creators.put("absdashboard", 		CreatorAbsDashboard.class);
			_creators.put("absswbtn", 		    CreatorAbsSwBtn.class);
			_creators.put("abssw", 		        CreatorAbsSwitch.class);
			_creators.put("abstimer", 		    CreatorAbsTimer.class);
			_creators.put("abstimerprog", 		CreatorAbsTimerProgress.class);
			_creators.put("absweb",		 		CreatorAbsWebview.class);
			_creators.put("absvcode",		 	CreatorAbsValidHint.class);
			_creators.put("absavatar",		    CreatorAbsAvatar.class);
			_creators.put("absvoice",		    CreatorAbsVoice.class);
			_creators.put("abslabtips",		    CreatorAbsLabTips.class);
			_creators.put("absimgslide",		CreatorAbsImSlide.class);
			_creators.put("absobdlist",		    CreatorAbsObdListCode.class);
			_creators.put("absscanami",		    CreatorAbsImgAmi.class);
			_creators.put("absdate",		    CreatorAbsDate.class);
			_creators.put("absimgstami",		CreatorAbsLstStAmi.class);
			_creators.put("abstabstrip",		CreatorAbsTabtrip.class);
			_creators.put("absdatalist",		CreatorDataList.class);
			_creators.put("absrecyclist",		CreatorAbsRecyclerList.class);
			_creators.put("absrecycview",		CreatorAbsRecyclerView.class);
			_creators.put("absdatahori",		CreatorAbsDataHorizontal.class);
			_creators.put("absradio",		    CreatorAbsRadio.class);
			_creators.put("absradiogrp",		CreatorAbsRadioGroup.class);
			_creators.put("abswheeltime",		CreatorAbsWheelTime.class);
			_creators.put("abswheelopt",		CreatorAbsWheel.class);
			_creators.put("abswheel",		    CreatorAbsWheel.class);
			_creators.put("absswitch",		    CreatorAbsSwitch.class);
			_creators.put("absmarquee",		    CreatorAbsMarqueeView.class);
			_creators.put("scancode",		    CreatorScanCode.class);
			_creators.put("imglst",		        CreatorImageScroll.class);
			_creators.put("btnlist",		    CreatorButtonList.class);
			_creators.put("btnsel",		        CreatorAbsBtnSelect.class);
			_creators.put("absbtnsel",		    CreatorAbsBtnSelect.class);
			_creators.put("abscheck",		    CreatorAbsCheck.class);
			_creators.put("version",		    CreatorVersion.class);
			_creators.put("listitem",		    CreatorListItem.class);
			_creators.put("areapicker",		    CreatorListAddressPicker.class);
			_creators.put("listpicker",		    CreatorListPicker.class);
			_creators.put("pickerdate",		    CreatorPickerDate.class);
			_creators.put("listswitch",		    CreatorListSwitch.class);
			_creators.put("listcheck",		    CreatorListCheck.class);		
			_creators.put("labelfield",		    CreatorListItem.class);		
			_creators.put("textfield",		    CreatorTextField.class);		
			_creators.put("textaddr",		    CreatorTextAddress.class);		
			_creators.put("listrepeat",		    CreatorListRepeat.class);		
			_creators.put("textarea",		    CreatorTextArea.class);	
			_creators.put("image",		        CreatorImage.class);	
			_creators.put("texthint",		    CreatorTextHint.class);		
			_creators.put("texthintpwd",	    CreatorTextHint.class);	
			_creators.put("button",  		    CreatorButton.class);	
			_creators.put("valid",  		    CreatorValidHint.class);		
			_creators.put("validhint",  		CreatorValidHint.class);
			_creators.put("complex",  			CreatorComplex.class);		
			_creators.put("tblist",  			CreatorTableList.class);
			_creators.put("listproc",  			CreatorListProcess.class);
			_creators.put("tbform",  			CreatorTableSession.class);				
			_creators.put("abstbform",  		CreatorAbsObdListCode.class);		
			_creators.put("absmultcheck",  	    CreatorAbsCheckMult.class);
			_creators.put("abslistinfo",  	    CreatorAbsObdListCode.class);
			_creators.put("abscirclemenu",  	CreatorAbsCircle.class);
			_creators.put("absbleconn",  	    CreatorAbsBleConn.class);

			_creators.put("vertical",  	    	CreatorAbsLinearView.class);
			_creators.put("container",  	    CreatorContainer.class);
			
			_creators.put("daterange",  	    CreatorListDateRange.class);

			_creators.put("abslistview",  	    CreatorDataList.class);
			_creators.put("abstreeview",  	    CreatorAbsTreeView.class);

			_creators.put("abstableaddr",  	    CreatorListAddressPicker.class);
			_creators.put("listaddrpicker",  	CreatorListAddressPicker.class);
			_creators.put("absrssislider",  	CreatorAbsBleRSSI.class);

			_creators.put("calendarview",  	    CreatorCalendarView.class);

            // The completed map is handed to the application object after the built-in entries are
            // registered.
            MyApplication.getInstance().initViewCreateor(_creators);			
		}		
	}
	
	/**
	 * Allocates an id from the shared counter without registering a creator list for it.
	 */
	public static int getViewId() {
		return _idx++;
	}
	
	/**
	 * Allocates an id and registers an empty creator list for it, which the five-argument create
	 * overloads need before they run.
	 */
	public static int initVid() {
		int vid = _idx++;
        List<IViewCreator> views = new ArrayList<IViewCreator>();
        _views.put(vid, views);		
        return vid;
	}
	
	/**
	 * Defers adding the button to the layout; the create overloads attach it with these params
	 * once every item has been laid out.
	 */
	public static void addBtn(Button view, RelativeLayout.LayoutParams params) {
		Btn info = new Btn();
		info.p = params;
		info.v = view;
		_btns.add(info);
	}
	
	/**
	 * Entry point that allocates and registers a fresh view id, so callers need not call initVid
	 * first; it returns that id, or -1 when creation fails.
	 */
	public static int create(TreeNode main, TreeNode curVal, MyRelativeLayout parent, Rect rect){
		int vid = _idx++;
        List<IViewCreator> views = new ArrayList<IViewCreator>();
        _views.put(vid, views);

		init();	
		
        return create(main, curVal, parent, rect, vid);		
	}

	/**
	 * An empty role always passes; otherwise the item is hidden only when the stored
	 * "role.menurole.<role>" value is exactly "0".
	 */
	public static boolean checkMenuRole(String role) {
		if (role.isEmpty())
			return true;
		return (!DataHelper.getcfg("role.menurole." + role).equals("0"));
	}

	/**
	 * Same rule as checkMenuRole, read from the "role.devrole." config branch.
	 */
	public static boolean checkDevRole(String role) {
		if (role.isEmpty())
			return true;
		return (!DataHelper.getcfg("role.devrole." + role).equals("0"));
	}

	/**
	 * The role "220013" passes like an empty one without any config lookup.
	 */
	public static boolean checkUserRole(String role) {
		if (role.isEmpty() || role.equals("220013"))
			return true;
		return (!DataHelper.getcfg("role.usrrole." + role).equals("0"));
	}

	/* ------------------------------------------------------
	 检查配置项的显示条件
	 1. 平台与语言检查
	 2. 设备/用户/菜单角色检查
	 3. check 条件检查
	 ------------------------------------------------------ */	
	public static boolean checkRole(TreeNode main){
		// The checks run in a fixed order and return false at the first one that fails: platform,
		// shown language, skipped language, device role, user role, menu role, then the free-form
		// check condition.
		String mrole = main.get("mrole");
		String drole = main.get("drole");
		String urole = main.get("urole");
		String dmenu = main.get("dmenu");
		String check = main.get("check");
		String chkmod = main.get("chkmod");
		TreeNode curDev = UtilsField.curdev();
		String platform = main.get("platform");		
		// A platform list passes when it contains "ads" or "android" anywhere in the string; an
		// empty list means every platform.
		if (!platform.isEmpty()) {
			if (!platform.contains("ads") && !platform.contains("android"))
				return false;
		}
				
		String showlang = main.get("showlang");
		// showlang keeps the item only for that exact language, while skiplang below hides it for
		// that one language.
		if (!showlang.isEmpty()) {
			if (!showlang.equals(Distribute.getLanguage()))
				return false;
		}

		String skiplang = main.get("skiplang");
		if (!skiplang.isEmpty()) {
			if (skiplang.equals(Distribute.getLanguage()))
				return false;
		}
				
        // Same test as checkDevRole, written inline; the user and menu role checks below likewise
        // mirror checkUserRole and checkMenuRole.
        if (!(drole.isEmpty() || !DataHelper.getcfg("role.devrole." + drole).equals("0")))
        	return false;        

        if (!(urole.isEmpty() || urole.equals("220013") || !DataHelper.getcfg("role.usrrole." + urole).equals("0")))
        	return false;        

        if (!(mrole.isEmpty() || !DataHelper.getcfg("role.menurole." + mrole).equals("0")))
        	return false;        
        
        // When a check condition is present its result decides visibility outright, so it is only
        // reached after all role tests have passed.
        if (!check.isEmpty())
        	return checkCond(check);
        
		return true;
	}
	
	/**
	 * Matches the condition name case-insensitively. A name not handled below yields true, so an
	 * unrecognised condition never hides an item.
	 */
	public static boolean checkCond(String cond) {
		TreeNode appCfg = UtilsApp.gsAppCfg();
		
		if (cond.compareToIgnoreCase("touchid") == 0) {
			// The item shows only when the fingerprint manager reports a positive value for the
			// current top activity.
			return (FingerprintVerifyManager.canAuthenticate(ConfigActivity.topActivity()) > 0); 
		}
		
		if (cond.compareToIgnoreCase("phone_unbind") == 0) {
			String phone = UtilsField.bphone();
			return (phone.isEmpty());
		}
		
		if (cond.compareToIgnoreCase("phone_bind") == 0) {
			String phone = UtilsField.bphone();
			return !(phone.isEmpty());
		}

		if (cond.compareToIgnoreCase("service") == 0) {
			// A runtime service_call value takes precedence; the app config entry is only
			// consulted when the runtime value is empty.
			String svc_call = UtilsField.runtime().get("service_call");
			if (svc_call.isEmpty())
				svc_call = UtilsApp.gsAppCfg().get("application.service.call");
			
			return (!svc_call.isEmpty());
		}

		if (cond.compareToIgnoreCase("websit") == 0) {
			String websit = UtilsField.runtime().get("websit");
			if (websit.isEmpty())
				websit = UtilsApp.gsAppCfg().get("application.service.websit");
			
			return (!websit.isEmpty());
		}

		if (cond.compareToIgnoreCase("has_wexin") == 0) {					
			return (!appCfg.get("application.third.weixin.appid").isEmpty());
		}

		if (cond.compareToIgnoreCase("has_qq") == 0) {					
			return (!appCfg.get("application.third.qq.appid").isEmpty());
		}

		if (cond.compareToIgnoreCase("skincolor") == 0) {					
			return appCfg.has("widget.skin.colors");
		}

		if (cond.compareToIgnoreCase("ble_conn") == 0) {	
			TreeNode dev = UtilsField.curdev();
			// With no current device, ble_conn, ble_unconn and ble_bound all yield false; "btol"
			// equal to "1" is read as connected.
			return (dev != null && dev.get("btol").equals("1"));
		}

		if (cond.compareToIgnoreCase("ble_unconn") == 0) {	
			TreeNode dev = UtilsField.curdev();
			return (dev != null && !dev.get("btol").equals("1"));
		}

		if (cond.compareToIgnoreCase("ble_unbound") == 0) {	
			TreeNode dev = UtilsField.curdev();
			if (dev != null) {
				return dev.get("btol").equals("1");
			}
		}
		
		if (cond.compareToIgnoreCase("ble_bound") == 0) {	
			TreeNode dev = UtilsField.curdev();
			return (dev != null && !dev.get("btol").equals("1"));
		}
		return true;
	}

	// -------------------------------------------------------------
	// 创建
	// -------------------------------------------------------------
	public static int createView(TreeNode main, MyRelativeLayout lay, TreeNode curDev, int vid) {
		// A "full" layout takes the whole screen width and app height. Otherwise the design size
		// is scaled by screen width over full_width: with a 1080 px screen, full_width 360, width
		// 100 and height 50, sx is 3, giving a 300 by 150 layout. In both cases _vw and _vh keep
		// the unscaled design size.
		if (curDev.get("full").equals("1")) {
			lay._iw = MainActivity._width;
			lay._ih = MainActivity.appheight();
			lay._vw = curDev.getInt("width");
			lay._vh = curDev.getInt("height");
		}
		else {
			float sx = ConfigActivity._width / curDev.getFloat("full_width"); 
			lay._iw = (int)(curDev.getFloat("width") * sx);
			lay._ih = (int)(curDev.getFloat("height") * sx);
			lay._vw = curDev.getInt("width");
			lay._vh = curDev.getInt("height");
		}
		
		// The layout is pinned at the parent's origin with the computed pixel size, and that size
		// becomes the rectangle the items are laid out in.
		RelativeLayout.LayoutParams mapLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mapLp.leftMargin = 0;
		mapLp.topMargin = 0;
		mapLp.width = lay._iw;
		mapLp.height = lay._ih;
		lay.setLayoutParams(mapLp);
		
		Rect rect = new Rect(0, 0, lay._iw, lay._ih);
		return create(main, curDev, lay, rect, vid);
	}
	
	/**
	 * Precondition: vid must already have a registered list (from initVid, geViewListForce or the
	 * four-argument create), because creators are appended to the list fetched here.
	 */
	public static int create(TreeNode main, TreeNode curVal, MyRelativeLayout parent, Rect rect, int vid) {
		List<IViewCreator> views = getViewList(vid);
		
		Rect        viewRect = new Rect();
		float   	curPos, curLx, itemHeight;
		float 		lineSpace = curVal.getFloat("linespace");		// float  
		float 		lineHeight = curVal.getFloat("lineheight");		// float  
		curPos = rect.top;
		curLx = rect.left;

		TreeNode items = curVal.node("items");
		TreeNode subv;

		float rate   = curVal.getFloat("rate");
		float space  = DensityUtil.dip2px(parent.getContext(), lineSpace); 		
		init();
				
		float h;
		
		// The default row height is chosen in this order: lineheight_px when it is above 10 (raw
		// pixels), then lineheight in dp, then 40 dp when lineheight is below 0.1.
		if (curVal.getFloat("lineheight_px") > 10) {
			h = curVal.getFloat("lineheight_px");
		}
		else {
			if (lineHeight < 0.1)
				h = DensityUtil.dip2px(parent.getContext(), 40);
			else
				h = DensityUtil.dip2px(parent.getContext(), lineHeight);
		}
		
		// A zero line spacing becomes 1 px, and a zero rate becomes 0.38; rate is passed unchanged
		// to every creator.
		if (space < 0.01) space = 1;
		if (rate < 0.01) rate = 0.38f;
		int itemH = 0;
		// Items are visited in the order the enumerator returns for its -14 argument, and each
		// item starts where the previous one ended.
		for (String key : items.enumerator(-14)) {
			subv = items.node(key);
			
			// An item is skipped only when it fails checkRole and has no drole; an item that names
			// a device role is built even when its checks fail.
			if (!checkRole(subv) && subv.get("drole").isEmpty())
				continue;

			IViewCreator creator = newViewCreator(subv.get("type"), main);
			if (creator != null) {
				itemHeight   = subv.getFloat("height");
				creator.setId(subv.get("id"));
				// The row height is chosen as follows: "match" takes the whole rectangle's height,
				// a missing or zero height uses the default row height, and any other value is
				// scaled by the parent's _sx. For example, _sx 2 with height 30 gives 60 px.
				float viewH;
				if (subv.get("height").equals("match"))
					viewH = rect.bottom - rect.top;
				else if (itemHeight < 0.01)
					viewH = h;
				else
					viewH = parent._sx * itemHeight;
				
				// The row spans from the current position to the rectangle's right edge, and an
				// item's "layout" node may then reposition it.
				viewRect.set((int)curLx, (int)curPos, rect.right, (int)(curPos + viewH));
				adjustLayout(rect, viewRect, subv);
				views.add(creator);
				itemH = creator.create(vid, parent, subv, viewRect, rate);
				// a negative height marks a failed item; later items are still created
				if (itemH >= 0) {
					// The cursor advances by the height the creator reports, plus the line
					// spacing, plus the item's own "space" in dp. For example, itemH 120, space 3
					// and an item space of 10 dp at density 3 move it down 153 px.
					curPos += itemH + space;
					curPos += DensityUtil.dip2px(parent.getContext(), subv.getFloat("space"));
				}
			}
		}

		// The caller's rectangle is updated so its bottom marks where the last item ended, letting
		// the caller size the parent.
		rect.bottom = (int)(curPos);
		// itemH holds the result of the last created item only, so it alone decides whether the
		// whole group is dropped from _views and the pending buttons are discarded.
		if (itemH < 0) {
			_views.remove(vid);
			_btns.clear();
			return -1;
		}

		// Queued buttons are added after all items, so they come later in the parent's child order
		// than the items.
		for (Btn btn : _btns) {
			parent.addView(btn.v, btn.p);
		}
		_btns.clear();
		
		_views.put(vid, views);
		return vid;
  	}
	
	/**
	 * Same layout pass as the MyRelativeLayout overload, except the default row height is 50 dp
	 * instead of 40 dp.
	 */
	public static int create(TreeNode main, TreeNode curVal, MyLinearLayout parent, Rect rect, int vid) {
		List<IViewCreator> views = getViewList(vid);
		
		Rect        viewRect = new Rect();
		float   	curPos, curLx, itemHeight;
		float 		lineSpace = curVal.getFloat("linespace");		// float  
		float 		lineHeight = curVal.getFloat("lineheight");		// float  
		curPos = rect.top;
		curLx = rect.left;

		TreeNode items = curVal.node("items");
		TreeNode subv;

		float rate   = curVal.getFloat("rate");
		float space  = DensityUtil.dip2px(parent.getContext(), lineSpace); 		
		init();
				
		float h;
		
		if (curVal.getFloat("lineheight_px") > 10) {
			h = curVal.getFloat("lineheight_px");
		}
		else {
			if (lineHeight < 0.1)
				h = DensityUtil.dip2px(parent.getContext(), 50);
			else
				h = DensityUtil.dip2px(parent.getContext(), lineHeight);
		}
		
		if (space < 0.01) space = 1;
		if (rate < 0.01) rate = 0.38f;
		int itemH = 0;
		for (String key : items.enumerator(-14)) {
			subv = items.node(key);
			
			if (!checkRole(subv) && subv.get("drole").isEmpty())
				continue;

			IViewCreator creator = newViewCreator(subv.get("type"), main);
			if (creator != null) {
				itemHeight   = subv.getFloat("height");
				creator.setId(subv.get("id"));
				float viewH;
				if (subv.get("height").equals("match"))
					viewH = rect.bottom - rect.top;
				else if (itemHeight < 0.01)
					viewH = h;
				else
					viewH = parent._sx * itemHeight;
				
				viewRect.set((int)curLx, (int)curPos, rect.right, (int)(curPos + viewH));
				adjustLayout(rect, viewRect, subv);
				views.add(creator);
				itemH = creator.create(vid, parent, subv, viewRect, rate);
				// a negative height marks a failed item; later items are still created
				if (itemH >= 0) {
					curPos += itemH + space;
					curPos += DensityUtil.dip2px(parent.getContext(), subv.getFloat("space"));
				}
			}
		}
			
		rect.bottom = (int)(curPos);
		if (itemH < 0) {
			_views.remove(vid);
			_btns.clear();
			return -1;
		}
		

		for (Btn btn : _btns) {
			parent.addView(btn.v, btn.p);
		}
		_btns.clear();
		
		_views.put(vid, views);
		return vid;
  	}

	/**
	 * Returns null for an unregistered type or when the class cannot be instantiated through its
	 * no-argument constructor; the failure is printed and callers skip such items.
	 */
	public static IViewCreator newViewCreator(String creator, TreeNode main) {
		IViewCreator instance = null;
		
		init();
		
		Class clazz = _creators.get(creator);
		if (clazz != null) {
			try {
				instance = (IViewCreator)clazz.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		if (instance != null)
			instance._widget= main;
		return instance;
	}

	/**
	 * Lays items left to right in one row without role checks. Each item is rect.width() times its
	 * "rate" percent wide: a 300 px rect with rate 25 gives 75 px. The return value is the row's
	 * top spacing plus its height.
	 */
	public static int createHorizontal(TreeNode main, int vid, TreeNode curVal, MyRelativeLayout parent, Rect rect) {
		List<IViewCreator> views = getViewList(vid);
		Rect        viewRect = new Rect();
		float   	curPos, curLx;
		float 		itemWidth = 0;
		curPos = rect.top;
		curLx = rect.left;
		
		float point_width = curVal.getFloat("rate");
		float space  = DensityUtil.dip2px(parent.getContext(), curVal.getFloat("space")); 
		curPos += space;

		float h = DensityUtil.dip2px(parent.getContext(), curVal.getFloat("lineheight"));
		// A zero lineheight makes the row as tall as the given rectangle.
		if (h < 0.1) {
			h = rect.height();
		}
		
		TreeNode items = curVal.node("items");
		TreeNode subv;

		float rate;
		
		for (String key : items.enumerator(-14)) {
			subv = items.node(key);
			
			IViewCreator creator = newViewCreator(subv.get("type"), main);
			if (creator != null) {
				creator.setId(subv.get("id"));
				
				// Float.parseFloat throws on an empty or non-numeric rate, so every item here must
				// carry a numeric "rate".
				rate = Float.parseFloat(subv.get("rate"));
				itemWidth = rect.width() * rate/100;
				
				viewRect.set((int)curLx, (int)curPos, (int)(curLx + itemWidth), (int)(curPos + h));
				views.add(creator);
				creator.create(vid, parent, subv, viewRect, rate);			
				
				curLx += itemWidth;
			}				
		}
		
		return (int)(space + h);
	}		
	
	/**
	 * A value with "%" is that share of range, using integer division: range 400 and "25%" give
	 * 100. Plain values are taken as pixels. Integer.parseInt throws on an empty or non-integer
	 * string.
	 */
	public static int convertUnit(int range, String val) {
		int 	   vm = 0;
		if (val.contains("%")) {
			vm = Integer.parseInt(val.replace("%", "").trim());
			vm = range * vm / 100; 
		}
		else {
			vm = Integer.parseInt(val);
		}
		
		return vm;
	}
	
	/**
	 * Rewrites subv in place from the item's "layout" node. With no layout node, or an unknown
	 * unit, the row rectangle is left as computed.
	 */
	public static void adjustLayout(Rect main, Rect subv, TreeNode cfg) {
		if (cfg.has("layout")) {
			TreeNode cc = cfg.node("layout");
			String unit    = cc.get("unit");
			
			int    w = cc.getInt("width");
			int    h = cc.getInt("height");
			int    vt = cc.getInt("margins.top");
			int    vl = cc.getInt("margins.left");
			int    vr = cc.getInt("margins.right");
			int    vb = cc.getInt("margins.bottom");
			// Width and height are percentages of the main width and of the height remaining below
			// the row. For a 400 by 800 main rect, a row top of 100, width 50, height 10, left and
			// right margins 8, and top and bottom margins 4, the result is left 8, top 104, right
			// 200, bottom 170.
			if (unit.equals("%")) {
				int rx, ry, rw, rh;
				rx = subv.left;
				ry = subv.top;
				rw = main.width();
				rh = main.height() - ry;
				
				w = rw * w / 100;
				h = rh * h / 100;
				rx += vl;
				ry += vt;
				rw = w - vr + rx;
				rh = h - vb + ry;
				subv.set(rx, ry, rw, rh);
			}
			else if (unit.equals("px")) {
				int rx, ry, rw, rh;
				rx = subv.left;
				ry = subv.top;
				rx += vl;
				ry += vt;
				rw = w - vr + rx;
				rh = h - vb + ry;
				subv.set(rx, ry, rw, rh);
			}
			else if (unit.equals("dp")) {
				int rx, ry, rw, rh;
				rx = subv.left;
				ry = subv.top;
				rx += DensityUtil.dip2px(MyApplication.getInstance(), vl);
				ry += DensityUtil.dip2px(MyApplication.getInstance(), vt);
				rw = DensityUtil.dip2px(MyApplication.getInstance(), w) - DensityUtil.dip2px(MyApplication.getInstance(), vr) + rx;
				rh = DensityUtil.dip2px(MyApplication.getInstance(), h) - DensityUtil.dip2px(MyApplication.getInstance(), vb) + ry;
				subv.set(rx, ry, rw, rh);
			}
			else if (unit.equals("absolute")) {
				int rx, ry, rw, rh;
				
				int x, y, width, height;
				x = convertUnit(main.width(), cc.get("left"));
				y = convertUnit(main.height(), cc.get("top"));
				width = convertUnit(main.width(), cc.get("width"));
				height = convertUnit(main.height(), cc.get("height"));
                vt = convertUnit(main.height(), cc.get("margins.top"));
                vl = convertUnit(main.width(), cc.get("margins.left"));
                vr = convertUnit(main.width(), cc.get("margins.right"));
                vb = convertUnit(main.height(), cc.get("margins.bottom"));
				
				rx = x + vl;
				ry = y + vt;				
				rw = width - vr - vl + rx;
				rh = height - vb - vt + ry;
				subv.set(rx, ry, rw, rh);
			}
		}
	}
	
	/**
	 * Drops the group's creator list, so the broadcast methods return false for this vid
	 * afterwards.
	 */
	public static void release(int vid) {
		try {
			List<IViewCreator> views = getViewList(vid);
			_views.remove(vid);
			
			for (IViewCreator view : views) {
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}		
	}

    // simple setup 
    public static boolean setField(int vid, TreeNode data) {
        // Stops at the first creator that rejects the data and returns false, so later creators in
        // the group are not updated.
        List<IViewCreator> views = _views.get(vid);        
        if (views == null) return false;
        for (IViewCreator view : views) {
            if (!view.setField(data)) return false;
        }
        return true;
    }   
	
	public static boolean setTrans(int vid, String field) {
		List<IViewCreator> views = _views.get(vid);        
		if (views == null) return false;
		for (IViewCreator view : views) {
			 view.setTrans(field);
		}
		return true;
	}	
	
    /**
     * Returns the first creator whose id matches, in creation order, or null when the vid is
     * unknown or cid is empty.
     */
    public static IViewCreator getCreator(int vid, String cid) {
        List<IViewCreator> views = _views.get(vid);
        IViewCreator found = null;
        if (views != null && !cid.isEmpty()) {	
	        for (IViewCreator view : views) {
				if(view.getId().equals(cid)){
					found = view;
					break;
				}
	        }         	
        }
        return found;
    }

	/**
	 * Returns every matching creator; an empty list means no match, while null means the vid is
	 * unknown or cid is empty.
	 */
	public static List<IViewCreator> getCreators(int vid, String cid) {
		List<IViewCreator> matches = new ArrayList<>();
		List<IViewCreator> views = _views.get(vid);
		if (views != null && !cid.isEmpty()) {
			for (IViewCreator view : views) {
				if(view.getId().equals(cid)){
					matches.add(view);
				}
			}
			return matches;
		}
		return null;
	}

    public static boolean saveBindField(int vid) {
        List<IViewCreator> views = _views.get(vid);
        if (views == null) return false;
        
        for (IViewCreator view : views) {
            view.saveField();
        }
        return true;
    }
	
	/**
	 * Exceptions from one creator are swallowed so the rest of the group still runs; changeLang,
	 * both sendTrigger overloads and updateField follow the same pattern.
	 */
	public static boolean onResize(int vid) {
		List<IViewCreator> views = _views.get(vid);
		
		if (views == null) return false;
		
		for (IViewCreator view : views) {
			try {
				view.onResize();		
			} catch (Exception e) {			
			}
		}
		return true;
	}
	
	public static boolean changeLang(int vid, TreeNode lang) {
		List<IViewCreator> views = _views.get(vid);
		
		if (views == null) return false;
		
		for (IViewCreator view : views) {
			try {
				view.changeLang(lang);
			} catch (Exception e) {			
			}			
		}
		return true;
	}
	
	/**
	 * Only creators whose id equals cid receive the trigger; the result is true whenever the group
	 * exists, even if no id matched.
	 */
	public static boolean sendTrigger(int vid, String cid, int type, TreeNode data) {
		List<IViewCreator> views = _views.get(vid);
		
		if (views == null) return false;
		
		for (IViewCreator view : views) {
			try {
				if(view.getId().equals(cid)) {
					view.onTrigger(type, data);
				}	
			} catch (Exception e) {			
			}			
		}
		return true;		
	}

	public static boolean sendTrigger(int vid, int type, TreeNode data) {
		List<IViewCreator> views = _views.get(vid);
		
		if (views == null) return false;
		
		for (IViewCreator view : views) {
			try {
				view.onTrigger(type, data);	
			} catch (Exception e) {			
			}			
		}
		return true;		
	}
	
	public static boolean updateField(int vid, TreeNode data) {
		List<IViewCreator> views = _views.get(vid);
		
		if (views == null) return false;
		
		for (IViewCreator view : views) {
			try {				 
				view.updateField(data);
			} catch (Exception e) {			
			}			
		}
		return true;
	}
	
	/**
	 * Unlike the broadcasts above, exceptions are not caught here or in viewDidDisappear, so one
	 * failing creator stops the loop and reaches the caller.
	 */
	public static boolean viewDidAppear(int vid) {
		List<IViewCreator> views = _views.get(vid);
		
		if (views == null) return false;
		
		for (IViewCreator view : views) {
			view.viewDidAppear();
		}
		return true;
	}	

	
	public static boolean viewDidDisappear(int vid) {
		List<IViewCreator> views = _views.get(vid);
		
		if (views == null) return false;
		
		for (IViewCreator view : views) {
			view.viewDidDisappear();
		}
		return true;
	}	

	static public List<IViewCreator> getViewList(int vid) {
		List<IViewCreator> views = _views.get(vid);
		if (views == null)
			return null;
		
		return views;
	} 

	static public void setViewList(int vid, List<IViewCreator> viewList) {
		_views.put(vid, viewList);
	}	
	
	/**
	 * Unlike getViewList, never returns null: a missing group is created empty and registered
	 * under the given vid.
	 */
	static public List<IViewCreator> geViewListForce(int vid) {
		List<IViewCreator> views = _views.get(vid);
		
		if (views == null) {
			views = new ArrayList<IViewCreator>();
			_views.put(vid, views);
		}		
		return views;
	} 
	
	
    // 标准双向绑定, 遵循配置规则。必须严格控制 
    public static boolean hasBind(TreeNode main) {
        // Binding is active whenever "databind.type" is non-empty; the config key is checked later
        // by getBind and setBind.
        String type = main.get("databind.type");      
        return !type.isEmpty();
    }

    /**
     * Resolves the bound value from the store named by databind.type. An empty result, including
     * from an unknown type, falls back to "databind.default", but an empty config key returns ""
     * without that fallback.
     */
    public static String getBind(TreeNode main) {
        String type = main.get("databind.type");
        String config = main.get("databind.config");
        String val = "";
		if (config.isEmpty())
			return "";

        if (type.equals("config")) {
			// A "runtime." prefix redirects to the runtime store with the prefix removed:
			// "runtime.token" reads "token". The "config." prefix likewise strips 7 characters
			// before reading the app config.
			if (config.startsWith("runtime."))
				val = UtilsApp.gsRuntime().get(config.substring(8));
			else if (config.startsWith("config."))
				val = UtilsApp.getCfg().get(config.substring(7));
			else
                val = UtilsApp.getCfg().get(config);
        }
        else if (type.equals("swap")) {
			val = UtilsApp.gsSwap().get(config);
        }            
        else if (type.equals("dev")) {
            TreeNode  curDev = UtilsField.curdev();
			if (curDev != null)
				val = curDev.get(config);            
        }
        else if (type.equals("editdev")) {
        	TreeNode editDev = TreeNode.gsEditDev;
			if (editDev != null)
				val = editDev.get(config);            
        }
        else if (type.equals("devrole")) {
			val = DataHelper.getcfg("role.devrole." + config, "");
        }
        else if (type.equals("appcfg")) {
			val = DataHelper.getcfg("config.setting." + config, "");
	    } else if (type.equals("devcfg") || type.equals("devset")) {
		    val = DataHelper.getcfg("config.devcfg." + config, "");
	    }
	    else if (type.equals("sysinfo")) {
		    // System bindings yield "1" or "0". For blepower, "1" means isBLEOK returned 0; the
		    // other flags map a true check to "1".
		    if (config.equals("blepower")) {
			    int btst = BluetoothControl.isBLEOK(MyApplication.getInstance());
			    if (btst != 0)
				    val = "0";
			    else val = "1";
		    }
		    else if (config.equals("authble")) {
			    boolean btst = BluetoothControl.hasBlePermission();
			    if (!btst)
				    val = "0";
			    else val = "1";
		    }
		    else if (config.equals("gpspower")) {
			    boolean btst = Utils.isLocationEnabled();
			    if (!btst)
				    val = "0";
			    else val = "1";
		    }
		    else if (config.equals("authgps")) {
			    boolean btst = BluetoothControl.hasPermission();
			    if (!btst)
				    val = "0";
			    else val = "1";
		    }
		    else if (config.equals("blebound")) {
			    boolean btst = BluetoothControl.isBound(UtilsField.tid());
			    if (!btst)
				    val = "0";
			    else val = "1";
		    }
	    }

        if (val.isEmpty())
            val = main.get("databind.default");
        return val;
    }

	/**
	 * Same lookup as getBind, but type and config are read from the node's top-level "type" and
	 * "config" keys, while the fallback still reads "databind.default".
	 */
	public static String getBind2(TreeNode main) {
		String type = main.get("type");
		String config = main.get("config");
		String val = "";

		if (config.isEmpty())
			return "";

		if (type.equals("config")) {
			if (config.startsWith("runtime."))
				val = UtilsApp.gsRuntime().get(config.substring(8));
			else if (config.startsWith("config."))
				val = UtilsApp.getCfg().get(config.substring(7));
			else
				val = UtilsApp.getCfg().get(config);
		}
		else if (type.equals("swap")) {
			val = UtilsApp.gsSwap().get(config);
		}
		else if (type.equals("dev")) {
			TreeNode  curDev = UtilsField.curdev();
			if (curDev != null)
				val = curDev.get(config);
		}
		else if (type.equals("editdev")) {
			TreeNode editDev = TreeNode.gsEditDev;
			if (editDev != null)
				val = editDev.get(config);
		}
		else if (type.equals("devrole")) {
			val = DataHelper.getcfg("role.devrole." + config, "");
		}
		else if (type.equals("appcfg")) {
			val = DataHelper.getcfg("config.setting." + config, "");
		} else if (type.equals("devcfg") || type.equals("devset")) {
			val = DataHelper.getcfg("config.devcfg." + config, "");
		}
		else if (type.equals("sysinfo")) {
			if (config.equals("blepower")) {
				int btst = BluetoothControl.isBLEOK(MyApplication.getInstance());
				if (btst != 0)
					val = "0";
				else val = "1";
			}
			else if (config.equals("authble")) {
				boolean btst = BluetoothControl.hasBlePermission();
				if (!btst)
					val = "0";
				else val = "1";
			}
			else if (config.equals("gpspower")) {
				boolean btst = Utils.isLocationEnabled();
				if (!btst)
					val = "0";
				else val = "1";
			}
			else if (config.equals("authgps")) {
				boolean btst = BluetoothControl.hasPermission();
				if (!btst)
					val = "0";
				else val = "1";
			}
			else if (config.equals("blebound")) {
				boolean btst = BluetoothControl.isBound(UtilsField.tid());
				if (!btst)
					val = "0";
				else val = "1";
			}
		}

		if (val.isEmpty())
			val = main.get("databind.default");
		return val;
	}

    /**
     * Any non-integer bound value, including an empty one, becomes 0.
     */
    public static int getBindInt(TreeNode main) {
        String val = getBind(main);
		int iv = 0;
		try {
			iv = Integer.parseInt(val);
		} catch (NumberFormatException e) {
		}

		return iv;
    }

    /**
     * Looks up the value in curVal under the bound config key, then stores it through the String
     * overload; a null curVal or an empty key does nothing.
     */
    public static void setBind(int vid, TreeNode main, TreeNode curVal) {
        String config = main.get("databind.config");
		if (curVal == null || config.isEmpty())
			return;
		
        String val = curVal.get(config);
        setBind(vid, main, val);
    } 
  
    public static void setBind(int vid, TreeNode main, String val) {
        String type = main.get("databind.type");
        String config = main.get("databind.config");        
		if (config.isEmpty()) return;
		
		// Config bindings are written and saved immediately; editdev and swap bindings below only
		// change memory and call no save.
		if (type.equals("config")) {
				UtilsField.config().set(config, val);
				UtilsField.saveConfig();
		}
		else if (type.equals("dev")) {
			TreeNode  	 curDev = null;

			// The target device comes from the "tid" of the node named by the trans store's
			// "curpath" when both are present; otherwise it is the current device.
			String curPath = UtilsApp.gsTrans().get("curpath");
			if (!curPath.isEmpty()) {
				TreeNode path = UtilsApp.gsTrans().node(curPath);
				if (!path.get("tid").isEmpty()) {
					curDev = UtilsField.getDevice(path.get("tid"));
				}
			}

			if (curDev == null)
				curDev = UtilsField.curdev();

			if (curDev != null) {
				curDev.set(config, val);
				UtilsVar.setString("save_devinf", "1");
				UtilsField.saveDevs();
			}
			UtilsField.saveDevs();
		}
		else if (type.equals("editdev")) {
			TreeNode editDev = TreeNode.gsEditDev;
			if (editDev != null) {
				editDev.set(config, val);
			}
		}
		else if (type.equals("swap")) {
			TreeNode swap = UtilsApp.gsSwap();
			if (swap != null) {
				swap.set(config, val);				
			}		
		}  
		else if (type.equals("devrole")) { // 设备权限数据
			DataHelper.setcfg("role.devrole." + config, val);
			UtilsField.saveDevs();
		}
		else if (type.equals("appcfg")) { // 应用设置数据
			// App settings are saved and flagged first, and then setting-specific side effects run
			// for the changed key.
			DataHelper.setcfg("config.setting." + config, val);
			UtilsVar.setAppSave("1");
			UtilsField.saveLogin();
			if (config.equals("btble")) {
				// Enabling Bluetooth disconnects, restarts scanning and re-checks auto-connect, in
				// that order. Disabling it only disconnects and refreshes the state when a current
				// device exists.
				if (val.equals("1")) {
					BluetoothControl.disconnect();
					MyApplication.getInstance().restartBleScan();
					BluetoothControl.checkAutoConnect();
				}
				else {
					LogManager.e("action", "disable ble");
					if (UtilsField.curdev() != null) {
						BluetoothControl.disconnect();
						UtilsField.updateBtSt();
					}
				}
			}
			else if (config.equals("lang")) {				
				// The language switch runs behind a waiting dialog: the app language changes, this
				// group's creators receive the swap store's "lang" node, and the main activity is
				// told to refresh.
				UtilsDialog.showWaiting();
				UtilsApp.changLang();
				ViewHelper.changeLang(vid, UtilsApp.gsSwap().node("lang"));
				UtilsDialog.hideWaiting();
				MainActivity._mainAct.langUpdate();
			}
			else if (config.equals("btpke")) { 
			}
			else if (config.equals("bleshake")) { 
				BluetoothControl.checkShake();
			}
			else if (config.equals("btpkerate")) {
				UtilsApp.gsIbeacon().updateRate();
			}
			else if (config.equals("bleshakerate")) {
				BluetoothControl.updateShake();
			}
		}
    } 

	/**
	 * Stores the number as its decimal text for config, dev and editdev bindings only. Unlike the
	 * String overload, it calls no save, and a dev binding always targets the current device.
	 */
	public static void setBind(TreeNode main, long val) {
		String type = main.get("databind.type");
		String config = main.get("databind.config");
		if (config.isEmpty())
			return;
		if (type.equals("config")) {
			UtilsApp.getCfg().set(config, "" + val);
		}
		else if (type.equals("dev")) {
			TreeNode  	 curDev = UtilsField.curdev();
			if (curDev != null) {
				curDev.set(config, "" + val);
			}
		}
		else if (type.equals("editdev")) {
			TreeNode editDev = TreeNode.gsEditDev;
			if (editDev != null) {
				editDev.set(config, "" + val);
			}
		}
	}
	
	public static int createVertical(int vid, TreeNode curVal, View parent, Rect rect) {
		return 0;
	}	
	
	public static View getResponder(int vid){

		return null;
	}


	public static void setResponder(int vid,View v){
	}	

	
	
}
