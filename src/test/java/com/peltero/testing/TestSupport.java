package com.peltero.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.paygate.stub.PaymentGateway;
import com.peltero.openpaysdk.PayManager;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** Shared test plumbing: the host's part (module calls), the gateway, the looper, started screens. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Gateway stand-in in this process, emptied; SDK pointed at environment 2. */
    public static void gateway() throws Exception {
        PaymentGateway.start(PaymentGateway.PORT);
        PaymentGateway.reset();
    }

    /** What one jsmethod_ call sent back to the script. */
    public static class Script implements UZModuleContext.Callback {
        public final List<JSONObject> success = new ArrayList<>();
        public final List<JSONObject> error = new ArrayList<>();

        @Override
        public void success(JSONObject ret, boolean delete) {
            success.add(ret);
        }

        @Override
        public void error(JSONObject err, boolean delete) {
            error.add(err);
        }

        public boolean answered() {
            return !success.isEmpty() || !error.isEmpty();
        }
    }

    /** The host: its activity, the module on a web view of it, environment 2. */
    public static class Host {
        public final EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        public final PayManager module = new PayManager(new UZWebView(activity));

        public Host() throws Exception {
            call("setCurrentEnvironment", new JSONObject().put("environment", 2));
        }

        /** Calls jsmethod_name with params as the engine does. */
        public Script call(String name, JSONObject params) throws Exception {
            Script script = new Script();
            try {
                PayManager.class.getMethod("jsmethod_" + name, UZModuleContext.class)
                        .invoke(module, new UZModuleContext(params, script));
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw (Exception) e.getCause();
            }
            return script;
        }
    }

    /** Runs the main looper (and lets worker threads finish) until done, for at most 15 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen started by anyone, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A front camera for the face screens (call before the screen starts). */
    public static void frontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** A preview frame: a face when filled with a non-zero byte, no face when all zero. */
    public static byte[] frame(int fill) {
        byte[] data = new byte[640 * 480 * 3 / 2];
        Arrays.fill(data, (byte) fill);
        return data;
    }

    /** Hands each frame to the face screen's camera preview callback, as the camera does. */
    public static void feed(Activity screen, byte[]... frames) throws Exception {
        Field field = null;
        for (Class<?> c = screen.getClass(); field == null; c = c.getSuperclass()) {
            try {
                field = c.getDeclaredField("mCamera");
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        field.setAccessible(true);
        Camera camera = (Camera) field.get(screen);
        for (byte[] frame : frames) {
            shadowOf(camera).invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Creates and shows the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
