package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * POSTs to a URL whose parameters are in its query and hands the body to the handler: what 0 and
 * obj the text on success, what 1 and obj an error code (EC0177 timeout, EC0120 unknown host,
 * "000000" any other failure, or the HTTP status as text).
 */
public class HttpsPostThread extends Thread {
    private Handler _h;
    private String _url;

    public HttpsPostThread(Handler h, String url) {
        _h = h;
        _url = url;
    }

    public void run() {
        Message msg = new Message();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(_url).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.getOutputStream().close();
            int code = con.getResponseCode();
            if (code != 200) {
                msg.what = 1;
                msg.obj = "" + code;
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                msg.what = 0;
                msg.obj = sb.toString();
            }
        } catch (SocketTimeoutException e) {
            msg.what = 1;
            msg.obj = "EC0177";
        } catch (UnknownHostException e) {
            msg.what = 1;
            msg.obj = "EC0120";
        } catch (Exception e) {
            msg.what = 1;
            msg.obj = "000000";
        } finally {
            if (con != null) con.disconnect();
        }
        if (_h != null) _h.sendMessage(msg);
    }
}
