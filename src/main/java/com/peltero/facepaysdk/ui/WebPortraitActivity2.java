/*
 * Launch helpers for WebPortraitActivity2, which takes all of its behaviour from PaymentActivity;
 * both overloads put the order info and parent merchant number into the intent under the inherited
 * extra keys.
 */
package com.peltero.facepaysdk.ui;

import android.content.Context;
import android.content.Intent;

import com.peltero.facepaysdk.listener.OnFacePayResultListener;

public class WebPortraitActivity2 extends PaymentActivity {

    /**
     * Leaves the inherited static listener as it was, and stores orderInfo unchanged.
     */
    public static void startMe(Context context, String orderInfo, String parentMerchantNo) {
        Intent intent = new Intent(context, WebPortraitActivity2.class);
        intent.putExtra(ORDER_INFO, orderInfo);
        intent.putExtra(PARENT_MERCHANT_NO, parentMerchantNo);
        context.startActivity(intent);
    }

    public static void startMe(Context context, String orderInfo, String parentMerchantNo, OnFacePayResultListener onFacePayResultListener) {
        // Assigned through the class name, so the listener is static and shared with the parent
        // class beyond this call.
        WebPortraitActivity2.onFacePayResultListener = onFacePayResultListener;
        Intent intent = new Intent(context, WebPortraitActivity2.class);
        intent.putExtra(ORDER_INFO, orderInfo);
        intent.putExtra(PARENT_MERCHANT_NO, parentMerchantNo);
        context.startActivity(intent);
    }
}
