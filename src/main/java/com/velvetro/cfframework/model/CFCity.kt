/*
 * City model with one name, built from JSON or from a plain string.
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFCity(): JsonableBase() {

    companion object {
        const val TAG = "City"
    }

    var name = ""

    constructor(jso: JSONObject):this() {
        fromJSON(jso)
    }

    constructor(name: String) : this() {
        this.name = name
    }

    /**
     * List views that show toString() will display the bare city name.
     */
    override fun toString(): String {
        return name
    }
}
