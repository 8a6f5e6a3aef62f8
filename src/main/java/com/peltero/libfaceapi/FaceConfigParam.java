/*
 * Configuration bean that holds string names for the supported face actions, plus an API key, a
 * secret and a JSON string of face parameters. Each action constant's value equals its own name,
 * and the fields stay null until set.
 */
package com.peltero.libfaceapi;

public class FaceConfigParam {
    /** 张嘴. */
    public static final String OPEN_MOUTH = "OPEN_MOUTH";
    /** 眨眼. */
    public static final String	BLINK = "BLINK";
    /** 点头. */
    public static final String	NOD_HEAD	= "NOD_HEAD";
    /** 摇头. */
    public static final String	SHAKE_HEAD = "SHAKE_HEAD";

    /**
     *  抬头.
     */

    public static final String HEAD_UP  = "HEAD_UP";

    /**
     *  低头.
     */

    public static final String HEAD_DOWN  = "HEAD_DOWN";

    /**
     *  向左转头.
     */

    public static final String HEAD_LEFT  = "HEAD_LEFT";

    /**
     * 向右转头.
     */

    public static final String HEAD_RIGHT  = "HEAD_RIGHT";


    /**
     * Key and secret are plain mutable strings with no checks; the setters accept null or empty
     * values as given.
     */
    private String apiKey;
    private String apiSecret;

    /**
     * json 格式的Face数据
     */

    private String faceParamJson;

    public String getFaceParamJson() {
        return faceParamJson;
    }

    public void setFaceParamJson(String faceParamJson) {
        this.faceParamJson = faceParamJson;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }
}
