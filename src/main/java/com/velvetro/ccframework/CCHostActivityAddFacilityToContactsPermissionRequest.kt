/*
 * Holds a pending write-contacts request for one facility so the flow can be resumed later:
 * proceed asks the system again under request code 1, cancel shows the denial message, and grant
 * adds the stored facility to contacts.
 */
package com.velvetro.ccframework

import androidx.core.app.ActivityCompat
import com.velvetro.cfframework.model.CFFacility
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class CCHostActivityAddFacilityToContactsPermissionRequest(target: CCHostActivity,private val mFacility: CFFacility) : GrantableRequest {
    /**
     * A weak reference keeps a pending request from holding a destroyed activity alive; each
     * method does nothing once it has been cleared.
     */
    private val weakTarget: WeakReference<CCHostActivity> = WeakReference(target)

    override fun proceed() {
        weakTarget.get()?.let { target ->
            // 1 is the dispatcher's request code for adding a facility to contacts
            ActivityCompat.requestPermissions(target, PERMISSION_ADDFACILITYTOCONTACTS, 1)
        }
    }

    override fun cancel() {
        weakTarget.get()?.let { target ->
            target.showDeniedFacilityContacts()
        }
    }

    override fun grant() {
        weakTarget.get()?.let { target ->
            target.addFacilityToContacts(mFacility)
        }
    }
}
