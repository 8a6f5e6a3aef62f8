/*
 * Chooses the liveness actions for a session and applies fixed quality thresholds to the SDK's
 * FaceConfig. Two static values are kept in step: faceActions, the array reported to the listener,
 * and livenessTypeEnums, the list handed to the SDK. initFaceLiceness first parses an optional
 * comma list into faceActions. initFaceConfig then mirrors that array into the list or, if the
 * array is empty, picks three random actions.
 */
package com.baidu.idl.face.platform.impl;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.peltero.libfaceapi.FaceAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class FaceConfigUtils {
    /**
     * Null until it is parsed or picked. Once actions are picked at random, it holds them in the
     * reverse order of livenessTypeEnums.
     */
    private static FaceAction[] faceActions;
    private static List<LivenessTypeEnum> livenessTypeEnums = new ArrayList<>();


    private static void configFaceLiceness() {
        if (null != faceActions && faceActions.length > 0) {
            initDefineLiceness();
        } else {
            List<LivenessTypeEnum> randomList = new ArrayList<>();
            randomList.add(LivenessTypeEnum.HeadLeft);
            randomList.add(LivenessTypeEnum.HeadRight);
            randomList.add(LivenessTypeEnum.HeadLeftOrRight);
            randomList.add(LivenessTypeEnum.HeadUp);
            randomList.add(LivenessTypeEnum.HeadDown);

            // The same list object is reused across calls, so it is cleared before it is refilled.
            livenessTypeEnums.clear();
            faceActions = new FaceAction[3];
            // Fills slots 2 and then 1. Each pick is removed from the pool, so the two head
            // actions differ. Example: the first pick comes from 5 entries and the second from the
            // remaining 4.
            for (int i = 2; i >= 1; i--) {
                //配置活体
                int index = new Random().nextInt(randomList.size());
                //使用 Liveness,随机挑选几个活体动作
                LivenessTypeEnum tmpOne = randomList.get(index);
                livenessTypeEnums.add(tmpOne);
                faceActions[i] = getFaceAction(tmpOne);
                randomList.remove(index);
            }

            // 眨眼和张嘴，2选1
            List<LivenessTypeEnum> oneList = new ArrayList<>();
            oneList.add(LivenessTypeEnum.Eye);
            oneList.add(LivenessTypeEnum.Mouth);
            int index = new Random().nextInt(oneList.size());
            LivenessTypeEnum tmpOne = oneList.get(index);
            // Blink or mouth is appended last to the list but stored in slot 0. Example: picking
            // HeadUp, then HeadLeft, then Mouth gives the list [HeadUp, HeadLeft, Mouth] and the
            // array [MOUTH, HEADLEFT, HEADUP].
            livenessTypeEnums.add(tmpOne);
            faceActions[0] = getFaceAction(tmpOne);
        }
    }

    /**
     * Any enum without its own branch maps to BLINK.
     */
    private static FaceAction getFaceAction(LivenessTypeEnum livenessTypeEnum) {
        if (livenessTypeEnum == LivenessTypeEnum.Eye) {
            return  FaceAction.BLINK;
        } else if (livenessTypeEnum == LivenessTypeEnum.Mouth) {
            return FaceAction.MOUTH;
        } else if (livenessTypeEnum == LivenessTypeEnum.HeadLeftOrRight) {
            return FaceAction.HEADYAW;
        } else if (livenessTypeEnum == LivenessTypeEnum.HeadLeft) {
            return FaceAction.HEADLEFT;
        } else if (livenessTypeEnum == LivenessTypeEnum.HeadRight) {
            return FaceAction.HEADRIGHT;
        } else if (livenessTypeEnum == LivenessTypeEnum.HeadUp) {
            return FaceAction.HEADUP;
        } else if (livenessTypeEnum == LivenessTypeEnum.HeadDown) {
            return FaceAction.HEADDOWN;
        }
        return FaceAction.BLINK;
    }

    /**
     * Returns the live static array itself. It is null until either initFaceLiceness sets it or
     * initFaceConfig runs.
     */
    public static FaceAction[] getFaceActions() {
        return faceActions;
    }


    /**
     * Tokens are split on commas but not trimmed, and any token that is not recognized maps to
     * BLINK. Example: "OPEN_MOUTH, HEAD_UP" gives [MOUTH, BLINK] because " HEAD_UP" keeps its
     * leading space. An empty string returns null.
     */
    private static FaceAction[] getFaceActions(String actions) {
        try {
            if (!TextUtils.isEmpty(actions)) {
                String[] actionsIn = actions.split(",");
                int count = actionsIn.length;
                if (count >= 1 && TextUtils.isEmpty(actionsIn[count - 1])) {
                    count -= 1;
                }
                FaceAction[] faceActions = new FaceAction[count];
                for (int i = 0; i < faceActions.length; i++) {
                    String val = actionsIn[i];
                    if ("BLINK".equals(val)) {
                        faceActions[i] = FaceAction.BLINK;
                    } else if ("OPEN_MOUTH".equals(val)) {
                        faceActions[i] = FaceAction.MOUTH;
                    } else if ("NOD_HEAD".equals(val)) {
                        faceActions[i] = FaceAction.HEADNOD;
                    } else if ("SHAKE_HEAD".equals(val)) {
                        faceActions[i] = FaceAction.HEADYAW;
                    } else if ("HEAD_LEFT".equals(val)) {
                        faceActions[i] = FaceAction.HEADLEFT;
                    } else if ("HEAD_RIGHT".equals(val)) {
                        faceActions[i] = FaceAction.HEADRIGHT;
                    } else if ("HEAD_UP".equals(val)) {
                        faceActions[i] = FaceAction.HEADUP;
                    } else if ("HEAD_DOWN".equals(val)) {
                        faceActions[i] = FaceAction.HEADDOWN;
                    } else {
                        faceActions[i] = FaceAction.BLINK;
                    }
                }
                return faceActions;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static FaceConfig getFaceConfig() {
        return FaceSDKManager.getInstance().getFaceConfig();
    }

    /**
     * Inverse of getFaceAction. HEADNOD has no branch here, so a requested NOD_HEAD shows up as
     * Eye in the SDK list.
     */
    private static LivenessTypeEnum getLivenessEnum(FaceAction faceAction) {
        if (faceAction == FaceAction.BLINK) {
            return LivenessTypeEnum.Eye;
        } else if (faceAction == FaceAction.MOUTH) {
            return LivenessTypeEnum.Mouth;
        } else if (faceAction == FaceAction.HEADYAW) {
            return LivenessTypeEnum.HeadLeftOrRight;
        } else if (faceAction == FaceAction.HEADLEFT) {
            return LivenessTypeEnum.HeadLeft;
        } else if (faceAction == FaceAction.HEADRIGHT) {
            return LivenessTypeEnum.HeadRight;
        } else if (faceAction == FaceAction.HEADUP) {
            return LivenessTypeEnum.HeadUp;
        } else if (faceAction == FaceAction.HEADDOWN) {
            return LivenessTypeEnum.HeadDown;
        }
        return LivenessTypeEnum.Eye;
    }

    public static List<LivenessTypeEnum> getLivenessTypeEnums() {
        return livenessTypeEnums;
    }

    /**
     * Converts the actions one to one, keeping their order, so the list and the array stay
     * index-aligned.
     */
    private static void initDefineLiceness() {
        livenessTypeEnums.clear();
        for (int i = 0; i < faceActions.length; i++) {
            FaceAction faceAction = faceActions[i];
            livenessTypeEnums.add(getLivenessEnum(faceAction));
        }
    }

    /**
     * Must run after initFaceLib, which initializes the SDK, and after initFaceLiceness if custom
     * actions are wanted. The action list is chosen here and the SDK's random flag is set to
     * false. The quality thresholds are fixed values.
     */
    public static void initFaceConfig() {
        configFaceLiceness();
        FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();
        config.setLivenessTypeList(FaceConfigUtils.getLivenessTypeEnums());
        config.setLivenessRandom(false);
        config.setBlurnessValue(0.4F);
        config.setBrightnessValue(70.0F);
        config.setCropFaceValue(400);
        config.setHeadPitchValue(10);
        config.setHeadRollValue(10);
        config.setHeadYawValue(10);
        config.setMinFaceSize(200);
        config.setNotFaceValue(0.6F);
        config.setOcclusionValue(0.4F);
        config.setCheckFaceQuality(true);
        config.setFaceDecodeNumberOfThreads(2);
        FaceSDKManager.getInstance().setFaceConfig(config);
    }

    /**
     * The license ID comes from Config, which may read it from assets.
     */
    public static void initFaceLib(Context context) {
        FaceSDKManager.getInstance().initialize(context, Config.getLicenseID(context), Config.licenseFileName);
    }

    /**
     * An empty string, a missing "actions" key or any parse failure sets faceActions to null, so
     * the next initFaceConfig picks random actions. Example: {"actions":"BLINK,HEAD_LEFT"} gives
     * [BLINK, HEADLEFT].
     */
    public static void initFaceLiceness(String configString) {
        if (TextUtils.isEmpty(configString)) {
            faceActions = null;
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(configString);
            if (jsonObject.has("actions")) {
                String actionsStr = jsonObject.getString("actions");
                faceActions = getFaceActions(actionsStr);
            } else {
                faceActions = null;
            }
        } catch (Exception e) {
            faceActions = null;
        }

    }


}
