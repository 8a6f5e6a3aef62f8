/*
 * Starts a payment order and queries its status on the payment server, reporting each outcome
 * through the two callback interfaces. openPay checks the request and parent merchant numbers,
 * stores them and the callback in static fields, resets the first-query flag, and then
 * createPayOrder builds a signed payload with PayUtil.initParam and posts it on a new thread.
 * queryOrderInfo reads the same stored numbers, or sets them through its four-argument overload.
 * The first query after openPay is handled leniently: a failed request, or an order still in
 * TH_ORDER_SUCCESS, is reported as pending rather than as an error or result. showLoading and
 * early parameter failures run on the caller's thread, while network results arrive on the
 * background thread.
 */
package com.peltero.facepaysdk.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.peltero.facepaysdk.api.ApiPath;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 支付管理
 */
public class PayManager {

    private static final String TAG = PayManager.class.getSimpleName();
    /**
     * Shared by order creation and both queryOrderInfo overloads, so a query without numbers uses
     * whatever openPay or the four-argument overload stored last.
     */
    private static String mRequestNo;
    private static String mParentMerchantNo;
    private static PayCreateCallback mPayCreateCallback;
    /**
     * Stays false until the first status query's background request finishes, and openPay resets
     * it, so each new order gets one lenient first query.
     */
    private static boolean hasQueryOrderOnce = false;

    /**
     * 发起支付下单
     * @param activity 当前activity
     * @param requestNo 请求编号
     * @param parentMerchantNo 父商户编号
     * @param payCreateCallback 下单结果回调
     */
    public static void openPay(Context activity,String payWay, String requestNo, String parentMerchantNo, PayCreateCallback payCreateCallback) {
        // 参数异常判断
        if (TextUtils.isEmpty(requestNo) || TextUtils.isEmpty(parentMerchantNo)) {
            if (payCreateCallback != null) {
                payCreateCallback.createOrderFailed("下单参数异常");
            }
            return;
        }
        Log.i(TAG, requestNo + " " + parentMerchantNo);
        // These fields must be set before createPayOrder runs, because it reads them rather than
        // taking the numbers as arguments.
        mRequestNo = requestNo;
        mParentMerchantNo = parentMerchantNo;
        mPayCreateCallback = payCreateCallback;
        hasQueryOrderOnce = false;
        createPayOrder(activity, payWay);
    }

    /**
     *  创建订单
     */
    private static void createPayOrder(Context activity, String payWay) {
        HashMap<String, String> params = new HashMap<>();
        params.put("requestNo", mRequestNo);
        params.put("sourceType", "AGGREGATE_PAY");
        params.put("payWay", payWay);
        params.put("parentMerchantNo", mParentMerchantNo);
        // initParam returns an empty string on any exception, and the check below turns that into
        // a createOrderFailed call.
        String data = PayUtil.initParam(activity, mParentMerchantNo, PayUtil.createBizParams(params));
        if (TextUtils.isEmpty(data)) {
            if (mPayCreateCallback != null) {
                mPayCreateCallback.createOrderFailed("下单参数异常");
            }
            return;
        }
        // Runs on the caller's thread before the request starts.
        if (mPayCreateCallback != null) {
            mPayCreateCallback.showLoading();
        }
        new Thread() {
            @Override
            public void run() {
                // first is true only for HTTP 200 with a top-level code of MT00000; second holds
                // the response body, or an empty string when there is no usable response.
                Pair<Boolean, String> result = PayUtil.sendPostMessage(ApiPath.AGGREGATE_PAY, data, "UTF-8");
                if (result.first) {
                    // The callback field is read when the response arrives, so a later openPay
                    // that replaced it would receive this order's result.
                    if (mPayCreateCallback != null) {
                        mPayCreateCallback.createOrderSuccess(result.second);
                    }
                } else {
                    if (mPayCreateCallback != null) {
                        mPayCreateCallback.createOrderFailed(result.second);
                    }
                }
            }
        }.start();
    }

    /**
     *  查询订单信息
     */
    public static void queryOrderInfo(Context activity, String requestNo, String parentMerchantNo, PayResultCallback callback) {
        // Overwrites the shared numbers, so later two-argument queries look up this order.
        mParentMerchantNo = parentMerchantNo;
        mRequestNo = requestNo;
        queryOrderInfo(activity, callback);
    }

    /**
     *  查询订单信息
     */
    public static void queryOrderInfo(Context activity, PayResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // The stored request number is sent as the order id.
        params.put("orderId", mRequestNo);
        String data = PayUtil.initParam(activity, mParentMerchantNo, PayUtil.createBizParams(params));
        Log.i(TAG, "data " + data);
        if (TextUtils.isEmpty(data)) {
            if (callback != null) {
                callback.payOrderError("查询订单状态参数异常");
            }
            return;
        }
        if (callback != null) {
            callback.showLoading();
        }
        new Thread() {
            @Override
            public void run() {
                Pair<Boolean, String> result = PayUtil.sendPostMessage(ApiPath.QUERY_ORDER_INFO, data, "UTF-8");
                if (result.first) {
                    if (callback != null) {
                        // After the first completed query, successful bodies are passed through
                        // unchanged.
                        if (hasQueryOrderOnce) {
                            callback.payOrderResult(result.second);
                        } else {
                            // 首次查询且状态为TH_ORDER_SUCCESS时回调待支付
                            try {
                                JSONObject jsonData = new JSONObject(result.second);
                                // For example, a first reply with code MT00000 and orderStatus
                                // TH_ORDER_SUCCESS gives payOrderPending, and any other status
                                // gives payOrderResult; a missing orderStatus makes getString
                                // throw and ends in payOrderError.
                                if ("TH_ORDER_SUCCESS".equalsIgnoreCase(jsonData.getString("orderStatus"))) {
                                    callback.payOrderPending();
                                } else {
                                    callback.payOrderResult(result.second);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.payOrderError("系统异常");
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        if (hasQueryOrderOnce) {
                            callback.payOrderError(result.second);
                        } else {
                            // On the first query, a non-200 reply, a non-MT00000 code or a network
                            // error counts as pending instead of an error.
                            callback.payOrderPending();
                        }
                    }
                }
                // Set after every branch, including the JSON error path, so from the second query
                // on, errors and results are reported as they are.
                hasQueryOrderOnce = true;
            }
        }.start();
    }

    /**
     * 下单回调接口
     */
    public interface PayCreateCallback {
        /**
         * Called before the request thread starts and only when the payload was built.
         */
        void showLoading();
        void createOrderFailed(String s);
        void createOrderSuccess(String s);
    }

    /**
     * 支付结果回调接口
     */
    public interface PayResultCallback {
        /**
         * Called on the caller's thread before the status request is sent.
         */
        void showLoading();
        void payOrderError(String s);
        void payOrderResult(String s);
        void payOrderPending();
    }
}
