/*
 * A PermissionRequest handed to the rationale UI: proceed asks again for WRITE_CONTACTS and cancel
 * shows the denied message. Both do nothing once the fragment has been garbage-collected.
 */
package com.velvetro.ccframework.fragment

import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class CCFragContactAddDirectoryDetailPermissionRequest(target: CCFragContact): PermissionRequest {
    private val weakTarget: WeakReference<CCFragContact> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // same request code as REQUEST_ADDDIRECTORYDETAIL in the dispatcher
        target.requestPermissions(PERMISSION_ADDDIRECTORYDETAIL, 0)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForAddDirectoryDetail()
    }
}
