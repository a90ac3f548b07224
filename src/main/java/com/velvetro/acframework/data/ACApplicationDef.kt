/*
 * Holds app-wide settings and loads or saves them as application.json under the config directory
 * through JsonableBase. fromJSON reads the plain fields shallowly, then reads the icon_fonts list
 * separately. The three navigation checks compare navigationStyle without regard to case, so a
 * null or unknown style makes all three false.
 */
package com.velvetro.acframework.data

import android.content.Context
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.acframework.json.getStringArray
import org.json.JSONObject

/**
 * This class represents the data defining the application as a whole.
 */
class ACApplicationDef : JsonableBase() {

    var urlScheme: String? = null
    var client_id : String? = null

    var gaPropertyId: String? = null

    /** the current navigation style */
    var navigationStyle : String? = null
    var navigationResource : String? = null

    var icon_fonts : List<String>? = null

    /**
     * For example, "Drawer" and "DRAWER" both count as the drawer style.
     */
    val isDrawer : Boolean
        get() = PROP_NAVSTYLE_DRAWER.equals(navigationStyle, true)

    val isMainMenu : Boolean
        get() = PROP_NAVSTYLE_MAIN_MENU.equals(navigationStyle, true)

    val isTabs : Boolean
        get() = PROP_NAVSTYLE_TABS.equals(navigationStyle, true)

    /**
     * load and save pass the same directory and file name.
     */
    fun load(ctx: Context) {
        super.load(ctx, DIRECTORY, "application.json")

    }

    fun save(ctx: Context) {
        super.save(ctx, DIRECTORY, "application.json")
    }

    /**
     * Sets this ACApplicationDef from the specified JSONObject, including the
     * list of icon fonts.
     *
     * @param jso the json object.
     */
    override fun fromJSON(jso: JSONObject) {
        // A failure is printed and swallowed, and any fields already set before it are kept.
        try {
            fromJSONShallow(jso)

            // icon_fonts is replaced only when the key is present; otherwise the previous list
            // stays.
            if (jso.has(PROP_ICON_FONTS))
                icon_fonts = getStringArray(jso, PROP_ICON_FONTS)
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    override fun toString(): String {

        // Null fields print as the text "null", because Kotlin's nullable string concatenation
        // does this.
        return urlScheme + " " + client_id + " " + gaPropertyId + " " + navigationStyle + " " + navigationResource
    }

    companion object {

        private val DIRECTORY = "config"

        val PROP_ICON_FONTS = "icon_fonts"

        val PROP_NAVSTYLE_DRAWER = "drawer"
        val PROP_NAVSTYLE_TABS = "tabs"
        val PROP_NAVSTYLE_MAIN_MENU = "main-menu"
    }
}
