/*
 * Robolectric tests for WXEntryActivity and WXPayEntryActivity. onResp must broadcast a
 * package-scoped Intent with extras for the response type, then finish. onReq must pass
 * mini-program data to the static UzWx.miniToApp listener when one is set, and start
 * EntranceActivity either way. The static listener is cleared after each test.
 */
package com.fenlanor.mall.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.peltero.testing.TestSupport;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatEntryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearListener() {
        // miniToApp is static, so a listener set in one test would otherwise leak into the next.
        UzWx.miniToApp = null;
    }

    /**
     * Runs the Activity through setup, passes the response to the matching onResp, and checks that
     * it finishes. It then returns the last broadcast after checking its action and package.
     * Broadcasts from earlier calls stay in the shadow list, which is why the last one is taken.
     */
    private Intent respond(Class<? extends Activity> cls, BaseResp resp, String suffix) {
        Activity entry = Robolectric.buildActivity(cls).setup().get();
        if (entry instanceof WXEntryActivity) {
            ((WXEntryActivity) entry).onResp(resp);
        } else {
            ((WXPayEntryActivity) entry).onResp(resp);
        }
        assertTrue(entry.isFinishing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent i = sent.get(sent.size() - 1);
        // The action is the package name plus the suffix, so ".weixinshare" is for share or auth
        // and ".weixinpay" is for pay.
        assertEquals(app.getPackageName() + suffix, i.getAction());
        assertEquals(app.getPackageName(), i.getPackage());
        return i;
    }

    @Test
    public void onRespBroadcastsResultWithTypeExtras() {
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errStr = "ok";
        auth.code = "C1";
        Intent i = respond(WXEntryActivity.class, auth, ".weixinshare");
        // errCode is never set on auth, so the default 0 is broadcast.
        assertEquals(0, i.getIntExtra("errCode", 99));
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, i.getIntExtra("type", 0));
        assertEquals("ok", i.getStringExtra("msg"));
        assertEquals("C1", i.getStringExtra("code"));
        // Extras depend on the response type: auth carries code but not extMsg, and the
        // mini-program response carries extMsg but not code.
        assertFalse(i.hasExtra("extMsg"));

        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        mini.extMsg = "back";
        i = respond(WXEntryActivity.class, mini, ".weixinshare");
        assertEquals(-2, i.getIntExtra("errCode", 99));
        assertEquals(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, i.getIntExtra("type", 0));
        assertEquals("back", i.getStringExtra("extMsg"));
        assertFalse(i.hasExtra("code"));

        SubscribeMessage.Resp sub = new SubscribeMessage.Resp();
        sub.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        sub.templateID = "T1";
        sub.action = "confirm";
        sub.openId = "O1";
        sub.reserved = "R1";
        sub.scene = 7;
        i = respond(WXEntryActivity.class, sub, ".weixinshare");
        assertEquals(-4, i.getIntExtra("errCode", 99));
        assertEquals(ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE, i.getIntExtra("type", 0));
        // Joins the five subscribe fields so one assertion compares them all.
        assertEquals("T1|confirm|O1|R1|7", i.getStringExtra("templateId") + "|" + i.getStringExtra("action") + "|"
                + i.getStringExtra("openId") + "|" + i.getStringExtra("reserved") + "|" + i.getIntExtra("scene", 0));

        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_COMM;
        pay.errStr = "fail";
        i = respond(WXPayEntryActivity.class, pay, ".weixinpay");
        assertEquals(-1, i.getIntExtra("errCode", 99));
        // The pay broadcast carries only errCode, and errStr is not added.
        assertEquals(1, i.getExtras().size());
    }

    @Test
    public void onReqForwardsMiniProgramMessageAndGetMessage() throws Exception {
        TestSupport.Script script = new TestSupport.Script();
        // Installs a module context whose Script records the success results checked below.
        UzWx.miniToApp = new UZModuleContext(null, script);
        WXAppExtendObject ext = new WXAppExtendObject();
        ext.extInfo = "{\"page\":\"home\"}";
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(ext);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onReq(req);
        // The listener receives extInfo under "app_params".
        assertEquals(ext.extInfo, script.success.get(0).getString("app_params"));
        Intent started = TestSupport.nextStarted();
        assertEquals(EntranceActivity.class.getName(), started.getComponent().getClassName());
        // The started Intent carries the same data as JSON in "wx_arguments".
        assertEquals(ext.extInfo, new JSONObject(started.getStringExtra("wx_arguments")).getString("app_params"));
        assertTrue(entry.isFinishing());

        // nobody listening: the entrance is still started
        UzWx.miniToApp = null;
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onReq(req);
        assertNotNull(TestSupport.nextStarted().getStringExtra("wx_arguments"));

        // Extras on the Intent that launched the entry Activity, such as "k", must reach
        // EntranceActivity after a GetMessageFromWX request.
        Intent fromWx = new Intent(app, WXEntryActivity.class).putExtra("k", "v");
        entry = Robolectric.buildActivity(WXEntryActivity.class, fromWx).setup().get();
        entry.onReq(new GetMessageFromWX.Req());
        started = TestSupport.nextStarted();
        assertEquals(EntranceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("v", started.getStringExtra("k"));
        assertTrue(entry.isFinishing());
    }
}
