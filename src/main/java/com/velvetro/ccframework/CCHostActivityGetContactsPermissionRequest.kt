/*
 * Holds a pending read-contacts request and its responder: proceed asks the system again under
 * request code 2, cancel shows the denial message, and grant fetches contacts for the stored
 * responder.
 */
package com.velvetro.ccframework

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class CCHostActivityGetContactsPermissionRequest(target: CCHostActivity, private val responder: CCHostActivity.OnContactDataRetrieved) : GrantableRequest {
    /**
     * Weakly held, so the request does not keep the activity alive; each method is a no-op once it
     * has been cleared.
     */
    private val weakTarget: WeakReference<CCHostActivity> = WeakReference(target)

    override fun proceed() {
        weakTarget.get()?.let { target ->
            // 2 is the dispatcher's request code for reading contacts
            ActivityCompat.requestPermissions(target, PERMISSION_GETCONTACTS, 2)
        }
    }

    override fun cancel() {
        weakTarget.get()?.let { target ->
            target.showDeniedForGetContacts()
        }
    }

    override fun grant() {
        weakTarget.get()?.let { target ->
            target.getContacts(responder)
        }
    }
}
