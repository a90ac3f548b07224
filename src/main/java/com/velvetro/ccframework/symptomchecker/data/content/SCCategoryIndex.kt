/*
 * Builds the ordered list of categories shown to the user, either from a JSON array of category
 * entries or from body areas filtered for children or adults. Entries are then looked up by
 * position or by id.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import org.json.JSONArray
import org.json.JSONException

class SCCategoryIndex {

    private val list: MutableList<SCCategory> = ArrayList()

    @Throws(JSONException::class)
    constructor(ary: JSONArray?) {
        ary?.let {
            list.clear()
            val len = it.length()
            for (i in 0..len - 1) {
                // Each entry's id is its array position as a string, its title the category field
                // and its body area id the entry's id field; a missing field throws JSONException.
                list.add(SCCategory(it.getJSONObject(i).getString("category"), "" + i, "", it.getJSONObject(i).getString("id")))

            }
        }
    }

    constructor(isPeds: Boolean, bodyAreaList: SCBodyAreaList?) {
        bodyAreaList?.let {
            val len = it.size()
            for (i in 0..len - 1) {
                val ba: SCBodyArea? = it[i]
                ba?.let {
                    if (isPeds && it.showForPeds() || !isPeds && it.showForAdults()) {
                        list.add(SCCategory(ba.title ?: "", ba.id ?: "", ba.imgName ?: ""))
                    }

                }
            }
        }

    }

    fun getStrings(): List<String> {
        val strings = ArrayList<String>(list.size)
        for (i in 0..list.size - 1) {
            strings.add(list[i].title)
        }
        return strings
    }

    /**
     * Returns the first category whose id matches, or null when none does.
     */
    fun getById(id: String) : SCCategory? {
        var out: SCCategory? = null
        list.find {
            val itFound = it.id == id
            if (itFound) {
                out = it
            }
            itFound
        }
        return out
    }

    fun size(): Int {
        return list.size
    }

    /**
     * Unlike SCBodyAreaList, an out-of-range index throws.
     */
    operator fun get(i: Int): SCCategory {
        return list[i]
    }

}
