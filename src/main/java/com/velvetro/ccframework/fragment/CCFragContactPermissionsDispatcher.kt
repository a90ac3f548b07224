/*
 * Guards addDirectoryDetail behind WRITE_CONTACTS. The check either runs the action, shows a
 * rationale, or asks directly. The result handler is an extension with its own signature, so the
 * fragment must forward its permission results to it. It then runs the action or shows the
 * never-ask or denied message.
 */
@file:JvmName("CCFragContactPermissionsDispatcher")

package com.velvetro.ccframework.fragment

import android.content.Context
import permissions.dispatcher.PermissionUtils

private const val REQUEST_ADDDIRECTORYDETAIL = 0

internal val PERMISSION_ADDDIRECTORYDETAIL = arrayOf("android.permission.WRITE_CONTACTS")

fun CCFragContact.addDirectoryDetailWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity() as Context, *PERMISSION_ADDDIRECTORYDETAIL)) {
        addDirectoryDetail()
    } else {
        // A true rationale means the user has denied this before without choosing "don't ask
        // again".
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ADDDIRECTORYDETAIL)) {
            showRationaleForAddDirectoryDetail(CCFragContactAddDirectoryDetailPermissionRequest(this))
        } else {
            requestPermissions(PERMISSION_ADDDIRECTORYDETAIL, REQUEST_ADDDIRECTORYDETAIL)
        }
    }
}

/**
 * Request codes other than REQUEST_ADDDIRECTORYDETAIL are ignored.
 */
fun CCFragContact.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ADDDIRECTORYDETAIL -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                addDirectoryDetail()
            } else {
                // If the user denied and no rationale is offered, Android treats that as "don't
                // ask again", so the never-ask message is shown.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ADDDIRECTORYDETAIL)) {
                    showNeverAskForAddDirectoryDetail()
                } else {
                    showDeniedForAddDirectoryDetail()
                }
            }
        }
    }
}
