/*
 * Action for the type "callDentist", selected by CCAction; it overrides nothing and behaves
 * exactly as CCAction.
 */
package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

class CCCallDentistAction(host: CCHostActivity) : CCAction(host, "callDentist") {
    companion object {
        const val ACTION_TYPE_CALL_DENTIST = "callDentist"
    }
}
