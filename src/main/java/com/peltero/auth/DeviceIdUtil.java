/*
 * Returns a stable device identifier. It uses the system ANDROID_ID when that is non-empty;
 * otherwise it uses a dashless random UUID kept in private shared preferences, so later calls
 * return the same value.
 */
package com.peltero.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备唯一标识：ANDROID_ID，取不到时生成一个 UUID 并保存
 */
public class DeviceIdUtil {

    private static final String SP_NAME = "peltero_device";
    private static final String SP_KEY_DEVICE_ID = "device_id";

    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        deviceId = sp.getString(SP_KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(deviceId)) {
            // The result is 32 hex characters. apply() writes to disk asynchronously, but the
            // in-memory preferences already hold the value for the next call.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(SP_KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
