/*
 * Opens the dialer on URI_STRING through an ACTION_VIEW intent and returns true once startActivity
 * returns; CCAction maps the type "call911" to this class.
 */
package com.velvetro.ccframework.action

import android.content.Intent
import android.net.Uri
import com.velvetro.ccframework.CCHostActivity

class CCCall911Action(host: CCHostActivity) : CCAction(host, "call911") {

    override fun execute(): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(URI_STRING))
        host.startActivity(intent)
        return true
    }

    companion object {
        const val ACTION_TYPE_CALL_911 = "call911"
        const val URI_STRING = "tel:911"
    }
}
