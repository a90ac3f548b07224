/*
 * Holds a definition's header and its detail lines, read at construction from the object SCTopic
 * passes in; the "detail" array is copied string by string after fromJSONShallow runs.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTopic_Def(jso: JSONObject) : JsonableBase() {
    var header: String? = null
    val details: MutableList<String> = ArrayList()

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            if (jso.has(PROP_DETAIL)) {
                val arr =jso.getJSONArray(PROP_DETAIL)
                // Cleared first so a repeated read replaces the lines.
                details.clear()
                for (i in 0 until arr.length()) {
                    details.add(arr.getString(i))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        protected const val PROP_DETAIL = "detail"
    }
}
