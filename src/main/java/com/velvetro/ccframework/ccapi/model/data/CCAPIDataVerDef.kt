/*
 * Holds a version definition that is read from a JSONObject at construction and can be written
 * back to JSON. Optional nested Android and iOS app-version definitions are stored under their own
 * keys. Both parsing and serialising print and swallow any exception, so a failure leaves a partly
 * filled object or yields an empty JSONObject.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class CCAPIDataVerDef(jso: JSONObject) : JsonableBase() {
    var id: Int = 0
    var modified: Long = 0
    var partial: Boolean = false
    var fw_ver_and: String = ""
    var fw_ver_ios: String = ""
    var app_ver_ios: Int = 0
    var app_ver_and: Int = 0
    var app_ver_and_def: CCAPIDataAppVerDef? = null
    var app_ver_ios_def: CCAPIDataAppVerDef? = null

    companion object {
        private const val PROP_APP_VER_DEF_AND = "app_ver_and_def"
        private const val PROP_APP_VER_DEF_IOS = "app_ver_ios_def"
    }

    init {
        // Parsing runs during construction, so a new instance already reflects the given JSON.
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // A missing key leaves the definition null. If the key holds a non-object value,
            // getJSONObject throws, and the catch skips the iOS definition as well.
            if (jso.has(PROP_APP_VER_DEF_AND)) {
                val joAVD = jso.getJSONObject(PROP_APP_VER_DEF_AND)
                app_ver_and_def = CCAPIDataAppVerDef(joAVD)
            }

            if (jso.has(PROP_APP_VER_DEF_IOS)) {
                val joAVD = jso.getJSONObject(PROP_APP_VER_DEF_IOS)
                app_ver_ios_def = CCAPIDataAppVerDef(joAVD)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()

            // Null definitions are left out of the output instead of being written as JSON null.
            if (app_ver_and_def != null)
                jso.put(PROP_APP_VER_DEF_AND, app_ver_and_def!!.toJSON())

            if (app_ver_ios_def != null)
                jso.put(PROP_APP_VER_DEF_IOS, app_ver_ios_def!!.toJSON())

            return jso

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only after an exception, so callers get an empty object rather than a partial
        // one.
        return JSONObject()
    }
}
