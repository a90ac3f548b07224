/*
 * Holds one switch row's key, title and on/off state, and tracks whether the state has changed
 * since construction. JSON conversion goes through the shallow helpers.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.json.Jsonable
import com.velvetro.acframework.json.fromJsonShallow
import com.velvetro.acframework.json.toJsonShallow
import org.json.JSONObject

class ACSwitchData(val key: String, val title: String, shouldEnable: Boolean) : Jsonable {

    /**
     * changed is set only by a real change: false to true marks it, while assigning true again
     * leaves it as it was.
     */
    var enable = false
        set(value) {
            if (field != value) {
                changed = true
            }
            field = value
        }
    var changed = false
        private set

    /**
     * The constructor value goes through the setter, then changed is reset, so the initial state
     * never counts as a change.
     */
    init {
        enable = shouldEnable
        changed = false
    }

    override fun fromJSON(jso: JSONObject) {
        fromJsonShallow(this, jso)
    }

    override fun toJSON(): JSONObject {
        return toJsonShallow(this) ?: JSONObject()
    }

}
