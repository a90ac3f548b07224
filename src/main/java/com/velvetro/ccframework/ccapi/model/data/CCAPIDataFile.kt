/*
 * Pairs a file name with its modification time, filled from JSON at construction.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class CCAPIDataFile(jso: JSONObject) : JsonableBase()
{
    var file: String    = ""
    var modified: Long  = 0

    init
    {
        this.fromJSON(jso)
    }
}
