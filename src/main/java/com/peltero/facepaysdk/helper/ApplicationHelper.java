/*
 * Holds one context in a static field. WalletManager's start methods call init with the
 * application context before launching an activity, and getContext returns null until init has
 * run.
 */
package com.peltero.facepaysdk.helper;

import android.content.Context;

public class ApplicationHelper {

    private static Context sContext;

    private static class SingleHolder {
        private static final ApplicationHelper INSTANCE = new ApplicationHelper();
    }

    public static ApplicationHelper getInstance() {
        return ApplicationHelper.SingleHolder.INSTANCE;
    }

    public void init(Context context) {
        sContext = context;
    }

    public Context getContext() {
        return sContext;
    }
}
