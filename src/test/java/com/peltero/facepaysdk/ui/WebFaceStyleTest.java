/*
 * Checks that the style setting decides which web screen a face call opens, and that the screen's
 * closePage hands its params back to the calling script as payResult. Each path sets the style
 * through the script host and calls a module method. It then takes the next started intent,
 * launches it and drives the JavaScript interface registered under "MTAppJsbridge". The style
 * lives in the SDK's environment singleton and outlives each call, so every path puts it back to
 * 0.
 */
package com.peltero.facepaysdk.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.peltero.facepaysdk.R;
import com.peltero.testing.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebFaceStyleTest {
    private TestSupport.Host host;

    @Before
    public void setUp() throws Exception {
        TestSupport.gateway();
        host = new TestSupport.Host();
    }

    @Test
    public void styleChoosesTheWebScreenAndItsClosePageAnswersTheScript() throws Exception {
        // With style 0 both methods open WebFacePayActivity. With style 1 startWebFacePay opens
        // the PaymentActivity cashier and startWebFace opens WebPortraitActivity.
        closesWithPayResult("startWebFacePay", 0, WebFacePayActivity.class);
        closesWithPayResult("startWebFace", 0, WebFacePayActivity.class);
        closesWithPayResult("startWebFacePay", 1, PaymentActivity.class);
        closesWithPayResult("startWebFace", 1, WebPortraitActivity.class);
    }

    @Test
    public void eachScriptHearsOnlyTheCashierItOpened() throws Exception {
        // Under style 1 the face call and the pay call both open a PaymentActivity cashier, so
        // only the script bookkeeping tells their answers apart.
        host.call("setStyle", new JSONObject().put("style", 1));
        TestSupport.Script face = host.call("startWebFacePay", order("RF1"));
        // The face cashier's intent is taken off the started queue but never launched, so the next
        // nextStarted returns the pay cashier.
        TestSupport.nextStarted();
        TestSupport.Script pay = host.call("startPay", order("RP1"));
        // Closing the pay cashier with code 0 answers the pay script with payWay FACEPAY_SDK_YP,
        // while the face script stays unanswered.
        closePage(TestSupport.nextStarted());
        TestSupport.await(pay::answered);
        assertEquals("FACEPAY_SDK_YP", pay.success.get(0).getString("payWay"));
        assertFalse(face.answered());

        // Same pair in reverse order: the pay cashier is left open and the face cashier is closed,
        // so only the face script gets the raw close params as payResult.
        pay = host.call("startPay", order("RP2"));
        TestSupport.nextStarted();
        face = host.call("startWebFacePay", order("RF2"));
        closePage(TestSupport.nextStarted());
        TestSupport.await(face::answered);
        assertEquals("{\"code\":\"0\"}", face.success.get(0).getString("payResult"));
        assertFalse(pay.answered());
        host.call("setStyle", new JSONObject().put("style", 0));
    }

    private static JSONObject order(String requestNo) throws Exception {
        // orderInfo is sent as a JSON string, not a nested object, next to parentMerchantNo.
        String order = new JSONObject().put("requestNo", requestNo).put("orderAmount", "1.00").toString();
        return new JSONObject().put("orderInfo", order).put("parentMerchantNo", "P1");
    }

    /** The cashier's page closes it with code 0. */
    private static void closePage(Intent cashier) throws Exception {
        // The bridge is cast to PaymentActivity.JsBridge, so this helper suits cashier intents
        // only.
        Activity a = TestSupport.launch(cashier).get();
        ((PaymentActivity.JsBridge) shadowOf((WebView) a.findViewById(R.id.webview))
                .getJavascriptInterface("MTAppJsbridge")).closePage("{\"code\":\"0\"}");
    }

    private void closesWithPayResult(String method, int style, Class<?> screen) throws Exception {
        host.call("setStyle", new JSONObject().put("style", style));
        // The requestNo carries the style (RW0 or RW1) and goes into the close params as well, so
        // the returned payResult can be compared verbatim.
        TestSupport.Script s = host.call(method, order("RW" + style));
        Intent intent = TestSupport.nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity a = TestSupport.launch(intent).get();
        // Robolectric's WebView shadow returns the object added under that interface name, and its
        // class shows which screen is running.
        Object bridge = shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("MTAppJsbridge");
        String params = "{\"code\":\"0\",\"requestNo\":\"RW" + style + "\"}";
        // Each screen registers its own JsBridge type. The final branch, reached for the
        // WebPortraitActivity case, expects WebFacePayFullActivity.JsBridge.
        if (bridge instanceof WebFacePayActivity.JsBridge) {
            ((WebFacePayActivity.JsBridge) bridge).closePage(params);
        } else if (bridge instanceof PaymentActivity.JsBridge) {
            ((PaymentActivity.JsBridge) bridge).closePage(params);
        } else {
            ((WebFacePayFullActivity.JsBridge) bridge).closePage(params);
        }
        TestSupport.await(s::answered);
        // Exactly one success answer: closing must not answer the script twice.
        assertEquals(1, s.success.size());
        assertEquals(params, s.success.get(0).getString("payResult"));
        // closePage also finishes the screen.
        assertTrue(a.isFinishing());
        host.call("setStyle", new JSONObject().put("style", 0));
    }
}
