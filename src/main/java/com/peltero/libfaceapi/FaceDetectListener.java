package com.peltero.libfaceapi;

import java.util.HashMap;

public interface FaceDetectListener {


    void onGuideHint(String hint);

    void onTipHint(String hint);

    void onActionSuccess();


    /**
     * Final result, returned data, failure message, motion and requested actions.
     */
    void onDetectCompletion(FaceResultEnum result, HashMap<String,String> faceApiData, String failureMessage, FaceMotion faceMotion, FaceAction[] actions);


}
