/*
 * CmdHelper keeps a static registry from command names to action classes, built once by init and
 * handed to the application for additions, and creates actions from it by reflective no-argument
 * instantiation. The execute, ctrlAction, callAction and viewAction entry points take a CmdInvoker
 * from a reuse pool and pass it the action tree, parameters and optional delegate. Callers waiting
 * on asynchronous results reserve a numbered slot that holds their delegate, optionally with a
 * deadline. sendMessage and sendEndMessage deliver results to a slot's delegate, and checkTimeout
 * fails slots whose deadline has passed. One lock covers the slot maps and the slot counter.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CmdHelper {
    /**
     * Maps a command name to the class getAction instantiates; several names share one class, such
     * as devst and devstatus, or obdclr and obdfaultdtl.
     */
    protected static TreeMap<String, Class> _inst = new TreeMap<String, Class>();
    /**
     * Maps a slot number from getSlot to the delegate that receives its results; an entry lives
     * until delSlot, a removing sendMessage, sendEndMessage or checkTimeout drops it.
     */
    protected static TreeMap<Integer, IAction.Delegate> _calls = new TreeMap<Integer, IAction.Delegate>();
    /**
     * Deadline in epoch milliseconds, present only for slots reserved with isTimer set.
     */
    protected static TreeMap<Integer, Long> _timeout = new TreeMap<Integer, Long>();
    /**
     * Invokers returned by delInvoker, handed out again oldest first by newInvoker.
     */
    protected static ArrayList<CmdInvoker> _invoke = new ArrayList<>();

    /**
     * Next slot number; only incremented, under _lock, so numbers are not reused while the counter
     * does not wrap.
     */
    protected static int _index = 0;
    private static Lock _lock = new ReentrantLock();
    /**
     * Read and written only through getLoadStep and setLoadStep.
     */
    protected static String _loadStep = "";

    /**
     * The emptiness check makes repeat calls no-ops once the map holds entries; getAction calls
     * this before every lookup, so callers need not call it first.
     */
    protected static void init() {
        if (_inst.isEmpty() == false) return;

        _inst.put ("instcalc", ActionInstInfo.class);
        _inst.put ("blemode", ActionBleMode.class);
        _inst.put ("cmd", ActionCmd.class);
        _inst.put ("cmdhttps", ActionCmdHttps.class);
        _inst.put ("cmdmode", ActionCmdMode.class);
        _inst.put ("cmdtcp", ActionCmdTcp.class);
        _inst.put ("cmdvideouri", ActionCmdVideoUri.class);
        _inst.put ("cmdtcpstatus", ActionCmdTcpStatus.class);

        _inst.put ("cmdconfirm", ActionCmdConfirm.class);
        _inst.put ("cmdbt", ActionCmdBt.class);
        _inst.put ("cmd_anion", ActionCmdBleAnion.class);

        _inst.put ("clsmenu", ActionMngCloseMenu.class);
        _inst.put ("getfile", ActionMngGetFile.class);
        _inst.put ("sendlog", ActionDialogSendLog.class);

        _inst.put ("audio", ActionDeviceAudio.class);
        _inst.put ("vibrate", ActionDeviceVibrate.class);
        _inst.put ("pushupd", ActionDevicePushReg.class);
        _inst.put ("devinfo", ActionDeviceInfo.class);
        _inst.put ("devstart", ActionDeviceStart.class);
        _inst.put ("devst", ActionDeviceStatus.class);
        _inst.put ("devstatus", ActionDeviceStatus.class);
        _inst.put ("devexp", ActionDeviceExpire.class);
        _inst.put ("devsetst", ActionDeviceSetStatus.class);
        _inst.put ("amiflash", ActionMngAminatedFlashing.class);

        _inst.put ("devlstterm", ActionDeviceListTerm.class);
        _inst.put ("devlstinst", ActionDeviceListInst.class);
        _inst.put ("instloaddev", ActionInstLoadDevs.class);
        _inst.put ("devsetcur", ActionDevSetCur.class);

        _inst.put ("toast", ActionDialogToast.class);
        _inst.put ("alert", ActionDialogAlert.class);
        _inst.put ("tips", ActionDialogTips.class);
        _inst.put ("notify", ActionShowNotify.class);

        _inst.put ("confirm", ActionDialogConfirm.class);
        _inst.put ("confirm2", ActionDialogConfirm2.class);
        _inst.put ("finish", ActionMngFinish.class);
        _inst.put ("login", ActionMngLogin.class);
        _inst.put ("delay", ActionMngDelay.class);

        _inst.put ("if", ActionMngIF.class);
        _inst.put ("showapp", ActionShowMain.class);

        _inst.put ("controller", ActionControler.class);
        _inst.put ("ctrlalpha", ActionAlphaControler.class);
        _inst.put ("wndctrl", ActionWidgetControler.class);
        _inst.put ("replacecontroller", ActionReplaceControler.class);

        _inst.put ("fldcmp", ActionFieldCompare.class);
        _inst.put ("fldchk", ActionFieldCheck.class);
        _inst.put ("fldmake", ActionFieldMake.class);
        _inst.put ("fldtouch", ActionFieldTouch.class);

        _inst.put ("email", ActionMethodEmail.class);
        _inst.put ("callphone", ActionMethodCallPhone.class);
        _inst.put ("openurl", ActionMethodOpenUrl.class);

        _inst.put ("updfld", ActionFieldUpdate.class);
        _inst.put ("savebind", ActionSaveBind.class);
        _inst.put ("chkphone", ActionMngChkPhone.class);
        _inst.put ("payinv", ActionPayCall.class);
        _inst.put ("paychk", ActionPayCheck.class);
        _inst.put ("payresult", ActionPayResult.class);
        _inst.put ("setpaswd", ActionMngSetPaswd.class);
        _inst.put ("input", ActionMngInput.class);
        _inst.put ("privacy", ActionPopPrivacy.class);

        _inst.put ("shareqq", ActionThirdQQ.class);
        _inst.put ("sharewx", ActionThirdWexin.class);
        _inst.put ("openmap", ActionMapOpen.class);

        _inst.put ("authsheet", ActionThirdAuth.class);

        _inst.put ("scancode", ActionScanCode.class);
        _inst.put ("sliding", ActionSliding.class);
        _inst.put ("avatar", ActionAvatar.class);
        _inst.put ("usrimg", ActionUsrImage.class);
        _inst.put ("wzpay", ActionPayWz.class);
        _inst.put ("veclist", ActionVeclList.class);
        _inst.put ("devsel", ActionVeclSel.class);
        _inst.put ("prodinf", ActionProdInfo.class);
        _inst.put ("obdclr", ActionOBDClearFault.class);
        _inst.put ("obdfaultdtl", ActionOBDClearFault.class);
        _inst.put ("getaddr", ActionMapAddr.class);
        _inst.put ("tabidx", ActionTabItem.class);

        _inst.put ("modchk", ActionModuleCheck.class);
        _inst.put ("modtips", ActionModuleTips.class);
        _inst.put ("settouch", ActionTouchId.class);
        _inst.put ("drawpwd", ActionDrawPwd.class);
        _inst.put ("daterange", ActionDateRange.class);
        _inst.put ("xjbleupd", ActionUpdateBle.class);
        _inst.put ("updprocess", ActionUpdateProcess.class);
        _inst.put ("yzbleupd", ActionUpdateYZBle.class);
        _inst.put ("navi", ActionMapNavi.class);
        _inst.put ("bledbg", ActionBleDebug.class);
        _inst.put ("uiupdate", ActionUpdateUI.class);
        _inst.put ("appcheck", ActionUpdateCheck.class);
        _inst.put ("savest", ActionSaveState.class);
        _inst.put ("flashlight", ActionFlashLight.class);
        _inst.put ("ctrlrefresh", ActionControllerUpdate.class);
        _inst.put ("permission", ActionCmdPermission.class);
        _inst.put ("sheet", ActionSheet.class);

        _inst.put ("hidetip", ActionHideTips.class);
        _inst.put ("devchkst", ActionCheckStatus.class);

        // Receives the live map, so any entries the application puts here become resolvable by
        // getAction.
        MyApplication.getInstance().initAction(_inst);
    }

    /**
     * isRemoveSlot is not read here; the result is whatever CmdInvoker.execute returns, or -1 when
     * no invoker is obtained.
     */
    public static int execute(TreeNode action, TreeNode param, int eventId, IAction.Delegate delegate, boolean isRemoveSlot, String tag) {
        CmdInvoker invoke_ = newInvoker();

        if (invoke_ != null) {
            invoke_.setTarget(delegate);
            return invoke_.execute(eventId, action, param, tag);
        }
        return -1;
    }

    /**
     * Same dispatch with no delegate set and event id -1.
     */
    public static int execute(TreeNode action, TreeNode param, boolean isRemoveSlot, String tag) {
        CmdInvoker invoke_ = newInvoker();

        if (invoke_ != null) {
            return invoke_.execute(-1, action, param, tag);
        }
        return -1;
    }

    /**
     * Each call builds a new instance; null comes back both for an unregistered name, which is
     * also logged, and when the class cannot be instantiated.
     */
    public static IAction getAction(String target) {
        init();

        Class class_ = _inst.get(target);
        if (class_ != null) {
            try {
                return (IAction) class_.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
        }

        Log.e("lzhCmdHelper", "get action failed:" + target);
        return null;
    }

    /**
     * Dispatches by command name alone, with no action tree and no delegate.
     */
    public static int callAction(String target, int eventId, String param) {
        return ctrlAction(null, target, eventId, param);
    }

    public static int ctrlAction(TreeNode action, String target, int eventId, String param) {
        return ctrlAction(action, target, null, eventId, param);
    }

    /**
     * setTarget is called only for a non-null delegate.
     */
    public static int ctrlAction(TreeNode action, String target, IAction.Delegate delegate,
                                 int eventId, String param) {
        CmdInvoker invoke_ = newInvoker();

        if (invoke_ != null) {
            if (delegate != null) {
                invoke_.setTarget(delegate);
            }
            return invoke_.execute(action, target, eventId, param);
        }
        return -1;
    }

    public static int viewAction(int eventId, TreeNode action, TreeNode param,
                                 IAction.Delegate delegate, String tag) {
        CmdInvoker invoke_ = newInvoker();

        // Clears Command._trcd and marks the application as in the foreground before a
        // view-triggered action runs.
        Command._trcd = "";

        MyApplication.setForceground();
        if (invoke_ != null) {
            if (delegate != null) {
                invoke_.setTarget(delegate);
            }
            return invoke_.execute(eventId, action, param, tag);
        }
        return -1;
    }

    /**
     * Passes the current time to the TCP connection check, then asks the application to check its
     * thread.
     */
    public static void restartCheck() {
        SendTcpStatus.checkConnect(System.currentTimeMillis());
        MyApplication.getInstance().checkThread();
    }

    public static void stopCheck() {
    }

    /**
     * Returns the slot key for sendMessage, sendEndMessage, hasSlot and delSlot. With isTimer the
     * deadline is now plus the server timeout plus 3000 ms; for example a 10000 ms timeout at time
     * T gives T + 13000, after which checkTimeout fails the slot.
     */
    public static int getSlot(IAction.Delegate delegate, boolean isTimer) {
        _lock.lock();
        int ret_ = _index++;
        _calls.put(ret_, delegate);
        if (isTimer) {
            long tm = System.currentTimeMillis() + Server.getTimeout() + 3000;
            _timeout.put(ret_, tm);
            Log.i("lzhgetSlot", "" + ret_ + " tm:" + tm);
        }
        _lock.unlock();
        return ret_;
    }

    /**
     * True only while the slot's delegate is still stored, i.e. before any removal path ran.
     */
    public static boolean hasSlot(int slot) {
        _lock.lock();

        boolean bRet = _calls.get(slot) != null;
        _lock.unlock();
        return bRet;
    }

    /**
     * Removes both the delegate and any deadline; an unknown slot is a no-op, and the result is
     * always 0.
     */
    public static int delSlot(int slot) {
        Log.i("lzhdelSlot", "" + slot);
        _lock.lock();
        _timeout.remove(slot);
        _calls.remove(slot);
        _lock.unlock();
        return 0;
    }

    /**
     * For each slot whose deadline is earlier than now and whose delegate still exists, removes
     * both entries and calls finishExecute with event -1 and a node carrying return code EC0121
     * and invoke_show_alert set to 1. Deadlines whose delegate is already gone stay in _timeout.
     * The delegate runs while the lock is held; since ReentrantLock is reentrant, it may call slot
     * methods on the same thread without blocking.
     */
    public static void checkTimeout() {
        _lock.lock();
        try {
            // Removal through the iterator keeps this walk over _timeout valid, while _calls,
            // which is not being iterated, is edited directly.
            Iterator<Integer> iterator = _timeout.keySet().iterator();
            long cur = System.currentTimeMillis();
            while (iterator.hasNext()) {
                int slot = iterator.next();
                long tim = _timeout.get(slot);
                if (tim < cur) {
                    IAction.Delegate de = _calls.get(slot);
                    if (de != null) {
                        _calls.remove(slot);
                        iterator.remove();
                        TreeNode node = new TreeNode();
                        UtilsField.setRetCode(node, "EC0121"); // as the timeout
                        node.set("invoke_show_alert", "1");
                        de.finishExecute(-1, node);
                        Log.i("lzhalert Slot", "" + slot + " to" + tim + " cur" + cur);
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _lock.unlock();
        }
    }

    /**
     * The delegate is looked up under the lock but called after releasing it, so other threads can
     * use slots during the callback. Returns 0 when a delegate received the data and -1 when the
     * slot is unknown; with isRemoveSlot the slot and its deadline are dropped after delivery.
     */
    public static int sendMessage(int slot, int eventId, TreeNode data, boolean isRemoveSlot) {
        _lock.lock();
        IAction.Delegate delegate = _calls.get(slot);
        _lock.unlock();

        if (delegate != null) {
            delegate.finishExecute(eventId, data);
            if (isRemoveSlot) {
                _lock.lock();
                _calls.remove(slot);
                _timeout.remove(slot);
                Log.i("lzhsendMessage", "remove slot:" + slot);
                _lock.unlock();
            }
            return 0;
        }

        return -1;
    }

    /**
     * Leaves the slot open for further messages.
     */
    public static int sendMessage(int slot, int eventId, TreeNode data) {
        return sendMessage(slot, eventId, data, false);
    }

    /**
     * Delivers through endExecute and then always drops the slot and its deadline; returns 0 on
     * delivery, -1 for an unknown slot.
     */
    public static int sendEndMessage(int slot, int eventId, TreeNode data) {
        _lock.lock();
        IAction.Delegate delegate = _calls.get(slot);
        _lock.unlock();

        if (delegate != null) {
            delegate.endExecute(eventId, data);
            _lock.lock();
            _calls.remove(slot);
            _timeout.remove(slot);
            Log.i("lzhsendMessage", "remove slot:" + slot);
            _lock.unlock();
            return 0;
        }

        return -1;
    }

    /**
     * Reuses the oldest pooled invoker, else creates a new one.
     */
    public static CmdInvoker newInvoker() {
        if (_invoke.isEmpty()) {
            return new CmdInvoker();
        } else {
            CmdInvoker ret_ = _invoke.get(0);
            _invoke.remove(0);
            return ret_;
        }
    }

    /**
     * Puts the invoker back in the pool, where a later newInvoker hands it out again.
     */
    public static void delInvoker(CmdInvoker invoker) {
        _invoke.add(invoker);
    }

    public static void stopUpdateState() {
    }

    /**
     * Runs only when a user id is present.
     */
    public static void runUpdateState() {
        if (UtilsField.uid().isEmpty())
            return;

        runUpdateStateDo();
    }

    /**
     * Builds a node whose listen child maps each device tid to 1, skipping devices with an empty
     * tid; the entry is 1 whether or not lloc.sdt is set.
     */
    public static void runUpdateStateDo() {
        TreeNode node = new TreeNode();
        TreeNode dev = UtilsField.devices();

        if (dev == null)
            return;

        TreeNode listen = node.node("listen");
        boolean isOk = false;
        for (String id : dev.enumerator(-1)) {
            TreeNode ter = dev.node(id);
            if (ter.get("tid").isEmpty() == false) {
                if (ter.get("lloc.sdt").isEmpty() == false)
                    listen.set(ter.get("tid"), "1");
                else
                    listen.set(ter.get("tid"), "1");

                isOk = true;
            }
        }

        // Runs only when at least one tid was added: sets code 202110 on the
        // actions.device.devstpush config node and executes the cmdtcpstatus action with it and
        // the listen node, with event ids -1.
        if (isOk) {
            IAction action = CmdHelper.getAction("cmdtcpstatus");
            TreeNode act = UtilsApp.gsAppCfg().node("actions.device.devstpush");
            act.set("code", "202110");
            if (action != null) {
                action.execute(null, act, node, -1, -1);
            }
        }
    }

    /**
     * Stores the step text for later reads by getLoadStep.
     */
    public static void setLoadStep(String step) {
        _loadStep = step;
    }

    public static String getLoadStep() {
        return _loadStep;
    }
}
