/*
 * Hands a payment over to WeChat, either by opening a mini program cashier page or by sending an
 * in-app pay request. onCreate resolves the app id and mini program id from intent extras, falling
 * back to EnvironmentManager, then registers with the WeChat API. A non-empty mini program id
 * selects the mini program path; otherwise the orderInfo extra is parsed into a PayReq. The mini
 * program path carries a signed, Base64-encoded parameter that getParam builds from sorted
 * key-value pairs and an MD5 digest. The activity finishes with RESULT_OK when WeChat responds or
 * when the user returns to it.
 */
package com.peltero.facepaysdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.peltero.auth.BizUtil;
import com.peltero.facepaysdk.R;
import com.peltero.facepaysdk.manager.EnvironmentManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付
 */
public class MTPayActivity extends Activity implements IWXAPIEventHandler {
    final String TAG = "#MTPayActivity";

    private IWXAPI api;
    private String wxAppId = "";
    private String wxOriginalId = "";
    /**
     * False until the first onResume, which follows onCreate in the normal lifecycle; any later
     * resume means the user has come back from WeChat.
     */
    boolean firstResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mt_pay);
        wxAppId = getIntent().getStringExtra("wxAppId");
        wxOriginalId = getIntent().getStringExtra("wxOriginalId");
        if (TextUtils.isEmpty(wxAppId)) {
            wxAppId = EnvironmentManager.getInstance().getWxAppid();
        }
        if (TextUtils.isEmpty(wxOriginalId)) {
            wxOriginalId = EnvironmentManager.getInstance().getWxOriginalId();
        }
        // The final true asks the SDK to check WeChat's signature; handleIntent lets the SDK
        // dispatch onReq or onResp if this activity was started with a WeChat callback intent.
        api = WXAPIFactory.createWXAPI(this, wxAppId, true);
        boolean isHandle = api.handleIntent(getIntent(), this);
        Log.i(TAG, "onCreate " + isHandle);
        Log.d(TAG, "register " + api.registerApp(wxAppId));

        Log.d(TAG, "wxAppId " + wxAppId);

        // The mini program is chosen only by wxOriginalId being non-empty after the environment
        // fallback; the pay request branch uses orderInfo instead.
        if (!TextUtils.isEmpty(wxOriginalId)) {
            Log.d(TAG, "小程序支付 ");
            String requestNo = getIntent().getStringExtra("requestNo");
            String parentMerchantNo = getIntent().getStringExtra("parentMerchantNo");

            Log.d(TAG, "wxOriginalId " + wxOriginalId);


            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = wxOriginalId;

            // Android's JSONObject.put drops the key when the value is null, so a missing
            // requestNo or parentMerchantNo is simply absent from the signed data.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("parentMerchantNo", parentMerchantNo);
                jsonObject.put("requestNo", requestNo);
                jsonObject.put("payWay", "WECHATPAY_MP_YP");
                jsonObject.put("sourceType", "AGGREGATE_PAY");
                jsonObject.put("bizSystem", "SAAS_H5_PAGE");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If getParam fails it returns an empty string, leaving the path ending in "?param=".
            req.path = "/pages/pay/cashier" + "?param=" + getParam(parentMerchantNo, jsonObject);//拉起小程序页面的可带参路径，不填默认拉起小程序首页

            Log.d(TAG, "path " + req.path);

            if (EnvironmentManager.getInstance().isMiniProgramTypeTest()) {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
                //测试版本
            } else {
                //正式版本
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            }
            api.sendReq(req);
        } else {
            Log.d(TAG, "微信支付 ");
            String orderInfo = getIntent().getStringExtra("orderInfo");
            try {
                JSONObject jsonObject = new JSONObject(orderInfo);
                PayReq request = new PayReq();
                request.appId = wxAppId;
                // getString throws for any absent key, so all six fields are required before
                // sendReq is reached.
                request.partnerId = jsonObject.getString("partnerId");
                request.prepayId = jsonObject.getString("prepayId");
                request.packageValue = jsonObject.getString("packageValue");
                request.nonceStr = jsonObject.getString("nonceStr");
                request.timeStamp = jsonObject.getString("timeStamp");
                request.sign = jsonObject.getString("sign");

                api.sendReq(request);
            } catch (Exception e) {
                e.printStackTrace();
                finish();  // 订单信息不全，没有发出请求，直接回到收银台
            }
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(TAG, "onReq ");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(TAG, "onResp " + baseResp.errCode);
        // Only the mini program launch and pay responses end the activity; other response types
        // are logged and ignored. Both close with RESULT_OK whatever errCode holds, so the result
        // carries no payment outcome.
        if (ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM == baseResp.getType() || ConstantsAPI.COMMAND_PAY_BY_WX == baseResp.getType()) {
            setResultAndFinish();
        }
    }

    private void setResultAndFinish() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent before the SDK parses it for a
        // callback.
        setIntent(intent);
        Log.d(TAG, "onNewIntent handle " + api.handleIntent(intent, MTPayActivity.this));
    }

    @Override
    protected void onResume() {
        // This is the fallback exit: returning from WeChat without an onResp still closes the
        // activity with RESULT_OK.
        if (firstResume) {
            Log.d(TAG, "onResume finish");
            setResultAndFinish();
        } else {
            Log.d(TAG, "onResume first");
            firstResume = true;
        }
        super.onResume();
    }

    /**
     * Builds the mini program param: the request JSON is flattened by getDataBySort and hashed
     * with md5 into bizSign, then BizUtil signs the bizSign JSON and the terminal data for the
     * merchant. The request JSON, terminal data and that sign are wrapped into one JSON object and
     * Base64-encoded; any exception yields an empty string.
     */
    private String getParam(String parentMerchantNo, JSONObject object) {
        try {
            String param = object.toString();
            String data = getDataBySort(param);
            String bizSign = md5(data);

            JSONObject jniObject = new JSONObject();
            jniObject.put("bizSign", bizSign.toLowerCase());
            String paramBeforeJni = jniObject.toString();
            String terminalJson = BizUtil.getTerminalData(MTPayActivity.this);
            String sign = BizUtil.md5(MTPayActivity.this, BizUtil.get2Md5Data(paramBeforeJni), BizUtil.get2Md5Data(terminalJson), parentMerchantNo);
            JSONObject bizObject = new JSONObject();
            bizObject.put("parentMerchantNo", parentMerchantNo);
            bizObject.put("param", param);
            bizObject.put("terminal", terminalJson);
            bizObject.put("sign", sign);

            Log.i("HttpUtil", "jniMd5 " + sign);

            // Base64.DEFAULT inserts line breaks into long output, so they are stripped to keep
            // the value on one line of the path.
            return Base64.encodeToString(bizObject.toString().getBytes(("UTF-8")), Base64.DEFAULT).replaceAll("\r|\n", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Concatenates key then value for each pair in ascending key order, skipping empty keys and
     * values; for {"payWay":"X","bizSystem":"Y"} the result is "bizSystemYpayWayX". An empty
     * object gives an empty string, as does any parse failure.
     */
    private String getDataBySort(String parameters) {
        Map<String, String> mapData = new HashMap<>();
        StringBuilder stringBuilder = new StringBuilder();
        try {
            JSONObject jsonObject = new JSONObject(parameters);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                mapData.put(next, jsonObject.getString(next));
            }
            Map<String, String> sortedMap = sortMapByKey(mapData);
            for (String key : sortedMap.keySet()) {
                if (key == null || key.isEmpty()) {
                    continue;
                }
                String value = sortedMap.get(key);
                if (value == null || value.isEmpty()) {
                    continue;
                }
                stringBuilder.append(key);
                stringBuilder.append(value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    private Map<String, String> sortMapByKey(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        // String.compareTo gives plain case-sensitive ordering by character code, so uppercase
        // letters sort before lowercase ones.
        Map<String, String> sortMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        sortMap.putAll(map);
        return sortMap;
    }

    public String md5(String pInput) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(pInput.getBytes("UTF8"));
            byte s[] = m.digest();
            String result = "";
            for (int i = 0; i < s.length; i++) {
                // OR-ing with 0xFFFFFF00 forces an eight-digit hex string, and substring(6) keeps
                // the last two digits; a byte 0x0a becomes "ffffff0a" and then "0a", so leading
                // zeros are kept.
                result += Integer.toHexString((0x000000FF & s[i]) | 0xFFFFFF00).substring(6);
            }
            return result.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
