/*
 * Checks how FaceConfigUtils turns the JSON action tokens into FaceAction values and SDK liveness
 * types. It also checks the random fallback used when no actions are given. The last test checks
 * how FaceApiManagerImpl reports a finished liveness run to its FaceDetectListener. The tests read
 * results back from static utilities and the FaceSDKManager singleton, so each actions call
 * overwrites what the previous one set.
 */
package com.baidu.idl.face.platform.impl;

import static com.baidu.idl.face.platform.LivenessTypeEnum.*;
import static com.peltero.libfaceapi.FaceAction.*;
import static org.junit.Assert.*;

import android.graphics.Rect;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ILivenessStrategyCallback;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.peltero.libfaceapi.FaceAction;
import com.peltero.libfaceapi.FaceConfigParam;
import com.peltero.libfaceapi.FaceDetectListener;
import com.peltero.libfaceapi.FaceMotion;
import com.peltero.libfaceapi.FaceResultEnum;
import com.peltero.libfaceapi.FaceSrcData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaiduFaceRulesTest {
    private static final List<LivenessTypeEnum> TYPES = Arrays.asList(Eye, Mouth, HeadLeft, HeadRight, HeadLeftOrRight, HeadUp, HeadDown);
    private static final List<FaceAction> ACTIONS = Arrays.asList(BLINK, MOUTH, HEADLEFT, HEADRIGHT, HEADYAW, HEADUP, HEADDOWN);

    /**
     * Parses the liveness JSON before building the config, then returns the parsed actions.
     */
    private static FaceAction[] actions(String json) {
        FaceConfigUtils.initFaceLiceness(json);
        FaceConfigUtils.initFaceConfig();
        return FaceConfigUtils.getFaceActions();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void actionTokensBecomeActionsAndLivenessTypes() {
        // Token order is kept. NOD_HEAD becomes HEADNOD and SHAKE_HEAD becomes HEADYAW.
        assertArrayEquals(new FaceAction[]{BLINK, MOUTH, HEADNOD, HEADYAW, HEADLEFT, HEADRIGHT, HEADUP, HEADDOWN},
                actions("{\"actions\":\"BLINK,OPEN_MOUTH,NOD_HEAD,SHAKE_HEAD,HEAD_LEFT,HEAD_RIGHT,HEAD_UP,HEAD_DOWN\"}"));
        // HEADNOD is requested from the SDK as Eye, and HEADYAW as HeadLeftOrRight.
        assertEquals(Arrays.asList(Eye, Mouth, Eye, HeadLeftOrRight, HeadLeft, HeadRight, HeadUp, HeadDown),
                FaceSDKManager.getInstance().getFaceConfig().getLivenessTypeList());
        // The empty token after the trailing comma is dropped.
        assertArrayEquals(new FaceAction[]{HEADUP}, actions("{\"actions\":\"HEAD_UP,\"}"));
        // WINK is accepted as another token for BLINK.
        assertArrayEquals(new FaceAction[]{BLINK, HEADDOWN}, actions("{\"actions\":\"WINK,HEAD_DOWN\"}"));
        assertEquals(Arrays.asList(Eye, HeadDown), FaceConfigUtils.getLivenessTypeEnums());
    }

    @Test
    public void noActionsDrawEyeOrMouthAndTwoHeadMoves() {
        // HEADNOD is not in this list, so the fallback never draws it as a head move.
        List<FaceAction> head = Arrays.asList(HEADLEFT, HEADRIGHT, HEADYAW, HEADUP, HEADDOWN);
        // The draw is random, so each input is repeated ten times to cover more outcomes.
        for (int round = 0; round < 10; round++) {
            // All five inputs fall back: null, an empty object, an empty string, commas only, and
            // text that is not JSON.
            for (String json : new String[]{null, "{}", "{\"actions\":\"\"}", "{\"actions\":\",,\"}", "no json"}) {
                FaceAction[] a = actions(json);
                assertEquals(3, a.length);
                assertTrue(a[0] == BLINK || a[0] == MOUTH);
                assertTrue(head.contains(a[1]) && head.contains(a[2]) && a[1] != a[2]);
                HashSet<FaceAction> asked = new HashSet<>();
                for (LivenessTypeEnum type : FaceSDKManager.getInstance().getFaceConfig().getLivenessTypeList()) {
                    // A type missing from TYPES gives indexOf -1, and get then throws.
                    asked.add(ACTIONS.get(TYPES.indexOf(type)));
                }
                // Comparing sets checks that the SDK is asked for exactly the drawn actions, in
                // any order.
                assertEquals(new HashSet<>(Arrays.asList(a)), asked);
            }
        }
    }

    @Test
    public void livenessOkRenamesAllImagesButTheLast() throws Exception {
        List<Object[]> done = new ArrayList<>();
        FaceApiManagerImpl impl = new FaceApiManagerImpl();
        FaceConfigParam param = new FaceConfigParam();
        param.setFaceParamJson("{\"actions\":\"BLINK,HEAD_UP\"}");
        impl.initLiveness(RuntimeEnvironment.getApplication(), param, new FaceDetectListener() {
            @Override
            public void onGuideHint(String s) {
            }

            @Override
            public void onActionSuccess() {
            }

            @Override
            public void onTipHint(String s) {
            }

            @Override
            public void onDetectCompletion(FaceResultEnum result, HashMap<String, String> images, String message, FaceMotion motion, FaceAction[] actions) {
                done.add(new Object[]{result, images, message, motion, actions});
            }
        });
        FaceSrcData frame = new FaceSrcData();
        frame.setData(new byte[4]);
        frame.setPreviewRect(new Rect(0, 0, 480, 640));
        frame.setDetectRect(new Rect(0, 80, 480, 560));
        // One frame is sent before the strategy field is read. field() dereferences its owner, so
        // a null strategy would fail there.
        impl.sendLiveData(frame);
        // the callback the adapter registered on the SDK's liveness strategy
        ILivenessStrategyCallback sdk = (ILivenessStrategyCallback) field(field(impl, "mILivenessStrategy"), "livenessCallback");
        // The values contain CR and LF to check stripping. "global" is a fourth entry beyond the
        // three renamed names.
        HashMap<String, String> crops = new HashMap<>();
        crops.put("bestImage0", "AA\r\nBB");
        crops.put("bestImage1", "CC\nDD");
        crops.put("bestImage2", "EE");
        crops.put("global", "F\rF");
        String[] names = {"faceImageFirst", "faceImageSecond", "faceImageThird"};
        Map<String, String> expected = new HashMap<>();
        int i = 0;
        // Expected names follow the HashMap's iteration order, not the key text. The first three
        // entries take the names and the fourth keeps its key, with "AA\r\nBB" becoming "AABB".
        for (Map.Entry<String, String> e : crops.entrySet()) {
            expected.put(i < 3 ? names[i] : e.getKey(), e.getValue().replaceAll("[\r\n]", ""));
            i++;
        }
        sdk.onLivenessCompletion(FaceStatusEnum.OK, null, crops);
        assertEquals(1, done.size());
        assertEquals(FaceResultEnum.OK, done.get(0)[0]);
        assertEquals(expected, done.get(0)[1]);
        // The reported actions are the ones parsed from "BLINK,HEAD_UP".
        assertArrayEquals(new FaceAction[]{BLINK, HEADUP}, (FaceAction[]) done.get(0)[4]);
        sdk.onLivenessCompletion(FaceStatusEnum.Error_LivenessTimeout, null, null);
        // The timeout is reported with no images or actions and with motion NONE.
        assertArrayEquals(new Object[]{FaceResultEnum.Error_Timeout, null, "采集超时", FaceMotion.NONE, null}, done.get(1));
    }
}
