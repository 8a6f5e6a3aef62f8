// Stand-in for the Baidu face SDK's FaceEnvironment (outside code): the detect timeout the
// adapter sets, and a small registry of hint string ids (filled by FaceSDKResSet).
package com.baidu.idl.face.platform;

import java.util.HashMap;
import java.util.Map;

public class FaceEnvironment {
    /** 采集超时时间（毫秒），从策略收到第一帧开始计算 */
    public static long TIME_DETECT_MODULE = 6000;

    private static final Map<FaceStatusEnum, Integer> TIP_RES_IDS = new HashMap<>();

    /** 为某个状态登记提示文字的 string 资源 id */
    public static void setTipResId(FaceStatusEnum status, int resId) {
        TIP_RES_IDS.put(status, resId);
    }

    /** 已登记的 string 资源 id，未登记时为 0 */
    public static int getTipResId(FaceStatusEnum status) {
        Integer resId = TIP_RES_IDS.get(status);
        return resId == null ? 0 : resId;
    }
}
