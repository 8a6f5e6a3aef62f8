package com.unionpay;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the UnionPay payment plugin's entry (billing). It starts the plugin's pay screen
 * for a result and pays nothing. The answer comes back to the caller's onActivityResult as the
 * "pay_result" extra ("success", "fail" or "cancel"); this stand-in sets none by itself.
 */
public class UPPayAssistEx {

    /**
     * Request code of the plugin's pay screen.
     */
    public static final int PAY_REQUEST = 10;

    /**
     * @param tn   流水号 (transaction number from the order)
     * @param mode "00" 正式环境, "01" 测试环境
     */
    public static void startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        Intent intent = new Intent(activity, UPPayPluginActivity.class);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, PAY_REQUEST);
    }
}
