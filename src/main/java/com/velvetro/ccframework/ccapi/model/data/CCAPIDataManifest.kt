/*
 * Holds a manifest of five CCAPIDataFile lists (img, menu, view, onboard, onboardGroup) and
 * converts it to and from JSON. Parsing refills only the lists whose keys are present, while
 * serialising always writes all five, so a round trip can add keys that the input lacked. Both
 * directions catch every exception and print it instead of throwing.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONArray
import org.json.JSONObject

class CCAPIDataManifest : JsonableBase {
    /**
     * Each list starts empty; fromJSON clears and refills it in place rather than assigning a new
     * list.
     */
    var img: MutableList<CCAPIDataFile> = mutableListOf()
    var menu: MutableList<CCAPIDataFile> = mutableListOf()
    var view: MutableList<CCAPIDataFile> = mutableListOf()
    var onboard: MutableList<CCAPIDataFile> = mutableListOf()
    var onboardGroup: MutableList<CCAPIDataFile> = mutableListOf()

    companion object {
        private const val TAG = "CCAPIDataManifest"
        private const val PROP_IMG = "img"
        private const val PROP_MENU = "menu"
        private const val PROP_VIEW = "view"
        private const val PROP_ONBOARD = "onboard"
        private const val PROP_ONBOARD_GROUP = "onboardGroup"
    }

    /**
     * Parse errors are caught inside fromJSON, so the object may come back with only some lists
     * filled.
     */
    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }

    /**
     * For each present key the list is cleared before it is refilled, so repeated calls do not
     * duplicate entries; an absent key keeps the old list.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_IMG)) {
                // A failure on element i leaves img holding elements 0 to i-1 and skips every
                // later key, because a single catch covers the whole method.
                val jsa: JSONArray = jso.getJSONArray(PROP_IMG)
                img.clear()
                for (i in 0 until jsa.length()) {
                    val jso: JSONObject = jsa.getJSONObject(i)
                    img.add(CCAPIDataFile(jso))
                }
            }
            if (jso.has(PROP_MENU)) {
                val jsa: JSONArray = jso.getJSONArray(PROP_MENU)
                menu.clear()
                for (i in 0 until jsa.length()) {
                    val jso: JSONObject = jsa.getJSONObject(i)
                    menu.add(CCAPIDataFile(jso))
                }
            }
            if (jso.has(PROP_VIEW)) {
                val jsa: JSONArray = jso.getJSONArray(PROP_VIEW)
                view.clear()
                for (i in 0 until jsa.length()) {
                    val jso: JSONObject = jsa.getJSONObject(i)
                    view.add(CCAPIDataFile(jso))
                }
            }
            if (jso.has(PROP_ONBOARD)) {
                val jsa: JSONArray = jso.getJSONArray(PROP_ONBOARD)
                onboard.clear()
                for (i in 0 until jsa.length()) {
                    val jso: JSONObject = jsa.getJSONObject(i)
                    onboard.add(CCAPIDataFile(jso))
                }
            }
            if (jso.has(PROP_ONBOARD_GROUP)) {
                val jsa: JSONArray = jso.getJSONArray(PROP_ONBOARD_GROUP)
                onboardGroup.clear()
                for (i in 0 until jsa.length()) {
                    val jso: JSONObject = jsa.getJSONObject(i)
                    onboardGroup.add(CCAPIDataFile(jso))
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Empty lists are still written as empty arrays, so a manifest parsed from {"img": []}
     * serialises with all five keys. On an exception the method returns an empty object and drops
     * everything built so far.
     */
    override fun toJSON() : JSONObject {
        return try {
            val jso: JSONObject = toJSONShallow()

            val imgArray = JSONArray()
            img.forEach {
                imgArray.put(it.toJSON())
            }
            jso.put(PROP_IMG, imgArray)

            val menuArray = JSONArray()
            menu.forEach {
                menuArray.put(it.toJSON())
            }
            jso.put(PROP_MENU, menuArray)

            val viewArray = JSONArray()
            view.forEach {
                viewArray.put(it.toJSON())
            }
            jso.put(PROP_VIEW, viewArray)

            val onboardArray = JSONArray()
            onboard.forEach {
                onboardArray.put(it.toJSON())
            }
            jso.put(PROP_ONBOARD, onboardArray)

            val onboardGroupArray = JSONArray()
            onboardGroup.forEach {
                onboardGroupArray.put(it.toJSON())
            }
            jso.put(PROP_ONBOARD_GROUP, onboardGroupArray)

            jso
        } catch (ex: Exception) {
            ex.printStackTrace()
            JSONObject()
        }
    }
}
