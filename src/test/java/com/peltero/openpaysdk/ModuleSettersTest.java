/*
 * Sends each module setter through the script host and reads the values back from
 * EnvironmentManager, CustomJsonManager, FaceManagerUtil, Config and BizUtil. It also checks that
 * the auth code enters the request sign. These holders are singletons or static fields that
 * outlive a test, so @After writes their defaults back.
 */
package com.peltero.openpaysdk;

import static org.junit.Assert.*;

import android.content.Context;

import com.baidu.idl.face.platform.impl.Config;
import com.peltero.auth.BizUtil;
import com.peltero.facepaysdk.manager.CustomJsonManager;
import com.peltero.facepaysdk.manager.EnvironmentManager;
import com.peltero.libfaceapi.utils.FaceManagerUtil;
import com.peltero.testing.TestSupport;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleSettersTest {

    @After
    public void restoreDefaults() {
        EnvironmentManager env = EnvironmentManager.getInstance();
        // The defaults written back here: environment 2, style 0, clarity 0, mini program test
        // off, back dim on, portrait cashier, and no micro id, custom JSON, licence id or auth
        // code.
        env.setCurrentEnvironment(2);
        env.setStyle(0);
        env.setFaceClarity(0);
        env.setMiniProgramTypeTest(false);
        env.setBackDim(true);
        env.setDisplayHorizontal(false);
        env.setZfbMicroId(null);
        CustomJsonManager.getInstance().setCustomJson(null);
        FaceManagerUtil.s_licenseID = null;
        BizUtil.setAuthCode(null);
    }

    @Test
    public void settersReachTheSdk() throws Exception {
        TestSupport.Host host = new TestSupport.Host();
        Context app = RuntimeEnvironment.getApplication();
        set(host, "setAuthCode", "authCode", "");
        // The sign is taken while the auth code is empty, giving a baseline to compare against
        // after AC9 is set.
        String signWithoutCode = BizUtil.md5(app, "d", "t", "P1");
        set(host, "setCurrentEnvironment", "environment", 1);
        set(host, "setStyle", "style", 1);
        set(host, "setFaceClarity", "faceClarity", 1);
        set(host, "setWxAppId", "wxAppId", "wxA1");
        set(host, "setWxOriginalId", "wxOriginalId", "gh_1");
        set(host, "setMiniProgramTest", "test", true);
        set(host, "setCustom", "customJson", "{\"color\":\"red\"}");
        set(host, "setBackDim", "backDim", false);
        // setCashierHorizontal takes no value: empty params still turn displayHorizontal on.
        host.call("setCashierHorizontal", new JSONObject());
        set(host, "setLicenseId", "licenseId", "LIC-1");
        set(host, "setAuthCode", "authCode", "AC9");
        set(host, "setZfbMicroId", "zfbMicroId", "2021001");

        EnvironmentManager env = EnvironmentManager.getInstance();
        assertEquals(1, env.getCurrentEnvironment());
        assertEquals(1, env.getStyle());
        assertEquals(1, env.getFaceClarity());
        assertEquals("wxA1", env.getWxAppid());
        assertEquals("gh_1", env.getWxOriginalId());
        assertTrue(env.isMiniProgramTypeTest());
        assertEquals("{\"color\":\"red\"}", CustomJsonManager.getInstance().getCustomJson());
        assertFalse(env.isBackDim());
        assertTrue(env.isDisplayHorizontal());
        assertEquals("LIC-1", FaceManagerUtil.s_licenseID);
        // The licence id is visible both in the static field and through Config read with the
        // application context.
        assertEquals("LIC-1", Config.getLicenseID(app));
        assertEquals("2021001", env.getZfbMicroId());
        // the request sign is md5(data + terminal + merchant + authCode)
        assertEquals(md5("dtP1"), signWithoutCode);
        // With AC9 set, the code is appended after the merchant number: md5 of "dtP1AC9". The
        // empty code appended nothing, giving "dtP1".
        assertEquals(md5("dtP1AC9"), BizUtil.md5(app, "d", "t", "P1"));
    }

    private static void set(TestSupport.Host host, String method, String key, Object value) throws Exception {
        host.call(method, new JSONObject().put(key, value));
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // A BigInteger with signum 1 reads the digest as positive, and %032x pads to 32 hex
        // digits, so leading zero bytes are kept.
        return String.format("%032x", new BigInteger(1, d));
    }
}
