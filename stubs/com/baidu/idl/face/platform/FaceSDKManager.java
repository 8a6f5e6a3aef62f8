// Stand-in for the Baidu face SDK's entry point (outside code). It checks no licence: initialize
// only keeps the context used to look up hint texts. Each strategy module is a new FrameStrategy.
package com.baidu.idl.face.platform;

import android.content.Context;

public class FaceSDKManager {
    private static final FaceSDKManager INSTANCE = new FaceSDKManager();
    private Context context;
    private FaceConfig faceConfig = new FaceConfig();

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    /** licenseId / licenseFileName 不做校验 */
    public void initialize(Context context, String licenseId, String licenseFileName) {
        this.context = context.getApplicationContext();
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }

    public IDetectStrategy getDetectStrategyModule() {
        return new FrameStrategy(false);
    }

    public ILivenessStrategy getLivenessStrategyModule() {
        return new FrameStrategy(true);
    }

    /** 状态对应的提示文字（FaceEnvironment 中登记的 string 资源），未登记时为 null */
    String getTipText(FaceStatusEnum status) {
        int resId = FaceEnvironment.getTipResId(status);
        if (resId == 0 || context == null) {
            return null;
        }
        return context.getString(resId);
    }
}
