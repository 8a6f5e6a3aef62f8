/*
 * Dialog with a single message text under a default title, added to the base content area when
 * constructed. Messages containing a font tag are rendered as HTML, and empty ones hide the text.
 * Hiding the title restyles the message instead.
 */
package com.peltero.facepaysdk.widget;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.peltero.facepaysdk.R;
import com.peltero.facepaysdk.manager.DeviceUtils;

public class TipDialog extends BaseDialog {

    private TextView mMessageTxt;


    public TipDialog(Context context) {
        super(context);
        initDialog();
    }


    public TipDialog(Context context, boolean flag) {
        super(context);
        // Reapplies the window attributes the base constructor already set, changing only the
        // width to five sixths of the screen: 1080 px gives 900 px.
        WindowManager.LayoutParams mParams = getWindow().getAttributes();
        mParams.gravity = Gravity.CENTER;
        mParams.dimAmount = 0.3f;
        mParams.width = DeviceUtils.getScreenWidth(getContext()) * 5 / 6;
        mParams.windowAnimations = R.style.DialogAnim;
        getWindow().setAttributes(mParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        initDialog();

    }

    private void initDialog() {
        // Inflated without a parent, then handed to setContent, which adds it to the content area.
        View view = View.inflate(getContext(), R.layout.dialog_single_message, null);
        mMessageTxt = view.findViewById(R.id.txt_dialog_content);
        setTitleText("提示");
        setContent(view);
    }

    public void setTextGravity(int gravity) {
        mMessageTxt.setGravity(gravity);
    }

    public TipDialog setMessageSize(int size) {
        mMessageTxt.setTextSize(size);
        return this;
    }

    public TipDialog setMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            // Only the substring "<font" switches to Html.fromHtml; other markup is shown as
            // literal text.
            if (message.contains("<font")) {
                mMessageTxt.setText(Html.fromHtml(message));
            } else {
                mMessageTxt.setText(message);
            }
        } else {
            // Hidden text is not shown again by a later non-empty message.
            mMessageTxt.setVisibility(View.GONE);
        }
        return this;
    }

    public TipDialog setMessage(SpannableStringBuilder ssb) {
        if (!TextUtils.isEmpty(ssb)) {
            mMessageTxt.setText(ssb);
        } else {
            mMessageTxt.setVisibility(View.GONE);
        }
        return this;
    }

    public TipDialog setMessageGravity(int gravity) {
        mMessageTxt.setGravity(gravity);
        return this;
    }


    public static TipDialog createTipDialog(Context context, String title, String message) {
        TipDialog tipDialog = new TipDialog(context);
        // An empty or null title makes setTitleText call the overridden hideTitleText below, which
        // restyles the message.
        tipDialog.setMessage(message).setTitleText(title);
        // The left button closes the dialog; no other button gets a listener here.
        tipDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
        return tipDialog;
    }

    /**
     * TextView.setTextSize(float) treats the value as scaled pixels.
     */
    public void setTextSize(int dp) {
        mMessageTxt.setTextSize(dp);
    }

    public void setTextColor(int color) {
        mMessageTxt.setTextColor(color);
    }

    public void setTextBold() {
        mMessageTxt.getPaint().setFakeBoldText(true);
    }

    @Override
    public BaseDialog hideTitleText() {
        // With no title, the message gets 16 sp and the fixed colour below before the title is
        // hidden.
        setTextSize(16);
        setTextColor(0xff333333);
        return super.hideTitleText();
    }
}
