/*
 * Builds a first-aid entry from a JSON object when it is constructed. The base shallow load runs
 * first, then the keywords array and the life-threatening flag are read if present. Any exception
 * is logged, and fields set before it keep their values.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCFirstAid(jso: JSONObject): JsonableBase() {
    var id: String? = null
    var title: String? = null
    var thumbref: String? = null
    val keywords = mutableListOf<String>()
    var isLifethreatening = false

    companion object {
        protected  const val PROP_KEYWORDS = "keywords"
        protected const val PROP_LIFE_THREATENING = "lifethreatening"
    }

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            if (jso.has(PROP_KEYWORDS)) {
                val jsoKeywords = jso.getJSONArray(PROP_KEYWORDS)
                // The list is cleared only when the key exists, so a later fromJSON without
                // keywords keeps the old list.
                keywords.clear()
                val cnt = jsoKeywords.length()
                for (i in 0 until cnt) {
                    keywords.add(jsoKeywords.getString(i))
                }
            }

            if (jso.has(PROP_LIFE_THREATENING)) {
                isLifethreatening = jso.getBoolean(PROP_LIFE_THREATENING)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
