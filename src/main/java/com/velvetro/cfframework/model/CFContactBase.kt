/*
 * Holds the flat fields of a contact record, plus reference lists and a region built from nested
 * JSON. fromJSON lets the base class read the object first. Then, for each of the four nested keys
 * that is present, it replaces the matching list or object with new instances. A key that is
 * absent leaves the earlier value untouched. distance_fixed formats distance_val but checks
 * distance for null, so both must be set to get a non-empty result.
 */
package com.velvetro.cfframework.model

import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

open class CFContactBase : JsonableBase() {
    var id : Long = 0

    var ac_group : String? = null
    var ac_type : String? = null
    var title : String? = null
    var subtitle : String? = null
    var short_title : String? = null
    var office_phone : String? = null
    var other_phone : String? = null
    var fax : String? = null
    var message : String? = null
    var notes : String? = null
    var email : String? = null
    var url1 : String? = null
    var url2 : String? = null
    var url3 : String? = null
    var ext_id : String? = null
    var ext2_id : String? = null
    var image_url : String? = null
    var image2_url : String? = null
    var image2_id : String? = null
    var type : String? = null
    var sub_type : String? = null
    var tags : String? = null
    var description : String? = null
    var image_id : Long = 0

    var rating : Float = 0f
    var rating_count : Int = 0
    var ext_status : String? = null
    var published : Boolean = false
    var blocked : Boolean = false
    var region_id : Long = 0
    var accepts_new_patients : Boolean = false
    var accepts_walk_ins : Boolean = false
    var division : String? = null
    var ext_organization : String? = null
    var ext_organization_code : String? = null
    var ext_group : String? = null
    var video_url : String? = null
    var cust1 : String? = null
    var cust2 : String? = null
    var cust3 : String? = null
    var cust4 : String? = null
    var cust5 : String? = null
    var cust6 : String? = null
    var cust7 : String? = null
    var cust8 : String? = null
    var cust_date : Long = 0
    var cust_bool : Boolean = false
    var cust_int : Int = 0
    var cust_long : Long = 0
    var cust_float : Float = 0f

    var cached : Long = 0

    var distance : String? = null
    var distance_val : Double = 0.0 // a separate distance value we can use for formatting

    // Reference lists built from the nested JSON arrays/objects in fromJSON

    var languages : List<ACType>? = null
    var department_defs : List<CFDepartment>? = null
    var insurance_defs : List<CFInsurance>? = null
    var region_def : CFRegion? = null

    // Whole numbers from 15 up, one decimal below; empty when no distance is set
    @JsonIgnore
    val distance_fixed : String
        get() {
            if (distance == null) return ""
            // With distance set, 15.0 gives "15" and 3.24 gives "3.2", but 14.96 gives "15.0"
            // because the threshold is tested before rounding. String.format uses the default
            // locale, so the decimal separator may be a comma.
            return if (distance_val >= 15) String.format("%.0f", distance_val)
            else String.format("%.1f", distance_val)
        }

    // PROPERTY NAMES
    companion object {
        /**
         * Each key equals the name of the property that fromJSON fills from it.
         */
        const val PROP_LANGUAGES = "languages"
        const val PROP_DEPARTMENT = "department_defs"
        const val PROP_INSURANCE = "insurance_defs"
        const val PROP_REGION = "region_def"
        const val TAG = "CFContactBase"
    }

    // region JSON
    override fun fromJSON(jso: JSONObject) {
        // Runs before the nested parsing, so the lists and region built below are assigned after
        // anything the base class sets.
        super.fromJSON(jso)
        if (jso.has(PROP_LANGUAGES)) {
            val list = mutableListOf<ACType>()
            // org.json's getJSONArray throws if the key holds JSON null or a non-array, and
            // getJSONObject(j) throws on any element that is not an object, so one bad entry
            // aborts the whole parse.
            val languages = jso.getJSONArray(PROP_LANGUAGES)
            val i = languages.length()
            for (j in 0 until i) {
                list.add(ACType(languages.getJSONObject(j)))
            }
            // Stores a read-only copy; an empty array yields an empty list rather than null.
            this.languages = list.toList()
        }
        if (jso.has(PROP_DEPARTMENT)) {
            val list = mutableListOf<CFDepartment>()
            val specialties = jso.getJSONArray(PROP_DEPARTMENT)
            val i = specialties.length()
            for (j in 0 until i) {
                list.add(CFDepartment(specialties.getJSONObject(j)))
            }
            this.department_defs = list.toList()
        }
        if (jso.has(PROP_INSURANCE)) {
            val list = mutableListOf<CFInsurance>()
            val insurance = jso.getJSONArray(PROP_INSURANCE)
            val i = insurance.length()
            for (j in 0 until i) {
                list.add(CFInsurance(insurance.getJSONObject(j)))
            }
            this.insurance_defs = list.toList()
        }
        if (jso.has(PROP_REGION)) {
            // Throws if region_def is present but is JSON null or not an object.
            val obj = jso.getJSONObject(PROP_REGION)
            region_def = CFRegion(obj)
        }
    }

    // endregion JSON
}
