/*
 * Department entry built from one element of a contact's department_defs array. The JSON
 * constructor runs the empty constructor first, so the empty-string defaults are in place before
 * fromJSON runs.
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CFDepartment() : JsonableBase() {
    var id : Long = 0
    var name : String = ""
    var description : String = ""
    var title : String = ""
    var short_title : String = ""
    var ext_id : String = ""
    var cust1 : String = ""
    var cust2 : String = ""
    var cust3 : String = ""
    var cust4 : String = ""

    constructor(jso : JSONObject) : this() {
        this.fromJSON(jso)
    }
}
