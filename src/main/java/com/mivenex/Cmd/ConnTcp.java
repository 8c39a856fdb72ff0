/*
 * Sends one request per background thread over a new TCP socket and hands the reply to
 * UtilsMsg.process. putRequest starts a TcpThread, and send() runs execute(). execute() connects
 * with address fallbacks, writes a length-prefixed request, reads a length-prefixed reply and
 * closes the socket. readMsg delivers a successful reply on the top activity's UI thread; send()
 * turns failures into error codes on the worker thread.
 */
package com.mivenex.Cmd;

import android.os.Message;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsMsg;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

public class ConnTcp {
	// The client
	public static class TcpThread extends Thread {
		private Socket client;
		private InputStream sockInStream;
		private PrintWriter sockOutStream;
		/**
		 * Decoded reply, held in a field so the UI-thread runnable can read it.
		 */
		private String _recv = "";
		private CmdRequest _req = null;
		public SendJson _rsp;

		public TcpThread(CmdRequest request, SendJson rsp) {
			_req = request;
			_rsp = rsp;
		}

		/**
		 * Stores ec on the request and, if it has a handler, sends a Message carrying the request
		 * in obj and err in arg1.
		 */
		public void response(int err, String ec) {
			_req._code = ec;
			if (_req._h != null) {
				Message msg = new Message();
				msg.obj = _req;
				msg.arg1 = err;
				_req._h.sendMessage(msg);
			}
		}
	
		@Override
		public void run() {
			// A thread without a request sleeps 100 ms and ends without connecting.
			if (_req == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;
			}
			
			send();			
		}

		/**
		 * Maps execute results to codes: 1 (timeout) and -1 (read error) both give EC0121, -2
		 * gives EC0122, -3 gives EC0120, and -4 gives EC0124. Result 0 reports nothing here
		 * because readMsg has already posted the reply.
		 */
		public void send() {
			Server.checkDomain();
			int result = execute();
			switch (result) {
			case 0:		// success
				break;
			case 1:		// read time out
				UtilsMsg.process(_req, null, 1, "EC0121");
				break;
			case -1:	// read error
				UtilsMsg.process(_req, null, 1, "EC0121");
				break;
			case -2:	// connection off
				UtilsMsg.process(_req, null, 1, "EC0122");
				break;
			case -3:	// unconnected
				UtilsMsg.process(_req, null, 1, "EC0120");
				break;
			case -4:	// unconnected
				UtilsMsg.process(_req, null, 1, "EC0124");
				break;
			}
		}
	    
	    /**
	     * A connect failure returns -4 at once. Otherwise the request is written and, if the
	     * socket is still connected, the reply is read and the socket closed; the read result is
	     * returned.
	     */
	    public int execute(){
	        int flag = 0;
	        
	    	flag = connect();
	    	if (flag != 0) {
				return flag;
			}
	    	sendMsg();
	    	
	        if (client.isConnected()) {
				try {
					flag = readMsg();	// will be loop here
				} catch (OutOfMemoryError o) {
					o.printStackTrace();
					flag = -1;
				}
				close();
			}
	        else {
	        	flag = -3;
	        }
	        
	        return flag;
		}
	
