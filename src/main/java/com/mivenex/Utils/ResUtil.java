package com.mivenex.Utils;

/** A drawable resource of the app by its name ("transparent"), or 0 when there is none. */
public class ResUtil {
    public static int getDraw(String name) {
        MyApplication app = MyApplication.getInstance();
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }
}
