/*
 * Holds navigation data: the cells from ACCellsBase, a separate list of footer cells, and logo,
 * background colour and footer logo values. fromJSON and toJSON convert all of these. load and
 * save read and write them in the config directory through the base class. setSelectedPos marks
 * which main cell is selected.
 */
package com.velvetro.acframework.data

import android.content.Context

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.json.getJsonableArray

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class ACNav(host: ACHostActivity) : ACCellsBase(host)  {
    var logo: String? = null
    var backgroundColor: String? = null
    var footerLogo: String? = null

    private val footerCells: MutableList<ACActionElement> = ArrayList()
    fun setSelectedPos(pos: Int) {
        // Only the cell at pos ends up selected. A pos outside the list deselects every cell, and
        // a null cells list throws.
        for (i in cells!!.indices) {
            cells!![i].isSelected = (i == pos)
        }
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSON(jso)
            fromJSONShallow(jso)
            // Footer cells are rebuilt only when the JSON has this property, and otherwise the
            // earlier ones stay.
            if (jso.has(PROP_FOOTER_CELLS)) {
                val footerCellsArray = jso.getJSONArray(PROP_FOOTER_CELLS)
                footerCells.clear()
                for (i in 0 until footerCellsArray.length()) {
                    // Each footer cell gets this nav's host before it reads its JSON.
                    val cell = ACActionElement(host)
                    cell.fromJSON(footerCellsArray.getJSONObject(i))
                    footerCells.add(cell)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        // The shallow properties and the footer cells are added to the base JSON, which holds the cells.
        val jso = super.toJSON()
        try {
            val shallow = toJSONShallow()
            val keys = shallow.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // A shallow key with the same name as one already in the base JSON replaces it.
                jso.put(key, shallow.get(key))
            }
            jso.put(PROP_FOOTER_CELLS, getJsonableArray(footerCells))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jso
    }

    fun load(ctx: Context, fileName: String) {
        load(ctx, DIRECTORY, fileName)
    }

    fun save(ctx: Context, fileName: String) {
        save(ctx, DIRECTORY, fileName)
    }

    companion object {
        private const val DIRECTORY = "config"
        protected val PROP_FOOTER_CELLS = "footerCells"
    }
}
