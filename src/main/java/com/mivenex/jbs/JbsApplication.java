package com.mivenex.jbs;

import com.mivenex.Utils.MyApplication;

/** The "jbs" distribution's Application. */
public class JbsApplication extends MyApplication {
    @Override
    public String distribute() {
        return "jbs";
    }
}
