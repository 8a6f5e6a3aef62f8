/*
 * Builds a centred, dimmed dialog from one layout with a title, an optional tip image, a content
 * area that callers fill, and either a two-button bar or a single button. Every setter returns the
 * dialog, so calls can be chained before show(). Subclasses reach the title, the single button and
 * the content area directly. hideTitleText can be overridden, so setTitleText with empty text runs
 * a subclass's version. Single-button mode hides the two-button bar and its separators, then shows
 * one line again.
 */
package com.peltero.facepaysdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltero.facepaysdk.R;
import com.peltero.facepaysdk.manager.DeviceUtils;

public class BaseDialog extends Dialog {
    protected TextView mTitleTxt;
    private ImageView mTipImage;
    private Button mCancelBtn;
    private Button mSureBtn;
    protected Button mSingleBtn;
    private LinearLayout mBottomLayout;
    public LinearLayout mContentLayout;

    public BaseDialog(Context context) {
        super(context, R.style.base_dialog);

        // setContentView must run before the findViewById calls, because they search this layout.
        this.setContentView(R.layout.dialog_base);

        mTitleTxt = findViewById(R.id.txt_dialog_title);
        mTitleTxt.getPaint().setFakeBoldText(true);
        mTipImage = findViewById(R.id.img_dialog_tip);
        mCancelBtn = findViewById(R.id.btn_bottom_cancel);
        mSureBtn = findViewById(R.id.btn_bottom_sure);
        mSingleBtn = findViewById(R.id.btn_single);
        mSingleBtn.getPaint().setFakeBoldText(true);
        mContentLayout = findViewById(R.id.layout_bottom_content);
        mBottomLayout = findViewById(R.id.layout_dialog_bottom);

        WindowManager.LayoutParams mParams = getWindow().getAttributes();
        mParams.gravity = Gravity.CENTER;
        mParams.dimAmount = 0.3f;
        // Width is three quarters of the screen width in integer arithmetic: a 1080 px wide screen
        // gives 810 px.
        mParams.width = DeviceUtils.getScreenWidth(getContext()) * 3 / 4;
        mParams.windowAnimations = R.style.DialogAnim;
        getWindow().setAttributes(mParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public BaseDialog setTitleText(String text) {
        // Null or empty text hides the title instead of setting it. A later non-empty call sets
        // the text but does not make the title visible again; that needs showTitleText.
        if (!TextUtils.isEmpty(text)) {
            mTitleTxt.setText(text);
        } else {
            hideTitleText();
        }
        return this;
    }

    public BaseDialog setTitleText(int resId) {
        mTitleTxt.setText(resId);
        return this;
    }

    public BaseDialog hideTitleText() {
        if (mTitleTxt != null && mTitleTxt.getVisibility() == View.VISIBLE) {
            mTitleTxt.setVisibility(View.GONE);
        }
        return this;
    }

    public BaseDialog showTitleText() {
        if (mTitleTxt != null) {
            mTitleTxt.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public BaseDialog setContentImageRes(int resId) {
        mTipImage.setVisibility(View.VISIBLE);
        mTipImage.setImageResource(resId);
        return this;
    }

    public BaseDialog setContent(int layoutResId) {
        // Inflates straight into the content area, after any views already there.
        View.inflate(getContext(), layoutResId, mContentLayout);
        return this;
    }

    public BaseDialog setContent(View view) {
        // A null view is ignored. Repeated calls stack views in the content area.
        if (view != null) {
            mContentLayout.addView(view);
        }
        return this;
    }

    /**
     * Sets the click listener of the left bottom button. It overloads Dialog.setOnCancelListener
     * by parameter type and does not touch the dialog's cancel callback.
     */
    public BaseDialog setOnCancelListener(View.OnClickListener listener) {
        mCancelBtn.setOnClickListener(listener);
        return this;
    }

    public BaseDialog setOnSureListener(View.OnClickListener listener) {
        mSureBtn.setOnClickListener(listener);
        return this;
    }

    public BaseDialog setLeftBtnText(String text) {
        mCancelBtn.setText(text);
        return this;
    }

    public BaseDialog setLeftBtnTextColor(int color) {
        mCancelBtn.setTextColor(color);
        return this;
    }

    public BaseDialog setLeftBtnText(int resId) {
        mCancelBtn.setText(resId);
        return this;
    }

    public BaseDialog setRightBtnText(String text) {
        mSureBtn.setText(text);
        return this;
    }

    public BaseDialog setRightBtnTextColor(int color) {
        mSureBtn.setTextColor(color);
        return this;
    }

    public BaseDialog setRightBtnText(int resId) {
        mSureBtn.setText(resId);
        return this;
    }

    public BaseDialog setSingleBtnTextColor(int color) {
        mSingleBtn.setTextColor(color);
        return this;
    }

    public BaseDialog setSingleBtnText(String text) {
        mSingleBtn.setVisibility(View.VISIBLE);
        mSingleBtn.setText(text);
        // Installs a dismiss-only listener. Calling this after setOnSingleBtnListener or
        // setOnSingleBtnListenerByShop discards their listener, so set those afterwards.
        mSingleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // hideBottomLayout also hides view_layout_line, so the next step shows the line again.
        // Swapping these two steps would leave it hidden.
        hideBottomLayout();
        findViewById(R.id.view_layout_line).setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * 商铺弹框单按钮监听，不关闭弹框
     *
     * @param listener 单按钮点击监听
     */

    public void setOnSingleBtnListenerByShop(View.OnClickListener listener) {

        // Replaces any earlier listener. The dialog stays open unless the listener dismisses it.
        mSingleBtn.setOnClickListener(listener);

    }

    /**
     * 关闭弹框后设置单按钮监听
     *
     * @param listener 单按钮点击监听
     * @return 当前弹框
     */
    public BaseDialog setOnSingleBtnListener(final View.OnClickListener listener) {
        // A click closes the dialog, then runs the listener.
        mSingleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(v);
            }
        });
        return this;
    }

    public LinearLayout getContentLayout() {
        return mContentLayout;
    }

    public BaseDialog hideBottomLayout() {
        // Used alone, this leaves the dialog with no bottom buttons unless setSingleBtnText shows
        // the single one.
        findViewById(R.id.view_layout_line).setVisibility(View.GONE);
        findViewById(R.id.view_dialog_spliter).setVisibility(View.GONE);
        mBottomLayout.setVisibility(View.GONE);
        return this;
    }

}
