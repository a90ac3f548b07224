package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * One entry of a topic's firstaid list; nothing reads its fields.
 */
class SCTopic_FirstAid(jso: JSONObject) : JsonableBase() {
    init {
        // Fields are filled by setter name; a parse failure is logged and leaves the rest unset.
        fromJSON(jso)
    }
}
