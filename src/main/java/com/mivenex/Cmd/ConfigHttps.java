/*
 * Runs one HTTP GET at a time on a background thread and reports the joined response body, or an
 * error code, through UtilsMsg.process. putRequest starts a thread only when none is active, and
 * the thread clears the shared _conn slot when it ends, which lets the next request through.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ConfigHttps {
	/**
	 * Thread for a single request; run clears ConfigHttps._conn even when the request is null.
	 */
	public static class HttpsThread extends Thread {
		private CmdRequest _req = null;
		
		public HttpsThread(CmdRequest request) {
			_req = request;
		}
		
		public void run() {
			if (_req != null) GetHttp();
			ConfigHttps._conn = null;
		}
		
		/**
		 * The connect and read timeouts are 5000 ms. Body lines are joined without separators. A timeout maps
		 * to EC0177, an unknown host to EC0120 and any other failure to "000000".
		 */
		private void GetHttp() {
			HttpURLConnection findconn = null;
			BufferedReader bf = null;
	    	try {
                URL u = new URL(_req._domain);  
                findconn = (HttpURLConnection)u.openConnection();
                findconn.setConnectTimeout(5000); 
                findconn.setReadTimeout(5000);
                findconn.getInputStream();

                bf=new BufferedReader(new InputStreamReader(findconn.getInputStream()));  
                String line;  
                StringBuffer sb=new StringBuffer();  
                while((line=bf.readLine())!=null){
                    sb.append(line);  
                }

                // Result code 0 carries the body; the failure branches below pass 1 with an error
                // code.
                UtilsMsg.process(_req, null, 0, sb.toString());
	    	}
	    	catch(SocketTimeoutException e) {
	    		UtilsMsg.process(_req, null, 1, "EC0177");
			}
	    	catch (UnknownHostException e) {
	    		UtilsMsg.process(_req, null, 1, "EC0120");
	    		e.printStackTrace();
			}	
	    	catch (Exception e) {
	    		UtilsMsg.process(_req, null, 1, "000000");
	    		e.printStackTrace();
			}
	    	finally {
	    		if (bf != null) {
	    			try { bf.close(); } catch (IOException e) { e.printStackTrace(); }
	    		}
	    		if (findconn != null) findconn.disconnect();
	    	}
		}

		private void GetHttps() {
		}
	}
	
	/**
	 * Bounded queue of 30 requests read by getRequest.
	 */
	private static BlockingQueue<CmdRequest> _bq = new ArrayBlockingQueue<CmdRequest>(30);
	private static HttpsThread _conn = null;
	
	/**
	 * While a request thread is running, new requests are dropped; 0 is returned either way, so
	 * callers cannot tell.
	 */
	public synchronized static int putRequest(CmdRequest request) {
		if (_conn != null) return 0;
		
		_conn = new HttpsThread(request);
		_conn.start();
		
		return 0;
	}
	
	public static void Execute() {
	}
	
    /**
     * Blocks until a request is queued; returns null if the wait is interrupted.
     */
    public static CmdRequest getRequest() {
    	try {
    	    return _bq.take();
        }
    	catch (NoSuchElementException e) {
           e.printStackTrace();
    	}
    	catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	return null;
    }
}
