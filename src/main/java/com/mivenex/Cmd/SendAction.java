/*
 * Sends the app's named actions and throttled status queries through CmdHelper. Most methods are
 * one-line wrappers that call CmdHelper.callAction with slot -1 and an empty request; the
 * delegate-taking ones call CmdHelper.ctrlAction instead. Several query and save methods keep a
 * static timestamp and drop calls that come too soon after the last accepted one, and some pairs
 * share a timestamp. onVoiceFinsh and onVoice turn recognized speech into actions, dial intents or
 * lookup results.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.io.File;

public class SendAction {

	static final String gsPaswdModify =  "actions.user.paswd.modify_alert" ;
	static final String gsLockPhoneModify =  "actions.usr.unlock_login" ;
	/**
	 * gsHistoryCtrl through gsDeviceExpireQry are the action names that the delegate-taking
	 * methods below pass to CmdHelper.ctrlAction.
	 */
	static final String gsHistoryCtrl = "actions.map.showHistory" ;
	static final String gsMapTrack = "actions.map.track" ;
	static final String gsNaviCtrl = "actions.map.naviCar" ;
	static final String gsPayCtrl = "actions.sys.pay" ;
	static final String gsPayExpireCtrl = "actions.sys.payexpire" ;
	static final String gsPayCallForce =  "actions.manager.pay.online_force" ;
	static final String gsPayCallQry =  "actions.manager.pay.query_result" ;
	static final String gsDeviceExpireQry =  "actions.device.201018" ;

	public static int bleOflScan() {
		CmdHelper.callAction("actions.ble.bleoflcon", -1, "") ;
		return 0 ;
	}

	/**
	 * Shared by listtermst and listinstst, so an accepted call to either one blocks both for the
	 * next 3 seconds.
	 */
	public static long t_listtermst = 0 ;
	/**
	 * Does nothing in BLE mode. Otherwise it lists devices only when the "sys.qrydevs" time is
	 * more than 120 s old and the last accepted call was more than 3 s ago; it always returns 0.
	 */
	public static int listtermst() {
		if ( UtilsField.bleMode() ) return  0 ;

		long tm = System.currentTimeMillis() ;
		// For example, if sys.qrydevs was stored 100 s ago, nothing is sent whatever t_listtermst
		// holds; at 130 s the 3 s gate decides.
		if ( tm - UtilsVar.getLong("sys.qrydevs") > 120 * 1000 ) {
			if ( tm - t_listtermst > 3000 ) {
				t_listtermst = tm ;
				CmdHelper.callAction("actions.device.listtermst", -1, "");
			}
		}
		return 0 ;
	}

	/**
	 * Unlike listtermst, this skips the BLE-mode and sys.qrydevs checks and uses only the shared 3
	 * s gate. A role id starting with "R18" selects the listisnstrent action.
	 */
	public static int listinstst() {
		long tm = System.currentTimeMillis() ;
		if ( tm - t_listtermst > 3000 ) {
			t_listtermst = tm ;
			if ( UtilsField.roleid().startsWith("R18") )
				CmdHelper.callAction("actions.device.listisnstrent", -1, "");
			else
				CmdHelper.callAction("actions.device.listisnstst", -1, "");
		}
		return 0 ;
	}

	/**
	 * Returns at once when there is no top activity; otherwise it posts the work and returns 0
	 * before that work runs.
	 */
	public static int login() {
		if ( ConfigActivity.topActivity() == null ) return 0 ;

		// runOnUiThread moves the dialog and controller calls onto the activity's UI thread, so
		// callers on any thread can use this method.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UtilsDialog.hideWaiting() ;
				ControllerHelper.showLoginForce("LoginController") ;
			}
		});
		return 0 ;
	}

	public static int resetLoignPhone(){
		UtilsDialog.hideWaiting();
		CmdHelper.callAction("actions.usr.unlock_login", -1, "") ;
		return 0;
	}
	
	public static int checkBindPhone(){
		UtilsDialog.hideWaiting() ;
		CmdHelper.callAction("actions.check.bphone", -1, "") ;
		return 0;
	}
	
	public static int modifyPasswd(){
		CmdHelper.callAction("actions.user.paswd.modify_alert", -1, "") ;
		return 0;
	}
	
	public static int delHistory(IAction.Delegate d) {
		return 0;
	}
	
	public static int queryWarn(TreeNode msg) {
		return 0 ;
	}
	
	/**
	 * Each controller method passes a null config, slot -1, an empty request and the caller's
	 * delegate, and returns 0 whatever the action does.
	 */
	public static int historyController(IAction.Delegate d) {
		CmdHelper.ctrlAction(null, gsHistoryCtrl, d, -1, "");
		return 0;
	}
	
	public static int trackController(IAction.Delegate d) {
		CmdHelper.ctrlAction(null, gsMapTrack, d, -1, "");
		return 0;
	}
	
	public static int naviToCar(IAction.Delegate d) {
		CmdHelper.ctrlAction(null, gsNaviCtrl, d, -1, "");
		return 0;
	}
	
	public static int payController(IAction.Delegate d) {
		CmdHelper.ctrlAction(null, gsPayCtrl, d, -1, "");
		return 0;
	}
	
	public static int payExpireController(IAction.Delegate d) {
		CmdHelper.ctrlAction(null, gsPayExpireCtrl, d, -1, "");
		return 0;
	}

	public static int payCallForce(IAction.Delegate d) {
		CmdHelper.ctrlAction(null, gsPayCallForce, d, -1, "");
		return 0;
	}

	public static int devExpireQry(IAction.Delegate d) {
		CmdHelper.ctrlAction(null, gsDeviceExpireQry, d, -1, "");
		return 0;
	}

	public static int payCallQry(IAction.Delegate d) {
		CmdHelper.ctrlAction(null, gsPayCallQry, d, -1,"");
		return 0;
	}

	/**
	 * Returns "success" when the text matched a command and an action or intent was started, and
	 * "" when nothing matched. Checks run in a fixed order and the first match wins, so a keyword
	 * tested early hides later ones in the same phrase.
	 */
	public static String onVoiceFinsh(final String txt)  {
		Lang.node("lang.voice");

		// toLowerCase changes only cased letters, so Chinese text passes through unchanged and
		// only Latin letters are matched without regard to case.
		String xtxt = txt.toLowerCase() ;
		if ( xtxt.contains("斗") || xtxt.contains("抖") ) {
			CmdHelper.callAction("actions.third.web.douyin", -1, "") ;
			return "success" ;
		}

		if ( xtxt.contains("喜马拉雅") ) {
			CmdHelper.callAction("actions.third.web.ximalayafm", -1, "") ;
			return "success" ;
		}

		if ( xtxt.contains("头条") ) {
			CmdHelper.callAction("actions.third.web.toutiao", -1, "") ;
			return "success" ;
		}

		if ( xtxt.contains("抖音") ) {
			CmdHelper.callAction("actions.third.web.douyin", -1, "") ;
			return "success" ;
		}

		// Within the 警 branch the sub-keywords are tested in order: 火, then 救/急, then 交/通, then 报.
		// A phrase holding both 火 and 报 dials 119.
		if ( xtxt.contains("警") ) {
			String tel = "";

			if ( xtxt.contains("火") ){
				tel = "119";
			}else if ( xtxt.contains("救") || xtxt.contains("急") ) {
				tel = "120";
			}else if ( xtxt.contains("交") || xtxt.contains("通") ) {
				tel = "122";
			}else if ( xtxt.contains("报") ) {
				tel = "110";
			}

			// If 警 is present but no sub-keyword matched, tel stays empty and the method falls
			// through to return "".
			if ( !tel.isEmpty() ) {
				Intent intent=new Intent("android.intent.action.DIAL",Uri.parse("tel:" + tel));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
				ConfigActivity.topActivity().startActivity(intent) ;
				return "success" ;
			}
		} else {
			// Without 警, a number is dialled only when the whole text equals it or it is directly
			// followed by "。". For example "110" and "拨110。" match, but "1100" does not.
			if ( xtxt.equals("110") || xtxt.contains("110。") ) {
				Intent intent=new Intent("android.intent.action.DIAL",Uri.parse("tel:" + "110"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
				ConfigActivity.topActivity().startActivity(intent) ;
				return "success" ;
			}
			if ( xtxt.equals("120") || xtxt.contains("120。")  ) {
				Intent intent=new Intent("android.intent.action.DIAL",Uri.parse("tel:" + "120"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
				ConfigActivity.topActivity().startActivity(intent) ;
				return "success" ;
			}
			if ( xtxt.equals("119") || xtxt.contains("119。") ) {
				Intent intent=new Intent("android.intent.action.DIAL",Uri.parse("tel:" + "119"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
				ConfigActivity.topActivity().startActivity(intent) ;
				return "success" ;
			}
			if ( xtxt.equals("122") || xtxt.contains("122。") ) {
				Intent intent=new Intent("android.intent.action.DIAL",Uri.parse("tel:" + "122"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
				ConfigActivity.topActivity().startActivity(intent) ;
				return "success" ;
			}

			// Text with 救 plus 援 or 要 returns "success" without starting anything. Text with 救 but
			// neither of those skips every later keyword and returns "".
			if ( xtxt.contains("救") ) {
				if (xtxt.contains("援") || xtxt.contains("要")) {
					return "success" ;
				}
			} else {
				if ( xtxt.contains("音") ) {
					// Asks for a playlist picker and wraps it in a chooser. Both intents carry
					// NEW_TASK so they can be started from the activity context.
					Intent intent = new Intent(Intent.ACTION_PICK) ;
					intent.setDataAndType(Uri.EMPTY,  "vnd.android.cursor.dir/playlist");
					intent.putExtra("withtabs", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Intent localIntent2 = Intent.createChooser(intent, "Choose an application to open with:");
					// The check runs on the inner intent, not the chooser. If no app handles a
					// playlist pick, the generic MUSIC_PLAYER action is started instead.
					if (intent.resolveActivity(ConfigActivity.topActivity().getPackageManager()) != null) {
						ConfigActivity.topActivity().startActivity(localIntent2) ;
					}  else {
						Intent inte = new Intent("android.intent.action.MUSIC_PLAYER");
						inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ConfigActivity.topActivity().startActivity(inte) ;
					}
					return "success" ;
				} else if ( xtxt.contains("视") ) {
					Intent intent = new Intent(Intent.ACTION_VIEW) ;
					String path = Environment.getExternalStorageDirectory().getPath()+"/1.mp4" ;
					Uri uri = Uri.fromFile(new File(path)) ;
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(uri,"video/*") ;
					ConfigActivity.topActivity().startActivity(intent) ;
					return "success" ;
				} else if ( xtxt.contains("商") ) {
					CmdHelper.callAction("actions.third.web.shop", -1, "") ;
					return "success" ;
				} else if ( xtxt.contains("违章") ) {
					CmdHelper.callAction("actions.wz.call_wz", -1, "") ;
					return "success" ;
				} else if ( xtxt.contains("车") && (xtxt.contains("在") || xtxt.contains("哪里")) || xtxt.contains("我的车") ) {
					CmdHelper.callAction("actions.map.track", -1, "") ;
					return "success" ;
				} else if ( xtxt.contains("导航") ) {
					// The destination is the text after the first 导航到, or else after the first 导航.
					// For example "导航到北京" gives key "北京", and "导航" alone gives an empty key.
					String key = "";
					if ( xtxt.contains("导航到") ) {
						int pos = xtxt.indexOf("导航到") ;
						key = xtxt.substring(pos + "导航到".length() ) ;
					} else {
						int pos = xtxt.indexOf("导航") ;
						key = xtxt.substring(pos + "导航".length() ) ;
					}

					// The same own-car test runs on the extracted key, so "导航到我的车" starts map.navi
					// instead of a place search.
					if ( key.contains("车") && (key.contains("在") || key.contains("哪里")) || key.contains("我的车") ) {
						CmdHelper.callAction("actions.map.navi", -1, "") ;
					} else {
						// The key and the "nav" mode are set in gsSwap before actions.map.poiswap
						// is called, so both are in place when that action runs.
						UtilsApp.gsSwap().set("map.search.key", key) ;
						UtilsApp.gsSwap().set("map.search.mode", "nav") ;
						CmdHelper.callAction("actions.map.poiswap", -1, "") ;
					}
					return "success" ;
				} else if ( xtxt.contains("去") ) {
					String key = "";
					// The key is the text after the first 要去 when present, otherwise after the
					// first 去. For example "我要去机场" gives "机场".
					if (xtxt.contains("要去")){
						int pos = xtxt.indexOf("要去") ;
						key = xtxt.substring(pos + "要去".length() ) ;
					} else {
						int pos = xtxt.indexOf("去") ;
						key = xtxt.substring(pos + "去".length() ) ;
					}
					UtilsApp.gsSwap().set("map.search.key", key) ;
					UtilsApp.gsSwap().set("map.search.mode", "nav") ;
					CmdHelper.callAction("actions.map.poiswap", -1, "") ;
					return "success" ;
				}
			}
		}
		return "" ;
	}
	
	/**
	 * Looks for keys of the lang.voice.keys node inside the lower-cased text. On the first hit it
	 * toasts the original text at the top on the UI thread and returns that key's value; with no
	 * hit it returns "".
	 */
	public static String onVoice(String txt)  {
		TreeNode nds = Lang.node("lang.voice.keys");
		String xtxt = txt.toLowerCase() ;
		
		// Keys are tried in the order enumerator(-1) yields them, so when two keys both occur in
		// the text, the one enumerated first decides the result.
		for(String xx : nds.enumerator(-1)) {
			if ( xtxt.indexOf(xx) >= 0 ) {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					public void run() {
						ToastUtil.makeText(txt, Gravity.TOP) ;
					}
				});
				return nds.get(xx) ;
			}
		}
		return "" ;
	}
	
	public static void chkupdate() {
		CmdHelper.callAction("actions.sys.chkupdate", -1, "") ;
	}
	
	public static void chkupdateslience() {
		CmdHelper.callAction("actions.sys.chkupdate_slience", -1, "") ;
	}

	public static void bindqq() {
		CmdHelper.callAction("actions.third.bind.showqq", -1, "") ;
	}

	public static void bindwx() {
		CmdHelper.callAction("actions.third.bind.showwx", -1, "") ;
	}

	/**
	 * Time of the last accepted device-status query. It is shared with queryDevStForce, which
	 * resets it.
	 */
	static long tmst = 0;

	/**
	 * Nothing is sent in BLE mode. The minimum gap is 10 s while TCP is connected and 5 s when it
	 * is not, and roles not starting with "R0" must also wait 30 s.
	 */
	public static void queryDevSt() {
		long curtm = System.currentTimeMillis();
		TreeNode dev = UtilsField.curdev();
		String role = UtilsField.roleid();

		if (UtilsField.bleMode()) {
			return;
		}

		// For example, connected with tmst set 8 s ago returns early; at 12 s it continues.
		if (SendTcpStatus.isConnect()) {
			if (curtm - tmst <= 10 * 1000) {
				return ;
			}
		} else {
			if (curtm - tmst <= 5 * 1000) {
				return;
			}
		}

		// For R0 roles the timestamp is updated before the device-type checks, so even a call that
		// ends early on type starts a new waiting window.
		if ( role.startsWith("R0") ) {
			tmst = curtm;
			String type = UtilsField.getDevType(null);
			if (type.isEmpty() || type.startsWith("BL")) return;
			// An AT or BA device that is the only device is queried with queryOfflineCmd (its own
			// 30 s gate) instead of actions.device.203101.
			if (dev != null && (type.startsWith("AT") || type.startsWith("BA") )  && UtilsField.devices().size() == 1) {
				queryOfflineCmd(false);
				return;
			}
		} else {
			// For other roles the 30 s gap covers the shorter gaps above, so in practice only this
			// one applies.
			if (curtm - tmst <= 30 * 1000) {
				return;
			}
			tmst = curtm;
		}
		CmdHelper.callAction("actions.device.203101", -1, "");
	}

	static long tmofcmd = 0 ;
	/**
	 * bForce skips the 30 s gap but still updates tmofcmd, so a forced call restarts the window
	 * for later unforced ones.
	 */
	public static void queryOfflineCmd(boolean bForce) {
		long curtm = System.currentTimeMillis() ;
		if ((curtm - tmofcmd) > 30*1000 || bForce ) {
			tmofcmd = curtm;
		} else {
			return;
		}
		CmdHelper.callAction("actions.device.203181", -1, "");
	}

	/**
	 * Sends actions.device.203100 at once and sets tmst, so queryDevSt calls right after it are
	 * held off by the normal gap.
	 */
	public static void queryDevStForce() {
		tmst = System.currentTimeMillis() ;
		CmdHelper.callAction("actions.device.203100", -1, "") ;
	}
	
	static long tmappcheck = 0 ;
	/**
	 * The first call always passes because the timestamp starts at 0; later calls need more than
	 * 10 s since the last accepted one.
	 */
	public static void appCheck() {
		long curtm = System.currentTimeMillis() ;
		if ((curtm - tmappcheck) > 10*1000 ) {
			 tmappcheck = curtm ;
			 CmdHelper.callAction("actions.sys.appcheck_slience", -1, "");
		}
	}
	
	static long tmwakeup = 0 ;

	public static void unlockbg() {
	}

	/**
	 * Sends at most one wake-up per 10 s window.
	 */
	public static void wakeUp() {
		long curtm = System.currentTimeMillis() ;
		if ((curtm - tmwakeup) > 10*1000 ) {
			 tmwakeup = curtm ;		
			 CmdHelper.callAction("actions.device.303599", -1, "");
		} 
	}

	/**
	 * Only moves the window start to now, so wakeUp calls in the next 10 s send nothing.
	 */
	public static void wakeUpForce() {
		tmwakeup = System.currentTimeMillis();
	}
	
	public static void queryAddrLbs() {
		CmdHelper.callAction("actions.map.203205", -1, "");
	}
	
	public static void queryAddr() {
		CmdHelper.callAction("actions.map.203201", -1, "");
	}
	
	public static void queryWeather() {
		CmdHelper.callAction("actions.map.203202", -1, "");
	}
	
	public static void queryTrip() {
		CmdHelper.callAction("actions.map.203211", -1, "");
	}

	static long tacct = 0;
	/**
	 * Accepts at most one account query per 3 s.
	 */
	public static void queryAcct() {
		long curtm = System.currentTimeMillis();
		if ( (curtm - tacct) > 3000 ) {
			tacct = curtm ;
			CmdHelper.callAction("actions.acct.60181010", -1, "");
		}
	}
	
    public static void queryDevMap(){
    	CmdHelper.callAction("actions.device.203122", -1, "");
	}
    
    public static void bindDevice(){
    	CmdHelper.callAction("actions.device.binddev", -1, "");
    }
	
    /**
     * The op value is passed as the mode argument of callAction.
     */
    public static void queryDevLight(int op){
    	CmdHelper.callAction("actions.device.203104", op, "");
    }
    
    public static void queryInstInfo(int mode) {
    	CmdHelper.callAction("actions.report.instcalc", mode, "") ;
    }
    
    public static void showUrlFull() {
    	CmdHelper.callAction("actions.web.urlfull", -1, "") ;
    }
    
    public static void modSync(TreeNode cfg, int slot, IAction.Delegate d, String req) {
    	CmdHelper.ctrlAction(cfg, "actions.module.sync", d, slot, req) ;
    }
    
    /**
     * modExpire and modBuy build the same action name, "actions.module.pay_" plus type, and pass
     * the same arguments.
     */
    public static void modExpire(TreeNode cfg, String type, int slot, IAction.Delegate d, String req) {
    	CmdHelper.ctrlAction(cfg, "actions.module.pay_" + type, d, slot, req) ;
    }
    
    public static void modBuy(TreeNode cfg, String type, int slot, IAction.Delegate d, String req) {
    	CmdHelper.ctrlAction(cfg, "actions.module.pay_" + type, d, slot, req) ;
    }
    
    public static void modBind(TreeNode cfg, String type, int slot, IAction.Delegate d, String req) {
    	CmdHelper.ctrlAction(cfg, "actions.module.mod_bind_" + type, d, slot, req) ;
    }
  
	static long gssaveAppCfg = 0 ;
    /**
     * saveAppCfg, saveUsrInfo and saveDevInfo each keep their own 3 s gate, so a burst of saves
     * sends one request per kind.
     */
    public static void saveAppCfg() {
    	long curtm = System.currentTimeMillis() ;
    	if (( curtm - gssaveAppCfg ) > 3000) {
    	   	gssaveAppCfg = curtm ;
    	   	CmdHelper.callAction("actions.sys.save_appcfg", -1, "");
    	}
	}
    
    static long gssaveUsrInfo = 0 ;
    public static void saveUsrInfo() {
    	long curtm = System.currentTimeMillis() ;
    	if ( ( curtm - gssaveUsrInfo ) > 3000 ) {
        	gssaveUsrInfo = curtm ;
        	CmdHelper.callAction("actions.sys.save_usrinfo", -1, ""); 
    	}
    }
    
    static long gssaveDevInfo = 0 ;
    public static void saveDevInfo() {
    	long curtm = System.currentTimeMillis() ;
    	if ( ( curtm - gssaveDevInfo ) > 3000 ) {
        	gssaveDevInfo = curtm ;
    		CmdHelper.callAction("actions.sys.save_definfo", -1, ""); 
    	}
    }
}
