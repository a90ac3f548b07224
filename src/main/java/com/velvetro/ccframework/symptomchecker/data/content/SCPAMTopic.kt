package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * A parent advice page read from parentadvice<id>.json.
 */
class SCPAMTopic(jso: JSONObject, fileName: String) : JsonableBase() {
    var id: String? = null
    var title: String? = null
    /**
     * Stays null when the JSON has no text.
     */
    var text: String? = null
    var copyright: String? = null

    init {
        // Fields are filled by setter name; a parse failure is logged and leaves the rest unset.
        fromJSON(jso)
    }
}
