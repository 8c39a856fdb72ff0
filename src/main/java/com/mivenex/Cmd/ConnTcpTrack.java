package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsMsg;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Uploads one stored track point to the backend's track port, each on its own thread and its own
 * connection, in ConnTcp's framing. _req holds the point as stored (JSON); it goes out as the body
 * of a CmdBuilder request with the point's _keys (its skey) added, so the reply's body.skey names
 * the point the backend has stored. The reply or the error code goes through UtilsMsg to _h.
 */
public class ConnTcpTrack {
    public static void putRequest(final CmdRequest req, final SendJson sj) {
        new Thread(new Runnable() {
            public void run() {
                send(req, sj);
            }
        }).start();
    }

    static void send(CmdRequest req, SendJson sj) {
        TreeNode body = new TreeNode();
        TreeJson.parse(body, req._req);
        if (req._keys != null) body.copy(req._keys);
        String text = CmdBuilder.getTcp(req._trcd, body);

        String[] hosts = {req._domain, req._domain2, req._domain3, req._ip};
        Socket s = null;
        boolean unknown = false;
        for (String host : hosts) {
            if (host == null || host.isEmpty()) continue;
            try {
                s = new Socket();
                s.connect(new InetSocketAddress(InetAddress.getByName(host), req._port), 3000);
                break;
            } catch (UnknownHostException e) {
                unknown = true;
                s = null;
            } catch (Exception e) {
                Log.i("lzhTcpTrack", "connect " + host + " " + e);
                s = null;
            }
        }
        if (s == null) {
            UtilsMsg.process(req, null, 1, unknown ? "EC0120" : "EC0124");
            return;
        }
        try {
            s.setSoTimeout(req._timeout);
            ConnTcpStatus.writeFrame(s.getOutputStream(), text);
            InputStream in = s.getInputStream();
            String rsp = ConnTcpStatus.readFrame(in);
            if (rsp == null) UtilsMsg.process(req, null, 1, "EC0122");
            else UtilsMsg.process(req, sj, 0, rsp);
        } catch (SocketTimeoutException e) {
            UtilsMsg.process(req, null, 1, "EC0121");
        } catch (Exception e) {
            UtilsMsg.process(req, null, 1, "EC0122");
        } finally {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }
}
