/*
 * Hosts the H5 face-payment page in a WebView and connects it to native face capture, device
 * details and request signing through a JavaScript bridge. Startup runs in a fixed order: onCreate
 * asks for the camera, passPermission then asks for phone state and fine location, and the page
 * loads only when GPSUtils reports both permission and location service and bindData runs. For
 * face payment, bindData starts a silent face scan before the page exists. The scan listener and
 * startScanFace share the firstSilent* fields and h5HasCallSilentFace, so a result is either
 * pushed at once or held until the page asks for it. Page-to-native calls arrive through JsBridge,
 * and answers go back through nativeCallH5 as javascript: URLs on the UI thread.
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
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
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
import com.peltero.facepaysdk.manager.AndroidBug5497Workaround;
import com.peltero.facepaysdk.manager.CustomJsonManager;
import com.peltero.facepaysdk.manager.EnvironmentManager;
import com.peltero.facepaysdk.manager.PermissionManager;
import com.peltero.facepaysdk.widget.LollipopFixedWebView;
import com.peltero.facepaysdk.widget.TipDialog;
import com.peltero.libfaceapi.FaceMotion;
import com.peltero.libfaceapi.ui.FaceDetectTransActivity;
import com.peltero.libfaceapi.ui.FaceLivenessDialog;
import com.peltero.libfaceapi.ui.FaceScanResultListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The permission callbacks overridden below form the startup chain: each grant or denial decides
 * which permission is requested next, or whether the activity closes.
 */
public class WebFacePayFullActivity extends BaseActivity implements View.OnClickListener {


    private static final String LOAD_URL = "load_url";
    /**
     * The page address chosen by initLoadUrl. The reload button also uses it, and the WebView
     * client compares navigations against it.
     */
    private String FACE_PAY_URL;
    /**
     * Selects the capture mode in startScanFace. True runs the still face-capture activity and
     * returns one best image. False runs the liveness dialog and returns every image plus the
     * actions performed. Each bridge request sets it before scanning.
     */
    private boolean isFaceVerfy = true;
    private LinearLayout mLayoutError;
    private TextView mTvReload;
    private LollipopFixedWebView mWebView;

    protected static final String ORDER_INFO = "order_info";
    protected static final String PARENT_MERCHANT_NO = "parent_merchant_no";

    private String orderInfo;
    private String parentMerchantNo;


    /**
     * The last window scale applied by changeWindowStyle, kept as the raw string so that a
     * repeated request with the same text is ignored.
     */
    private String mScale = "1";


    private final int LOCATION_SERVICE_REQUEST = 876;

    /**
     * Parameters handed to the face-capture UI. The bridge calls that take no arguments reset it
     * to an empty string.
     */
    private String faceParamJson = "";

    private long startTime;

    /**
     * The order's "type" field. Empty means face payment, and "manager" in any letter case selects
     * the account management page.
     */
    private String bizType = "";

