/*
 * Holds an app version string, filled by setter name from the given JSON in init.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * An app version, e.g. {"versionString":"6.0.9"}.
 */
class CCAPIDataAppVerDef(jso: JSONObject) : JsonableBase() {
    var versionString: String? = null

    init { fromJSON(jso) }
}
