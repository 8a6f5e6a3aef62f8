/*
 * Answers whether a member already has face payment opened, caching only positive answers in the
 * default SharedPreferences under a key built from merchant, member and appId. A cached true, or a
 * key that cannot be built, is answered synchronously on the caller's thread. Otherwise the server
 * is asked through CHECK_FACE_OPEN inside a ThreadManager task, and the callback runs from within
 * that task.
 */
package com.peltero.facepaysdk.manager;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.peltero.facepaysdk.api.ApiPath;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckFacePriorManager {

    private static final String TAG = CheckFacePriorManager.class.getSimpleName();

    public static void check(final Context context, final String parentMerchantNo, final String appId, final String outMemberNo, final Callback callback) {
        // For example, merchant "M1", member "u9" and appId "a2" give the key "M1_u9_a2"; an empty
        // member or appId gives null and an immediate false.
        final String MEMBER_KEY = getKey(parentMerchantNo, outMemberNo, appId);
        if (MEMBER_KEY == null) {
            // callback is invoked here and below without a null check, so callers must pass one.
            callback.callback(false);
            return;
        }
        boolean isHaveAccont = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MEMBER_KEY, false);
        if (!isHaveAccont) {
            final String data;
            HashMap<String, String> map = new HashMap<>();
            map.put("outMemberNo", outMemberNo);
            map.put("appId", appId);
            Log.i(TAG, "outMemberNo " + outMemberNo + " appId " + appId);
            data = PayUtil.initParam(context, parentMerchantNo, PayUtil.createBizParams(map));
            ThreadManager.execute(new Runnable() {
                @Override
                public void run() {
                    Pair<Boolean, String> result = PayUtil.sendPostMessage(ApiPath.CHECK_FACE_OPEN, data, "UTF-8");
                    Log.i(TAG, "result " + result);
                    // Starts as false, so a failed post, a response without haveFaceAccount, or
                    // unparsable JSON all report false.
                    boolean isHaveFacePrior = false;
                    if (result.first) {
                        try {
                            JSONObject jsonObject = new JSONObject(result.second);
                            if (jsonObject.has("haveFaceAccount")) {
                                isHaveFacePrior = jsonObject.getBoolean("haveFaceAccount");
                            }
                            // Only true is written. A false answer is never cached, so later
                            // checks for the same key ask the server again until a true arrives.
                            if (isHaveFacePrior) {
                                PreferenceManager.getDefaultSharedPreferences(context).
                                        edit().
                                        putBoolean(MEMBER_KEY, true).
                                        apply();
                            }
                        } catch (JSONException e) {
                        }
                    }
                    callback.callback(isHaveFacePrior);
                }
            });
        } else {
            callback.callback(true);
        }
    }


    private static String getKey(String parentMerchantNo, String outMemberNo, String appId) {
        if ((TextUtils.isEmpty(outMemberNo) || TextUtils.isEmpty(appId))) {
            return null;
        }
        // parentMerchantNo is not checked, and a null value is concatenated as the text "null".
        return parentMerchantNo + "_" + outMemberNo + "_" + appId;
    }


    public interface Callback {
        void callback(boolean isOpen);
    }

}
