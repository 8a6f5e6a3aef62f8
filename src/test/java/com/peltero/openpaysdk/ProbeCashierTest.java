package com.peltero.openpaysdk;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.peltero.facepaysdk.R;
import com.peltero.facepaysdk.ui.PaymentActivity;
import com.peltero.testing.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeCashierTest {
    @Test
    public void cashier() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestSupport.gateway();
        TestSupport.Host host = new TestSupport.Host();
        JSONObject order = new JSONObject().put("requestNo", "R1").put("orderAmount", "9.90")
                .put("payWays", new JSONArray().put(new JSONObject().put("payWay", "UNIONPAY_SDK_YP").put("slogan", "减1元")));
        TestSupport.Script s = host.call("startPay", new JSONObject().put("orderInfo", order.toString()).put("parentMerchantNo", "P1"));
        Intent i = TestSupport.nextStarted();
        assertEquals(PaymentActivity.class.getName(), i.getComponent().getClassName());
        PaymentActivity a = TestSupport.<PaymentActivity>launch(i).get();
        View rl1 = a.findViewById(R.id.rl_pay_way_1);
        assertEquals(View.VISIBLE, rl1.getVisibility());
        assertEquals("云闪付", ((TextView) a.findViewById(R.id.tv_pay_way_1)).getText().toString());
        rl1.performClick();
        TestSupport.await(() -> { Intent n = TestSupport.nextStarted(); System.out.println("started " + n); return n != null; });
    }
}
