/*
 * Runs a face capture and sends the result to AuthManager, in one of two modes: real-name
 * authentication or identity verification. A caller goes through one of the startMe overloads,
 * which set the static mode flag and listener before starting the activity. onCreate then checks
 * the merchant number and intent data extras and asks for the camera permission. Capture starts
 * from passPermission, which opens the liveness dialog for authentication or the face-detect
 * screen for verification, and the matching scan listener forwards the captured face map to
 * AuthManager. Every outcome reports to the caller's listener and then finishes the activity.
 */
package com.peltero.facepaysdk.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.peltero.facepaysdk.R;
import com.peltero.facepaysdk.listener.OnAuthResultListener;
import com.peltero.facepaysdk.listener.OnVerfyResultListener;
import com.peltero.facepaysdk.manager.AuthManager;
import com.peltero.libfaceapi.FaceMotion;
import com.peltero.libfaceapi.ui.FaceDetectTransActivity;
import com.peltero.libfaceapi.ui.FaceLivenessDialog;
import com.peltero.libfaceapi.ui.FaceScanResultListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取人脸管理
 */
public class AuthPortraitActivity extends BaseActivity {

    /**
     * 父商户号
     */
    public static final String PARENT_MERCHANT_NO = "parent_merchant_no";

    /**
     * Intent extra key for the request data that is passed unchanged to AuthManager along with the
     * parent merchant number.
     */
    public static final String INTENT_DATA = "intent_data";

    /**
     * Both fields are filled from the launching intent in onCreate, and the scan listeners read
     * them later; onCreate returns before any capture starts if either is empty.
     */
    private String parentMerchantNo;
    private String intentData;

    /**
     * Static, so the latest startMe call decides the mode for whichever instance is running; it
     * also picks which listener onCreate notifies when extras are missing.
     */
    private static boolean isAuth = true;//是：实名认证  否：本人验证
    /**
     * Only one of these two listeners is notified per run, chosen by isAuth; the other keeps
     * whatever an earlier startMe call stored.
     */
    private static OnAuthResultListener onAuthResultListener;
    private static OnVerfyResultListener onVerfyResultListener;

