package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import org.json.JSONObject

/**
 * A special topic read from specialtopic<id>.json, e.g. the disclaimers "317"/"317s" or a help
 * page. text is HTML; its holder may rewrite it.
 */
class SCSpecialTopic(jso: JSONObject, cp: SCContentProvider) : JsonableBase() {
    /**
     * The id is a String because ids such as "317s" are not numeric.
     */
    var id: String? = null
    var title: String? = null
    /**
     * A var, so the holder can replace the HTML after parsing.
     */
    var text: String? = null
    var copyright: String? = null

    init {
        // Fields are filled by setter name; a parse failure is logged and leaves the rest unset.
        fromJSON(jso)
    }
}
