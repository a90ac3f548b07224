/*
 * Models an application record from the API. The inherited shallow parse fills the plain fields.
 * fromJSON then builds CCAPIDataLanguage objects from the "languages" array and a
 * CCAPIDataAppVerDef from the nested "live_app_ver_and_def" object. toJSON reverses this.
 * findLanguage picks a language by code without regard to case.
 */
package com.velvetro.ccframework.ccapi.model.data

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

class CCAPIDataApp(jso: JSONObject) : JsonableBase()
{
    companion object
    {
        private const val TAG                       = "CCAPIDataApp"
        private const val PROP_LANGUAGES            = "languages"
        private const val PROP_LIVE_APP_VER_DEF     = "live_app_ver_and_def"
    }
    var client_id: Int                      = 0
    var name: String                        = ""
    var url_scheme: String                  = ""
    var org_code: String                    = ""
    var support_email: String               = ""
    var age_range: String                   = ""
    var modified_by: Int                    = 0
    var tags: String                        = ""
    var icon: Int                           = 0
    var modified: Long                      = 0
    var added: Long                         = 0
    var active: Boolean                     = false

    var languages: MutableList<CCAPIDataLanguage>   = mutableListOf()
    var live_app_ver_and_id: String                 = ""
    var live_app_ver_and_def: CCAPIDataAppVerDef?   = null

    /**
     * This init comes after all the property initializers, so parsed values are not reset to the
     * defaults above.
     */
    init { this.fromJSON(jso) }
    //---------------------------------------------------------------------------------------------
    override fun fromJSON(jso: JSONObject)
    {
        try
        {
            this.fromJSONShallow(jso)

            // With the key absent, the current list is kept. With it present, the list is rebuilt
            // from scratch.
            if (jso.has(PROP_LANGUAGES))
            {
                val jlangs: JSONArray   = jso.getJSONArray(PROP_LANGUAGES)
                this.languages          = mutableListOf()

                for (i in 0 until jlangs.length())
                {
                    val jsoLang: JSONObject = jlangs.getJSONObject(i)
                    val lang: CCAPIDataLanguage = CCAPIDataLanguage(jsoLang)
                    this.languages.add(lang)
                }
            }

            // Replaced only when present, so at construction the field stays null when the key is
            // absent.
            if (jso.has(PROP_LIVE_APP_VER_DEF))
            {
                val jsolvad: JSONObject     = jso.getJSONObject(PROP_LIVE_APP_VER_DEF)
                this.live_app_ver_and_def   = CCAPIDataAppVerDef(jsolvad)
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }
    //---------------------------------------------------------------------------------------------
    override fun toJSON(): JSONObject
    {
        try
        {
            val jso     = this.toJSONShallow()
            val jlangs  = JSONArray()
            // Languages are always written, so an empty list round-trips as an empty array.
            for (lang in this.languages) { jlangs.put(lang.toJSON()) }
            jso.put(PROP_LANGUAGES, jlangs)

            // A null definition leaves the key out of the output rather than writing null.
            if (this.live_app_ver_and_def != null)
            {
                jso.put(PROP_LIVE_APP_VER_DEF, this.live_app_ver_and_def!!.toJSON())
            }
            return jso
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
        // Reached only after an exception, giving an empty object in place of a partial one.
        return JSONObject()
    }
    //---------------------------------------------------------------------------------------------
    fun findLanguage(langCode: String?): CCAPIDataLanguage?
    {
        // The comparison ignores case, so "EN" matches a language whose lang is "en". With
        // duplicates, the first one in list order wins.
        if (langCode != null)
        {
            for (l in this.languages)
            {
                if (langCode.equals(l.lang, ignoreCase = true))
                {
                    return l
                }
            }
        }
        // Logged both for a null code and for a code that matches nothing.
        Log.e(TAG, "findLanguage():: unable to find language")
        return null
    }
    //---------------------------------------------------------------------------------------------
}
