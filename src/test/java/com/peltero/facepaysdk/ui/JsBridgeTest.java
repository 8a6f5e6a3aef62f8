/*
 * Drives the JavaScript bridge of three web screens as their H5 pages would, under Robolectric:
 * the cashier PaymentActivity and the WebFacePayActivity and WebFacePayFullActivity face-pay
 * screens. Each test starts a screen through a host entry point via start(), takes the bridge
 * registered as MTAppJsbridge from the screen's WebView, and calls its methods directly. It then
 * reads the effects: javascript: URLs loaded back into the page (decoded by arg), screens started
 * (checked by started), toasts, window attributes, and results sent to the host's Script. Face
 * images come from feeding TestSupport.frame(7) into the launched face screen, so IMAGE is the
 * Base64 that every face answer must carry.
 */
package com.peltero.facepaysdk.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.paygate.stub.PaymentGateway;
import com.peltero.auth.BizUtil;
import com.peltero.auth.DeviceIdUtil;
import com.peltero.auth.IpUtil;
import com.peltero.facepaysdk.R;
import com.peltero.facepaysdk.manager.EnvironmentManager;
import com.peltero.facepaysdk.manager.FaceSelectEnum;
import com.peltero.facepaysdk.manager.FaceSelectManager;
import com.peltero.libfaceapi.ui.FaceDetectDialog;
import com.peltero.libfaceapi.ui.FaceDetectTransActivity;
import com.peltero.libfaceapi.ui.FaceLiveAndSilentDialog;
import com.peltero.libfaceapi.ui.FaceLivenessBottomDialog;
import com.peltero.libfaceapi.ui.FaceLivenessDialog;
import com.peltero.testing.TestSupport;
import com.unionpay.UPPayPluginActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/** The H5 pages' calls on MTAppJsbridge of the cashier and the two web face-pay screens. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * One order with a single pay way and member M1; start() adds the merchant number to the
     * params that wrap it.
     */
    private static final String ORDER = "{\"requestNo\":\"R1\",\"orderAmount\":\"9.90\",\"outMemberNo\":\"M1\","
            + "\"payWays\":[{\"payWay\":\"UNIONPAY_SDK_YP\"}]}";
    /**
     * NO_WRAP keeps the value on one line, matching the single-line image strings the bridge hands
     * to pages.
     */
    private static final String IMAGE = Base64.encodeToString(TestSupport.frame(7), Base64.NO_WRAP);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replays the host's calls; settings such as face clarity and customJson go through it before
     * a screen is started.
     */
    private TestSupport.Host host;
    /**
     * Result sink of the latest start(); each start replaces it, so assertResult and answered()
     * always refer to the most recently started screen.
     */
    private TestSupport.Script script;
    /**
     * Controller of the latest started screen, kept for the configuration change in
     * fullScreenAppsBrowserAndRotation.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.gateway();
        TestSupport.frontCamera();
        // BD face selection and a vertical display set the face screens and the "vertical"
        // orientation that the cashier assertions expect.
        FaceSelectManager.setSelect(FaceSelectEnum.BD);
        EnvironmentManager.getInstance().setDisplayHorizontal(false);
        // Camera, phone-state and fine-location permissions are granted and GPS is enabled before
        // any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host = new TestSupport.Host();
        // Face clarity 0 and an empty customJson are set before every test, so each starts from
        // the same host settings whatever an earlier test set.
        host.call("setFaceClarity", new JSONObject().put("faceClarity", 0));
        host.call("setCustom", new JSONObject().put("customJson", ""));
    }

    @Test
    public void cashierPhoneInfoAndFaceScreens() throws Exception {
        // These settings are made before start(), and the phone info and the face intent below
        // carry them.
        host.call("setCustom", new JSONObject().put("customJson", "{\"theme\":\"dark\"}"));
        host.call("setFaceClarity", new JSONObject().put("faceClarity", 1));
        PaymentActivity a = start("startPay", 0, new JSONObject().put("orderInfo", ORDER));
        PaymentActivity.JsBridge b = bridge(a);

        // Phone info comes back through javascript:setPhoneInfo with the device IP and id, the
        // merchant, the vertical orientation from setUp, the custom JSON as an object, and the
        // order with appId mt_face_prior added.
        b.getPhoneInfo();
        JSONObject info = new JSONObject(arg(a, "setPhoneInfo"));
        assertEquals(IpUtil.getIp(app), info.getString("ip"));
        assertEquals(DeviceIdUtil.getDeviceId(app), info.getString("imei"));
        assertEquals("P1", info.getString("parentMerchantNo"));
        assertEquals("vertical", info.getString("cashierOrientation"));
        assertEquals("dark", info.getJSONObject("customJson").getString("theme"));
        assertEquals("R1", info.getJSONObject("orderInfo").getString("requestNo"));
        assertEquals("mt_face_prior", info.getJSONObject("orderInfo").getString("appId"));

        // The page's JSON reaches FaceDetectTransActivity as its face param, together with clarity
        // 1 from setFaceClarity; feeding one frame answers the page with that frame's image.
        b.getFaceImageData("{\"title\":\"T\"}");
        Intent face = started(FaceDetectTransActivity.class, "{\"title\":\"T\"}");
        assertEquals(1, face.getIntExtra(FaceDetectTransActivity.FACE_CLARITY, 0));
        TestSupport.feed(TestSupport.launch(face).get(), TestSupport.frame(7));
        assertEquals(IMAGE, new JSONObject(arg(a, "setFaceImageData")).getString("faceImageFirst"));

        // AndPay: the face goes to the gateway; its (unpaid) answer reaches the page with the image
        b.getFaceImageDataAndPay("{}");
        TestSupport.feed(TestSupport.launch(started(FaceDetectTransActivity.class, "{}")).get(), TestSupport.frame(7));
        // The pay answer arrives asynchronously, hence the wait for the notifyPayResult URL. Its
        // argument is Base64 of JSON holding retType SELECT and the silent face image, and the
        // host hears nothing while the order is unpaid.
        TestSupport.await(() -> url(a).startsWith("javascript:notifyPayResult("));
        JSONObject pay = new JSONObject(new String(Base64.decode(arg(a, "notifyPayResult"), Base64.DEFAULT), UTF_8));
        assertEquals("SELECT", pay.getString("retType"));
        assertEquals(IMAGE, pay.getString("faceSilentImageData"));
        assertFalse(script.answered());

        // Live and live-silent requests open the bottom liveness dialog and the live-and-silent
        // dialog, each given the page's JSON.
        b.getFaceLiveImageData("{\"a\":1}");
        started(FaceLivenessBottomDialog.class, "{\"a\":1}");
        b.getLiveSilentData("{\"s\":1}");
        started(FaceLiveAndSilentDialog.class, "{\"s\":1}");

        // paid: the panel's face pay ends the cashier as a face payment
        PaymentGateway.setFacePayPaid(true);
        b.getFaceImageDataAndPay("{}");
        TestSupport.feed(TestSupport.launch(started(FaceDetectTransActivity.class, "{}")).get(), TestSupport.frame(7));
        // A paid face pay answers the host from a worker, so the test waits. The result is SUCCESS
        // with pay way FACEPAY_SDK_YP, and the cashier finishes.
        TestSupport.await(script::answered);
        assertEquals("SUCCESS", script.success.get(0).getString("resultStatus"));
        assertEquals("FACEPAY_SDK_YP", script.success.get(0).getString("payWay"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void cashierChoosePayWay() throws Exception {
        PaymentActivity a = start("startPay", 0, new JSONObject().put("orderInfo", ORDER));
        // Choosing the pay way starts the payment plugin with a non-empty tn; code 0 from the page
        // then gives the host SUCCESS and closes the cashier.
        cashier(a).choosePayWay("{\"payWay\":\"UNIONPAY_SDK_YP\"}");
        assertFalse(started(UPPayPluginActivity.class, null).getStringExtra("tn").isEmpty());
        cashier(a).closePage("{\"code\":\"0\"}");
        assertResult("SUCCESS", "支付成功");
        assertTrue(a.isFinishing());

        a = start("startPay", 0, new JSONObject().put("orderInfo", ORDER));
        // An empty choice shows a toast and closes the cashier.
        cashier(a).choosePayWay("");
        assertEquals("调用支付方式参数异常", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void cashierClosePage() throws Exception {
        // With payWay already in the host params, start() goes straight to the plugin and no
        // choosePayWay call is needed; chosen is reused for the second start.
        JSONObject chosen = new JSONObject().put("orderInfo", ORDER).put("payWay", "UNIONPAY_SDK_YP");
        PaymentActivity a = start("startPay", 0, chosen);
        started(UPPayPluginActivity.class, null);
        // Code 0 together with orderStatus NEED_AUTH maps to PENDDING (spelled so) and a
        // bank-notice message, not to SUCCESS.
        cashier(a).closePage("{\"code\":\"0\",\"orderStatus\":\"NEED_AUTH\"}");
        assertResult("PENDDING", "支付请求已提交，具体扣款结果请以银行短信通知为准");

        a = start("startPay", 0, chosen);
        started(UPPayPluginActivity.class, null);
        // A non-zero code maps to FAIL and passes the page's message through.
        cashier(a).closePage("{\"code\":\"E1\",\"message\":\"余额不足\"}");
        assertResult("FAIL", "余额不足");
        assertTrue(a.isFinishing());

        // no pay way chosen by the host: the cashier is offered again, no callback
        a = start("startPay", 0, new JSONObject().put("orderInfo", ORDER));
        // The cashier is hidden first so that VISIBLE afterwards proves closePage showed it again.
        a.findViewById(R.id.rl_cashier).setVisibility(View.GONE);
        cashier(a).closePage("{\"code\":\"E1\",\"message\":\"余额不足\"}");
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_cashier).getVisibility());
        assertFalse(a.isFinishing());
        assertFalse(script.answered());
    }

    @Test
    public void webFacePayQuotesEncryptsAndCloses() throws Exception {
        // The apostrophe checks how customJson is quoted once it is embedded in a javascript: URL.
        host.call("setCustom", new JSONObject().put("customJson", "{\"shop\":\"Tom's\"}"));
        host.call("setAuthCode", new JSONObject().put("authCode", "AC1"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(116.4);
        here.setLatitude(39.9);
        // This location later appears as lng and lat strings in the terminal of the encrypted
        // envelope.
        shadowOf(locations()).simulateLocation(here);
        WebFacePayActivity a = start("startWebFacePay", 0, new JSONObject().put("orderInfo", ORDER));
        // Style 0 with startWebFacePay loads the face_pay page.
        assertTrue(url(a).endsWith("/qa_facepay/H5FacePay/v1/pay/face_pay.html"));
        WebFacePayActivity.JsBridge b = bridge(a);

        b.getPhoneInfo();
        // Phone info is passed as a double-quoted JS string, so the JSON quotes appear
        // backslash-escaped in the raw URL while the apostrophe stays as it is.
        assertTrue(url(a), url(a).contains("\\\"shop\\\":\\\"Tom's\\\""));
        JSONObject info = new JSONObject(arg(a, "setPhoneInfo"));
        assertEquals("Tom's", info.getJSONObject("customJson").getString("shop"));
        assertEquals("R1", info.getJSONObject("orderInfo").getString("requestNo"));
        // Unlike the cashier, this screen adds no cashierOrientation.
        assertFalse(info.has("cashierOrientation"));

        // h2nEncrypt echoes id and url and replaces the inner data with a Base64 request envelope
        // whose param is that data's JSON text; the answer goes to n2hEncryptCallback.
        b.h2nEncrypt("{\"id\":7,\"data\":{\"url\":\"/x\",\"data\":{\"amount\":\"1.00\"}}}");
        JSONObject back = new JSONObject(arg(a, "n2hEncryptCallback"));
        assertEquals(7, back.getInt("id"));
        assertEquals("/x", back.getJSONObject("data").getString("url"));
        JSONObject sent = new JSONObject(new String(Base64.decode(back.getJSONObject("data").getString("data"),
                Base64.DEFAULT), UTF_8));
        assertEquals("P1", sent.getString("parentMerchantNo"));
        assertEquals("{\"amount\":\"1.00\"}", sent.getString("param"));
        JSONObject terminal = new JSONObject(sent.getString("terminal"));
        assertEquals("116.4", terminal.getString("lng"));
        assertEquals("39.9", terminal.getString("lat"));
        // The sign must equal BizUtil.md5 over BizUtil.get2Md5Data of param, the same of terminal,
        // and merchant P1, all taken from the decoded envelope.
        assertEquals(BizUtil.md5(app, BizUtil.get2Md5Data(sent.getString("param")),
                BizUtil.get2Md5Data(sent.getString("terminal")), "P1"), sent.getString("sign"));

        // This screen opens FaceDetectDialog and FaceLivenessDialog rather than the cashier's
        // activity and bottom dialog.
        b.getFaceImageData("{\"title\":\"T\"}");
        started(FaceDetectDialog.class, "{\"title\":\"T\"}");
        b.getFaceLiveImageData("{\"a\":1}");
        started(FaceLivenessDialog.class, "{\"a\":1}");

        // The page's closePage JSON reaches the host unchanged as the payResult string.
        b.closePage("{\"code\":\"0\"}");
        assertEquals("{\"code\":\"0\"}", script.success.get(0).getString("payResult"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void webFacePayWindowStyle() throws Exception {
        WebFacePayActivity a = start("startWebFacePay", 0, new JSONObject().put("orderInfo", ORDER));
        WebFacePayActivity.JsBridge b = bridge(a);
        // Ratio 10 gives a 320x470 window; ratio 1.2 gives width 280 and height 280 × 1.2 = 336.
        b.changeWindowStyle("10");
        assertWindow(a, 320, 470);
        b.changeWindowStyle("1.2");
        assertWindow(a, 280, 336);
        // Once the window's height has been set to 1, the same ratio sets the width to 280 but
        // leaves the height at 1.
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        lp.height = 1;
        a.getWindow().setAttributes(lp);
        b.changeWindowStyle("1.2");
        assertWindow(a, 280, 1);
    }

    @Test
    public void fullScreenHoldsFirstSilentFaceUntilAsked() throws Exception {
        // Style 1 with startWebFace opens the full-screen face screen, a WebPortraitActivity on
        // face_pay_game, which starts face detection at once with an empty param.
        WebFacePayFullActivity a = start("startWebFace", 1, new JSONObject().put("orderInfo", ORDER));
        assertTrue(a instanceof WebPortraitActivity);
        String page = url(a);
        assertTrue(page.endsWith("/qa_facepay/H5FacePay/v1/pay/face_pay_game.html"));
        TestSupport.feed(TestSupport.launch(started(FaceDetectTransActivity.class, "")).get(), TestSupport.frame(7));
        // A detected face loads nothing into the page: the image is held.
        assertEquals(page, url(a));

        WebFacePayFullActivity.JsBridge b = bridge(a);
        // The first face request gets the held image without starting any screen. The image serves
        // only once, so the second request starts detection again.
        b.getFaceImageData("{}");
        assertEquals(IMAGE, new JSONObject(arg(a, "setFaceImageData")).getString("faceImageFirst"));
        assertNull(TestSupport.nextStarted());
        b.getFaceImageData("{\"title\":\"T\"}");
        started(FaceDetectTransActivity.class, "{\"title\":\"T\"}");
    }

    @Test
    public void fullScreenAppsBrowserAndRotation() throws Exception {
        // type "manager" selects the account management page.
        String order = new JSONObject(ORDER).put("type", "manager").toString();
        WebFacePayFullActivity a = start("startWebFace", 1, new JSONObject().put("orderInfo", order));
        assertTrue(url(a).endsWith("/face_pay_account_manage.html"));
        WebFacePayFullActivity.JsBridge b = bridge(a);
        install("com.bank.one");

        // Installed packages get install "1" and missing ones get no install field. The list is
        // passed single-quoted, so the apostrophe in the name is backslash-escaped in the URL.
        b.getAppList("[{\"package\":\"com.bank.one\",\"name\":\"O'Bank\"},{\"package\":\"com.bank.none\"}]");
        assertTrue(url(a), url(a).contains("\"name\":\"O\\'Bank\""));
        JSONArray apps = new JSONArray(arg(a, "setAppList"));
        assertEquals("1", apps.getJSONObject(0).getString("install"));
        assertFalse(apps.getJSONObject(1).has("install"));

        // openApp starts the launcher activity that install() registered; a package without one
        // shows a failure toast.
        b.openApp("com.bank.one");
        assertEquals("com.bank.one.Main", TestSupport.nextStarted().getComponent().getClassName());
        b.openApp("com.bank.none");
        assertEquals("打开失败", ShadowToast.getTextOfLatestToast());

        // The URL goes to an ACTION_VIEW intent unchanged, query included.
        b.startWithBrowser("https://bank.example/pay?x=1");
        Intent view = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://bank.example/pay?x=1", view.getDataString());

        // Turning to landscape makes the screen report 90 through onWindowChange.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        assertEquals("90", arg(a, "onWindowChange"));
    }

    @Test
    public void pagesKeepTheBridgeOnTheirOriginAndOnlyAPageErrorCoversThem() throws Exception {
        // One screen of each kind: cashier, web face pay and full-screen face.
        Activity[] screens = {start("startPay", 0, new JSONObject().put("orderInfo", ORDER)),
                start("startWebFacePay", 0, new JSONObject().put("orderInfo", ORDER)),
                start("startWebFace", 1, new JSONObject().put("orderInfo", ORDER))};
        for (Activity a : screens) {
            WebView view = a.findViewById(R.id.webview);
            WebViewClient client = shadowOf(view).getWebViewClient();
            String page = url(a);
            // A path on the page's own origin stays in the WebView (false), another host is taken
            // out of it (true), and mixed content is never allowed.
            assertFalse(page, client.shouldOverrideUrlLoading(view, Uri.parse(page).buildUpon().path("/next.html").toString()));
            assertTrue(page, client.shouldOverrideUrlLoading(view, "https://other.example/pay.html"));
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        }
        // Only the two face-pay screens, indexes 1 and 2, are checked for the error page: a failed
        // subresource (a .png, not the main frame) leaves it hidden, and a failed main frame shows
        // it.
        for (int i = 1; i < 3; i++) {
            WebView view = screens[i].findViewById(R.id.webview);
            View error = screens[i].findViewById(R.id.layout_error_page);
            WebResourceError failed = new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            };
            shadowOf(view).getWebViewClient().onReceivedError(view, request(url(screens[i]) + ".png", false), failed);
            assertEquals(View.GONE, error.getVisibility());
            shadowOf(view).getWebViewClient().onReceivedError(view, request(url(screens[i]), true), failed);
            assertEquals(View.VISIBLE, error.getVisibility());
        }
    }

    /**
     * Only the URL and the main-frame flag vary; the other values are fixed to a plain GET without
     * redirect, gesture or headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(String call, int style, JSONObject params) throws Exception {
        host.call("setStyle", new JSONObject().put("style", style));
        script = host.call(call, params.put("parentMerchantNo", "P1"));
        controller = TestSupport.launch(TestSupport.nextStarted());
        return (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T bridge(Activity a) {
        return (T) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("MTAppJsbridge");
    }

    /**
     * Fixes the target type for chained calls such as cashier(a).closePage, where bridge(a) alone
     * would infer Object.
     */
    private static PaymentActivity.JsBridge cashier(Activity a) {
        return bridge(a);
    }

    /**
     * javascript: calls count as loads too, so this also returns what the screen last sent to its
     * page.
     */
    private static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The string the page's function fn receives from the last javascript: URL. */
    private static String arg(Activity a, String fn) throws JSONException {
        String u = url(a);
        assertTrue(u, u.startsWith("javascript:" + fn + "(") && u.endsWith(")"));
        // Skips "javascript:" (11 characters) and "(": for setPhoneInfo (12 characters) the
        // literal starts at index 24 and ends before the closing parenthesis.
        String literal = u.substring(fn.length() + 12, u.length() - 1);
        // A double-quoted literal is parsed as a JSON string inside a one-element array, which
        // undoes its escapes.
        if (literal.startsWith("\"")) {
            return new JSONArray("[" + literal + "]").getString(0);
        }
        assertTrue(literal, literal.startsWith("'") && literal.endsWith("'"));
        // A single-quoted literal loses its quotes and every backslash escape, so O\'Bank becomes
        // O'Bank.
        return literal.substring(1, literal.length() - 1).replaceAll("\\\\(.)", "$1");
    }

    /** The next started screen (awaited, the order call runs on a worker), checked by class and face param. */
    private static Intent started(Class<?> screen, String faceParam) {
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda store the intent it polled.
        TestSupport.await(() -> (next[0] = TestSupport.nextStarted()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        // null skips the face param check; it is used for the payment plugin screen.
        if (faceParam != null) {
            assertEquals(faceParam, next[0].getStringExtra(FaceDetectDialog.FACE_PARAM_JSON));
        }
        return next[0];
    }

    private void assertResult(String status, String message) throws JSONException {
        // Reads the first result of the latest start(); the pay way is UNIONPAY_SDK_YP in every
        // cashier case here.
        JSONObject ret = script.success.get(0);
        assertEquals(status, ret.getString("resultStatus"));
        assertEquals("UNIONPAY_SDK_YP", ret.getString("payWay"));
        assertEquals(message, ret.getString("message"));
    }

    private static void assertWindow(Activity a, int width, int height) {
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        // Comparing a single WxH string shows both sizes when the check fails.
        assertEquals(width + "x" + height, lp.width + "x" + lp.height);
    }

    /**
     * Registers the package, its Main activity and a MAIN/LAUNCHER filter, so a launch intent for
     * the package resolves to com.bank.one.Main in the openApp check.
     */
    private void install(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
