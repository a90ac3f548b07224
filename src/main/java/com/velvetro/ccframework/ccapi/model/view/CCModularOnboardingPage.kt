/*
 * Describes one onboarding page and resolves the tile it shows. A parentTilePointer is looked up
 * among the host nav menu's elements, and an inline tileElement object is parsed with Gson as a
 * fallback, or directly when no pointer key exists. The host's navMenu is captured once at
 * construction, so a menu set on the host later is not seen. Parse errors are printed, and fields
 * keep whatever was set before the failure.
 */
package com.velvetro.ccframework.ccapi.model.view

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity
import com.google.gson.Gson
import org.json.JSONObject

class CCModularOnboardingPage : JsonableBase {

    protected var ccHost: CCHostActivity
    protected var navMenu: CCAPIMenu? = null

    var title: String? = null
    var parentTilePointer: String? = null
    var message: String? = null
    var tileElement: CCAPIElement? = null

    constructor(jso: JSONObject, ccHost: CCHostActivity) : super() {
        this.ccHost = ccHost
        // This must come before fromJSON, since fillTileFromParent reads navMenu.
        this.navMenu = this.ccHost.navMenu
        this.fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSONShallow(jso)

            if (jso.has(PROP_PARENT_TILE_POINTER)) {
                Log.e(TAG, "data has parentTilePointer")
                // if parentTilePointer specified, find actual match in menu hive
                if (!fillTileFromParent()) {
                    Log.e(TAG, "fillTileFromParent() failed")
                    if (jso.has(PROP_TILE_ELEMENT)) {
                        Log.i(TAG, "data has tileElement")
                        // parentTilePointer failed, check for inline tile
                        val strTileElement = jso.getJSONObject(PROP_TILE_ELEMENT).toString()
                        // The inline tile is used only when the pointer search failed; a
                        // successful match is never overwritten.
                        tileElement = Gson().fromJson(strTileElement, CCAPIElement::class.java)
                    }
                }
            } else if (jso.has(PROP_TILE_ELEMENT)) {
                Log.i(TAG, "data has tileElement")
                // no parentTilePointer, check for inline tile
                val strTileElement = jso.getJSONObject(PROP_TILE_ELEMENT).toString()
                tileElement = Gson().fromJson(strTileElement, CCAPIElement::class.java)
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Returns true and sets tileElement on the first match. It returns false when navMenu, its
     * sections or the first section's elements are null, or when nothing matches.
     */
    private fun fillTileFromParent(): Boolean {
        // Only the first section is searched; an empty sections list yields no elements.
        val elements =
            if (this.navMenu != null) this.navMenu!!.sections?.firstOrNull()?.elements else null

        if (elements != null) {
            for (el in elements) {
                for (ebi in el.values) {
                    // The first element with any matching value wins: pointer "x" against values
                    // ["a", "x"] selects that element. Equality is null-safe, so a null pointer
                    // matches a null value.
                    if (ebi.value == this.parentTilePointer) {
                        tileElement = el
                        return true
                    }
                }
            }
        }

        return false
    }

    companion object {

        private const val TAG = "CCModularOnboardingPage"

        const val PROP_PARENT_TILE_POINTER = "parentTilePointer"
        const val PROP_TILE_ELEMENT = "tileElement"
    }
}
