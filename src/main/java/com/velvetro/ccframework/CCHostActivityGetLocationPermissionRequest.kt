/*
 * Holds a pending location request and its responder: proceed asks the system again under request
 * code 3, cancel shows the denial message, and grant fetches the location for the stored
 * responder.
 */
package com.velvetro.ccframework

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class CCHostActivityGetLocationPermissionRequest(target: CCHostActivity, private val responder: CCHostActivity.OnLocationDataRetrieved) : GrantableRequest {
    /**
     * Weakly held, so the request does not keep the activity alive; each method is a no-op once it
     * has been cleared.
     */
    private val weakTarget: WeakReference<CCHostActivity> = WeakReference(target)

    override fun proceed() {
        weakTarget.get()?.let { target ->
            // 3 is the dispatcher's request code for location access
            ActivityCompat.requestPermissions(target, PERMISSION_GETLOCATION, 3)
        }
    }

    override fun cancel() {
        weakTarget.get()?.let { target ->
            target.showDeniedLocation()
        }
    }

    override fun grant() {
        weakTarget.get()?.let { target ->
            target.getLocation(responder)
        }
    }
}
