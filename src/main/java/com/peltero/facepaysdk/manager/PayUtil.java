/*
 * Builds the signed, Base64-encoded request payload, sends it as a form POST and judges the JSON
 * reply. createBizParams copies a map into JSON. initParam adds device and client fields, hashes a
 * key-sorted flattening of them with MD5, passes that hash together with terminal data to BizUtil
 * for the final sign, then wraps everything in JSON and Base64. sendPostMessage chooses a base URL
 * from EnvironmentManager's current environment, posts the payload as the form field data, and
 * changeInputeStream decides success from the body. Failures come back as empty strings or false
 * pairs instead of exceptions.
 */
package com.peltero.facepaysdk.manager;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.peltero.auth.BizUtil;
import com.peltero.auth.DeviceIdUtil;
import com.peltero.auth.IpUtil;
import com.peltero.facepaysdk.api.ApiPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 *
 * 提供给PayManager、QueryDynamic使用
 */
public class PayUtil {
    public static final String TAG = "#PayUtil";
    //生成业务参数
    public static JSONObject createBizParams(HashMap<String, String> p) {
        JSONObject data = new JSONObject();
        try {
            // A null or empty map yields an empty JSON object, and any exception is swallowed, so
            // callers may get a partly filled object.
            if (p != null && p.size() > 0) {
                Iterator<Map.Entry<String, String>> iterator = p.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    data.put(entry.getKey(),entry.getValue());
                }
            }
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Returns an empty string on any exception; PayManager checks for this before sending.
     */
    public static String initParam(Context pContext, String parentMerchantNo, JSONObject bizParams) {
        try {
            if (bizParams == null) {
                bizParams = new JSONObject();
            }
            //终端类型
            bizParams.put("terminalType", "android");
            //IMEI是IMEI
            bizParams.put("imei", DeviceIdUtil.getDeviceId(pContext));
            //ip
            bizParams.put("ip", IpUtil.getIp(pContext));

            bizParams.put("bizSystem", "SAAS_H5_PAGE");
            //客户端版本号
            bizParams.put("versionId", "1.0.3");
            // param is both sent as-is and hashed below, so every field has to be added before
            // this line to be both sent and covered by bizSign.
            String param = bizParams.toString();
            String md5 = md5(getDataBySort(param));
            //生成业务签名
            JSONObject bizParamsObj = new JSONObject();
            // md5 builds its digits with Integer.toHexString, which already gives lowercase, so
            // for a valid digest this keeps the value the same.
            bizParamsObj.put("bizSign",md5.toLowerCase());
            String bizParams2 = bizParamsObj.toString();
            // The terminal data is sent in the payload and is also digested into the sign below.
            String terminal = BizUtil.getTerminalData(pContext);

            //生成摘要
            String JNIsign = BizUtil.md5(pContext, BizUtil.get2Md5Data(bizParams2), BizUtil.get2Md5Data(terminal), parentMerchantNo);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("parentMerchantNo", parentMerchantNo);

            jsonObject.put("param", param);

            jsonObject.put("terminal", terminal);
            jsonObject.put("sign", JNIsign);
            Log.i("HttpUtil", "jniMd5 " +JNIsign);
            // Base64.DEFAULT wraps output at 76 characters, so CR and LF are removed to give one
            // unbroken string for the form field.
            return Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.DEFAULT).replaceAll("\r|\n","");
        } catch (Exception pE) {
            pE.printStackTrace();
        }
        return "";
    }

