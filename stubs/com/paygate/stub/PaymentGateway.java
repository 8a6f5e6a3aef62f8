/*
 * Serves an in-memory imitation of the gateway's HTTP API on 127.0.0.1. start creates one server
 * whose single context hands every request under the prefix to serve. serve takes the data field
 * from the form body, base64-decodes the envelope, parses its param string and lets answer pick a
 * reply by path. Unknown paths give 404 with a message, and bodies that fail to decode or parse
 * give 400 with an empty object. Orders, registered faces and match-failure counts live in static
 * maps shared by all requests and kept until reset. answer and the test hooks are synchronized on
 * the class, so requests and hooks see one state.
 */
package com.paygate.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the pay gateway server (billing): the mt-h5-app API that PayUtil.sendPostMessage
 * posts to. Plain and in memory; it moves no money and checks no sign. A request body is
 * data=URL-encoded base64 of {parentMerchantNo, param, terminal, sign}, param being a JSON string.
 * Success is code MT00000.
 */
public class PaymentGateway {

    public static final int PORT = 30247;
    private static final String PREFIX = "/mt-h5-app";

    private static HttpServer server;
    // requestNo -> {orderStatus, payWay}
    private static final Map<String, JSONObject> orders = new HashMap<>();
    // parentMerchantNo_appId_outMemberNo -> registered face image
    private static final Map<String, String> faces = new HashMap<>();
    // parentMerchantNo_appId_outMemberNo -> failed face matches
    private static final Map<String, Integer> matchFails = new HashMap<>();
    private static boolean facePayPaid;

    public static void main(String[] args) throws Exception {
        start(PORT);
        System.out.println("payment gateway stand-in on http://127.0.0.1:" + PORT + PREFIX);
        Thread.currentThread().join();
    }

    /**
     * Starts the server on 127.0.0.1; a second call returns the running one.
     */
    public static synchronized HttpServer start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext(PREFIX + "/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.start();
        }
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Test hook: clears all orders, faces, failure counts and the face pay switch. */
    public static synchronized void reset() {
        orders.clear();
        faces.clear();
        matchFails.clear();
        facePayPaid = false;
    }

    /** Test hook only (no run sets it): searchFaceOrPay then pays the order. */
    public static synchronized void setFacePayPaid(boolean paid) {
        facePayPaid = paid;
    }

    /** Test hook: sets an order's status (e.g. SUCCESS, FAIL, NEED_AUTH), making it if missing. */
    public static synchronized void setOrderStatus(String requestNo, String status) {
        try {
            order(requestNo).put("orderStatus", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject order(String requestNo) {
        if (!orders.containsKey(requestNo)) {
            orders.put(requestNo, new JSONObject());
        }
        return orders.get(requestNo);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject ret;
        int status = 200;
        try {
            String data = "";
            for (String pair : body.split("&")) {
                if (pair.startsWith("data=")) {
                    data = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
            JSONObject envelope = new JSONObject(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8));
            ret = answer(path, envelope.optString("parentMerchantNo"), new JSONObject(envelope.getString("param")));
            if (ret == null) {
                status = 404;
                ret = new JSONObject().put("message", "not found");
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            ret = new JSONObject();
        }
        byte[] out = ret.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static synchronized JSONObject answer(String path, String merchant, JSONObject p) throws JSONException {
        String member = merchant + "_" + p.optString("appId") + "_" + p.optString("outMemberNo");
        switch (path) {
            case "/sdkgateway/wallet/faceSdk/queryDynamicParam":
                return ok().put("forceLocationAuth", "FORCE");
            case "/sdkpay/aggregatePay": {
                String requestNo = p.optString("requestNo");
                String payWay = p.optString("payWay");
                order(requestNo).put("orderStatus", "TH_ORDER_SUCCESS").put("payWay", payWay);
                String token = UUID.randomUUID().toString().replace("-", "");
                JSONObject resultData = new JSONObject();
                if ("WECHATPAY_SDK_WX".equals(payWay)) {
                    String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                    resultData.put("partnerId", merchant)
                            .put("prepayId", "wx" + token)
                            .put("packageValue", "Sign=WXPay")
                            .put("nonceStr", token.substring(0, 16))
                            .put("timeStamp", timeStamp)
                            .put("sign", Integer.toHexString((requestNo + token + timeStamp).hashCode()));
                } else {
                    resultData.put("tn", token);
                }
                return ok().put("requestNo", requestNo).put("resultData", resultData.toString());
            }
            case "/sdkgateway/wallet/order/queryOrderInfo": {
                JSONObject order = orders.get(p.optString("orderId"));
                if (order == null) {
                    return fail("WT18001", "订单不存在");
                }
                return ok().put("orderStatus", order.optString("orderStatus"));
            }
            case "/sdkgateway/wallet/playFaceAuth":
                if (faces.containsKey(member)) {
                    return fail("WT89002", "该用户已开通刷脸");
                }
                faces.put(member, p.optString("faceImageFirst"));
                return ok();
            case "/sdkgateway/wallet/playFaceMatch": {
                String face = faces.get(member);
                if (face != null && face.equals(p.optString("faceImageFirst"))) {
                    return ok();
                }
                // The third failed match for a member, counted since the last reset and not
                // cleared by a successful match, gets WT89004; earlier failures get WT89003.
                int fails = matchFails.containsKey(member) ? matchFails.get(member) + 1 : 1;
                matchFails.put(member, fails);
                if (fails >= 3) {
                    return fail("WT89004", "人脸验证失败次数已达上限");
                }
                return fail("WT89003", face == null ? "用户未开通刷脸" : "人脸比对不通过");
            }
            case "/sdkgateway/wallet/faceAccount":
                return ok().put("haveFaceAccount", faces.containsKey(member));
            case "/sdkpay/selectOrDefaultCardModel/searchFaceOrPay":
                if (!facePayPaid) {
                    return ok().put("retType", "SELECT").put("message", "请选择支付方式");
                }
                order(p.optString("requestNo")).put("orderStatus", "SUCCESS").put("payWay", "FACEPAY_SDK_YP");
                return ok().put("retType", "PAY")
                        .put("createOrderResDTO", ok().put("orderStatus", "SUCCESS"));
            default:
                return null;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", "MT00000");
    }

    private static JSONObject fail(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }
}
