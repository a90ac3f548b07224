/*
 * Keeps the list of shipped locale entries. fromJSON turns a "supported_locales" JSON array into
 * AppLocale objects, and toJSON writes them back. save and load persist the list through the base
 * class under "cc" and "locales_shipped.json". updateLocale swaps in a new entry that matches an
 * existing one by ccapi_locale.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity
import org.json.JSONArray
import org.json.JSONObject

class AppLocalesShipped(jso: JSONObject) : JsonableBase()
{
    companion object
    {
        val TAG                                     = "AppLocalesShipped"
        private const val PROP_SUPPORTED_LOCALES    = "supported_locales"
    }
    var supported_locales: MutableList<AppLocale> = mutableListOf()
    //----------------------------------------------------------------------------------------------
    init { this.fromJSON(jso)}
    //----------------------------------------------------------------------------------------------
    fun updateLocale(updatedLocale: AppLocale): Boolean
    {
        // Only the first entry with the same ccapi_locale is replaced, and two null codes count as
        // a match. The replacement goes to the end of the list, so for [en, fr, de], updating fr
        // gives [en, de, fr]. Returning right after the removal stops the loop from going on over
        // shifted indexes. With no match the list is left unchanged and false is returned.
        for (i in 0 until this.supported_locales.size)
        {
            if (updatedLocale.ccapi_locale == this.supported_locales[i].ccapi_locale)
            {
                this.supported_locales.removeAt(i)
                this.supported_locales.add(updatedLocale)
                return true
            }
        }
        return false
    }
    //----------------------------------------------------------------------------------------------
    fun save(ccHost: CCHostActivity) {
        super.save(ccHost, "cc", "locales_shipped.json")
    }
    //----------------------------------------------------------------------------------------------
    fun load(ccHost: CCHostActivity) {
        super.load(ccHost, "cc", "locales_shipped.json")
    }
    //----------------------------------------------------------------------------------------------
    override fun fromJSON(jso: JSONObject)
    {
        try
        {
            this.fromJSONShallow(jso)

            // With the key absent, the current list is kept. With it present, the list is replaced
            // as a whole.
            if (jso.has(PROP_SUPPORTED_LOCALES)) {
                val jlocales    = jso.getJSONArray(PROP_SUPPORTED_LOCALES)
                this.supported_locales = ArrayList(jlocales.length())

                for (i in 0 until jlocales.length()) {
                    val jlc     = jlocales.getJSONObject(i)
                    val c       = AppLocale(jlc)
                    this.supported_locales.add(c)
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }
    //----------------------------------------------------------------------------------------------
    override fun toJSON(): JSONObject
    {
        return try
        {
            val jso  = this.toJSONShallow()
            val jLi = JSONArray()

            for (a in this.supported_locales)
            {
                jLi.put(a.toJSON())
            }
            // The array is always written, so an empty list still produces "supported_locales":
            // [].
            jso.put(PROP_SUPPORTED_LOCALES, jLi)
            jso
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            // On failure an empty object is returned instead of throwing.
            JSONObject()
        }
    }
    //----------------------------------------------------------------------------------------------
}
