package com.uzmap.pkg.uzmodules.uzWxPay;

import android.content.Context;

/**
 * Stand-in for the APICloud WeChat pay module's helper (host program). The WeChat app id comes from
 * the app's own settings, read the same way as the WeChat module's helper does.
 */
public class Util {

    public static String getAppId(Context context) {
        return com.uzmap.pkg.uzmodules.uzWx.utils.Util.getAppId(context);
    }
}
