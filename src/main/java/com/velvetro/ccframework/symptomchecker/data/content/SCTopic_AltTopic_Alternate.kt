package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * One related topic of a topic's alternatetopics list, pointing at topic<id>.json.
 */
class SCTopic_AltTopic_Alternate(jso: JSONObject) : JsonableBase() {
    /**
     * id names the target file, so "12" points at topic12.json.
     */
    var id: String? = null
    var title: String? = null

    init {
        // Fields are filled by setter name; a parse failure is logged and leaves the rest unset.
        fromJSON(jso)
    }
}
