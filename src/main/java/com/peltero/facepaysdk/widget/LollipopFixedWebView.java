/*
 * WebView that, on API 21 and 22 only, is built from a configuration context derived from the
 * given context. Every constructor goes through getFixedContext, and other versions receive the
 * context unchanged.
 */
package com.peltero.facepaysdk.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Android 5.0/5.1 上 WebView 用 AppCompat 的 Context 创建时会因资源找不到而崩溃，
 * 这两个版本改用一个新的配置 Context 创建。
 */
public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    private static Context getFixedContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // An empty Configuration overrides no settings; the only change is that a new context
            // object is derived from the given one.
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
