/*
 * Exposes the payment SDK to script calls as a module. Each method with the jsmethod_ prefix reads
 * named arguments from its UZModuleContext and forwards them to the shared WalletManager
 * singleton. The setters pass one value each and send nothing back. The start methods also hand
 * WalletManager a listener. When the listener fires, it turns the result into a JSONObject and
 * returns it through the same context, using success for results and error for failures.
 */
package com.peltero.openpaysdk;

import android.text.TextUtils;

import com.peltero.facepaysdk.WalletManager;
import com.peltero.facepaysdk.listener.OnAuthResultListener;
import com.peltero.facepaysdk.listener.OnFacePayResultListener;
import com.peltero.facepaysdk.listener.OnPayResultListener;
import com.peltero.facepaysdk.listener.OnVerfyResultListener;
import com.peltero.facepaysdk.model.PayResult;
import com.peltero.facepaysdk.model.PayWay;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PayManager extends UZModule{

    public PayManager(UZWebView webView) {
        super(webView);
    }

    /**
     * Each setter reads one argument by name and forwards it unchanged; what WalletManager does
     * with the value is decided there.
     */
    public void jsmethod_setCurrentEnvironment(UZModuleContext moduleContext) {
        int environment = moduleContext.optInt("environment");
        WalletManager.getInstance().setCurrentEnvironment(environment);
    }

    public void jsmethod_setStyle(UZModuleContext moduleContext) {
        int style = moduleContext.optInt("style");
        WalletManager.getInstance().setStyle(style);
    }

    public void jsmethod_setFaceClarity(UZModuleContext moduleContext) {
        int faceClarity = moduleContext.optInt("faceClarity");
        WalletManager.getInstance().setFaceClarity(faceClarity);
    }

    public void jsmethod_setWxAppId(UZModuleContext moduleContext) {
        String wxAppId = moduleContext.optString("wxAppId");
        WalletManager.getInstance().setWxAppId(wxAppId);
    }

    public void jsmethod_setWxOriginalId(UZModuleContext moduleContext) {
        String wxOriginalId = moduleContext.optString("wxOriginalId");
        WalletManager.getInstance().setWxOriginalId(wxOriginalId);
    }

    public void jsmethod_setMiniProgramTest(UZModuleContext moduleContext) {
        boolean test = moduleContext.optBoolean("test");
        WalletManager.getInstance().setMiniProgramTest(test);
    }

    public void jsmethod_setCustom(UZModuleContext moduleContext) {
        String customJson = moduleContext.optString("customJson");
        WalletManager.getInstance().setCustom(customJson);
    }

    public void jsmethod_setBackDim(UZModuleContext moduleContext) {
        boolean backDim = moduleContext.optBoolean("backDim");
        WalletManager.getInstance().setBackDim(backDim);
    }

    /**
     * Reads nothing from the call; making the call is the whole request.
     */
    public void jsmethod_setCashierHorizontal(UZModuleContext moduleContext) {
        WalletManager.getInstance().setCashierHorizontal();
    }

    public void jsmethod_setLicenseId(UZModuleContext moduleContext) {
        String licenseId = moduleContext.optString("licenseId");
        WalletManager.getInstance().setLicenseId(licenseId);
    }

    public void jsmethod_setAuthCode(UZModuleContext moduleContext) {
        String authCode = moduleContext.optString("authCode");
        WalletManager.getInstance().setAuthCode(authCode);
    }

    public void jsmethod_setZfbMicroId(UZModuleContext moduleContext) {
        String zfbMicroId = moduleContext.optString("zfbMicroId");
        WalletManager.getInstance().setZfbMicroId(zfbMicroId);
    }

    @Deprecated
    public void jsmethod_startWebFacePay(final UZModuleContext moduleContext){
        // The SDK reports a plain string, which reaches the script wrapped as {"payResult": ...}.
        // The context is declared final so the listener can still use it when it fires.
        OnFacePayResultListener facePayResultListener = new OnFacePayResultListener() {
            @Override
            public void facePayResult(String payResult) {
                JSONObject ret = new JSONObject();
                // JSONObject.put with a non-null key and a string or boolean value does not throw;
                // these catch blocks exist only because the exception is checked.
                try {
                    ret.put("payResult", payResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }
        };
        
        String orderInfo = moduleContext.optString("orderInfo");
        String parentMerchantNo = moduleContext.optString("parentMerchantNo");
        WalletManager.getInstance().startWebFacePay(context(), orderInfo, parentMerchantNo, facePayResultListener);

    }

    @Deprecated
    public void jsmethod_startWebFace(final UZModuleContext moduleContext){
        // Uses the same result wrapping as the deprecated web pay call; only the WalletManager
        // entry point differs.
        OnFacePayResultListener facePayResultListener = new OnFacePayResultListener() {
            @Override
            public void facePayResult(String payResult) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("payResult", payResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }
        };
        
        String orderInfo = moduleContext.optString("orderInfo");
        String parentMerchantNo = moduleContext.optString("parentMerchantNo");
        WalletManager.getInstance().startWebFace(context(), orderInfo, parentMerchantNo, facePayResultListener);

    }

    public void jsmethod_startPay(final UZModuleContext moduleContext){
        OnPayResultListener payResultListener = new OnPayResultListener() {
            @Override
            public void payResult(PayResult payResult) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("resultStatus", payResult.getStatus().toString());
                    ret.put("payWay", payResult.getPayWay().toString());
                    ret.put("message", payResult.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }
        };
        
        String orderInfo = moduleContext.optString("orderInfo");
        String parentMerchantNo = moduleContext.optString("parentMerchantNo");
        // Because the default is an explicit empty string, a call without payWay selects the
        // overload that takes no pay way, leaving the choice to WalletManager.
        String payWay = moduleContext.optString("payWay", "");
           
        if(TextUtils.isEmpty(payWay)){
            WalletManager.getInstance().startPay(context(), orderInfo, parentMerchantNo, payResultListener);
        }else {
            // valueOf needs the exact, case-sensitive name of a PayWay constant. Any other text
            // throws IllegalArgumentException here, before startPay runs, so no result reaches the
            // script.
            WalletManager.getInstance().startPay(context(), PayWay.valueOf(payWay), orderInfo, parentMerchantNo, payResultListener);
        }
    }

    public void jsmethod_startAuth(final UZModuleContext moduleContext) {
        OnAuthResultListener authResultListener = new OnAuthResultListener() {
            @Override
            public void authSuccess(int verifyType) {
                JSONObject ret = new JSONObject();
                try {
                    // verifyType is sent as text, so a type of 2 reaches the script as
                    // {"success":"2"}.
                    ret.put("success", String.valueOf(verifyType));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }

            @Override
            public void authFail(String errorMsg) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errorMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Failures go through error rather than success, so the script receives
                // {"errorMsg": ...} on its error path.
                moduleContext.error(ret, false);
            }
        };
        
        String userInfo = moduleContext.optString("userInfo");
        String parentMerchantNo = moduleContext.optString("parentMerchantNo");
        WalletManager.getInstance().startAuth(context(), userInfo, parentMerchantNo, authResultListener);

    }

    public void jsmethod_startVerfy(final UZModuleContext moduleContext){
        OnVerfyResultListener verfyResultListener = new OnVerfyResultListener() {
            @Override
            public void verfySuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }

            @Override
            public void verfyFail(String errorMsg) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errorMsg", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, false);
            }

            @Override
            public void verfyLimit() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("limit", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }
        };
        
        // userInfo and parentMerchantNo are forwarded exactly as given, along with the module's
        // Android context from context().
        String userInfo = moduleContext.optString("userInfo");
        String parentMerchantNo = moduleContext.optString("parentMerchantNo");
        WalletManager.getInstance().startVerfy(context(), userInfo, parentMerchantNo, verfyResultListener);
    }

}
