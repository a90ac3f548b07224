package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * One tutorial or onboarding page: a title, a message and the file name of its image (image_and).
 * Filled from JSON by the shallow setters, or by Gson through the no-argument constructor.
 */
class ACViewPage : JsonableBase {
    var title: String? = null
    var message: String? = null
    var image_and: String? = null

    constructor() : super()

    /**
     * Any property whose key is absent from jso stays null.
     */
    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }
}
