/*
 * A static helper that checks whether the device runs API level 9 or higher.
 */
package com.peltero.libfaceapi.utils;

import android.os.Build;

/**
 * 系统版本判断
 */
public final class APIUtils {

    private APIUtils() {
    }

    /**
     * 是否 Android 2.3 (API 9) 及以上；Camera.getCameraInfo 从此版本起可用
     */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
