/*
 * checkPermission answers true at once when every permission is already held. Otherwise it stores
 * the request under its request code and asks through EasyPermissions. A stored request is settled
 * either by onPermissionsGranted with true, once every requested permission appears in the granted
 * list, or by onPermissionsDenied with false. Either way the entry is removed as it is answered.
 */
package com.galnotra.sdk.base.js.media

import android.Manifest
import android.app.Activity
import android.os.Build
import com.galnotra.sdk.R
import pub.devrel.easypermissions.EasyPermissions

/**
 * Media permission requests through EasyPermissions. The host activity forwards its
 * onRequestPermissionsResult and its PermissionCallbacks here; each request's callback fires
 * exactly once, with true only if every permission was granted.
 */
object MediaPermissionHelper {

    interface PermissionCallback {
        fun onRequestPermissionsResult(requestCode: Int, isGranted: Boolean)
    }

    private class Pending(val perms: Array<String>, val cb: PermissionCallback)

    /**
     * Keyed by request code; an entry lives from the request until the grant or deny callback
     * settles it.
     */
    private val pending = HashMap<Int, Pending>()

    @JvmStatic
    fun getMediaPermissions(): Array<String> = when {
        Build.VERSION.SDK_INT >= 33 ->
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ->
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    fun checkPermission(activity: Activity, requestCode: Int, perms: Array<String>, cb: PermissionCallback) {
        if (EasyPermissions.hasPermissions(activity, *perms)) {
            cb.onRequestPermissionsResult(requestCode, true)
            return
        }
        pending[requestCode] = Pending(perms, cb)
        // The rationale string is the text EasyPermissions shows when it explains the request.
        EasyPermissions.requestPermissions(activity, activity.getString(R.string.lilith_sdk_media_permission_rationale), requestCode, *perms)
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // EasyPermissions sorts the results and calls back the activity's PermissionCallbacks,
        // which must forward to the two methods below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, activity)
    }

    fun onPermissionsGranted(activity: Activity, requestCode: Int, perms: List<String>) {
        // A code with no pending entry, such as one already answered, is ignored.
        val request = pending[requestCode] ?: return
        // On a partial grant EasyPermissions also calls onPermissionsDenied, which answers.
        if (perms.containsAll(request.perms.toList())) {
            pending.remove(requestCode)
            request.cb.onRequestPermissionsResult(requestCode, true)
        }
    }

    fun onPermissionsDenied(activity: Activity, requestCode: Int, perms: List<String>) {
        // Removing first means a later grant callback for the same code finds nothing and stays
        // silent.
        pending.remove(requestCode)?.cb?.onRequestPermissionsResult(requestCode, false)
    }
}
