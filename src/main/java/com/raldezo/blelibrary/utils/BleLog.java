/*
 * Thin static wrapper over Android's Log that writes debug, info, warning and error messages under
 * one fixed tag, dropping null messages, and dropping all output while the public isPrint switch
 * is false.
 */
package com.raldezo.blelibrary.utils;

import android.util.Log;

/**
 * Blelib封装的Log打印类
 */

public final class BleLog {

    private static String defaultTag = "BleLib";
    public static boolean isPrint = true;

    public static void d(String msg) {
        if (isPrint && msg != null) {
            Log.d(defaultTag, msg);
        }
    }

    public static void i(String msg) {
        if (isPrint && msg != null) {
            Log.i(defaultTag, msg);
        }
    }

    public static void w(String msg) {
        if (isPrint && msg != null) {
            Log.w(defaultTag, msg);
        }
    }

    public static void e(String msg) {
        if (isPrint && msg != null) {
            Log.e(defaultTag, msg);
        }
    }

}
