/*
 * Callback for WalletManager.startAuth: success carries an int verifyType, failure a message.
 */
package com.peltero.facepaysdk.listener;

public interface OnAuthResultListener {
    void authSuccess( int verifyType);
    void authFail(String msg);
}
