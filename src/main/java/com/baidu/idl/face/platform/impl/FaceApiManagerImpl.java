/*
 * Adapts the face SDK's detection and liveness strategies to the FaceApiManager interface.
 * initDetect or initLiveness must run first: they set up the SDK and the action list, and they
 * store the listener that every callback dereferences. After that, each frame passed to sendData
 * or sendLiveData feeds a strategy that is created and configured lazily on the first non-null
 * frame. The strategy callbacks are then turned into FaceResultEnum completions, success calls and
 * hint calls on the listener. reset clears the strategies' state and the hint throttle but does
 * not null the strategies, so the preview degree and rects taken from the first frame are not
 * reapplied on later frames.
 */
package com.baidu.idl.face.platform.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.aip.face.stat.Ast;
import com.baidu.idl.face.platform.FaceEnvironment;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.IDetectStrategy;
import com.baidu.idl.face.platform.IDetectStrategyCallback;
import com.baidu.idl.face.platform.ILivenessStrategy;
import com.baidu.idl.face.platform.ILivenessStrategyCallback;
import com.peltero.libfaceapi.FaceApiManager;
import com.peltero.libfaceapi.FaceConfigParam;
import com.peltero.libfaceapi.FaceDetectListener;
import com.peltero.libfaceapi.FaceMotion;
import com.peltero.libfaceapi.FaceResultEnum;
import com.peltero.libfaceapi.FaceSrcData;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceApiManagerImpl implements FaceApiManager {
    public static final String TAG = FaceApiManagerImpl.class.getSimpleName();
    /**
     * Five names, handed out in iteration order to all but the last crop image when liveness
     * succeeds.
     */
    private final String[] IMG_KEYS = new String[]{"faceImageFirst", "faceImageSecond", "faceImageThird", "faceImageFourth", "faceImageFifth"};
    /**
     * Time of the last successful action. Together with isHaveMotionDone, it suppresses tip hints
     * for 2000 ms after each success.
     */
    private long lastMotionDoneTime = 0;
    private boolean isHaveMotionDone = false;
    protected IDetectStrategy mIDetectStrategy;
    private FaceDetectListener mFaceDetectListener;
    private ILivenessStrategy mILivenessStrategy;


    /**
     * Returns true when no action has succeeded since construction or the last reset, or when more
     * than 2000 ms have passed since the last success. Example: a success at t=10000 suppresses a
     * tip at 11500 (elapsed 1500), but a tip at 12001 is shown.
     */
    private boolean isOverLimitTime() {
        long newTime = System.currentTimeMillis();
        if (!isHaveMotionDone) {
            return true;
        }
        return newTime - lastMotionDoneTime > 2000;
    }

    /**
     * UI界面回调接口
     */
    private void onRefreshView(FaceStatusEnum status, String message) {
        // 按 FaceStatusEnum 的序号分支
        switch (status.ordinal()) {
            // The routing depends on the declaration order of FaceStatusEnum, so reordering that
            // enum silently changes which listener call a status reaches. Ordinals 0, 30 and 31
            // report success and open the 2000 ms tip suppression window.
            case 0:
                mFaceDetectListener.onActionSuccess();
                lastMotionDoneTime = System.currentTimeMillis();
                isHaveMotionDone = true;
                break;
            // Tip hints for these ordinals are dropped while the window after a success is still
            // open.
            case 11:
            case 12:
            case 13:
            case 14:
                if (isOverLimitTime()) {
                    mFaceDetectListener.onTipHint(message);
                }
                break;
            case 30:
            case 31:
                mFaceDetectListener.onActionSuccess();
                lastMotionDoneTime = System.currentTimeMillis();
                isHaveMotionDone = true;
                break;
            // Guide hints are never throttled; they go to the listener every time.
            case 19:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                mFaceDetectListener.onGuideHint(message);
                break;
            // Every ordinal not listed here is throttled the same way as 11 to 14.
            default:
                if (isOverLimitTime()) {
                    mFaceDetectListener.onTipHint(message);
                }
                break;
        }
    }

    /**
     * Initializes the SDK with the license, builds the face config and loads resources, in that
     * order. It then sets the detection timeout from "time_out_detect" in the parameter JSON.
     * Example: {"time_out_detect":8000} gives 8000. A null parameter, empty JSON or missing key
     * gives 6000. The listener must be non-null because it receives a guide hint straight away.
     */
    @Override
    public void initDetect(Context context, FaceConfigParam faceConfigParam, FaceDetectListener detectListener) {
        Log.i(TAG, "initDetect ");
        FaceConfigUtils.initFaceLib(context);
        FaceConfigUtils.initFaceConfig();
        FaceSDKResSet.initializeResId();
        // 设置检测超时时间
        try {
            if (faceConfigParam != null && !TextUtils.isEmpty(faceConfigParam.getFaceParamJson())) {
                JSONObject object = new JSONObject(faceConfigParam.getFaceParamJson());
                if (object.has("time_out_detect")) {
                    FaceEnvironment.TIME_DETECT_MODULE = object.getLong("time_out_detect");
                } else {
                    FaceEnvironment.TIME_DETECT_MODULE = 6000;
                }
            } else {
                FaceEnvironment.TIME_DETECT_MODULE = 6000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FaceEnvironment.TIME_DETECT_MODULE = 6000;
        }

        mFaceDetectListener = detectListener;
        mFaceDetectListener.onGuideHint("请保持面部正对镜头");
        Log.i(TAG, "initDetect finish");
    }

    /**
     * Parses the requested actions before initFaceConfig because initFaceConfig builds the
     * liveness list from them. When configParam is null, faceActions from an earlier call stay in
     * place and are reused. No timeout is set on this path.
     */
    @Override
    public void initLiveness(Context context, FaceConfigParam configParam, FaceDetectListener detectListener) {
        Log.i(TAG, "initLiveness start");
        if (configParam != null) {
            FaceConfigUtils.initFaceLiceness(configParam.getFaceParamJson());
        }
        FaceConfigUtils.initFaceLib(context);
        FaceConfigUtils.initFaceConfig();
        FaceSDKResSet.initializeResId();
        mFaceDetectListener = detectListener;
        Log.i(TAG, "initLiveness end");
    }

    @Override
    public void reset() {
        if (null != mIDetectStrategy) {
            mIDetectStrategy.reset();
        }
        if (null != mILivenessStrategy) {
            mILivenessStrategy.reset();
        }
        // Clearing the throttle lets the next tip hint through at once.
        lastMotionDoneTime = 0;
        isHaveMotionDone = false;
    }

    /**
     * Null frames are ignored. The first frame after construction fetches the detect strategy,
     * sets its degree, turns sound off and passes the preview and detect rects taken from that
     * frame. Both rects must be non-null because they are logged with toString. Every frame, the
     * first included, is then fed to the strategy.
     */
    @Override
    public void sendData(FaceSrcData faceSrcData) {
        if (faceSrcData == null) {
            return;
        }
        if (null == mIDetectStrategy) {
            mIDetectStrategy = FaceSDKManager.getInstance().getDetectStrategyModule();
            mIDetectStrategy.setPreviewDegree(faceSrcData.getPreviewDegree());
            Log.i(TAG, "" + faceSrcData.getPreviewDegree());
            mIDetectStrategy.setDetectStrategySoundEnable(false);
            Log.i(TAG, "detectRect " + faceSrcData.getDetectRect().toString());

            Log.i(TAG, "mPreviewRect " + faceSrcData.getPreviewRect().toString());

            mIDetectStrategy.setDetectStrategyConfig(faceSrcData.getPreviewRect(), faceSrcData.getDetectRect(), new IDetectStrategyCallback() {
                @Override
                public void onDetectCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageCropMap) {
                    Log.i(TAG, "onDetectCompletion " + status.toString());
                    // OK passes the crop map through. The three timeout statuses end with
                    // Error_Timeout and a fixed message. Any other status becomes an unthrottled
                    // tip hint and does not go through onRefreshView.
                    switch (status) {
                        case OK:
                            mFaceDetectListener.onDetectCompletion(FaceResultEnum.OK, base64ImageCropMap, null, FaceMotion.NONE, null);
                            break;
                        case Error_DetectTimeout:
                        case Error_LivenessTimeout:
                        case Error_Timeout:
                            mFaceDetectListener.onDetectCompletion(FaceResultEnum.Error_Timeout, null, "采集超时", FaceMotion.NONE, null);
                            break;
                        default:
                            mFaceDetectListener.onTipHint(message);
                            break;
                    }
                    // The stat hit is recorded for every callback, whatever the status.
                    Ast.getInstance().faceHit("detect");
                }
            });
        }
        if (null != mIDetectStrategy) {
            mIDetectStrategy.detectStrategy(faceSrcData.getData());
        }
    }

    /**
     * Works like sendData, but the sound flag comes from the first frame. The action list is read
     * from the SDK config when the strategy is created, so initLiveness must have run before the
     * first frame arrives.
     */
    @Override
    public void sendLiveData(FaceSrcData faceSrcData) {
        if (faceSrcData == null) {
            return;
        }
        if (null == mILivenessStrategy) {
            mILivenessStrategy = FaceSDKManager.getInstance().getLivenessStrategyModule();
            mILivenessStrategy.setPreviewDegree(faceSrcData.getPreviewDegree());
            mILivenessStrategy.setLivenessStrategySoundEnable(faceSrcData.isSoundEnable());
            mILivenessStrategy.setLivenessStrategyConfig(FaceConfigUtils.getFaceConfig().getLivenessTypeList(), faceSrcData.getPreviewRect(), faceSrcData.getDetectRect(), new ILivenessStrategyCallback() {

                @Override
                public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageCropMap) {
                    Log.i(TAG, "onLivenessCompletion" + status.toString());
                    switch (status) {
                        case OK:
                            // Renames all but the last entry in HashMap iteration order, and line
                            // breaks are removed from each base64 value. Example: with three
                            // images, size is 2, so the first two become faceImageFirst and
                            // faceImageSecond while the third keeps its own key. An empty map
                            // yields an empty result.
                            Set<String> keys = base64ImageCropMap.keySet();
                            HashMap<String, String> images = new HashMap<>();
                            int count = 0;
                            int size = base64ImageCropMap.size() - 1;
                            for (String key : keys) {
                                String imageBase64 = base64ImageCropMap.get(key).replaceAll("\r|\n", "");
                                if (count < size) {
                                    key = IMG_KEYS[count];
                                }
                                images.put(key, imageBase64);
                                count++;
                            }
                            // The strategy's own map is emptied once its contents have been
                            // copied.
                            base64ImageCropMap.clear();
                            // The listener also receives the action array chosen in
                            // FaceConfigUtils.
                            mFaceDetectListener.onDetectCompletion(FaceResultEnum.OK, images, null, FaceMotion.NONE, FaceConfigUtils.getFaceActions());
                            break;
                        case Error_DetectTimeout:
                        case Error_LivenessTimeout:
                        case Error_Timeout:
                            mFaceDetectListener.onDetectCompletion(FaceResultEnum.Error_Timeout, null, "采集超时", FaceMotion.NONE, null);
                            break;
                    }
                    // Runs for every status after the switch, so completions and timeouts are also
                    // routed by ordinal to success or hint calls.
                    onRefreshView(status, message);
                    Ast.getInstance().faceHit("liveness");
                }

                ;
            });
        }
        if (null != mILivenessStrategy) {
            mILivenessStrategy.livenessStrategy(faceSrcData.getData());
        }

    }
}
