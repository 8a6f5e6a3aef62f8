/*
 * Receives payment results that the WeChat OpenSDK routes to this activity and rebroadcasts them
 * inside the app. onCreate and onNewIntent pass each intent to an IWXAPI built with the app id
 * from the pay module's Util. The SDK then calls onResp, which sends only errCode under the action
 * package name plus ".weixinpay", limits delivery to this package, and finishes. Incoming requests
 * are ignored.
 */
package com.fenlanor.mall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWxPay.Util;

/**
 * 微信支付
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

    private IWXAPI mWxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWxApi = WXAPIFactory.createWXAPI(WXPayEntryActivity.this, Util.getAppId(getApplicationContext()));
        mWxApi.handleIntent(getIntent(),this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent() reflects the latest delivery when the activity is reused.
        setIntent(intent);
        mWxApi.handleIntent(intent,this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("wxPay", String.valueOf(baseResp.errCode));
        Log.e("wxPay", String.valueOf(baseResp.errStr));

        Intent intent = new Intent();
        intent.putExtra("errCode", baseResp.errCode);
        intent.setAction(this.getPackageName() + ".weixinpay");
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);

        finish();
    }

}
