package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * One entry of a topic's firstaid list; it is parsed with the topic but nothing reads it.
 */
class SCTopic_FirstAid(jso: JSONObject) : JsonableBase() {
    init {
        // The class declares no properties, so this sets nothing.
        fromJSON(jso)
    }
}