	 	/**
	 	 * Tries _domain, then _domain2, then _domain3, then _ip, each with a 3000 ms connect
	 	 * timeout and the request's read timeout. An empty _domain2 or _domain3 is replaced by _ip
	 	 * in the request itself. With both empty and _ip set, a failed _domain leads to three
	 	 * attempts on _ip. A result of -4 means no fallback exists or every attempt failed.
	 	 */
	 	public int connect() {
 	 		ControllerHelper.addLoadingText("lang.tips.conn_tcp");

            try {
                InetAddress inetAddress = InetAddress.getByName(_req._domain);
                SocketAddress socketAddress = new InetSocketAddress(inetAddress, _req._port);
                client = new Socket();
                client.connect(socketAddress, 3000);
                sockOutStream = new PrintWriter(client.getOutputStream(), true);
                sockInStream = client.getInputStream();
                client.setSoTimeout(_req._timeout);
                Log.i("lzhTcp", "connect success");
                ControllerHelper.addLoadingText("lang.tips.request");
            } catch (Exception ex) {
                if (ex instanceof UnknownHostException) {
                }

                ex.printStackTrace();
                if(_req._domain2.isEmpty()) {
	                if (_req._ip.isEmpty()){
						return -4;
					} else {
						_req._domain2 = _req._ip;
					}
                }
                try {
                    InetAddress inetAddress = InetAddress.getByName(_req._domain2);
                    SocketAddress socketAddress = new InetSocketAddress(inetAddress, _req._port);
                    client = new Socket();
                    client.connect(socketAddress, 3000);
                    sockOutStream = new PrintWriter(client.getOutputStream(), true);
                    sockInStream = client.getInputStream();
                    client.setSoTimeout(_req._timeout);
                    Log.i("lzhTcp", "connect success");
                    ControllerHelper.addLoadingText("lang.tips.request");
                    return 0;
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                    if(_req._domain3.isEmpty()) {
                        if (_req._ip.isEmpty()) {
                            return -4;
                        }
                        _req._domain3 = _req._ip;
                    }
                }


                try {
                    InetAddress inetAddress = InetAddress.getByName(_req._domain3);
                    SocketAddress socketAddress = new InetSocketAddress(inetAddress, _req._port);
                    client = new Socket();
                    client.connect(socketAddress, 3000);
                    sockOutStream = new PrintWriter(client.getOutputStream(), true);
                    sockInStream = client.getInputStream();
                    client.setSoTimeout(_req._timeout);
                    Log.i("lzhTcp", "connect success");
                    ControllerHelper.addLoadingText("lang.tips.request");
                    return 0;
                } catch (Exception ex1) {
                    ex1.printStackTrace();

						if (_req._ip.isEmpty() ) {
							return -4;
						}
                }

                try {
                    InetAddress inetAddress = InetAddress.getByName(_req._ip);
                    SocketAddress socketAddress = new InetSocketAddress(inetAddress, _req._port);
                    client = new Socket();
                    client.connect(socketAddress, 3000);
                    sockOutStream = new PrintWriter(client.getOutputStream(), true);
                    sockInStream = client.getInputStream();
                    client.setSoTimeout(_req._timeout);
					Log.i("lzhTcp", "connect success");
                    ControllerHelper.addLoadingText("lang.tips.request");
                } catch (Exception ex1) {
                    ex1.printStackTrace();
					Log.i("lzhTcp", "connect faild");
					return -4;
                }
            }

			return 0;

        }
	    
