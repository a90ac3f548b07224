/*
 * Gives the disclaimer template its content text and background colors and a 12pt font size. When
 * the host is null, none of these are set and an error is logged.
 */
package com.velvetro.ccframework.mustache

import android.util.Log
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheStyle

class DisclaimerStyle(host:ACHostActivity?) : ACMustacheStyle(host) {
    var contentText:String? = null
    var contentBackground:String? = null

    init {
        if (host != null) {
            this.contentText = host.getHTMLColor("contentText")
            this.contentBackground = host.getHTMLColor("contentBackground")
            this.fontSize = "12pt"
        } else {
            Log.e(TAG, "ctor - host was null")
        }
    }

    companion object {
        private const val TAG = "DisclaimerStyle"
    }
}
