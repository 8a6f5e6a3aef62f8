/*
 * Reads the current screen width in pixels from the context's display metrics.
 */
package com.peltero.facepaysdk.manager;

import android.content.Context;

public class DeviceUtils {

    /**
     * 屏幕宽度（像素）
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
