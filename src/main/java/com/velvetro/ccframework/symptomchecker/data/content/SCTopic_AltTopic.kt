/*
 * Holds a header and a list of alternate topics, built at construction from the object SCTopic
 * finds under "alternatetopics"; the entries themselves come from its inner "alternatetopic"
 * array, read after fromJSONShallow runs.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTopic_AltTopic(jso: JSONObject) : JsonableBase() {
    var header: String? = null
    val altTopics: MutableList<SCTopic_AltTopic_Alternate> = ArrayList()

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_ALT_TOPICS)) {
                var arr = jso.getJSONArray(PROP_ALT_TOPICS)
                altTopics.clear()
                var sz = arr.length()
                for (i in 0 until sz) {
                    altTopics.add(SCTopic_AltTopic_Alternate(arr.getJSONObject(i)))
                }
            }

        } catch (e: Exception) {
            // Any failure ends parsing, and alternates read before the bad entry stay in the list.
            e.printStackTrace()
        }
    }

    companion object {
        protected const val PROP_ALT_TOPICS: String = "alternatetopic"
    }
}
