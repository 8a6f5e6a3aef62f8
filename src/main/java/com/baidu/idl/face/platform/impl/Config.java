/*
 * Holds static settings for the face SDK and resolves the license ID. A license ID already set on
 * FaceManagerUtil wins; otherwise the whole text of a bundled asset file is used, and an empty
 * string is returned when that asset cannot be read.
 */
package com.baidu.idl.face.platform.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.peltero.libfaceapi.utils.FaceManagerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Config {
    private static String licenseID = "YOUR_LICENSE_ID";
    public  static String licenseFileName = "idl-license.face-android";
    public static String apiKey = "替换为你的apiKey(ak)";
    public static String secretKey = "替换为你的secretKey(sk)";
    public static String groupID = "替换为你的人脸组groupID";

    /**
     * Returns FaceManagerUtil.s_licenseID when it is non-empty. Otherwise it reads the asset in
     * 1024-byte chunks and decodes the bytes with the platform default charset. The text is not
     * trimmed, so a trailing newline in the file stays in the returned ID.
     */
    public static String getLicenseID(Context context) {
        if(!TextUtils.isEmpty(FaceManagerUtil.s_licenseID)){
            return FaceManagerUtil.s_licenseID;
        }
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("baiduLiencesId.txt");
            byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while((len = inputStream.read(buffer)) != -1){
                bos.write(buffer, 0, len);
            }
            String licenseIdTxt = bos.toString();
            inputStream.close();
            bos.close();
            Log.i("cpLog",licenseIdTxt);
            return licenseIdTxt;
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when opening or reading the asset throws, so callers get an empty string
        // rather than null.
        return "";
    }
}
