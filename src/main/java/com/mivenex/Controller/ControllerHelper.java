/*
 * Central static hub that turns configuration trees into screen controllers and routes app-wide
 * updates to them. A name-to-factory map, filled on first use by init, lets startControler,
 * startAlphaControler, createControler, createTabControler and widgetControler build a controller
 * by name. Each then runs the controller's setup calls and hands it to an activity as a pushed
 * page, overlay widget, login view or separate PushActivity. A shared activity stack (_stack) and
 * ConfigActivity._topActivity are kept in step by resetStack, showActivity and finishActivity. Two
 * registries, _update and _notify, receive refresh, trigger and server-notification callbacks.
 * onNotify first folds response data into shared device and runtime state, then fans the same
 * response out to every registered controller.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Activity.PushActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ControllerHelper {
	static public String _skin;
	/**
	 * Maps a controller name from configuration to its factory. It stays empty until init runs,
	 * and init fills it only while it is empty.
	 */
	static public TreeMap<String, CfgCreator> _creators = new TreeMap<>();
	/**
	 * Controllers that get refreshData and onTrigger callbacks. The copy-on-write set ignores
	 * duplicate adds and lets loops iterate a snapshot while other code registers or unregisters.
	 */
	static public Set<ConfigController> _update = new CopyOnWriteArraySet<>();
	/**
	 * Controllers that receive onNotify with server responses. Entries are added by regNotify and
	 * removed by unregNotify or when their activity is popped in finishActivity.
	 */
	static public Set<ConfigController> _notify = new CopyOnWriteArraySet<>();

	/**
	 * Activity stack whose last element is the current top. Every method that changes it also
	 * reassigns ConfigActivity._topActivity.
	 */
	static public List<ConfigActivity> _stack = new ArrayList<>();
	/**
	 * Drops all previous entries, so the given activity becomes both the only and the top element.
	 */
	static public void resetStack(ConfigActivity activity){
        _stack.clear();
        _stack.add(activity);
        ConfigActivity._topActivity = _stack.get(_stack.size() - 1);
    }
	/**
	 * Pushes the activity only when the stack is non-empty and its top is a different object. An
	 * empty stack is left empty, and an activity already lower in the stack is pushed a second
	 * time.
	 */
	static public void checkTop(ConfigActivity activity){
	    if (_stack.size() > 0 && !_stack.get(_stack.size()-1).equals(activity)){
	        showActivity(activity);
        }
    }
	static public void showActivity(ConfigActivity activity) {
        _stack.add(activity);
        ConfigActivity._topActivity = _stack.get(_stack.size() - 1);
    }
	/**
	 * Unwinds the stack down to and including the given activity, unregistering each removed
	 * activity's controller from both registries. Example: with [A, B, C], finishing B removes C
	 * then B and leaves A on top. Finishing A (index 0) or an activity not in the stack (index -1)
	 * removes nothing, because the unwinding runs only when idx > 0.
	 */
	static public void finishActivity(ConfigActivity activity) {
        //分层对象都进行出栈操作
        int idx = _stack.size() - 1;
        // Scans from the top so that idx ends at the highest occurrence of the activity, or -1
        // when it is absent.
        for (; idx >= 0; --idx) {
            ConfigActivity a = _stack.get(idx);
            if (a.equals(activity)){
                break;
            }
        }
        if (idx > 0){
            // Each popped entry's controller is unregistered before removal, so no callbacks reach
            // controllers of closed activities.
            for (int i = _stack.size() - 1; i >= 0; --i) {
                ConfigActivity a = _stack.get(i);
                ControllerHelper.unregNotify(a._ctrl);
                ControllerHelper.unregUpdate(a._ctrl);
                if (a.equals(activity)){
                    _stack.remove(i);
                    break;
                }
                _stack.remove(i);
            }
        }
        // Falls back to MainActivity._mainAct only when the stack holds nothing. Because the
        // bottom entry is never removed here, that happens only if the stack was already empty.
        if (_stack.size() > 0) {
            ConfigActivity._topActivity = _stack.get(_stack.size() - 1);
        }else{
            ConfigActivity._topActivity = MainActivity._mainAct;
        }
    }
	/**
	 * Delegates to the top stack entry; with an empty stack nothing happens.
	 */
	static public void showMain(){
        if(_stack.size() > 0){
            _stack.get(_stack.size()-1).showMain();
        }
    }
	/**
	 * Removes the overlay widget from the current top activity, if one is set.
	 */
	static public void onLogin(){
        if(ConfigActivity._topActivity != null){
            ConfigActivity._topActivity.removeWidget();
        }
    }

    /**
     * Widget configurations keyed by an integer view id, filled by setWidget and read back by
     * getWidget.
     */
    private static Map<Integer, TreeNode> _vwidgets = new TreeMap<>();
    public static void setWidget(int vid, TreeNode config){
	    _vwidgets.put(vid, config);
    }
    /**
     * Returns the stored configuration, or null when nothing was stored for that id.
     */
    public static TreeNode getWidget(int vid){
	    if (_vwidgets.get(vid) != null){
            return _vwidgets.get(vid);
        }
	    return null;
    }

	/**控制创建者工厂接口
	 */
	public interface CfgCreator {
		/**
		 * Builds a new controller bound to the given context. Each registered factory creates a
		 * fresh instance on every call.
		 */
		public ConfigController newObject(Context context);
	}

	/**初始化控制器创建者映射表
	 */
	static void init(){
		// The isEmpty guard makes init idempotent: after the first run the map is non-empty, so
		// later calls return at once. Names are plain keys, and several names may map to the same
		// controller class.
		if (_creators.isEmpty()) {
			//单帧模板：地址
			_creators.put("AddressController", new CfgCreator() {
				@Override
				public ConfigController newObject(Context context) {
					return new AddressController(context);
				}
			});
			//通用模板：日历列表
			_creators.put("CalendarListController", new CfgCreator() {
				@Override
				public ConfigController newObject(Context context) {
					return new CalendarListController(context);
				}
			});
			//通用方法：列表+下拉+弹框
			_creators.put("VeclListController", new CfgCreator() {
				@Override
				public ConfigController newObject(Context context) {
					return new VeclListController(context);
				}
			});
			//Tab标签容器模板
			_creators.put("TabAcctController", new CfgCreator() {
				@Override
				public ConfigController newObject(Context context) {
					return new TabAcctController(context);
				}
			});
			//账号设置模板
			_creators.put("FormAcctController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new FormAcctController(context); }
			});
			//数据视图模板：Tab项
			_creators.put("TabItemController", new CfgCreator() {
				@Override
				public ConfigController newObject(Context context) {
					return new TabItemController(context);
				}
			});
			//调试模板：表单测试
			_creators.put("DebugController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new FormController(context); }
			});
			_creators.put("AnionController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new AnionController(context); }
			});
			_creators.put("BleConAnionController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new BleConAnionController(context); }
			});
			//通用模板：表单
			_creators.put("FormController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new FormController(context); }
			});
			//服务模板：支付方式
			_creators.put("PayController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new PayController(context); }
			});
			//服务模板：蓝牙单控
			_creators.put("FormBtController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new FormBtController(context); }
			});
			//服务模板：标题服务
			_creators.put("TitleController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new TitleController(context); }
			});
			//服务模板：快速菜单
			_creators.put("PopController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new PopController(context); }
			});
			//页面：Web
			_creators.put("FormWebController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new FormWebController(context); }
			});
			_creators.put("ModelListController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new ModelListController(context); }
			});
			_creators.put("ModelInfoController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new ModelInfoController(context); }
			});
			_creators.put("SkinController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new SkinController(context); }
			});
			_creators.put("TabItemRefreshController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new TabItemRefreshController(context); }
			});
			_creators.put("MaintainController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new MaintainController(context); }
			});
			_creators.put("ScheduleController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new ScheduleController(context); }
			});
			_creators.put("ScheduleSetController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new ScheduleSetController(context); }
			});
			_creators.put("LoginController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new LoginController(context); }
			});
			_creators.put("DrawLock", new CfgCreator() {
				public ConfigController newObject(Context context) { return new UnLockController(context); }
			});
			_creators.put("TouchID", new CfgCreator() {
				public ConfigController newObject(Context context) { return new TouchIDController(context); }
			});
			_creators.put("NFCBLEController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new NFCBLEController(context); }
			});
			_creators.put("ReportController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new ReportController(context); }
			});
			_creators.put("FirmwareController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new FirmwareController(context); }
			});
			//小区列表
			_creators.put("InstAreaController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new InstAreaController(context); }
			});
			//计费车列表
			_creators.put("UserRentController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new UserRentController(context); }
			});
			//维护车列表
			_creators.put("UserDevsController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new UserDevsController(context); }
			});
			//归属方列表
			_creators.put("UserListController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new UserListController(context); }
			});
			//车辆列表
			_creators.put("DeviceListController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new DeviceListController(context); }
			});
			//轨迹列表
			_creators.put("TrackListController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new TrackListController(context); }
			});
			//NFC列表
			_creators.put("NFCListController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new NFCListController(context); }
			});
			//授权列表
			_creators.put("AuthController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new AuthController(context); }
			});
			//授权模型
			_creators.put("AuthTxController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new AuthTxController(context); }
			});
			//蓝牙配对
			_creators.put("BleScanController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new BleConnController(context); }
			});
			//蓝牙配对
			_creators.put("BleConnController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new BleConnController(context); }
			});
			//蓝牙配网
			_creators.put("BleNetController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new BleNetController(context); }
			});
			//表单配置列表
			_creators.put("FormListController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new FormListController(context); }
			});
			//模型列表
			_creators.put("CarModelController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new CarModelController(context); }
			});

			_creators.put("DataListController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new DataListController(context); }
			});
			_creators.put("RentUserController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new RentUserController(context); }
			});
            _creators.put("UserEmpController", new CfgCreator() {
                public ConfigController newObject(Context context) { return new UserEmpController(context); }
            });
			//归属区域列表
			_creators.put("LocaleListController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new LocaleListController(context); }
			});
			//计费车历史列表
			_creators.put("RentDevsController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new RentDevsController(context); }
			});
			//维护车历史列表
			_creators.put("MngDevsController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new MngDevsController(context); }
			});
			_creators.put("TrackController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new TrackController(context); }
			});
			_creators.put("GeoFenceController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new GeoFenceController(context); }
			});
			_creators.put("HistoryController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new HistoryController(context); }
			});
			_creators.put("TrackReplayController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new TrackReplayController(context); }
			});
			_creators.put("TrackFlowController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new TrackFlowController(context); }
			});
			_creators.put("TrackTripController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new TrackTripController(context); }
			});
			_creators.put("PushController", new CfgCreator() {
				public ConfigController newObject(Context context) { return new PushController(context); }
			});
			// Passes the filled map to the application object after the built-in entries are in
			// place, so the application can read or extend them.
			MyApplication.getInstance().initController(_creators);
		}
	}

	/**
	 * Ensures the map is initialised, then looks up the factory. It returns null for any name
	 * without a registered factory.
	 */
	static public ConfigController newCtrlCreator(String ctrl, Context context){
		init();
		CfgCreator creator = _creators.get(ctrl);
		if (creator != null){
			return creator.newObject(context);
		}
		return null;
	}

	/**
	 * Builds the named controller, runs setTitle, viewDidLoad and init in that order, and shows it
	 * as a login view on the top stack entry. Unlike showLogin it skips the top-controller check.
	 * It requires a non-empty _stack, because get(size - 1) throws on an empty list.
	 */
	static public boolean showLoginForce(String controller){
		init();
		ConfigController ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
		if (ctrl != null) {
			ctrl.setTitle(controller);
			ctrl.viewDidLoad();
			ctrl.init();
			_stack.get(_stack.size()-1).showLogin(ctrl, true);
			return true;
		}
		return false;
	}

	static public boolean showLogin(String controller){
		init();
		ConfigController top_ctrl = ControllerHelper.topController();
		// When the current top controller's title is ResetPaswdController, RegisgerController or
		// TitleController, the call reports success without creating or showing anything.
		if (top_ctrl!= null && (top_ctrl._title != null &&
				(top_ctrl._title.equals("ResetPaswdController")||
				top_ctrl._title.equals("RegisgerController") ||
						top_ctrl._title.equals("TitleController")))
				){
			return true;
		}

		// Same build-and-show sequence as showLoginForce. It returns false only when no factory
		// exists for the name.
		ConfigController ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
		if (ctrl != null) {
			ctrl.setTitle(controller);
			ctrl.viewDidLoad();
			ctrl.init();
			_stack.get(_stack.size()-1).showLogin(ctrl, true);
			return true;
		}
		return false;
	}

	/**
	 *拉起控制类
	 */
	static public ConfigController startControler(TreeNode config,  boolean animated){
	    return startControler(config, -1, animated);
    }

    /**
     * Chooses one of three presentations by the mapping name, falling back to the controller name
     * when mapping is empty. The factory is always looked up by controller, so a config with
     * controller X and mapping HistoryController launches PushActivity carrying X. orivid is
     * passed to the controller or intent unchanged, with -1 coming from the shorter overload.
     */
    static public ConfigController startControler(TreeNode config, int orivid, boolean animated){
		String controller = config.get("controller");
		String mapping = config.get("mapping");
		String widget = config.get("widget");
        String trans = config.get("session_trans");

		// A non-empty animated entry overrides the caller's flag, so "0" gives false and "2" gives
		// true.
		if (!config.get("animated").isEmpty()){
			animated = config.getInt("animated") > 0;
		}
		init();
		if (mapping.isEmpty()) mapping = controller;
		// Login, registration and lock screens are shown as login views on the top stack entry
		// instead of being pushed as pages.
		if (mapping.equals("LoginController") ||
				mapping.equals("RegisgerController") ||
				mapping.equals("ResetPaswdController") ||
				mapping.equals("DrawLock") ||
                mapping.equals("NumberLock") ||
                mapping.equals("UnLockController") ||
                mapping.equals("UnLockNumberController")){
			ConfigController ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
			if (ctrl == null) return null;
			// In this branch setParams runs before setTitle, and the result of setConfig is not
			// checked.
			ctrl.init();
            ctrl.setParams(config);
			ctrl.setTitle(controller);
            ctrl.setTrans(trans);
			ctrl.setConfig(widget);
			ctrl.viewDidLoad();
			ctrl.setOriVid(orivid);
			_stack.get(_stack.size()-1).showLogin(ctrl, animated);
			return ctrl;
		}else
        if (mapping.equals("HistoryController")||
            mapping.equals("GeoFenceController")||
            mapping.equals("TrackController")||
            mapping.equals("TrackFlowController")||
            mapping.equals("TrackReplayController")||
            mapping.equals("TrackGPSController")){
            // Track and history screens open in their own PushActivity. The intent carries
            // controller, widget, optional layout and orivid, so no controller object exists here
            // and null is returned.
            Intent intent = new Intent (ConfigActivity.topActivity(), PushActivity.class );
            intent.putExtra("controller", controller);
            intent.putExtra("widget", widget);
            if (config.has("layout")) {
                intent.putExtra("layout", config.get("layout"));
            }
            intent.putExtra("orivid", orivid);
            ConfigActivity.topActivity().startActivity(intent);
            // A zero enter animation with a slide-out-right exit is applied to the transition that
            // was just started.
            ConfigActivity.topActivity().overridePendingTransition(0, android.R.anim.slide_out_right);
            return null;
        }else
		if (_creators.get(controller) != null){
			ConfigController ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
			ctrl.init();
			ctrl.setOriVid(orivid);
            ctrl._activity = ConfigActivity.topActivity();
			ctrl.setTitle(controller);
            ctrl.setTrans(trans);
			ctrl.setParams(config);
			// A false setConfig means the widget configuration could not be applied. The user sees
			// a tip, and the controller is discarded before viewDidLoad or push.
			if (!ctrl.setConfig(widget)){
				UtilsTips.showTips("lang.sys.alert.widget_empty");
				return null;
			}
			ctrl.viewDidLoad();
			ConfigActivity.topActivity().pushController(ctrl, animated);
			return ctrl;
		}
		
		return null;
	}
	/**
	 * Builds a controller and adds it as an overlay widget on the top stack entry. The factory
	 * uses controller, but a non-empty mapping replaces the title. Example: controller
	 * FormController with mapping Foo yields a FormController titled Foo.
	 */
	static public boolean startAlphaControler(TreeNode config, boolean animated){
		String controller = config.get("controller");
		String mapping = config.get("mapping");
		String widget = config.get("widget");
		String trans = config.get("session_trans");
		
		if (!config.get("animated").isEmpty()){
			animated = config.getInt("animated") > 0;
		}
		init();
		ConfigController ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
		if (!mapping.isEmpty()) controller = mapping;
		if (ctrl != null){
			ctrl.init();
			ctrl.setTitle(controller);
			ctrl.setTrans(trans);
			ctrl.setConfig(widget);
			ctrl.viewDidLoad();
			_stack.get(_stack.size()-1).addWidget(ctrl, animated);
			return true;
		}
		return false;
	}
	/**
	 * Same as the two-argument form with animation on unless the config overrides it.
	 */
	static public boolean startAlphaControler(TreeNode config){
		return startAlphaControler(config, true);
	}
	
	/**
	 *创建控制类
	 */
	static public ConfigController createControler(String mapping, String config, ConfigActivity activity){
		ConfigController ctrl = null;
		init();
		if (mapping.isEmpty()) mapping = "FormController";
		ctrl = newCtrlCreator(mapping, activity);
		if (ctrl != null){
            ctrl._activity = activity;
			ctrl.init();
			ctrl.setConfig(config);
			ctrl.viewDidLoad();
			ctrl.setTitle(mapping);
		}
		return ctrl;
	}
	
	//选项卡页创建
	static public ConfigController createTabControler(TreeNode config) {
		String widget = config.get("widget");
		ConfigController ctrl = null;
		init();
		if (widget.isEmpty()){
			return null;
		}
		String controller = config.get("controller");
		ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
		if (ctrl != null){
			ctrl.init();
			ctrl.setConfig(config);
			ctrl.setTitle(controller);
		}
		return ctrl;
	}

	/**结束控制类
	 */
	static public boolean finishControler(Activity activity) {
		if (activity != null){
			activity.finish();
		}
		else{
			ConfigActivity.topActivity().finish();
			finishActivity(ConfigActivity.topActivity());
		}
		return true;
	}
	
	/**结束控制类
	 */
	static public boolean popControler(ConfigController ctrl, boolean carryData) {
		// When an activity other than the main one is on top, it pops with carryData fixed to
		// true. Only the main activity receives the caller's carryData flag.
		ConfigActivity curTop = ConfigActivity.topActivity();
		if (!curTop.equals(ConfigActivity._mainAct)){
			popControler(true);
		}else {
			ConfigActivity._mainAct.popController(carryData);
		}
		return true;
	}
	
	/**结束控制类
	 */
	static public boolean popControler(boolean carryData) {
		ConfigActivity.topActivity().popController(carryData);
		return true;
	}
	
	/**当前Activity顶部正在显示的Controller
	 */
	static public ConfigController topController() {
		return ConfigActivity.topActivity().topController();
	}

	
	/**更新控件
	 */
	public static void updateControl(TreeNode config){
		for (ConfigController controller : _update){
			controller.refreshData(0, config);
		}
	}
	
	/**执行动作
	 */
	public static void execute(TreeNode params, TreeNode action, String title) {
		if (action != null) {
			TreeNode steps = null;
			TreeNode root = null;
			if (action.get("action").isEmpty()){
				root = action.node("action");
				steps = root.node("steps");
			}else{
				String act = action.get("action");
				root = UtilsApp.gsAppCfg().node(act);
				steps = root.node("steps");
			}
			if (root.get("type").equals("actions")){
				CmdHelper.execute(params, root, false, title);
				return;
			}
			
			//逐步执行动作
			for (String key : steps.enumerator(-1)) {
				TreeNode action_node = steps.node(key);
				String type = action_node.get("type");
				
				if (type.equals("controller")) {
					if (!action_node.get("controller").isEmpty()) {
						ControllerHelper.startControler(action_node, true);
					}
				} else if (type.equals("ctrlalpha")) {
					if (!action_node.get("controller").isEmpty()) {
						ControllerHelper.startAlphaControler(action_node);
					}
				}
			}
		}
	}
	
	/**
	 * Delegates to the top activity, which shows the tip and uses the handler and delay.
	 */
	public static void showTips(String tips, Handler handler, int delay){
		ConfigActivity.topActivity().showTips(tips, handler, delay);
	}
	public static void hideTips(boolean result, int seconds) {
		ConfigActivity.topActivity().hideTips(result, seconds);
	}
	
	
	/**拉起控制类
	 */
	static public boolean widgetControler(TreeNode config, int orivid, boolean animated){
		String controller = config.get("controller");
		String mapping = config.get("mapping");
		String widget = config.get("widget");
		if (!config.get("animated").isEmpty()){
			animated = config.getInt("animated") > 0;
		}
		init();
		if (mapping.isEmpty()) mapping = controller;
		if (_creators.get(controller) != null){
			ConfigController ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
			ctrl.init();
			ctrl.setOriVid(orivid);
			ctrl._activity = ConfigActivity.topActivity();
			ctrl.setTitle(controller);
			ctrl.setConfig(widget);
			ctrl.viewDidLoad();
			ConfigActivity.topActivity().addWidget(ctrl, animated);
			return true;
		}
		return false;
	}

	/**
	 * These three delegates act on whatever ConfigActivity.topActivity() returns at the time of
	 * the call.
	 */
	public static void addWidget(ConfigController ctrl, boolean animated){
		ConfigActivity.topActivity().addWidget(ctrl, animated);
	}
	public static void removeWidget(){
		ConfigActivity.topActivity().removeWidget();
	}
	public static void showLogin(ConfigController ctrl, boolean animated){
		ConfigActivity.topActivity().showLogin(ctrl, animated);
	}

	/**
	 * Instance used only as the monitor for registry changes and for posting updates.
	 */
	static public ControllerHelper gsch = new ControllerHelper();
	/**
	 * Registration immediately calls refreshData with flag -1 and null data, so a new controller
	 * draws current state without waiting for the next update. The refresh runs even when the
	 * controller was already registered.
	 */
	static public void regUpdate(ConfigController controller){
		synchronized (gsch) {
			_update.add(controller);
			//刷新状态
			controller.refreshData(-1, null);
		}
	}
	static public void clearUpdate(){
		synchronized(gsch) {
			_update.clear();
		}
	}
	static public void unregUpdate(ConfigController controller){
		synchronized(gsch) {
			_update.remove(controller);
		}
	}
	/**发送更新状态命令
	 */
	static public void sendTrigger(final int code, final TreeNode vals){
		synchronized (gsch){
			if (ConfigActivity._mainAct != null) {
				ConfigActivity._mainAct.onUpdateStatus();
				ConfigActivity._mainAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (ConfigController controller : _update) {
							controller.onTrigger(code, vals);
						}
					}
				});
			}
		}
	}
	/**发送更新状态命令
	 */
	static public void sendUpdate(final int flag, final TreeNode vals){
		synchronized (gsch){
			if (ConfigActivity._mainAct != null) {
				ConfigActivity._mainAct.onUpdateStatus();
				ConfigActivity._mainAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (ConfigController controller : _update) {
							controller.refreshData(flag, vals);
						}
					}
				});
			}
		}
	}

    /**
     * Shared state is updated first by onNotifyData, so every registered controller handling
     * onNotify already sees the new device and runtime values.
     */
    static public void onNotify(TreeNode config, TreeNode response) {
        Iterator<ConfigController> it = _notify.iterator();
        TreeNode body = response.node("body");
        String code = config.get("code");
        onNotifyData(config, response);
        while(it.hasNext()){
            ConfigController controller = it.next();
            controller.onNotify(config, response);
        }
    }

    /**
     * Routes a server response by the request code in config, writing fields from its body into
     * device, runtime or stored settings. The first group of codes is matched alone. Every other
     * code goes to a second chain, whose first test also accepts 203105 as the body's rspcode.
     */
    static public void onNotifyData(TreeNode config, TreeNode response) {
        Iterator<ConfigController> it = _notify.iterator();
        TreeNode body = response.node("body");
        String code = config.get("code");

        // For 203201 and 203205, data is written only when the body has an address and its tid
        // equals the selected device's tid, and then a UI update is sent.
        if (code.equals("203201")){
            String addr = body.get("addr");
            if (!addr.isEmpty()){
                TreeNode device = UtilsField.curdev();
                if (UtilsField.tid().equals(body.get("tid"))){
                    device.set("alat", body.get("lat"));
                    device.set("alng", body.get("lng"));
                    device.set("lloc.addr", addr);
                    UtilsField.sendUpdate(0, null);
                }
            }
        }else if (code.equals("203205")){
            String addr = body.get("addr");
            if (!addr.isEmpty()){
                TreeNode device = UtilsField.curdev();
                if (UtilsField.tid().equals(body.get("tid"))){
                    device.set("mcc", body.get("mcc"));
                    device.set("mnc", body.get("mnc"));
                    device.set("lac", body.get("lac"));
                    device.set("cellid", body.get("cellid"));
                    device.set("lloc.addr", addr);
                    UtilsField.sendUpdate(0, null);
                }
            }
        }else
        if (code.equals("203202") || code.equals("203203")){
            // Weather data is copied under lloc.weather and stamped with the current date from
            // DateTime.format("Ymd"). Exceptions while copying are swallowed, and a refresh
            // follows only when the tid is the selected device.
            String tid = body.get("tid");
            if (!tid.isEmpty()){
                TreeNode device = UtilsField.getDevice(tid);
                try{
                    device.node("lloc.weather").copy(body.node("weather"));
                    device.set("lloc.weather.txndate", DateTime.format("Ymd"));
                }catch (Exception e){
                }
                if (UtilsField.tid().equals(tid))
                    UtilsField.sendUpdate(0, null);
            }
        }else
        if (code.equals("203211")){//行程
            // Trip data is copied under lloc.trip and marked with qryflag 1; the refresh rule is
            // the same as for weather.
            String tid = body.get("tid");
            if (!tid.isEmpty()){
                TreeNode device = UtilsField.getDevice(tid);
                try{
                    device.node("lloc.trip").copy(body.node("trip"));
                    device.set("lloc.trip.qryflag", "1");
                }catch (Exception e){
                }
                if (UtilsField.tid().equals(tid))
                    UtilsField.sendUpdate(0, null);
            }
        }else
        if (code.equals("601810") || code.equals("60181010")){
            //剩余时间保存
            TreeNode accttimes = body.node("acct");
            // Only non-empty sections among acct, pay and devs overwrite their runtime nodes. When
            // at least one is present, the flag is set, runtime is saved and the main status is
            // refreshed; when all are empty nothing changes.
            TreeNode paytimes = body.node("pay");
            TreeNode devtimes = body.node("devs");
            TreeNode runtime = UtilsField.runtime();
            if (accttimes.size() > 0 || paytimes.size() > 0 || devtimes.size() > 0){
                if (accttimes.size() > 0) runtime.node("acct").copy(accttimes);
                if (paytimes.size() > 0) runtime.node("pay").copy(paytimes);
                if (devtimes.size() > 0) runtime.node("devs").copy(devtimes);
                runtime.set("acct_qryflag", "1");
                UtilsField.saveRuntime();
                MainActivity._mainAct.onUpdateStatus();
            }
        }else{
            if (code.equals("203105") ||
                body.get("rspcode").equals("203105")){
                // A dinfo or drole from the body is saved only when it differs from the stored
                // value. aircond is stored and refreshes the UI only for the selected device. A
                // non-empty drole also stores mrole when present and then saves the device list.
                String tid = body.get("tid");
                TreeNode device = UtilsField.getDevice(tid);
                if (device != null){
                    if (!body.get("dinfo").isEmpty()) {
                        if (!device.get("lloc.dinfo").equals(body.get("dinfo"))) {
                            try {
                                device.set("lloc.dinfo", body.get("dinfo"));
                                UtilsField.save();
                                Log.e("dinfo", body.get("dinfo"));
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (!body.get("drole").isEmpty()){
                        if (!device.get("drole").equals(body.get("drole"))) {
                            try {
                                device.set("drole", body.get("drole"));
                                UtilsField.save();
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (!body.get("aircond").isEmpty()){
                        try {
                            device.set("lloc.aircond", body.get("aircond"));
                        } catch (Exception e) {
                        }
                        if (UtilsField.tid().equals(tid))
                            UtilsField.sendUpdate(0, null);
                    }
                    if (!body.get("drole").isEmpty()) {
                        device.set("drole", body.get("drole"));
                        if (!body.get("mrole").isEmpty()) {
                            device.set("mrole", body.get("mrole"));
                        }
                        UtilsField.saveDevs();
                    }
                }
            }else if (code.equals("303438")){
                // The gearbox value is read from the nested path txn_req.gearbox of the body and
                // applied to the selected device.
                String gearbox = body.get("txn_req.gearbox");
                TreeNode device = UtilsField.curdev();
                if (!gearbox.isEmpty() && device != null) {
                    device.set("lloc.gearbox", gearbox);
                    UtilsField.sendUpdate(0, null);
                }
            }else if (code.equals("203101")){
                // Device status rows are applied when present. The current time in seconds is
                // always recorded under the same code string.
                TreeNode rows = body.node("rows");
                if (rows.size() > 0) {
                    UtilsField.updateDevST(rows);
                }
                UtilsVar.setLong("203101", System.currentTimeMillis()/1000);
            }else if (code.equals("201082") || code.equals("100033")){
				// The authwx node is cleared before copying, so keys missing from the new body do
				// not survive from the previous value.
				UtilsField.runtime().node("authwx").clear();
				UtilsField.runtime().node("authwx").copy(body);
            }else if (code.equals("100034")){
				UtilsField.runtime().node("authwx").clear();
            }else if (code.equals("203100")){
                //静态数据
                String tid = body.get("tid");
                TreeNode device = UtilsField.getDevice(tid);
                if (device != null){
                    if (!body.get("dinfo").isEmpty()){
                        try {
                            device.set("lloc.dinfo", body.get("dinfo"));
                        }catch (Exception e){
                        }
                    }
                    // devinf is merged into the device, then erased from the body. Controllers
                    // that later receive this response through onNotify no longer see devinf.
                    if (body.has("devinf")){
                        device.copy(body.node("devinf"));
                        body.erase("devinf");
                    }
                }
                UtilsVar.setLong("203100", System.currentTimeMillis()/1000);
            }else if (code.equals("303599")){
                // Records the wake-up time in milliseconds, the same unit stopWakeUp uses.
                _devwakeup = System.currentTimeMillis();
            }else if (code.equals("100091") || code.equals("100291")){
                //返回acct节点则更新用户信息
                if (body.has("acct")){
                    UtilsApp.getAcct().copy(body.node("acct"));
                    UtilsField.saveacct();
                }
            }else if (code.equals("100071")){
                UtilsVar.setAppSave("0");
            }else if (code.equals("100031")){
                //更新用户资料
                if (body.has("uname")){
                    UtilsField.runtime().set("uname", body.get("uname"));
                }
                if (body.has("sex")){
                    UtilsField.runtime().set("sex", body.get("sex"));
                }
                if (body.has("birthday")){
                    UtilsField.runtime().set("birthday", body.get("birthday"));
                }
                UtilsField.saveRuntime();
                UtilsVar.setString("save_usrinf", "0");
            }else if (code.equals("103012")) {
                UtilsVar.setString("save_devinf", "0");
            }else if (code.equals("20103105") || code.equals("20101010")){
                // The device list is replaced only for auto requests with rows. When the selected
                // tid changes as a result, the main view is rebuilt before the general update. The
                // query time in milliseconds is stored as a string in every case.
                if (config.get("auto").equals("1") && body.node("rows").size() > 0) {
                    String oldno = UtilsField.tid();
                    TreeNode rows = body.node("rows");
                    UtilsField.updateDevs(rows);
                    if (!oldno.equals(UtilsField.tid())) {
                        MainActivity._mainAct.updMain();
                    }
                    UtilsField.sendUpdate(0, null);
                }
                UtilsVar.setString("sys.qrydevs", ""+System.currentTimeMillis());
            }else if (code.equals("800223")){
                //车辆标签更改
                if (body.has("drole") && body.get("drole").length()>0 && body.has("tid")){
                    TreeNode device = UtilsField.getDevice(body.get("tid"));
                    if (device != null){
                        device.set("drole", body.get("drole"));
                        UtilsField.saveDevs();
                    }
                }
            }else if (code.equals("100106")){
                //蓝牙绑定更新
                if (body.has("bt_name") && body.get("bt_name").length()>0 && body.has("tid")){
                    String oldno = body.get("tid");
                    TreeNode device = UtilsField.getDevice(body.get("tid"));
                    // A dtype starting with BL adds the body as a new device, pops the current
                    // controller with data, and reselects the device and redraws main. Otherwise
                    // an existing device gets the Bluetooth name and MAC, and an entry keyed by
                    // bt_name is created with dtype defaulting to BLEBI. When the device is
                    // unknown, a new entry keyed by bt_name is built from the body.
                    if (body.get("dtype").startsWith("BL")){
                        UtilsField.addDev(body);
                        popControler(true);
                        UtilsField.updateSelDev(oldno);
	                    MainActivity._mainAct.reshowMain();
                    }else
                    if (device != null){
                        device.set("bt_name", body.get("bt_name"));
                        device.set("bt_mac", body.get("bt_mac"));
                        BluetoothControl.disconnect();
                        TreeNode dev = UtilsField.devices().node(body.get("bt_name"));
                        dev.set("tid", body.get("bt_name"));
                        dev.set("dev_name", body.get("bt_name"));
                        Log.e("dbg", "ControllerHelper set dtype");
                        if(!body.get("dtype").isEmpty()) {
                            dev.set("dtype", body.get("dtype"));
                        }else{
                            dev.set("dtype", "BLEBI");
                        }
                        UtilsField.saveDevs();
                    }else
                        if (!body.get("dtype").equals("BLEBI")){
                        TreeNode devs = new TreeNode();
                        TreeNode dev = devs.node(body.get("bt_name"));
                        dev.set("tid", body.get("bt_name"));
                        dev.set("dev_name", body.get("bt_name"));
                        dev.copy(body);
                        // An empty device list is replaced outright; otherwise the new entry is
                        // merged, and then the default tid is chosen.
                        if (UtilsField.devices().size() == 0){
                            UtilsField.saveDevs(devs);
                        }else{
                            UtilsField.updateDevs(devs);
                        }
                        UtilsField.setDefaultTid();
                        BluetoothControl.disconnect();
                    }
                }
            }else if (code.equals("100103")){
                //列表查询更新
                if (body.node("rows").size() > 0) {
                    UtilsField.updateDevList(body.node("rows"));
                }
            }else if (code.equals("100104")){
                //解除蓝牙绑定
                TreeNode device = UtilsField.getDevice(body.get("tid"));
                // Clears the Bluetooth binding only for a device that has a bt_name. unBond is
                // still called with the body's tid even when no such device exists.
                if (device != null && !device.get("bt_name").isEmpty()){
                    device.set("bt_name", "");
                    device.set("bt_mac", "");
                    UtilsField.saveDevs();
                    BluetoothControl.disconnect();
                }
                UtilsApp.gsBtCtrl().unBond(body.get("tid"));
            }else if (code.equals("303710")){
                TreeNode device = UtilsField.curdev();
                if (device != null && !body.get("url").isEmpty()){
                    device.set("video_uri", body.get("url"));
                }
            }else if (code.equals("101633")){
                // 101633 sets dev_status to "0" and drops rent_end, while 101610 sets status "2"
                // and stores rent_end. Both recalculate the device counts shown under devsinf.
                TreeNode device = UtilsField.getDevice(body.get("tid"));
                if (device != null){
                    device.set("dev_status", "0");
                    device.erase("rent_end");
                    UtilsField.updateDevCalc();
                    Log.e("rentcnt e", UtilsField.config().node("devsinf").get("rent"));
                }
            }else if (code.equals("101610")){
                TreeNode device = UtilsField.getDevice(body.get("tid"));
                if (device != null){
                    device.set("dev_status", "2");
                    device.set("rent_end", body.get("rent_end"));
                    UtilsField.updateDevCalc();
                    Log.e("rentcnt e", UtilsField.config().node("devsinf").get("rent"));
                }
            }
        }
    }

	/**
	 * The contains check keeps the add from running twice. Both paths log the controller's
	 * toString.
	 */
	static public void regNotify(ConfigController controller){
        Log.e("regNotify", controller.toString());
        if(!_notify.contains(controller)) {
            Log.e("regNotify_add", controller.toString());
            _notify.add(controller);
        }
	}
	static public void unregNotify(ConfigController controller){
        Log.e("unregNotify", controller.toString());
        if(_notify.contains(controller)) {
            Log.e("unregNotify_del", controller.toString());
            _notify.remove(controller);
        }
	}

	/**
	 * Both loading helpers do nothing when no top activity exists.
	 */
	static public void addLoadingText(String text){
		if (ConfigActivity.topActivity() != null){
			ConfigActivity.topActivity().addText(text);
		}
	}
	static public void initLoading(){
		if (ConfigActivity.topActivity() != null){
			ConfigActivity.topActivity().initFlag();
		}
	}

	/**
	 * Milliseconds timestamp for the wake-up cycle. 0 means reset by startWakeUp; a future value
	 * is set by stopWakeUp.
	 */
	static public long _devwakeup = 0;
	static public long _sendwakeup = 0;
    /**
     * Clears the timestamp before asking the application to check its worker thread, so that check
     * sees the reset value.
     */
    static public void startWakeUp(){
        _devwakeup = 0;
        MyApplication.getInstance().checkThread();
    }
    /**
     * Moves the timestamp one hour ahead: 3600 * 1000 = 3,600,000 ms added to the current time,
     * which fits in an int before widening to long.
     */
    static public void stopWakeUp(){
        _devwakeup = System.currentTimeMillis()+3600*1000;
    }
    static public void checkWakeUp(){
    }
}
