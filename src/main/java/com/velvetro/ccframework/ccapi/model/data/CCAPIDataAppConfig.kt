/*
 * Holds the privacy policy URL and the omit_initial_disclaimer value as text, filled from JSON at
 * construction.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class CCAPIDataAppConfig(jso: JSONObject) : JsonableBase()
{
    var privacy_policy_url: String?         = null
    var omit_initial_disclaimer: String?    = null

    init { this.fromJSON(jso) }
}
