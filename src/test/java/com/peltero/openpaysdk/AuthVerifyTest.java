/*
 * Runs startAuth and startVerfy end to end: the module call opens AuthPortraitActivity, which
 * starts a face screen, and a fed frame or a close tap settles the script's answer. Auth uses
 * FaceLivenessDialog and verify uses FaceDetectTransActivity. Answers depend on earlier calls for
 * the same outMemberNo within a test, so the order of calls matters.
 */
package com.peltero.openpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.peltero.facepaysdk.manager.FaceSelectEnum;
import com.peltero.facepaysdk.manager.FaceSelectManager;
import com.peltero.facepaysdk.ui.AuthPortraitActivity;
import com.peltero.libfaceapi.R;
import com.peltero.libfaceapi.ui.FaceDetectTransActivity;
import com.peltero.libfaceapi.ui.FaceLivenessDialog;
import com.peltero.testing.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthVerifyTest {
    /**
     * Sentinel fill value: tap the close button instead of feeding a frame.
     */
    private static final int CLOSE = -1;
    private TestSupport.Host host;

    @Before
    public void setUp() throws Exception {
        TestSupport.gateway();
        TestSupport.frontCamera();
        FaceSelectManager.setSelect(FaceSelectEnum.BD);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = new TestSupport.Host();
    }

    @Test
    public void startAuthRegistersFaceOnceAndReportsClosedScreen() throws Exception {
        // Closing gives the face-capture error. For member M1, the first fill (frame 7) answers
        // success 0 and the next fill (frame 8) answers success 1.
        assertEquals("{\"errorMsg\":\"采集人脸失败\"}", face("startAuth", "M1", CLOSE).error.get(0).toString());
        assertEquals("{\"success\":\"0\"}", face("startAuth", "M1", 7).success.get(0).toString());
        assertEquals("{\"success\":\"1\"}", face("startAuth", "M1", 8).success.get(0).toString());
    }

    @Test
    public void startVerfyMatchesRegisteredFaceUntilLimit() throws Exception {
        face("startAuth", "M2", 7);
        // After M2 is registered with frame 7, a verify with frame 7 matches.
        assertEquals("{\"success\":true}", face("startVerfy", "M2", 7).success.get(0).toString());
        // Frame 9 does not match, and the first two mismatches answer with the comparison error.
        assertEquals("{\"errorMsg\":\"人脸比对不通过\"}", face("startVerfy", "M2", 9).error.get(0).toString());
        assertEquals("{\"errorMsg\":\"人脸比对不通过\"}", face("startVerfy", "M2", 9).error.get(0).toString());
        // The third mismatch no longer answers with an error: it answers success with limit true.
        TestSupport.Script third = face("startVerfy", "M2", 9);
        assertTrue(third.error.isEmpty());
        assertEquals("{\"limit\":true}", third.success.get(0).toString());
    }

    /** Runs the module call through AuthPortraitActivity and its face screen; fill CLOSE taps close. */
    private TestSupport.Script face(String call, String member, int fill) throws Exception {
        // userInfo is sent as a JSON string inside the params.
        String user = new JSONObject().put("name", "Li Lei").put("certificateNo", "110101199001011234")
                .put("outMemberNo", member).toString();
        TestSupport.Script s = host.call(call, new JSONObject().put("userInfo", user).put("parentMerchantNo", "P1"));
        Intent portrait = TestSupport.nextStarted();
        assertEquals(AuthPortraitActivity.class.getName(), portrait.getComponent().getClassName());
        // Launching the portrait screen starts the face screen, which is taken from the queue
        // next.
        TestSupport.launch(portrait);
        Intent faceIntent = TestSupport.nextStarted();
        Class<?> expected = call.equals("startAuth") ? FaceLivenessDialog.class : FaceDetectTransActivity.class;
        assertEquals(expected.getName(), faceIntent.getComponent().getClassName());
        Activity screen = TestSupport.launch(faceIntent).get();
        if (fill == CLOSE) {
            screen.findViewById(R.id.liveness_close).performClick();
        } else {
            TestSupport.feed(screen, TestSupport.frame(fill));
        }
        TestSupport.await(s::answered);
        // The script gets exactly one answer, on either the success or the error side.
        assertEquals(1, s.success.size() + s.error.size());
        return s;
    }
}
