package com.mirodor.classmate.yunlive.common;

import android.os.Environment;

public class Constants {
    /**
     * Server config file on external storage: "name=...\nurl=..."
     */
    public static final String SERVER_CONFIG_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/yunlive/server.txt";
}
