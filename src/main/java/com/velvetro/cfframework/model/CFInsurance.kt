package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * Insurance plan from the insurance list; toString gives the text the lookup rows and the search
 * form show, blank for an empty plan.
 */
class CFInsurance() : JsonableBase() {
    companion object {
        const val TAG = "Insurance"
    }

    var id : Long = 0
    var code : String? = null
    /**
     * In toString, description wins unless it is blank. Code "PPO" with a blank description shows
     * "PPO"; both null shows "".
     */
    var description : String? = null

    constructor(jso : JSONObject) : this() {
        this.fromJSON(jso)
    }

    /**
     * Shows the description, or the code when the description is missing or blank.
     */
    override fun toString() = if (description.isNullOrBlank()) code ?: "" else description!!
}
