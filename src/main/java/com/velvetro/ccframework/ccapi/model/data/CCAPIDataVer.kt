/*
 * Plain data holder for one version record: ids, name, type, status, language, revision, modified
 * time, major and minor numbers, and numeric references to onboarding groups and menus.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class CCAPIDataVer : JsonableBase {
    var id: Int = 0
    var app_id: Int = 0
    var name: String = ""
    var type: String = ""
    var status: String = ""
    var lang: String = ""
    var rev: Int = 0
    var description: String = ""
    var tags: String = ""
    var modified: Long = 0
    var major: Int = 0
    var minor: Int = 0
    var org_code: String = ""
    var partial: Boolean = false

    var onboard_group: Int = 0
    var update_onboard_group: Int = 0
    var nav_menu: Int = 0
    var notifications_menu: Int = 0


    companion object {
        private const val TAG = "CCAPIDataVer"
    }
    /**
     * Leaves every field at its default value.
     */
    constructor()
    /**
     * fromJSON is not overridden here, so the JsonableBase implementation decides how these fields
     * are filled.
     */
    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }

}
