/*
 * Holds the few colors and the 12pt font size that the care-advice template uses, read from the
 * host at construction.
 */
package com.velvetro.ccframework.mustache

import android.util.Log
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheStyle

class CareAdviceStyle(host:ACHostActivity?) : ACMustacheStyle(host) {
    var background:String? = null
    var contentText:String? = null
    var contentBackground:String? = null
    var primary:String? = null

    init {
        if (host != null) {
            background = host.getHTMLColor("background")
            contentText = host.getHTMLColor("contentText")
            contentBackground = host.getHTMLColor("contentBackground")
            primary = host.getHTMLColor("primary")
            // primaryContrast, darkPrimary and fontSize are inherited from ACMustacheStyle.
            // fontSize is set only when a host is present.
            primaryContrast = host.getHTMLColor("primaryContrast")
            darkPrimary = host.getHTMLColor("darkPrimary")
            fontSize = "12pt"
        } else {
            Log.e(TAG, "ctor - host was null")
        }
    }

    companion object {
        private const val TAG = "CareAdviceStyle"
    }
}
