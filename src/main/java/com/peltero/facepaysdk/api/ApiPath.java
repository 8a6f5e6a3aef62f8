/*
 * Relative endpoint paths kept as constants. AuthManager posts to PALY_FACE_AUTH and
 * PLAY_FACE_MATCH, and CheckFacePriorManager posts to CHECK_FACE_OPEN, each through
 * PayUtil.sendPostMessage.
 */
package com.peltero.facepaysdk.api;

public class ApiPath {

    //聚合支付
    public static final String AGGREGATE_PAY = "/sdkpay/aggregatePay";


    //刷脸可用接口
    public static final String CHECK_FACE_OPEN = "/sdkgateway/wallet/faceAccount";

    //刷脸授权接口
    public static final String PALY_FACE_AUTH = "/sdkgateway/wallet/playFaceAuth";

    //查询订单信息
    public static final String QUERY_ORDER_INFO = "/sdkgateway/wallet/order/queryOrderInfo";

    /*人脸验证*/
    public static final String PLAY_FACE_MATCH = "/sdkgateway/wallet/playFaceMatch";

    //刷脸和默认银行卡
    public static final String SEARCH_FACE_OR_PAY = "/sdkpay/selectOrDefaultCardModel/searchFaceOrPay";

    //查询聚合信息
    public static final String QUERY_DYNAMIC_PARAM = "/sdkgateway/wallet/faceSdk/queryDynamicParam";

}
