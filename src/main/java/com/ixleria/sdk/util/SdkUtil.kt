package com.ixleria.sdk.util

import android.content.Context
import android.content.pm.PackageManager

/**
 * Utility class providing helper methods for system-level checks within the SDK.
 */
object SdkUtil {

    /**
     * Checks whether the app declares a specific permission in its manifest.
     *
     * @param context The application context used to access PackageManager.
     * @param permission The permission string to check (e.g., [Manifest.permission.CAMERA]).
     * @return `true` if the permission is among the requested permissions, `false` otherwise.
     */
    fun hasPermission(context: Context, permission: String): Boolean {
        // Stays false whenever the lookup below fails or the app requests no permissions.
        var hasPermission = false
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            )
            // requestedPermissions is null when the manifest requests nothing, and then the result
            // stays false.
            packageInfo.requestedPermissions?.let { requestedPermissions ->
                hasPermission = requestedPermissions.any { requestedPermission -> requestedPermission == permission }
            }
        } catch (e : Exception) {
            // Any failure, such as the package not being found, is logged and reported as "not
            // declared" rather than thrown.
            SdkLogger.error("SdkUtil.hasPermission", "Error on getting permission", e)
        }
        return hasPermission
    }
}
