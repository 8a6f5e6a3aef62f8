/*
 * Receives the callbacks that the WeChat OpenSDK routes to this activity and passes them on inside
 * the app. onCreate and onNewIntent hand each incoming intent to an IWXAPI, which calls back onReq
 * for requests coming from WeChat and onResp for the results of requests this app made earlier. A
 * get-message request forwards the launch extras to EntranceActivity. Any other request is read as
 * a message from a mini program, whose extension info goes both to a static script callback and to
 * EntranceActivity. Responses are rebroadcast to this package. Each handling path that completes
 * ends by finishing the activity.
 */
package com.fenlanor.mall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    /**
     * Created in onCreate with the app id that Util reads from the application context;
     * onNewIntent reuses it, so it relies on onCreate having run first.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("Tim", "=========onCreate============");
        //  通过WXAPIFactory工厂获取IWXApI的实例
        api = WXAPIFactory.createWXAPI(this, Util.getAppId(getApplicationContext()), false);
        // Decodes the launching intent and dispatches it to onReq or onResp on this activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("Tim", "=========onNewIntent============");
        // Replacing the stored intent matters because goToGetMsg copies its extras from
        // getIntent(); without this, a reused activity would forward the extras of its first
        // launch.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("Tim", "=========onReq============");

        if (baseReq != null) {
            try {
                // Only a get-message command takes the forwarding path; every other request type
                // is handled as a message from a mini program.
                if (baseReq.getType() == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
                    goToGetMsg();
                } else {
                    Log.e("Tim", "=========req is not null ============");

                    //  接收到小程序传来的消息
                    ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
                    if (req != null) {
                        Log.e("Tim", "=========showReq is not null ============");

                        // The extension info string is wrapped without being parsed, so extInfo
                        // "abc" becomes {"app_params":"abc"}; the same object goes to the static
                        // callback and, as a string, to EntranceActivity.
                        String appParamsStr = ((WXAppExtendObject) req.message.mediaObject).extInfo;
                        JSONObject appParams = new JSONObject();
                        appParams.put("app_params", appParamsStr);

                        if (UzWx.miniToApp != null) {
                            UzWx.miniToApp.success(appParams, false);
                        }

                        startMyActivity(appParams);


                        finish();
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    private void goToGetMsg() {
        Intent intent = new Intent(this, EntranceActivity.class);
        // With NEW_TASK plus SINGLE_TOP, an EntranceActivity already at the top of its task
        // receives this intent through onNewIntent instead of a second instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    private void startMyActivity(JSONObject appParams) {
        Intent intent = new Intent(this, EntranceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("wx_arguments", appParams.toString());
        startActivity(intent);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("Tim", "=========onResp============");

        //发送结果广播
        Intent i = new Intent();
        i.putExtra("errCode", resp.errCode);
        i.putExtra("type", resp.getType());
        i.putExtra("msg", resp.errStr);
        // errCode, type and msg are always sent; only login, mini program launch and
        // subscribe-message responses add their own extra fields.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            i.putExtra("code", ((SendAuth.Resp) resp).code);
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            i.putExtra("extMsg", ((WXLaunchMiniProgram.Resp) resp).extMsg);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            SubscribeMessage.Resp wxResp = (SubscribeMessage.Resp) resp;
            i.putExtra("templateId", wxResp.templateID);
            i.putExtra("action", wxResp.action);
            i.putExtra("openId", wxResp.openId);
            i.putExtra("reserved", wxResp.reserved);
            i.putExtra("scene", wxResp.scene);
        }
        // Receivers match the package name plus a suffix, so package com.example gives the action
        // com.example.weixinshare; setPackage limits delivery to receivers in this app.
        i.setAction(getPackageName() + ".weixinshare");
        i.setPackage(getPackageName());
        sendBroadcast(i);

        // The switch only logs; the broadcast above already carries the code, so receivers also
        // see cancels and denials.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.v(TAG, "发送成功");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.v(TAG, "发送取消");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.v(TAG, "发送被拒绝");
                break;
            default:
                Log.v(TAG, "发送返回");
                break;
        }
        finish();
    }
}
