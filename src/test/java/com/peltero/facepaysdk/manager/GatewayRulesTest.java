/*
 * Tests the gateway rules of the manager layer: creating and querying orders through PayManager,
 * the face-prior check through CheckFacePriorManager, and the Base64 request envelope and its MD5
 * sign built by PayUtil and ParamUtil. Callbacks may run on worker threads. They append strings to
 * a shared events list under the test's lock, and next(n) waits for n of them before draining the
 * list. The thread of the latest callback is kept so query() can join it before the same order is
 * queried again. The sign is recomputed independently in expectedSign and compared with the one
 * the SDK produced.
 */
package com.peltero.facepaysdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.paygate.stub.PaymentGateway;
import com.peltero.auth.DeviceIdUtil;
import com.peltero.auth.IpUtil;
import com.peltero.facepaysdk.WalletManager;
import com.peltero.testing.TestSupport;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Guarded by this object's lock; record appends and take drains, so each assertion sees only
     * the events since the last drain.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Thread of the most recent callback, set by record; volatile because query() reads it from
     * the test thread.
     */
    private volatile Thread worker;

    @Before
    public void setUp() throws Exception {
        TestSupport.gateway();
        EnvironmentManager.getInstance().setCurrentEnvironment(2);
        // With no auth code, the first envelope in requestEnvelopeAndSign is signed with an empty
        // auth code, as expectedSign(env, "") assumes.
        WalletManager.getInstance().setAuthCode(null);
    }

    @Test
    public void openPayAndQueryOrderRules() throws Exception {
        // A blank requestNo, then a blank merchant number: both fail before openPay returns,
        // because take() below reads the events without waiting.
        PayManager.openPay(ctx, "UNIONPAY_SDK_YP", "", "P1", created());
        PayManager.openPay(ctx, "UNIONPAY_SDK_YP", "R1", "", created());
        assertEquals(List.of("failed 下单参数异常", "failed 下单参数异常"), take());
        // A valid order reports loading and then success asynchronously, hence next(2); the
        // success payload is the order JSON after the "success " prefix.
        PayManager.openPay(ctx, "UNIONPAY_SDK_YP", "R1", "P1", created());
        List<String> ok = next(2);
        assertEquals("loading", ok.get(0));
        JSONObject order = new JSONObject(ok.get(1).substring("success ".length()));
        assertEquals("R1", order.getString("requestNo"));
        assertFalse(new JSONObject(order.getString("resultData")).getString("tn").isEmpty());
        // The first query of an order answers pending and a repeat query answers with the result,
        // so these two calls must stay in this order.
        assertEquals("pending", query("R1"));
        assertEquals("{\"code\":\"MT00000\",\"orderStatus\":\"TH_ORDER_SUCCESS\"}",
                new JSONObject(query("R1").substring("result ".length())).toString());
        // Draining R2's two events keeps them out of the next query's next(1).
        PayManager.openPay(ctx, "UNIONPAY_SDK_YP", "R2", "P1", created());
        next(2);
        // An unknown order follows the same first-pending rule; its repeat query then reports an
        // error with the gateway's code and message.
        assertEquals("pending", query("R404"));
        JSONObject err = new JSONObject(query("R404").substring("error ".length()));
        assertEquals("WT18001", err.getString("code"));
        assertEquals("订单不存在", err.getString("message"));
    }

    @Test
    public void checkFacePriorAsksGatewayThenCaches() throws Exception {
        // A blank outMemberNo, then a blank appId: each yields false synchronously.
        CheckFacePriorManager.check(ctx, "P1", "mt_face_prior", "", open -> record("" + open));
        CheckFacePriorManager.check(ctx, "P1", "", "M1", open -> record("" + open));
        assertEquals(List.of("false", "false"), take());
        // With both values set but no authentication yet, the answer is still false.
        assertEquals("false", check());
        HashMap<String, String> image = new HashMap<>();
        image.put("bestImage0", "aW1n");
        // A successful authUser for member M1 turns the same check to true.
        AuthManager.authUser(ctx, "P1", "{\"name\":\"L\",\"certificateNo\":\"1\",\"outMemberNo\":\"M1\"}", image,
                new AuthManager.AuthResultListener() {
                    public void showLoading() { }
                    public void authSuccess(String r) { record("auth ok"); }
                    public void authFail(String r) { record("auth fail " + r); }
                });
        assertEquals(List.of("auth ok"), next(1));
        assertEquals("true", check());
        // The answer stays true after the gateway is reset, so the positive result is served from
        // a cache rather than from a new gateway call.
        PaymentGateway.reset();
        assertEquals("true", check());
    }

    @Test
    public void requestEnvelopeAndSign() throws Exception {
        HashMap<String, String> biz = new HashMap<>();
        biz.put("requestNo", "R1");
        biz.put("remark", "");
        // The empty remark is passed on so that the rule of skipping empty values in the sign is
        // exercised.
        String data = PayUtil.initParam(ctx, "P1", PayUtil.createBizParams(biz));
        // The envelope must be a single line of Base64, with no wrapped line breaks.
        assertFalse(data.contains("\n") || data.contains("\r"));
        JSONObject env = decode(data);
        // param holds the business fields merged with device fields: terminal type, device id, IP,
        // biz system and version.
        JSONObject param = new JSONObject(env.getString("param"));
        assertEquals("R1", param.getString("requestNo"));
        assertEquals("android", param.getString("terminalType"));
        assertEquals(DeviceIdUtil.getDeviceId(ctx), param.getString("imei"));
        assertEquals(IpUtil.getIp(ctx), param.getString("ip"));
        assertEquals("SAAS_H5_PAGE", param.getString("bizSystem"));
        assertEquals("1.0.3", param.getString("versionId"));
        assertEquals(expectedSign(env, ""), env.getString("sign"));

        // The auth code is appended to the final hash input, so the same request gets a different
        // sign.
        WalletManager.getInstance().setAuthCode("AC9");
        JSONObject signed = decode(PayUtil.initParam(ctx, "P1", PayUtil.createBizParams(biz)));
        assertEquals(expectedSign(signed, "AC9"), signed.getString("sign"));
        assertNotEquals(env.getString("sign"), signed.getString("sign"));

        JSONObject body = new JSONObject().put("orderId", "R1").put("note", "");
        // ParamUtil.getParam keeps the body's JSON text verbatim as param and signs it with the
        // same scheme and the current auth code.
        JSONObject viaParamUtil = decode(ParamUtil.getParam(ctx, "P1", body));
        assertEquals(body.toString(), viaParamUtil.getString("param"));
        assertEquals(expectedSign(viaParamUtil, "AC9"), viaParamUtil.getString("sign"));

        // The answer arrives on a callback, so it is awaited.
        QueryDynamic.query(ctx, "P1", force -> record("force " + force));
        assertEquals(List.of("force true"), next(1));
    }

    /**
     * Decodes a Base64 UTF-8 envelope and checks the two fields that every envelope in these tests
     * shares: merchant P1 and an android terminal.
     */
    private static JSONObject decode(String data) throws Exception {
        JSONObject env = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        assertEquals("P1", env.getString("parentMerchantNo"));
        assertEquals("android", new JSONObject(env.getString("terminal")).getString("terminalType"));
        return env;
    }

    /**
     * Param values sorted by key are joined as key plus value, with empty values skipped:
     * requestNo=R1 and remark="" contribute "requestNoR1" and nothing. The MD5 of that string is
     * wrapped in a bizSign JSON. The final MD5 covers a double MD5 of bizSign, a double MD5 of the
     * terminal JSON, merchant P1 and the auth code. Because the merchant is fixed, only P1
     * envelopes can be checked.
     */
    private static String expectedSign(JSONObject env, String authCode) throws Exception {
        JSONObject param = new JSONObject(env.getString("param"));
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Iterator<String> it = param.keys(); it.hasNext(); ) {
            String k = it.next();
            sorted.put(k, param.getString(k));
        }
        StringBuilder joined = new StringBuilder();
        sorted.forEach((k, v) -> joined.append(v.isEmpty() ? "" : k + v));
        String bizSign = "{\"bizSign\":\"" + md5(joined.toString()) + "\"}";
        return md5(md5(md5(bizSign)) + md5(md5(env.getString("terminal"))) + "P1" + authCode);
    }

    /**
     * Lowercase hex of the UTF-8 MD5 digest; %02x keeps leading zeros, so the result is always 32
     * characters.
     */
    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Each callback records its kind, followed by the payload after a one-word prefix that the
     * tests strip by length.
     */
    private PayManager.PayCreateCallback created() {
        return new PayManager.PayCreateCallback() {
            public void showLoading() { record("loading"); }
            public void createOrderFailed(String s) { record("failed " + s); }
            public void createOrderSuccess(String s) { record("success " + s); }
        };
    }

    /**
     * Returns only the first answer. Joining the callback's thread first lets the next query of
     * the same order see the answered state; without the join the repeat query could still read
     * pending.
     */
    private String query(String requestNo) throws Exception {
        PayManager.queryOrderInfo(ctx, requestNo, "P1", new PayManager.PayResultCallback() {
            public void showLoading() { }
            public void payOrderError(String s) { record("error " + s); }
            public void payOrderResult(String s) { record("result " + s); }
            public void payOrderPending() { record("pending"); }
        });
        String answer = next(1).get(0);
        worker.join(15000); // the query thread marks "queried once" after its callback
        return answer;
    }

    /**
     * Checks member M1 under appId mt_face_prior and waits for the single boolean answer.
     */
    private String check() throws Exception {
        CheckFacePriorManager.check(ctx, "P1", "mt_face_prior", "M1", open -> record("" + open));
        return next(1).get(0);
    }

    /**
     * Synchronized with take and with the await in next, so events appended on worker threads are
     * visible to the test thread.
     */
    private synchronized void record(String event) {
        events.add(event);
        worker = Thread.currentThread();
    }

    /**
     * Copies and clears the list under one lock, so an event recorded during the drain is neither
     * lost nor read twice.
     */
    private synchronized List<String> take() {
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    /**
     * Waits until at least n events exist, then drains all of them, which may be more than n.
     */
    private List<String> next(int n) {
        TestSupport.await(() -> { synchronized (this) { return events.size() >= n; } });
        return take();
    }
}
