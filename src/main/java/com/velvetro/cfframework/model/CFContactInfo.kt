/*
 * Record tied to a contact by contact_id and filled through the JSON constructor. Its toString
 * joins the four fields with " : ", for example "42 : phone : Main : 0".
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFContactInfo() : JsonableBase() {
    var contact_id : Long = 0
    var type : String = ""
    var title : String = ""
    var date : Long = 0

    constructor(jso : JSONObject) : this() {
        this.fromJSON(jso)
    }

    override fun toString(): String {
        return "$contact_id : $type : $title : $date"
    }
}
