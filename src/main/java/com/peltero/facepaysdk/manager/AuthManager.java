/*
 * Sends face-capture results to the server for two flows: opening face payment for a member
 * (authUser) and matching a face against a member (verfyUser). Each builds a flat field map from
 * the captured image map and the caller's JSON params. PayUtil.initParam turns that map into a
 * request string, and an empty string is reported as a failure at once. Otherwise the method
 * signals loading and posts the request on a new background thread, so every success or fail
 * callback after the post arrives on that thread rather than the caller's.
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

public class AuthManager {

    private static final String TAG = AuthManager.class.getSimpleName();

    //刷脸开通
    public static void authUser(final Context context, final String parentMerchantNo, final String params, final HashMap<String, String> imageMap, final AuthResultListener authResultListener) {
        HashMap<String, String> map = new HashMap<>();
        // Only the image stored under "bestImage0" is sent; imageMap must be non-null, or this
        // line throws before any listener is called.
        map.put("faceImageFirst", imageMap.get("bestImage0"));
        // A missing key, or a params string that is not valid JSON, yields "" through
        // getParamValue rather than an exception.
        map.put("name", getParamValue(params, "name"));
        map.put("certificateNo", getParamValue(params, "certificateNo"));
        map.put("parentMerchantNo", parentMerchantNo);
        // An absent or empty appId in params falls back to the APPID constant.
        map.put("appId", TextUtils.isEmpty(getParamValue(params, "appId")) ? APPID : getParamValue(params, "appId"));
        map.put("outMemberNo", getParamValue(params, "outMemberNo"));

        final String data = PayUtil.initParam(context, parentMerchantNo, PayUtil.createBizParams(map));
        Log.i(TAG, "data " + data);

        // Empty data means the request could not be built; authFail then fires synchronously on
        // the calling thread and no thread is started.
        if (TextUtils.isEmpty(data)) {
            if (authResultListener != null) {
                authResultListener.authFail(" 认证参数异常");
            }
            return;
        }

        // showLoading runs on the caller's thread before the request thread starts, so it always
        // comes before the success or fail callback.
        if (authResultListener != null) {
            authResultListener.showLoading();
        }

        new Thread() {
            @Override
            public void run() {
                Pair<Boolean, String> result = PayUtil.sendPostMessage(ApiPath.PALY_FACE_AUTH, data, "UTF-8");
                // result.first chooses the branch, and result.second is passed on unchanged in
                // both cases, whether it holds response text or a failure message.
                if (result.first) {
                    if (authResultListener != null) {
                        authResultListener.authSuccess(result.second);
                    }
                } else {
                    if (authResultListener != null) {
                        authResultListener.authFail(result.second);
                    }
                }
            }
        }.start();
    }


    /*人脸验证*/
    public static void verfyUser(final Context context, final String parentMerchantNo, final String params, final HashMap<String, String> imageMap, final VerfyResultListener verfyResultListener) {
        HashMap<String, String> map = new HashMap<>();
        // The verify request sends only the image, merchant number, appId and outMemberNo; name
        // and certificateNo are left out.
        map.put("faceImageFirst", imageMap.get("bestImage0"));
        map.put("parentMerchantNo", parentMerchantNo);
        map.put("appId", TextUtils.isEmpty(getParamValue(params, "appId")) ? APPID : getParamValue(params, "appId"));
        map.put("outMemberNo", getParamValue(params, "outMemberNo"));

        final String data = PayUtil.initParam(context, parentMerchantNo, PayUtil.createBizParams(map));
        Log.i(TAG, "data " + data);

        if (TextUtils.isEmpty(data)) {
            if (verfyResultListener != null) {
                verfyResultListener.resultFail(" 认证参数异常");
            }
            return;
        }

        if (verfyResultListener != null) {
            verfyResultListener.showLoading();
        }

        new Thread() {
            @Override
            public void run() {
                Pair<Boolean, String> result = PayUtil.sendPostMessage(ApiPath.PLAY_FACE_MATCH, data, "UTF-8");
                if (result.first) {
                    if (verfyResultListener != null) {
                        verfyResultListener.resultSuccess(result.second);
                    }
                } else {
                    if (verfyResultListener != null) {
                        verfyResultListener.resultFail(result.second);
                    }
                }
            }
        }.start();
    }


    public interface AuthResultListener {

        void showLoading();

        void authSuccess(String result);

        void authFail(String result);

    }


    public interface VerfyResultListener {

        void showLoading();

        void resultSuccess(String result);

        void resultFail(String result);
    }


    public static String getParamValue(String params, String key) {
        // Parses params afresh on each call and returns the key's value as a string; an absent key
        // or a JSONException returns "".
        try {
            JSONObject result = new JSONObject(params);
            if (result.has(key)) {
                return result.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


    private static final String APPID = "mt_face_prior";

}
