package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * Stand-in for the APICloud app engine's web view (host program). The host makes one per page
 * and hands it to each module it creates; here it only carries the Context it belongs to.
 */
public class UZWebView {

    private final Context mContext;

    public UZWebView(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
