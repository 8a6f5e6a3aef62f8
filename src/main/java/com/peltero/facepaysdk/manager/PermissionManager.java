/*
 * Lazily created singleton that reports whether the app lacks runtime permissions, checked against
 * ApplicationHelper's context.
 */
package com.peltero.facepaysdk.manager;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.peltero.facepaysdk.helper.ApplicationHelper;

public class PermissionManager {

    private PermissionManager() {

    }

    public static PermissionManager getInstance() {
        return SingleHolder.instance;
    }

    private static class SingleHolder {
        /**
         * Created by class loading on the first getInstance call, which the JVM runs only once.
         */
        static final PermissionManager instance = new PermissionManager();
    }

    /**
     * Returns true when any one permission is denied, and false for an empty list.
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Java prefers this non-varargs overload for a single argument.
     */
    public boolean lacksPermissions(String permission) {
        return lacksPermission(permission);
    }

    /**
     * Only PERMISSION_DENIED counts as lacking.
     */
    private boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(ApplicationHelper.getInstance().getContext(), permission) ==
                PackageManager.PERMISSION_DENIED;
    }



}
