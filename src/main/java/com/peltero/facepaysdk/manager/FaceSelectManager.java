/*
 * Chooses which face engine FaceManagerUtil loads by passing it the fully qualified implementation
 * class name for the given FaceSelectEnum value.
 */
package com.peltero.facepaysdk.manager;

import com.peltero.libfaceapi.utils.FaceManagerUtil;

public class FaceSelectManager {

    public static void setSelect(FaceSelectEnum faceSelect) {

        // ST selects the libfaceapi class; BD and, through the else branch, null both select the
        // other class name.
        if (FaceSelectEnum.BD == faceSelect) {
            FaceManagerUtil.setFaceManager("com.baidu.idl.face.platform.impl.FaceApiManagerImpl");
        } else if (FaceSelectEnum.ST == faceSelect) {
            FaceManagerUtil.setFaceManager("com.peltero.libfaceapi.impl.FaceApiManagerImpl");
        } else {
            FaceManagerUtil.setFaceManager("com.baidu.idl.face.platform.impl.FaceApiManagerImpl");
        }


    }

}
