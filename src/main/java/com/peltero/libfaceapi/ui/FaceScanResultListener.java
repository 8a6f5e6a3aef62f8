package com.peltero.libfaceapi.ui;

import com.peltero.libfaceapi.FaceMotion;

import java.util.HashMap;

/**
 * Implemented by callers of FaceLivenessDialog.startMe; the close button also triggers
 * faceScanFailed.
 */
public interface FaceScanResultListener {
    /**
     *  人脸识别成功回调
     * @param resultPhotolist
     */
    void faceResult(HashMap<String, String> resultPhotolist, String actionSequence);
    /**
     *  人脸识别失败回调
     * @param message
     * @param faceMotion
     */
    void faceScanFailed(String message, FaceMotion faceMotion);
}
