/*
 * Holds a pharmacy's name and phone, both empty by default, and loads or saves itself as
 * pharmacy.json under the userdata directory name through the base class, from which fromJSON is
 * also inherited.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.content.Context
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCEPharmacy : JsonableBase {

    var name =""
    var phone=""
    constructor(){

    }

    constructor(jso:JSONObject):super(){
        fromJSON(jso)
    }

    fun load(ctx: Context) {
        super.load(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME+".json")
    }

    fun save(ctx: Context) {

        super.save(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME+".json")
    }

    companion object {
        const val CACHE_FILE_NAME = "pharmacy"
        const val CACHE_DIR_NAME = "userdata"
    }

}
