/*
 * Fallback action that CCAction picks for a null or "nothing" type; executing it only shows a
 * toast and reports success.
 */
package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

class CCNothingAction(host: CCHostActivity) : CCAction(host, ACTION_TYPE_NOTHING) {

    override fun execute(): Boolean {
        toast("CCNothingAction Reason: type=null")

        return true
    }

    companion object {
        const val ACTION_TYPE_NOTHING = "nothing"
    }

}
