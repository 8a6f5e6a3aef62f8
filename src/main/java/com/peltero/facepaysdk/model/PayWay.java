package com.peltero.facepaysdk.model;

/**
 * 支付渠道
 */
public enum PayWay {

    /**
     * 微信小程序
     */
    WECHATPAY_MP_YP,

    /**
     * 银联
     */
    UNIONPAY_SDK_YP,

    /**
     * 微信
     */
    WECHATPAY_SDK_WX,

    /**
     * 支付宝
     */
    ALIPAY_SDK_ZFB,

    /**
     * 刷脸支付渠道
     */
    FACEPAY_SDK_YP,

    /**
     * 支付宝小程序
     */
    AliPAY_MP_YP;
}
