/*
 * Public entry point of the SDK, a process-wide singleton. Its setters push configuration into
 * EnvironmentManager, CustomJsonManager, FaceManagerUtil and BizUtil, and its start methods check
 * their inputs and open one of the SDK activities. Each start method first checks context and
 * orderParams, where TextUtils.isEmpty rejects both null and "". It then records the application
 * context in ApplicationHelper and hands the order string, merchant number and listener to the
 * chosen activity's startMe. Set configuration before calling a start method, because
 * startWebFacePay and startWebFace read the style at call time to pick the screen.
 */
package com.peltero.facepaysdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.peltero.auth.BizUtil;
import com.peltero.auth.IpUtil;
import com.peltero.facepaysdk.helper.ApplicationHelper;
import com.peltero.facepaysdk.listener.OnAuthResultListener;
import com.peltero.facepaysdk.listener.OnFacePayResultListener;
import com.peltero.facepaysdk.listener.OnPayResultListener;
import com.peltero.facepaysdk.listener.OnVerfyResultListener;
import com.peltero.facepaysdk.manager.CustomJsonManager;
import com.peltero.facepaysdk.manager.EnvironmentManager;
import com.peltero.facepaysdk.model.PayWay;
import com.peltero.facepaysdk.ui.AuthPortraitActivity;
import com.peltero.facepaysdk.ui.PaymentActivity;
import com.peltero.facepaysdk.ui.WebFacePayActivity;
import com.peltero.facepaysdk.ui.WebPortraitActivity;
import com.peltero.libfaceapi.utils.FaceManagerUtil;

import org.json.JSONObject;

public class WalletManager {

    private Application mContext;

    /**
     * Calls IpUtil.initIp on every call, not only the first, then returns the instance that the
     * holder class creates lazily.
     */
    public static WalletManager getInstance() {
        IpUtil.initIp();
        return SingleHolder.instance;
    }

    /**
     * Holder idiom: the JVM creates the instance the first time SingleHolder is accessed, so it is
     * built lazily and exactly once.
     */
    private static class SingleHolder {
        static final WalletManager instance = new WalletManager();
    }

    /**
     * 设置环境
     */
    public void setCurrentEnvironment(int currentEnvironment) {
        EnvironmentManager.getInstance().setCurrentEnvironment(currentEnvironment);
    }


    /**
     * 设置样式（默认0）
     */
    public void setStyle(int type) {
        // startWebFacePay and startWebFace read this stored style: 0 keeps the web screen and any
        // other value switches to a different activity.
        EnvironmentManager.getInstance().setCurrentStyle(type);
    }

    /**
     * 设置识别清晰度
     */
    public void setFaceClarity(int isHd) {
        EnvironmentManager.getInstance().setFaceClarity(isHd);
    }

    /**
     * 设置微信支付appID
     */
    public void setWxAppId(String wxAppID) {
        EnvironmentManager.getInstance().setWxAppid(wxAppID);
    }

    /**
     * 设置微信小程序原始ID
     */
    public void setWxOriginalId(String originalId) {
        EnvironmentManager.getInstance().setWxOriginalId(originalId);
    }

    /**
     * 微信小程序 默认生产环境
     */
    public void setMiniProgramTest(boolean isTest) {
        EnvironmentManager.getInstance().setMiniProgramTypeTest(isTest);
    }


    public void setCustom(String json) {
        CustomJsonManager.getInstance().setCustomJson(json);
    }


    public void setBackDim(boolean isBackDim) {
        EnvironmentManager.getInstance().setBackDim(isBackDim);
    }

    public void setCashierHorizontal() {
        // This only ever sets horizontal display to true; nothing in WalletManager sets it back to
        // false.
        EnvironmentManager.getInstance().setDisplayHorizontal(true);
    }

    /**
     * 设置授权码
     *
     * @param arg
     */
    public void setLicenseId(String arg) {
        // Writes a static field directly, so every FaceManagerUtil reader in the process sees the
        // last value set.
        FaceManagerUtil.s_licenseID = arg;
    }


    /**
     * 设置authCode
     *
     * @param authCode
     */
    public void setAuthCode(String authCode) {
        BizUtil.setAuthCode(authCode);
    }


    public void setZfbMicroId(String microId) {
        EnvironmentManager.getInstance().setZfbMicroId(microId);
    }


