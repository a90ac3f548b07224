/*
 * Holds an organization's code and name and converts them to and from JSON through the base
 * class's shallow routines. Exceptions are printed, and on failure toJSON returns an empty object.
 */
package com.velvetro.acframework.data.auth

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * An organization, identified by its code and name.
 **/
class ACOrg() : JsonableBase() {

    var org_code: String?       = null
    var org_name: String?       = null

    /**
     * Fills both fields; the no-argument constructor leaves them null for fromJSON to fill.
     */
    constructor(org_code: String, org_name: String) : this() {
        this.org_code = org_code
        this.org_name = org_name
    }

    override
    fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSONShallow(jso)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override
    fun toJSON() : JSONObject {
        try {
            return super.toJSONShallow()
        } catch (e: Exception) {
            e.printStackTrace()
            return JSONObject()
        }
    }
}
