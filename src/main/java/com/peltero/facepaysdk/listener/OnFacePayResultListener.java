/*
 * Receives a single string result from WalletManager's deprecated web face-pay entry points.
 */
package com.peltero.facepaysdk.listener;

public interface OnFacePayResultListener {
    void facePayResult(String result);

}
