/*
 * Registers, through FaceEnvironment.setTipResId, a tip string resource for five face SDK
 * statuses: no face, action done, OK and the two timeout statuses. Both timeout statuses share the
 * same timeout text.
 */
package com.baidu.idl.face.platform.impl;

import com.baidu.idl.face.platform.FaceEnvironment;
import com.baidu.idl.face.platform.FaceStatusEnum;
import com.peltero.libfaceapi.R;

/**
 * 登记人脸 SDK 各状态的提示文字资源
 */
public class FaceSDKResSet {

    public static void initializeResId() {
        FaceEnvironment.setTipResId(FaceStatusEnum.NoFace, R.string.face_sdk_no_face);
        FaceEnvironment.setTipResId(FaceStatusEnum.ActionDone, R.string.face_sdk_action_done);
        FaceEnvironment.setTipResId(FaceStatusEnum.OK, R.string.face_sdk_ok);
        FaceEnvironment.setTipResId(FaceStatusEnum.Error_DetectTimeout, R.string.face_sdk_timeout);
        FaceEnvironment.setTipResId(FaceStatusEnum.Error_LivenessTimeout, R.string.face_sdk_timeout);
    }
}
