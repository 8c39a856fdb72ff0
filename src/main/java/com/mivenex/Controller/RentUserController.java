/*
 * Shows a tree of user entries in a RecyclerView and lets the operator expand branches and pick a
 * current user. viewDidAppear registers the controller for notifications and sends the configured
 * "didAppear" command, at most once per second. onNotify routes each reply by its sys_head.code: a
 * list reply goes to setData, which copies the matching entry into the shared "usr" transaction
 * node and rebuilds the adapter's flat row list on the UI thread. TreeViewAdapter flattens the
 * tree depth first, indents each row by its "deep" value, and inserts or removes descendant rows
 * when a row's expand control is tapped. The add control either runs the single allowed add action
 * or offers a choice in an action sheet.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * Registers for notifications in viewDidAppear and unregisters in viewDidDisappear and when the
 * title bar back button is pressed.
 */
public class RentUserController extends ConfigController {
	static int clrseq;
	protected RelativeLayout _root;
	private TreeViewAdapter _adapter;
	private RecyclerView _treeview;

	private View mBaseView;
	private View mAdd;
	/**
	 * Time in milliseconds when the didAppear command was last sent. For example, if the view
	 * reappears 800 ms after the last send, no command is sent; if it reappears 1200 ms after, the
	 * command is sent and this time is reset.
	 */
	public long				queryTime = 0;
	
	public RentUserController(Context context) {
		super(context);
		_context = context;
		_trans = "usr_list";
	}

	public String getName() {
		return this.getClass().getSimpleName();
	}
    @Override
    public void viewDidLoad() {
    	_trans = "usr_list";
	    // Order matters: findView sets _root before the layout loads, and initView must run before
	    // initTitleView because initTitleView reads mAdd, which initView assigns.
	    findView();
	    initView();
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
	    // The back button is wired only when the title bar is shown; it unregisters notifications
	    // before popping so no reply reaches a controller that has left the stack.
	    if(!_vcfg.get("titlebar.hide" ).equals( "1"))
		    _titleView.setBtnLeftOnclickListener(new OnClickListener() {
			    public void onClick(View v) {
				    ControllerHelper.unregNotify(RentUserController.this);
				    ControllerHelper.popControler(false);
			    }
		    });

		// Hides the add control when the user has neither add role and at least one device exists.
		// With no devices it stays visible, because onRightClick still offers device_add in that
		// case.
		if( !ViewHelper.checkMenuRole( "dev_list_add" ) &&
				!ViewHelper.checkMenuRole( "dev_list_add_lcdble" ) &&
			mAdd != null &&
			UtilsField.devices().size() > 0 )
			mAdd.setVisibility( View.GONE );
	}

	private void initView() {
		// A nonzero result from loadView leaves _treeview, _adapter and mAdd unset.
		if(loadView( 0 ) != 0)
		    return;

		IViewCreator c = ViewHelper.getCreator( _vid, "treeview" );
		if(c != null) {
			_treeview = (RecyclerView)c.getView();
			if (_treeview != null) {
				// The adapter is seeded from UtilsField.curdev(), but its rows are cleared just
				// below, so the list stays empty until setData delivers the user tree.
				_adapter = new TreeViewAdapter(UtilsField.curdev());
				// onClick returns false, so an expand tap is not consumed and goes on to the
				// adapter's default toggle.
				_adapter.setOnTreeNodeListener(new OnTreeNodeListener() {
					@Override
					public boolean onClick(TreeNode node, RecyclerView.ViewHolder holder) {
						return false;
					}

                    @Override
                    public void onToggle(boolean isExpand, RecyclerView.ViewHolder holder) {

                    }
				});
				_adapter.displayNodes.clear();
				_treeview.setAdapter(_adapter);
			}
		}

		// The add view from the layout takes the click handler when it exists; otherwise the title
		// bar right button gets it.
		c = ViewHelper.getCreator( _vid, "add" );
		if(c != null) {
			mAdd = c.getView();
            mAdd.setOnClickListener(onRightClick);
        }
        else if(_titleView._btnRight != null)
            _titleView._btnRight.setOnClickListener(onRightClick);
    }

