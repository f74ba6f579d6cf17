/*
 * Holds process-wide state in static fields. onCreate fills in the screen size, a derived drawing
 * area, the server settings and empty student credentials, and other code reads or replaces these
 * values through the static getters and setters. Because the fields are static and are reset only
 * in onCreate, each value lasts until the process ends, and isCheckedUpdate starts false in every
 * new process.
 */
package com.mirodor.classmate.yunlive.common;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

/**
 * 应用程序
 * 
 */
public class MyApplication extends Application {
    /**
     * After onCreate, width takes the longer display side and height the shorter one, so the pair
     * always describes a landscape screen.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    public static int PAINT_WIDTH;
    public static int PAINT_HEIGHT;

    public static boolean isCheckedUpdate;

    public static String serverName;
    public static String serverUrl;

    public static String studentId;

    public static String studentName;

    public static String tokenId;
    
    public MyApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isCheckedUpdate = false;
        int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
        int height = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getHeight();
        // A portrait reading is swapped and widened. For example, 800 by 1232 gives SCREEN_WIDTH
        // 1280 and SCREEN_HEIGHT 800.
        if (width > height) {
            SCREEN_WIDTH = width;
            SCREEN_HEIGHT = height;
        } else {
            SCREEN_WIDTH = height + 48;
            SCREEN_HEIGHT = width;
        }
        
        PAINT_WIDTH = SCREEN_WIDTH;
        // The drawing height is the width divided by 0.7070707. A 1280 width gives 1810.29, which
        // the int cast truncates to 1810.
        PAINT_HEIGHT = (int) (SCREEN_WIDTH / 0.7070707f);
        
        // 设置服务器
        serverName = "yx100";
        serverUrl = "http://www.lessons.example";
        // These start as empty strings rather than null, so HomeActivity's TextUtils.isEmpty check
        // treats a fresh process as having no signed-in student.
        studentId = "";
        tokenId = "";
    }
    
    public static boolean isCheckedUpdate() {
        return isCheckedUpdate;
    }

    public static void setCheckedUpdate(boolean isCheckedUpdate) {
        MyApplication.isCheckedUpdate = isCheckedUpdate;
    }
    
    public static String getServerName() {
        return serverName;
    }

    public static void setServerName(String serverName) {
        MyApplication.serverName = serverName;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String serverUrl) {
        MyApplication.serverUrl = serverUrl;
    }

    public static String getStudentId() {
        return studentId;
    }

    public static void setStudentId(String studentId) {
        MyApplication.studentId = studentId;
    }
    
    public static void setStudentName(String studentName) {
        MyApplication.studentName = studentName;
    }

    public static String getStudentName() {
        return studentName;
    }

    public static String getTokenId() {
        return tokenId;
    }

    public static void setTokenId(String tokenId) {
        MyApplication.tokenId = tokenId;
    }
}
