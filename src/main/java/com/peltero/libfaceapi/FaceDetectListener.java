package com.peltero.libfaceapi;

import java.util.HashMap;

public interface FaceDetectListener {


    void onGuideHint(String hint);

    void onTipHint(String hint);

    void onActionSuccess();


    /**
     * Final result, returned data, image data, motion and requested actions.
     */
    void onDetectCompletion(FaceResultEnum result, HashMap<String,String> faceApiData, String faceImagData, FaceMotion faceMotion, FaceAction[] actions);


}
