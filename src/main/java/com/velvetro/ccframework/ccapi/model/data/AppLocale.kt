/*
 * Holds one locale entry's codes, keys, base URL and timestamp, which the inherited fromJSON fills
 * at construction, and converts the two locale codes into Locale objects through localeFromString.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import java.util.Locale
import org.json.JSONObject

class AppLocale(jso: JSONObject) : JsonableBase()
{
    var ccapi_locale: String?       = null
    var scapi_locale: String?       = null
    var pub_key: String?            = null
    var mac_key: String?            = null
    var base_url: String?           = null
    var timestamp: Long             = 0
    var scapi_ver: String?          = null

    //------------------------------------------------------------------------------------------
    init
    {
        fromJSON(jso)
    }
    //------------------------------------------------------------------------------------------
    val cc_locale: Locale get()
    {
        // A null code is passed in as an empty string, so localeFromString always gets a non-null
        // argument.
        return localeFromString(this.ccapi_locale ?: "")
    }
    //------------------------------------------------------------------------------------------
    fun getSc_locale(): Locale
    {
        return localeFromString(this.scapi_locale ?: "")
    }
    //------------------------------------------------------------------------------------------
}
