/*
 * Lets the activity's content shrink above the soft keyboard when the window does not resize for
 * it. assistActivity attaches a global layout listener to the first child of the content frame. On
 * each layout pass the listener measures the visible window height and, if it changed, sets the
 * child's height to it or back to MATCH_PARENT.
 */
package com.peltero.facepaysdk.manager;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏/沉浸式窗口下 adjustResize 不生效（Android bug 5497）：
 * 软键盘弹出时把内容布局的高度改为可见区域的高度，收起时恢复。
 */
public class AndroidBug5497Workaround {

    private final View mChildOfContent;
    private int mLastVisibleHeight;

    /**
     * Call after setContentView, because the content frame must already have a child. The new
     * object lives on only through the listener it registers.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeChildOfContent();
            }
        });
    }

    private void resizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        int visibleHeight = visible.bottom - visible.top;
        // Unchanged heights are skipped because requestLayout below triggers another global layout
        // pass. Without this check, every pass would request one more.
        if (visibleHeight == mLastVisibleHeight) {
            return;
        }
        mLastVisibleHeight = visibleHeight;
        int fullHeight = mChildOfContent.getRootView().getHeight();
        ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
        // A keyboard is assumed when more than a quarter of the root height is hidden. With a 2000
        // px root, a visible height of 1200 hides 800 > 500 and shrinks the view; 1900 hides only
        // 100 and keeps MATCH_PARENT.
        if (fullHeight - visibleHeight > fullHeight / 4) {
            // 软键盘弹出：只占可见区域
            params.height = visibleHeight;
        } else {
            // 软键盘收起
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mChildOfContent.requestLayout();
    }
}
