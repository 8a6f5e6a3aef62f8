/*
 * Builds the terminal description and the request signature. getTerminalData serializes the device
 * id, IP, brand, model, OS release and optional coordinates into a JSON string. get2Md5Data turns
 * data into a double-hashed digest, and md5 combines two such digests with the merchant number.
 * The auth code saved by setAuthCode is static state shared by every later signature and goes last
 * in the signed string.
 */
package com.peltero.auth;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.peltero.facepaysdk.manager.ParamUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求签名与终端信息
 * 签名 sign = md5(dataMd5 + terminalMd5 + parentMerchantNo + authCode)，
 * 其中 dataMd5 / terminalMd5 = get2Md5Data(...) = md5(md5(x))，md5 均为小写十六进制
 */
public class BizUtil {

    private static String sAuthCode;

    public static void setAuthCode(String authCode) {
        sAuthCode = authCode;
    }

    public static String getTerminalData(Context context) {
        return getTerminalData(context, null, null);
    }

    /**
     * Null or empty lng and lat are left out of the JSON rather than written as empty strings. A
     * JSONException skips the remaining fields, and the partly filled object is still returned.
     */
    public static String getTerminalData(Context context, String lng, String lat) {
        JSONObject terminal = new JSONObject();
        try {
            terminal.put("terminalType", "android");
            terminal.put("deviceId", DeviceIdUtil.getDeviceId(context));
            terminal.put("ip", IpUtil.getIp(context));
            terminal.put("brand", Build.BRAND);
            terminal.put("model", Build.MODEL);
            terminal.put("osVersion", Build.VERSION.RELEASE);
            if (!TextUtils.isEmpty(lng)) {
                terminal.put("lng", lng);
            }
            if (!TextUtils.isEmpty(lat)) {
                terminal.put("lat", lat);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return terminal.toString();
    }

    /**
     * 两次 md5
     */
    public static String get2Md5Data(String data) {
        return ParamUtil.md5(ParamUtil.md5(data));
    }

    /**
     * 请求签名
     */
    public static String md5(Context context, String dataMd5, String terminalMd5, String parentMerchantNo) {
        // A null merchant number or auth code adds nothing. For example, dataMd5 "d", terminalMd5
        // "t", merchant "M" and no auth code sign the string "dtM".
        return ParamUtil.md5(dataMd5 + terminalMd5
                + (parentMerchantNo == null ? "" : parentMerchantNo)
                + (sAuthCode == null ? "" : sAuthCode));
    }
}
