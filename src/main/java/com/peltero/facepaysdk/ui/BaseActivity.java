/*
 * Base activity that bundles shared screen behavior for subclasses. onCreate dims or clears the
 * area behind the window according to EnvironmentManager. Every requested permission, whether
 * already granted or answered by the user, goes to the overridable passPermission or
 * failPermission hook. It also provides one reusable loading dialog, keyboard hiding, and an image
 * picker whose result goes to the WebView file-chooser callbacks. Two static helpers handle order
 * JSON and URL origins.
 */
package com.peltero.facepaysdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;

import com.peltero.facepaysdk.manager.EnvironmentManager;
import com.peltero.facepaysdk.widget.MProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 页面基类：权限申请、加载框、软键盘、网页选图、背景变暗
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Distinct request codes keep the permission and picture results apart from any other results
     * subclasses request.
     */
    private static final int REQUEST_PERMISSIONS = 1101;
    private static final int REQUEST_PICK_PICTURE = 1102;
    private static final float DIM_AMOUNT = 0.5f;

    private Dialog mLoadingDialog;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Both the flag and dimAmount are set, so the window shows either half dimming or none,
        // whatever the theme's defaults.
        if (EnvironmentManager.getInstance().isBackDim()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = EnvironmentManager.getInstance().isBackDim() ? DIM_AMOUNT : 0f;
        window.setAttributes(params);
    }

    /**
     * 已有的权限直接通过，其余向用户申请
     */
    public void requestNeedPermissions(String... permissions) {
        // Granted permissions are reported at once, with one passPermission call each, before the
        // dialog opens for the rest. If all are granted, no request is made.
        List<String> needs = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                passPermission(permission);
            } else {
                needs.add(permission);
            }
        }
        if (!needs.isEmpty()) {
            ActivityCompat.requestPermissions(this, needs.toArray(new String[needs.size()]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Results are matched to names by index. A cancelled request arrives with empty arrays and
        // calls neither hook.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                passPermission(permissions[i]);
            } else {
                failPermission(permissions[i]);
            }
        }
    }

    /**
     * 权限已获得（子类覆写）
     */
    public void passPermission(String permission) {
    }

    /**
     * 权限被拒绝（子类覆写）
     */
    public void failPermission(String permission) {
    }

    /**
     * The dialog is built once and reused: a transparent 56 dp square holding an MProgressBar,
     * which is 168 px at density 3. Each call only updates cancelability, then shows the dialog
     * unless the activity is finishing or it is already visible.
     */
    public void showLoadingDialog(boolean cancelable) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new Dialog(this);
            mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int size = (int) (56 * getResources().getDisplayMetrics().density);
            mLoadingDialog.setContentView(new MProgressBar(this), new ViewGroup.LayoutParams(size, size));
            mLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mLoadingDialog.setCancelable(cancelable);
        mLoadingDialog.setCanceledOnTouchOutside(cancelable);
        if (!isFinishing() && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void hideLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    public void hideSoftKey() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Falls back to the decor view when nothing has focus, so there is always a window token
        // to hide the keyboard from.
        View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 网页选择文件：打开图片选择器，结果交给 WebView 的回调
     */
    public void takePhotoOrSelectPicture(ValueCallback<Uri> single, ValueCallback<Uri[]> multi) {
        // Both callbacks are kept until the picker returns; a new call replaces any pending pair.
        mUploadMessage = single;
        mUploadMessages = multi;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_PICTURE) {
            return;
        }
        // A cancelled or empty result is delivered as null rather than skipped.
        Uri uri = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(uri);
        }
        if (mUploadMessages != null) {
            // The multi-file callback gets a one-element array, or null when nothing was picked.
            mUploadMessages.onReceiveValue(uri == null ? null : new Uri[]{uri});
        }
        // Cleared so a later result cannot reach callbacks that were already answered.
        mUploadMessage = null;
        mUploadMessages = null;
    }

    /**
     * 老版本调用方用 originalNo 传订单号，这里补成 requestNo
     */
    public static String compatRequestNo(String orderInfo) {
        // For {"originalNo":"A1"} the result is the same JSON plus "requestNo":"A1". An existing
        // requestNo is never overwritten. Unchanged input, non-JSON text and null all come back as
        // the original string.
        try {
            JSONObject jsonObject = new JSONObject(orderInfo);
            if (!jsonObject.has("requestNo") && jsonObject.has("originalNo")) {
                jsonObject.put("requestNo", jsonObject.getString("originalNo"));
                return jsonObject.toString();
            }
        } catch (Exception e) {
            // 不是 JSON，原样返回
        }
        return orderInfo;
    }

    /**
     * 网页桥只开放给页面自己的源（协议和主机）：url 不在 page 的源上时返回 true，不在 WebView 中打开
     */
    protected static boolean isOtherOrigin(String page, String url) {
        Uri pageUri = Uri.parse(page), target = Uri.parse(url);
        return !(pageUri.getScheme().equals(target.getScheme()) && pageUri.getAuthority().equals(target.getAuthority()));
    }
}
