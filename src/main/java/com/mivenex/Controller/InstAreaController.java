/*
 * Shows the device list as a list of configured widget cells and lets the user pick the current
 * device, delete a device or start adding one. viewDidLoad builds the views and fills the TreeNode
 * _rows and the key list _list, which the adapter reads by position, so the two must change
 * together. Server replies come in through onNotify, which picks the list reload, add or delete
 * branch by matching sys_head.code against the configured txncode, addcode and delcode. In BLE
 * mode, selecting, deleting and reloading work on UtilsField's local devices and send no command.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.List;

public class InstAreaController extends ConfigController {
    private View mBaseView;
    protected RelativeLayout _root;
    protected TreeNode _rows;
    /**
     * Keys of _rows in display order; a list position indexes this list, so any change that adds
     * or removes a row in _rows has to be followed by setList or a matching edit here.
     */
    private List<String> _list = new ArrayList<String>();
    private ListView mListView;
    private MyListAdapter _adapter;
    /**
     * Path under which _rows is stored; each cell is bound to _ltrans + "." + its row key.
     */
    String _ltrans = "";
    private View mAdd;

    public InstAreaController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * With an empty _trans, both paths become "inst_area"; otherwise "inst_area" is appended with
     * no separator, so _trans "dev" gives _ltrans "devinst_area".
     */
    public void viewDidLoad() {
        if (_trans.isEmpty()) {
            _trans = "inst_area";
            _rows = UtilsApp.gsTrans().node(_trans);
            _rows.clear();
            _ltrans = _trans;
        } else {
            _ltrans = _trans + "inst_area";
            _rows = UtilsApp.gsTrans().node(_ltrans);
        }
        // The matching unregister happens in the back button handler and in viewDidDisappear.
        ControllerHelper.regNotify(this);
        // initView creates mListView, _adapter and mAdd, so it must run before initTitleView,
        // which may hide mAdd, and before setList, which notifies _adapter.
        findView();
        initView();
        initTitleView();
        setBackground("form");
        setTouchBack(mListView, false);

        _loaded = 0;
        ViewHelper.setTrans(_vid, _trans);
        _list.clear();
        // _rows is cleared and refilled from UtilsField.devices(), and _list is then rebuilt from
        // its keys.
        _rows.clear();
        _rows.copy(UtilsField.devices());
        setList();
        _adapter.notifyDataSetChanged();
    }

    protected void findView() {
        super.findView();

        _root = (RelativeLayout) this;
    }

    protected void initTitleView() {
        // The back button is wired only when titlebar.hide is not "1"; it stops notifications
        // before popping the controller.
        if (!_vcfg.get("titlebar.hide").equals("1")) {
            _titleView.setBtnLeftOnclickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ControllerHelper.unregNotify(InstAreaController.this);
                    ControllerHelper.popControler(false);
                }
            });
        }
        // Without either add role, the add view is hidden.
        if (!ViewHelper.checkMenuRole("dev_list_add") && !ViewHelper.checkMenuRole("dev_list_add_lcdble")) {
            if (null != mAdd) {
                mAdd.setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        // The list and add views are looked up only when loadView(0) returns 0.
        if (0 == loadView(0)) {
            IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
            if (null != creator) {
                mListView = (ListView) creator.getView();
                if (null != mListView) {
                    _adapter = new MyListAdapter(_context); // 实例化自定义适配器
                    mListView.setAdapter(_adapter); // 设置listview 的适配器

                    // 添加ListView Item点击监听
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                int arg2, long arg3) {
                            onItemClickHis(arg2);
                        }
                    });
                }
            }

            // Without an "add" widget, the right title button opens the add menu instead.
            creator = ViewHelper.getCreator(_vid, "add");
            if (null != creator) {
                mAdd = creator.getView();
                mAdd.setOnClickListener(onRightClick);
            } else {
                if (null != _titleView._btnRight) {
                    _titleView._btnRight.setOnClickListener(onRightClick);
                }
            }
        }
    }

    /**
     * The current device's track_info is cleared before anything else. If that device's type
     * starts with "ASD", the method returns right after clearing it, so the selection stays
     * unchanged.
     */
    protected void onItemClickHis(int position) {
        TreeNode device = UtilsField.curdev();
        if (device != null) {
            device.set("track_info", "0");
        }

        // Positions beyond _list, for example after the list has shrunk, are ignored.
        if (position < _list.size()) {
            String key = _list.get(position);
            TreeNode node = _rows.node(key);
            if (node != null) {
                TreeNode dev = UtilsField.curdev();
                // 当前设备为 ASD 类型时不切换选中设备
                if (dev == null) {
                } else if (UtilsField.getDevType(dev).startsWith("ASD")) {
                    return;
                }
                // BLE mode selects by mac alone. Otherwise the row is marked as tracked, made the
                // selected device, saved, and a state update is sent.
                if (UtilsField.bleMode()) {
                    UtilsField.updateSelDev(node.get("mac"));
                } else {
                    node.set("track_info", "1");
                    node.set("ontrack", "1");
                    UtilsField.updateSelDev(node);
                    UtilsField.save();
                    CmdHelper.runUpdateState();
                }
                _adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * _rows is rebuilt from the reply rows, and each name is appended to _list in the order rows
     * enumerates them. The result is then passed back to UtilsField through updateDevs.
     */
    public void setData(TreeNode rows) {
        _list.clear();
        _rows.clear();
        UtilsField.copyDevs(_rows, rows);

        for (String name : rows.enumerator(-1)) {
            TreeNode row = rows.node(name);
            TreeNode impl = _rows.node(name);
            impl.copy(row);

            _list.add(name);
        }
        UtilsField.updateDevs(_rows);
        _adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds _list from the current keys of _rows without touching the rows themselves.
     */
    public void setList() {
        _list.clear();
        for (String name : _rows.enumerator(-1)) {
            _list.add(name);
        }
        _adapter.notifyDataSetChanged();
    }

    /**
     * getItem and getItemId return null and 0, so the click handler and cells work from the
     * position alone.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater; // 视图容器

        public MyListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (null != _list) {
                return _list.size();
            } else {
                return 0;
            }
        }

        /***
         * 得到Item的ID
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        public Object getItem(int position) {
            return null;
        }

        /**
         * A new cell is built from the cell_widget config; a reused cell keeps its holder and is
         * only rebound to the row at this position.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Rect rc = new Rect();
            ViewHolder holder = null;
            if (convertView == null) {
                String cell = _vcfg.get("cell_widget");
                // With no cell_widget configured, a bare panel without a holder is returned; when
                // such a view is reused, its tag is null and it is returned unchanged.
                if (cell.isEmpty()) {
                    convertView = mInflater.inflate(
                            R.layout.fragment_table_panel, null);
                    return convertView;
                } else {
                    TreeNode cfg = _widget.node(cell);
                    holder = new ViewHolder();

                    convertView = mInflater.inflate(
                            R.layout.fragment_table_panel, null);
                    holder.layout = (MyRelativeLayout) convertView
                            .findViewById(R.id.layout);
                    holder.layout._iw = ConfigActivity._width;
                    Rect rect = MainActivity._mainAct.pushRect();
                    // _iw is overwritten with the pushRect width, and _ih keeps the configured
                    // aspect ratio. For example, a width of 1080 with the default 750x300 gives
                    // 300*1080/750 = 432.
                    holder.layout._iw = rect.width();
                    // 未配置宽度时使用默认 750x300 比例
                    if (cfg.getInt("width") == 0 || cfg.getInt("height") == 0) {
                        holder.layout._vw = 750;
                        holder.layout._vh = 300;
                        holder.layout._ih = (int) (holder.layout._vh * holder.layout._iw / holder.layout._vw);
                    } else {
                        holder.layout._vw = (float) cfg.getInt("width");
                        holder.layout._vh = (float) cfg.getInt("height");
                        holder.layout._ih = (int) (holder.layout._vh * holder.layout._iw / holder.layout._vw);
                    }
                    // The vid returned here identifies the cell's widgets and is kept in the
                    // holder for later rebinding.
                    holder.vid = ViewHelper.create(_widget, cfg, holder.layout, rc);
                    convertView.setTag(holder);

                    // A background of "transparent" uses the transparent drawable, an "@" prefix
                    // is looked up as a resource and applied only when found (above 0), and
                    // anything else is loaded as an image through ImageLoader.
                    String bgimage = _cfg.get("background.image");
                    if (bgimage.equalsIgnoreCase("transparent")) {
                        holder.layout.setBackgroundResource(R.drawable.transparent);
                    } else {
                        if (!bgimage.isEmpty()) {
                            int res = 0;

                            // Resource id 0 removes any earlier background before the new one is
                            // applied.
                            holder.layout.setBackgroundResource(res);
                            if (bgimage.charAt(0) == '@') {
                                res = ResUtil.getDraw(bgimage);
                                if (res > 0)
                                    holder.layout.setBackgroundResource(res);
                            } else {
                                holder.layout.setBackground(ImageLoader.getDrawable(
                                        ConfigActivity.topActivity(), bgimage));
                            }
                        }
                    }
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder == null)
                    return convertView;
                if (holder.vid == -1)
                    ViewHelper.release(holder.vid);
            }
            // The cell is bound to its row by path and field values. The delete button gets a new
            // listener on every bind, so it captures the current position.
            TreeNode row = _rows.node(_list.get(position));
            ViewHelper.setTrans(holder.vid, _ltrans + "."
                    + _list.get(position));
            ViewHelper.updateField(holder.vid, row);
            IViewCreator res_sb = ViewHelper.getCreator(holder.vid, "delete");
            if (null != res_sb) {
                View ahMybtn = res_sb.getView();
                ahMybtn.setClickable(true);
                ahMybtn.setOnClickListener(new DeleteOnClickListener(holder.vid,
                        position, res_sb._node, _ltrans + "." + _list.get(position)));
            }

            return convertView;
        }
    }

    /**
     * Attached as the tag of configured cells; vid stays -1 until ViewHelper.create assigns one.
     */
    static class ViewHolder {
        public int vid = -1;
        public MyRelativeLayout layout;
    }

    /**
     * In BLE mode the device is removed at once through UtilsField and from _list. Otherwise the
     * index is stored in _delrow and a view action is sent; the row is removed only when the
     * delcode reply reaches onNotify.
     */
    class DeleteOnClickListener implements OnClickListener {
        protected int _vid;
        public int _idx;
        protected TreeNode _node;
        protected String _trans;

        DeleteOnClickListener(int vid, int idx, TreeNode node, String trans) {
            _idx = idx;
            _vid = vid;
            _node = node;
            _trans = trans;
        }

        @Override
        public void onClick(View v) {
            if (UtilsField.bleMode()) {
                String trans = _list.get(_idx);
                TreeNode dev = _rows.node(trans);

                TreeNode del = UtilsField.getDevice(dev.get("tid"));
                UtilsField.removeDevs(del);
                _list.remove(_idx);

                _adapter.notifyDataSetChanged();
            } else {
                _delrow = _idx;
                CmdHelper.viewAction(_vid, _widget, _node, null, _trans);
            }
        }
    }

    /**
     * One sheet item is added for each add role the user holds. With exactly one, that action runs
     * directly and the sheet is never shown; with none, an alert appears instead.
     */
    View.OnClickListener onRightClick = new View.OnClickListener() {
        public void onClick(View v) {
            ActionSheetDialog dialog = new ActionSheetDialog(
                    ConfigActivity.topActivity()).builder()
                    .setCancelable(true).setCanceledOnTouchOutside(true);
            int count = 0;
            String action = "";
            if (ViewHelper.checkMenuRole("dev_list_add")) {
                dialog.addSheetItem(
                        Lang.get("lang.device.menu.device_add"),
                        ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                CmdHelper.ctrlAction(_widget, "actions.device.device_add", _vid, _cfg.get("session_trans"));
                            }
                        });
                count += 1;
                action = "actions.device.device_add";
            }
            if (ViewHelper.checkMenuRole("dev_list_add_lcdble")) {
                dialog.addSheetItem(
                        Lang.get("lang.device.menu.device_add_lcdble"),
                        ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                CmdHelper.ctrlAction(_widget, "actions.device.device_add_lcdble", _vid, _cfg.get("session_trans"));
                            }
                        });
                count += 1;
                action = "actions.device.device_add_lcdble";
            }

            // 只有一个可用操作时直接执行，否则弹出选择菜单
            if (count > 0) {
                if (count == 1) {
                    CmdHelper.ctrlAction(_widget, action, _vid, _cfg.get("session_trans"));
                } else {
                    dialog.show();
                }
            }
            else {
                UtilsDialog.showAlert("lang.common.alert.not_open", null);
            }
        }
    };

    @Override
    public void refreshData(int vid, TreeNode rows) {
    }

    /**
     * Time in milliseconds when the didAppear action was last sent, used to space out repeated
     * sends.
     */
    public long queryTime = 0;

    /**
     * In BLE mode the list is reloaded from the local devices. Otherwise the configured didAppear
     * action is sent only if more than 1000 ms have passed since the last send, and its reply
     * reaches onNotify.
     */
    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        if (_vcfg != null) {
            if (UtilsField.bleMode()) {
                _rows.clear();
                _rows.copy(UtilsField.devices());
                setList();
            } else {
                if (System.currentTimeMillis() - queryTime
                        > 1 * 1000) {
                    queryTime = System.currentTimeMillis();
                    String didAppear = _vcfg.get("didAppear");
                    CmdHelper.ctrlAction(_widget, didAppear, _vid, _trans);
                }
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        ControllerHelper.unregNotify(this);
    }

    /**
     * A reply whose code matches none of the three configured codes is ignored.
     */
    @Override
    public void onNotify(TreeNode cmd, TreeNode response) {
        TreeNode body = response.node("body");
        String code = response.get("sys_head.code");
        if (code.equals(_vcfg.get("txncode"))) {
            TreeNode rows = body.node("rows");
            setData(rows);
        } else if (code.equals(_vcfg.get("addcode"))) {
            String tid = body.get("tid");
            String drole = body.get("drole");
            // An added device is kept only when the reply carries both tid and drole. Its row is
            // keyed by tid, and setList rebuilds _list so the new key appears.
            if (!tid.isEmpty() && !drole.isEmpty()) {
                UtilsField.addDevs(body);

                TreeNode row = _rows.node(body.get("tid"));
                row.copy(body);

                setList();
                UtilsField.updateDevs(_rows);
                _adapter.notifyDataSetChanged();
            }
        } else if (code.equals(_vcfg.get("delcode"))) {
            // Uses the index stored by the delete listener. Setting _delrow to _list.size()
            // afterwards makes a repeated delcode reply fail this check and remove nothing.
            if (_delrow < _list.size()) {
                String tid = _list.get(_delrow);
                TreeNode row = _rows.node(tid);
                UtilsField.removeDevs(row);
                _rows.erase(tid);
                _list.remove(_delrow);

                _delrow = _list.size();
                _adapter.notifyDataSetChanged();
            }
        }
    }
}
