/*
 * Hosts a payment cashier that combines a WebView page with a native pay-way panel. A chosen pay
 * way is routed to face scanning, WeChat or Alipay mini-program launches, or the PayManager order
 * flow that ends in the Alipay, UnionPay or WeChat SDKs. Every path reports a PayResult to a
 * static listener through closePage, or goes through payFail, which either reopens the panel or
 * closes. The order JSON from the intent is re-parsed wherever a field is needed. The flags
 * isFaceVerfy, faceDetectAndPay and h5LoadSuccess coordinate the JS bridge, the face-scan listener
 * and page readiness, so results that arrive before the page is ready are held until getPhoneInfo
 * flushes them. startMe must set the listeners before launching, and onCreate must read the order
 * before it builds the panel.
 */
package com.peltero.facepaysdk.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.peltero.auth.BizUtil;
import com.peltero.auth.DeviceIdUtil;
import com.peltero.auth.GPSUtils;
import com.peltero.auth.IpUtil;
import com.peltero.facepaysdk.R;
import com.peltero.facepaysdk.api.ApiPath;
import com.peltero.facepaysdk.listener.OnFacePayResultListener;
import com.peltero.facepaysdk.listener.OnPayResultListener;
import com.peltero.facepaysdk.manager.AndroidBug5497Workaround;
import com.peltero.facepaysdk.manager.CustomJsonManager;
import com.peltero.facepaysdk.manager.EnvironmentManager;
import com.peltero.facepaysdk.manager.ParamUtil;
import com.peltero.facepaysdk.manager.PayManager;
import com.peltero.facepaysdk.manager.PayUtil;
import com.peltero.facepaysdk.manager.PermissionManager;
import com.peltero.facepaysdk.manager.QueryDynamic;
import com.peltero.facepaysdk.manager.ThreadManager;
import com.peltero.facepaysdk.model.PayResult;
import com.peltero.facepaysdk.model.PayWay;
import com.peltero.facepaysdk.model.ResultStatus;
import com.peltero.facepaysdk.widget.LollipopFixedWebView;
import com.peltero.facepaysdk.widget.TipDialog;
import com.peltero.libfaceapi.FaceMotion;
import com.peltero.libfaceapi.ui.FaceDetectTransActivity;
import com.peltero.libfaceapi.ui.FaceLiveAndSilentDialog;
import com.peltero.libfaceapi.ui.FaceLivenessBottomDialog;
import com.peltero.libfaceapi.ui.FaceScanResultListener;
import com.unionpay.UPPayAssistEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseActivity for requestNeedPermissions, whose outcomes arrive in the overridden
 * passPermission and failPermission, and for loading dialogs, hideSoftKey, compatRequestNo and
 * isOtherOrigin. The OnClickListener role serves only the reload button of the error page.
 */
