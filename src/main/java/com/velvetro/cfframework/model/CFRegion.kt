/*
 * Region built from a contact's region_def object; name stays null and ordinal stays 0 unless
 * fromJSON sets them.
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFRegion() : JsonableBase() {
    var name: String? = null
    var ordinal: Int = 0

    constructor(jso : JSONObject) : this() {
        this.fromJSON(jso)
    }
}
