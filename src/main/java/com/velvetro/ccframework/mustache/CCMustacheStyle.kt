/*
 * Holds the full color scheme for templates, reading each named color from the host once, at
 * construction. The inherited darkPrimary, lightPrimary and primaryContrast fields from
 * ACMustacheStyle are filled here along with the fields this class declares. When no host is
 * given, every color stays null and the constructor only logs an error.
 */
package com.velvetro.ccframework.mustache

import android.util.Log
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheStyle

class CCMustacheStyle(host: ACHostActivity?) : ACMustacheStyle(host) {
    //color scheme
    var primary: String? = null
    /**
     * Each of these fields is filled only in the constructor, and only when a host is present.
     */
    var accent: String? = null
    var background: String? = null
    var danger: String? = null
    var success: String? = null
    var warning: String? = null
    var backgroundText: String? = null
    var backgroundSecondaryText: String? = null
    var backgroundSeparator: String? = null
    var contentBackground: String? = null
    var contentText: String? = null
    var contentSecondaryText: String? = null
    var contentSeparator: String? = null

    init {
        // Each key passed to getHTMLColor is the same as the name of the property it fills, so a
        // new color needs a new field and a matching call here.
        if (host != null) {
            darkPrimary = host.getHTMLColor("darkPrimary")
            primary = host.getHTMLColor("primary")
            lightPrimary = host.getHTMLColor("lightPrimary")
            primaryContrast = host.getHTMLColor("primaryContrast")

            accent = host.getHTMLColor("accent")

            background = host.getHTMLColor("background")

            danger = host.getHTMLColor("danger")
            success = host.getHTMLColor("success")
            warning = host.getHTMLColor("warning")

            backgroundText = host.getHTMLColor("backgroundText")
            backgroundSecondaryText = host.getHTMLColor("backgroundSecondaryText")
            backgroundSeparator = host.getHTMLColor("backgroundSeparator")

            contentBackground = host.getHTMLColor("contentBackground")
            contentText = host.getHTMLColor("contentText")
            contentSecondaryText = host.getHTMLColor("contentSecondaryText")
            contentSeparator = host.getHTMLColor("contentSeparator")
        } else {
            // A null host is logged rather than thrown on, and it leaves every color null.
            Log.e(TAG, "ctor - host was null")
        }

    }

    companion object {
        private const val TAG = "CCMustacheStyle"
    }
}
