/*
 * Reports the device's longitude and latitude as strings through an OnLocationResultListener.
 * getLngAndLat checks location permission first, then looks for an enabled GPS or network
 * provider. When either is missing it calls noPermission or noLocationService and stops. Otherwise
 * it calls hasPermissionAndService, then answers from the last known fix, or waits for the next
 * fix on the main looper. One shared instance holds the application context.
 */
package com.peltero.auth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * 定位：检查权限和定位服务，取最近一次位置，没有则等下一次定位
 */
public class GPSUtils {

    private static GPSUtils sInstance;
    private Context mContext;

    public interface OnLocationResultListener {
        void OnLocationResult(String lng, String lat);

        void noPermission();

        void noLocationService();

        void hasPermissionAndService();
    }

    private GPSUtils(Context context) {
        mContext = context;
    }

    /**
     * Every call replaces the stored context with the caller's application context, so the static
     * instance never holds an Activity.
     */
    public static GPSUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GPSUtils(context.getApplicationContext());
        } else {
            sInstance.mContext = context.getApplicationContext();
        }
        return sInstance;
    }

    public void getLngAndLat(final OnLocationResultListener listener) {
        // Either fine or coarse permission is enough; noPermission is reported only when both are
        // missing.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.noPermission();
            return;
        }
        final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        String provider;
        // GPS wins when both providers are enabled. The chosen provider is used for both the
        // last-known lookup and the update request.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            listener.noLocationService();
            return;
        }
        listener.hasPermissionAndService();

        // With a cached fix the result arrives synchronously, inside this call; otherwise it
        // arrives later on the main thread.
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            listener.OnLocationResult(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()));
            return;
        }
        // 没有最近位置：等第一次定位，拿到后注销
        locationManager.requestLocationUpdates(provider, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Unregistering before notifying makes this a one-shot request; a 0 ms / 0 m
                // request would otherwise keep delivering every fix.
                locationManager.removeUpdates(this);
                listener.OnLocationResult(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }
}
