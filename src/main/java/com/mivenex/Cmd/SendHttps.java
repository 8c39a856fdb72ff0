/*
 * Builds command requests for HTTP transport and hands them to ConnHttps together with this
 * sender, with replies delivered through the inherited hCall handler. The "updchk" code becomes a
 * plain GET to the update URL; every other code becomes an HTTPS POST whose body CmdBuilder makes
 * from the keys. httpGet is a separate blocking helper that returns a URL's body as a string.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendHttps extends SendJson {
	private IAction.Delegate _call = null;

	public String type() {
		return "cmdtcp" ;
	}

	/**
	 * Notifies the delegate, fills the request from Server settings, and stores mode, config, slot
	 * and request in the inherited fields before queuing it. It always returns 0.
	 */
	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot, int dev_mode) {
		CmdRequest req = new CmdRequest() ;
		if ( _call != null ) {
			_call.beginExecute(0, keys);
		}

		req._ip = Server.getIp() ;
		req._port = Server.getPortCmd() ;
		req._timeout = Server.getTimeout() ;
		req._slot = slot ;
		req._mode = mode ;
		req._trcd = trcd ;
		// "updchk" is the only code sent as a GET, to Distribute's update URL with an empty body;
		// the keys are not used for it.
		if ( trcd.equals("updchk") ) {
			req._domain = Distribute.getUpdateUrl() ;
			req._method = "HTTPGET" ;
			req._req = "" ;
		} else {
			req._domain = Server.getUrl() ;
			req._method = "HTTPSPOST" ;
			req._req = CmdBuilder.getHttp(trcd, keys) ;
		}

		_mode = mode ;
		_cfg = cfg ;
		_slot = slot ;
		_req = req ;
		// The inherited hCall handler is attached to each request built here.
		req._h = hCall ;

		ConnHttps.putRequest(req, this) ;
		return 0 ;
	}

	@Override
	public void setDelegate(IAction.Delegate d) {
		_call = d;
	}

	@Override
	public void onRequestCompleted(int ret, String msg) {
	}

	/**
	 * Blocks until the response arrives or a 5 s connect or read timeout passes, so it must not
	 * run on the UI thread. It returns "" on a non-200 status or any exception.
	 */
	public static String httpGet(String svrurl) {
		StringBuffer res = new StringBuffer() ;
		HttpURLConnection conn = null ;
		InputStream is = null ;
		try {
			URL u = new URL(svrurl);
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/text");
			conn.addRequestProperty("Connection","Keep-Alive");
			conn.connect();
			// Any status other than 200 is logged and gives an empty body.
			if (conn.getResponseCode() == 200) {
				// The body is read in 128-byte chunks, and the whole body is decoded once with
				// the platform default charset.
				byte[] bs = new byte[128];
				int len;
				is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while ((len = is.read(bs)) != -1) {
					bos.write(bs, 0, len);
				}
				res.append(new String(bos.toByteArray()));
			} else {
				Log.e("UtilsApp", "文件下载失败");
			}
			// Returning from inside try still runs the finally block, so the stream and the
			// connection are closed on every path.
			return (res.toString());
		} catch (Exception e) {

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return "" ;
	}
}
