/*
 * Builds a topic title from a JSON object at construction. After the base shallow load, gender
 * gets a default, and the special-topic and pediatric flags, body areas and keywords are read when
 * their keys exist. Any exception is logged, and whatever was set before it is kept.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTitle (jso: JSONObject): JsonableBase() {
    var id: String? = null
    var title: String? = null
    var gender: String? = null
    var isSpecialtopic = false
    var isPediatric = false

    val bodyAreas = mutableListOf<String>()
    val keywords = mutableListOf<String>()

    companion object {
        protected  const val PROP_BODY_AREAS = "bodyareas"
        protected const val PROP_SPECIAL_TOPIC = "specialtopic"
        protected  const val PROP_KEYWORDS = "keywords"
        protected const val PROP_PEDIATRIC = "pediatric"
    }

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // A gender left null by the shallow load becomes "B", and any non-null value is kept
            // as it is.
            gender = gender ?: "B"

            if (jso.has(PROP_SPECIAL_TOPIC)) {
                isSpecialtopic = jso.getBoolean(PROP_SPECIAL_TOPIC)
            }
            if (jso.has(PROP_PEDIATRIC)) {
                isPediatric = jso.getBoolean(PROP_PEDIATRIC)
            }

            if (jso.has(PROP_BODY_AREAS)) {
                val jsoBodyAreas = jso.getJSONArray(PROP_BODY_AREAS)
                // Lists are cleared only when their key exists, so each one replaces rather than
                // appends. A missing key keeps the previous contents.
                this.bodyAreas.clear()
                val cnt = jsoBodyAreas.length()
                for (i in 0 until cnt) {
                    this.bodyAreas.add(jsoBodyAreas.getString(i))
                }
            }

            if (jso.has(PROP_KEYWORDS)) {
                val jsoKeywords = jso.getJSONArray(PROP_KEYWORDS)
                keywords.clear()
                val cnt = jsoKeywords.length()
                for (i in 0 until cnt) {
                    keywords.add(jsoKeywords.getString(i))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
