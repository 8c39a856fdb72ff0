/*
 * Names the distribution "jbs" and maps the view type "absmediavod" to CreatorAbsMediaVodTexture
 * in the given view-creator map.
 */
package com.mivenex.jbs;

import com.mivenex.Utils.MyApplication;
import com.mivenex.ViewCreator.CreatorAbsMediaVodTexture;

import java.util.Map;

/** The "jbs" distribution's Application. */
public class JbsApplication extends MyApplication {
    @Override
    public String distribute() {
        return "jbs";
    }

    @Override
    public void initViewCreateor(Map<String, Class> viewcreator) {
        viewcreator.put("absmediavod", CreatorAbsMediaVodTexture.class);
    }
}
