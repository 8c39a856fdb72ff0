/*
 * Runs each request on its own new thread. putRequest starts an HttpsThread, which either GETs the
 * request's domain when the method is "HTTPGET" or otherwise POSTs the request body as UTF-8 JSON.
 * The thread then passes the concatenated response lines, or an error string, to UtilsMsg.process.
 * A static queue holding up to 30 requests is read through getRequest.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ConnHttps
{
    /**
     * Bounded to 30 entries. take on this queue blocks until an entry is present.
     */
    private static BlockingQueue<CmdRequest> _bq = new ArrayBlockingQueue<>(30);
    private static HttpsThread _conn;
        
    public static void Execute()
    {        
    }
    
    /**
     * Returns 0 at once. The result arrives later through UtilsMsg.process on the worker thread.
     */
    public static int putRequest(CmdRequest qMsg, SendJson callback)
    {
        new HttpsThread(qMsg, callback).start();
        return 0;
    }
    
    /**
     * Blocks until a request is available, and returns null if the waiting thread is interrupted.
     */
    public static CmdRequest getRequest() {
        try {
            return _bq.take();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static class HttpsThread extends Thread{
        private CmdRequest _req;
        private SendJson _rsp;
        
        public HttpsThread(CmdRequest req, SendJson rsp) {
        _req    = req;
        _rsp    = rsp;
    }
    
    /**
     * A null request makes the thread only sleep 100 ms and end, without calling process.
     */
    public void run() {
        if (_req != null) {
            if (_req._method.equals("HTTPGET"))
                GetHttp();
            else
                GetHttps();
        } else {
            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }            
        }
    }
    
    private void GetHttp() {
        try {
            URL url = new URL(_req._domain); //设置URL
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // The connect timeout is 5000 ms and the read timeout comes from the request.
            con.setConnectTimeout(5000);
            // _timeout is a read timeout in milliseconds, and HttpURLConnection treats zero as no
            // timeout.
            con.setReadTimeout(_req._timeout);
            con.getInputStream();
            
            // Lines are joined without separators, so a body of "a\nb" becomes "ab".
            StringBuffer resultBuffer = new StringBuffer();
            String tempLine;
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                while ((tempLine = bufferedReader.readLine()) != null) {
                    resultBuffer.append(tempLine);
                }
            }
            // Success passes status 0 together with the caller's callback. Each failure path below
            // passes status 1 and a null callback instead.
            UtilsMsg.process(_req, _rsp, 0, resultBuffer.toString());
        } catch(SocketTimeoutException ste) {
            UtilsMsg.process(_req, null, 1, "EC0177");
        } catch(UnknownHostException ust) {
            UtilsMsg.process(_req, null, 1, "EC0120");
            ust.printStackTrace();
        } catch(Exception e){
            UtilsMsg.process(_req, null, 1, "000000");
            e.printStackTrace();
        }
    }
    
    private void GetHttps() {
        try {
            URL url = new URL(_req._domain);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(_req._timeout);
            // setDoOutput has to be set before getOutputStream. The body is written and the stream
            // closed before the reply is read.
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = con.getOutputStream()) {
                os.write(_req._req.getBytes("UTF-8"));
            }

            StringBuffer resultBuffer = new StringBuffer();
            String tempLine;
            // Unlike the GET path, this reply is decoded explicitly as UTF-8.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
                while ((tempLine = bufferedReader.readLine()) != null) {
                    resultBuffer.append(tempLine);
                }
            }
            UtilsMsg.process(_req, _rsp, 0, resultBuffer.toString());
        } catch(SocketTimeoutException ste) {
            UtilsMsg.process(_req, null, 1, "EC0177");
        } catch(UnknownHostException ust) {
            UtilsMsg.process(_req, null, 1, "EC0120");
            ust.printStackTrace();
        } catch(Exception e){
            UtilsMsg.process(_req, null, 1, "000000");
            e.printStackTrace();
        }
    }
        
    }
}
