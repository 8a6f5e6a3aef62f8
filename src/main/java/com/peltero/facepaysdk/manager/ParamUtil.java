/*
 * Builds a signed, Base64-encoded request envelope from a JSON body. The body's fields are sorted
 * by key, concatenated and hashed with MD5 into bizSign. BizUtil then combines that bizSign with
 * terminal data and the merchant number to produce the final sign. Any exception along the way
 * collapses the result to an empty string.
 */
package com.peltero.facepaysdk.manager;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.peltero.auth.BizUtil;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ParamUtil {

    /**
     * The envelope holds parentMerchantNo, the body text as param, the terminal data and the sign;
     * param carries the body in its original order, and only the signature uses the sorted form.
     */
    public static String getParam(Context context, String parentMerchantNo, JSONObject jsonBody) {

        try {
            String bizSign;

            String param = jsonBody.toString();
            // If md5 returns null, the toLowerCase call below throws and the catch returns "".
            bizSign = md5(getDataBySort(param));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bizSign", bizSign.toLowerCase());
            String request = jsonObject.toString();
            String terminalData = BizUtil.getTerminalData(context);
            String dataMd5_request = BizUtil.get2Md5Data(request);
            String dataMd5Terminal = BizUtil.get2Md5Data(terminalData);
            String dataValue = BizUtil.md5(context, dataMd5_request, dataMd5Terminal, parentMerchantNo);

            JSONObject params = new JSONObject();
            params.put("parentMerchantNo", parentMerchantNo);
            params.put("param", param);
            params.put("terminal", terminalData);
            params.put("sign", dataValue);
            Log.i("HttpUtil", "jniMd5 " + dataValue);
            // Base64.DEFAULT inserts line breaks into long output, so CR and LF are stripped to
            // give one continuous string.
            String base64 = Base64.encodeToString(params.toString().getBytes("UTF-8"), Base64.DEFAULT);
            return base64.replaceAll("\r|\n", "");
        } catch (Exception e) {
            return "";
        }
    }

    /*排序*/
    private static String getDataBySort(String json) {
        // Joins each key and value in ascending key order, skipping empty keys and empty values;
        // for example {"b":"2","a":"1","c":""} gives "a1b2".
        Map<String, String> map = new HashMap<String, String>();
        StringBuilder dataBuilder = new StringBuilder();
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator iterator = jsonObject.keys();
            String key = null;
            String value = null;
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                value = jsonObject.getString(key);
                map.put(key, value);
            }

            // For an empty object, sortMapByKey returns null, the keySet call throws, and the
            // catch leaves the builder empty, so "" is returned.
            map = sortMapByKey(map);
            for (String k : map.keySet()) {
                if (k == null || k.isEmpty()) continue;
                String v = map.get(k);
                if (v == null || v.isEmpty()) continue;
                dataBuilder.append(k).append(v);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataBuilder.toString();
    }


    /*map 排序*/
    private static Map<String, String> sortMapByKey(Map<String, String> oriMap) {
        if (oriMap == null || oriMap.isEmpty()) {
            return null;
        }
        // String.compareTo orders by UTF-16 code unit, so uppercase keys sort before lowercase
        // ones, for example "Z" before "a".
        Map<String, String> sortedMap = new TreeMap<String, String>(new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                //升序
                return lhs.compareTo(rhs);
            }
        });
        sortedMap.putAll(oriMap);
        return sortedMap;
    }


    public static String md5(String param) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(param.getBytes("UTF8"));

            byte[] s = md.digest();
            String result = "";

            for (int i = 0; i < s.length; i++) {
                // OR-ing with 0xFFFFFF00 forces an eight-digit hex string whose last two digits
                // are the byte, so substring(6) keeps them zero-padded; byte 0x0A gives
                // "ffffff0a", then "0a".
                result += Integer.toHexString((0x000000FF & s[i]) | 0xFFFFFF00).substring(6);
            }
            return result.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when the digest lookup or the UTF8 encoding throws.
        return null;
    }


}
