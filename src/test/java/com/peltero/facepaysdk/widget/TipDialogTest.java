/*
 * Exercises TipDialog on a plain Robolectric activity: creation through createTipDialog, hiding of
 * an empty title or message, HTML in the message, the default message text size and colour, and
 * the cancel and single buttons, both of which dismiss the dialog.
 */
package com.peltero.facepaysdk.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.peltero.facepaysdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TipDialogTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a freshly set-up host activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void showsTitleAndMessageAndCancelDismisses() {
        TipDialog dialog = TipDialog.createTipDialog(activity, "余额", "余额不足");
        dialog.show();
        // The views are found through the dialog, since its content view holds the title, message
        // and buttons.
        TextView title = dialog.findViewById(R.id.txt_dialog_title);
        TextView message = dialog.findViewById(R.id.txt_dialog_content);
        assertEquals("余额", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("余额不足", message.getText().toString());
        dialog.findViewById(R.id.btn_bottom_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void htmlMessageUntitledStyleAndEmptyMessage() {
        // An empty title hides the title view. The font tag is parsed as HTML, so the message text
        // compares without markup.
        TipDialog dialog = TipDialog.createTipDialog(activity, "", "请<font color='#ff0000'>重试</font>");
        TextView title = dialog.findViewById(R.id.txt_dialog_title);
        TextView message = dialog.findViewById(R.id.txt_dialog_content);
        assertEquals("请重试", message.getText().toString());
        assertEquals(View.GONE, title.getVisibility());
        // 16sp is converted with the activity's own display metrics and compared in pixels, with
        // 0.01 tolerance for float rounding.
        float px16 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                activity.getResources().getDisplayMetrics());
        assertEquals(px16, message.getTextSize(), 0.01f);
        // Opaque ARGB colour 0xff333333 is the default message colour.
        assertEquals(0xff333333, message.getCurrentTextColor());

        // An empty message hides the message view itself, not just its text.
        dialog.setMessage("");
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void singleButtonClosesThenRunsItsListener() {
        boolean[] clicked = new boolean[1];
        TipDialog dialog = TipDialog.createTipDialog(activity, "提示", "网络异常");
        // setSingleBtnText returns the dialog, which allows the chained listener call.
        dialog.setSingleBtnText("知道了").setOnSingleBtnListener(v -> clicked[0] = true);
        dialog.show();
        // One click both dismisses the dialog and runs the listener.
        dialog.findViewById(R.id.btn_single).performClick();
        assertTrue(clicked[0]);
        assertFalse(dialog.isShowing());
    }
}
