/*
 * Contract for a face engine: set up detection or liveness with a config and a result listener,
 * then feed frames and reset.
 */
package com.peltero.libfaceapi;

import android.content.Context;

public interface FaceApiManager {

    void initDetect(Context context, FaceConfigParam param, FaceDetectListener listener);
    void initLiveness(Context context, FaceConfigParam param, FaceDetectListener listener);

    void sendData(FaceSrcData data);

    void sendLiveData(FaceSrcData data);
    void reset();
}
