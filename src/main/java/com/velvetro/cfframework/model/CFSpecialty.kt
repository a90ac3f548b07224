/*
 * Code and description pair built from JSON. toString shows the description but falls back to the
 * code when the description is blank, so a description of only spaces prints the code.
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFSpecialty() : JsonableBase() {
    companion object {
        const val TAG = "Specialty"
    }

    var code : String = ""
    var description : String = ""

    constructor(jso : JSONObject) : this() {
        this.fromJSON(jso)
    }

    override fun toString() = if (description.isBlank()) code else description
}
