/*
 * Sends one command over Bluetooth: it fills a CmdRequest and passes it to BLESend when the link
 * is up, or answers at once with an error code when it is not. Replies come back on the
 * main-thread handler hCheck. hCheck turns the reply into a return-code node and forwards it to
 * CmdHelper.sendMessage for the slot that was stored last.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

public class SendBLE implements com.mivenex.Cmd.ICommand {
	protected IAction.Delegate _call = null;
	/**
	 * _req, _mode, _cfg and _slot are overwritten by every send. A reply handled after a newer
	 * send goes to the newer slot.
	 */
	CmdRequest _req ;
	TreeNode _cfg ;
	int _mode ;
	int _slot ;
	
	public String type() {
		return "cmdtcp" ;
	}

	/**
	 * Runs on the main looper. arg1 == 0 becomes return code "000000"; any other arg1 uses msg.obj
	 * as the code string. Each result is sent to _slot with mode 0.
	 */
	Handler hCheck = new Handler( Looper.getMainLooper() ) {
		@Override
		public void handleMessage(Message msg) {
	    	TreeNode trsp = new TreeNode() ;
	    	if ( msg.arg1 == 0 ) {
				UtilsField.setRetCode(trsp, "000000") ;
				CmdHelper.sendMessage(_slot, 0, trsp);
			} else if ( msg.arg1 > 0 ) {
				UtilsField.setRetCode(trsp, (String)msg.obj) ;
				CmdHelper.sendMessage(_slot, 0, trsp);
			} else  {
				UtilsField.setRetCode(trsp, (String)msg.obj) ;
				CmdHelper.sendMessage(_slot, 0, trsp);
			}
		}
	};

	/**
	 * Given to the request as _hbs; every message it receives is ignored.
	 */
	Handler hBs = new Handler( Looper.getMainLooper() ) {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	
	/**
	 * Notifies the delegate first, then fills the request with the server timeout, slot, mode,
	 * keys, transaction code and tid. It always returns 0, even when it answers with an error.
	 */
	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot, int dev_mode) {
		_req = new CmdRequest() ;
		if ( _call != null ) {
			_call.beginExecute(0, keys);
			
		}
		_req._timeout = Server.getTimeout() ;
        // The expiry is half the timeout after now. For example, a 30000 ms timeout gives an
        // expiry 15 s ahead.
        _req._expire = System.currentTimeMillis() + _req._timeout / 2 ;
		_req._slot = slot ;
		_req._mode = mode ;
        _req._keys = keys ;
        _req._trcd = trcd ;
        _req._tid = UtilsField.tid() ;
   
        _mode = mode ;
        _cfg = cfg ;
        _slot = slot ;
        _req._h = hCheck ;
        _req._hbs = hBs ;
        Log.i("lzhSend BLE", "checkBLE") ;
        // When the Bluetooth link is down, nothing is sent and the slot gets "EC0175" right away
        // through UtilsMsg.response.
        if ( BluetoothControl.isConnected() ) {
        	BLESend.sendCmd(_req) ;
     	} else {
     		UtilsMsg.response(_slot, _mode, "EC0175");
     	}
		return 0 ;
	}

	/**
	 * Forwards an already built request without checking the connection or touching the stored
	 * fields.
	 */
	public int send(CmdRequest req) {
	    BLESend.sendCmd(req) ;
	    return 0 ;
	}
	
	@Override
	public void setDelegate(IAction.Delegate d) {
		_call = d;
	}

	/**
	 * Passes the result code and UtilsApp.gsTxnRecv() to the delegate's finishExecute; without a
	 * delegate it does nothing.
	 */
	@Override
	public void onRequestCompleted(int ret, String msg) {	
		if ( _call != null ) {
			_call.finishExecute(ret, UtilsApp.gsTxnRecv()) ;			
		}

	}

}
