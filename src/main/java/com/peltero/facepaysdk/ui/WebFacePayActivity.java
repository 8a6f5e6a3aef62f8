/*
 * Hosts the face-pay H5 page in a dialog-sized WebView and acts as the native side of its
 * JavaScript bridge. onCreate asks for the camera permission, then fine location. Only once
 * location permission and service are confirmed does bindData read the intent extras and load the
 * page chosen by environment. The page calls JsBridge methods to start a face scan, fetch device
 * and order info, sign request payloads, check installed apps or resize the window, and results go
 * back through nativeCallH5 as javascript: URLs. Fields such as isFaceVerfy, faceParamJson, lat
 * and lng are written by these callbacks and read by later ones, and the static listener receives
 * closePage's result.
 */
package com.peltero.facepaysdk.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltero.auth.BizUtil;
import com.peltero.auth.DeviceIdUtil;
import com.peltero.auth.GPSUtils;
import com.peltero.auth.IpUtil;
import com.peltero.facepaysdk.R;
import com.peltero.facepaysdk.listener.OnFacePayResultListener;
import com.peltero.facepaysdk.manager.CustomJsonManager;
import com.peltero.facepaysdk.manager.EnvironmentManager;
import com.peltero.facepaysdk.widget.LollipopFixedWebView;
import com.peltero.facepaysdk.widget.TipDialog;
import com.peltero.libfaceapi.FaceMotion;
import com.peltero.libfaceapi.ui.FaceDetectDialog;
import com.peltero.libfaceapi.ui.FaceLivenessDialog;
import com.peltero.libfaceapi.ui.FaceScanResultListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the reload link on the error page.
 */
public class WebFacePayActivity extends BaseActivity implements View.OnClickListener {

    private LollipopFixedWebView mWebView;
    /**
     * Static, so it is shared by every instance and outlives a single activity; startMe sets it
     * and closePage reads it.
     */
    private static OnFacePayResultListener onFacePayResultListener;
    private static final String ORDER_INFO = "order_info";
    private static final String PARENT_MERCHANT_NO = "parent_merchant_no";

    /**
     * Selects FaceDetectDialog with a single best image (true) or FaceLivenessDialog with all
     * images plus actions (false); each bridge scan entry sets it on the UI thread right before
     * startScanFace.
     */
    private boolean isFaceVerfy = true;
    /**
     * Last scale string applied by changeWindowStyle; starts at "1" because setWindowStyle already
     * makes the window square, so a first request for "1" is skipped.
     */
    private String mScale = "1";
    /**
     * Request code for the location settings screen, matched in onActivityResult.
     */
    private final int LOCATION_SERVICE_REQUEST = 876;
    /**
     * Parameters handed unchanged to the scan dialogs; the no-argument getFaceLiveImageData clears
     * it, while the no-argument getFaceImageData keeps whatever was last set.
     */
    private String faceParamJson = "";

    /**
     * Stays null until GPSUtils reports a fix; h2nEncrypt passes lng and lat to
     * BizUtil.getTerminalData as they are at that moment.
     */
    private String lat;
    private String lng;

    /**
     * **********************************************************************************
     * 参数集合
     **/
    private String orderInfo;
    private String parentMerchantNo;

    /**
     * The order info passes through compatRequestNo before it is stored as an extra; the listener
     * goes into the static field rather than the intent.
     */
    public static void startMe(Context context, String orderInfo, String parentMerchantNo, OnFacePayResultListener onFacePayResultListener) {
        WebFacePayActivity.onFacePayResultListener = onFacePayResultListener;
        Intent intent = new Intent(context, WebFacePayActivity.class);
        intent.putExtra(ORDER_INFO, compatRequestNo(orderInfo));
        intent.putExtra(PARENT_MERCHANT_NO, parentMerchantNo);
        context.startActivity(intent);
    }

    public static void startMe(Context context, String orderInfo, String parentMerchantNo) {
        // Clears the static listener so a listener from an earlier launch is not called by this
        // session's closePage.
        WebFacePayActivity.onFacePayResultListener = null;
        Intent intent = new Intent(context, WebFacePayActivity.class);
        intent.putExtra(ORDER_INFO, compatRequestNo(orderInfo));
        intent.putExtra(PARENT_MERCHANT_NO, parentMerchantNo);
        context.startActivity(intent);
    }

