/*
 * Base for containers holding an ordered list of ACActionElement cells that round-trip through
 * JSON under the cells key. fromJSON rebuilds the list and gives each cell this object's host, and
 * toJSON writes every cell back in the same order.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

open class ACCellsBase(protected var host: ACHostActivity) : JsonableBase() {
    var cells: MutableList<ACActionElement> = ArrayList()
        protected set

    /**
     * Indexes the list directly, so an out-of-range position throws IndexOutOfBoundsException.
     */
    operator fun get(pos: Int): ACActionElement {
        return cells.get(pos)
    }

    fun addCell(ae: ACActionElement) {
        cells.add(ae)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // A missing key leaves the cells untouched. Because the list is cleared before the
            // loop, an error partway through leaves only the cells read so far.
            if (jso.has(PROP_CELLS)) {
                val messages = jso.getJSONArray(PROP_CELLS)
                cells.clear()
                for (i in 0 until messages.length()) {
                    val ae = ACActionElement(host)
                    ae.fromJSON(messages.getJSONObject(i))
                    cells.add(ae)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Only the cells key is written; no other fields go into the result.
     */
    override fun toJSON(): JSONObject {

        val ret = JSONObject()

        // This local shadows the property, so the loop reads the list through this.cells.
        val cells = JSONArray()

        try {
            for (i in this.cells.indices) {
                cells.put(this.cells.get(i).toJSON())
            }

            ret.put(PROP_CELLS, cells)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ret
    }

    companion object {

        protected val PROP_CELLS = "cells"
    }
}
