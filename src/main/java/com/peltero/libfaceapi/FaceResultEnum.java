/*
 * Result codes handed to FaceDetectListener.onDetectCompletion: one success, one hint and three
 * failure kinds.
 */
package com.peltero.libfaceapi;

public enum FaceResultEnum {
    /**
     * 活体检测处理成功
     */
    OK,
    /**
     * 活体检测提示，可继续检测
     */
    HINT,
    /**
     * 检测超时错误
     */
    Error_Timeout,
    /**
     * 活体检测失败
     */
    FAIL,
    /**
     * 活体检测失败,其他错误
     */
    FAIL_OTHER,
}
