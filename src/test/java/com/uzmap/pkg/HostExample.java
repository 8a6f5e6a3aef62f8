package com.uzmap.pkg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.paygate.stub.PaymentGateway;
import com.peltero.openpaysdk.PayManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.Socket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host example: does only the APICloud engine's part. It opens the host's EntranceActivity,
 * makes a UZWebView and the PayManager module, selects environment 2 (the gateway stand-in),
 * calls the jsmethod_ named by -Dcall with the JSON of -Dparams, runs the main looper and prints
 * every success/error JSON and every screen that started. It asserts nothing and is left out of
 * the default test run: mvn test -Dtest=HostExample -Dcall=startAuth -Dparams='{...}'
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        boolean ownGateway = !listening();
        if (ownGateway) {
            PaymentGateway.start(PaymentGateway.PORT);
        }
        EntranceActivity host = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        PayManager module = new PayManager(new UZWebView(host));
        UZModuleContext.Callback printer = new UZModuleContext.Callback() {
            @Override
            public void success(JSONObject ret, boolean delete) {
                System.out.println("HOST success: " + ret);
            }

            @Override
            public void error(JSONObject err, boolean delete) {
                System.out.println("HOST error: " + err);
            }
        };
        module.jsmethod_setCurrentEnvironment(new UZModuleContext(new JSONObject().put("environment", 2), printer));
        String call = System.getProperty("call", "startPay");
        JSONObject params = new JSONObject(System.getProperty("params", "{}"));
        System.out.println("HOST calls jsmethod_" + call + " " + params);
        try {
            PayManager.class.getMethod("jsmethod_" + call, UZModuleContext.class)
                    .invoke(module, new UZModuleContext(params, printer));
        } catch (java.lang.reflect.InvocationTargetException e) {
            System.out.println("HOST the SDK raised: " + e.getCause());
        }
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("HOST screen started: " + started.getComponent().getClassName());
            }
        }
        if (ownGateway) {
            PaymentGateway.stop();
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", PaymentGateway.PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
