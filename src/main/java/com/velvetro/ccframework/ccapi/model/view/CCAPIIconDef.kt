/*
 * Holds an icon definition (name, color, font name and size) and derives an icon set id and a
 * Typeface from it. Both derived values depend only on font_name, so changing that field changes
 * what iconset and getTypeface return.
 */
package com.velvetro.ccframework.ccapi.model.view

import android.content.Context
import android.graphics.Typeface
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_ACMEDICALFONT
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_IONICONS
import com.velvetro.acframework.ACTypefaceManager
import com.velvetro.acframework.json.JsonableBase

class CCAPIIconDef : JsonableBase() {

    var name: String? = null
    var color: String? = null
    var font_name: String? = null
    var font_size: Int = 0

    // icon set id for the font name; unknown fonts fall back to ICONSET_FONTAWESOME
    val iconset: Int
        get() {
            var iconset = ICONSET_FONTAWESOME
            // Matching ignores case, so "IonIcons" selects ICONSET_IONICONS; a null font_name
            // matches no branch and keeps the default.
            if ("fontawesome".equals(font_name, ignoreCase = true)) {
                iconset = ICONSET_FONTAWESOME
            } else if ("ionicons".equals(font_name, ignoreCase = true)) {
                iconset = ICONSET_IONICONS
            } else if ("ac-medical-font".equals(font_name, ignoreCase = true)) {
                iconset = ICONSET_ACMEDICALFONT
            }
            return iconset
        }

    fun getTypeface(ctx: Context): Typeface? {
        // A new ACTypefaceManager is built on every call, and font_name is passed on unchanged,
        // even when null.
        val tm = ACTypefaceManager(ctx)
        return tm.getTypefaceSafe(font_name)
    }
}
