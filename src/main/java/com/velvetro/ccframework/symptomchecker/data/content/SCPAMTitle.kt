/*
 * Builds a titled entry with category, system and keywords from a JSON object at construction, and
 * orders entries by title.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCPAMTitle (jso: JSONObject): JsonableBase(), Comparable<Any> {
    var id: String? = null
    var title: String? = null
    var category: String? = null
    var system:String? = null

    val keywords = mutableListOf<String>()

    companion object {
        protected  const val PROP_KEYWORDS = "keywords"
    }

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // Keywords are replaced only when the key is present. A parse failure is logged, and
            // values set before it are kept.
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

    /**
     * Uses case-sensitive String.compareTo, so "Abc" against "Abd" is negative. A non-SCPAMTitle
     * argument, or a null title on either side, gives 0.
     */
    override fun compareTo(other: Any): Int {
        val title1: String? = title
        var nameDiff = 0
        if (other is SCPAMTitle) {
            val item = other as? SCPAMTitle
            val title2 = item?.title
            if (title2 != null) {
                nameDiff = title1?.compareTo(title2) ?: 0
            }
        }
        return nameDiff
    }

}