	    public boolean sendMsg() {
	    	CmdRequest req = _req;	
	    	
			if (req == null) {
				return false;
			}
	    	
	    	// Header is the body's byte length as 8 zero-padded decimal digits; a 25-byte body is
	    	// sent as 00000025 followed by the body. getBytes and the PrintWriter both use the
	    	// platform default charset.
	    	String len = String.format(Locale.US, "%08d", req._req.getBytes().length);
	    	sockOutStream.print(len);
	    	sockOutStream.print(req._req);
	    	sockOutStream.flush();	// 使用flush()方法将数据发送出去
	    	ControllerHelper.addLoadingText("lang.tips.wait_srv");

			// When showcommit is 1, non-silent commands whose code starts with 3031 also open the
			// commit action on the top activity's UI thread.
			if(UtilsApp.gsAppCfg().get("application.config.showcommit").equals("1") && req._trcd.substring(0,4).equals("3031")){
				if(req._mode != Command.MODE_SILENT){
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CmdHelper.ctrlAction(null, "actions.device.commit", -1, "");
						}
					});
				}
			}

	    	return true;
	    }
	    
	    /**
	     * Reply framing mirrors sendMsg: an 8-digit decimal length, then that many bytes collected
	     * into a 1 MiB buffer.
	     */
	    public int readMsg() {
	    	int total = 0;
	        int count;
	        byte[] buffer = new byte[1048576];
	    	byte[] recv = new byte[512];

	        ControllerHelper.addLoadingText("lang.tips.response");

	        int result = 0;
	        try {
	        	// A read may return fewer than 8 bytes, so the header is completed in a loop; end
	        	// of stream leaves count negative.
	        	count = sockInStream.read(recv, 0, 8);
	        	while (count > 0 && count < 8) {
	        		int n = sockInStream.read(recv, count, 8 - count);
	        		if (n < 0) {
	        			count = n;
	        			break;
	        		}
	        		count += n;
	        	}
	        	if (count == 8) {
	        		// A non-numeric header throws NumberFormatException, caught below as -1; a
	        		// length outside 0..1048576 also gives -1.
	        		int len = Integer.parseInt(new String(recv, 0, 8));
	        		if (len < 0 || len > buffer.length) {
	        			Log.i("lzhTcp", "readMsg length " + len);
	        			return -1;
	        		}
	        		// Body comes in chunks of at most 512 bytes: len 1300 reads up to 512, then
	        		// 512, then 276, or less whenever the stream returns less. End of stream
	        		// mid-body gives -2.
	        		while(len>0) {
	        			if (len > 512) {
		        			count = sockInStream.read(recv, 0, 512);
	        			}
	        			else {
		        			count = sockInStream.read(recv, 0, len);
	        			}
	        			if (count < 0) {
	        				Log.i("lzhTcp", "readMsg close ");
	        				return -2;
	        			}
	        			
	    	            System.arraycopy(recv, 0, buffer, total, count);  
	    	            total += count;
	    	            len -= count;
	        		}
	        		Log.i("lzhTcp", "readMsg :"+len);
	                // Socket is closed before delivery; a header length of 0 delivers an empty
	                // body.
	                close();
                	ControllerHelper.addLoadingText("lang.tips.set");
	                _recv = new String(buffer, 0, total);

						// Processing runs on the UI thread of the current top activity, with _rsp
						// passed along.
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.e("SendJson rsp", System.currentTimeMillis() + " " + _req._trcd);
								UtilsMsg.process(_req, _rsp, 0, _recv);
							}
						});
	        		
				} else if (count < 0) {
					if(sockInStream.available()>0){
						Log.i("lzhTcp", "readMsg close 1");
					} else {
						Log.i("lzhTcp", "readMsg close ");
					}

					// End of stream before a full header counts as connection off (-2).
					result = -2;
				}
	        }
			catch (SocketTimeoutException e) {
				Log.i("lzhTcp", "readMsg timeout ");
				// A read timeout (the request's _timeout) returns 1; socket and other errors
				// return -1.
				result = 1;
			}
			catch (SocketException e) {
				Log.i("lzhTcp", "readMsg SocketException ");
				result = -1;
			}
			catch (Exception e) {
				Log.i("lzhTcp", "readMsg timeout " + e.toString());
				result = -1;
			}

			return result;
	    }

		public void close() {
			try {
				client.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Starts a new thread per request with no response object; there is no queue or limit, and the
	 * result is always 0.
	 */
	public static int putRequest(CmdRequest request) {
		TcpThread thread = new TcpThread(request, null);
		thread.start();

		request._trcd.equals("301506");
		Log.e("lzhbt", "sendcmd2:" + request._trcd);
		
		return 0;
	}
	
	/**
	 * Same as the overload above, but rsp is passed on to UtilsMsg.process when a reply arrives.
	 */
	public static int putRequest(CmdRequest request, SendJson rsp) {
		request._trcd.equals("301506");
		Log.e("lzhbt", "sendcmd:" + request._trcd);
		
		TcpThread thread = new TcpThread(request, rsp);
		thread.start();
		
		return 0;
	}
}
