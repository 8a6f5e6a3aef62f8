package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the APICloud app engine's module base class (host program). The host creates a
 * module with its web view and calls the module's jsmethod_* methods.
 */
public class UZModule {

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    /**
     * The Activity (or Context) the web view belongs to.
     */
    public Context context() {
        return mWebView.getContext();
    }
}
