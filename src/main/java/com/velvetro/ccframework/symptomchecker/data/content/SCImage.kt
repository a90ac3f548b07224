package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * An image or first-aid page read from image<id>.json; imageref names the picture file in the
 * same content folder.
 */
class SCImage(jso: JSONObject, fileName: String) : JsonableBase() {
    var id: String? = null
    var title: String? = null
    var text: String? = null
    /**
     * This is a bare file name, resolved against the folder that held image<id>.json.
     */
    var imageref: String? = null
    var copyright: String? = null

    init {
        // Fields are filled by setter name; a parse failure is logged and leaves the rest unset.
        fromJSON(jso)
    }
}
