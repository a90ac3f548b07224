/*
 * Maps a generic action's type string to a concrete CC action subclass. The subclass is built on
 * the same host and filled from the JSON held by this action. The getter builds a new subclass
 * instance on each access. An analytics event is sent whether or not the type matches, and
 * unmatched types defer to the base class.
 */
package com.velvetro.ccframework.action

import com.velvetro.acframework.data.action.ACAction
import com.velvetro.ccframework.CCHostActivity

open class CCAction(host: CCHostActivity) : ACAction(host) {

    /**
     * Lets subclasses fix their type string at construction.
     */
    constructor(host: CCHostActivity, type: String) : this(host) {
        this.type = type
    }

    override val subclassAction: ACAction
        get() {
            // A null type is written back as "nothing", so it resolves to CCNothingAction and the
            // field stays non-null afterwards.
            if (type == null) type = "nothing"
            var action: ACAction? = null
            when (type) {
                // Each branch casts host to CCHostActivity, so this getter only works with a CC
                // host.
                CCCall911Action.ACTION_TYPE_CALL_911 -> action = CCCall911Action(host as CCHostActivity)
                CCCallPoisonControlAction.ACTION_TYPE_CALL_POISON_CONTROL -> action = CCCallPoisonControlAction(host as CCHostActivity)
                CCCallDoctorAction.ACTION_TYPE_CALL_DOCTOR -> action = CCCallDoctorAction(host as CCHostActivity)
                CCCallDentistAction.ACTION_TYPE_CALL_DENTIST -> action = CCCallDentistAction(host as CCHostActivity)
                "ccShowAlert" -> action = CCShowAlertAction(host as CCHostActivity)
                "ccShowMap" -> action = CCShowMapAction(host as CCHostActivity)
                "showSelContact" -> action = CCShowSelectedContactAction(host as CCHostActivity)
                "nothing" -> action = CCNothingAction(host as CCHostActivity)
                "ccSubscribeToTopic" -> action = CCSubscribetToTopic(host as CCHostActivity)
                "share" -> action = CCShareAction(host as CCHostActivity)
                "showFirstAid" -> action = CCShowFirstAidAction(host as CCHostActivity)
                "showCareAdvice" -> action = CCShowCareAdviceAction(host as CCHostActivity)
                else -> {
                }
            }
            if (action != null) {
                // When no JSON is held, the subclass keeps only what its constructor set.
                val json = jso
                if (json != null) {
                    action.fromJSON(json)
                }
                sendAFirebaseAnalytics()
                return action
            }
            // Reached only for types listed above as unmatched, including the empty else branch.
            sendAFirebaseAnalytics()
            return super.subclassAction
        }

    companion object {
        private const val TAG = "CCAction"
    }
}
