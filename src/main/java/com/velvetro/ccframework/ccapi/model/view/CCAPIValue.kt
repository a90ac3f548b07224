package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.json.JsonableBase

/**
 * One named parameter of an element, e.g. {name:"resource", type:"string", value:"12"}; an "int"
 * value is kept as its string.
 */
class CCAPIValue : JsonableBase() {
    var name: String? = null
    var type: String? = null
    /**
     * Always held as text, whatever type says. An "int" of 12 is stored as "12".
     */
    var value: String? = null

    /**
     * Returns the raw string for every type, with no conversion or check.
     */
    fun asString(): String? = value

    /**
     * "true"/"false" in any letter case; anything else is null.
     */
    fun asBoolean(): Boolean? = when (value?.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
}
