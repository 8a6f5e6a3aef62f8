/*
 * Holds one static release helper, and the private constructor blocks instances.
 */
package com.peltero.libfaceapi.utils;

import android.hardware.Camera;

/**
 * 相机工具类
 */
@SuppressWarnings("deprecation")
public final class CameraUtils {

    private CameraUtils() {
    }

    /**
     * 释放相机；camera 为 null 时不做任何事，释放时的异常只打印不抛出
     */
    public static void releaseCamera(Camera camera) {
        if (camera == null) {
            return;
        }
        try {
            camera.release();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
