package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the APICloud app engine's call context (host program): the script's parameters of
 * one jsmethod_* call, and the way back to the script. Results go to the Callback the host gave.
 */
public class UZModuleContext {

    /**
     * Where the host wants the results of this call.
     */
    public interface Callback {
        void success(JSONObject ret, boolean delete);

        void error(JSONObject err, boolean delete);
    }

    private final JSONObject mParams;
    private final Callback mCallback;

    public UZModuleContext(JSONObject params, Callback callback) {
        mParams = params != null ? params : new JSONObject();
        mCallback = callback;
    }

    public int optInt(String key) {
        return mParams.optInt(key);
    }

    public String optString(String key) {
        return mParams.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return mParams.optString(key, defaultValue);
    }

    public boolean optBoolean(String key) {
        return mParams.optBoolean(key);
    }

    public void success(JSONObject ret, boolean delete) {
        if (mCallback != null) {
            mCallback.success(ret, delete);
        }
    }

    public void error(JSONObject err, boolean delete) {
        if (mCallback != null) {
            mCallback.error(err, delete);
        }
    }
}