public class PaymentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra holding a PayWay name. When it is present the native panel is never built and
     * payment starts from bindData, so the value must be an exact enum constant name, or
     * PayWay.valueOf throws.
     */
    protected static final String PAY_WAY = "pay_way";
    private static final String LOAD_URL = "load_url";
    /**
     * The what value that tags the Alipay result Message, so mHandler can tell it apart from other
     * messages.
     */
    private static final int SDK_PAY_FLAG = 1;

    protected static final String ORDER_INFO = "order_info";
    protected static final String PARENT_MERCHANT_NO = "parent_merchant_no";
    /**
     * The static listeners outlive the intent that launched the activity. Each startMe overload
     * sets one of them and clears the other, so at most one of the two is non-null after a launch.
     */
    protected static OnPayResultListener onPayResultListener;
    /**
     * Receives only the raw JSON string that the page passes to JsBridge.closePage, and before any
     * parsing. It never sees the PayResult objects built here.
     */
    protected static OnFacePayResultListener onFacePayResultListener;

    private LollipopFixedWebView mWebView;
    private LinearLayout mLayoutError;
    private TextView mTvReload;
    private RelativeLayout rl_cashier;

    /**
     * Set once by initLoadUrl. It is used for the first load, for the reload button, and as the
     * reference origin in shouldOverrideUrlLoading.
     */
    private String FACE_PAY_URL;
    /**
     * True selects the full-screen detect activity, which yields a single best image. False
     * selects the liveness bottom dialog, whose whole result map plus the action list is forwarded
     * to the page.
     */
    private boolean isFaceVerfy = true;
    /**
     * Last scale string applied by changeWindowStyle. The initial "1" means a first request for
     * "1" does nothing.
     */
    private String mScale = "1";

    /**
     * The only pay ways the panel can show. An order entry whose payWay string is not a key here
     * gets its slot hidden.
     */
    private Map<String, Pair<String, Integer>> payWayMap;
    private String parentMerchantNo;
    private String orderInfo;
    /**
     * Non-empty when the caller preselected a way through the third startMe overload. payFail,
     * showGuide and faceScanFailed then close the activity with FAIL instead of reopening the
     * panel.
     */
    private String hasSelectPayWay;
    private PayWay payWay;
    private String wxAppId;
    private String wxOriginalId;

    /**
     * Arbitrary request codes for startActivityForResult. WX_PAY_REQUEST is also used for the
     * Alipay mini-program launch, so returning from either triggers an order query in
     * onActivityResult.
     */
    private final int LOCATION_SERVICE_REQUEST = 876;
    private final int WX_PAY_REQUEST = 676;
    private FrameLayout flRoot;

    //面板刷脸相关
    private String faceParamJson = "";
    /**
     * Empty means the face-pay flow, as tested by isFacePay. "manager", compared
     * case-insensitively, selects the account-management page in initLoadUrl.
     */
    private String bizType = "";
    /**
     * Becomes true only after getPhoneInfo has sent setPhoneInfo to the page. Until then, face-pay
     * results and failures are held in the two fields below instead of being sent.
     */
    private boolean h5LoadSuccess = false;
    /**
     * Holds the captured face image, and later the merged pay-result JSON that embeds that image,
     * until the page is ready to receive it.
     */
    private String faceSilentSuccData = null;
    private String faceSilentFailData = null;
    /**
     * When true, a successful verify-mode capture is paid for natively through faceDetectPay. When
     * false, the image is handed to the page.
     */
    private boolean faceDetectAndPay = false;
    /**
     * True when the order's facePayPrior value equals "1", ignoring case.
     */
    private boolean facePayPrior = false;
    /**
     * Fixed value sent as appId in faceDetectPay. getPhoneInfo also injects it into the order when
     * the order has outMemberNo but no appId.
     */
    private final String appId = "mt_face_prior";

    /**
     * Preference key set to "1" by either action button of the first-run guide. Any other stored
     * value, or the "0" default, makes startFacePay show the guide.
     */
    private static final String SP_KEY_FIRST_FACE = "sp_key_first_face";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_web2);

        rl_cashier = findViewById(R.id.rl_cashier);
        flRoot = findViewById(R.id.fl_root);
        initBizType();  //必须在initCashier之前

        // The native panel is built only without a preselected way. Otherwise payWayMap stays null
        // and the panel views are never populated.
        hasSelectPayWay = getIntent().getStringExtra(PAY_WAY);
        if (TextUtils.isEmpty(hasSelectPayWay)) {
            initCashier();
        }
        AndroidBug5497Workaround.assistActivity(this);
        // initView must run before bindData, because bindData loads the page into mWebView and may
        // start a payment that calls into the page.
        initView();
        bindData();
    }

    /**
     * Leaves bizType as "" when the order lacks "type" or is not valid JSON. isFacePay then
     * returns true, so such orders fall into the face-pay path.
     */
    private void initBizType() {
        orderInfo = getIntent().getStringExtra(ORDER_INFO);
        Log.i("cplog", "orderInfo " + orderInfo);
        try {
            JSONObject jsonObject = new JSONObject(orderInfo);
            if (jsonObject.has("type")) {
                bizType = jsonObject.getString("type");
            }
            if (jsonObject.has("facePayPrior")) {
                facePayPrior = "1".equalsIgnoreCase(jsonObject.getString("facePayPrior"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills up to four panel slots from orderInfo.payWays, with slot i mirroring array index i.
     * For example, six entries give only the first four slots, while two entries leave slots three
     * and four in whatever state showCashierVertical set, which is GONE in portrait.
     */
    private void initCashier() {
        findViewById(R.id.iv_close_cashier).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        payWayMap = new HashMap<>();
        payWayMap.put(PayWay.ALIPAY_SDK_ZFB.toString(), new Pair<>("支付宝", R.drawable.type_zfb_pay));
        payWayMap.put(PayWay.WECHATPAY_MP_YP.toString(), new Pair<>("微信支付", R.drawable.type_wx_pay));
        payWayMap.put(PayWay.WECHATPAY_SDK_WX.toString(), new Pair<>("微信支付", R.drawable.type_wx_pay));
        payWayMap.put(PayWay.UNIONPAY_SDK_YP.toString(), new Pair<>("云闪付", R.drawable.type_union_pay));
        payWayMap.put(PayWay.FACEPAY_SDK_YP.toString(), new Pair<>("刷脸支付", R.drawable.type_face_pay));
        payWayMap.put(PayWay.AliPAY_MP_YP.toString(), new Pair<>("支付宝小程序", R.drawable.type_zfb_pay));

        RelativeLayout rl1 = findViewById(R.id.rl_pay_way_1);
        RelativeLayout rl2 = findViewById(R.id.rl_pay_way_2);
        RelativeLayout rl3 = findViewById(R.id.rl_pay_way_3);
        RelativeLayout rl4 = findViewById(R.id.rl_pay_way_4);

        RelativeLayout[] rls = new RelativeLayout[]{rl1, rl2, rl3, rl4};

        // The vertical rearrangement runs before the slots are filled, because it resets the
        // visibility of every slot, and the loop below then reveals only the used ones.
        if (!EnvironmentManager.getInstance().isDisplayHorizontal()) {
            showCashierVertical(rls);
        }

        try {
            JSONObject jsonObject = new JSONObject(orderInfo);
            if (jsonObject.has("payWays")) {
                JSONArray payWays = jsonObject.getJSONArray("payWays");
                int len = payWays.length();
                for (int i = 0; i >= 0 && i < 4 && i < len; i++) {
                    JSONObject item = payWays.getJSONObject(i);
                    rls[i].setVisibility(View.VISIBLE);
                    if (item.has("payWay")) {
                        final String strPayWay = item.getString("payWay");
                        final Pair<String, Integer> pair = payWayMap.get(strPayWay);
                        // A slot was already made VISIBLE above, so an unsupported way must be
                        // hidden again. continue skips attaching a listener to it.
                        if (pair == null) {  // 本地不支持的支付方式不展示
                            rls[i].setVisibility(View.GONE);
                            continue;
                        }
                        ((ImageView) rls[i].getChildAt(0)).setBackgroundResource(pair.second);
                        ((TextView) rls[i].getChildAt(1)).setText(pair.first);

                        // These fields are shared by all entries, so the last entry that carries
                        // wxAppId or wxOriginalId wins. They are later sent to the WeChat
                        // activity.
                        if (item.has("wxAppId")) {
                            wxAppId = item.getString("wxAppId");
                            Log.i("cplog", "wxAppId "  + wxAppId);
                        }
                        if (item.has("wxOriginalId")) {
                            wxOriginalId = item.getString("wxOriginalId");
                            Log.i("cplog", "wxOriginalId "  + wxOriginalId);
                        }

                        if (item.has("slogan")) {
                            String slogan = item.getString("slogan");
                            if (!TextUtils.isEmpty(slogan)) {
                                LinearLayout llSlogan = (LinearLayout) rls[i].getChildAt(2);
                                llSlogan.setVisibility(View.VISIBLE);
                                ((TextView) llSlogan.getChildAt(0)).setText(slogan);
                            }
                        }

                        // Hides the panel before dispatch. It becomes visible again only through
                        // payAgain when a payment fails without a preselected way.
                        rls[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                payWay = PayWay.valueOf(strPayWay);
                                rl_cashier.setVisibility(View.GONE);
                                startPay(payWay);
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The ThreadManager request is sent in the background for each non-null way and runs
     * independently of the dispatch below. Face pay and the two mini-program ways are handled by
     * local methods. Every other way goes through PayManager.openPay, whose outcome arrives at
     * payCreateCallback.
     */
    private void startPay(final PayWay payWay) {
        if (payWay != null) {
            ThreadManager.execute2(new Runnable() {
                @Override
                public void run() {
                    ThreadManager.sendRequest(PaymentActivity.this, parentMerchantNo, payWay.toString(), getRequestNo());
                }
            });
        }
        if (PayWay.FACEPAY_SDK_YP == payWay) {
            startFacePay();
        } else if (PayWay.WECHATPAY_MP_YP == payWay) {
            startWxMiniPay();  //微信小程序支付
        } else if (PayWay.AliPAY_MP_YP == payWay) {
            startAliMpPay();  //支付宝小程序支付
        } else {
            PayManager.openPay(this, payWay.toString(), getRequestNo(), parentMerchantNo, payCreateCallback);
        }
    }

    /**
     * Forces verify mode, because the panel's face option always pays with a single best image.
     * Permissions are checked first, and requestAllPermission asks for one missing permission at a
     * time, so passPermission re-enters this method after each grant. Once all are held, the
     * first-run guide is shown unless the preference already holds "1".
     */
    private void startFacePay() {
        isFaceVerfy = true;
        if (isAllPermissionAllowed()) {
            String first_face = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(SP_KEY_FIRST_FACE, "0");
            if ("1".equals(first_face)) {
                startScanFace();
            } else {
                showGuide();
            }
        } else {
            requestAllPermission();
        }
    }

    /**
     * Face pay is the default business: any non-empty bizType, for example "manager", is not face
     * pay.
     */
    private boolean isFacePay(){
        return TextUtils.isEmpty(bizType);
    }

    public void initView() {
        mWebView = findViewById(R.id.webview);
        mLayoutError = findViewById(R.id.layout_error_page);
        mTvReload = findViewById(R.id.tv_reload);
        initWebViewSetting();
        bindListener();
    }

    /**
     * 给WebView进行配置
     */
    private void initWebViewSetting() {
        // JavaScript and DOM storage are required by the cashier page and by the JsBridge calls it
        // makes.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, http subresources on an https page are blocked. Older
            // versions keep the WebView default.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // 设置缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setAllowFileAccess(true);
        // Pins text zoom at 100 percent, so the system font-size setting does not reflow the
        // cashier layout.
        settings.setTextZoom(100);

        mWebView.setWebViewClient(new MyWebViewClient());
        // A transparent WebView lets the native panel and overlays in the same root show through
        // areas the page leaves empty.
        this.mWebView.setBackgroundColor(0); // 设置背景色
        this.mWebView.getBackground().setAlpha(0); // 设置填充透明度 范围：0-255

        mWebView.setWebChromeClient(new MyWebChromeClient());
        // The page reaches every JsBridge method through this object name. Renaming it breaks all
        // page-to-native calls.
        mWebView.addJavascriptInterface(new JsBridge(), "MTAppJsbridge");
    }

    public void bindListener() {
        mTvReload.setOnClickListener(this);
    }

    /**
     * parentMerchantNo is read after the page load is queued but before any payment starts, and
     * every pay path sends it. QueryDynamic answers asynchronously, so needLocation keeps its
     * default of true until the callback runs.
     */
    public void bindData() {
        initLoadUrl();
        mWebView.loadUrl(FACE_PAY_URL);
        parentMerchantNo = getIntent().getStringExtra(PARENT_MERCHANT_NO);
        QueryDynamic.query(this, parentMerchantNo, new QueryDynamic.Callback() {
            @Override
            public void callback(boolean forceLocationFlag) {
                Log.i("cplog", "forceLocation " + forceLocationFlag);
                needLocation = forceLocationFlag;
            }
        });
        // A preselected way pays immediately, with faceDetectAndPay set so a face capture is paid
        // natively. Otherwise a face-pay order opens the panel with face pay as the default
        // payWay. Other businesses rely on the page alone.
        if(!TextUtils.isEmpty(hasSelectPayWay)){
            faceDetectAndPay = true;
            payWay = PayWay.valueOf(hasSelectPayWay);
            startPay(payWay);
        }else if(isFacePay()){  //面板刷脸
            faceDetectAndPay = true;
            isFaceVerfy = true;
            payWay = PayWay.FACEPAY_SDK_YP;
            showCashier();
        }
    }

    /**
     * Environment codes 0, 1 and 2 choose their own hosts, and any other code, or an exception
     * from EnvironmentManager, falls back to the production host. For example, bizType "manager"
     * in environment 2 loads the account-management page from the test host.
     */
    private void initLoadUrl() {
        String h5_name = "face_pay_game_v3.html";
        try {
            if("manager".equalsIgnoreCase(bizType)){
                h5_name = "face_pay_account_manage.html";
            }
            int currentEnvironment = EnvironmentManager.getInstance().getCurrentEnvironment();
            if(currentEnvironment == 0){  //生产
                FACE_PAY_URL = "https://static.vendor.example/facepay3/H5FacePay/v1/pay/" + h5_name ;
            }else if(currentEnvironment == 1){  //预发
                FACE_PAY_URL = "http://static.vendor.example/app-custom/facepay3/inner_facepay/H5FacePay/v1/pay/" + h5_name ;
            }else if(currentEnvironment == 2){  //测试
                FACE_PAY_URL = "http://static.vendor.example/app-custom/facepay3/qa_facepay/H5FacePay/v1/pay/" + h5_name ;
            }else {
                FACE_PAY_URL = "https://static.vendor.example/facepay3/H5FacePay/v1/pay/" + h5_name ;
            }
        }catch (Exception e){
            FACE_PAY_URL = "https://static.vendor.example/facepay3/H5FacePay/v1/pay/" + h5_name ;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Hides the error overlay before reloading, so a successful reload is not hidden behind
        // it.
        if (viewId == R.id.tv_reload) {
            mLayoutError.setVisibility(View.GONE);
            mWebView.loadUrl(FACE_PAY_URL);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's own history, and it leaves the activity only when the
        // WebView has nothing to go back to.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Destroys the WebView before super.onDestroy, releasing its renderer while the
            // activity is still being torn down.
            mWebView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Chains the grants: camera leads to a location request when location is required, or straight
     * back into startFacePay. A location grant leads to getLocation, whose hasPermissionAndService
     * callback resumes startFacePay for face-pay orders.
     */
    @Override
    public void passPermission(String permission) {
        super.passPermission(permission);
        Log.i("cplog", "passPermission " + permission);
        if (permission.equals(Manifest.permission.CAMERA)) {
            if(needLocation){
                requestNeedPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            }else if(isFacePay()){
                startFacePay();
            }
        }
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            getLocation();
        }
    }

    /**
     * Coordinates as strings from GPSUtils. They stay null until a fix arrives and are read by
     * h2nEncrypt when it builds terminal data.
     */
    private String lat;
    private String lng;
    /**
     * Defaults to required, and is overwritten by the QueryDynamic callback in bindData. It gates
     * the location permission checks and the location refresh before scanning.
     */
    private boolean needLocation = true;

    /**
     * Active location request used in the permission flow. A missing permission is requested
     * again, a disabled service opens the settings prompt, and a working setup resumes face pay.
     */
    private void getLocation() {
        Log.i("cplog", "getLocation");
        GPSUtils.getInstance(this).getLngAndLat(new GPSUtils.OnLocationResultListener() {
            @Override
            public void OnLocationResult(String longitude, String latitude) {
                lat = latitude;
                lng = longitude;
                Log.i("cplog", "lat " + lat + " lng " + lng);
            }

            @Override
            public void noPermission() {
                Log.i("cplog", "noPermission ");
                requestNeedPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            }

            @Override
            public void noLocationService() {
                Log.i("cplog", "noLocationService ");
                // The dialog cannot be cancelled, so the only way out is the settings screen. Its
                // return triggers getLocation again through onActivityResult.
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
                builder.setMessage("请开启定位服务");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, LOCATION_SERVICE_REQUEST);
                    }
                });
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            @Override
            public void hasPermissionAndService() {
                if(isFacePay()){
                    startFacePay();
                }
            }
        });
    }

    /**
     * Passive refresh used right before scanning. Failures are only logged or ignored, and it
     * never prompts or resumes payment, unlike getLocation.
     */
    private void initLocation() {
        Log.i("cplog", "initLocation");
        GPSUtils.getInstance(this).getLngAndLat(new GPSUtils.OnLocationResultListener() {
            @Override
            public void OnLocationResult(String longitude, String latitude) {
                lat = latitude;
                lng = longitude;
                Log.i("cplog", "initLocation lat " + lat + " lng " + lng);
            }

            @Override
            public void noPermission() {
                Log.i("cplog", "noPermission ");
            }

            @Override
            public void noLocationService() {
            }

            @Override
            public void hasPermissionAndService() {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three checks are independent, not else-if. The settings return retries location
        // regardless of resultCode.
        if (LOCATION_SERVICE_REQUEST == requestCode) {
            getLocation();
        }
        // UnionPay results are recognised by the "pay_result" extra alone, whatever the request
        // code.
        if (data != null) {
            if (data.hasExtra("pay_result")) {
                disposeUPPayResult(data);
            }
        }
        // Returning from the WeChat activity or the Alipay mini program does not carry a trusted
        // status, so the order is queried by request number and merchant instead.
        if(requestCode == WX_PAY_REQUEST){
            Log.i("cplog", "onActivityResult WX_PAY_REQUEST");
            PayManager.queryOrderInfo(this, getRequestNo(), parentMerchantNo, resultCallback);
        }
    }

    @Override
    public void failPermission(String permission) {
        super.failPermission(permission);
        if (permission.equals(Manifest.permission.CAMERA)) {
            finish();
        }
        if (needLocation && permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            finish();
        }
    }

    /**
     * Receives every scan result. Verify mode keeps only the "bestImage0" entry. In pay mode the
     * image is also kept in faceSilentSuccData, so it can be merged into the result later sent to
     * the page.
     */
    private FaceScanResultListener listener = new FaceScanResultListener() {
        @Override
        public void faceResult(HashMap<String, String> hashMap, String action) {
            JSONObject params = new JSONObject();
            if (isFaceVerfy) {
                String faceImage = hashMap.get("bestImage0");
                try {
                    params.put("faceImageFirst", faceImage);
                    if(faceDetectAndPay){
                        faceSilentSuccData = faceImage;
                        faceDetectPay(faceImage);
                    }else {
                        nativeCallH5("setFaceImageData", params.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Liveness mode copies every entry of the result map into the JSON unchanged and
                // adds the action list under "actions".
                try {
                    Iterator<String> iterator = hashMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        params.put(key, hashMap.get(key));
                    }
                    params.put("actions", action);
                    nativeCallH5("setFaceImageData", params.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void faceScanFailed(String errorMsg, FaceMotion motion) {
            // An empty error message closes the activity without any result sent to a listener. A
            // non-empty one is reported with the motion it failed on.
            if (TextUtils.isEmpty(errorMsg)) {
                finish();
            } else {
                JSONObject params = new JSONObject();
                try {
                    String action = "";
                    // Maps the failed motion to the action name the page expects. For example,
                    // HEADYAW becomes "SHAKE_HEAD", and an unmapped motion gives "".
                    if (FaceMotion.BLINK == motion) {
                        action = "BLINK";
                    } else if (FaceMotion.MOUTH == motion) {
                        action = "OPEN_MOUTH";
                    } else if (FaceMotion.HEADNOD == motion) {
                        action = "NOD_HEAD";
                    } else if (FaceMotion.HEADYAW == motion) {
                        action = "SHAKE_HEAD";
                    } else if (FaceMotion.LIVE_CHECK == motion) {
                        action = "CHECK";
                    }
                    params.put("errMsg", errorMsg);
                    params.put("errAction", action);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A verify-mode failure during native face pay closes with FAIL when the way was
                // preselected. Otherwise it is held until the page is ready, and every other
                // failure goes straight to the page's showFaceFail.
                if(isFaceVerfy){
                    if(faceDetectAndPay){
                        if(!TextUtils.isEmpty(hasSelectPayWay)){
                            PayResult payResult = new PayResult();
                            payResult.setStatus(ResultStatus.FAIL);
                            payResult.setMessage("刷脸采集失败");
                            closePage(payResult);
                        }else {
                            faceSilentFailData = params.toString();
                            notifyFaceDetectFail();
                        }

                    }else {
                        nativeCallH5("showFaceFail", params.toString());
                    }

                }else {
                    nativeCallH5("showFaceFail", params.toString());
                }
            }
        }
    };

    /**
     * Called by PayManager after order creation. The work is moved to the UI thread, because it
     * hides the dialog and may show views or start SDK activities.
     */
    private PayManager.PayCreateCallback payCreateCallback = new PayManager.PayCreateCallback() {
        @Override
        public void createOrderSuccess(final String orderResult) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();
                    if (TextUtils.isEmpty(orderResult)) {
                        payFail("订单信息返回异常");
                        return;
                    }
                    try {
                        final JSONObject jsonObject = new JSONObject(orderResult);
                        if (jsonObject.has("resultData")) {
                            // resultData is a JSON string nested inside the response, so it is
                            // parsed a second time. WeChat receives the raw string, while UnionPay
                            // and Alipay read "tn" from the parsed object.
                            final String str_resultData = jsonObject.getString("resultData");
                            JSONObject resultData = new JSONObject(str_resultData);
                            // Dispatch uses the payWay field set when the way was chosen. Any
                            // other way ends here with only the loading dialog hidden.
                            if (payWay.equals(PayWay.UNIONPAY_SDK_YP)) {
                                startUnionPay(resultData);
                            } else if (payWay.equals(PayWay.ALIPAY_SDK_ZFB)) {
                                startALIPay(resultData);
                            } else if (payWay.equals(PayWay.WECHATPAY_SDK_WX)) {
                                startWxPay(str_resultData);
                            }
                        } else {
                            payFail("支付失败,订单信息缺失");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        payFail("支付失败,订单信息解析异常");
                    }
                }
            });
        }

        @Override
        public void createOrderFailed(final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();
                    payFail(TextUtils.isEmpty(msg) ? "下单失败" : msg);
                }
            });
        }

        @Override
        public void showLoading() {
            showLoadingDialog(false);
        }
    };

    /**
     * Refreshes coordinates first when location is required, so h2nEncrypt can include them. The
     * scan result always comes back through listener.
     */
    private void startScanFace() {
        if(needLocation){
            initLocation();
        }

        if (isFaceVerfy) {
            FaceDetectTransActivity.startMe(PaymentActivity.this, EnvironmentManager.getInstance().getFaceClarity(), faceParamJson, listener);
        } else {
            FaceLivenessBottomDialog.startMe(PaymentActivity.this, faceParamJson, listener);
        }
    }

    /**
     * An empty hint closes the activity at once. Otherwise cancel closes it, and confirm retries
     * the scan.
     */
    private void showScanFaceTipDialog(String hint) {
        if (TextUtils.isEmpty(hint)) {
            finish();
        } else {
            final TipDialog dialog = new TipDialog(this);
            dialog.hideTitleText();
            dialog.setMessage(hint);
            dialog.setOnCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setOnSureListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    startScanFace();
                }
            });
            dialog.show();
        }
    }

    /**
     * WebView calls must run on the main thread, so the bridge and network callbacks wrap their
     * calls in runOnUiThread before reaching this method.
     */
    private void nativeCallH5(final String methodName, final String contain) {
        if (TextUtils.isEmpty(methodName) || mWebView == null) {
            return;
        }
        String js;
        if (TextUtils.isEmpty(contain)) {
            js = "javascript:" + methodName + "()";
        } else {
            // 转义反斜杠和单引号，避免参数破坏js字符串；javascript: URL会做百分号解码，%写成%25
            js = "javascript:" + methodName + "('" + contain.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25") + "')";
        }
        mWebView.loadUrl(js);
    }

    /**
     * For callers that want the page's raw closePage string. PayResult objects are not delivered,
     * because closePage only notifies onPayResultListener.
     */
    public static void startMe(Context context, String str_orderInfo, String parentMerchantNo, OnFacePayResultListener payResultListener) {
        onFacePayResultListener = payResultListener;
        onPayResultListener = null;
        Intent intent = new Intent(context, PaymentActivity.class);
        // The order string passes through compatRequestNo before it is stored, and every later
        // read of the order sees the rewritten form.
        str_orderInfo = compatRequestNo(str_orderInfo);
        intent.putExtra(ORDER_INFO, str_orderInfo);
        intent.putExtra(PARENT_MERCHANT_NO, parentMerchantNo);
        context.startActivity(intent);
    }

    public static void startMe(Context context, String str_orderInfo, String parentMerchantNo, OnPayResultListener payResultListener) {
        onPayResultListener = payResultListener;
        onFacePayResultListener = null;
        Intent intent = new Intent(context, PaymentActivity.class);
        str_orderInfo = compatRequestNo(str_orderInfo);
        intent.putExtra(ORDER_INFO, str_orderInfo);
        intent.putExtra(PARENT_MERCHANT_NO, parentMerchantNo);
        context.startActivity(intent);
    }

    /**
     * Skips the panel: the PAY_WAY extra makes bindData start this way at once. payWay must be
     * non-null here, because toString is called on it.
     */
    public static void startMe(Context context, PayWay payWay, String str_orderInfo, String str_parentMerchantNo, OnPayResultListener payResultListener) {
        onPayResultListener = payResultListener;
        onFacePayResultListener = null;
        Intent intent = new Intent(context, PaymentActivity.class);
        str_orderInfo = compatRequestNo(str_orderInfo);
        intent.putExtra(ORDER_INFO, str_orderInfo);
        intent.putExtra(PARENT_MERCHANT_NO, str_parentMerchantNo);
        intent.putExtra(PAY_WAY, payWay.toString());
        context.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        notiConfigChange();
    }

    /**
     * 横竖屏切换
     */
    private void notiConfigChange() {
        // Converts the display rotation constant to degrees, for example ROTATION_90 to 90, and
        // sends it to the page as the string "90". An unmatched value keeps 0.
        int rotateDegrees = 0;
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                rotateDegrees = 0;
                break;
            case Surface.ROTATION_90:
                rotateDegrees = 90;
                break;
            case Surface.ROTATION_180:
                rotateDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotateDegrees = 270;
                break;
        }
        hideSoftKey();
        nativeCallH5("onWindowChange", "" + rotateDegrees);
    }

    /**
     * Shows the paying overlay with a linear, constant-speed rotation for the whole network call
     * in faceDetectPay. closePaying only hides the views.
     */
    private void showPaying() {
        findViewById(R.id.face_paying_parent).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_paying_hint).setVisibility(View.VISIBLE);
        Animation anim_cir = AnimationUtils.loadAnimation(this, R.anim.ani_cir);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        anim_cir.setInterpolator(linearInterpolator);
        View faceCir = findViewById(R.id.face_paying_circle);
        faceCir.startAnimation(anim_cir);
    }

    private void closePaying() {
        findViewById(R.id.face_paying_parent).setVisibility(View.GONE);
        findViewById(R.id.tv_paying_hint).setVisibility(View.GONE);
    }

    /**
     * Plays the success animations and then, after 1000 ms, hides the overlay and closes with
     * SUCCESS. The delayed action is posted to a view, so it runs on the main thread.
     */
    private void showSuccessAndCallBackFinish() {
        findViewById(R.id.face_pay_succ_parent).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_pay_succ_hint).setVisibility(View.VISIBLE);
        View faceCir = findViewById(R.id.face_pay_succ_circle);
        Animation anim_cir = AnimationUtils.loadAnimation(this, R.anim.ani_cir);
        AccelerateDecelerateInterpolator dec = new AccelerateDecelerateInterpolator();
        anim_cir.setInterpolator(dec);
        faceCir.startAnimation(anim_cir);
        View faceCen = findViewById(R.id.face_pay_succ_center);
        Animation anim_cen = AnimationUtils.loadAnimation(this, R.anim.ani_scale_s2b);
        AccelerateInterpolator overInterpolator = new AccelerateInterpolator();
        anim_cen.setInterpolator(overInterpolator);
        faceCen.startAnimation(anim_cen);

        faceCen.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.face_pay_succ_parent).setVisibility(View.GONE);
                findViewById(R.id.tv_pay_succ_hint).setVisibility(View.GONE);
                PayResult payResult = new PayResult();
                payResult.setStatus(ResultStatus.SUCCESS);
                payResult.setMessage("支付成功");
                closePage(payResult);
            }
        }, 1000);

    }

    /**
     * Pays with the captured image in one request. requestNo and outMemberNo come from the order,
     * and outMemberNo is left out when it is empty. appId is a non-empty constant, so it is always
     * sent. The post runs on a new thread, and disposeResult moves back to the UI thread.
     */
    private void faceDetectPay(String faceImageBase64) {

        showPaying();

        String originalNo = "";
        String outMemberNo = "";
        try {
            JSONObject jsonObject = new JSONObject(orderInfo);
            if (jsonObject.has("requestNo")) {
                originalNo = jsonObject.getString("requestNo");
            }
            if(jsonObject.has("outMemberNo")){
                outMemberNo = jsonObject.getString("outMemberNo");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("parentMerchantNo", parentMerchantNo);
        map.put("requestNo", originalNo);
        map.put("faceImage", faceImageBase64);
        if(!TextUtils.isEmpty(outMemberNo)){
            map.put("outMemberNo", outMemberNo);
        }
        if(!TextUtils.isEmpty(appId)){
            map.put("appId", appId);
        }
        JSONObject param = PayUtil.createBizParams(map);
        final String post = PayUtil.initParam(this, parentMerchantNo, param);
        new Thread() {
            @Override
            public void run() {
                Pair<Boolean, String> result = PayUtil.sendPostMessage(ApiPath.SEARCH_FACE_OR_PAY, post, "UTF-8");
                disposeResult(result);
            }
        }.start();

    }

    /**
     * Success plays the animation and closes the page. Failure hands the response body to
     * notifyPayResult, which forwards it to the page, at once or later.
     */
    private void disposeResult(final Pair<Boolean, String> result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closePaying();

                if(result.first){
                    showSuccessAndCallBackFinish();
                }else {
                    Log.i("cplog", "notifyPayResult " + result.second);
                    notifyPayResult(result.second );
                }
            }
        });
    }

    /**
     * Before the page is ready, the result JSON gains faceSilentImageData, taken from the buffered
     * image, and replaces the buffer. For example, image "abc" and result {"code":"X"} become
     * {"code":"X","faceSilentImageData":"abc"}. getPhoneInfo later calls this method with null,
     * which skips the merge and sends the buffer. A result that is not JSON leaves the buffer
     * unchanged.
     */
    private void notifyPayResult(String result) {

        if(faceDetectAndPay && !h5LoadSuccess){
            if(result != null){
                try {
                    JSONObject object = new JSONObject(result);
                    if(faceSilentSuccData != null) {
                        object.put("faceSilentImageData", faceSilentSuccData);
                    }
                    faceSilentSuccData = object.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // Once the page is ready, a fresh result is merged in the same way, then sent as
        // single-line Base64 of its UTF-8 bytes. Clearing the buffer afterwards makes each result
        // reach the page at most once.
        if (faceDetectAndPay && h5LoadSuccess) {
            if (faceSilentSuccData != null) {
                Log.i("cpLog", "faceSilentSuccData " + faceSilentSuccData);
                if (result != null) {
                    try {
                        JSONObject object = new JSONObject(result);
                        Log.i("cplog", "notifyPayResult "+object.toString() );
                        if(faceSilentSuccData != null) {
                            object.put("faceSilentImageData", faceSilentSuccData);
                        }
                        faceSilentSuccData = object.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    String succData = Base64.encodeToString(faceSilentSuccData.getBytes("UTF-8"), Base64.DEFAULT).
                            replaceAll("\r|\n", "");
                    nativeCallH5("notifyPayResult", succData);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                faceSilentSuccData = null;
            }
        }
    }

    /**
     * Sends a held failure only when the page is ready, and clears it so it is sent once. Before
     * that, getPhoneInfo calls this method again to flush it.
     */
    private void notifyFaceDetectFail() {
        if (faceDetectAndPay && h5LoadSuccess) {
            if (faceSilentFailData != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("cpLog", "showFaceFail " + faceSilentFailData);
                        nativeCallH5("showFaceFail", faceSilentFailData);
                        faceSilentFailData = null;
                    }
                });
            }
        }
    }

    /**
     * Amount and name are shown exactly as the order's strings. When a key is missing, the
     * layout's default text stays.
     */
    private void showCashier() {
        rl_cashier.setVisibility(View.VISIBLE);
        TextView tv_orderAmount = findViewById(R.id.tv_order_amount);
        TextView tv_orderName = findViewById(R.id.tv_order_name);
        try {
            JSONObject jsonObject = new JSONObject(orderInfo);
            if (jsonObject.has("orderAmount")) {
                tv_orderAmount.setText(jsonObject.getString("orderAmount"));
            }
            if (jsonObject.has("orderName")) {
                tv_orderName.setText(jsonObject.getString("orderName"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the order again on each call, and returns "" when requestNo is absent or the order is
     * not valid JSON.
     */
    private String getRequestNo() {
        String requestNo = "";
        try {
            JSONObject jsonObject = new JSONObject(orderInfo);
            if (jsonObject.has("requestNo")) {
                requestNo = jsonObject.getString("requestNo");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestNo;
    }

    private void startUnionPay(JSONObject resultData) throws JSONException {
        // getString throws when "tn" is missing. The JSONException reaches createOrderSuccess,
        // which reports "支付失败,订单信息解析异常". The outcome returns through onActivityResult with the
        // pay_result extra.
        String result = resultData.getString("tn");
        if (!TextUtils.isEmpty(result)) {
            UPPayAssistEx.startPay(PaymentActivity.this, null, null, result, "00");
        } else {
            //没有tn
            payFail("支付失败,订单信息缺失");
        }
    }

    /**
     * A missing "tn" likewise throws into the caller's parse-failure branch, while an empty one
     * fails here. The result map is passed to mHandler, so it is handled on the main thread.
     */
    private void startALIPay(JSONObject resultData) throws JSONException {
        final String info = resultData.getString("tn");
        if (!TextUtils.isEmpty(info)) {
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(PaymentActivity.this);
                    Map<String, String> result = alipay.payV2(info, true);
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };
            // 必须异步调用
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else {
            //没有tn
            payFail("支付失败,订单信息缺失");
        }
    }

    /**
     * The order string goes to the WeChat activity unchanged, together with the wxAppId taken from
     * the order's payWays. Its return under WX_PAY_REQUEST triggers an order query.
     */
    private void startWxPay(String orderInfo) {
        Log.i("cplog", "startWxPay orderInfo " + orderInfo);

        if (!TextUtils.isEmpty(orderInfo)) {
            Intent intent = new Intent(this, MTPayActivity.class);
            intent.putExtra("wxAppId", wxAppId);
            intent.putExtra("orderInfo", orderInfo);
            startActivityForResult(intent, WX_PAY_REQUEST);
        } else {
            payFail("支付失败,订单信息缺失");
        }
    }

    /**
     * No order is created here. The WeChat activity receives only identifiers, and the outcome is
     * again learned by querying the order when it returns.
     */
    private void startWxMiniPay() {
        Intent intent = new Intent(this, MTPayActivity.class);
        intent.putExtra("parentMerchantNo", parentMerchantNo);
        intent.putExtra("requestNo", getRequestNo());
        intent.putExtra("wxOriginalId", wxOriginalId);
        intent.putExtra("wxAppId", wxAppId);
        startActivityForResult(intent, WX_PAY_REQUEST);
    }

    /**
     * The mini-program id must be configured, or only a toast is shown and the activity stays
     * open. The signed parameter string is appended to the Alipay launch URI. Any exception, such
     * as no app handling the scheme, shows the install toast.
     */
    private void startAliMpPay() {
        try {
            if (TextUtils.isEmpty(EnvironmentManager.getInstance().getZfbMicroId())) {
                Toast.makeText(this, "支付宝小程序appId不存在", Toast.LENGTH_LONG).show();
                return;
            }

            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("parentMerchantNo", parentMerchantNo);
                jsonResult.put("requestNo", getRequestNo());
                jsonResult.put("payWay", "AliPAY_MP_YP");
                jsonResult.put("sourceType", "AGGREGATE_PAY");
                jsonResult.put("bizSystem", "SAAS_H5_PAGE");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String post = ParamUtil.getParam(this, parentMerchantNo, jsonResult);
            startActivityForResult(new Intent("android.intent.action.VIEW", Uri.parse("alipays://platformapi/startapp?appId=" + EnvironmentManager.getInstance().getZfbMicroId() + "&page=/pages/pay/cashier?param=" + post)), WX_PAY_REQUEST);
        } catch (Exception e) {
            Toast.makeText(this, "请安装支付宝", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the queried orderStatus, ignoring case. SUCCESS closes as success. NEED_AUTH and
     * TH_ORDER_SUCCESS close as pending, each with its own notice. FAIL, TH_ORDER_FAIL and any
     * unknown status go to payFail. A missing orderStatus throws and reports "支付结果解析失败".
     */
    private PayManager.PayResultCallback resultCallback = new PayManager.PayResultCallback() {
        @Override
        public void payOrderResult(final String resultData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();
                    try {
                        PayResult payResult = new PayResult();
                        JSONObject jsonObject = new JSONObject(resultData);
                        String orderStatus = jsonObject.getString("orderStatus");
                        Log.i("cplog", "payOrderResult status " + orderStatus);
                        if ("SUCCESS".equalsIgnoreCase(orderStatus)) {
                            payResult.setStatus(ResultStatus.SUCCESS);
                            payResult.setMessage("支付成功");
                            closePage(payResult);
                        } else if ("FAIL".equalsIgnoreCase(orderStatus) || "TH_ORDER_FAIL".equalsIgnoreCase(orderStatus)) {
                            payResult.setStatus(ResultStatus.FAIL);
                            payResult.setMessage("支付失败");
                            payFail("支付失败");
                        } else if ("NEED_AUTH".equalsIgnoreCase(orderStatus)) {
                            payResult.setStatus(ResultStatus.PENDDING);
                            payResult.setMessage("支付请求已提交，具体扣款结果请以银行短信通知为准");
                            closePage(payResult);
                        } else if ("TH_ORDER_SUCCESS".equalsIgnoreCase(orderStatus)) {
                            payResult.setStatus(ResultStatus.PENDDING);
                            payResult.setMessage("支付订单已提交,具体扣款结果以银行通知为准");
                            closePage(payResult);
                        } else {
                            payFail("支付失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        payFail("支付结果解析失败");
                    }
                }
            });
        }

        // Polls again after 1000 ms and repeats until a terminal callback arrives. The Handler is
        // created inside runOnUiThread, so it is bound to the main looper.
        @Override
        public void payOrderPending() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PayManager.queryOrderInfo(PaymentActivity.this, resultCallback);
                        }
                    }, 1000);
                }
            });
        }

        // Uses the error JSON's "message" when present. Code "WT18004" replaces it with "用户未支付",
        // and a body that is not JSON keeps the generic text.
        @Override
        public void payOrderError(final String error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();
                    String msg = "支付失败";
                    if (!TextUtils.isEmpty(error)) {
                        try {
                            JSONObject jsonObject = new JSONObject(error);
                            if (jsonObject.has("message")) {
                                msg = jsonObject.getString("message");
                            }
                            if (jsonObject.has("code") && "WT18004".equalsIgnoreCase(jsonObject.getString("code"))) {
                                msg = "用户未支付";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    payFail(msg);
                }
            });
        }

        @Override
        public void showLoading() {
            showLoadingDialog(false);
        }
    };

    /**
     * Without a preselected way, the panel reopens so the user can retry, and no listener is told.
     * With one, the activity closes and reports FAIL.
     */
    private void payFail(String msg){
        PayResult payResult = new PayResult();
        payResult.setStatus(ResultStatus.FAIL);
        payResult.setMessage(msg);
        if(TextUtils.isEmpty(hasSelectPayWay)){
            payAgain(payResult);
        }else {
            closePage(payResult);
        }
    }

    /**
     * A "success" from UnionPay is confirmed by querying the order instead of trusting the client.
     * The comparison ignores case, and an unrecognised value fails with an empty message.
     */
    private void disposeUPPayResult(Intent data) {
        String message = "";
        String str = data.getExtras().getString("pay_result");
        if (str.equalsIgnoreCase("success")) {
            PayManager.queryOrderInfo(this, resultCallback);
            return;
        } else if (str.equalsIgnoreCase("fail")) {
            message = "支付失败";
        } else if (str.equalsIgnoreCase("cancel")) {
            message = "取消支付";
        }

        payFail(message);
    }

    /**
     * Created when the activity is constructed on the main thread, so messages sent from the
     * Alipay worker thread are handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> payResult = (Map<String, String>) msg.obj;
                    // Only resultStatus "9000" leads to an order query. Any other value, or a
                    // missing one, fails with the SDK's memo text or the generic message.
                    String resultInfo = payResult.get("resultStatus");
                    if (TextUtils.equals(resultInfo, "9000")) {
                        // 查询结果
                        PayManager.queryOrderInfo(PaymentActivity.this, resultCallback);
                    } else {
                        // 其他值判断为支付失败
                        String resultMsg = payResult.get("memo");
                        payFail(TextUtils.isEmpty(resultMsg)?"支付失败" : resultMsg);
                    }
                    break;
                }
            }
        }
    };

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        /**
         * Returning true keeps the WebView from loading the URL, so any navigation that
         * isOtherOrigin reports as foreign never replaces the cashier page. Same-origin links load
         * normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return isOtherOrigin(FACE_PAY_URL, url);  // 桥只开放给收银台页面的源
        }

        /**
         * Serves a fixed set of scripts and images from the app's assets, matched on the last path
         * segment whatever the host. For example, any URL ending in /md5.js gets the bundled file,
         * while md5.js?v=2 does not match. Names ending in js are typed text/javascript and the
         * rest image/png. A failed asset open falls back to the network.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url != null) {
                String file_name = url.substring(url.lastIndexOf("/") + 1);
                if ("face_detect_check.gif".equals(file_name)
                        || "face_detect_fail.gif".equals(file_name)
                        || "face_detect_succ.gif".equals(file_name)
                        || "face_detect_wait.gif".equals(file_name)
                        || "md5.js".equals(file_name)
                        || "base64.js".equals(file_name)
                        || "iSlider.animate.min.js".equals(file_name)
                        || "iSlider.min.js".equals(file_name)
                        || "jQuery-3.3.1.js".equals(file_name)) {
                    InputStream is = null;
                    try {
                        is = getAssets().open(file_name);
                        WebResourceResponse response = new WebResourceResponse(file_name.endsWith("js") ? "text/javascript" : "image/png", "utf-8", is);
                        Log.i("cplog", "url request ok " + url);
                        return response;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The same asset mapping for Lollipop and later, where the WebView passes a request
         * object. On older versions the default handling applies.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                if (url != null) {
                    String file_name = url.substring(url.lastIndexOf("/") + 1);
                    if ("face_detect_check.gif".equals(file_name)
                            || "face_detect_fail.gif".equals(file_name)
                            || "face_detect_succ.gif".equals(file_name)
                            || "face_detect_wait.gif".equals(file_name)
                            || "md5.js".equals(file_name)
                            || "base64.js".equals(file_name)
                            || "iSlider.animate.min.js".equals(file_name)
                            || "iSlider.min.js".equals(file_name)
                            || "jQuery-3.3.1.js".equals(file_name)) {
                        InputStream is = null;
                        try {
                            is = getAssets().open(file_name);
                            String mime_type = "image/png";
                            if(file_name.endsWith("js")){
                                mime_type = "text/javascript";
                            }
                            WebResourceResponse response = new WebResourceResponse(mime_type, "utf-8", is);
                            Log.i("cplog", "url request ok " + request.getUrl().toString() + " mime " + mime_type);
                            return response;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

    }

    /**
     * webView显示优化，用于显示WebChromeClient属性
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Methods marked JavascriptInterface run on a WebView background thread, which is why each one
     * that touches views or the WebView posts its work with runOnUiThread.
     */
    class JsBridge {
        /**
         * js通知支付结果，关闭收银台
         */
        @JavascriptInterface
        public void closePage(final String params) {
            // The face listener receives the raw params before any validation. The code then maps
            // "0" to success, or to pending when orderStatus is NEED_AUTH, and any other code to a
            // failure that carries the page's message. A missing code or message throws and
            // reports the generic failure.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onFacePayResultListener != null) {
                        onFacePayResultListener.facePayResult(params);
                    }
                    if (TextUtils.isEmpty(params)) {
                        payFail("支付失败");
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(params);
                        String code = jsonObject.getString("code");
                        PayResult payResult = new PayResult();
                        if ("0".equals(code)) {
                            if (jsonObject.has("orderStatus")
                                    && "NEED_AUTH".equalsIgnoreCase(jsonObject.getString("orderStatus"))) {
                                payResult.setStatus(ResultStatus.PENDDING);
                                payResult.setMessage("支付请求已提交，具体扣款结果请以银行短信通知为准");
                            }else {
                                payResult.setStatus(ResultStatus.SUCCESS);
                                payResult.setMessage("支付成功");
                            }
                            // Qualified so that it reaches the activity's closePage(PayResult)
                            // rather than this bridge method of the same name.
                            PaymentActivity.this.closePage(payResult);
                        } else {
                            payResult.setStatus(ResultStatus.FAIL);
                            String msg = jsonObject.getString("message");
                            payResult.setMessage(TextUtils.isEmpty(msg) ? "支付失败" : msg);
                            payFail(payResult.getMessage());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        payFail("支付失败");
                    }
                }
            });
        }

        /**
         * js调用native刷脸接口
         */
        @JavascriptInterface
        public void getFaceImageData() {
            // The flags are written on the bridge thread before the scan is posted.
            // faceDetectAndPay false sends the captured image back to the page instead of paying.
            faceDetectAndPay = false;
            faceParamJson = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFaceVerfy = true;
                    startScanFace();
                }
            });
        }

        /**
         * js调用native刷脸接口
         */
        @JavascriptInterface
        public void getFaceImageData(final String paramJson) {
            faceDetectAndPay = false;
            faceParamJson = paramJson;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFaceVerfy = true;
                    startScanFace();
                }
            });
        }

        @JavascriptInterface
        public void getFaceImageDataAndPay(final String paramJson) {
            // Same scan, but a successful capture is paid natively through faceDetectPay, and the
            // result comes back to the page through notifyPayResult.
            faceDetectAndPay = true;
            faceParamJson = paramJson;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFaceVerfy = true;
                    startScanFace();
                }
            });
        }

        /**
         * js调用native活体检测
         */
        @JavascriptInterface
        public void getFaceLiveImageData() {
            // Liveness mode leaves faceDetectAndPay as it was. The listener's liveness branch
            // never reads it.
            faceParamJson = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFaceVerfy = false;
                    startScanFace();
                }
            });
        }

        @JavascriptInterface
        public void getFaceLiveImageData(final String paramJson) {
            faceParamJson = paramJson;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFaceVerfy = false;
                    startScanFace();
                }
            });
        }

        /**
         * Opens the combined liveness dialog directly rather than through startScanFace, so no
         * location refresh happens first.
         */
        @JavascriptInterface
        public void getLiveSilentData(final String paramJson) {
            faceParamJson = paramJson;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFaceVerfy = false;
                    FaceLiveAndSilentDialog.startMe(PaymentActivity.this, faceParamJson, listener);
                }
            });
        }

        /**
         * 获取设备信息
         */
        @JavascriptInterface
        public void getPhoneInfo() {
            // Acts as the page's ready handshake. It sends the orientation, device data, merchant,
            // order, fixed version and optional custom JSON, marks the page loaded, then flushes
            // any face-pay result or failure held in the meantime. An exception before
            // h5LoadSuccess is set leaves everything held.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notiConfigChange();
                    String ipAddr = IpUtil.getIp(PaymentActivity.this);
                    String imei = DeviceIdUtil.getDeviceId(PaymentActivity.this);
                    try {
                        JSONObject json = new JSONObject();
                        json.put("versionId", "1.0.3");
                        json.put("ip", ipAddr);
                        json.put("imei", imei);
                        json.put("parentMerchantNo", parentMerchantNo);
                        json.put("cashierOrientation",
                                EnvironmentManager.getInstance().isDisplayHorizontal() ? "horizontal" : "vertical");
                        JSONObject orderInfoJson = new JSONObject(orderInfo);
                        // The page receives appId only for orders that identify a member by
                        // outMemberNo and carry no appId of their own.
                        if(!orderInfoJson.has("appId") && orderInfoJson.has("outMemberNo")){
                            Log.i("cplog", "setPhoneInfo appId "+appId);
                            orderInfoJson.put("appId", appId);
                        }
                        json.put("orderInfo", orderInfoJson);
                        json.put("simPhoneNum", "");
                        if (!TextUtils.isEmpty(CustomJsonManager.getInstance().getCustomJson())) {
                            json.put("customJson", new JSONObject(CustomJsonManager.getInstance().getCustomJson()));
                        }

                        Log.i("cplog", json.toString());

                        nativeCallH5("setPhoneInfo", json.toString());
                        h5LoadSuccess = true;

                        if(faceDetectAndPay){
                            notifyPayResult(null);
                            notifyFaceDetectFail();
                        }

                    } catch (Exception e) {
                    }
                }
            });
        }

        /**
         * 启动其他app(url scheme)
         */
        @JavascriptInterface
        public void startWithBrowser(final String url) {
            // Opens any URL the page passes with ACTION_VIEW. When no app handles it, the
            // exception is only logged.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uri webpage = Uri.parse(url);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(webpage);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Runs on the bridge thread and marks each item whose package is installed with install
         * "1". Missing packages keep the item unchanged. For example, [{"package":"a.b"}] becomes
         * [{"package":"a.b","install":"1"}] when a.b is installed.
         */
        @JavascriptInterface
        public void getAppList(final String appList) {
            Log.i("jsonBank", appList);
            try {
                //获得h5的银行app列表
                JSONArray jsonArray = new JSONArray(appList);
                int len = jsonArray.length();
                //循环判断是否安装
                for (int i = 0; i < len; i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    String pkg = item.getString("package");
                    try {
                        PackageInfo info = getPackageManager().getPackageInfo(pkg, 0);
                        if (info != null) {
                            item.put("install", "1");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("jsonBank", "输出 " + jsonArray.toString());
                //设置给页面
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeCallH5("setAppList", jsonArray.toString());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * getLaunchIntentForPackage returns null for a package that is not installed or has no
         * launcher. The exception from starting it is caught and shows the "打开失败" toast.
         */
        @JavascriptInterface
        public void openApp(final String packageName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PaymentActivity.this, "打开失败", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

        /**
         * 改变窗口宽高比例
         */
        @JavascriptInterface
        public void changeWindowStyle(final String scale) {
            // mScale is updated before the value is parsed, so an unparseable string is still
            // remembered and an identical request later is ignored.
            if (!TextUtils.isEmpty(scale) && !mScale.equals(scale)) {
                mScale = scale;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            float f = Float.parseFloat(scale);
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            // "10" means full screen. Any other value f sets the width to seven
                            // eighths of the screen and the height to width times f. For example,
                            // a 1080 px screen with "1.2" gives 945 by 1134.
                            if (f == 10) {
                                params.width = getResources().getDisplayMetrics().widthPixels;
                                params.height = getResources().getDisplayMetrics().heightPixels;
                            } else {
                                params.width = (getResources().getDisplayMetrics().widthPixels) * 7 / 8;
                                params.height = (int) (params.width * f);
                            }
                            getWindow().setAttributes(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }

        /**
         * 加密方法
         */
        @JavascriptInterface
        public void h2nEncrypt(final String requestJson) {
            // Signs the page's request: data.data is serialised, or "" when absent, and combined
            // with terminal data built from the current coordinates, which may still be null. Both
            // are double-hashed into the sign. The signed envelope, as single-line Base64,
            // replaces data.data, and the request goes back through n2hEncryptCallback. When
            // "data" is missing, the replacement step throws and no callback is made.
            try {
                JSONObject jsonObject = new JSONObject(requestJson);
                String strData = "";
                if (jsonObject.has("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("data")) {
                        JSONObject dataContent = data.getJSONObject("data");
                        strData = dataContent.toString();
                    }
                }
                String strTerminal = BizUtil.getTerminalData(PaymentActivity.this, lng, lat);
                String strData2MD5 = BizUtil.get2Md5Data(strData);
                String strTerminal2MD5 = BizUtil.get2Md5Data(strTerminal);
                String signMd5 = BizUtil.md5(PaymentActivity.this, strData2MD5, strTerminal2MD5, parentMerchantNo);

                JSONObject jsonResult = new JSONObject();
                jsonResult.put("parentMerchantNo", parentMerchantNo);
                jsonResult.put("param", strData);
                jsonResult.put("terminal", strTerminal);
                jsonResult.put("sign", signMd5);

                final String strResult = Base64.encodeToString(jsonResult.toString().getBytes("UTF-8"),
                        android.util.Base64.DEFAULT).replaceAll("\r|\n", "");

                jsonObject.getJSONObject("data").put("data", strResult);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeCallH5("n2hEncryptCallback", jsonObject.toString());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 日志收集回调
         */
        @JavascriptInterface
        public void h2nInterfaceBack(String params) {
            // Only logs what the page sends. Nothing is returned to it.
            if (!TextUtils.isEmpty(params)) {
                Log.i("cpLog request message:", params);
            }
        }

        /**
         * The page-driven counterpart of startPay, with the same dispatch but without the
         * background request. valueOf is case-sensitive, so a name not in PayWay throws, and the
         * catch shows a toast and finishes.
         */
        @JavascriptInterface
        public void choosePayWay(final String data){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(data)) {
                        Toast.makeText(PaymentActivity.this, "调用支付方式参数异常", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String strPayWay = jsonObject.getString("payWay");
                        if(TextUtils.isEmpty(strPayWay)){
                            Toast.makeText(PaymentActivity.this, "调用支付方式参数异常", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        payWay = PayWay.valueOf(strPayWay);
                        if (PayWay.FACEPAY_SDK_YP.toString().equalsIgnoreCase(strPayWay)) {
                            startFacePay();
                        } else if (PayWay.WECHATPAY_MP_YP.toString().equalsIgnoreCase(strPayWay)) {
                            startWxMiniPay();  //微信小程序支付
                        } else if (PayWay.AliPAY_MP_YP.toString().equalsIgnoreCase(strPayWay)) {
                            startAliMpPay();  //支付宝小程序支付
                        } else {
                            PayManager.openPay(PaymentActivity.this, strPayWay, getRequestNo(), parentMerchantNo, payCreateCallback);
                        }
                    }catch (Exception e){
                        Toast.makeText(PaymentActivity.this, "调用支付方式参数异常", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }
    }

    /**
     * 关闭收银台
     * @param payResult
     */
    public void closePage(PayResult payResult){
        // Only onPayResultListener is notified, with the current payWay attached. The activity
        // finishes whether or not a listener exists.
        if(onPayResultListener != null){
            payResult.setPayWay(payWay);
            onPayResultListener.payResult(payResult);
        }
        finish();
    }

    /**
     * 再次支付
     */
    public void payAgain(PayResult payResult){
        rl_cashier.setVisibility(View.VISIBLE);
    }

    /**
     * Rearranges the panel for portrait: the rows are stacked vertically at full width, with
     * margins scaled by density, for example 10 dp giving 30 px at density 3. The first two slots
     * are made INVISIBLE, keeping their space, and the last two GONE. initCashier then reveals the
     * slots that have entries.
     */
    public void showCashierVertical(RelativeLayout[] rls) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams lpz = rl_cashier.getLayoutParams();
        lpz.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rl_cashier.setLayoutParams(lpz);
        ((LinearLayout) findViewById(R.id.ll_pay_top)).setOrientation(LinearLayout.VERTICAL);
        ((LinearLayout) findViewById(R.id.ll_pay_bottom)).setOrientation(LinearLayout.VERTICAL);
        ((LinearLayout.LayoutParams) (rls[0].getLayoutParams())).setMargins(0, 0, 0, (int) (dm.density * 10));
        ((LinearLayout.LayoutParams) (rls[1].getLayoutParams())).setMargins(0, 0, 0, 0);
        ((LinearLayout.LayoutParams) (rls[2].getLayoutParams())).setMargins(0, 0, 0, (int) (dm.density * 10));
        ((LinearLayout.LayoutParams) (rls[3].getLayoutParams())).setMargins(0, 0, 0, (int) (dm.density * 10));
        ((LinearLayout.LayoutParams) (rls[0].getLayoutParams())).width = ViewGroup.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) (rls[1].getLayoutParams())).width = ViewGroup.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) (rls[2].getLayoutParams())).width = ViewGroup.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) (rls[3].getLayoutParams())).width = ViewGroup.LayoutParams.MATCH_PARENT;

        rls[0].setVisibility(View.INVISIBLE);
        rls[1].setVisibility(View.INVISIBLE);
        rls[2].setVisibility(View.GONE);
        rls[3].setVisibility(View.GONE);

        LayoutParams lp = (LayoutParams)findViewById(R.id.ll_pay_way_1).getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.tv_pay_way_1);
        lp.setMargins((int)(10*dm.density), (int)(18*dm.density), 0, 0);
        LayoutParams lp2 = (LayoutParams)findViewById(R.id.ll_pay_way_2).getLayoutParams();
        lp2.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        lp2.addRule(RelativeLayout.RIGHT_OF, R.id.tv_pay_way_2);
        lp2.setMargins((int)(10*dm.density), (int)(18*dm.density), 0, 0);

        ((TextView)findViewById(R.id.tv_pay_way_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ((TextView)findViewById(R.id.tv_pay_way_2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ((TextView)findViewById(R.id.tv_pay_way_3)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ((TextView)findViewById(R.id.tv_pay_way_4)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    }


    //首次刷脸引导弹窗
    private void showGuide(){
        // First-run guide. Close returns to the panel, or closes with a FAIL result when the way
        // was preselected. Open marks the guide as seen and asks the page to run openFacePay with
        // an empty JSON object. Pay marks it as seen and starts the scan.
        LayoutInflater inflater = getLayoutInflater();
        final RelativeLayout parent = (RelativeLayout) inflater.inflate(R.layout.pop_open_guide, null);
        final PopupWindow popupWindow = new PopupWindow(parent, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popBottom);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);

        ImageView ivClose = parent.findViewById(R.id.iv_guide_close);
        TextView tvPay = parent.findViewById(R.id.btn_guide_pay);
        TextView tvOpen = parent.findViewById(R.id.btn_guide_open);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
                if(TextUtils.isEmpty(hasSelectPayWay)){
                    showCashier();
                }else {
                    PayResult payResult = new PayResult();
                    payResult.setStatus(ResultStatus.FAIL);
                    payResult.setMessage("用户取消支付");
                    closePage(payResult);
                }
            }
        });

        tvOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString(SP_KEY_FIRST_FACE, "1").apply();
                if(popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        nativeCallH5("openFacePay", jsonObject.toString());
                    }
                });
            }
        });

        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString(SP_KEY_FIRST_FACE, "1").apply();
                if(popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
                startScanFace();
            }
        });

        // With a preselected way, showGuide can be reached from onCreate through bindData, and
        // only that path waits an extra 500 ms. Both paths post to flRoot rather than showing at
        // once.
        long delay = 0;
        if(!TextUtils.isEmpty(hasSelectPayWay)){
            delay = 500;
        }
        flRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(flRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0 ,0);
            }
        }, delay);
    }

    /**
     * Camera is always required. Location is required only while needLocation is true, so the
     * QueryDynamic answer can change this result between calls.
     */
    private boolean isAllPermissionAllowed(){
        if(PermissionManager.getInstance().lacksPermissions(Manifest.permission.CAMERA)){
            return false;
        }
        if(needLocation && PermissionManager.getInstance().lacksPermissions(Manifest.permission.ACCESS_FINE_LOCATION)){
            return false;
        }
        return true;
    }

    /**
     * Requests one permission at a time, camera first. passPermission continues the chain with
     * location, then face pay.
     */
    private void requestAllPermission(){
        if(PermissionManager.getInstance().lacksPermissions(Manifest.permission.CAMERA)){
            requestNeedPermissions(Manifest.permission.CAMERA);
        }else if(needLocation && PermissionManager.getInstance().lacksPermissions(Manifest.permission.ACCESS_FINE_LOCATION)){
            requestNeedPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

}
