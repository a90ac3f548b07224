/*
 * Registers the showFirstAid action type with CCAction; it adds no behaviour of its own.
 */
package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

class CCShowFirstAidAction(host: CCHostActivity) : CCAction(host, ACTION_TYPE_SHOW_FIRST_AID) {
    companion object {
        const val ACTION_TYPE_SHOW_FIRST_AID = "showFirstAid"
    }
}
