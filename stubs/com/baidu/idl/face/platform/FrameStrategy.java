// Stand-in for the Baidu face SDK's detect / liveness strategies (outside code); a plain frame
// rule, no image analysis. A frame whose bytes are not all zero holds a face, an all-zero frame
// has none. Detect: the first face frame completes OK. Liveness: each face frame completes one
// configured action (ActionDone); the frame that finishes the last one also completes OK (an empty
// list completes OK on the first face frame). OK carries {"bestImage0": base64 of that frame}.
// Nothing completed TIME_DETECT_MODULE ms after the first frame: a timeout, reported once.
// After a completion frames are ignored until reset(). Callbacks run on the caller's thread.
package com.baidu.idl.face.platform;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class FrameStrategy implements IDetectStrategy, ILivenessStrategy {
    private final boolean liveness;
    private List<LivenessTypeEnum> actions = new ArrayList<>();
    private IDetectStrategyCallback detectCallback;
    private ILivenessStrategyCallback livenessCallback;
    /** 第一帧的时间，-1 表示还没收到帧 */
    private long startTime = -1;
    private int doneCount = 0;
    private boolean completed = false;

    FrameStrategy(boolean liveness) {
        this.liveness = liveness;
    }

    @Override
    public void setPreviewDegree(int degree) {
        // 本替身不旋转图像
    }

    @Override
    public void setDetectStrategySoundEnable(boolean enable) {
        // 本替身没有声音
    }

    @Override
    public void setLivenessStrategySoundEnable(boolean enable) {
        // 本替身没有声音
    }

    @Override
    public void setDetectStrategyConfig(Rect previewRect, Rect detectRect, IDetectStrategyCallback callback) {
        detectCallback = callback;
    }

    @Override
    public void setLivenessStrategyConfig(List<LivenessTypeEnum> livenessList, Rect previewRect, Rect detectRect, ILivenessStrategyCallback callback) {
        actions = new ArrayList<>(livenessList);
        livenessCallback = callback;
    }

    @Override
    public void detectStrategy(byte[] data) {
        onFrame(data);
    }

    @Override
    public void livenessStrategy(byte[] data) {
        onFrame(data);
    }

    @Override
    public void reset() {
        startTime = -1;
        doneCount = 0;
        completed = false;
    }

    private void onFrame(byte[] data) {
        if (completed) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (startTime < 0) {
            startTime = now;
        }
        if (now - startTime > FaceEnvironment.TIME_DETECT_MODULE) {
            completed = true;
            report(liveness ? FaceStatusEnum.Error_LivenessTimeout : FaceStatusEnum.Error_DetectTimeout, null);
            return;
        }
        if (!hasFace(data)) {
            report(FaceStatusEnum.NoFace, null);
            return;
        }
        if (doneCount < actions.size()) {
            doneCount++;
            report(FaceStatusEnum.ActionDone, null);
        }
        if (doneCount >= actions.size()) {
            completed = true;
            HashMap<String, String> images = new HashMap<>();
            images.put("bestImage0", Base64.encodeToString(data, Base64.NO_WRAP));
            report(FaceStatusEnum.OK, images);
        }
    }

    private static boolean hasFace(byte[] data) {
        for (byte b : data) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    private void report(FaceStatusEnum status, HashMap<String, String> images) {
        String message = FaceSDKManager.getInstance().getTipText(status);
        if (liveness) {
            livenessCallback.onLivenessCompletion(status, message, images);
        } else {
            detectCallback.onDetectCompletion(status, message, images);
        }
    }
}