    /**
     * True from the silent scan started in bindData until its result or failure arrives. While it
     * is set, startScanFace returns without opening a second scan.
     */
    private boolean firstSilentFaceing = false;
    /**
     * Set once the page has asked for still face data. Until then, silent-scan outcomes are parked
     * in the two fields below instead of being sent.
     */
    private boolean h5HasCallSilentFace = false;
    /**
     * Parked success and failure payloads from the silent scan. startScanFace sends whichever is
     * present on the page's request and clears it, so each is delivered once.
     */
    private String firstSilentSuccData = null;
    private String firstSilentFailData = null;
    /**
     * Filled by the location callback. Both stay null until a fix arrives, and h2nEncrypt passes
     * them into the terminal data.
     */
    private String lat,lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        setContentView(R.layout.activity_full_web);
        // bizType must be parsed here, before bindData and initLoadUrl read it.
        initBizType();
        AndroidBug5497Workaround.assistActivity(this);
        initView();
        // Starts the permission chain. The page is loaded only at the end of that chain, from
        // getLocation.
        requestNeedPermissions(Manifest.permission.CAMERA);
    }

    private void initBizType(){
        orderInfo = getIntent().getStringExtra(ORDER_INFO);

        // Malformed order JSON is only logged. bizType then stays empty, so the activity falls
        // back to the face-payment flow.
        try {
            JSONObject orderJson = new JSONObject(orderInfo);
            if(orderJson.has("type")){
                bizType = orderJson.getString("type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An order with no "type" value, or an empty one, is treated as face payment.
     */
    private boolean isFacePay(){
        return TextUtils.isEmpty(bizType);
    }

    public void initView() {
        showOrderCheck();
        mWebView = findViewById(R.id.webview);
        mLayoutError = findViewById(R.id.layout_error_page);
        mTvReload = findViewById(R.id.tv_reload);
        // The views must be looked up first, because the settings step configures mWebView and the
        // listener step uses mTvReload.
        initWebViewSetting();
        bindListener();
    }

    private void initWebViewSetting() {

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is required both by the page and by the MTAppJsbridge object registered at
        // the end of this method.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, http subresources are blocked inside https pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setAllowFileAccess(true);
        // A fixed text zoom keeps the system font-size setting from rescaling the page layout.
        webSettings.setTextZoom(100);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setBackgroundColor(0); // 设置背景色
        mWebView.getBackground().setAlpha(0); // 设置填充透明度 范围：0-255
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Exposes the methods of JsBridge marked @JavascriptInterface to page scripts as
        // window.MTAppJsbridge.
        mWebView.addJavascriptInterface(new JsBridge(), "MTAppJsbridge");

    }

    public void bindListener() {
        mTvReload.setOnClickListener(this);
    }

    public void bindData() {
        // For face payment, a still capture starts at once, before the page exists.
        // firstSilentFaceing is set only after startScanFace, because that method returns early
        // when the flag is already true.
        if(isFacePay()){
            isFaceVerfy = true;
            startScanFace();
            firstSilentFaceing = true;
        }
        // Reads the SIM number now that the phone-state permission step has passed. getPhoneInfo
        // sends it later.
        initPhoneNumber();
        parentMerchantNo = getIntent().getStringExtra(PARENT_MERCHANT_NO);
        initLoadUrl();
        Log.i("cpLog","facepay url is " + FACE_PAY_URL);
        mWebView.loadUrl(FACE_PAY_URL);
    }

    private void initLoadUrl(){
        String facePath = "face_pay_game.html";
        try {
            if("manager".equalsIgnoreCase(bizType)){
                facePath = "face_pay_account_manage.html";
            }
            // Environment 0 and any unknown value give the https production address; 1 and 2 give
            // the inner_facepay and qa_facepay paths over http. For example, environment 2 with
            // bizType "Manager" ends in qa_facepay/.../face_pay_account_manage.html.
            int evnInt = EnvironmentManager.getInstance().getCurrentEnvironment();
            if(evnInt == 0){
                FACE_PAY_URL = "https://static.facepay.example/facepay2/H5FacePay/v1/pay/" + facePath;
            }else if(evnInt == 1){
                FACE_PAY_URL = "http://static.facepay.example/app-custom/facepay2/inner_facepay/H5FacePay/v1/pay/" + facePath;
            }else if(evnInt == 2){
                FACE_PAY_URL = "http://static.facepay.example/app-custom/facepay2/qa_facepay/H5FacePay/v1/pay/" + facePath;
            }else{
                FACE_PAY_URL = "https://static.facepay.example/facepay2/H5FacePay/v1/pay/" + facePath;
            }
        } catch (Exception e) {
            // Any failure while reading the environment falls back to the production address.
            FACE_PAY_URL = "https://static.facepay.example/facepay2/H5FacePay/v1/pay/" + facePath;
        }
    }

    @Override
    public void onClick(View v) {
        // The error layer is hidden before the retry. onReceivedError shows it again if the main
        // frame fails once more.
        if (v.getId() == R.id.tv_reload) {
            mLayoutError.setVisibility(View.GONE);
            mWebView.loadUrl(FACE_PAY_URL);
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through the page's history before leaving the activity.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public void passPermission(String permission) {
        super.passPermission(permission);
        Log.i("cplog","passPermission " + permission);
        // Each grant moves the chain on: camera leads to phone state, phone state to fine
        // location, and location to locating the device.
        if(permission.equals(Manifest.permission.CAMERA)){
            requestNeedPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        if(permission.equals(Manifest.permission.READ_PHONE_STATE)){
            requestNeedPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)){
            getLocation();
        }
    }

    private void getLocation(){
        Log.i("cplog","getLocation");
        // Each callback decides how startup continues. A coordinate pair only stores lat and lng.
        // A missing permission asks again. A disabled location service opens system settings.
        // Having both permission and service calls bindData, which loads the page.
        GPSUtils.getInstance(this).getLngAndLat(new GPSUtils.OnLocationResultListener() {
            @Override
            public void OnLocationResult(String lngStr, String latStr) {
                lat = latStr;
                lng = lngStr;
                Log.i("cplog","lat " + lat + " lng " + lng);
            }

            @Override
            public void noPermission() {
                Log.i("cplog","noPermission ");
                requestNeedPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            @Override
            public void noLocationService() {
                Log.i("cplog","noLocationService ");
                // The dialog cannot be cancelled, so the only way on is the settings screen.
                // Returning from it re-runs getLocation through onActivityResult.
                AlertDialog.Builder builder = new AlertDialog.Builder(WebFacePayFullActivity.this);
                builder.setMessage("请开启定位服务");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, LOCATION_SERVICE_REQUEST);
                    }
                });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void hasPermissionAndService() {
                bindData();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the user did in settings, the location check is repeated. If the service is
        // still off, the dialog appears again.
        if(LOCATION_SERVICE_REQUEST == requestCode){
            getLocation();
        }
    }

    @Override
    public void failPermission(String permission) {
        super.failPermission(permission);
        // A denied camera or location closes the activity. A denied phone state is tolerated: the
        // chain continues to location and simPhoneNum stays empty.
        if(permission.equals(Manifest.permission.CAMERA)) {
            finish();
        }
        if(permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            requestNeedPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            finish();
        }
    }

    /**
     * Receives outcomes from both capture UIs. The value of isFaceVerfy at callback time chooses
     * the payload shape.
     */
    private FaceScanResultListener listener = new FaceScanResultListener() {
        @Override
        public void faceResult(HashMap<String, String> bestImagesMap, String actions) {
            JSONObject jsonObject = new JSONObject();
            if(isFaceVerfy){
                // Undoes the full brightness set when the still capture started.
                resetBright();
                firstSilentFaceing = false;
                // Still capture sends only the first best image, under faceImageFirst. If the page
                // has not asked yet, the JSON is parked for startScanFace.
                String image0 = bestImagesMap.get("bestImage0");
                try {
                    jsonObject.put("faceImageFirst",image0);
                    if(h5HasCallSilentFace){
                        nativeCallH5("setFaceImageData",jsonObject.toString());
                        showTime();
                    }else {
                        firstSilentSuccData = jsonObject.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    // Liveness mode forwards every entry of the image map under its own key, then
                    // adds the action string under "actions".
                    for (String key : bestImagesMap.keySet()) {
                        jsonObject.put(key,bestImagesMap.get(key));
                    }
                    jsonObject.put("actions",actions);
                    nativeCallH5("setFaceImageData",jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void faceScanFailed(String failText, FaceMotion action) {
            resetBright();
            // An empty failure text closes the activity without notifying the page.
            if(TextUtils.isEmpty(failText)){
                finish();
            }else {
                JSONObject jsonObject = new JSONObject();
                try {
                    String act = "";
                    // Maps the failed motion to the action name placed in errAction. A motion not
                    // listed here leaves errAction empty.
                    if(FaceMotion.BLINK == action){
                        act = "BLINK";
                    }else if(FaceMotion.MOUTH == action){
                        act = "OPEN_MOUTH";
                    }else if(FaceMotion.HEADNOD == action){
                        act = "NOD_HEAD";
                    }else if(FaceMotion.HEADYAW == action){
                        act = "SHAKE_HEAD";
                    }else if(FaceMotion.LIVE_CHECK == action){
                        act = "CHECK";
                    }
                    jsonObject.put("errMsg",failText);
                    jsonObject.put("errAction",act);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Still-capture failures follow the same send-or-park rule as successes. Liveness
                // failures go straight to the page.
                if(isFaceVerfy){
                    firstSilentFaceing = false;
                    if(h5HasCallSilentFace){
                        nativeCallH5("showFaceFail",jsonObject.toString());
                    }else {
                        firstSilentFailData = jsonObject.toString();
                    }
                }else{
                    nativeCallH5("showFaceFail",jsonObject.toString());
                }
            }
        }
    };

    private String simPhoneNum = "";

    private void startScanFace(){
        closeOrderCheck();
        // In still mode, the silent scan is reused. While it runs, the request just waits for the
        // listener. A parked success or failure is delivered and cleared. Only when none of these
        // applies is a new capture started.
        if(isFaceVerfy){
            if(firstSilentFaceing){
                return;
            }
            if(!firstSilentFaceing && firstSilentSuccData != null){
                nativeCallH5("setFaceImageData",firstSilentSuccData);
                showTime();
                firstSilentSuccData = null;
                return;
            }
            if(!firstSilentFaceing && firstSilentFailData != null){
                nativeCallH5("showFaceFail",firstSilentFailData);
                firstSilentFailData = null;
                return;
            }

            // Still capture opens a separate activity and raises brightness; resetBright in the
            // listener restores it.
            FaceDetectTransActivity.startMe(this,faceParamJson,listener);
            toMaxBright();
        }else{
            // Liveness runs in a dialog and leaves brightness unchanged.
            FaceLivenessDialog.startMe(this,faceParamJson,listener);
        }
    }

    private void showScanFaceTipDialog(String txt){
        // Empty text closes the activity. Otherwise Cancel also closes it, and Sure starts another
        // scan through startScanFace.
        if(TextUtils.isEmpty(txt)){
            finish();
        }else{
            final TipDialog dialog = new TipDialog(this);
            dialog.hideTitleText();
            dialog.setMessage(txt);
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

    private void nativeCallH5(String functionName, String params) {
        // The call is dropped when no function is named or there is no WebView.
        if (TextUtils.isEmpty(functionName) || mWebView == null) {
            return;
        }
        String script;


        if (TextUtils.isEmpty(params)) {
            script = "javascript:" + functionName + "()";
        } else {
            // escape so the value cannot leave the single-quoted JS string; a javascript: URL is
            // percent-decoded, so % is sent as %25
            String escaped = params.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25");
            // Example: params {"a":"it's 5%"} become javascript:f('{"a":"it\'s 5%25"}'), and the
            // page function receives the original text.
            script = "javascript:" + functionName + "('" + escaped + "')";
        }

        // A javascript: URL runs the script in the current page without navigating. WebView calls
        // belong on the UI thread, which is why the bridge handlers post back before calling here.
        mWebView.loadUrl(script);
    }

    private void closeOrderCheck(){

    }

    private void showOrderCheck(){

    }

    /**
     * Page scripts call these methods on a WebView background thread. Each one therefore posts
     * view and activity work to the UI thread with runOnUiThread.
     */
    class JsBridge {


        @JavascriptInterface
        public void closePage(final String result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(onFacePayResultListener != null){
                        onFacePayResultListener.facePayResult(result);
                    }
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void getFaceImageData() {
            // The parameters are stored on the bridge thread before the scan is posted, so
            // startScanFace sees them.
            faceParamJson = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFaceVerfy = true;
                    // Marks that the page is now waiting, so a silent result still in flight is
                    // sent as soon as it arrives.
                    h5HasCallSilentFace = true;
                    startScanFace();
                }
            });
        }

        @JavascriptInterface
        public void getFaceImageData(String params) {
            faceParamJson = params;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFaceVerfy = true;
                    h5HasCallSilentFace = true;
                    startScanFace();
                }
            });
        }

        @JavascriptInterface
        public void getFaceLiveImageData() {
            // Liveness requests leave h5HasCallSilentFace unchanged; their results are always sent
            // directly.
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
        public void getFaceLiveImageData(String params) {
            faceParamJson = params;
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
                    // Reports the current rotation to the page first, then builds the device
                    // payload for setPhoneInfo.
                    notiConfigChange();

                    String ipAddress = IpUtil.getIp(WebFacePayFullActivity.this);
                    String imei = DeviceIdUtil.getDeviceId(WebFacePayFullActivity.this);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // versionId is a fixed string sent to the page.
                        jsonObject.put("versionId", "1.0.3");
                        jsonObject.put("ip", ipAddress);
                        jsonObject.put("imei", imei);
                        jsonObject.put("parentMerchantNo", parentMerchantNo);
                        // orderInfo is parsed again so that it goes out as a nested object. If it
                        // or the custom JSON is not valid JSON, the exception is swallowed and
                        // setPhoneInfo is never called.
                        jsonObject.put("orderInfo", new JSONObject(orderInfo));
                        jsonObject.put("simPhoneNum", simPhoneNum);
                        if(!TextUtils.isEmpty(CustomJsonManager.getInstance().getCustomJson())){
                            jsonObject.put("customJson",new JSONObject(CustomJsonManager.getInstance().getCustomJson()));
                        }
                        Log.i("cplog",jsonObject.toString());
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
                        // Hands the URL to any activity that handles ACTION_VIEW. Failures, such
                        // as no matching handler, are only logged.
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
        public void getAppList(final String jsonArrayStr) {
            Log.i("jsonBank", jsonArrayStr);
            try {
                final JSONArray jsonArray = new JSONArray(jsonArrayStr);
                int length = jsonArray.length();
                // Runs on the bridge thread. Each entry's "package" is looked up and gets install
                // "1" when that package is found; packages not found get no install key. An entry
                // without "package" aborts the loop, and nothing is sent.
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String packageName = jsonObject.getString("package");
                    try {
                        PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
                        if (pi != null) {
                            jsonObject.put("install", "1");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("jsonBank", "输出 " + jsonArray.toString());
                // Only the final call into the page needs the UI thread.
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
        public void openApp(final String packagename) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A package with no launch intent, or any failure to start it, ends in the
                        // toast below.
                        Intent mainIntent = getPackageManager().getLaunchIntentForPackage(packagename);
                        startActivity(mainIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(WebFacePayFullActivity.this, "打开失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }


        @JavascriptInterface
        public void changeWindowStyle(final String scale) {
            if (TextUtils.isEmpty(scale)) {
                return;
            }

            // Repeated or empty scales are ignored. mScale is updated before parsing, so a value
            // that fails to parse is still remembered.
            if (mScale.equals(scale)) {
                return;
            }

            mScale = scale;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        float s = Float.parseFloat(scale);

                        WindowManager.LayoutParams wl = getWindow().getAttributes();
                        // A scale of 10 means full screen. Any other value keeps 7/8 of the screen
                        // width and uses the scale as the height-to-width ratio: 1080 px wide with
                        // "1.2" gives 945 x 1134.
                        if (s == 10) {
                            wl.width = getResources().getDisplayMetrics().widthPixels;
                            wl.height = getResources().getDisplayMetrics().heightPixels;
                        } else {
                            wl.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                            wl.height = (int) (wl.width * s);
                        }
                        getWindow().setAttributes(wl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void h2nEncrypt(final String jsonParams) {
            try {
                final JSONObject jsonObject = new JSONObject(jsonParams);
                String param = "";
                // The page's payload is read from data.data. When the outer data object exists but
                // holds no inner data, the signed param is an empty string.
                if (jsonObject.has("data")) {
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    if (dataJson.has("data")) {
                        param = dataJson.getJSONObject("data").toString();
                    }
                }
                // The terminal data is built with lng and lat, which are still null if no location
                // has arrived.
                String terminal = BizUtil.getTerminalData(WebFacePayFullActivity.this, lng, lat);
                String data2md5 = BizUtil.get2Md5Data(param);
                String terminal2md5 = BizUtil.get2Md5Data(terminal);
                // BizUtil computes the sign from the processed param, the processed terminal data
                // and the merchant number. The envelope carries the plain values together with
                // that sign.
                String md5Value = BizUtil.md5(WebFacePayFullActivity.this, data2md5, terminal2md5, parentMerchantNo);
                JSONObject dataEncJson = new JSONObject();
                dataEncJson.put("parentMerchantNo", parentMerchantNo);
                dataEncJson.put("param", param);
                dataEncJson.put("terminal", terminal);
                dataEncJson.put("sign", md5Value);

                // Base64.DEFAULT wraps long output into lines, so CR and LF are stripped to keep
                // one continuous string for the page.
                String base64Str = Base64.encodeToString(dataEncJson.toString().getBytes("UTF-8"), Base64.DEFAULT).replaceAll("\r|\n", "");
                // The encoded envelope replaces data.data in the page's original request. If the
                // request had no data object, this throws and the callback is never sent.
                jsonObject.getJSONObject("data").put("data", base64Str);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsonObject.toString();
                        nativeCallH5("n2hEncryptCallback", jsonObject.toString());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void h2nInterfaceBack(String jsonParams) {
            if(!TextUtils.isEmpty(jsonParams)){
                Log.i("cpLog request message:",jsonParams);
            }
        }
    }


    private void notiConfigChange(){
        // Converts the display rotation to degrees as text; for example, ROTATION_270 gives "270".
        // It then calls hideSoftKey and passes the text to the page's onWindowChange.
        String ori = "0";
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                ori = "0";
                break;
            case Surface.ROTATION_90:
                ori = "90";
                break;
            case Surface.ROTATION_180:
                ori = "180";
                break;
            case Surface.ROTATION_270:
                ori = "270";
                break;
        }
        hideSoftKey();
        nativeCallH5("onWindowChange", ori);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change delivered to the activity re-sends the current rotation to the
        // page.
        notiConfigChange();
    }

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
                mLayoutError.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returning true cancels the WebView's own navigation. The target URL is compared with
         * FACE_PAY_URL through isOtherOrigin.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return isOtherOrigin(FACE_PAY_URL, url);  // 桥只开放给刷脸页面的源
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Bundled copies of a fixed set of images and scripts are served from app assets,
            // matched by the last path segment. Anything else, or an asset that fails to open,
            // goes to the network. A query string stays in the segment, so "md5.js?v=2" does not
            // match.
            if (url != null) {
                String cutUrl = url.substring(url.lastIndexOf("/") + 1);
                if ("face_detect_check.gif".equals(cutUrl) ||
                        "face_detect_fail.gif".equals(cutUrl) ||
                        "face_detect_succ.gif".equals(cutUrl) ||
                        "face_detect_wait.gif".equals(cutUrl) ||
                        "md5.js".equals(cutUrl) ||
                        "base64.js".equals(cutUrl) ||
                        "iSlider.animate.min.js".equals(cutUrl) ||
                        "iSlider.min.js".equals(cutUrl) ||
                        "jQuery-3.3.1.js".equals(cutUrl)) {
                    try {
                        InputStream in = getAssets().open(cutUrl);
                        // Names ending in "js" are sent as text/javascript. All others, the gifs
                        // included, are sent as image/png.
                        WebResourceResponse response = new WebResourceResponse(cutUrl.endsWith("js") ? "text/javascript" : "image/png", "utf-8", in);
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
         * Applies the same asset matching on API 21 and later, where the WebView passes a request
         * object instead of a string.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                if (url != null) {
                    String cutUrl = url.substring(url.lastIndexOf("/") + 1);
                    if ("face_detect_check.gif".equals(cutUrl) ||
                            "face_detect_fail.gif".equals(cutUrl) ||
                            "face_detect_succ.gif".equals(cutUrl) ||
                            "face_detect_wait.gif".equals(cutUrl) ||
                            "md5.js".equals(cutUrl) ||
                            "base64.js".equals(cutUrl) ||
                            "iSlider.animate.min.js".equals(cutUrl) ||
                            "iSlider.min.js".equals(cutUrl) ||
                            "jQuery-3.3.1.js".equals(cutUrl)) {
                        try {
                            InputStream in = getAssets().open(cutUrl);
                            String mime = "image/png";
                            if (cutUrl.endsWith("js")) {
                                mime = "text/javascript";
                            }
                            WebResourceResponse response = new WebResourceResponse(mime, "utf-8", in);
                            Log.i("cplog", "url request ok " + request.getUrl().toString() + " mime " + mime);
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
     * The brightness override that was in place before toMaxBright raised it. resetBright restores
     * it.
     */
    private float defaultBright = 0;
    private void toMaxBright(){
        Log.i("cpLog","toMaxBright");
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // The saved value may be -1, which means no override, so restoring it returns control to
        // the system setting.
        defaultBright = attributes.screenBrightness;
        attributes.screenBrightness = 1f;
        getWindow().setAttributes(attributes);
    }

    private void resetBright(){
        Log.i("cpLog","resetBright");
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Restores only while brightness is still at full. Calls after liveness scans, which never
        // raise it, therefore change nothing.
        if(attributes.screenBrightness == 1f){
            Log.i("cpLog","resetBright after");
            attributes.screenBrightness = defaultBright;
            getWindow().setAttributes(attributes);
        }
    }

    private void showTime(){}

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

    private void initPhoneNumber() {
        try {
            // The SIM line number is read only when phone state is granted. Any failure leaves
            // simPhoneNum empty, and getLine1Number itself may return null.
            if (!PermissionManager.getInstance().lacksPermissions(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                simPhoneNum = tMgr.getLine1Number();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Static, so that startMe can hand the caller's listener to the activity it launches. Each
     * launch overwrites it, and the three-argument startMe clears it so that an earlier caller is
     * not notified.
     */
    protected static OnFacePayResultListener onFacePayResultListener;

    public static void startMe(Context context, String orderInfo,
                               String parMerchantNo) {
        onFacePayResultListener = null;
        Intent intent = new Intent(context, WebFacePayFullActivity.class);
        intent.putExtra(ORDER_INFO, compatRequestNo(orderInfo));
        intent.putExtra(PARENT_MERCHANT_NO, parMerchantNo);
        context.startActivity(intent);
    }

    public static void startMe(Context context, String orderInfo,
                               String parMerchantNo, OnFacePayResultListener listener) {
        onFacePayResultListener = listener;
        Intent intent = new Intent(context, WebFacePayFullActivity.class);
        intent.putExtra(ORDER_INFO, compatRequestNo(orderInfo));
        intent.putExtra(PARENT_MERCHANT_NO, parMerchantNo);
        context.startActivity(intent);
    }

}
