package com.peltero.facepaysdk.helper;

import android.content.Context;

public class ApplicationHelper {

    private static Context Instance;

    private static class SingleHolder {
        private static final ApplicationHelper INSTANCE = new ApplicationHelper();
    }

    public static ApplicationHelper getInstance() {
        return ApplicationHelper.SingleHolder.INSTANCE;
    }

    public void init(Context instance) {
        Instance = instance;
    }

    public Context getContext() {
        return Instance;
    }
}
