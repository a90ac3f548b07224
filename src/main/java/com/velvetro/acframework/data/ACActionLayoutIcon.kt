package com.velvetro.acframework.data

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import com.velvetro.acframework.ACTypefaceManager
import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_ACMEDICALFONT
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_IONICONS

/**
 * This class represents the low-level iconification of an action.
 */
class ACActionLayoutIcon : JsonableBase() {

    companion object {
        private const val TAG = "ACActionLayoutIcon"
        /**
         * Prefixes indexed by how many digits a hex string lacks from six. For example, "ff" (2
         * digits) takes "#0000", giving "#0000ff".
         */
        private val zilch = arrayOf("#", "#0", "#00", "#000", "#0000", "#00000", "#000000")
    }

    // {"name": "&#xf0fa", "font": "fontawesome", "color": "#FF0000" }

    /**
     * The name is used in Icon fonts to index the glyphs.
     */
    var name: String? = null

    /**
     * The literal character to render
     */
    var character: String? = null

    /**
     * The icon font to use to render the icon.
     */
    var font: String? = null

    /**
     * The color of the font
     */
    var color: String? = null

    fun hasIcon(): Boolean {
        return !name.isNullOrEmpty()
    }

    val iconset: Int get() {
        // Any unrecognised or null font falls back to ICONSET_FONTAWESOME, as "fontawesome" does.
        // Matching ignores case.
        var ret = ICONSET_FONTAWESOME

        if ("fontawesome".equals(font, ignoreCase = true))
            ret = ICONSET_FONTAWESOME
        else if ("ionicons".equals(font, ignoreCase = true))
            ret = ICONSET_IONICONS
        else if ("ac-medical-font".equals(font, ignoreCase = true))
            ret = ICONSET_ACMEDICALFONT

        return ret
    }

    fun hasCustomColor(): Boolean {
        return !color.isNullOrEmpty()
    }

    /**
     * Returns the custom color of the specified cell.  There is code in
     * order to handle various possibilities of malformed data.
     *
     * @return int - color to render
     */
    @get:JsonIgnore
    val colorInt: Int
        get() {
            val ret: Int

            val str = color
            // A null or empty color yields 0, the same as a color that fails to parse.
            if (str.isNullOrEmpty())
                return 0

            ret = 0

            var strOnly = str

            try {
                // The prefix is stripped before parsing because parseInt does not accept "0x" or
                // "#". For example, "#FF0000" becomes "FF0000", which parses to 16711680.
                if (str.startsWith("0x"))
                    strOnly = str.substring(2) // we have 0xaarrggbb. Remove the 0x
                else if (str.startsWith("#"))
                    strOnly = str.substring(1) // we have #aarrggbb or #rrggbb, remove the #

                return java.lang.Long.parseLong(strOnly, 16).toInt()

            } catch (e: Exception) {
                // Malformed text is logged, and the getter falls through to return 0.
                Log.e(TAG, "color:" + e.message)
            }


            return ret
        }

    /**
     * Gets the HTML-style color, formatted as #rrggbb.
     *
     * @return the color as a hex string prefixed with #.
     */
    @get:JsonIgnore
    val HTMLColor: String
        get() {
            // toHexString drops leading zeros, so pad restores six digits and the "#". For
            // example, 0x0000FF becomes "ff" and then "#0000ff".
            var s = Integer.toHexString(colorInt and 0xFFFFFF)
            s = pad(s)
            return s
        }

    private fun pad(str: String): String {
        return zilch[6 - str.length] + str
    }


    /**
     * Returns the typeface for this icon's font, looked up through
     * ACTypefaceManager.
     *
     * @param ctx Context
     * @return Typeface
     */
    fun getTypeface(ctx: Context): Typeface? {
        var ret: Typeface? = null

        // A new manager is built on every call. Lookup goes through getTypefaceSafe with the raw
        // font name, which may be null.
        val typefaceManager = ACTypefaceManager(ctx)
        ret = typefaceManager.getTypefaceSafe(font)

        return ret
    }

    /**
     * Sets this ACActionLayoutIcon from the specified JSONObject.
     *
     * @param jso the json object.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns a JSONObject representing this icon's persistent state.
     *
     * @return JSONObject a json representation of this object.
     */
    override fun toJSON(): JSONObject {
        var ret: JSONObject

        try {
            ret = toJSONShallow()
        } catch (e: Exception) {
            e.printStackTrace()
            // Falls back to an empty object so callers never receive null.
            ret = JSONObject()
        }

        return ret
    }

}
