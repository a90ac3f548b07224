/*
 * Describes an image by name, scale mode, render size and render colour. It is built from a name
 * or from JSON, and a ScaleMode may be applied afterwards.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class ACImage : JsonableBase {
    var name: String? = null
    var scaleMode: String? = null
    var renderWidth: String? = null
    var renderHeight: String? = null
    var renderColor: String? = null

    fun setScaleMode(value: ACImage.ScaleMode): ACImage {
        when(value) {
            ACImage.ScaleMode.MODE_FIT -> scaleMode = MODE_FIT
            ACImage.ScaleMode.MODE_STRETCH -> scaleMode = MODE_STRETCH
            else -> Unit
        }
        return this
    }

    enum class  ScaleMode {
        MODE_NONE,
        MODE_FIT,
        MODE_STRETCH
    }

    constructor(name: String, mode: ScaleMode) : super() {
        this.name = name
        setScaleMode(mode)
    }

    constructor(jso : JSONObject, mode: ScaleMode) : super() {
        // JSON is read first so that a fit or stretch mode given here overrides its scaleMode.
        fromJSON(jso)
        setScaleMode(mode)
    }

    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }

    companion object {
        val MODE_NONE = "none"
        val MODE_FIT = "fit"
        val MODE_STRETCH = "stretch"
    }
}