    /**
     * Handles the authentication capture: a non-empty face map is submitted to
     * AuthManager.authUser, while an empty map or a scan failure reports a failure straight away;
     * each branch ends by finishing the activity.
     */
    private FaceScanResultListener authScanResultListener =
            new FaceScanResultListener() {
                @Override
                public void faceResult(HashMap<String, String> resultMap, String actions) {
                    if (resultMap != null && resultMap.size() > 0) {
                        AuthManager.authUser(AuthPortraitActivity.this, parentMerchantNo, intentData, resultMap, new AuthManager.AuthResultListener() {
                            @Override
                            public void authSuccess(final String result) {
                                // runOnUiThread puts the dialog dismissal, listener call and
                                // finish on the main thread, whichever thread AuthManager calls
                                // back on.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoadingDialog();
                                        if (onAuthResultListener != null) {
                                            // Status 0 marks a fresh authentication, as opposed to
                                            // the 1 sent from the failure path below.
                                            onAuthResultListener.authSuccess(0);
                                        }
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void authFail(final String message) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoadingDialog();
                                        if (onAuthResultListener != null) {
                                            // Picks the failure text: the default message when the
                                            // response is empty, the JSON "message" field when
                                            // present, and the raw response if it is not valid
                                            // JSON; for example a response of "timeout" reaches
                                            // the catch and is passed through as is.
                                            try {
                                                String msg = "服务器开小差了";
                                                if (!TextUtils.isEmpty(message)) {
                                                    JSONObject jsonObject = new JSONObject(message);
                                                    // This one server code turns a failure response into
                                                    // authSuccess(1) and returns early, so authFail is
                                                    // never called; finish is repeated here because the
                                                    // shared finish below is skipped.
                                                    if (jsonObject.has("code") && "WT89002".equalsIgnoreCase(jsonObject.getString("code"))) {
                                                        //已认证
                                                        onAuthResultListener.authSuccess(1);
                                                        finish();
                                                        return;
                                                    }
                                                    if (jsonObject.has("message")) {
                                                        msg = jsonObject.getString("message");
                                                    }
                                                }
                                                onAuthResultListener.authFail(msg);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                onAuthResultListener.authFail(message);
                                            }
                                        }
                                        finish();
                                    }
                                });
                            }

                            // Only the loading dialog is shown here; the success and failure paths
                            // are the ones that hide it.
                            @Override
                            public void showLoading() {
                                showLoadingDialog(false);
                            }
                        });

                    } else {
                        // An empty or null face map means nothing was captured, so the default
                        // capture-failure text is reported without contacting the server.
                        if (onAuthResultListener != null) {
                            onAuthResultListener.authFail("采集人脸失败");
                        }
                        finish();
                    }
                }

                @Override
                public void faceScanFailed(String msg, FaceMotion motion) {
                    if (onAuthResultListener != null) {
                        onAuthResultListener.authFail(TextUtils.isEmpty(msg) ? "采集人脸失败" : msg);
                    }
                    finish();
                }
            };

    /**
     * Mirrors the authentication listener for verification, submitting the face map to
     * AuthManager.verfyUser and reporting through OnVerfyResultListener, which adds a separate
     * limit callback.
     */
    private FaceScanResultListener verfyScanResultListener =
            new FaceScanResultListener() {
                @Override
                public void faceResult(HashMap<String, String> resultMap, String actions) {
                    if (resultMap != null && resultMap.size() > 0) {
                        AuthManager.verfyUser(AuthPortraitActivity.this, parentMerchantNo, intentData, resultMap, new AuthManager.VerfyResultListener() {
                            @Override
                            public void resultSuccess(final String result) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoadingDialog();
                                        if (onVerfyResultListener != null) {
                                            onVerfyResultListener.verfySuccess();
                                        }
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void resultFail(final String message) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoadingDialog();
                                        if (onVerfyResultListener != null) {
                                            // Same message selection as the authentication path:
                                            // default text, then the JSON "message" field, then
                                            // the raw response on a parse error.
                                            try {
                                                String msg = "服务器开小差了";
                                                if (!TextUtils.isEmpty(message)) {
                                                    JSONObject jsonObject = new JSONObject(message);
                                                    // This code is reported through verfyLimit instead
                                                    // of verfyFail, with its own finish because of the
                                                    // early return.
                                                    if (jsonObject.has("code") && "WT89004".equalsIgnoreCase(jsonObject.getString("code"))) {
                                                        //已达到人脸失败上限
                                                        onVerfyResultListener.verfyLimit();
                                                        finish();
                                                        return;
                                                    }
                                                    if (jsonObject.has("message")) {
                                                        msg = jsonObject.getString("message");
                                                    }
                                                }
                                                onVerfyResultListener.verfyFail(msg);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                onVerfyResultListener.verfyFail(message);
                                            }
                                        }
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void showLoading() {
                                showLoadingDialog(false);
                            }
                        });

                    } else {
                        if (onVerfyResultListener != null) {
                            onVerfyResultListener.verfyFail("采集人脸失败");
                        }
                        finish();
                    }
                }

                @Override
                public void faceScanFailed(String msg, FaceMotion motion) {
                    if (onVerfyResultListener != null) {
                        onVerfyResultListener.verfyFail(TextUtils.isEmpty(msg) ? "采集人脸失败" : msg);
                    }
                    finish();
                }
            };


    /**
     * Starts the authentication mode; the listener is held in a static field rather than the
     * intent, so it lives outside the activity instance.
     */
    public static void startMe(Context context, String intentData, String parentMerchantNo, OnAuthResultListener listener) {
        Intent intent = new Intent(context, AuthPortraitActivity.class);
        intent.putExtra(INTENT_DATA, intentData);
        intent.putExtra(PARENT_MERCHANT_NO, parentMerchantNo);
        isAuth = true;
        onAuthResultListener = listener;
        context.startActivity(intent);
    }

    /**
     * Starts the verification mode; it replaces only the verification listener and leaves any
     * stored authentication listener untouched.
     */
    public static void startMe(Context context, String intentData, String parentMerchantNo, OnVerfyResultListener listener) {
        Intent intent = new Intent(context, AuthPortraitActivity.class);
        intent.putExtra(INTENT_DATA, intentData);
        intent.putExtra(PARENT_MERCHANT_NO, parentMerchantNo);
        isAuth = false;
        onVerfyResultListener = listener;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_portrait);

        Intent intent = getIntent();
        if (intent != null) {
            parentMerchantNo = intent.getStringExtra(PARENT_MERCHANT_NO);
            intentData = intent.getStringExtra(INTENT_DATA);
        }
        // Missing either extra ends the run before the permission request, with the failure sent
        // to the listener that matches the current mode.
        if (TextUtils.isEmpty(parentMerchantNo) || TextUtils.isEmpty(intentData)) {
            if (isAuth) {
                if (onAuthResultListener != null) {
                    onAuthResultListener.authFail("参数信息不全");
                }
            } else {
                if (onVerfyResultListener != null) {
                    onVerfyResultListener.verfyFail("参数信息不全");
                }
            }
            finish();
            return;
        }
        // Nothing more happens in onCreate; the capture screen is opened from passPermission.
        requestNeedPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Opens the capture screen for the current mode with a small JSON config holding a title, plus
     * a head-shake action list for authentication; if building the JSON throws, the screen is
     * opened with an empty config instead.
     */
    @Override
    public void passPermission(String permission) {
        super.passPermission(permission);
        if (isAuth) {
            JSONObject object = new JSONObject();
            try {
                object.put("title", "实名认证");
                object.put("actions", "SHAKE_HEAD,");
                FaceLivenessDialog.startMe(this, object.toString(), authScanResultListener);
            } catch (JSONException e) {
                e.printStackTrace();
                FaceLivenessDialog.startMe(this, "", authScanResultListener);
            }
        } else {
            // Verification uses FaceDetectTransActivity without an actions entry, and its catch
            // takes any exception rather than only JSONException.
            try {
                JSONObject object = new JSONObject();
                object.put("title", "本人验证");
                FaceDetectTransActivity.startMe(this, object.toString(), verfyScanResultListener);
            } catch (Exception e) {
                FaceDetectTransActivity.startMe(this, "", verfyScanResultListener);
            }
        }
    }
}
