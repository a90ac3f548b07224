/*
 * Model of a code with its description, filled from JSON through JsonableBase.
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFCode(): JsonableBase() {
    var code = ""
    var description = ""

    constructor(jso: JSONObject):this() {
        fromJSON(jso)
    }
}
