/*
 * Builds a dosage entry from a JSON object when it is constructed. After the base shallow load,
 * the title is split into a generic name, brand text and short title, and an order value is set;
 * getNameBrandList then splits the brand text further.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCDosage (jso:JSONObject): JsonableBase() {
    var id: String? = null
    var ga_title: String? = null
    var title: String? = null
    var text: String? = null
    var copyright: String? = null
    var author: String? = null

    var longTitle: String = ""
    var gaLongTitle: String = ""
    var nameGeneric: String = ""
    var nameBrand: String = ""
    var shortTitle: String = ""
    var order: Int = 2

    init {
        fromJSON(jso)
    }

    // Splits "Brand1, Brand2" into its first and second brand names
    fun getNameBrandList(): ArrayList<String>? {
        if ( nameBrand == "") return null
        val nameBrandList = ArrayList<String>()
        // pos+2 skips the comma and one space, so "Xx, Yy, Zz" yields "Xx" and "Yy, Zz". A leading
        // comma fails this test, so the whole text is kept as one entry.
        if (nameBrand.indexOf(",") > 0) {
            val pos = nameBrand.indexOf(",")
            nameBrandList.add(0, nameBrand.substring(0,pos))
            nameBrandList.add(1, nameBrand.substring(pos+2))
        } else {
            nameBrandList.add(0, nameBrand)
        }
        return nameBrandList
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // Title is either "Generic" or "Generic (Brand)"
            title?.let {
                val indOpenParen = it.indexOf(" (")
                // For "Abc (Xyz)", " (" is at index 3, which gives nameGeneric "Abc" and nameBrand
                // substring(5, 8) = "Xyz".
                if (indOpenParen > 0) {
                    val indCloseParen = it.indexOf(")")
                    nameGeneric = it.substring(0,indOpenParen)
                    nameBrand = it.substring(indOpenParen+2,indCloseParen)
                    shortTitle = nameGeneric
                } else {
                    nameGeneric = it
                    shortTitle = it
                }
                // Any other title keeps the default order of 2.
                if (it.startsWith("Aceta")) order = 0
                else if (it.startsWith("Ibup")) order = 1
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
