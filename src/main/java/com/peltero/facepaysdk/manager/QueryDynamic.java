/*
 * Fetches server configuration for the face-pay scene and reports whether location authorization
 * is forced. The signed payload is built on the caller's thread, and the request runs on
 * ThreadManager's pool.
 */
package com.peltero.facepaysdk.manager;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.peltero.facepaysdk.api.ApiPath;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 查询配置参数
 */
public class QueryDynamic {
    public interface Callback {
        void callback(boolean force);
    }
    public static void query(Context context, String parentMerchantNo, Callback callback) {
        Log.i("QueryDynamic", "START ");
        HashMap<String, String> params = new HashMap<>();
        params.put("bizScene", "FACE_PAY");
        // Payload building, including device lookups, runs on the caller's thread; only the
        // network call is moved to the pool.
        final String data = PayUtil.initParam(context, parentMerchantNo, PayUtil.createBizParams(params));
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                Pair<Boolean, String> result = PayUtil.sendPostMessage(ApiPath.QUERY_DYNAMIC_PARAM, data, "UTF-8");
                Log.i("QueryDynamic", "result " + result);
                // A failed request, a reply without forceLocationAuth or a JSON error leads to no
                // callback at all.
                if (result != null && result.first) {
                    try {
                        JSONObject jsonData = new JSONObject(result.second);
                        if (jsonData.has("forceLocationAuth")) {
                            // FORCE in any case gives true; any other value gives false.
                            boolean force = "FORCE".equalsIgnoreCase(jsonData.getString("forceLocationAuth"));
                            // Runs on a pool thread, not on the caller's thread.
                            callback.callback(force);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