    private LinearLayout mLayoutError;
    private TextView mTvReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faced_verfy_web);
        setWindowStyle();
        initView();
        // Starts the permission chain; the page loads only after passPermission and getLocation
        // reach hasPermissionAndService.
        requestNeedPermissions(Manifest.permission.CAMERA);
    }

    private void setWindowStyle() {
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        // Width is seven eighths of the screen width, e.g. 1080 px gives 1080*7/8 = 945 with
        // integer truncation, and the height copies it for a square window.
        layoutParams.width = this.getResources().getDisplayMetrics().widthPixels * 7 / 8;
        layoutParams.height = layoutParams.width;
        this.getWindow().setAttributes(layoutParams);
        // Touches outside the window do not finish the activity, so the flow ends only via back,
        // closePage or a failure path.
        this.setFinishOnTouchOutside(false);
    }

    public void initView() {
        mWebView =  findViewById(R.id.webview);
        mLayoutError =  findViewById(R.id.layout_error_page);
        mTvReload =  findViewById(R.id.tv_reload);
        initWebViewSetting();
        bindListener();
    }

    private void initWebViewSetting() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 设置和Js进行交互
        webSettings.setDefaultTextEncodingName("UTF-8");// 默认字符集
        webSettings.setUseWideViewPort(true);// 这里最好设置为true 否则页面的缩放时没用的
        webSettings.setLoadWithOverviewMode(true);// 设置使用涨屏模式
        webSettings.setDomStorageEnabled(true);// 开启本地存储
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);//开启数据库
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);//混合内容模式 不允许https页面加载http资源
        }
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//缓存模式，这里使用默认
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);//渲染优先级
        webSettings.setAllowFileAccess(true);//支持文件流操作
        webSettings.setTextZoom(100);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Exposes JsBridge to page scripts as MTAppJsbridge; its methods run on a WebView
        // background thread, not the UI thread.
        mWebView.addJavascriptInterface(new JsBridge(), "MTAppJsbridge");
    }

    public void bindListener() {
        mTvReload.setOnClickListener(this);
    }

    /**
     * Runs only from hasPermissionAndService, so the extras are read and the page is loaded after
     * both permissions and the location service are confirmed.
     */
    public void bindData() {
        orderInfo = getIntent().getStringExtra(ORDER_INFO);
        parentMerchantNo = getIntent().getStringExtra(PARENT_MERCHANT_NO);
        initLoadUrl();
        Log.i("cpLog", "facepay url is " + FACE_PAY_URL);
        mWebView.loadUrl(FACE_PAY_URL);
    }

    private String FACE_PAY_URL;

    private void initLoadUrl() {
        try {
            // Environments 1 and 2 choose their own page paths; 0, any other value and a thrown
            // exception all fall back to the same default page.
            int environ = EnvironmentManager.getInstance().getCurrentEnvironment();
            if (environ == 0) {
                FACE_PAY_URL = "https://static.vendor.example/facepay2/H5FacePay/v1/pay/face_pay.html";
            } else if (environ == 1) {
                FACE_PAY_URL = "https://static.vendor.example/app-custom/facepay2/inner_facepay/H5FacePay/v1/pay/face_pay.html";
            } else if (environ == 2) {
                FACE_PAY_URL = "https://static.vendor.example/app-custom/facepay2/qa_facepay/H5FacePay/v1/pay/face_pay.html";
            } else {
                FACE_PAY_URL = "https://static.vendor.example/facepay2/H5FacePay/v1/pay/face_pay.html";
            }
        } catch (Exception e) {
            FACE_PAY_URL = "https://static.vendor.example/facepay2/H5FacePay/v1/pay/face_pay.html";
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_reload) {
            mLayoutError.setVisibility(View.GONE);
            // Hiding the error layout first lets a new main-frame error show it again.
            mWebView.loadUrl(FACE_PAY_URL);
        }
    }

    @Override
    public void onBackPressed() {
        // Walks back through the page's web history before leaving the activity.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (null != mWebView) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void passPermission(String permission) {
        super.passPermission(permission);
        Log.i("cplog", "passPermission " + permission);

        // A granted camera permission leads to the location request, and a granted location
        // permission leads to getLocation, so the two are asked in this order.
        if (permission.equals(Manifest.permission.CAMERA)) {
            requestNeedPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            getLocation();
        }
    }

    private void getLocation() {
        Log.i("cplog", "getLocation");
        GPSUtils.getInstance(this).getLngAndLat(new GPSUtils.OnLocationResultListener() {
            @Override
            public void OnLocationResult(String lng, String lat) {
                // Only stores the fix for later signing; loading the page is driven by
                // hasPermissionAndService, not by this callback.
                WebFacePayActivity.this.lat = lat;
                WebFacePayActivity.this.lng = lng;
                Log.i("cplog", "lat " + WebFacePayActivity.this.lat + " lng " + WebFacePayActivity.this.lng);
            }

            @Override
            public void noPermission() {
                Log.i("cplog", "noPermission ");
                // Asks again; if location is refused, failPermission finishes the activity.
                requestNeedPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            @Override
            public void noLocationService() {
                Log.i("cplog", "noLocationService ");
                AlertDialog.Builder builder = new AlertDialog.Builder(WebFacePayActivity.this);
                builder.setMessage("请开启定位服务");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The result code is ignored: onActivityResult reruns getLocation for this
                        // request code whether or not the service was enabled, so the dialog can
                        // appear again.
                        startActivityForResult(intent, LOCATION_SERVICE_REQUEST);
                    }
                });
                // Not cancelable, so the user must go to settings before the flow continues.
                builder.setCancelable(false);
                builder.create().show();
            }

            @Override
            public void hasPermissionAndService() {
                bindData();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (LOCATION_SERVICE_REQUEST == requestCode) {
            getLocation();
        }
    }

    @Override
    public void failPermission(String permission) {
        super.failPermission(permission);
        // Denying either permission ends the activity, since the page is never loaded without
        // both.
        if (permission.equals(Manifest.permission.CAMERA)) {
            finish();
        }
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            finish();
        }
    }

    /**
     * Receives the outcome of either scan dialog and forwards it to the page: results go to
     * setFaceImageData, and failures go to showFaceFail or close the activity.
     */
    private FaceScanResultListener listener = new FaceScanResultListener() {
        @Override
        public void faceResult(HashMap<String, String> images, String actions) {
            JSONObject jsonObject = new JSONObject();
            if (isFaceVerfy) {
                // Verification mode sends only the bestImage0 entry, renamed faceImageFirst.
                String img = images.get("bestImage0");
                try {
                    jsonObject.put("faceImageFirst", img);
                    Log.i("cpLog", "faceImageFirst len is " + img.length());
                    nativeCallH5("setFaceImageData", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Liveness mode copies every image entry under its own key and adds the
                    // actions string, e.g. two images give three fields.
                    for (String key : images.keySet()) {
                        jsonObject.put(key, images.get(key));
                    }
                    jsonObject.put("actions", actions);
                    nativeCallH5("setFaceImageData", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void faceScanFailed(String message, FaceMotion faceMotion) {
            // An empty message closes the activity without telling the page.
            if (TextUtils.isEmpty(message)) {
                finish();
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    String action = "";
                    // Maps the failed motion to the name sent to the page; a motion not listed
                    // leaves errAction empty.
                    if (FaceMotion.BLINK == faceMotion) {
                        action = "BLINK";
                    } else if (FaceMotion.MOUTH == faceMotion) {
                        action = "OPEN_MOUTH";
                    } else if (FaceMotion.HEADNOD == faceMotion) {
                        action = "NOD_HEAD";
                    } else if (FaceMotion.HEADYAW == faceMotion) {
                        action = "SHAKE_HEAD";
                    } else if (FaceMotion.LIVE_CHECK == faceMotion) {
                        action = "CHECK";
                    }
                    jsonObject.put("errMsg", message);
                    jsonObject.put("errAction", action);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallH5("showFaceFail", jsonObject.toString());
            }
        }
    };

    private void startScanFace() {
        if (isFaceVerfy) {
            // Both dialogs get the same faceParamJson and listener; isFaceVerfy decides which
            // dialog opens and how faceResult formats the images.
            FaceDetectDialog.startMe(WebFacePayActivity.this, faceParamJson, listener);
        } else {
            FaceLivenessDialog.startMe(WebFacePayActivity.this, faceParamJson, listener);
        }
    }

    private void showScanFaceTipDialog(String errMsg) {
        // An empty message closes the activity; otherwise Cancel closes it and Sure dismisses the
        // tip and restarts the same kind of scan.
        if (TextUtils.isEmpty(errMsg)) {
            finish();
        } else {
            final TipDialog dialog = new TipDialog(this);
            dialog.hideTitleText();
            dialog.setMessage(errMsg);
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
     * 客户端通过该方法调用JS方法
     */
    private void nativeCallH5(String functionName, String responseData) {
        // Nothing is sent without a function name or WebView; empty data calls the function with
        // no arguments.
        if (TextUtils.isEmpty(functionName) || null == mWebView) {
            return;
        }
        // the argument is passed as an escaped JS string literal; a javascript: URL is
        // percent-decoded, so % is sent as %25
        String js = TextUtils.isEmpty(responseData) ? "javascript:" + functionName + "()" :
                "javascript:" + functionName + "(" + JSONObject.quote(responseData).replace("%", "%25") + ")";
        // Example: setAppList with [1] loads javascript:setAppList("[1]"), so the page receives a
        // string to parse, not an object. loadUrl must run on the UI thread, so bridge methods
        // post here through runOnUiThread.
        mWebView.loadUrl(js);
    }

    class JsBridge {
        @JavascriptInterface
        public void closePage(final String params) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener is optional; the activity finishes either way.
                    if (null != onFacePayResultListener) {
                        onFacePayResultListener.facePayResult(params);
                    }
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void getFaceImageData() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFaceVerfy = true;
                    startScanFace();
                }
            });
        }

        @JavascriptInterface
        public void getFaceImageData(final String param) {
            // Stored on the bridge thread before the posted runnable reads it in startScanFace.
            faceParamJson = param;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFaceVerfy = true;
                    startScanFace();
                }
            });
        }

        @JavascriptInterface
        public void getFaceLiveImageData() {
            // The no-argument liveness call clears any earlier parameters, unlike the no-argument
            // getFaceImageData.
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
        public void getFaceLiveImageData(final String param) {
            faceParamJson = param;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFaceVerfy = false;
                    startScanFace();
                }
            });
        }

        @JavascriptInterface
        public void getPhoneInfo() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Collects ip and device id on the UI thread and replies with setPhoneInfo;
                    // orderInfo is nested as a parsed object, so if it or customJson is not JSON
                    // the exception is swallowed and the page gets no reply.
                    String ip = IpUtil.getIp(WebFacePayActivity.this);
                    String imei = DeviceIdUtil.getDeviceId(WebFacePayActivity.this);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("versionId", "1.0.3");
                        jsonObject.put("ip", ip);
                        jsonObject.put("imei", imei);
                        jsonObject.put("parentMerchantNo", parentMerchantNo);
                        jsonObject.put("orderInfo", new JSONObject(orderInfo));
                        // customJson is added only when one is set, and then as a parsed object.
                        if (!TextUtils.isEmpty(CustomJsonManager.getInstance().getCustomJson())) {
                            jsonObject.put("customJson", new JSONObject(CustomJsonManager.getInstance().getCustomJson()));
                        }
                        Log.i("cplog", jsonObject.toString() );
                        nativeCallH5("setPhoneInfo", jsonObject.toString());
                    } catch (Exception e) {

                    }
                }
            });
        }

        @JavascriptInterface
        public void startWithBrowser(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Hands the URL to whatever app handles ACTION_VIEW; parse or launch
                        // errors, such as no matching app, are only logged.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void getAppList(final String jsonList) {
            Log.i("jsonBank", jsonList);
            try {
                // Input is an array of objects, each with a package field; installed packages gain
                // install = 1 and others stay unchanged, e.g. [{package:a},{package:b}] with only
                // a installed becomes [{package:a,install:1},{package:b}]. A missing package field
                // throws JSONException and ends the call without a reply.
                final JSONArray jsonArray = new JSONArray(jsonList);
                for (int i = 0, len = jsonArray.length(); i < len; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String packageName = jsonObject.getString("package");
                    try {
                        PackageManager packageManager = getPackageManager();
                        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                        if (packageInfo != null) {
                            jsonObject.put("install", "1");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("jsonBank", "输出 " + jsonArray.toString());
                // Package checks run on the bridge thread; only the WebView call is posted to the
                // UI thread.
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

        @JavascriptInterface
        public void openApp(final String packageName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PackageManager packageManager = getPackageManager();
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launch activity; startActivity then throws and the user sees
                        // the failure toast.
                        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(WebFacePayActivity.this, "打开失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void changeWindowStyle(final String scale) {
            // Skips empty values and the scale already applied; mScale is updated here, before the
            // value is parsed on the UI thread.
            if (TextUtils.isEmpty(scale) || mScale.equals(scale)) {
                return;
            }
            mScale = scale;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        float scaleFloat = Float.parseFloat(scale);
                        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                        // Scale 10 means full screen; any other value keeps the 7/8 width and sets
                        // height to width times scale, e.g. 945 px and 1.5 give (int) 1417.5 =
                        // 1417.
                        if (scaleFloat == 10) {
                            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                            layoutParams.height = getResources().getDisplayMetrics().heightPixels;
                        } else {
                            layoutParams.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                            layoutParams.height = (int) (layoutParams.width * scaleFloat);
                        }
                        getWindow().setAttributes(layoutParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void h2nEncrypt(String message) {
            try {
                // Expects {data:{data:{...}}}; the inner object's text becomes param, which stays
                // empty when either level is missing.
                final JSONObject json = new JSONObject(message);
                String param = "";
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("data")) {
                        JSONObject obj = data.getJSONObject("data");
                        param = obj.toString();
                    }
                }
                // lng and lat are whatever the last location fix left, possibly still null.
                String terminal = BizUtil.getTerminalData(WebFacePayActivity.this, lng, lat);
                String msg = BizUtil.get2Md5Data(param);
                String ter = BizUtil.get2Md5Data(terminal);
                // The sign is derived from the digested param, the digested terminal data and
                // parentMerchantNo via BizUtil.
                String sign = BizUtil.md5(WebFacePayActivity.this, msg, ter, parentMerchantNo);

                JSONObject data = new JSONObject();
                data.put("parentMerchantNo", parentMerchantNo);
                data.put("param", param);
                data.put("terminal", terminal);
                data.put("sign", sign);

                byte[] bytes = data.toString().getBytes("UTF-8");
                // Base64.DEFAULT breaks lines every 76 characters, so line breaks are stripped to
                // keep a single string.
                String dataNew = Base64.encodeToString(bytes, Base64.DEFAULT).replaceAll("\r|\n", "");
                // Replaces the inner data object with the encoded string and sends the whole
                // message back via n2hEncryptCallback; if message has no data object this throws,
                // the catch logs it, and the page gets no callback.
                json.getJSONObject("data").put("data", dataNew);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        json.toString();
                        nativeCallH5("n2hEncryptCallback", json.toString());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void h2nInterfaceBack(String message) {
            // Only logs; nothing is sent back to the page.
            if (!TextUtils.isEmpty(message)) {
                Log.i("cpLog request message:", message);
            }
        }
    }

    /**
     * WebViewClient
     */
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
            if (request.isForMainFrame()) {  // 子资源加载失败不遮住已加载的页面
                // The error layout stays visible until the reload link hides it.
                mLayoutError.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL, and false lets it load in
            // place; isOtherOrigin decides, with the page URL as reference.
            return isOtherOrigin(FACE_PAY_URL, url);  // 桥只开放给刷脸页面的源
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        /**
         * Both file chooser entry points hand their callback to takePhotoOrSelectPicture, passing
         * null for the other callback type.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            takePhotoOrSelectPicture(uploadMsg, null);
        }

        /**
         * Returning true tells the WebView the callback will be answered, here by
         * takePhotoOrSelectPicture.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            takePhotoOrSelectPicture(null, filePathCallback);
            return true;
        }
    }
}
