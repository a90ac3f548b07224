/*
 * Model with a name and a description, filled from JSON by the inherited fromJSON.
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class ACType(): JsonableBase() {
    var name = ""
    var description = ""

    constructor(jso: JSONObject): this() {
        fromJSON(jso)
    }
}
