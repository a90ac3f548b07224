/*
 * Supplies the special-topic template with the host's content text and background HTML colors and
 * a 12pt font size; with a null host it logs an error and leaves all three unset.
 */
package com.velvetro.ccframework.mustache

import android.util.Log

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheStyle

class SpecialTopicStyle(host: ACHostActivity?) : ACMustacheStyle(host) {

    var contentText: String? = null
    var contentBackground: String? = null

    init {
        if (host != null) {
            contentText = host.getHTMLColor("contentText")
            contentBackground = host.getHTMLColor("contentBackground")
            fontSize = "12pt"
        } else {
            Log.e(TAG, "ctor - host was null")
        }
    }

    companion object {

        private const val TAG = "SpecialTopicStyle"
    }

}
