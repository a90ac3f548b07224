/*
 * Reads an image entry from JSON: fromJSONShallow runs first, then the top4 flag is read if
 * present, otherwise it stays false.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class SCTopic_Image: JsonableBase
{
    var isTop4: Boolean = false
    var id: String? = null
    var title: String? = null
    var thumbref: String? = null

    constructor(jso: JSONObject) : super()
    {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject)
    {
        try
        {
            fromJSONShallow(jso)

            if (jso.has(PROP_TOP4))
                // Any failure here is printed and leaves isTop4 as it was.
                this.isTop4 = jso.getBoolean(PROP_TOP4)
        } catch (e: Exception)
        {
            e.printStackTrace()
        }

    }

    companion object
    {
        protected const val PROP_TOP4 = "top4"
    }
}
