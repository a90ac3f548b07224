/*
 * Adds permission-checked entry points to CCHostActivity for reading contacts, reading location
 * and writing a facility to contacts. When the permissions are already held, each entry point runs
 * its action at once. Otherwise it stores a request object in a file-level pending slot, then
 * either shows the activity's rationale or asks the system directly. The activity must pass the
 * system's answer to onRequestPermissionsResult, which matches the request code, grants the
 * pending request or shows a never-ask-again or denied message, and then clears that slot.
 */
package com.velvetro.ccframework

import androidx.core.app.ActivityCompat
import com.velvetro.cfframework.model.CFFacility
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

/**
 * These codes must equal the literals passed in the request classes' proceed methods, or re-asked
 * results are not routed back to the right branch.
 */
private const val REQUEST_ADDFACILITYTOCONTACTS = 1
private const val REQUEST_GETCONTACTS = 2
private const val REQUEST_GETLOCATION = 3
/**
 * These slots are shared by all activity instances. A new check of the same kind replaces the
 * earlier request, so only the latest responder or facility is served.
 */
private var PENDING_GETCONTACTS: GrantableRequest? = null
private var PENDING_GETLOCATION: GrantableRequest? = null
private var PENDING_ADDFACILITYTOCONTACTS: GrantableRequest? = null
internal val PERMISSION_GETCONTACTS = arrayOf("android.permission.READ_CONTACTS")
/**
 * Location counts as held only when both entries are granted.
 */
internal val PERMISSION_GETLOCATION = arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
internal val PERMISSION_ADDFACILITYTOCONTACTS  = arrayOf("android.permission.WRITE_CONTACTS")
fun CCHostActivity.getContactsWithPermissionCheck(responder: CCHostActivity.OnContactDataRetrieved) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETCONTACTS)) {
        getContacts(responder)
    } else {
        // The request is stored before prompting so that both the result callback and the
        // rationale path can reach it.
        PENDING_GETCONTACTS = CCHostActivityGetContactsPermissionRequest(this, responder)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETCONTACTS)) {
            PENDING_GETCONTACTS?.let {
                // The activity's rationale method receives the request. Calling proceed on it
                // re-asks the system; calling cancel shows the denial message.
                showRationaleForGetcontacts(it)
            }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_GETCONTACTS, REQUEST_GETCONTACTS)
        }
    }
}

fun CCHostActivity.getLocationWithPermissionCheck(responder : CCHostActivity.OnLocationDataRetrieved) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETLOCATION)) {
        getLocation(responder)
    } else {
        PENDING_GETLOCATION = CCHostActivityGetLocationPermissionRequest(this, responder)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLOCATION)) {
            PENDING_GETLOCATION?.let {
                showRationaleLocation(it)
            }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_GETLOCATION, REQUEST_GETLOCATION)
        }
    }
}

fun CCHostActivity.addFacilityToContactsWithPermissionCheck(mFacility: CFFacility) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_ADDFACILITYTOCONTACTS)) {
        addFacilityToContacts(mFacility)
    } else {
        PENDING_ADDFACILITYTOCONTACTS = CCHostActivityAddFacilityToContactsPermissionRequest(this, mFacility)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ADDFACILITYTOCONTACTS)) {
            PENDING_ADDFACILITYTOCONTACTS?.let {
                showRationaleFacilityContacts(it)
            }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_ADDFACILITYTOCONTACTS, REQUEST_ADDFACILITYTOCONTACTS)
        }
    }
}

/**
 * This is not an override, so the activity has to forward its requestCode and grantResults here.
 * Codes other than the three listed are ignored.
 */
fun CCHostActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_GETCONTACTS -> {
            // Granting runs the stored action through the request's weak reference. If the
            // activity is gone, nothing happens.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_GETCONTACTS?.grant()
            } else {
                // After a denial, a rationale that is no longer due is treated as the user having
                // chosen never ask again. Otherwise it is an ordinary denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETCONTACTS)) {
                    showNeverAskAgainForGetContacts()
                } else {
                    showDeniedForGetContacts()
                }
            }
            // The slot is cleared on every outcome so a later result under the same code cannot
            // grant a stale request.
            PENDING_GETCONTACTS = null
        }
        REQUEST_GETLOCATION -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_GETLOCATION?.grant()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLOCATION)) {
                    showNeverAskLocation()
                } else {
                    showDeniedLocation()
                }
            }
            // Cleared for the same reason as the contacts slot.
            PENDING_GETLOCATION = null
        }
        REQUEST_ADDFACILITYTOCONTACTS -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_ADDFACILITYTOCONTACTS?.grant()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ADDFACILITYTOCONTACTS)) {
                    showNeverAskFacilityContacts()
                } else {
                    showDeniedFacilityContacts()
                }
            }
            // Cleared on every outcome; the stored facility is released with the request.
            PENDING_ADDFACILITYTOCONTACTS = null
        }
    }
}
