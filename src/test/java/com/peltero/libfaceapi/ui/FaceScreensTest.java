/*
 * Drives the libfaceapi capture screens under Robolectric. Each test starts a screen with startMe
 * from a host activity and a JSON config, launches the started intent and feeds camera frames with
 * TestSupport.feed. It then checks what the Rec listener recorded and that the screen finished.
 * setUp fixes shared static state before every test: a front camera, camera permission, the BD
 * engine selection and FaceEnvironment.TIME_DETECT_MODULE. Timing rules are checked by advancing
 * the paused main looper with idleFor.
 */
package com.peltero.libfaceapi.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.baidu.idl.face.platform.FaceEnvironment;
import com.baidu.idl.face.platform.impl.FaceConfigUtils;
import com.peltero.facepaysdk.manager.FaceSelectEnum;
import com.peltero.facepaysdk.manager.FaceSelectManager;
import com.peltero.libfaceapi.FaceMotion;
import com.peltero.libfaceapi.R;
import com.peltero.libfaceapi.utils.FaceManagerUtil;
import com.peltero.testing.TestSupport;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class FaceScreensTest {
    /**
     * Runtime class names of the two engine implementations, compared with the class of the
     * screen's faceApiManager field.
     */
    private static final String BD = "com.baidu.idl.face.platform.impl.FaceApiManagerImpl";
    private static final String ST = "com.peltero.libfaceapi.impl.FaceApiManagerImpl";

    /** What the screen reported to its listener. */
    static class Rec implements FaceScanResultListener {
        /**
         * Each callback is stored as its tag followed by its arguments, in call order, so
         * assertOnly can compare a whole call at once.
         */
        final List<Object[]> calls = new ArrayList<>();

        @Override
        public void faceResult(HashMap<String, String> images, String actions) {
            calls.add(new Object[]{"result", images, actions});
        }

        @Override
        public void faceScanFailed(String message, FaceMotion motion) {
            calls.add(new Object[]{"failed", message, motion});
        }
    }

    private final Rec rec = new Rec();
    private Activity host;

    @Before
    public void setUp() {
        // Camera info left by an earlier test is cleared before TestSupport.frontCamera runs.
        ShadowCamera.clearCameraInfo();
        TestSupport.frontCamera();
        FaceSelectManager.setSelect(FaceSelectEnum.BD);
        // This field is static and survives between tests, so it is set to a known value each
        // time.
        FaceEnvironment.TIME_DETECT_MODULE = 6000;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String b64(byte[] frame) {
        // NO_WRAP keeps the Base64 text on one line, so the expected map values are a single
        // unbroken string.
        return Base64.encodeToString(frame, Base64.NO_WRAP);
    }

    private static Map<String, String> map(String key, byte[] frame) {
        return Collections.singletonMap(key, b64(frame));
    }

    private static <T extends Activity> T launch() throws Exception {
        // Takes the intent that startMe queued. T is inferred from the assignment target, and a
        // wrong target type fails with a ClassCastException.
        return TestSupport.<T>launch(TestSupport.nextStarted()).get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Object engine(Activity screen) throws Exception {
        // Walks up from the screen's class until some class declares faceApiManager. The loop has
        // no other exit, so a screen without that field ends in NullPointerException once the
        // superclass becomes null.
        for (Class<?> c = screen.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("faceApiManager");
                f.setAccessible(true);
                return f.get(screen);
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
    }

    private void assertOnly(Object... call) {
        // Exactly one callback is allowed. assertArrayEquals compares elements with equals, so a
        // HashMap result matches the singletonMap built by map() when their contents agree.
        assertEquals(1, rec.calls.size());
        assertArrayEquals(call, rec.calls.get(0));
    }

    private static void idleFor(long ms) {
        // Advances the paused main looper's clock, running every posted task that falls due within
        // the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void livenessDoesTheJsonActionsAndReturnsTheFaceFrame() throws Exception {
        FaceLivenessDialog.startMe(host, "{\"actions\":\"BLINK,OPEN_MOUTH\",\"title\":\"刷脸认证\"}", rec);
        FaceLivenessDialog screen = launch();
        assertEquals("刷脸认证", text(screen, R.id.liveness_top_tips));
        // Frame 0 brings the no-face tip. After frame 5 the success view shows, yet the listener
        // stays silent until frames 6 and 7 arrive.
        TestSupport.feed(screen, TestSupport.frame(0));
        assertEquals(screen.getString(R.string.face_sdk_no_face), text(screen, R.id.liveness_bottom_tips));
        TestSupport.feed(screen, TestSupport.frame(5));
        assertEquals(View.VISIBLE, screen.mSuccessView.getVisibility());
        assertTrue(rec.calls.isEmpty());
        TestSupport.feed(screen, TestSupport.frame(6), TestSupport.frame(7));
        // The result carries frame 6 as bestImage0, not the last frame fed, along with the action
        // list from the JSON.
        assertOnly("result", map("bestImage0", TestSupport.frame(6)), "BLINK,OPEN_MOUTH");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bottomLivenessUsesASmallSurfaceAndReportsItsActions() throws Exception {
        FaceLivenessBottomDialog.startMe(host, "{\"actions\":\"SHAKE_HEAD,HEAD_UP\"}", rec);
        FaceLivenessBottomDialog screen = launch();
        float density = screen.getResources().getDisplayMetrics().density;
        // The surface width is 200dp converted by density and truncated to int. For example,
        // density 1.5 gives 300 pixels.
        assertEquals((int) (200 * density), screen.mSurfaceView.getLayoutParams().width);
        TestSupport.feed(screen, TestSupport.frame(2), TestSupport.frame(3));
        // Here the last of the two frames, frame 3, becomes bestImage0.
        assertOnly("result", map("bestImage0", TestSupport.frame(3)), "SHAKE_HEAD,HEAD_UP");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void livenessThenSilentDetectReturnsTheSilentFrame() throws Exception {
        FaceLiveAndSilentDialog.startMe(host, "{\"actions\":\"BLINK\"}", rec);
        FaceLiveAndSilentDialog screen = launch();
        TestSupport.feed(screen, TestSupport.frame(4));
        // Frame 8, fed 499 ms after the liveness frame, produces no call. Once the clock reaches
        // 500 ms, the silent step starts and frame 0 brings its face-front tip.
        idleFor(499);
        TestSupport.feed(screen, TestSupport.frame(8));
        assertTrue(rec.calls.isEmpty());
        idleFor(1);
        TestSupport.feed(screen, TestSupport.frame(0));
        assertEquals("请正视屏幕", text(screen, R.id.liveness_bottom_tips));
        assertTrue(rec.calls.isEmpty());
        TestSupport.feed(screen, TestSupport.frame(9));
        // The silent step reports its frame under faceImageFirst, with an empty action string.
        assertOnly("result", map("faceImageFirst", TestSupport.frame(9)), "");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void detectDialogReturnsTheFirstFaceFrame() throws Exception {
        FaceDetectDialog.startMe(host, "{\"title\":\"请正视屏幕\"}", rec);
        FaceDetectDialog screen = launch();
        assertEquals("请正视屏幕", text(screen, R.id.liveness_top_tips));
        // Frame 0 is passed over, frame 2 is returned, and frame 3 adds no second call.
        TestSupport.feed(screen, TestSupport.frame(0), TestSupport.frame(2), TestSupport.frame(3));
        assertOnly("result", map("bestImage0", TestSupport.frame(2)), "");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void detectActivityPreviewFollowsTheClarity() throws Exception {
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        // The preview sizes are set through the shadow camera's parameter string, so the screen
        // chooses between the two listed sizes: clarity 0 gives 640x480 and clarity 1 gives
        // 1280x720.
        params.set("preview-size-values", "640x480,1280x720");
        camera.setParameters(params);
        camera.release();
        int[][] sizes = {{640, 480}, {1280, 720}};
        for (int clarity = 0; clarity <= 1; clarity++) {
            rec.calls.clear();
            FaceDetectTransActivity.startMe(host, clarity, "", rec);
            FaceDetectTransActivity screen = launch();
            Camera.Size size = screen.mCameraParam.getPreviewSize();
            assertArrayEquals(sizes[clarity], new int[]{size.width, size.height});
            int width = screen.mSurfaceView.getLayoutParams().width;
            // The surface height follows the preview aspect: height = width × previewWidth /
            // previewHeight, truncated. For example, width 480 at 1280x720 gives 853.
            assertEquals((int) (width * (float) size.width / size.height), screen.mSurfaceView.getLayoutParams().height);
            TestSupport.feed(screen, TestSupport.frame(clarity + 1));
            assertOnly("result", map("bestImage0", TestSupport.frame(clarity + 1)), "");
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void selectedEngineRunsTheScreens() throws Exception {
        String[] names = {BD, ST};
        FaceSelectEnum[] engines = {FaceSelectEnum.BD, FaceSelectEnum.ST};
        // Both engines go through the same screen, and each pass checks that the field holds the
        // selected implementation and that frame 1, after frame 0, is returned.
        for (int i = 0; i < 2; i++) {
            rec.calls.clear();
            FaceSelectManager.setSelect(engines[i]);
            FaceDetectTransActivity.startMe(host, "", rec);
            FaceDetectTransActivity screen = launch();
            assertEquals(names[i], engine(screen).getClass().getName());
            TestSupport.feed(screen, TestSupport.frame(0), TestSupport.frame(1));
            assertOnly("result", map("bestImage0", TestSupport.frame(1)), "");
        }
        rec.calls.clear();
        // The selection is still ST from the loop's last pass. The BLINK config set just before is
        // not what the result reports: the dialog's own list is used, trimmed of the space after
        // the comma.
        FaceConfigUtils.initFaceLiceness("{\"actions\":\"BLINK\"}");
        FaceLivenessDialog.startMe(host, "{\"actions\":\"HEAD_UP, HEAD_DOWN,NOD_HEAD\"}", rec);
        FaceLivenessDialog screen = launch();
        assertEquals(ST, engine(screen).getClass().getName());
        // Three actions are listed, and two frames give no result. The third frame completes the
        // scan.
        TestSupport.feed(screen, TestSupport.frame(1), TestSupport.frame(2));
        assertTrue(rec.calls.isEmpty());
        TestSupport.feed(screen, TestSupport.frame(3));
        assertOnly("result", map("bestImage0", TestSupport.frame(3)), "HEAD_UP,HEAD_DOWN,NOD_HEAD");
    }

    @Test
    public void noFaceUntilTheJsonTimeoutFailsTheScan() throws Exception {
        // With time_out_detect 3000, no failure has come at 2900 ms. By 3100 ms the next frames
        // fail the scan with the timeout message and FaceMotion.NONE, and the second of those
        // frames adds no extra call.
        FaceDetectDialog.startMe(host, "{\"time_out_detect\":3000}", rec);
        FaceDetectDialog screen = launch();
        TestSupport.feed(screen, TestSupport.frame(0));
        idleFor(2900);
        TestSupport.feed(screen, TestSupport.frame(0));
        assertTrue(rec.calls.isEmpty());
        idleFor(200);
        TestSupport.feed(screen, TestSupport.frame(0), TestSupport.frame(0));
        assertOnly("failed", "采集超时，请重试", FaceMotion.NONE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screensWithoutALoadableEngineFailTheScanAndClose() throws Exception {
        // The engine class name cannot be loaded, so each screen fails its scan while being
        // created.
        FaceManagerUtil.setFaceManager("com.peltero.libfaceapi.impl.MissingEngine");
        try {
            FaceLivenessDialog.startMe(host, "", rec);
            FaceLivenessBottomDialog.startMe(host, "", rec);
            FaceDetectDialog.startMe(host, "", rec);
            FaceLiveAndSilentDialog.startMe(host, "", rec);
            // The intents are read in the order the four startMe calls queued them. Only create()
            // is run, and the failure and finish are already seen after it.
            for (int i = 0; i < 4; i++) {
                rec.calls.clear();
                Intent intent = TestSupport.nextStarted();
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity screen = Robolectric.buildActivity(cls, intent).create().get();
                assertOnly("failed", "人脸识别初始化失败", FaceMotion.NONE);
                assertTrue(screen.isFinishing());
            }
        } finally {
            // The selection is put back to BD even if an assertion fails.
            FaceSelectManager.setSelect(FaceSelectEnum.BD);
        }
    }

    @Test
    public void closeButtonCancelsOnce() throws Exception {
        FaceLivenessDialog.startMe(host, "{\"actions\":\"BLINK\"}", rec);
        // The controller is kept so the lifecycle can run to destroy after the close tap.
        ActivityController<FaceLivenessDialog> controller = TestSupport.launch(TestSupport.nextStarted());
        FaceLivenessDialog screen = controller.get();
        screen.findViewById(R.id.liveness_close).performClick();
        assertTrue(screen.isFinishing());
        // Destroying the already-closed screen must not add a second failure call, and a cancel
        // reports an empty message.
        controller.pause().stop().destroy();
        assertOnly("failed", "", FaceMotion.NONE);
    }
}
