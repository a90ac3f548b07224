/*
 * Parses the bodyareas array of a JSON object into an ordered list of SCBodyArea entries and
 * offers bounds-checked indexed access, with a matching serialization back to JSON.
 * SCCategoryIndex walks it by size and index to build category lists.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONArray
import org.json.JSONObject

class SCBodyAreaList(jso: JSONObject) : JsonableBase() {

    private val bodyAreas: MutableList<SCBodyArea> = ArrayList()

    init {
        fromJSON(jso)
    }

    /**
     * Returns null instead of throwing when pos is negative or past the end, which covers an empty
     * list.
     */
    operator fun get(pos: Int): SCBodyArea? {
        if (pos in 0..(bodyAreas.size - 1)) {
            return bodyAreas[pos]
        }
        return null
    }

    fun size(): Int {
        return bodyAreas.size
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_BODYAREAS)) {
                val ary = jso.getJSONArray(PROP_BODYAREAS)
                // The list is replaced only when the key is present; without it, the existing
                // entries stay.
                bodyAreas.clear()
                val len = ary.length()
                for (i in 0..len - 1) {
                    bodyAreas.add(SCBodyArea(ary.getJSONObject(i)))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()
            val ary = JSONArray()
            for (jsonable in bodyAreas) {
                ary.put(jsonable.toJSON())
            }
            jso.put(PROP_BODYAREAS, ary)
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return JSONObject()
    }

    companion object {

        protected const val PROP_BODYAREAS = "bodyareas"

    }

}
