package com.peltero.openpaysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.peltero.facepaysdk.manager.FaceSelectEnum;
import com.peltero.facepaysdk.manager.FaceSelectManager;
import com.peltero.testing.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeAuthTest {
    @Test
    public void auth() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestSupport.gateway();
        TestSupport.frontCamera();
        FaceSelectManager.setSelect(FaceSelectEnum.BD);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestSupport.Host host = new TestSupport.Host();
        String user = new JSONObject().put("name", "L").put("certificateNo", "1").put("outMemberNo", "M1").toString();
        TestSupport.Script s = host.call("startAuth", new JSONObject().put("userInfo", user).put("parentMerchantNo", "P1"));
        TestSupport.launch(TestSupport.nextStarted());
        Intent face = TestSupport.nextStarted();
        System.out.println("face " + face);
        Activity screen = TestSupport.launch(face).get();
        TestSupport.feed(screen, TestSupport.frame(0), TestSupport.frame(7));
        TestSupport.await(s::answered);
        System.out.println("success " + s.success + " error " + s.error);
        assertEquals("0", s.success.get(0).getString("success"));
    }
}
