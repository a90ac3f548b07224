/*
 * Holds one symptom-checker body area read from JSON, with its display order, audience age and
 * derived image name, and tells whether it applies to children, adults or both. Parsing runs in
 * the constructor and swallows any exception, so a field that fails to parse stops the fields
 * after it and leaves them at their defaults.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class SCBodyArea(jso: JSONObject) : JsonableBase() {

    enum class BodyAreaAge {
        CHILD,
        ADULT,
        BOTH
    }

    var order: Int = 0
    /**
     * Stays BOTH unless the JSON age is child or adult, compared ignoring case, so any other value
     * shows the area to both audiences.
     */
    var age: BodyAreaAge = BodyAreaAge.BOTH
    var id: String? = null
    var imgName: String? = null
    var title: String? = null

    init {
        fromJSON(jso)
    }

    fun showForPeds(): Boolean {
        return age == BodyAreaAge.CHILD || age == BodyAreaAge.BOTH
    }

    fun showForAdults(): Boolean {
        return age == BodyAreaAge.ADULT || age == BodyAreaAge.BOTH
    }

   override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_ORDER)) {
                order = jso.getInt(PROP_ORDER)
            }
            if (jso.has(PROP_ID)) {
                // The image name is cut at the first space, so an id of head neck gives ba_head.
                imgName = "ba_" + jso.getString(PROP_ID)
                imgName?.indexOf(' ')?.let {
                    if (it > 0) {
                        imgName = imgName?.substring(0, it)
                    }
                }
            }
            if (jso.has(PROP_AGE)) {
                if ("child".equals(jso.getString(PROP_AGE), true)) {
                    age = BodyAreaAge.CHILD
                } else if ("adult".equals(jso.getString(PROP_AGE), true)) {
                    age = BodyAreaAge.ADULT
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
   }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()
            jso.put(PROP_ORDER, order)
            // Only order and age are written on top of the shallow fields.
            jso.put(PROP_AGE, age)
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return JSONObject()
    }

    companion object {

        protected const val PROP_ORDER = "order"
        protected const val PROP_AGE = "age"
        protected const val PROP_ID = "id"
        protected const val PROP_TITLE = "title"

    }

}
