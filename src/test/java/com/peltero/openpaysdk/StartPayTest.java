/*
 * Drives startPay end to end through PaymentActivity for each pay way. Covered are the cashier
 * layout, face pay, WeChat SDK and mini program, Alipay SDK and mini program, the UnionPay plugin,
 * and argument rejection. pay() builds the call, screen() launches the cashier, and next() waits
 * for each following started intent. Activity results are delivered with receiveResult, and the
 * PaymentGateway stub's order status, set before the result arrives, decides the final answer.
 * setUp clears the auth code, so signs checked here carry none.
 */
package com.peltero.openpaysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paygate.stub.PaymentGateway;
import com.peltero.facepaysdk.R;
import com.peltero.facepaysdk.manager.EnvironmentManager;
import com.peltero.facepaysdk.manager.FaceSelectEnum;
import com.peltero.facepaysdk.manager.FaceSelectManager;
import com.peltero.facepaysdk.ui.MTPayActivity;
import com.peltero.facepaysdk.ui.PaymentActivity;
import com.peltero.libfaceapi.ui.FaceDetectTransActivity;
import com.peltero.testing.TestSupport;
import com.unionpay.UPPayPluginActivity;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartPayTest {
    private static final String P = "P1";
    /**
     * The four cashier slots, filled in the order of the order's payWays.
     */
    private static final int[] RL = {R.id.rl_pay_way_1, R.id.rl_pay_way_2, R.id.rl_pay_way_3, R.id.rl_pay_way_4};
    private TestSupport.Host host;
    private Intent started;

    @Before
    public void setUp() throws Exception {
        TestSupport.gateway();
        host = new TestSupport.Host();
        EnvironmentManager.getInstance().setDisplayHorizontal(false);
        host.call("setAuthCode", new JSONObject().put("authCode", ""));
    }

    @Test
    public void cashierShowsUpToFourPayWaysFromTheOrder() throws Exception {
        // Five ways are given but only four slots exist, so the fifth way has no row. The first
        // way carries a slogan.
        JSONArray ways = ways("FACEPAY_SDK_YP", "WECHATPAY_SDK_WX", "ALIPAY_SDK_ZFB", "UNIONPAY_SDK_YP", "AliPAY_MP_YP");
        ways.getJSONObject(0).put("slogan", "减1元");
        pay("R1", null, ways);
        PaymentActivity a = screen();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_cashier).getVisibility());
        assertEquals("9.90", ((TextView) a.findViewById(R.id.tv_order_amount)).getText().toString());
        String[] names = {"刷脸支付", "微信支付", "支付宝", "云闪付"};
        int[] icons = {R.drawable.type_face_pay, R.drawable.type_wx_pay, R.drawable.type_zfb_pay, R.drawable.type_union_pay};
        for (int i = 0; i < 4; i++) {
            RelativeLayout rl = a.findViewById(RL[i]);
            assertEquals(View.VISIBLE, rl.getVisibility());
            assertEquals(icons[i], shadowOf(rl.getChildAt(0).getBackground()).getCreatedFromResId());
            assertEquals(names[i], ((TextView) rl.getChildAt(1)).getText().toString());
            // Child 0 shows the icon, child 1 the name, and child 2 the slogan box, which is
            // visible only in the row whose way has a slogan.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, rl.getChildAt(2).getVisibility());
        }
        LinearLayout slogan = (LinearLayout) ((RelativeLayout) a.findViewById(RL[0])).getChildAt(2);
        assertEquals("减1元", ((TextView) slogan.getChildAt(0)).getText().toString());

        // A BANK_CARD_YP way still takes the first slot but hides it, so UnionPay lands in the
        // second slot. Slots follow list position, not the number of shown ways.
        pay("R2", null, ways("BANK_CARD_YP", "UNIONPAY_SDK_YP"));
        a = screen();
        assertEquals(View.GONE, a.findViewById(RL[0]).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(RL[1]).getVisibility());
        assertEquals("云闪付", ((TextView) ((RelativeLayout) a.findViewById(RL[1])).getChildAt(1)).getText().toString());
        for (int i = 2; i < 4; i++) {
            // Unused slots are only required not to be visible, which allows either GONE or
            // INVISIBLE.
            assertNotEquals(View.VISIBLE, a.findViewById(RL[i]).getVisibility());
        }
    }

    @Test
    public void facePayScansWithTheClarityAndEndsInSuccessOnceTheGatewayPays() throws Exception {
        TestSupport.frontCamera();
        FaceSelectManager.setSelect(FaceSelectEnum.BD);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Clarity 1 must reach the face screen as its FACE_CLARITY extra.
        host.call("setFaceClarity", new JSONObject().put("faceClarity", 1));
        TestSupport.Script s = pay("RF", "FACEPAY_SDK_YP", null);
        screen();
        // The guide popup appears asynchronously, so the test polls until the application shadow
        // has recorded one.
        TestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        guide.getContentView().findViewById(R.id.btn_guide_pay).performClick();
        Intent face = next();
        assertEquals(FaceDetectTransActivity.class.getName(), face.getComponent().getClassName());
        assertEquals(1, face.getIntExtra(FaceDetectTransActivity.FACE_CLARITY, 0));
        // The stub is told the face pay is paid before the frame is fed, so the scan ends in
        // SUCCESS.
        PaymentGateway.setFacePayPaid(true);
        TestSupport.feed(TestSupport.launch(face).get(), TestSupport.frame(7));
        assertResult(s, "SUCCESS", "FACEPAY_SDK_YP", "支付成功");
        host.call("setFaceClarity", new JSONObject().put("faceClarity", 0));
    }

    @Test
    public void wechatSdkPaysInMTPayActivityThenTheOrderQueryDecides() throws Exception {
        TestSupport.Script s = pay("RW", "WECHATPAY_SDK_WX", null);
        PaymentActivity a = screen();
        Intent wx = next();
        assertEquals(MTPayActivity.class.getName(), wx.getComponent().getClassName());
        // The orderInfo extra holds the WeChat request: partnerId is the merchant number,
        // packageValue is fixed, and prepayId starts with "wx".
        JSONObject order = new JSONObject(wx.getStringExtra("orderInfo"));
        assertEquals(P, order.getString("partnerId"));
        assertEquals("Sign=WXPay", order.getString("packageValue"));
        assertTrue(order.getString("prepayId").startsWith("wx"));
        // back from WeChat: the second resume finishes with RESULT_OK
        ActivityController<MTPayActivity> mt = TestSupport.launch(wx);
        mt.pause().resume();
        assertTrue(mt.get().isFinishing());
        // The status is set before the cashier receives the result, so the order query that
        // follows sees SUCCESS.
        PaymentGateway.setOrderStatus("RW", "SUCCESS");
        // MTPayActivity's own result code is forwarded to the cashier.
        shadowOf(a).receiveResult(wx, shadowOf(mt.get()).getResultCode(), null);
        assertResult(s, "SUCCESS", "WECHATPAY_SDK_WX", "支付成功");
    }

    @Test
    public void wechatMiniProgramFromTheCashierCarriesTheItemsIds() throws Exception {
        // A mini program way carries its own wxAppId and wxOriginalId, and these become
        // MTPayActivity extras.
        JSONArray ways = new JSONArray().put(new JSONObject().put("payWay", "WECHATPAY_MP_YP")
                .put("wxAppId", "wxA2").put("wxOriginalId", "gh_2"));
        TestSupport.Script s = pay("RM", null, ways);
        PaymentActivity a = screen();
        a.findViewById(RL[0]).performClick();
        Intent mp = next();
        assertEquals(MTPayActivity.class.getName(), mp.getComponent().getClassName());
        assertEquals("gh_2", mp.getStringExtra("wxOriginalId"));
        assertEquals("wxA2", mp.getStringExtra("wxAppId"));
        assertEquals("RM", mp.getStringExtra("requestNo"));
        assertEquals(P, mp.getStringExtra("parentMerchantNo"));
        PaymentGateway.setOrderStatus("RM", "SUCCESS");
        shadowOf(a).receiveResult(mp, Activity.RESULT_OK, null);
        assertResult(s, "SUCCESS", "WECHATPAY_MP_YP", "支付成功");
    }

    @Test
    public void alipaySdkFailureEndsInTheCallbackButTheCashierShowsItselfAgain() throws Exception {
        // Pinned first, so this test's payV2 call gets the duplicate answer.
        alipayAnswersDuplicate();
        TestSupport.Script s = pay("RA", "ALIPAY_SDK_ZFB", null);
        screen();
        TestSupport.await(s::answered);
        JSONObject r = s.success.get(0);
        assertEquals("FAIL", r.getString("resultStatus"));
        assertEquals("ALIPAY_SDK_ZFB", r.getString("payWay"));
        assertEquals("重复请求", r.getString("message"));

        // Through the cashier, the same failure hides the cashier while paying and then shows it
        // again, without answering the script or finishing the screen.
        TestSupport.Script c = pay("RA2", null, ways("ALIPAY_SDK_ZFB"));
        PaymentActivity a = screen();
        View cashier = a.findViewById(R.id.rl_cashier);
        a.findViewById(RL[0]).performClick();
        assertEquals(View.GONE, cashier.getVisibility());
        TestSupport.await(() -> cashier.getVisibility() == View.VISIBLE);
        assertFalse(c.answered());
        assertFalse(a.isFinishing());

        // ordering refused at once (no parentMerchantNo): the cashier is back, not a blank screen
        String order = new JSONObject().put("requestNo", "RA3").put("payWays", ways("ALIPAY_SDK_ZFB")).toString();
        // startPay itself accepts an empty parentMerchantNo, and the refusal only comes when the
        // way is clicked.
        c = host.call("startPay", new JSONObject().put("orderInfo", order).put("parentMerchantNo", ""));
        a = screen();
        a.findViewById(RL[0]).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_cashier).getVisibility());
        assertFalse(c.answered());
    }

    @Test
    public void alipayMiniProgramOpensAlipayWithTheSignedParamOrToastsWithoutMicroId() throws Exception {
        host.call("setZfbMicroId", new JSONObject().put("zfbMicroId", "2021001"));
        pay("RZ", "AliPAY_MP_YP", null);
        screen();
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getDataString();
        // The URL carries the micro id as appId, and param holds a Base64 JSON envelope.
        String prefix = "alipays://platformapi/startapp?appId=2021001&page=/pages/pay/cashier?param=";
        assertTrue(url, url.startsWith(prefix));
        JSONObject env = new JSONObject(new String(Base64.getDecoder().decode(url.substring(prefix.length())),
                StandardCharsets.UTF_8));
        assertEquals(P, env.getString("parentMerchantNo"));
        JSONObject param = new JSONObject(env.getString("param"));
        assertEquals("RZ", param.getString("requestNo"));
        assertEquals("AliPAY_MP_YP", param.getString("payWay"));
        // bizSign is the md5 of key-value pairs concatenated in key order: bizSystem,
        // parentMerchantNo, payWay, requestNo, sourceType.
        String biz = "{\"bizSign\":\"" + md5("bizSystemSAAS_H5_PAGEparentMerchantNoP1payWayAliPAY_MP_YP"
                + "requestNoRZsourceTypeAGGREGATE_PAY") + "\"}";
        // sign = md5(md5(md5(biz)) + md5(md5(terminal)) + merchant), with no auth code appended
        // since setUp cleared it.
        assertEquals(md5(md5(md5(biz)) + md5(md5(env.getString("terminal"))) + P), env.getString("sign"));

        // With an empty micro id, the call shows a toast and starts nothing, so the queue is
        // empty.
        host.call("setZfbMicroId", new JSONObject().put("zfbMicroId", ""));
        pay("RZ2", "AliPAY_MP_YP", null);
        screen();
        assertEquals("支付宝小程序appId不存在", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.nextStarted());
    }

    @Test
    public void unionPayPluginGetsTheTnAndItsFailOrCancelEndsInFail() throws Exception {
        // A plugin result of fail or cancel answers FAIL without any order status being set.
        assertStatus(unionPay("RU1", "fail", null), "FAIL", "支付失败");
        assertStatus(unionPay("RU2", "cancel", null), "FAIL", "取消支付");
    }

    @Test
    public void orderStatusAfterUnionPaySuccessDecidesTheResult() throws Exception {
        // After a plugin success, the order status decides the answer. No status gives PENDDING,
        // SUCCESS gives SUCCESS, FAIL and TH_ORDER_FAIL give FAIL, NEED_AUTH gives PENDDING with
        // another message, and a reset gateway gives order-not-found.
        assertStatus(unionPay("RS1", "success", null), "PENDDING", "支付订单已提交,具体扣款结果以银行通知为准");
        assertStatus(unionPay("RS2", "success", "SUCCESS"), "SUCCESS", "支付成功");
        assertStatus(unionPay("RS3", "success", "FAIL"), "FAIL", "支付失败");
        assertStatus(unionPay("RS4", "success", "TH_ORDER_FAIL"), "FAIL", "支付失败");
        assertStatus(unionPay("RS5", "success", "NEED_AUTH"), "PENDDING", "支付请求已提交，具体扣款结果请以银行短信通知为准");
        assertStatus(unionPay("RS6", "success", ""), "FAIL", "订单不存在");
    }

    @Test
    public void emptyOrderInfoOrParentMerchantNoIsRejected() throws Exception {
        String user = new JSONObject().put("name", "L").put("certificateNo", "1").put("outMemberNo", "M1").toString();
        // An empty orderInfo is rejected even when a payWay is named. Auth and verify reject an
        // empty parentMerchantNo. All throw synchronously from host.call.
        rejected("startPay", new JSONObject().put("orderInfo", "").put("parentMerchantNo", P), "valid orderInfo is required");
        rejected("startPay", new JSONObject().put("orderInfo", "").put("parentMerchantNo", P).put("payWay", "UNIONPAY_SDK_YP"),
                "valid orderInfo is required");
        rejected("startAuth", new JSONObject().put("userInfo", user).put("parentMerchantNo", ""), "valid parentMerchantNo is required");
        rejected("startVerfy", new JSONObject().put("userInfo", user).put("parentMerchantNo", ""), "valid parentMerchantNo is required");
        // No rejected call started any screen.
        assertNull(TestSupport.nextStarted());
    }

    /** Alipay's payV2 answers 5000 "重复请求" within 3 s (device clock) of its last accepted call: pin that time. */
    private static void alipayAnswersDuplicate() throws Exception {
        // A static long is set reflectively to a value far beyond any real clock reading.
        Field last = Class.forName("com.alipay.sdk.m.y.c").getDeclaredField("b");
        last.setAccessible(true);
        last.setLong(null, Long.MAX_VALUE / 2);
    }

    /** UnionPay through the plugin; orderStatus null leaves the order unpaid, "" forgets it. */
    private JSONObject unionPay(String requestNo, String payResult, String orderStatus) throws Exception {
        TestSupport.Script s = pay(requestNo, "UNIONPAY_SDK_YP", null);
        PaymentActivity a = screen();
        Intent plugin = next();
        assertEquals(UPPayPluginActivity.class.getName(), plugin.getComponent().getClassName());
        // The plugin's tn is 32 lowercase hex characters.
        assertTrue(plugin.getStringExtra("tn").matches("[0-9a-f]{32}"));
        // "" resets the whole stub, dropping every order. null leaves the order as the gateway
        // made it.
        if ("".equals(orderStatus)) {
            PaymentGateway.reset();
        } else if (orderStatus != null) {
            PaymentGateway.setOrderStatus(requestNo, orderStatus);
        }
        // The plugin's outcome travels in the pay_result extra.
        shadowOf(a).receiveResult(plugin, Activity.RESULT_OK, new Intent().putExtra("pay_result", payResult));
        TestSupport.await(s::answered);
        assertEquals("UNIONPAY_SDK_YP", s.success.get(0).getString("payWay"));
        return s.success.get(0);
    }

    /**
     * payWay names a way for direct payment without a cashier click, while payWays fills the
     * cashier rows. Either may be null.
     */
    private TestSupport.Script pay(String requestNo, String payWay, JSONArray payWays) throws Exception {
        JSONObject order = new JSONObject().put("requestNo", requestNo).put("orderAmount", "9.90");
        if (payWays != null) {
            order.put("payWays", payWays);
        }
        JSONObject params = new JSONObject().put("orderInfo", order.toString()).put("parentMerchantNo", P);
        if (payWay != null) {
            params.put("payWay", payWay);
        }
        return host.call("startPay", params);
    }

    private PaymentActivity screen() throws Exception {
        Intent intent = next();
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        return TestSupport.<PaymentActivity>launch(intent).get();
    }

    private Intent next() {
        // Polls until an intent has been started. The field holds it because a lambda cannot
        // assign a local variable.
        TestSupport.await(() -> (started = TestSupport.nextStarted()) != null);
        return started;
    }

    private void rejected(String method, JSONObject params, String message) {
        // host.call must throw at once, and the exception message is compared exactly.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> host.call(method, params));
        assertEquals(message, e.getMessage());
    }

    private static JSONArray ways(String... names) throws Exception {
        JSONArray ways = new JSONArray();
        for (String name : names) {
            ways.put(new JSONObject().put("payWay", name));
        }
        return ways;
    }

    private static void assertResult(TestSupport.Script s, String status, String payWay, String message) throws Exception {
        TestSupport.await(s::answered);
        assertEquals(payWay, s.success.get(0).getString("payWay"));
        assertStatus(s.success.get(0), status, message);
    }

    private static void assertStatus(JSONObject r, String status, String message) throws Exception {
        assertEquals(status, r.getString("resultStatus"));
        assertEquals(message, r.getString("message"));
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
