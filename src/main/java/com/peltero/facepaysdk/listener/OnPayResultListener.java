/*
 * Receives a PayResult object from either WalletManager.startPay overload.
 */
package com.peltero.facepaysdk.listener;

import com.peltero.facepaysdk.model.PayResult;

public interface OnPayResultListener {
    void payResult(PayResult result);

}
