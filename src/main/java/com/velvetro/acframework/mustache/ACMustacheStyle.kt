/*
 * Holds the fonts, image path and colours a mustache template style uses, all as strings. The host
 * constructor fills them from the host activity: font paths from its typeface manager and each
 * colour from its HTML colour lookup, keyed by the field's own name. The no-argument constructor
 * leaves everything null except the web font family and size.
 */
package com.velvetro.acframework.mustache

import android.util.Log

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACTypefaceManager

open class ACMustacheStyle {
    companion object {
        private const val TAG = "ACMustacheStyle"
    }
    /**
     * These two are the only fields with defaults; every other field stays null unless the host
     * constructor sets it.
     */
    var fontFamilyWeb = "Helvetica Neue"
    var fontSize = "15pt"
    var fontAwesomeURL: String? = null
    var acMedicalFontURL: String? = null
    var ioniconsURL: String? = null
    var imgPath: String? = null
    var assertiveColor: String? = null
    var backgroundColor: String? = null
    var primaryText: String? = null
    var dividerColor: String? = null
    var headerColor: String? = null
    var primaryColor: String? = null
    var primaryContrast: String? = null
    var darkPrimary: String? = null
    var lightPrimary: String? = null
    var accentColor: String? = null
    var secondaryText: String? = null
    var successiveColor: String? = null

    constructor()

    constructor(host: ACHostActivity?) {
        if (host != null) {
            // The safe calls leave a font URL null when the host has no typeface manager.
            fontAwesomeURL = host.typefaceManager?.getFontPath("fontawesome")
            acMedicalFontURL = host.typefaceManager?.getFontPath("ac-medical-font")
            ioniconsURL = host.typefaceManager?.getFontPath("ionicons")
            imgPath = "config/img/"

            assertiveColor = host.getHTMLColor("assertiveColor")
            backgroundColor = host.getHTMLColor("backgroundColor")
            primaryText = host.getHTMLColor("primaryText")
            dividerColor = host.getHTMLColor("dividerColor")
            headerColor = host.getHTMLColor("headerColor")
            primaryColor = host.getHTMLColor("primaryColor")
            primaryContrast = host.getHTMLColor("primaryContrast")
            darkPrimary = host.getHTMLColor("darkPrimary")
            lightPrimary = host.getHTMLColor("lightPrimary")
            accentColor = host.getHTMLColor("accentColor")
            secondaryText = host.getHTMLColor("secondaryText")
            successiveColor = host.getHTMLColor("successiveColor")
        } else {
            // A null host only logs; the object is still built, with the defaults and null fields.
            Log.e(TAG, "ctor - host was null")
        }
    }
}
