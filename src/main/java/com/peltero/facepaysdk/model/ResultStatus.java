package com.peltero.facepaysdk.model;

/**
 * 结果状态
 */
public enum ResultStatus {

    /**
     * 成功
     */
    SUCCESS,

    /**
     * 失败
     */
    FAIL,

    /**
     * 待定
     */
    PENDDING;
}
