/*
 * A screen controller that shows user entries as an expandable tree in a RecyclerView and lets the
 * user pick one as the current selection. viewDidLoad registers the controller for notifications
 * and builds the views. viewDidAppear sends the configured "didAppear" command, at most once per
 * second, and onNotify receives the answer. When the answer's code matches "txncode", setData
 * copies the row for the current iid into the shared "emp" node and rebuilds the adapter's flat
 * row list on the UI thread. The inner adapter flattens the tree into displayNodes by walking
 * expanded nodes depth first, and inserts or removes child rows in that list when a row's expand
 * control is tapped.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserEmpController extends ConfigController {

    /**
     * Set to this controller in findView.
     */
    protected RelativeLayout _root;
    private View mBaseView;
    private RecyclerView _treeview;
    /**
     * Created in initView only when the "treeview" widget exists; setData and its UI-thread
     * runnable use it.
     */
    private TreeViewAdapter _adapter;
    /**
     * The "add" button from the layout, if any; initTitleView may hide it.
     */
    private View mAdd;

    /** 获取当前Class 名称 */
    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    public UserEmpController(Context context) {
        super(context);
        _context = context;
        // Also used as the prefix of each row's transaction name, which is "usr_list." plus the
        // row's iid.
        _trans = "usr_list";
    }

    static int clrseq = 0;

    /**
     * Builds an action sheet with up to two device-add items, each gated by a menu role.
     */
    View.OnClickListener onRightClick = new View.OnClickListener() {
        public void onClick(View v) {
            ActionSheetDialog dlg = new ActionSheetDialog(ConfigActivity.topActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true);

            String action = "";
            int count = 0;
            // The plain add item is also offered when no devices exist, so the first device can be
            // added without the role.
            if (ViewHelper.checkMenuRole("dev_list_add") || UtilsField.devices().size() == 0) {
                dlg.addSheetItem(Lang.get("lang.device.menu.device_add"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        CmdHelper.ctrlAction(_widget, "actions.device.device_add", _vid, _cfg.get("session_trans"));
                    }
                });
                action = "actions.device.device_add";
                count++;
            }
            if (ViewHelper.checkMenuRole("dev_list_add_lcdble")) {
                dlg.addSheetItem(Lang.get("lang.device.menu.device_add_lcdble"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        CmdHelper.ctrlAction(_widget, "actions.device.device_add_lcdble", _vid, _cfg.get("session_trans"));
                    }
                });
                action = "actions.device.device_add_lcdble";
                count++;
            }
            // With exactly one allowed item the sheet is skipped and that item's command runs at
            // once; action holds the command of the last branch taken. For example, if only
            // "dev_list_add_lcdble" is granted, count is 1 and the lcdble command runs. With no
            // allowed item, an alert is shown instead.
            if (count > 0) {
                if (count == 1)
                    CmdHelper.ctrlAction(_widget, action, _vid, _cfg.get("session_trans"));
                else
                    dlg.show();
            } else {
                UtilsDialog.showAlert("lang.common.alert.not_open", null);
            }
        }
    };

    @Override
    public void viewDidLoad() {
        _trans = "usr_list";
        // Registration lets onNotify receive answers; the back button and viewDidDisappear undo
        // it.
        ControllerHelper.regNotify(this);
        findView();
        initView();
        // Must run after initView, because it reads mAdd, which initView assigns; run earlier, the
        // hide check would see null and skip.
        initTitleView();
        setBackground("form");
        setTouchBack(_treeview, false);
        _loaded = 0;
    }

    @Override
    protected void findView() {
        super.findView();
        _root = this;
    }

    protected void initTitleView() {
        // The back listener is installed only when the title bar is not hidden. It unregisters
        // before popping so no further answers reach this controller.
        if (!_vcfg.get("titlebar.hide").equals("1"))
            _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ControllerHelper.unregNotify(UserEmpController.this);
                    ControllerHelper.popControler(false);
                }
            });

        // Hides the add button only when neither add role is granted and at least one device
        // exists, matching the rule in onRightClick.
        if (!ViewHelper.checkMenuRole("dev_list_add") && !ViewHelper.checkMenuRole("dev_list_add_lcdble") && mAdd != null && UtilsField.devices().size() > 0) {
            mAdd.setVisibility(View.GONE);
        }
    }

    private void initView() {
        // The tree and add button are wired up only when loadView returns 0.
        int vid = loadView(0);
        if (vid == 0) {
            IViewCreator tView = ViewHelper.getCreator(_vid, "treeview");
            if (tView != null) {
                _treeview = (RecyclerView) tView.getView();
                if (_treeview != null) {
                    _adapter = new TreeViewAdapter(UtilsField.curdev());
                    // onClick returns false so the adapter's own expand and collapse always run;
                    // toggle payloads are ignored.
                    _adapter.setOnTreeNodeListener(new OnTreeNodeListener() {
                        @Override
                        public boolean onClick(TreeNode node, RecyclerView.ViewHolder holder) {
                            return false;
                        }

                        @Override
                        public void onToggle(boolean isExpand, RecyclerView.ViewHolder holder) {

                        }
                    });
                    // Any rows the constructor built from curdev are dropped, so the list stays
                    // empty until setData delivers rows.
                    _adapter.displayNodes.clear();
                    _treeview.setAdapter(_adapter);
                }
            }

            // The layout's "add" widget takes the click handler; only without it does the title
            // bar's right button get it.
            IViewCreator btAdd = ViewHelper.getCreator(_vid, "add");
            if (btAdd != null) {
                mAdd = btAdd.getView();
                mAdd.setOnClickListener(onRightClick);
            } else if (_titleView._btnRight != null){
                _titleView._btnRight.setOnClickListener(onRightClick);
            }
        }
    }

    public void setData(TreeNode nodes) {
        // The shared "emp" node is emptied first, so it holds only the row copied below.
        TreeNode usr = UtilsApp.gsTrans().node("emp");
        usr.clear();

        Set<String> str = nodes.enumerator(-1);
        Iterator<String> it = str.iterator();
        String iid = UtilsField.iid();
        // Copies only the first row whose iid equals the current iid and stops. If none matches,
        // "emp" stays cleared and the rebuilt list shows nothing, since findDisplayNodes skips a
        // node with an empty uid.
        while (it.hasNext()) {
            TreeNode x = nodes.node(it.next());
            // 只取当前 iid 对应的节点
            if (x.get("iid").equals(iid)) {
                usr.copy(x);
                break;
            }
        }
        // Adapter updates are posted to the UI thread, where RecyclerView requires them.
        MainActivity._mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _adapter.displayNodes.clear();
                // The copied row is the tree root; only it and the children of expanded nodes
                // become rows.
                _adapter.findDisplayNodes(usr);
                _adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * vid is the id returned by ViewHelper.create for the row's widgets, -1 until created; data is
     * the last node bound to the row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;

        public ViewHolder(View view) {
            super(view);
        }

        public TreeNode data;
    }

    protected void onItemClickHis(int position) {
    }

    /**
     * 当前界面可见
     */
    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        // Throttles queries: an appear within 1000 ms of the last query sends nothing. Because
        // queryTime starts at 0, the first appear always queries.
        if (_vcfg != null && System.currentTimeMillis() - queryTime > 1000) {
            queryTime = System.currentTimeMillis();
            String cmd = _vcfg.get("didAppear");
            CmdHelper.ctrlAction(_widget, cmd, _vid, _trans);
        }
    }
    /**
     * Time in milliseconds of the last "didAppear" query, compared in viewDidAppear.
     */
    public long queryTime = 0;

    /**
     * 当前界面被隐藏
     */
    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        ControllerHelper.unregNotify(this);
    }

    @Override
    public void refreshData(int vid, TreeNode cfg) {
    }

    @Override
    public void onNotify(TreeNode vcfg, TreeNode answer) {
        // Dispatches on sys_head.code. A "txncode" answer carries the rows; a "delcode" answer
        // reloads by resending the "didAppear" command when one is configured.
        TreeNode body = answer.node("body");
        String code = answer.get("sys_head.code");
        if (code.equals(_vcfg.get("txncode"))) {
            setData(body.node("rows"));
        } else if (code.equals(_vcfg.get("delcode"))) {
            String cmd = _vcfg.get("didAppear");
            if (!cmd.isEmpty())
                CmdHelper.ctrlAction(_widget, cmd, _vid, _trans);
        }
    }

    /**
     * Keeps displayNodes as the flat, in-order list of visible nodes. A node's "is_expend" value
     * "1" marks it expanded, its "items" node holds its children, and "deep" gives its indent
     * level.
     */
    class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        TreeNode root;
        private LayoutInflater mInflater;
        /**
         * Indent in pixels per level of "deep"; a node with deep 2 gets a left padding of 100.
         */
        private int padding = 50;
        private boolean toCollapseChild;
        /**
         * Matches the key that getChangePayload puts in its Bundle.
         */
        private static final String KEY_is_expend = "is_expend";

        private OnTreeNodeListener onTreeNodeListener;

        private List<TreeNode> displayNodes = new ArrayList<>();

        public TreeViewAdapter(TreeNode rootNode) {
            if (rootNode != null) {
                displayNodes.clear();
                findDisplayNodes(rootNode);
            }

            mInflater = LayoutInflater.from(_context);
        }

        public TreeViewAdapter() {
            this(null);
            mInflater = LayoutInflater.from(_context);
        }

        /**
         * Pre-order walk that appends visible nodes. A node with an empty uid is skipped with its
         * whole subtree. For example, an expanded root with a collapsed child A and a leaf B
         * yields [root, A, B].
         */
        private void findDisplayNodes(TreeNode aNode) {
            String uid = aNode.get("uid");
            if (uid.isEmpty()) return;
            displayNodes.add(aNode);

            if (!aNode.has("items")) {  //leaf
                // A leaf never keeps an expanded flag.
                aNode.erase("is_expend");
                return;
            }

            if (aNode.get("is_expend").equals("1")) {  //expanded
                TreeNode items = aNode.node("items");
                Set<String> str = items.enumerator(-1);
                Iterator<String> it = str.iterator();
                while (it.hasNext()) {
                    TreeNode x = items.node(it.next());
                    findDisplayNodes(x);
                }
                // Assigned after the children are walked, so when the top node passed in is
                // expanded, root ends as that node.
                root = aNode;
                return;
            } else {  //collapsed
                return;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Rect frame = new Rect();
            MyRelativeLayout container = new MyRelativeLayout(parent.getContext());
            // The cell widget name comes from "tbcell", with "cell_widget" as the fallback.
            String tmpscell = _vcfg.get("tbcell");
            if (tmpscell.isEmpty())
                tmpscell = _vcfg.get("cell_widget");
            TreeNode wx = _widget.node(tmpscell);
            Rect rt = MainActivity._mainAct.pushRect();
            container._iw = rt.width();
            // Scales the widget height to the screen width while keeping its aspect ratio. For
            // example, a 320x80 widget at width 1080 gives 80*1080/320 = 270; multiplying first
            // keeps integer division exact enough.
            container._ih = wx.getInt("height") * rt.width() / wx.getInt("width");
            container._vw = wx.getInt("width");
            container._vh = wx.getInt("height");

            ViewHolder holder = new ViewHolder(container);
            holder.layout = container;
            // Builds the cell's views inside the container and returns the vid used later to find
            // its "is_expend" and "uinfo" widgets.
            holder.vid = ViewHelper.create(_widget, wx, holder.layout, frame);
            container.setClickable(true);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            // Only the first payload is read, as a Bundle. Its "is_expend" entry passes the new
            // expanded state to the listener's onToggle.
            if (null != payloads && !payloads.isEmpty()) {
                Bundle bundle = (Bundle) payloads.get(0);
                Set<String> set = bundle.keySet();
                for (String key : set) {
                    switch (key) {
                        case KEY_is_expend:
                            if (null != onTreeNodeListener) {
                                onTreeNodeListener.onToggle(bundle.getBoolean(key), holder);
                            }
                    }
                }
            }
            // The base implementation then calls the two-argument onBindViewHolder, so the full
            // rebind still happens.
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder hold, int position) {
            ViewHolder holder = (ViewHolder) hold;
            // A position outside the list leaves the row unbound.
            if (displayNodes.size() <= position) return;
            TreeNode aNode = displayNodes.get(position);
            ViewHelper.updateField(holder.vid, aNode);
            ViewHelper.setTrans(holder.vid, "usr_list." + aNode.get("iid"));
            holder.data = aNode;

            // Indents by depth; for example, deep 3 with padding 50 gives 150.
            hold.itemView.setPaddingRelative(aNode.getInt("deep") * padding, 3, 3, 3);

            IViewCreator fView = ViewHelper.getCreator(holder.vid, "is_expend");
            if (fView != null) {
                fView.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The node is read again at click time from the current position, because
                        // inserts or removals above this row shift it without rebinding.
                        TreeNode node = displayNodes.get(hold.getLayoutPosition());
                        // 防止 500ms 内重复点击
                        try {
                            // The tag holds the last click time. On the first click the tag is
                            // null, so unboxing it throws, the exception is caught, and the click
                            // goes ahead.
                            long tag = (long) hold.itemView.getTag();
                            if (System.currentTimeMillis() - tag < 500)
                                return;
                        } catch (Exception ex) {

                        }
                        hold.itemView.setTag(System.currentTimeMillis());

                        // A listener returning true consumes the click and skips the default
                        // toggle.
                        if (onTreeNodeListener == null || !onTreeNodeListener.onClick(node, hold)) {
                            // Only nodes with children that are not locked can toggle.
                            if (node.has("items") && !node.get("is_locked").equals("1")) {
                                boolean isExpand = node.get("is_expend").equals("1");
                                // Children go right after the node. For a node at index 2 with
                                // three unexpanded children, addChildNodes fills positions 3 to 5
                                // and returns 3, giving notifyItemRangeInserted(3, 3).
                                int startPositionNode = displayNodes.indexOf(node) + 1;
                                //expand
                                if (!isExpand) {
                                    notifyItemRangeInserted(startPositionNode, addChildNodes(node, startPositionNode));
                                } else {  //collapse
                                    // Passing true flips the node's flag to "0"; the count also
                                    // includes rows of expanded descendants, which are collapsed
                                    // as well.
                                    notifyItemRangeRemoved(startPositionNode, removeChildNodes(node, true));
                                }

                                // Rebinds the row so its widgets show the new expanded state.
                                ViewHelper.updateField(holder.vid, node);
                                ViewHelper.setTrans(holder.vid, "usr_list." + aNode.get("iid"));
                            }
                        }
                    }
                });
            }

            fView = ViewHelper.getCreator(holder.vid, "uinfo");
            if (fView != null) {
                fView.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TreeNode node = displayNodes.get(hold.getLayoutPosition());
                        // The Handler is on the main looper, so the confirm result runs on the UI
                        // thread. The chosen row's iid, uid and iname are saved as the current
                        // selection before the view action runs.
                        UtilsDialog.showConfirm(null, Lang.get("lang.usr.alert.usr_select.title"), Lang.get("lang.usr.alert.usr_select.message") + node.get("iname"), Lang.get("lang.usr.alert.usr_select.button1"), Lang.get("lang.usr.alert.usr_select.button2"), new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                ViewHolder holder = (ViewHolder)hold;
                                UtilsField.config().set("curiid", node.get("iid"));
                                UtilsField.config().set("curuid", node.get("uid"));
                                UtilsField.config().set("curiname", node.get("iname"));
                                UtilsField.saveConfig();
                                CmdHelper.viewAction(holder.vid, _widget, _vcfg, null, _trans);
                            }
                        }, null);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Inserts the direct children in enumerator order, and recursively the children of any
         * child already marked expanded, so a reopened subtree reappears. startPositionNode moves
         * past each nested block so the next sibling lands after it. With child A (expanded, two
         * children) and B, the rows A, A1, A2, B are inserted and 4 is returned.
         */
        private int addChildNodes(TreeNode node, int startPositionNode) {
            TreeNode items = node.node("items");
            int addNum = 0;
            Set<String> str = items.enumerator(-1);
            Iterator<String> it = str.iterator();
            while (it.hasNext()) {
                TreeNode x = items.node(it.next());
                addNum++;
                displayNodes.add(startPositionNode++, x);
                if (x.get("is_expend").equals("1")) {
                    int num = addChildNodes(x, startPositionNode);
                    addNum += num;
                    startPositionNode += num;
                }
            }
            // Marks the node expanded so a later tap collapses it.
            if (!node.get("is_expend").equals("1"))
                node.set("is_expend", "1");
            return addNum;
        }

        private int removeChildNodes(TreeNode aNode) {
            return removeChildNodes(aNode, true);
        }

        /**
         * changeNum starts at the number of direct children, and every expanded descendant adds
         * its own count. Expanded children are reset to "0" and recursed with updateParent false,
         * so only the tapped node's flag flips and a later expand shows just its direct children.
         * With child A (expanded, two leaves) and B, four rows are removed.
         */
        private int removeChildNodes(TreeNode aNode, boolean updateParent) {
            if (!aNode.has("items")) return 0;
            TreeNode items = aNode.node("items");
            List<TreeNode> temp = new ArrayList<>();
            int changeNum = 0;
            Set<String> str = items.enumerator(-1);
            Iterator<String> it = str.iterator();
            changeNum = str.size();
            while (it.hasNext()) {
                TreeNode x = items.node(it.next());
                displayNodes.remove(x);
                if (x.get("is_expend").equals("1")) {
                    x.set("is_expend", "0");
                    int num = removeChildNodes(x, false);
                    changeNum += num;
                }
            }
            if (updateParent)
                aNode.set("is_expend", aNode.get("is_expend").equals("1") ? "0" : "1");
            return changeNum;
        }

        @Override
        public int getItemCount() {
            return null == displayNodes ? 0 : displayNodes.size();
        }

        /**
         * Takes effect on the next bind of each row.
         */
        public void setPadding(int padding) {
            this.padding = padding;
        }

        public void ifCollapseChildWhileCollapseParent(boolean toCollapseChild) {
            this.toCollapseChild = toCollapseChild;
        }

        public void setOnTreeNodeListener(OnTreeNodeListener onTreeNodeListener) {
            this.onTreeNodeListener = onTreeNodeListener;
        }

        /**
         * Rebuilds the whole list from the given root and redraws every row.
         */
        public void refresh(TreeNode root) {
            displayNodes.clear();
            findDisplayNodes(root);
            notifyDataSetChanged();
        }

        public Iterator<TreeNode> getDisplayNodesIterator() {
            return displayNodes.iterator();
        }

        /**
         * temp is the row list before a change. DiffUtil compares it with the current displayNodes
         * and dispatches the resulting updates to this adapter.
         */
        private void notifyDiff(List<TreeNode> temp) {
            DiffUtil.Callback callback = new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return temp.size();
                }

                @Override
                public int getNewListSize() {
                    return displayNodes.size();
                }

                /**
                 * if two items represent the same item, the method returns true
                 * @param oldItemPosition The position of the item in the old list
                 * @param newItemPosition The position of the item in the new list
                 */
                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    return TreeViewAdapter.this.areItemsTheSame(temp.get(oldItemPosition), displayNodes.get(newItemPosition));
                }

                /**
                 * Called if areItemsTheSame returns true for two items
                 * @param oldItemPosition The position of the item in the old list
                 * @param newItemPosition The position of the item in the new list
                 */
                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return TreeViewAdapter.this.areContentsTheSame(temp.get(oldItemPosition), displayNodes.get(newItemPosition));
                }

                @Override
                public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                    return TreeViewAdapter.this.getChangePayload(temp.get(oldItemPosition), displayNodes.get(newItemPosition));
                }
            };

            DiffUtil.calculateDiff(callback).dispatchUpdatesTo(this);
        }

        /**
         * Returns a Bundle only when the expanded flag differs, holding the new state as a
         * boolean, and otherwise returns null; the three-argument onBindViewHolder reads this
         * Bundle.
         */
        private Object getChangePayload(TreeNode oldNode, TreeNode newNode) {
            Bundle diff = new Bundle();

            if (!newNode.get("is_expend").equals(oldNode.get("is_expend"))) {
                diff.putBoolean("is_expend", newNode.get("is_expend").equals("1"));
            }
            if (diff.size() == 0) {
                return null;
            }
            return diff;
        }

        private boolean areItemsTheSame(TreeNode oldNode, final TreeNode newNode) {
            Set<String> str1 = oldNode.enumerator(-1);
            Set<String> str2 = newNode.enumerator(-1);
            Iterator<String> it1 = str1.iterator();
            Iterator<String> it2 = str2.iterator();
            while (it1.hasNext() && it2.hasNext()) {
                TreeNode x = oldNode.node(it1.next());
                TreeNode y = newNode.node(it2.next());
                if (!x.get("iid").equals(y.get("iid")))
                    return false;
            }
            return false;
        }

        private boolean areContentsTheSame(TreeNode oldNode, final TreeNode newNode) {

            return false;
        }
    }

    /**
     * Listener for the treeView items
     */
    public interface OnTreeNodeListener {
        /**
         * Returning true suppresses the adapter's default expand and collapse for that click.
         */
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

        /**
         * Called during a payload bind with the node's new expanded state.
         */
        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }
}
