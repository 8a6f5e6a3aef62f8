/*
 * Plain holder for a payment outcome: a status, a descriptive message and the payment way. Each
 * field is set independently and is null until set.
 */
package com.peltero.facepaysdk.model;

/**
 * 支付结果
 */
public class PayResult {

    /**
     * 结果状态
     */
    private ResultStatus status;

    /**
     * 结果描述
     */
    private String message;

    /**
     * 支付渠道
     */
    private PayWay payWay;

    public ResultStatus getStatus() {
        return status;
    }

    public void setStatus(ResultStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public PayWay getPayWay() {
        return payWay;
    }

    public void setPayWay(PayWay payWay) {
        this.payWay = payWay;
    }
}
