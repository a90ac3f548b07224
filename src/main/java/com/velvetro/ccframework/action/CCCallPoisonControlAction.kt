/*
 * Opens the dialer on the number held in URI_POISON_CONTROL through an ACTION_VIEW intent and
 * returns true once startActivity returns. CCAction maps the type string "callPoisonControl" to
 * this class.
 */
package com.velvetro.ccframework.action

import android.content.Intent
import android.net.Uri
import com.velvetro.ccframework.CCHostActivity

class CCCallPoisonControlAction(host: CCHostActivity) : CCAction(host, ACTION_TYPE_CALL_POISON_CONTROL) {

    override fun execute(): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(URI_POISON_CONTROL))
        host.startActivity(intent)
        return true
    }

    companion object {
        const val ACTION_TYPE_CALL_POISON_CONTROL = "callPoisonControl"
        /**
         * The tel: scheme makes the ACTION_VIEW intent open a dialer rather than a browser.
         */
        const val URI_POISON_CONTROL = "tel:18002221222"
    }
}
