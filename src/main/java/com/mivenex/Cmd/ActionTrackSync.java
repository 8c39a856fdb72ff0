/*
 * Stores throttled GPS points in the local gpslog table and uploads them one at a time, oldest
 * first, through ConnTcpTrack. Each reply that confirms a key deletes that row, and the next row
 * is then sent, until the table is empty or a step fails. The last point, the lock and the last
 * start time are static and shared by all instances. send() starts a new instance per run, guarded
 * by the lock or by a 60-second gap.
 */
package com.mivenex.Cmd;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyDatabaseHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActionTrackSync implements IAction, IAction.Delegate, ICommand{
	
	/**
	 * Most recent request queued or answered by this instance.
	 */
	CmdRequest	_req = new CmdRequest();
	/**
	 * Reused for every reply to save allocations.
	 */
	protected TreeNode    recv;
	protected static String[]	_cmds;		
	protected int		_slot;
	protected TreeNode	_cfg;
	protected IViewCreator _proc;
	protected int	_vid;

	
	static TreeNode	_lcmd = new TreeNode();
	static int	_seq = 1;
	static int	_step = 0;
	/**
	 * Taken by send() through tryLock; interSend releases it only on the thread that holds it.
	 */
	private static Lock _lock = new ReentrantLock();
	
	/**
	 * Seconds at which the last upload run started; after 60 s a new run may start even while the
	 * lock is held.
	 */
	static long  _t = 0l;

	public static void addPoint(double lat, double lng, int dir){
		long t = System.currentTimeMillis() / 1000l;
		// Nothing is recorded while the account's work_order is "0".
		if(UtilsApp.getAcct().get("work_order").equals("0")) return;

		// Within 15 s a point is dropped unless the heading changed by 12 or more: from t=100, dir
		// 90, a point at t=110 is dropped at dir 95 but kept at dir 105.
		if(t - _tdt < 15 && Math.abs(dir - _dir) < 12.0)
			return;
		
		// A point that has not moved by 0.000001 in latitude or longitude is dropped even after 15
		// s.
		if(Math.abs(lat - _lat) < 0.000001 && Math.abs(lng - _lng) < 0.000001){
			return;
		}
		
		// Only kept points update the last-point state.
		_lat = lat;
		_lng = lng;
		_dir = dir;
		_tdt = t;
		TreeNode item = new TreeNode();
		item.set("uid", UtilsField.uid());
		item.set("lng", ""+lng);
		item.set("lat", ""+lat);
		item.set("dir", ""+dir);
		item.set("tdt", ""+t);
		item.set("trcd", "311101");
		item.set("distribute", Distribute.distribute());
		
		String s = item.toJson();
		// The row is keyed by the Unix second, and an upload run starts only if the insert reports
		// at least one row.
		if(DbUtil.getInstance().addGpsLog(""+t, s) > 0) {
			ActionTrackSync.send();
		}
	}
	
	/**
	 * Last kept point: time in seconds, position and heading.
	 */
	static long _tdt;
	static double _lat;
	static double _lng;
	static float _dir;

	static int _retry;
	static int _spos;
	
	//发送缓存轨迹
	static int send() {
		long now = System.currentTimeMillis() / 1000;

		// Proceeds if the lock was free or 60 s have passed: with _t=1000 and the lock held,
		// now=1030 returns -1 and now=1060 proceeds without the lock.
		if(_lock.tryLock() || now - _t >= 60) {
			_t = now;
		}else {
			return -1;
		}
		 ActionTrackSync act = new ActionTrackSync();
		 act.interSend();
		
		return 0;
	}
	
	//发送缓存轨迹
	void interSend() {
		
		// Sends at most one row per call, the smallest skey, which is the oldest timestamp.
		MyDatabaseHelper	dbHelper = DbUtil.getDatabase();
		try {
			Cursor cursor = dbHelper.query("gpslog", 
					new String[] { "skey", "val"},  
					null, 
					null, 
					null, 
					null, 
					"skey asc", "1");

			while (cursor.moveToNext()) {
				String val = cursor.getString(cursor
						.getColumnIndex("val"));
				String tag = cursor.getString(cursor
						.getColumnIndex("skey"));	
				
				CmdRequest	req = new CmdRequest();
				req._keys = new TreeNode();
				// The row key goes with the request, and the server reply must echo it in
				// body.skey for the row to be deleted.
				req._keys.set("skey", tag);
				req._cfg = null;
				req._trcd = "311101";
				req._slot =0;
				req._ret = 999;
				
				req._ip = Server.getIp();
				req._domain = Server.getDomain();
				req._domain2 = Server.getDomain2();
				req._domain3 = Server.getDomain3();
				
				req._port = Server.getPortTrack();
				req._timeout = Server.getTimeout();
				req._expire = System.currentTimeMillis() + req._timeout;
				req._mode = 0;
				req._h = hCall;
				req._req = val;

				// An empty stored value ends the run and releases the lock.
				if(req._req.isEmpty()) {
					cursor.close();
					_lock.unlock();
					return;
				}
				ConnTcpTrack.putRequest(req, null);		
				_req = req;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// interSend is also called from hCall and execute, which never take the lock, so it only
		// unlocks when this thread holds it.
		if(((ReentrantLock)_lock).isHeldByCurrentThread()) {
			try {
			_lock.unlock();
			}catch(Exception e) {}
		}

	}
	
	public Handler hCall = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			if(recv == null) recv = new TreeNode();
			else			 recv.clear();

			try{
				// arg1 0 means a reply arrived; any other value ends the run without sending
				// again.
				switch(msg.arg1){
				case 0:
					CmdRequest req = (CmdRequest)msg.obj;
					_req = req;
					_req._trecv = recv;

					// On success, drop the confirmed point and send the next one
					if(req._rsp.length() > 0 && TreeJson.parse(recv, req._rsp) 
							&& (recv.get("sys_head.ret_code").equals("000000") || recv.get("sys_head.status").equals("S")))
					{
						TreeNode body = recv.node("body");
						// A reply without skey, or a delete that removes nothing, ends the run so
						// the same row is not re-sent.
						if(body.get("skey").isEmpty()) {
							return;
						}
						int ret = DbUtil.getInstance().delGpsLog(body.get("skey"));
						if(ret <= 0) 
							return;
					}else
						return;
					break;	
				default:
					return;
				}
			}catch(Exception e){
				e.printStackTrace();

				CmdHelper.sendMessage(_slot, -1, null);
				return;
			}
        	
			// Reached only after a confirmed delete; sends the next oldest row.
			interSend();
		}

	};
	

	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode fields, TreeNode old, int slot, int fid) {
		interSend();	
		return 0;
	}

	@Override
	public void finish(TreeNode old, TreeNode data) {
		
	}

	@Override
	public void beginExecute(int slot, TreeNode rsp) {
		
	}

	@Override
	public void finishExecute(int slot, TreeNode rsp) {
		CmdHelper.sendMessage(_slot, slot, rsp);
		CmdHelper.delSlot(this._slot);	
	}

	@Override
	public void onRequestCompleted(int model, String msg) {
		
	}

	@Override
	public void exceptinExecute(int slot, TreeNode rsp) {
		CmdHelper.sendMessage(_slot, slot, rsp);
		CmdHelper.delSlot(this._slot);	
	}

	@Override
	public void endExecute(int msgTyp, TreeNode data) {
		
	}

	@Override
	public void setDelegate(IAction.Delegate p) {
		
	}

	@Override
	public int send(String cmd, TreeNode	cfg, TreeNode parms, int mtype, int slot, int index) {
		return 0;
	}

}
