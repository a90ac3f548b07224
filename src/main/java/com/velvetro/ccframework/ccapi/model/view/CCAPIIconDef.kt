package com.velvetro.ccframework.ccapi.model.view

import android.content.Context
import android.graphics.Typeface
import com.velvetro.acframework.ACTypefaceManager
import com.velvetro.acframework.json.JsonableBase

class CCAPIIconDef : JsonableBase() {

    var name: String? = null
    var color: String? = null
    var font_name: String? = null
    var font_size: Int = 0

    // icon set id for the font name; unknown fonts fall back to 2000
    val iconset: Int
        get() {
            var iconset = 2000
            // Matching ignores case, so "FontAwesome" and "IONICONS" pick the same sets as their
            // lowercase forms.
            if ("fontawesome".equals(font_name, ignoreCase = true)) {
                iconset = 2000
            } else if ("ionicons".equals(font_name, ignoreCase = true)) {
                iconset = 2001
            } else if ("ac-medical-font".equals(font_name, ignoreCase = true)) {
                iconset = 2002
            }
            return iconset
        }

    /**
     * A new ACTypefaceManager is built on each call, and font_name is passed as is, so a null name
     * goes straight to getTypefaceSafe.
     */
    fun getTypeface(ctx: Context): Typeface? {
        val tm = ACTypefaceManager(ctx)
        return tm.getTypefaceSafe(font_name)
    }
}
