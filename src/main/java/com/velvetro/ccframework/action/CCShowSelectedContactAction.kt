/*
 * Registers the showSelContact action type with CCAction, adding no behaviour of its own beyond
 * it.
 */
package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

class CCShowSelectedContactAction(host: CCHostActivity) : CCAction(host, ACTION_TYPE_SHOW_SELECTED_CONTACT) {
    companion object {
        const val ACTION_TYPE_SHOW_SELECTED_CONTACT = "showSelContact"
    }
}
