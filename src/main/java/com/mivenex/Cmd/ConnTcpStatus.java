package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * The long-lived link to the backend's status port. putRequest opens it when it is down (trying
 * _domain, _domain2, _domain3, then _ip, as ConnTcp does) and writes the request in ConnTcp's
 * framing: an 8-digit byte length, then the JSON text. A reader thread then takes every frame: the
 * reply to a request (its sys_head.txncode is the request's code) goes through UtilsMsg to the
 * request's handler; every other frame is a pushed message (sys_head.code 203100 status, events,
 * notices) and goes to SendTcpStatus.addMsg on the main looper.
 */
public class ConnTcpStatus {
    private Socket _sock;
    private OutputStream _out;
    private Thread _reader;
    private CmdRequest _wait;
    private static final Handler _main = new Handler(Looper.getMainLooper());

    public synchronized boolean checkConnect() {
        return _sock != null && _sock.isConnected() && !_sock.isClosed() && _reader != null && _reader.isAlive();
    }

    public synchronized void close() {
        try {
            if (_sock != null) _sock.close();
        } catch (Exception e) {
        }
        _sock = null;
        _out = null;
    }

    public void putRequest(final CmdRequest req) {
        new Thread(new Runnable() {
            public void run() {
                send(req);
            }
        }).start();
    }

    private synchronized void send(CmdRequest req) {
        if (!checkConnect()) {
            close();
            String[] hosts = {req._domain, req._domain2, req._domain3, req._ip};
            for (String host : hosts) {
                if (host == null || host.isEmpty()) continue;
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(InetAddress.getByName(host), req._port), 3000);
                    _sock = s;
                    _out = s.getOutputStream();
                    break;
                } catch (Exception e) {
                    Log.i("lzhTcpSt", "connect " + host + " " + e);
                }
            }
            if (_sock == null) {
                UtilsMsg.process(req, null, 1, "EC0124");
                return;
            }
            final Socket s = _sock;
            _reader = new Thread(new Runnable() {
                public void run() {
                    read(s);
                }
            });
            _reader.start();
        }
        try {
            _wait = req;
            writeFrame(_out, req._req);
        } catch (IOException e) {
            close();
            _wait = null;
            UtilsMsg.process(req, null, 1, "EC0122");
        }
    }

    private void read(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String frame;
            while ((frame = readFrame(in)) != null) {
                onFrame(frame);
            }
        } catch (Exception e) {
            Log.i("lzhTcpSt", "read " + e);
        }
        CmdRequest w = null;
        synchronized (this) {
            if (_sock == s) {
                close();
                w = _wait;
                _wait = null;
            }
        }
        if (w != null) UtilsMsg.process(w, null, 1, "EC0122");
    }

    private void onFrame(String frame) {
        TreeNode tn = new TreeNode();
        TreeJson.parse(tn, frame);
        CmdRequest w;
        synchronized (this) {
            w = _wait;
            if (w != null && tn.get("sys_head.txncode").equals(w._trcd)) {
                _wait = null;
            } else {
                w = null;
            }
        }
        if (w != null) {
            UtilsMsg.process(w, null, 0, frame);
            return;
        }
        final CmdRequest rs = new CmdRequest();
        rs._rsp = frame;
        _main.post(new Runnable() {
            public void run() {
                SendTcpStatus.addMsg(rs);
            }
        });
    }

    /** Writes one frame: the body's byte length as 8 digits, then the body (UTF-8). */
    public static void writeFrame(OutputStream out, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        out.write(String.format(Locale.US, "%08d", b.length).getBytes("US-ASCII"));
        out.write(b);
        out.flush();
    }

    /** Reads one frame; null at the end of the stream. A bad length throws IOException. */
    public static String readFrame(InputStream in) throws IOException {
        byte[] len = readFully(in, 8);
        if (len == null) return null;
        int n;
        try {
            n = Integer.parseInt(new String(len, "US-ASCII"));
        } catch (NumberFormatException e) {
            throw new IOException("bad frame length");
        }
        if (n < 0 || n > 1048576) throw new IOException("bad frame length " + n);
        byte[] body = readFully(in, n);
        if (body == null) throw new IOException("closed in frame");
        return new String(body, "UTF-8");
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int c = in.read(b, got, n - got);
            if (c < 0) {
                if (got == 0) return null;
                throw new IOException("closed in frame");
            }
            got += c;
        }
        return b;
    }
}
