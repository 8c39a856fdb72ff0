package com.mivenex.Controller;

import android.content.Context;

/**
 * Tab page that also keeps the current device's status fresh: while it is shown, the status
 * query runs periodically (qry_delay ms, see ConfigController.postCheck). The config's "updst"
 * picks the query (1 status, 2 map, 3 light, 4 install); 1 when unset.
 */
public class TabItemRefreshController extends TabItemController {

    public TabItemRefreshController(Context context) {
        super(context);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        _updst = _vcfg.get("updst").isEmpty() ? 1 : _vcfg.getInt("updst");
    }
}
