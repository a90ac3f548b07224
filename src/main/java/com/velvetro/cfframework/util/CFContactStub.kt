/*
 * Holds a contact's id, title and subtitle strings, and can be filled from a JSON object through
 * the inherited fromJSON.
 */
package com.velvetro.cfframework.util

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFContactStub : JsonableBase {
    var id: String = ""
    var title: String = ""
    var subtitle: String = ""

    constructor()

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }
}