    /**
     * Returns true with the body only for HTTP 200 and a body that changeInputeStream accepts;
     * otherwise it returns false with the body or with an empty string.
     */
    public static Pair<Boolean, String> sendPostMessage(String urlPath, String content, String encoding) {
        //请求url
        URL url = null;
        try {
            String baseUrl = "";
            // Environment 0 selects the HTTPS host; 1 and every other value select two separate
            // plain HTTP hosts.
            int env = EnvironmentManager.getInstance().getCurrentEnvironment();
            if (env == 0) {
                baseUrl = "https://api.paygate.example/mt-h5-app";
            } else if (env == 1) {
                baseUrl = "http://203.0.113.10:32005/mt-h5-app";
            } else {
                baseUrl = "http://test.paygate.example:30247/mt-h5-app";
            }
            url = new URL(baseUrl+urlPath);
        } catch (MalformedURLException pE) {
            pE.printStackTrace();
            return new Pair<>(false, "");
        }
        StringBuffer sub = new StringBuffer();

        HttpURLConnection conn = null;
        try {
            // The Base64 text can contain '+', '/' and '='; URL-encoding keeps them intact in the
            // form body, and since the text is ASCII the default charset does not change it.
            content = "data=" + URLEncoder.encode(content);

            byte[] data = content.getBytes("utf-8");
            //与url建立连接
            conn = (HttpURLConnection) url.openConnection();
            // The connection may wait up to 10 seconds to connect and then up to 60 seconds for
            // each read.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(60 * 1000);
            //设置请求参数
            conn.setDoInput(true);
            conn.setDoOutput(true);
            //设置请求的方法为POST
            conn.setRequestMethod("POST");

            // 是否使用缓存
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is taken from the encoded bytes written below, so the header and the body
            // match.
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            conn.connect();


            //往服务器写内容
            OutputStream os = conn.getOutputStream();
            os.write(data, 0, data.length);
            os.close();

            //请求响应获取响应信息
            int responseCode = conn.getResponseCode();
            Log.i("HttpUtil", "urlPath "+urlPath+ " responseCode "+responseCode);

            // Any other status goes to the final false return without reading the body.
            if (200 == responseCode) {
                //从服务器获取内容
                InputStream is = conn.getInputStream();
                return changeInputeStream(is, encoding, urlPath);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException pE) {
            pE.printStackTrace();
        } finally {
            // The finally block runs after changeInputeStream has returned, so the body is already
            // in memory when the connection closes.
            if (conn != null) {  // 读完响应后断开，释放连接和流
                conn.disconnect();
            }
        }
        return new Pair<>(false, "");
    }
    /**
     * Reads the whole stream into memory, decodes it with the given charset, and sets the flag
     * from the JSON fields.
     */
    private static Pair<Boolean, String> changeInputeStream(InputStream inputStream, String encode, String urlPath) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        String result = "";
        Boolean bResult = false;
        byte[] data = new byte[1024];
        int len = 0;
        if (inputStream != null) {
            try {
                while ((len = inputStream.read(data)) != -1) {
                    data.toString();
                    byteArrayOutputStream.write(data, 0, len);
                }

                // The result is decoded before JSON parsing, so a body that is not JSON still
                // comes back as text with false.
                result = new String(byteArrayOutputStream.toByteArray(), encode);
                byteArrayOutputStream.flush();
                Log.i(TAG, "result " + result);
                JSONObject object = new JSONObject(result);
                // For this path, success needs retType PAY and a nested createOrderResDTO with
                // code MT00000 and orderStatus SUCCESS; any other retType is false even if the
                // nested code is MT00000.
                if (urlPath.equals(ApiPath.SEARCH_FACE_OR_PAY)) {
                    if (object.has("retType") && "PAY".equalsIgnoreCase(object.getString("retType")) &&
                            object.has("createOrderResDTO")) {
                        JSONObject jo = object.getJSONObject("createOrderResDTO");
                        if (jo.has("code") && "MT00000".equalsIgnoreCase(jo.getString("code")) &&
                                jo.has("orderStatus") && "SUCCESS".equalsIgnoreCase(jo.getString("orderStatus"))) {
                            Log.i(TAG, "支付成功");
                            bResult = true;
                        }
                    }
                } else {
                    // For every other path, only the top-level code decides, compared without
                    // regard to case.
                    if (object.has("code") && "MT00000".equalsIgnoreCase(object.getString("code"))) {
                        bResult = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new Pair<>(bResult, result);
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or null if hashing fails.
     */
    public static String md5(String string) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(string.getBytes("UTF8"));
            byte[] bytes = md5.digest();
            String result = "";
            for (int i = 0; i < bytes.length; i++) {
                // & binds tighter than |, so the byte is masked to 0 to 255 and then padded to
                // eight hex digits; substring(6) keeps the last two. Byte 0x0A gives ffffff0a and
                // then "0a", which keeps the leading zero.
                String tmp = Integer.toHexString(0xFF & bytes[i] | 0xFFFFFF00);
                result += tmp.substring(6);
            }
            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Values are read with getString, so numbers become their text and nested objects become JSON
     * text; on an exception the text built so far is returned.
     */
    private static String getDataBySort(String pData) {
        Map dataMap = new HashMap<String, String>();
        StringBuilder result = new StringBuilder();
        try {
            JSONObject map = new JSONObject(pData);
            Iterator iterator = map.keys();
            String key = null;
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                dataMap.put(key, map.getString(key));
            }

            // For an empty object sortMapByKey returns null, the next line's exception is caught,
            // and the method returns an empty string.
            Map mapByKey = sortMapByKey(dataMap);
            Iterator itr = mapByKey.keySet().iterator();
            String str = null;
            while (itr.hasNext()) {
                str = (String) itr.next();
                // Empty keys and empty values are left out of the signed text, so a field sent
                // empty is not covered by the hash.
                if (str == null || str.isEmpty()) {
                    continue;
                }
                Object o = mapByKey.get(str);
                if (o == null || ((String) o).isEmpty()) {
                    continue;
                }
                result.append(str).append(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    private static Map<String, String> sortMapByKey(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }

        // Plain compareTo orders by UTF-16 code units, so uppercase keys sort before lowercase
        // ones, for example "Zeta" before "alpha".
        Map<String, String> sortMap = new TreeMap<String, String>(
                new Comparator<String>() {
                    public int compare(String obj1, String obj2) {
                        return obj1.compareTo(obj2);
                    }
                });

        sortMap.putAll(map);

        return sortMap;
    }
}
