/*
 * Holds a named group of onboarding pages identified by iid.
 */
package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.data.ACViewPage

class CCAPIDataOnboardGroup {
    var iid: Long? = null
    var name: String? = null
    var onboards: List<ACViewPage>? = null
}
