/*
 * Keeps the app's settings as strings and booleans in one private SharedPreferences file named
 * after the package, reads a whole file into a UTF-8 string, and throttles repeated taps through
 * one static timestamp. Getters return "" or false for a missing key. Every write uses commit, so
 * the value is on disk before the method returns. The tap throttle is shared by every caller in
 * the process, because only one timestamp is kept.
 */
package com.mirodor.classmate.yunlive.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 公共工具：保存的设置、文件读取、防止重复点击
 */
public class CommonUtils {
    /**
     * Starts at 0, so the first call is always let through; it is updated only when a call is let
     * through.
     */
    private static long lastClickTime;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getValue(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void putValue(Context context, String key, String value) {
        // commit is synchronous, so a getValue right after this call sees the new value; tests
        // rely on that.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void removeKey(Context context, String key) {
        getPreferences(context).edit().remove(key).commit();
    }

    public static boolean getBooleanValue(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean fileExist(String path) {
        return new File(path).exists();
    }

    /**
     * Returns the whole file as UTF-8 text, or null when it can't be read.
     */
    public static String readContentFromFile(String path) {
        File file = new File(path);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the file's length when it is read; if the file shrinks
            // first, readFully throws EOFException, which is an IOException, and the method
            // returns null.
            byte[] buffer = new byte[(int) file.length()];
            in.readFully(buffer);
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when called again within 0.3 s of the last call that was let through.
     */
    public static boolean isFastDoubleClick03() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Example: the last call let through was at 1000 ms. A call at 1250 gives 250 and returns
        // true, leaving the stamp at 1000. A call at 1300 gives 300, which is not below 300, so it
        // returns false and stores 1300. A gap of zero or less, from the same millisecond or a
        // clock set back, is let through.
        if (0 < timeD && timeD < 300) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
