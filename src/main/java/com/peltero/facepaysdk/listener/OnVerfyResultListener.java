/*
 * Passed to WalletManager.startVerfy; reports success, a failure message, or verfyLimit.
 */
package com.peltero.facepaysdk.listener;

public interface OnVerfyResultListener {
    void verfySuccess();
    void verfyFail(String msg);
    void verfyLimit();
}
