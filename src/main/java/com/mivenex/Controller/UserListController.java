/*
 * Shows the current user's subtree as an expandable list and lets the operator pick one user from
 * it. viewDidLoad registers for notifications and builds the views. viewDidAppear sends the
 * configured didAppear action. When onNotify gets a reply whose code matches txncode, setData
 * copies the current user's row into the shared "usr_list" node and hands it to TreeViewAdapter on
 * the UI thread. The adapter keeps a flat displayNodes list that expand taps grow or shrink in
 * place, and a tap on a user's info stores that user in the saved config.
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

public class UserListController extends ConfigController {
	View mBaseView;
	static int clrseq;
	/**
	 * Add button from the layout's "add" element; it stays null when the layout has none, and then
	 * the title bar's right button gets onRightClick instead.
	 */
	private View mAdd;
	
    /**界面UI组件*/
    protected RelativeLayout _root;
    private RecyclerView _treeview;

    private TreeViewAdapter _adapter;

    /**
     * Builds an action sheet with one entry per add action the menu roles allow. Device add is
     * also offered when no devices exist yet, so a first device can always be added. With one
     * entry the action runs at once without the sheet; with none an alert is shown.
     */
    OnClickListener onRightClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionSheetDialog dialog = new ActionSheetDialog(ConfigActivity.topActivity()).builder()
                    .setCancelable(true).setCanceledOnTouchOutside(true);

            int actionCount = 0;
            String action="";
            if (ViewHelper.checkMenuRole("dev_list_add") || UtilsField.devices().size()==0) {
                dialog.addSheetItem(Lang.get("lang.device.menu.device_add"), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int index) {
                                CmdHelper.ctrlAction(_widget, "actions.device.device_add", _vid, _cfg.get("session_trans"));
                            }
                        });
                action="actions.device.device_add";
                actionCount++;
            }
            if (ViewHelper.checkMenuRole("dev_list_add_lcdble")) {
                dialog.addSheetItem(Lang.get("lang.device.menu.device_add_lcdble"), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int index) {
                                CmdHelper.ctrlAction(_widget, "actions.device.device_add_lcdble", _vid, _cfg.get("session_trans"));
                            }
                        });
                action="actions.device.device_add_lcdble";
                actionCount++;
            }
            if (actionCount>0) {
                if (actionCount==1) {
                    // With exactly one entry, action holds the only action that was recorded, so
                    // running it matches what the sheet would have offered.
                    CmdHelper.ctrlAction(_widget, action, _vid, _cfg.get("session_trans"));
                } else {
                    dialog.show();
                }
            } else {
                UtilsDialog.showAlert("lang.common.alert.not_open", null);
            }
        }
    };

    /**
     * _trans is set here and set again in viewDidLoad, so both paths use "user_list" as the
     * transaction name.
     */
    public UserListController(Context context)
    {
        super(context);
        _context = context;
        _trans = "user_list";
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

	@Override
    public void viewDidLoad()
    {
        _trans = "user_list";

        // Registration lets onNotify receive replies; it is undone in viewDidDisappear and by the
        // title bar's back button.
        ControllerHelper.regNotify(this);

        findView();

        initView();

        // Must follow initView, because it may hide mAdd, which initView assigns.
        initTitleView();

        setBackground("form");
        setTouchBack(_treeview, false);

        _loaded = 0;
    }

    @Override
    protected void findView() {
        super.findView();

        _root = (RelativeLayout)this;
   }

    protected void initTitleView()
    {
        // The back handler is installed only when the title bar is shown.
        if (!_vcfg.get("titlebar.hide").equals("1"))
        {
            _titleView.setBtnLeftOnclickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Unregistering before popping stops onNotify from reaching this controller
                    // after it leaves the stack.
                    ControllerHelper.unregNotify(UserListController.this);
                    ControllerHelper.popControler(false);
				}
			});
        }
        // Mirrors onRightClick: the button is hidden only when neither add role is granted and
        // devices already exist, the case in which the sheet would have no entries.
        if (!ViewHelper.checkMenuRole("dev_list_add") && !ViewHelper.checkMenuRole("dev_list_add_lcdble") && mAdd!=null && UtilsField.devices().size() > 0){
            mAdd.setVisibility(View.GONE);
        }
    }

    private void initView() {
        // Nothing is wired unless loadView(0) returns 0.
        if (loadView(0)==0) {
            IViewCreator c = ViewHelper.getCreator(_vid, "treeview");
            if (c != null) {
                _treeview = (RecyclerView) c.getView();
                if (_treeview != null) { //init view
                    // The adapter is built from curdev(), but displayNodes is cleared right after,
                    // so the list starts empty until setData fills it.
                    _adapter = new TreeViewAdapter(UtilsField.curdev());
                    _adapter.setOnTreeNodeListener(new OnTreeNodeListener() {
                        // Returning false lets the adapter's own expand and collapse handling run
                        // on every tap.
                        public boolean onClick(TreeNode node, RecyclerView.ViewHolder holder) {
                            return false;
                        }

                        public void onToggle(boolean expand, RecyclerView.ViewHolder  holder) { }
                    });
                    _adapter.displayNodes.clear();
                    _treeview.setAdapter(_adapter);
                }
            }

            IViewCreator c_add = ViewHelper.getCreator(_vid, "add");
            if (c_add != null) {
                mAdd = c_add.getView();
                mAdd.setOnClickListener(onRightClick);
            } else if (_titleView._btnRight!=null) _titleView._btnRight.setOnClickListener(onRightClick);
        }
    }

    /**
     * Rebuilds the shared "usr_list" node from the reply rows. The first row whose iid equals
     * UtilsField.iid() is copied in and its children are attached by setUsrChild. If no row
     * matches, usr stays empty; findDisplayNodes then adds nothing because uid is empty, and the
     * list shows no rows.
     */
    public void setData(TreeNode data) {
        TreeNode usr = UtilsApp.gsTrans().node("usr_list");
        usr.clear();
        Iterator<String> f = data.enumerator(-1).iterator();
        String iid = UtilsField.iid();
        while(f.hasNext()){
            String key=f.next();
            TreeNode item = data.node(key);
            if (item.get("iid").equals(iid)){
                usr.copy(item);
                UtilsField.setUsrChild(usr, data, 1);
                break;
            }
        }

        final TreeNode usr_final = usr;
        // The adapter list is changed and notified only on the UI thread, because RecyclerView
        // reads displayNodes from that thread.
        MainActivity._mainAct.runOnUiThread(new Runnable() {
            public void run() {
                _adapter.displayNodes.clear();
                _adapter.findDisplayNodes(usr_final);
                _adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();

        if (_vcfg == null) return;

        // Throttles didAppear. queryTime starts at 0, so the first appearance always sends.
        // Example: sent at t=5000, appearing again at 5800 is skipped (800 ≤ 1000), and at 6200 it
        // is sent and queryTime becomes 6200.
        long t = System.currentTimeMillis();
        if ((t-queryTime) > 1000)
        {
            queryTime = t;
            String action = _vcfg.get("didAppear");
            CmdHelper.ctrlAction(_widget, action, _vid, _trans);
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        // After this, replies no longer reach onNotify; only viewDidLoad and nothing else in this
        // controller registers again.
        ControllerHelper.unregNotify(this);
    }

    public void onNotify(TreeNode sender, TreeNode chgnode)
    {
        TreeNode msg = chgnode.node("body");
        // Replies for other transaction codes are ignored; for a match, body.rows is passed to
        // setData.
        if (chgnode.get("sys_head.code").equals(_vcfg.get("txncode")))
            this.setData(msg.node("rows"));
    }

    protected void onItemClickHis(int position)
    {
    }

    @Override
    public void refreshData(int position, TreeNode usr) {
    }

    /**
     * Time in milliseconds of the last didAppear action that was sent; it is updated only when one
     * is sent.
     */
    public long queryTime = 0;

    /**
     * vid is the id returned by ViewHelper.create for the cell's widgets; it stays -1 until
     * onCreateViewHolder sets it. data is the node bound last.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;
        public TreeNode data;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnTreeNodeListener {
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

        void onToggle(boolean expand, RecyclerView.ViewHolder holder);
    }

    /**
     * displayNodes is the tree flattened in pre-order: each shown node is followed by its
     * descendants only while its is_expend is "1". Expand and collapse insert or remove runs of
     * nodes in place and notify only that range.
     */
    class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final static String KEY_is_expend = "is_expend";
        private LayoutInflater mInflater;

        /**
         * Start indent per "deep" level, in pixels; for example deep 2 gives 100.
         */
        private int padding = 50;

        private boolean toCollapseChild;

        private OnTreeNodeListener onTreeNodeListener;
        private List<TreeNode> displayNodes = new ArrayList<TreeNode>();

        /**
         * Assigned after the children are visited, so when findDisplayNodes returns, the outermost
         * expanded node is the last value written.
         */
        TreeNode root;

        /**
         * With null data the list starts empty.
         */
        public TreeViewAdapter(TreeNode data) {
            if (data != null) {
                this.displayNodes.clear();
                this.findDisplayNodes(data);
            }
            this.mInflater = LayoutInflater.from(_context);
        }

        public TreeViewAdapter() {
            this(null);
            this.mInflater = LayoutInflater.from(_context);
        }

        /**
         * Walks the tree in pre-order. A node with an empty uid is skipped together with its
         * subtree. A leaf has is_expend erased so it never shows as expanded, and a collapsed node
         * is added without its children. Example: expanded A with children B (collapsed, has
         * items) and C (leaf) gives [A, B, C].
         */
        private void findDisplayNodes(TreeNode data) {
            if (!data.get("uid").isEmpty()){
                this.displayNodes.add(data);
                if (!data.has("items")){
                    data.erase("is_expend");
                    return;
                }
                if (!data.get("is_expend").equals("1"))
                    return;

                TreeNode nodes = data.node("items");
                Iterator<String> f = nodes.enumerator(-1).iterator();
                while(f.hasNext()){
                    String key=f.next();
                    this.findDisplayNodes(nodes.node(key));
                }

                root=data;
                return;
            }
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Rect r = new Rect();
            MyRelativeLayout layout = new MyRelativeLayout(parent.getContext());

            // The cell widget comes from tbcell, or from cell_widget when tbcell is empty.
            String tbcell = _vcfg.get("tbcell");
            if (tbcell.isEmpty()) tbcell = _vcfg.get("cell_widget");
            TreeNode usr = _widget.node(tbcell);
            Rect cs = MainActivity._mainAct.pushRect();
            layout._iw = cs.width();
            // Scales the configured cell to the screen width and keeps its aspect ratio. Example:
            // width 320, height 80 and a 1080-wide rect give 80*1080/320 = 270; multiplying first
            // keeps integer precision.
            layout._ih = usr.getInt("height") * cs.width() / usr.getInt("width");
            layout._vw = usr.getInt("width");
            layout._vh = usr.getInt("height");

            UserListController.ViewHolder holder = new ViewHolder(layout);
            holder.layout = layout;
            holder.vid = ViewHelper.create(_widget, usr, holder.layout, r);
            layout.setClickable(true);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final  int position, List<Object> payloads) {
            if (payloads==null || payloads.isEmpty()){
                super.onBindViewHolder(holder, position, payloads);
                return;
            }

            Bundle bundle = (Bundle) payloads.get(0);
            for (String k : bundle.keySet()) {
                switch (k) {
                    case KEY_is_expend:
                        if (onTreeNodeListener != null)
                            onTreeNodeListener.onToggle(bundle.getBoolean(k), holder);
                        break;
                }
            }

            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final UserListController.ViewHolder mh = (UserListController.ViewHolder)holder;
            // Guards against a position that no longer exists in displayNodes.
            if (displayNodes.size()<=position) return;
            TreeNode item = displayNodes.get(position);
            ViewHelper.updateField(mh.vid, item);
            // Cell widgets are bound to the transaction path "usr_list." plus the item's iid.
            ViewHelper.setTrans(mh.vid, "usr_list."+item.get("iid"));
            mh.data = item;

            // Indents by depth, with 3 px on the other sides.
            holder.itemView.setPaddingRelative(item.getInt("deep") * padding, 3, 3, 3);

            IViewCreator c_exp = ViewHelper.getCreator(mh.vid, "is_expend");
            if (c_exp != null) {
                // Listeners are replaced on every bind. Each reads its node from
                // holder.getLayoutPosition() at click time, so it follows rows that inserts or
                // removals have moved.
                c_exp.getView().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder mh;
                        TreeNode clickNode = displayNodes.get(holder.getLayoutPosition());
                        mh = (ViewHolder) holder;

                        // ignore repeated clicks within 500 ms
                        long interval = 500;
                        long tt = System.currentTimeMillis();
                        try
                        {
                            // On the first tap the tag is null, so toString throws; the exception
                            // is swallowed and the tap goes through. Example: taps at 1000 and
                            // 1300 ms mean the second is dropped.
                            long tt1 = Long.valueOf(mh.itemView.getTag().toString()).longValue();
                            if ((tt-tt1)<interval)
                                return;
                        }
                        catch(Exception ex) {}
                        mh.itemView.setTag(tt);

                        if (onTreeNodeListener != null) {
                            if (onTreeNodeListener.onClick(clickNode, holder))
                                return;
                        }
                        // Only nodes with items can toggle, and a node whose is_locked is "1"
                        // stays as it is.
                        if (clickNode.has("items")) {
                            if (clickNode.get("is_locked").equals("1"))
                                return;
                            boolean is_expend = clickNode.get("is_expend").equals("1");
                            // The children's slot starts right after the node. Example: a node at
                            // 2 with three collapsed children inserts at 3 to 5 and notifies (3,
                            // 3).
                            int index = displayNodes.indexOf(clickNode);
                            index++;
                            if (!is_expend) {
                                int count = addChildNodes(clickNode, index);

                                notifyItemRangeInserted(index, count);
                            } else {
                                // Collapsing also resets expanded descendants to "0", so the next
                                // expand shows only direct children.
                                int count = removeChildNodes(clickNode);
                                notifyItemRangeRemoved(index, count);
                            }

                            ViewHelper.updateField(mh.vid, clickNode);
                            ViewHelper.setTrans(mh.vid, "usr_list."+item.get("iid"));
                        }
                    }
                });
            }

            IViewCreator c_uinfo = ViewHelper.getCreator(mh.vid, "uinfo");
            if (c_uinfo != null) {
                c_uinfo.getView().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final TreeNode clickNode = displayNodes.get(holder.getLayoutPosition());

                        // The Handler is bound to the main looper, so handleMessage runs on the UI
                        // thread.
                        UtilsDialog.showConfirm(null, Lang.get("lang.usr.alert.usr_select.title"),
                                Lang.get("lang.usr.alert.usr_select.message") + clickNode.get("iname"),
                                Lang.get("lang.usr.alert.usr_select.button1"),
                                Lang.get("lang.usr.alert.usr_select.button2"), new Handler(Looper.getMainLooper()) {
                                    public void handleMessage(Message msg) {
                                        ViewHolder mh = (ViewHolder)holder;

                                        // On confirmation, the chosen user's iid and uid are
                                        // stored, iname is stored as curiname, and the config is
                                        // saved before the view action runs.
                                        UtilsField.config().set("curiid", clickNode.get("iid"));
                                        UtilsField.config().set("curuid", clickNode.get("uid"));
                                        UtilsField.config().set("curiname", clickNode.get("iname"));
                                        // Saved before the view action so the action sees the
                                        // newly selected user.
                                        UtilsField.saveConfig();

                                        CmdHelper.viewAction(mh.vid, _widget, _vcfg, null, _trans);
                                    }
                                }, null);
                    }
                });
            }
        }

        /**
         * Inserts the item's children from index on, in enumerator order, and recurses into
         * children already expanded so their visible descendants follow them. It returns the total
         * inserted. Example: children X (expanded, two children) and Y put X at i, its children at
         * i+1 and i+2, and Y at i+3, returning 4.
         */
        private int addChildNodes(TreeNode item, int index) {

            TreeNode items = item.node("items");
            int count=0;
            Iterator<String> f = items.enumerator(-1).iterator();
            while(f.hasNext()){
                String key=f.next();
                TreeNode cr = items.node(key);
                this.displayNodes.add(index + (count++), cr);
                if (cr.get("is_expend").equals("1")) {
                    int chdCnt = addChildNodes(cr, index + count);
                    count += chdCnt;
                }
            }

            // Marks the node expanded so a later tap collapses it and findDisplayNodes shows its
            // children.
            if (!item.get("is_expend").equals("1")) {
                item.set("is_expend", "1");
            }

            return count;
        }

        private int removeChildNodes(TreeNode item) {
            return removeChildNodes(item, true);
        }

        /**
         * The count starts with the number of direct children and adds what nested calls remove
         * for expanded ones. Example: X (expanded, two children) and Y give 2 + 2 = 4. Each node
         * is removed by object, the first matching entry. Only the clicked node (isSelf true) has
         * its flag flipped; nested nodes are set to "0" by the loop before recursing.
         */
        private int removeChildNodes(TreeNode item, boolean isSelf) {
            TreeNode items;
            int count=0;

            if (!item.has("items"))
                return count;

            items = item.node("items");

            ArrayList al = new ArrayList();
            Set<String> f1= items.enumerator(-1);
            Iterator<String> f = items.enumerator(-1).iterator();
            // f1 is used only for its size, the number of direct children.
            count = f1.size();
            while(f.hasNext()){
                String key=f.next();
                TreeNode cr = items.node(key);
                this.displayNodes.remove(cr);
                if (cr.get("is_expend").equals("1")) {
                    cr.set("is_expend","0");
                    count +=  removeChildNodes(cr, false);
                }
            }

            if (isSelf)
                item.set("is_expend", item.get("is_expend").equals("1")?"0":"1");
            return count;
        }

        @Override
        public int getItemCount() {
            return displayNodes == null ? 0 : displayNodes.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same cell widget, so there is one view type.
            return 0;
        }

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
         * Full rebuild from data with a whole-list notify, without the range updates used by
         * expand and collapse.
         */
        public void refresh(TreeNode data) {
            this.displayNodes.clear();
            this.findDisplayNodes(data);
            this.notifyDataSetChanged();
        }

        public Iterator<TreeNode> getDisplayNodesIterator() {
            return displayNodes.iterator();
        }

        /**
         * temp must be a snapshot of displayNodes taken before the change. The diff against the
         * current list is sent as range updates, and payloads from getChangePayload reach the
         * partial bind.
         */
        private void notifyDiff(final List<TreeNode> temp) {
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return temp.size();
                }

                @Override
                public int getNewListSize() {
                    return displayNodes.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    return TreeViewAdapter.this.areItemsTheSame(temp.get(oldItemPosition), displayNodes.get(newItemPosition));
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return TreeViewAdapter.this.areContentsTheSame(temp.get(oldItemPosition), displayNodes.get(newItemPosition));
                }

                @Override
                public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                    return TreeViewAdapter.this.getChangePayload(temp.get(oldItemPosition), displayNodes.get(newItemPosition));
                }
            }).dispatchUpdatesTo(this);
        }

        private boolean areItemsTheSame(TreeNode oldNode, TreeNode newNode) {
            Set<String> oldKeys = oldNode.enumerator(-1);
            Set<String> newKeys = newNode.enumerator(-1);

            Iterator<String> oldKeysIterator = oldKeys.iterator();
            Iterator<String> newKeysIterator = newKeys.iterator();

            while(oldKeysIterator.hasNext() && newKeysIterator.hasNext()) {
                String oldKey = oldKeysIterator.next();
                String newKey = newKeysIterator.next();
                TreeNode oldKid = oldNode.node(oldKey);
                TreeNode newKid = newNode.node(newKey);
                if (!oldKid.get("iid").equals(newKid.get("iid")))
                    return false;
            }
            if (!oldKeysIterator.hasNext())
                newKeysIterator.hasNext();
            return false;
        }

        private boolean areContentsTheSame(TreeNode oldNode, TreeNode newNode) {
            return false;
        }

        /**
         * Returns a Bundle with the new expanded state only when is_expend differs. It returns
         * null when nothing differs, and the row then gets a full bind.
         */
        private Object getChangePayload(TreeNode oldNode, TreeNode newNode) {
            Bundle diffBundle = new Bundle();
            if (!newNode.get(KEY_is_expend).equals(oldNode.get(KEY_is_expend))) {
                diffBundle.putBoolean(KEY_is_expend, newNode.get(KEY_is_expend).equals("1") );
            }
            if (diffBundle.size() == 0)
                return null;
            return diffBundle;
        }
    }
}
