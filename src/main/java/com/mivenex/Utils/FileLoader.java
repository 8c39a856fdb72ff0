package com.mivenex.Utils;

import java.io.File;

/**
 * Files the app keeps in its own files folder (e.g. the downloaded avatar.png).
 */
public class FileLoader {
    /** True when the named file is on file. */
    public static boolean check(String name) {
        return new File(MyApplication.getInstance().getFilesDir(), name).exists();
    }
}
