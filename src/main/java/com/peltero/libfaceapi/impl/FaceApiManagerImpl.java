/*
 * Adapts StFaceEngine to the FaceApiManager interface. initDetect and initLiveness both call
 * start, which reads the timeout and, for liveness, the action list from the optional parameter
 * JSON, then replaces any previous engine. sendData and sendLiveData both pass raw frame bytes to
 * the current engine. The engine's callbacks become FaceDetectListener calls: a no-face tip, an
 * action success, a completion with the best frame, or a timeout.
 */
package com.peltero.libfaceapi.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.peltero.libfaceapi.FaceAction;
import com.peltero.libfaceapi.FaceApiManager;
import com.peltero.libfaceapi.FaceConfigParam;
import com.peltero.libfaceapi.FaceDetectListener;
import com.peltero.libfaceapi.FaceMotion;
import com.peltero.libfaceapi.FaceResultEnum;
import com.peltero.libfaceapi.FaceSrcData;
import com.peltero.libfaceapi.R;
import com.stface.engine.StFaceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ST 人脸引擎适配。检测和活体各在 init 时新建一个引擎，帧都交给当前引擎。
 * json: "time_out_detect" 超时毫秒（默认 6000），"actions" 活体动作（逗号分隔，仅活体）。
 */
public class FaceApiManagerImpl implements FaceApiManager {
    public static final String TAG = FaceApiManagerImpl.class.getSimpleName();
    /** json 动作名与 FaceAction 一一对应 */
    private static final String[] ACTION_NAMES = {"BLINK", "OPEN_MOUTH", "NOD_HEAD", "SHAKE_HEAD", "HEAD_LEFT", "HEAD_RIGHT", "HEAD_UP", "HEAD_DOWN"};
    /**
     * Matched to ACTION_NAMES by index, so the two arrays must keep the same length and order.
     */
    private static final FaceAction[] ACTIONS = {FaceAction.BLINK, FaceAction.MOUTH, FaceAction.HEADNOD, FaceAction.HEADYAW, FaceAction.HEADLEFT, FaceAction.HEADRIGHT, FaceAction.HEADUP, FaceAction.HEADDOWN};

    private Context mContext;
    private FaceDetectListener mFaceDetectListener;
    /** 活体要求的动作；检测时为 null */
    private FaceAction[] mActions;
    private StFaceEngine mEngine;

    @Override
    public void initDetect(Context context, FaceConfigParam param, FaceDetectListener listener) {
        Log.i(TAG, "initDetect");
        start(context, param, listener, false);
        // The guide hint goes out synchronously, after start has stored the listener; liveness
        // sends no such hint.
        mFaceDetectListener.onGuideHint("请保持面部正对镜头");
    }

    @Override
    public void initLiveness(Context context, FaceConfigParam param, FaceDetectListener listener) {
        Log.i(TAG, "initLiveness");
        start(context, param, listener, true);
    }

    private void start(Context context, FaceConfigParam param, FaceDetectListener listener, boolean liveness) {
        mContext = context;
        mFaceDetectListener = listener;
        long timeOut = 6000;
        // Liveness begins with zero actions, so a missing or bad JSON still builds an engine.
        // Detection keeps null, which onSuccess then reports as the action list.
        mActions = liveness ? new FaceAction[0] : null;
        try {
            if (param != null && !TextUtils.isEmpty(param.getFaceParamJson())) {
                JSONObject object = new JSONObject(param.getFaceParamJson());
                // Without time_out_detect the timeout stays 6000 ms. A parse error keeps both
                // defaults.
                timeOut = object.optLong("time_out_detect", 6000);
                if (liveness) {
                    // optString returns an empty string for a missing key, which parses to zero
                    // actions.
                    mActions = parseActions(object.optString("actions"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mEngine = new StFaceEngine(liveness ? mActions.length : 0, timeOut, new StFaceEngine.Listener() {
            @Override
            public void onNoFace() {
                mFaceDetectListener.onTipHint(mContext.getString(R.string.face_sdk_no_face));
            }

            @Override
            public void onActionDone() {
                mFaceDetectListener.onActionSuccess();
            }

            @Override
            public void onSuccess(byte[] bestFrame) {
                HashMap<String, String> images = new HashMap<>();
                // The best frame is Base64 encoded without line breaks under the single key
                // bestImage0.
                images.put("bestImage0", Base64.encodeToString(bestFrame, Base64.NO_WRAP));
                mFaceDetectListener.onDetectCompletion(FaceResultEnum.OK, images, null, FaceMotion.NONE, mActions);
            }

            @Override
            public void onTimeout() {
                // A timeout carries no images and a fixed message; FaceDetectDialog appends its
                // own retry text to it.
                mFaceDetectListener.onDetectCompletion(FaceResultEnum.Error_Timeout, null, "采集超时", FaceMotion.NONE, null);
            }
        });
    }

    /**
     * "BLINK,HEAD_UP," -> [BLINK, HEADUP]；空项跳过，未知动作按眨眼。
     */
    private static FaceAction[] parseActions(String actions) {
        // " blink , HEAD_UP,,X" gives [BLINK, HEADUP, BLINK]. Names are trimmed and compared
        // case-sensitively, so lowercase blink and unknown X fall back to BLINK, and the empty
        // item is dropped.
        List<FaceAction> list = new ArrayList<>();
        for (String name : actions.split(",")) {
            name = name.trim();
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            FaceAction action = FaceAction.BLINK;
            for (int i = 0; i < ACTION_NAMES.length; i++) {
                if (ACTION_NAMES[i].equals(name)) {
                    action = ACTIONS[i];
                }
            }
            list.add(action);
        }
        return list.toArray(new FaceAction[0]);
    }

    @Override
    public void sendData(FaceSrcData faceSrcData) {
        if (faceSrcData != null) {
            mEngine.feed(faceSrcData.getData());
        }
    }

    @Override
    public void sendLiveData(FaceSrcData faceSrcData) {
        if (faceSrcData != null) {
            mEngine.feed(faceSrcData.getData());
        }
    }

    @Override
    public void reset() {
        if (mEngine != null) {
            mEngine.reset();
        }
    }
}
