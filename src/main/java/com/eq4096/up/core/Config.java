package com.eq4096.up.core;

import android.content.Context;

import java.io.File;

public class Config {
    /**
     * The file for a path that is not under assets://: an absolute path as it is, any other
     * under the app's files folder.
     */
    public static File getFile(Context context, String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(context.getFilesDir(), path);
    }
}
