/*
 * Holds an analytics event as a name plus a Bundle of string parameters, and can be rebuilt from
 * JSON, where each object in the bundle array adds one name and value pair.
 */
package com.velvetro.acframework.analytics

import android.os.Bundle
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class ACFirebaseEvent(var name: String) : JsonableBase() {
    var bundle: Bundle = Bundle()

    /**
     * The name starts empty before fromJSON runs.
     */
    constructor(jso: JSONObject) : this("") {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            if (jso.has(PROP_BUNDLE)) {
                val list = jso.getJSONArray(PROP_BUNDLE)
                for (i in 0 until list.length()) {
                    val key = list.getJSONObject(i).getString(PROP_PARAMETER_NAME)
                    val value = list.getJSONObject(i).getString(PROP_PARAMETER_VALUE)
                    // A repeated key overwrites the earlier value.
                    bundle.putString(key, value)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        val TAG = "ACFirebaseEvent"

        val PROP_BUNDLE = "bundle"
        val PROP_PARAMETER_NAME = "name"
        val PROP_PARAMETER_VALUE = "value"
    }
}
