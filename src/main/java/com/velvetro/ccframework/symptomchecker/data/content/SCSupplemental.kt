package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * One row of supplementaltable.json: the id and title of a special topic offered as help.
 */
class SCSupplemental(jso: JSONObject) : JsonableBase() {
    /**
     * id selects the special topic to open; title is the text it is offered under.
     */
    var id: String? = null
    var title: String? = null

    init {
        // Fields are filled by setter name; a parse failure is logged and leaves the rest unset.
        fromJSON(jso)
    }
}
