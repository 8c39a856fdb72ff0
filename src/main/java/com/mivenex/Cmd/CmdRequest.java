package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;

/**
 * One request to the backend or to a BLE device, and its answer. The senders fill the
 * addressing (_ip, _domain*, _port, _timeout, _expire), the transaction (_trcd, _keys, _cfg,
 * _req text), where the answer goes (_slot, _mode, _h, _hb, _hbs, sj); the connection fills
 * _rsp (the reply text) or _code (an error code), and the receiver parses _rsp into _trecv.
 */
public class CmdRequest {
    public String _trcd = "";
    public TreeNode _keys = null;
    public TreeNode _cfg = null;
    public String _req = "";
    public String _method = "";
    public String _seq = "";
    public String _tid = "";

    public int _slot = -1;
    public int _mode = 0;
    public int _ret = 0;

    public String _ip = "";
    public String _domain = "";
    public String _domain2 = "";
    public String _domain3 = "";
    public int _port = 0;
    public int _timeout = 0;
    public long _expire = 0;
    public long _tmsend = 0;
    public boolean _force = false;

    public String _blecmd = "";
    public String _bleparm = "";

    public Handler _h = null;
    public Handler _hb = null;
    public Handler _hbs = null;
    public SendJson sj = null;

    public String _rsp = "";
    public String _code = "";
    public TreeNode _trecv = null;
}
