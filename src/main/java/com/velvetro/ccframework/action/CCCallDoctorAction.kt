/*
 * Action for the type "callDoctor", selected by CCAction; it overrides nothing and behaves exactly
 * as CCAction.
 */
package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

class CCCallDoctorAction(host: CCHostActivity) : CCAction(host, "callDoctor") {
    companion object {
        const val ACTION_TYPE_CALL_DOCTOR = "callDoctor"
    }
}