	/**
	 * Counts the allowed add actions in addType. With only dev_list_add (or an empty device list),
	 * addType is 1 and actions.device.device_add runs at once without showing the sheet. With both
	 * roles, addType is 2 and the sheet shows both items. With no role and devices present, an
	 * alert is shown instead.
	 */
	View.OnClickListener onRightClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActionSheetDialog dlg = new ActionSheetDialog( ConfigActivity.topActivity() )
					.builder()
					.setCancelable(true)
					.setCanceledOnTouchOutside(true);
			// Holds the last action added, so the single-choice case can run it directly.
			String act = "";
			int addType = 0;
			if( ViewHelper.checkMenuRole( "dev_list_add" ) ||
				UtilsField.devices( ).size( ) == 0 ) {
				dlg.addSheetItem( Lang.get("lang.device.menu.device_add"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						CmdHelper.ctrlAction( _widget, "actions.device.device_add", _vid, _cfg.get( "session_trans" ) );
					}
				} );
				act = "actions.device.device_add";
				addType++;
			}
			if(ViewHelper.checkMenuRole("dev_list_add_lcdble")) {
				dlg.addSheetItem(Lang.get("lang.device.menu.device_add_lcdble"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						CmdHelper.ctrlAction( _widget, "actions.device.device_add_lcdble", _vid, _cfg.get("session_trans"));
					}
				});
				act = "actions.device.device_add_lcdble";
				addType++;
			}

			if( addType > 0 ) {
				if(addType == 1) {
					CmdHelper.ctrlAction( _widget, act, _vid, _cfg.get("session_trans"));
				}
				else {
					dlg.show();
				}
			}
			else {
				UtilsDialog.showAlert( "lang.common.alert.not_open", null );
			}
		}
	};

	/**
	 * Clears the shared "usr" node and copies into it the first child of devs whose iid equals
	 * UtilsField.iid(). setUsrChild then attaches its related entries. If nothing matches, usr
	 * stays cleared; when usr has no uid, findDisplayNodes adds nothing and the list shows empty.
	 */
	public void setData(TreeNode devs) {
		final TreeNode usr = UtilsApp.gsTrans().node( "usr" );
		usr.clear( );

		TreeNode nItem;
		Set<String> devIter = devs.enumerator( -1 );
		Iterator<String> iterator = devIter.iterator();
		String iid = UtilsField.iid();
		while (iterator.hasNext()) {
			String nKey = iterator.next();
			nItem = devs.node(nKey);
			if(nItem.get("iid").equals(iid)) {
                usr.copy(nItem);
                UtilsField.setUsrChild( usr, devs, 1 );
				break;
            }
		}
		// The row list is rebuilt inside runOnUiThread, so the RecyclerView is changed on the main
		// thread whatever thread delivered the data.
		MainActivity._mainAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_adapter.displayNodes.clear();
				_adapter.findDisplayNodes( usr );
				_adapter.notifyDataSetChanged();
			}
		});
	}

    @Override
    public void viewDidAppear() {
        super.viewDidAppear( );
		// Registration comes before the command is sent, so its reply can reach onNotify.
		ControllerHelper.regNotify(this);
		if(_vcfg != null) {
			if( System.currentTimeMillis() - queryTime > 1000) {
				queryTime = System.currentTimeMillis();
				String cmd = _vcfg.get( "didAppear" );
                CmdHelper.ctrlAction( _widget, cmd, _vid, _trans );
			}
		}
	}

    @Override
    public void viewDidDisappear() {
    	super.viewDidDisappear();
		ControllerHelper.unregNotify(this);
    }

	protected void onItemClickHis(int position) {

	}

	@Override
	public void refreshData(int secs, TreeNode sData) {

	}

	@Override
	public void onNotify( TreeNode data, TreeNode keyNode )  {
		// Replies are told apart by sys_head.code against the codes in the view config. A list
		// reply passes body.rows to setData, an add reply is ignored, and a delete reply resends
		// the didAppear command.
		TreeNode node = keyNode.node( "body" );
		String txncode = keyNode.get("sys_head.code");
		if(txncode.equals(_vcfg.get("txncode"))) {
			setData( node.node("rows") );
		}
		else if(txncode.equals(_vcfg.get("addcode"))) {
		}
		else if(txncode.equals(_vcfg.get("delcode"))) {
			// reload the list after a delete
			String cmd = _vcfg.get( "didAppear" );
			if( !cmd.isEmpty() ) {
				CmdHelper.ctrlAction( _widget, cmd, _vid, _trans );
			}
		}
	}

    /**
     * Returning true from onClick consumes an expand tap before any toggle or row insertion
     * happens.
     */
    public interface OnTreeNodeListener {
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);
        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }

    /**
     * vid is the id returned by ViewHelper.create for the row's widget tree; it stays -1 until
     * onCreateViewHolder fills it. It is used to find named child views and to push field values.
     * data holds the node last bound to the row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public MyRelativeLayout layout;
        public TreeNode data;
        public int	vid = -1;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps the visible tree as a flat list. Each adapter position maps to one TreeNode in
     * displayNodes, so expanding or collapsing must splice that list and notify the same range.
     */
    class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater mInflater;
        private int padding = 50;  // 子节点缩进距离, pixels

        /**
         * Set to each expanded node that findDisplayNodes visits, so it ends as the last expanded
         * node in depth-first order.
         */
        TreeNode				root;
        private List<TreeNode> displayNodes = new ArrayList<>();  // 需要显示在treeview上的节点
        private boolean toCollapseChild;  // 收起父节点的同时，是否收起所有子节点
        private OnTreeNodeListener onTreeNodeListener;

        public TreeViewAdapter( TreeNode dev )
        {
            if(dev != null) {
                displayNodes.clear();
                findDisplayNodes( dev );
            }
			mInflater = LayoutInflater.from( _context );
        }
        public TreeViewAdapter()
        {
        	this( null );
			mInflater = LayoutInflater.from( _context );
        }

        /**
         * Walks the tree in pre-order. A node with an empty uid is skipped together with its whole
         * subtree. A node without items loses any is_expend flag, and children are visited only
         * when is_expend is "1". For example, an expanded node with a collapsed child A that has
         * items, and a leaf child B, yields [node, A, B].
         */
        private void findDisplayNodes( TreeNode dev)
        {
            if( dev.get( "uid" ).isEmpty() )
                return;

            displayNodes.add( dev );
            if(!dev.has( "items" )) {
                dev.erase( "is_expend" );
                return;
            }

            if(dev.get( "is_expend" ).equals( "1" )) {
                TreeNode usrs = dev.node( "items" );
                for (String nodeIter : usrs.enumerator(-1)) {
                    findDisplayNodes( usrs.node(nodeIter) );
                }
                root = dev;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The cell widget comes from "tbcell", falling back to "cell_widget". Row height
            // scales the widget to the screen width: a width of 1080 and a 360x60 widget give _ih
            // = 1080*60/360 = 180.
            Rect r = new Rect();
            ViewHolder holder = null;
            MyRelativeLayout root = new MyRelativeLayout(parent.getContext());
            String widgetName = _vcfg.get("tbcell");
            if(widgetName.isEmpty())
            	widgetName = _vcfg.get("cell_widget");
            TreeNode widget = _widget.node(widgetName);
            Rect ir = MainActivity._mainAct.pushRect();
            root._iw = ir.width( );
            root._ih = ir.width( ) * widget.getInt("height" ) / widget.getInt("width" );
            root._vw = widget.getInt("width");
            root._vh = widget.getInt("height");
            holder = new ViewHolder(root);
            holder.layout = root;
            holder.vid = ViewHelper.create( _widget, widget, holder.layout, r );
            root.setClickable( true );
            return holder;
        }

        /**
         * 部分刷新,当 payload 不为空
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
			// The payload Bundle comes from getChangePayload; an is_expend key is forwarded to
			// onToggle with the new state. The super call then falls through to the full
			// two-argument bind, so fields are refreshed as well.
			if(payloads != null) {
				if(!payloads.isEmpty()) {
					Bundle bundle = (Bundle) payloads.get(0);
					for (String key : bundle.keySet()) {
						switch (key) {
                            case TreeViewAdapter.KEY_is_expend:
                                if (onTreeNodeListener != null) {
                                    onTreeNodeListener.onToggle(bundle.getBoolean(key), holder);
								}
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            super.onBindViewHolder(holder, position, payloads);
        }

        /**
         * 局部刷新
         * @param viewholder
         * @param position : recyclerView 的 position, 用 LayoutPosition
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewholder, final int position) {

            final ViewHolder holder = (ViewHolder) viewholder;

            // Guards against a stale position after displayNodes has shrunk.
            if(displayNodes.size( ) <= position) {
                return;
            }
            final TreeNode item = displayNodes.get(position);

			ViewHelper.updateField( holder.vid, item );
            ViewHelper.setTrans( holder.vid, "usr_list." + item.get( "iid" ) );
			holder.data = item;

            // For example, deep 2 with padding 50 indents the row by 100 px.
            holder.itemView.setPaddingRelative(item.getInt( "deep" ) * padding, 3, 3, 3);  // 位于哪层，即增加多大的左缩进
            IViewCreator c = ViewHelper.getCreator( holder.vid, "is_expend" );
            if(c != null) {
				c.getView().setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						// Uses the current layout position rather than the bound position, because
						// inserts and removes above this row shift it after binding.
						TreeNode node = displayNodes.get( holder.getLayoutPosition() );
						ViewHolder hld = holder;
						try
                        {
                            // Debounces taps using a timestamp in the view tag, so taps within 500
                            // ms are ignored. On the first tap the tag is null, unboxing it
                            // throws, the exception is caught, and the tap goes through.
                            long time = (Long)holder.itemView.getTag();
                            if(System.currentTimeMillis() - time < 500L)
                                return;
                        } catch ( Exception e )
                        {
                        }
                        holder.itemView.setTag( System.currentTimeMillis() );
                        if(onTreeNodeListener != null && onTreeNodeListener.onClick(node, holder))
							return;

						// Leaf nodes and nodes with is_locked set to "1" cannot be toggled.
						if(!node.has( "items" ))
							return;

						if( node.get( "is_locked" ).equals( "1" ) )
							return;

						boolean isExpand = node.get("is_expend").equals("1");
						// Children are placed right after their parent. For example, a node at
						// index 3 with children A and B, where A is marked expanded and has one
						// child, gets three rows inserted from index 4, and 3 is returned.
						int position = displayNodes.indexOf( node ) + 1;  // 待插入的位置
						if( !isExpand ) {
							notifyItemRangeInserted( position, addChildNodes( node, position ) );
						}
						else {
							// Collapsing removes all visible descendants. withparent true also
							// flips the node's own is_expend flag to "0".
							notifyItemRangeRemoved( position, removeChildNodes( node, true ) );
						}
                        // Rebinds this row's fields so its expand control reflects the new
                        // is_expend value.
                        ViewHelper.updateField( hld.vid, node );
                        ViewHelper.setTrans( hld.vid, "usr_list." + item.get( "iid" ) );
					}
				});
            }

            c = ViewHelper.getCreator( holder.vid, "uinfo" );
            if( c != null ) {
				c.getView().setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						// Looks up the node when the control is tapped, not when the row is bound,
						// for the same reason as the expand handler. The dialog message appends
						// the node's iname.
						TreeNode node = displayNodes.get(holder.getLayoutPosition());
						UtilsDialog.showConfirm(
							null,
							Lang.get( "lang.usr.alert.usr_select.title" ),
								Lang.get( "lang.usr.alert.usr_select.message") + node.get( "iname" ),
								Lang.get( "lang.usr.alert.usr_select.button1" ),
								Lang.get( "lang.usr.alert.usr_select.button2" ),
								new Handler( Looper.getMainLooper( ) ) {
									// Runs on the main looper once the confirm dialog reports. The
									// chosen row's iid, uid and iname become the current user
									// and are saved before the view action runs.
									public void handleMessage( Message msg ) {
										ViewHolder _holder = holder;
										UtilsField.config().set( "curiid", node.get("iid") );
										UtilsField.config().set( "curuid", node.get("uid") );
										UtilsField.config().set( "curiname", node.get("iname") );
										UtilsField.saveConfig();
										CmdHelper.viewAction( _holder.vid, _widget, _vcfg, null, _trans );
									}
								},
								null
						);
					}
				} );
	        }
        }

        /**
         * 添加node下的所有子孙（执行展开动作）
         * @param node   待展开的节点
         * @param startpos  node的子节点将从 startpos 开始插入到 displayNodes 中
         * @return 插入的节点数
         */
        private int addChildNodes( TreeNode node, int startpos )
        {
            // addNum counts every inserted row, including grandchildren. Each insert uses startpos
            // + addNum, so a child's descendants land directly after it and before the next child.
            int addNum = 0;
            TreeNode n;
            TreeNode items = node.node( "items" );
            
            for ( String nodeIter : items.enumerator(-1)) {
            	n = items.node( nodeIter );
            	displayNodes.add( startpos + addNum++, n );
                if ( !n.get( "is_expend" ).equals( "1" ) )
                    continue;
                addNum += addChildNodes( n, startpos + addNum);
            }
            // The parent is marked expanded only after its rows are inserted; a node already
            // marked "1" is left unchanged.
            if( node.get( "is_expend" ).equals( "1" ) )
                return addNum;

            node.set( "is_expend", "1" );
            return addNum;
        }

        /**
         * 删除node下的所有子孙（执行收起动作）
         * @param node 待收起的节点
         * @return 删除的节点数
         */
        private int removeChildNodes(TreeNode node)
        {
            return removeChildNodes(node, true);
        }
        /**
         * 删除node下的所有子孙（执行收起动作）
         * @param node
         * @param withparent : true : 同时切换 node 自身的展开状态;    false : 不改变 node 自身的状态
         * @return 删除的节点数
         */
        private int removeChildNodes( TreeNode node, boolean withparent )
        {
            // Each child row is removed, and delNum counts it. A child that was expanded is reset
            // to "0", and its descendants are removed with withparent false, so a later expand
            // shows it collapsed.
            int delNum = 0;
            TreeNode items;
            if( !node.has( "items" ) )
            	return 0;
            
            items = node.node( "items" );

            List<TreeNode> tmp = new ArrayList<>();
            Set<String> iter = items.enumerator(-1);
            for ( String nodeIter : iter ) {
            	TreeNode n = items.node( nodeIter );
                displayNodes.remove(n);
                delNum++;
                if( !n.get( "is_expend" ).equals( "1" ) )
                    continue;
                n.set( "is_expend", "0" );
                delNum += removeChildNodes( n, false );
            }

            // Only the top-level call flips the node's own flag; recursive calls have already
            // reset their child to "0" above.
            if(withparent)
                node.set( "is_expend", node.get( "is_expend" ).equals( "1" ) ? "0" : "1" );

            return delNum;
        }

        @Override
        public int getItemCount() {
            // A null list is reported as zero rows.
            return displayNodes == null ? 0 : displayNodes.size();
        }

        @Override
        public int getItemViewType( int i ) {
            return 0;
        }

        public void setPadding(int padding) {
        	this.padding = padding;
        }

        public void ifCollapseChildWhileCollapseParent(boolean collapseChild) {
        	toCollapseChild = collapseChild;
        }
        
        public void setOnTreeNodeListener(OnTreeNodeListener onTreeNodeListener) {
            this.onTreeNodeListener = onTreeNodeListener;
        }

        /**
         * Rebuilds the rows from the given root and rebinds every row, with no animation.
         */
        public void refresh(TreeNode root) {
            this.displayNodes.clear( );
            findDisplayNodes(root);
            notifyDataSetChanged();
        }

        public Iterator<TreeNode> getDisplayNodesIterator() {
            return displayNodes.iterator();
        }

        /**
         * 对比，刷新树节点状态
         * @param temp : copy displayNodes. 这是刷新前的节点数据.
         */
        private void notifyDiff(final List<TreeNode> temp) {
            // Compares the snapshot temp with the current displayNodes and dispatches only the
            // changed ranges. Any change payload is delivered to the three-argument
            // onBindViewHolder.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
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

                @Nullable
                @Override
                public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                    return TreeViewAdapter.this.getChangePayload(temp.get(oldItemPosition), displayNodes.get(newItemPosition));
                }
            });

            diffResult.dispatchUpdatesTo(this);
        }

        // is_expend 变更时返回 payload
        private Object getChangePayload(TreeNode oldNode, TreeNode newNode) {
            // Returns a Bundle holding the new is_expend state as a boolean when the flag differs
            // between old and new. It returns null when the flag is unchanged, so DiffUtil falls
            // back to a full rebind for that row.
            Bundle bundle = new Bundle();

            if(!newNode.get( "is_expend" ).equals( oldNode.get( "is_expend" ) )) {
                bundle.putBoolean( KEY_is_expend, newNode.get( "is_expend" ).equals( "1" ) );
            }
            if(bundle.size() == 0) {
                return null;
            }
            return bundle;
        }

        /**
         * 逐个比较子节点的 iid; 目前总是返回 false
         */
        private boolean areItemsTheSame(TreeNode oldNode, TreeNode newNode) {
            Set<String>oldNode_iter = oldNode.enumerator(-1);
            Set<String>newNode_iter = newNode.enumerator(-1);
            Iterator<String> oldIter;
            Iterator<String> newIter;
            oldIter = oldNode_iter.iterator();
            newIter = newNode_iter.iterator();

            while(oldIter.hasNext() && newIter.hasNext()) {
                String oldKey = oldIter.next();
                String newKey = newIter.next();

                TreeNode old = oldNode.node(oldKey);
                TreeNode _new = newNode.node(newKey);

                if(!old.get( "iid" ).equals( _new.get( "iid" ) )) {
                    return false;
                }
            }
            return false;
        }

        private boolean areContentsTheSame(TreeNode oldNode, TreeNode newNode) {
            return false;
        }

        private static final String KEY_is_expend = "is_expend";

    }
}
