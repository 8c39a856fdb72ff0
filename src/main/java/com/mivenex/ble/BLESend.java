/*
 * Routes commands for the current device to a Bluetooth LE command handler chosen from the
 * device's type code, and hands them to the TCP send queue or the request's own Handler when no
 * BLE handler applies. One instance, reached through UtilsApp.gsBleSend(), keeps the chosen
 * handler in _ble and the dtype it was chosen for in _bleins. Most static entry points first call
 * check(), which re-selects the handler when the device's dtype has changed, and then delegate to
 * that handler. Separate handlers for an anion device and an OBD device are set from outside and
 * do not go through check(). Static fields hold firmware-upgrade progress and lock/unlock timing,
 * which setConnect resets together.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcp;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.mivenex.payment.PayUtils;

import java.util.Map;
import java.util.TreeMap;

import org.altbeacon.beacon.logging.LogManager;

public class BLESend {

	/**
	 * Maps a blecode (the device's "ble.blecode" field) to a handler instance. init() refills it
	 * on each re-selection with a non-empty blecode, so earlier instances are replaced by new
	 * ones.
	 */
	private static Map<String,IBleCmd> _bles = new TreeMap<>();
	/**
	 * Starts with a default handler, so a device whose dtype equals the initially empty _bleins
	 * keeps this handler until something sets _ble to null.
	 */
	private IBleCmd _ble = new BleBt03();
	/**
	 * Handlers for the auxiliary anion and OBD devices, set by setBleAnion and setBleObd; they are
	 * used directly and never re-selected by check().
	 */
	private static IBleCmd bleanion;
	private static IBleCmd bleobd;
	public static String _ufname = "";//文件名
	public static String _ufile;//文件内容
	public static byte[] scanRecord;
	public static int _ulen = 0; // 总包长
	public static int _ussid = 0; // 当前SSID
	public static int _upos = 0; // 当前SSID当前条中的位置
	public static IBleCmd.OnBleMsg _ucb = null; // 升级回调
	/**
	 * The dtype, or configured BLE dtype, that _ble was last chosen for; when it differs from the
	 * current device's dtype, check() selects again.
	 */
	public String _bleins = "";
	/**
	 * Time in ms and device tid recorded by setDisConnect; setConnect compares against them to
	 * decide whether to reset the lock state below.
	 */
	public static long _lastconn = 0;
	public static String _ltid = "";
	/**
	 * Lock/unlock counters and times for the current connection, zeroed together by setConnect.
	 */
	public static int _locked = 0;
	public static int _unlocked = 0;
	public static long _tmlock = 0;
	public static long _tmunlock = 0;
	public static long _timeunlock = 0;
	public static long _timelock = 0;
	public static long _timmlock = 0;

	/**
	 * Each call creates fresh handler instances and overwrites the entries under the same keys.
	 */
	private void init() {
		_bles.put("01", new BleAT());
		_bles.put("02", new BleG8101());
		_bles.put("13", new BleTQ03());
		_bles.put("15", new BleTQ05());
		_bles.put("14", new BleTQ04());
		_bles.put("17", new BleTQ07());
		_bles.put("21", new BleTD01());
		_bles.put("25", new BleTD05());
		_bles.put("31", new BleBt01());
		_bles.put("32", new BleBt201());
		_bles.put("33", new BleBt03());
		_bles.put("35", new BleBt05());
		_bles.put("40", new BleCY02());
		_bles.put("41", new BleHM01());
		_bles.put("42", new BleYZ01());
		_bles.put("43", new BleZD01());
		_bles.put("44", new BleG801());
		_bles.put("46", new BleNx01());
		_bles.put("47", new BleObdCyw());
		_bles.put("48", new BleLK01());
		_bles.put("49", new BleWC01());
		_bles.put("A0", new BleBA01());
		_bles.put("A1", new BleAT01());
		_bles.put("A2", new BleAT02());
		_bles.put("A3", new BleAT03());
		_bles.put("A4", new BleAT04());
		_bles.put("A6", new BleAT06());
		_bles.put("A7", new BleAT07());
		_bles.put("B1", new BleOF201());
		_bles.put("B2", new BleOFCY2());
		_bles.put("B3", new BleOFBT3());
		_bles.put("B4", new BleOFTB1());
	}

	/**
	 * Returns true when _ble holds a handler for the current device, choosing one only when the
	 * dtype has changed or _ble is null. It is synchronized because the static entry points all
	 * share the one instance from gsBleSend().
	 */
	private synchronized boolean check() {
		TreeNode td = UtilsField.curdev();
		// With no current device or an empty tid, asks the app to refresh its status and reads the
		// device once more; still none means no handler.
		if ((td == null) || (td.get("tid").isEmpty())) {
			UtilsApp.checkAppStatus();
			td = UtilsField.curdev();
			if ((td == null) || (td.get("tid").isEmpty())) {
				return false;
			}
		}
		String dbs = td.get("dtype");
		String type = td.get("ble.blecode");
		// In BLE mode a dtype shorter than five characters triggers a reload of the field store
		// and a fresh read; a longer one is only logged.
		if (UtilsField.bleMode()) {
			if (dbs.length() < 5) {
				UtilsField.load();
				dbs = UtilsField.curdev().get("dtype");
			} else if (dbs.length() != 5) {
				Log.e("zwm", "dtype" + dbs);
			}
		}
		// BLEBI is treated as ASD01 for the comparison with _bleins and for the dtype rules.
		if(dbs.equals("BLEBI")){
			dbs = "ASD01";
		}
		if (!_bleins.equals(dbs) || _ble == null) {
			// A known blecode takes priority over the dtype rules: blecode "33" with dtype "BT301"
			// takes the map's BleBt03 and records BT301. An unknown or empty blecode falls through
			// to the rules below.
			if (!type.isEmpty()) {
				init();
				if (_bles.get(type) != null) {
					_ble = _bles.get(type);
					_bleins = dbs;
					return (_ble != null);
				}
			}
			// The previous handler is cleared and dropped before rule matching, so if no rule
			// below matches, _ble stays null and check() returns false.
			if(_ble != null) {
				UtilsApp.gsBleSend()._ble.clear();
				_ble = null;
			}
			// In BLE mode the choice comes from the app setting "application.sys.ble_dtype" rather
			// than the device dtype, and _bleins records that setting. Later calls therefore
			// select again whenever it differs from the device dtype.
			if (UtilsField.bleMode()) {
				String bleDtype = UtilsApp.gsAppCfg().get("application.sys.ble_dtype");
				if(bleDtype.length() >=5){
					String bleTypeStart = bleDtype.substring(0,2);
					// For a five-character setting the order matters: "AT107" exactly, then the
					// three-character code at positions 2 to 4, then the two-character code at 2
					// to 3. "OFXJ9" misses every three-character test, and "XJ" then selects
					// BleOFXJ1.
					if(bleDtype.length() ==5){
						String bleType = bleDtype.substring(2,5);
						String bleType2 = bleDtype.substring(2,4);
						if(bleDtype.equals("AT107")){
							_ble = new BleAT07();
							_bleins = bleDtype;
						}else if(bleType.equals("BT1")){
							_ble = new BleOFBT1();
							_bleins = bleDtype;
						}else if(bleType.substring(0,2).equals("CY")){
							_ble = new BleOFCY2();
							_bleins = bleDtype;
						}else if(bleType.equals("ZX1")){
							_ble = new BleZX01();
							_bleins = bleDtype;
						}else if(bleType.equals("CD1")){
							_ble = new BleZX01();
							_bleins = bleDtype;
						}else if(bleType.equals("WY1") || bleType.equals("XJ1")){
							_ble = new BleOFXJ1();
							_bleins = bleDtype;
						}else if(bleType.equals("AN1")){
							_ble = new BleOFAN1();
							_bleins = bleDtype;
						}else if(bleType.equals("AA1")){
							_ble = new BleOFANASD();
							_bleins = bleDtype;
						}else if(bleType.equals("TB1")){
							_ble = new BleOFTB1();
							_bleins = bleDtype;
						}else if(bleType.equals("ZX2")){
							_ble = new BleOFZX2();
							_bleins = bleDtype;
						}else if (bleType2.equals("AS")){
							_ble = new BleASD01();
							_bleins = bleDtype;
						}else if(bleType2.equals("WY") || bleType2.equals("XJ")){
							_ble = new BleOFXJ1();
							_bleins = bleDtype;
						}else if(bleType2.startsWith("CF")){
							_ble = new BleOFCF1();
							_bleins = bleDtype;
						}

					}else if(bleTypeStart.equals("AS")){
						_ble = new BleASD01();
						_bleins = bleDtype;
					}
				}
			} else if(dbs.equals("GL103")) {
				_ble = new BleYZGL1();
				_bleins = dbs;
			}else if (dbs.length() >= 5) {
				String s1 = dbs.substring(2, 3);
				String s2 = dbs.substring(2, 5);
				String p2 = dbs.substring(0, 2);
				if(dbs.substring(0,2).equals("CY")){
					_ble = new BleCY02();
					_bleins = dbs;
				}else if (p2.equals("TF")) {
					// Only TF1 gets a handler; TF2 and other variants leave _ble null.
					if (s1.equals("1")) {
						_ble = new BleTf01();
						_bleins = dbs;
					} else if (s1.equals("2")) {
					}
				} else if (p2.equals("AT")) {
					// The AT family is handled only when s1 is "1", and the fifth character picks
					// the variant: "AT103" gives BleAT03 and "AT109" gives BleAT. Any other s1
					// selects nothing.
					if (s1.equals("1")) {
						if (dbs.charAt(4) == '1') {
							_ble = new BleAT01();
							_bleins = dbs;
						} else if (dbs.charAt(4) == '2') {
							_ble = new BleAT02();
							_bleins = dbs;
						} else if (dbs.charAt(4) == '3') {
							_ble = new BleAT03();
							_bleins = dbs;
						} else if (dbs.charAt(4) == '4') {
							_ble = new BleAT04();
							_bleins = dbs;
						} else if (dbs.charAt(4) == '5') {
							_ble = new BleAT05();
							_bleins = dbs;
						} else if (dbs.charAt(4) == '6') {
							_ble = new BleAT06();
							_bleins = dbs;
						} else if (dbs.charAt(4) == '7') {
							_ble = new BleAT07();
							_bleins = dbs;
						}else{
							_ble = new BleAT();
							_bleins = dbs;
						}
					}
				} else if(p2.equals("AS")){
					_ble = new BleASD01();
					_bleins = dbs;	
				}else if(p2.equals("XY")){
					_ble = new BleXY01();
					_bleins = dbs;
				}else if(p2.equals("GL")){
					// Every GL variant gets BleAT03.
					if(s1.equals("0")){
						_ble = new BleAT03();
						_bleins = dbs;
					}else if(s1.equals("1")){
						_ble = new BleAT03();
						_bleins = dbs;
					}else{
						_ble = new BleAT03();
						_bleins = dbs;
					}
				}else if(p2.equals("BA")){
					if (s1.equals("1")) {
						_ble = new BleBA01();
						_bleins = dbs;
					}
				}else if (p2.equals("YZ")) {
					if (s1.equals("1")) {
						_ble = new BleYZ01();
						_bleins = dbs;
					} else if (s1.equals("B")) {
						_ble = new BleYZB01();
						_bleins = dbs;
					} else if (s1.equals("2")) {
						_ble = new BleYZ201();
						_bleins = dbs;
					} else if (s1.equals("3")) {
						_ble = new BleYZ301();
						_bleins = dbs;
					}else {
						_ble = new BleYZ01();
						_bleins = dbs;
					}
				} else if (p2.equals("TD")) {
					if (s1.equals("5")) {
						_ble = new BleTD05();
						_bleins = dbs;
					} else if (s1.equals("2")) {
						_ble = new BleTD02();
						_bleins = dbs;
					} else {
						_ble = new BleTD01();
						_bleins = dbs;
					}
				} else if (p2.equals("G8")) {
					if (s1.equals("0")) {
						_ble = new BleG801();
						_bleins = dbs;
					} else if (s1.equals("1")) {
						_ble = new BleG8101();
						_bleins = dbs;
					} else if (s1.equals("2")) {
						// G8202 alone in the G82 group uses BleYZ201.
						if (dbs.equals("G8202")) {
							Log.e("lzh ble", dbs);
							_ble = new BleYZ201();
							_bleins = dbs;
						} else {
							_ble = new BleG802();
							_bleins = dbs;
						}
					} else if (s1.equals("3")) {
						_ble = new BleXY01();
						_bleins = dbs;
					}
				} else if (p2.equals("HM")) {
					_ble = new BleHM01();
					_bleins = dbs;
				} else if (p2.equals("MH")) {
					_ble = new BleJBS01();
					_bleins = dbs;
				} else if (p2.equals("BL")) {
					// The BL family is told apart by characters 2 to 3, not by s1.
					String p3 = dbs.substring(2, 4);
					if (p3.equals("KD")) {
						_ble = new BleKD01();
						_bleins = dbs;
					} else if (p3.equals("AG")) {
						_ble = new BleOFAG1();
						_bleins = dbs;
					} else if (p3.equals("XA")) {
						_ble = new BleBLXA1();
						_bleins = dbs;
					}
				} else if (p2.equals("BT")) {
					// s1 "O" is the letter, which selects BleNx01; "4" selects BleTD01.
					if (s1.equals("0")) {
						_ble = new BleBt01();
						_bleins = dbs;
					} else if (s1.equals("1")) {
						_ble = new BleBt01();
						_bleins = dbs;
					} else if (s1.equals("3")) {
						_ble = new BleBt03();
						_bleins = dbs;
					} else if (s1.equals("4")) {
						_ble = new BleTD01();
						_bleins = dbs;
					}
					else if (s1.equals("5")) {
						_ble = new BleBt05();
						_bleins = dbs;
					} else if (s1.equals("O")) {
						_ble = new BleNx01();
						_bleins = dbs;
					} else if (s1.equals("2")) {
						_ble = new BleBt201();
						_bleins = dbs;
					}
				} else if (p2.equals("TQ")) {
					if (s1.equals("1")) {
						_ble = new BleNx01();
						_bleins = dbs;
					} else if (s1.equals("2")) {
						_ble = new BleZD01();
						_bleins = dbs;
					} else if (s1.equals("3")) {
						if(s2.equals("311")){
							_ble = new BleTQ031();
							_bleins = dbs;
						}else{
							_ble = new BleTQ03();
							_bleins = dbs;
						}
					} else if (s1.equals("4")) {
						_ble = new BleTQ04();
						_bleins = dbs;
					} else if (s1.equals("5")) {
						_ble = new BleTQ05();
						_bleins = dbs;
					} else if (s1.equals("6")) {
						_ble = new BleTQ04();
						_bleins = dbs;
					} else if (s1.equals("7")) {
						_ble = new BleTQ07();
						_bleins = dbs;
					} else if (s1.equals("9")) {
						_ble = new BleTQ09();
						_bleins = dbs;
					}
				} else if (p2.equals("NX")) {
					_ble = new BleNx01();
					_bleins = dbs;
				} else if (p2.equals("LK")) {
					_ble = new BleLK01();
					_bleins = dbs;
				} else if (p2.equals("YH")) {
					if (s1.equals("1")) {
						_ble = new BleYH01();
						_bleins = dbs;
					}
				} else if (p2.equals("WC")) {
					_ble = new BleWC01();
					_bleins = dbs;
				} else if (p2.equals("JS")) {
					_ble = new BleJS01();
					_bleins = dbs;
				} else if (p2.equals("SD")) {
					_ble = new BleSD01();
					_bleins = dbs;
				} else if (p2.equals("BM")) {
					_ble = new BleBMSXN1();
					_bleins = dbs;
				} else if (p2.equals("OF")) {
					// The OF tests run in this order, and "contains" matches anywhere in s2:
					// "OFXYZ" has s2 "XYZ", which contains "YZ" and gives BleOFYZ1. Only after all
					// the code tests does a numeric s1 decide: 1 gives BleOFBT3, 2 or 4 give
					// BleOF201, and 3 gives BleOF301.
					if (s2.contains("YZ")) {
						_ble = new BleOFYZ1();
						_bleins = dbs;
					} else if (s2.contains("AG")) {
						_ble = new BleOFAG1();
						_bleins = dbs;
					} else if (s2.contains("CY")) {
						_ble = new BleOFCY2();
						_bleins = dbs;
					} else if (s2.startsWith("AS")){
						_ble = new BleASD01();
						_bleins = dbs;
					} else if (s2.startsWith("XJ")){
						_ble = new BleXJOF01();
						_bleins = dbs;
					} else if (s2.startsWith("MH")){
						_ble = new BleJBS01();
						_bleins = dbs;
					} else if (s2.startsWith("CF")) {
						_ble = new BleOFCF1();
						_bleins = dbs;
					} else if (s2.contains("BT")) {
						// Both branches choose BleOFBT3 whatever the last character is.
						String b2 = dbs.substring(dbs.length()-1);
						if(b2.equals("2")){
							_ble = new BleOFBT3();
							_bleins = dbs;
						}else{
							_ble = new BleOFBT3();
							_bleins = dbs;
						}		
					} else if (s1.contains("1")) {
						_ble = new BleOFBT3();
						_bleins = dbs;
					} else if (s1.contains("2") || s1.contains("4")) {
						_ble = new BleOF201();
						_bleins = dbs;
					}else if (s1.contains("3")) {
						_ble = new BleOF301();
						_bleins = dbs;
					}
				}
			}
		}
		return (_ble != null);
	}

	/**
	 * Returns the handler's value, or an empty string when no handler is selected.
	 */
	public static String getValid(){
		String vin = "";
		if (UtilsApp.gsBleSend().check()) {
			vin = UtilsApp.gsBleSend()._ble.getValid();
		}
		return vin;
	}

	/**
	 * bleCmd must be non-null, because it is marked connected at once.
	 */
	public static void setBleAnion(IBleCmd bleCmd) {
		bleanion = bleCmd;
		bleanion.setConnect(true);
	}

	/**
	 * Without a registered anion handler the request is dropped and no reply is sent.
	 */
	public static void sendAnion(CmdRequest cr) {
		if (bleanion != null) {
			bleanion.sendCmd(cr);
		}
	}
	public static void setBleObd(IBleCmd bleCmd) {
		bleobd = bleCmd;
	}

	/**
	 * 判断OBD是否已过连接
     */
	public static boolean isObdConn() {
		if(bleobd==null){
			return false;
		}else {
			return bleobd.isValid();
		}
	}

	//判断蓝牙是否已连接
	public static boolean isConnected(){
		return BluetoothControl.isConnected();
	}

	public static void setScreen(boolean flag) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.setScreen(flag);
		}
	}

	/**
	 * The OBD handler is checked directly. The main handler's check is posted to the main looper
	 * with zero delay, so it runs on the main thread after the current message, and _ble is read
	 * again there because check() may have set it to null.
	 */
	public static void checkThread() {
		if(bleobd!=null){
			bleobd.checkThread();
		}
		if (UtilsApp.gsBleSend().check()) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(UtilsApp.gsBleSend()._ble != null) {
						UtilsApp.gsBleSend()._ble.checkThread();
					}
				}
			}, 0);
		}
	}

	public static void sendCmd(CmdRequest cr) {
		// Seconds, to match the expire_date and auth_end values it is compared with.
		long current = System.currentTimeMillis() / 1000;
		TreeNode td = UtilsField.curdev();
		// When forced expiry applies to the current tid, the command goes on only if expire_date
		// is set and already past and role setting mod_0F is "1". With expire 1000 and current
		// 2000, it continues only if mod_0F is "1". Every other case hides the waiting dialog and
		// drops the command.
		if (PayUtils.checkExpireForce(UtilsField.tid())) {
			if(td ==null){
				UtilsDialog.hideWaiting();
				return;
			}
			long expire = td.getLong("expire_date");
			if (expire <= 0 || current <= expire) {
				UtilsDialog.hideWaiting();
				return;
			}
			String modless = DataHelper.getcfg("role.usrrole.mod_0F");
			if (!modless.equals("1")) {
				UtilsDialog.hideWaiting();
				return;
			}
		}
		// Only auth_end values above 1000000000 are compared. With auth_end 1700000000 and current
		// 1700000100, delay is 100, so the expiry tip shows for 3000 ms and the command is
		// dropped.
		long authEnd = td == null ? 0 : td.getLong("auth_end");
		if (authEnd > 1000000000) {
			long delay = current - authEnd;
			if (delay > 0) {
				MainActivity._mainAct.showTips(
						Lang.get("lang.auth.alert.expired.message"),null,3000);
				UtilsDialog.hideWaiting();
				return;
			}
		}
		if (UtilsApp.gsBleSend().check()) {
			IBleCmd ble =  UtilsApp.gsBleSend()._ble;
			// Codes starting "3039" go over BLE only for devices whose type starts with "YZB".
			// Otherwise they go to the request's Handler or the TCP queue, and they never reach
			// the connection check below.
			if (cr._trcd.startsWith("3039")) {
				if(td==null){
					if(cr._hb!=null){
						cr._hb.sendEmptyMessage(0);
					}else{
						ConnTcp.putRequest(cr); //增加到发送队列
					}
				}else{
					String type= UtilsField.getDevType(td);
					if(type.startsWith("YZB")){
						LogManager.i("cmds", UtilsApp.gsBleSend()._bleins + ":" + cr._trcd);
						ble.sendCmd(cr);
					}else{
						if(cr._hb!=null){
							cr._hb.sendEmptyMessage(0);
						}else{
							ConnTcp.putRequest(cr); //增加到发送队列
						}
					}
				}
				return;
			}
			if (ble.isValid()) {
				// For codes starting with "3" other than 303330, a non-empty paswd must match the
				// fixed constant or the stored "llpwd". A mismatch answers EC0143 to the slot and
				// sends nothing, while an empty password passes.
				if (cr._trcd.startsWith("3") && !cr._trcd.equals("303330")) {
					String pwd = cr._keys.get("paswd");
					if (!pwd.isEmpty() 
						&& !pwd.equals("1F82C942BEFDA29B6ED487A51DA199F78FCE7F05")
						&& !pwd.equals(UtilsVar.getString("llpwd"))
						) {
						TreeNode tn = new TreeNode();
						MediaUtil.onError("EC0143");
						UtilsField.setRetCode(tn, "EC0143");
						CmdHelper.sendMessage(cr._slot, 0, tn);
						LogManager.i("cmds", cr._trcd+" ret:EC0143");
						return;
					}
				}
				LogManager.i("cmds", UtilsApp.gsBleSend()._bleins + ":" + cr._trcd);
				ble.sendCmd(cr);
				return;
			} else if (!cr._trcd.equals("303599")) {
				if (BluetoothControl.isBLEOK(MyApplication.getInstance()) != 0) {
					BluetoothControl.enableBLE(MyApplication.getInstance());
					UtilsDialog.hideWaiting();
					return;
				}
				UtilsMsg.response(cr._slot, 1, "EC0173");
			}
			return;
		}
		// No handler fits this device, so the request goes to its own Handler if it has one, and
		// otherwise to the TCP queue.
		if(cr._hb!=null){
			cr._hb.sendEmptyMessage(0);
		}else{
			ConnTcp.putRequest(cr); //增加到发送队列
		}
	}

	/**
	 * Returns false when no OBD handler is set or it is not connected, so the caller can send the
	 * request another way.
	 */
	public static boolean sendObd(CmdRequest cr) {
		if (bleobd!=null) {
			if (bleobd.isValid()) {
				bleobd.sendCmd(cr);
				return true;
			}
		}
		return false;
	}

	public static void sendValid() {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.sendValid();
		}
	}

	//获取RSSI灵敏度
	public static void getRssiSettingValue(boolean enable, IBleCmd.BleRssiListener listener) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.getRssiSettingValue(enable,listener);
		}
	}

	//设置RSSI灵敏度
	public static void setRssiSettingValue(int unlock, int lock) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.setRssiSettingValue(unlock, lock);
		}
	}

	public static void onRecvice(String data) {

		 if (UtilsApp.gsBleSend().check()) {
		 	UtilsApp.gsBleSend()._ble.onRecvice(data);
		 }
	}

	//判断ble是否过连接
	public static boolean isValid() {
		 if (UtilsApp.gsBleSend().check()) {
			return UtilsApp.gsBleSend()._ble.isValid();
		 }
		return false;
	}

	/**
	 * When the handler is already connected and main is false, queued sending is woken first. The
	 * lock state is reset only if more than 4000 ms have passed since _lastconn, the device tid
	 * changed since setDisConnect, or the beacon distance is 3. Reconnecting the same device 2000
	 * ms after a disconnect, at another distance, keeps the counters.
	 */
	public static void setConnect(boolean main) {
		if (UtilsApp.gsBleSend().check()) {
			if (UtilsApp.gsBleSend()._ble.isValid() && !main) {
				SendAction.wakeUp();
			}
			UtilsApp.gsBleSend()._ble.setConnect(main);
			long nowtime = System.currentTimeMillis();
			if (nowtime - _lastconn > 4000 || (_ltid != null && !_ltid.equals(UtilsField.tid())) || UtilsApp.gsIbeacon().getDistance()==3) {			
				UtilsApp.gsIbeacon().init();
				_lastconn = nowtime;
				_locked = 0;
				_unlocked=0;
				_tmlock=0;
				_tmunlock=0;
				_timelock=0;
				_timeunlock=0;
			}
		}
	}
	
	/**
	 * Forwards the flag only, with no wake-up and no reset of the lock state.
	 */
	public static void retsetConnect(boolean flag) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.setConnect(flag);
		}
	}

	/**
	 * Needs no handler; it only marks the time and tid that setConnect later compares against.
	 */
	public static void setDisConnect() {
		long nowtime = System.currentTimeMillis();
		_ltid = UtilsField.tid();
		_lastconn = nowtime;
	}

	/**
	 * These firmware methods only forward to the selected handler and do nothing when check()
	 * finds none.
	 */
	public static void sendFirmInfo(String firm) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.sendFirmInfo(firm);
		}
	}

	public static void sendFirm(String firm) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.sendFirm(firm);
		}
	}

	public static void sendFirmCheck(String firm) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.sendFirmCheck(firm);
		}
	}

	public static void sendFirmUpdate(String firm) {
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.sendFirmUpdate(firm);
		}
	}

	public static void initFrimUpdate(IBleCmd.OnBleMsg ucb, int len){
		if (UtilsApp.gsBleSend().check()) {
			UtilsApp.gsBleSend()._ble.initFrimUpdate(ucb, len);
		}
	}

	/**
	 * Returns the handler's result, or -1 when there is no handler or it is not connected; bleLock
	 * and bleUnlock follow the same rule.
	 */
	public static int bleLockSet() {
		if (UtilsApp.gsBleSend().check()) {
			if (UtilsApp.gsBleSend()._ble.isValid()) {
				return UtilsApp.gsBleSend()._ble.sendBleLockSet();
			}
		}
		return -1;
	}

	public static int bleLock() {
		if (UtilsApp.gsBleSend().check()) {
			if (UtilsApp.gsBleSend()._ble.isValid()) {
				return UtilsApp.gsBleSend()._ble.sendBleLock();
			}
		}
		return -1;
	}

	public static int bleUnlock() {
		if (UtilsApp.gsBleSend().check()) {
			if (UtilsApp.gsBleSend()._ble.isValid()) {
				return UtilsApp.gsBleSend()._ble.sendBleUnlock();
			}
		}
		return -1;
	}

	public static void Shake() {
		if (UtilsApp.gsBleSend().check()) {
			if (UtilsApp.gsBleSend()._ble.isValid()) {
				UtilsApp.gsBleSend()._ble.sendShake();
			}
		}
	}

	/**
	 * Only in PKE or shake mode, builds a request with no reply slot (slot -1) from the server
	 * settings, expiring after the server timeout. It is sent straight to the handler, skipping
	 * sendCmd's expiry, password and connection checks.
	 */
	public static void Lock() {
		if (UtilsApp.gsBleSend().check()) {
			if (UtilsField.isBlePke() || UtilsField.isShake()) {
				CmdRequest cr = new CmdRequest();
				cr._keys = new TreeNode();
				cr._ip = Server.getIp();
				cr._domain = Server.getDomain();
				cr._domain2 = Server.getDomain2();
				cr._domain3 = Server.getDomain3();
				cr._port = Server.getPortCmd();
				cr._timeout = Server.getTimeout();
				cr._expire = System.currentTimeMillis() + cr._timeout;
				cr._slot = -1;
				cr._mode = 1;
				cr._trcd = "303110";
				UtilsApp.gsBleSend()._ble.sendCmd(cr);
			}
		}
	}

	/**
	 * Same as Lock, with code 303115.
	 */
	public static void Unlock() {
		if (UtilsApp.gsBleSend().check()) {
			if (UtilsField.isBlePke() || UtilsField.isShake()) {
				CmdRequest cr = new CmdRequest();
				cr._keys = new TreeNode();
				cr._ip = Server.getIp();
				cr._domain = Server.getDomain();
				cr._domain2 = Server.getDomain2();
				cr._domain3 = Server.getDomain3();
				cr._port = Server.getPortCmd();
				cr._timeout = Server.getTimeout();
				cr._expire = System.currentTimeMillis() + cr._timeout;
				cr._slot = -1;
				cr._mode = 1;
				cr._trcd = "303115";
				UtilsApp.gsBleSend()._ble.sendCmd(cr);
			}
		}
	}

	/**
	 * Unlike Lock and Unlock, this does not depend on PKE or shake mode, and it also stamps the
	 * send time.
	 */
	public static void BleForceUnlock() {
		if (UtilsApp.gsBleSend().check()) {
			CmdRequest cr = new CmdRequest();
			cr._keys = new TreeNode();
			cr._ip = Server.getIp();
			cr._domain = Server.getDomain();
			cr._domain2 = Server.getDomain2();
			cr._domain3 = Server.getDomain3();
			cr._port = Server.getPortCmd();
			cr._timeout = Server.getTimeout();
			cr._tmsend = System.currentTimeMillis();
			cr._expire = System.currentTimeMillis() + cr._timeout;
			cr._slot = -1;
			cr._mode = 1;
			cr._trcd = "303117";
			UtilsApp.gsBleSend()._ble.sendCmd(cr);

		}
	}
	/**
	 * Asks the handler to connect only when it is not already connected.
	 */
	public static void checkValid() {
		if (UtilsApp.gsBleSend().check()) {
			if(!UtilsApp.gsBleSend()._ble.isValid()){
				UtilsApp.gsBleSend()._ble.setConnect(true);
			}
		}
	}

}