    /**
     * web嵌套
     *
     * @param context
     * @param orderParams
     * @param parentMerchantNo
     * @param listener
     */
    @Deprecated
    public void startWebFacePay(Context context, String orderParams, String parentMerchantNo, OnFacePayResultListener listener) {
        if (null == context) {
            throw new IllegalArgumentException("valid contenxt is required");
        }
        if (TextUtils.isEmpty(orderParams)) {
            throw new IllegalArgumentException("valid orderInfo is required");
        }
        // Only the application context is stored, so ApplicationHelper holds no reference to the
        // calling activity.
        ApplicationHelper.getInstance().init(context.getApplicationContext());
        // Style 0, the default, opens WebFacePayActivity; after setStyle(1) the same call opens
        // PaymentActivity instead.
        if (EnvironmentManager.getInstance().getStyle() == 0) {
            WebFacePayActivity.startMe(context, orderParams, parentMerchantNo, listener);
        } else {
            PaymentActivity.startMe(context, orderParams, parentMerchantNo, listener);
        }
    }


    @Deprecated
    public void startWebFace(Context context, String orderParams, String parentMerchantNo, OnFacePayResultListener listener) {
        if (null == context) {
            throw new IllegalArgumentException("valid contenxt is required");
        }
        if (TextUtils.isEmpty(orderParams)) {
            throw new IllegalArgumentException("valid orderInfo is required");
        }
        ApplicationHelper.getInstance().init(context.getApplicationContext());
        // Same style switch as startWebFacePay, but a non-zero style opens WebPortraitActivity.
        if (EnvironmentManager.getInstance().getStyle() == 0) {
            WebFacePayActivity.startMe(context, orderParams, parentMerchantNo, listener);
        } else {
            WebPortraitActivity.startMe(context, orderParams, parentMerchantNo, listener);
        }
    }

    public void startPay(Context context, String orderParams, String parentMerchantNo, OnPayResultListener listener) {
        if (null == context) {
            throw new IllegalArgumentException("valid contenxt is required");
        }
        if (TextUtils.isEmpty(orderParams)) {
            throw new IllegalArgumentException("valid orderInfo is required");
        }
        ApplicationHelper.getInstance().init(context.getApplicationContext());
        // Opens PaymentActivity whatever the style is; parentMerchantNo is not checked here, so it
        // may be null or empty.
        PaymentActivity.startMe(context, orderParams, parentMerchantNo, listener);

    }


    public void startPay(Context context, PayWay payWay, String orderParams, String parentMerchantNo, OnPayResultListener listener) {
        if (null == context) {
            throw new IllegalArgumentException("valid contenxt is required");
        }
        if (TextUtils.isEmpty(orderParams)) {
            throw new IllegalArgumentException("valid orderInfo is required");
        }
        // If orderParams is not a JSON object, the parse throws, the stack trace is printed and
        // orderStr stays as given; otherwise the order gains a customCashier field set to "1".
        String orderStr = orderParams;
        try {
            JSONObject jsonObject = new JSONObject(orderParams);
            jsonObject.put("customCashier", "1");
            orderStr = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApplicationHelper.getInstance().init(context.getApplicationContext());
        PaymentActivity.startMe(context, payWay, orderStr, parentMerchantNo, listener);
    }


    public void startAuth(Context context, String orderParams, String parentMerchantNo, OnAuthResultListener listener) {
        if (null == context) {
            throw new IllegalArgumentException("valid contenxt is required");
        }
        if (TextUtils.isEmpty(orderParams)) {
            throw new IllegalArgumentException("valid orderInfo is required");
        }

        // Unlike the pay methods, auth and verify also reject a null or empty parentMerchantNo.
        if (TextUtils.isEmpty(parentMerchantNo)) {
            throw new IllegalArgumentException("valid parentMerchantNo is required");
        }
        ApplicationHelper.getInstance().init(context.getApplicationContext());
        AuthPortraitActivity.startMe(context, orderParams, parentMerchantNo, listener);
    }

    public void startVerfy(Context context, String orderParams, String parentMerchantNo, OnVerfyResultListener listener) {
        if (null == context) {
            throw new IllegalArgumentException("valid contenxt is required");
        }
        if (TextUtils.isEmpty(orderParams)) {
            throw new IllegalArgumentException("valid orderInfo is required");
        }

        if (TextUtils.isEmpty(parentMerchantNo)) {
            throw new IllegalArgumentException("valid parentMerchantNo is required");
        }
        ApplicationHelper.getInstance().init(context.getApplicationContext());
        // Opens the same activity as startAuth; only the listener type, OnVerfyResultListener,
        // differs.
        AuthPortraitActivity.startMe(context, orderParams, parentMerchantNo, listener);
    }

}
