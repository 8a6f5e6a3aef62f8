/*
 * Opens the face-detection screen from FaceDetectDialog with its own window size, preview
 * resolution and listener source. startMe stores the listener in a static field, puts the JSON
 * parameters and clarity into the Intent, and then starts the Activity. The parent later reads the
 * listener back through getFaceScanResultListener. A clarity of 1 selects 1280x720, and any other
 * value keeps the parent's resolution.
 */
package com.peltero.libfaceapi.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * 全宽透明主题的人脸检测界面；检测流程全部在 FaceDetectDialog，
 * 这里只改窗口（不设正方形，由透明主题铺满）、清晰度（预览分辨率）和自己的回调。
 */
public class FaceDetectTransActivity extends FaceDetectDialog {
    /**
     * 清晰度的 Intent key：1 为高清（预览取最接近 1280x720），其它为 640x480
     */
    public static final String FACE_CLARITY = "faceClarity";

    /**
     * Static, so each startMe call replaces the listener left by the previous launch.
     */
    private static FaceScanResultListener faceScanResultListener;

    /**
     * 窗口保持主题的全屏大小，surface 初始为屏幕宽的正方形
     */
    @Override
    protected void initWindowSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mDisplayWidth = dm.widthPixels;
        // Both dimensions come from widthPixels, so a 1080x2340 screen gives a 1080x1080 surface.
        mDisplayHeight = dm.widthPixels;
    }

    @Override
    protected Point getPreviewResolution() {
        // A missing extra reads as 0, which falls through to the parent's resolution.
        if (getIntent().getIntExtra(FACE_CLARITY, 0) == 1) {
            return new Point(1280, 720);
        }
        return super.getPreviewResolution();
    }

    @Override
    protected FaceScanResultListener getFaceScanResultListener() {
        return faceScanResultListener;
    }

    public static void startMe(Activity activity, String faceParamJson, FaceScanResultListener listener) {
        // Passes clarity 0, which keeps the parent's preview resolution.
        startMe(activity, 0, faceParamJson, listener);
    }

    public static void startMe(Activity activity, int faceClarity, String faceParamJson, FaceScanResultListener listener) {
        // 先保存回调再启动界面
        FaceDetectTransActivity.faceScanResultListener = listener;
        Intent intent = new Intent(activity, FaceDetectTransActivity.class);
        intent.putExtra(FACE_PARAM_JSON, faceParamJson);
        intent.putExtra(FACE_CLARITY, faceClarity);
        activity.startActivity(intent);
    }
}
