/*
 * Holds two process-wide static strings: a license id and the fully qualified name of the face
 * implementation class, which keeps a fixed default until setFaceManager replaces it.
 */
package com.peltero.libfaceapi.utils;

/**
 * @desc:人脸实现工具类
 */
public final class FaceManagerUtil {

    public static String s_licenseID;

    private static String manangerClassName ="com.baidu.idl.face.platform.impl.FaceApiManagerImpl";

    /**
     * 设置人脸实现类
     * @param className 类全称包名+类名
     */
    public static void setFaceManager(String className) {
        manangerClassName = className;
    }

    /**
     * 获取人脸实现类
     */
    public static  String getFaceManager() {
        return manangerClassName;
    }
}
