/*
 * Contact model that adds person fields and five nested lists to CFContactBase. The JSON
 * constructor runs fromJSON. fromJSON lets the base class read its part first, then turns each
 * nested array into typed models: contact info, specialty codes, or facilities. A key missing from
 * the JSON leaves its list as it was, which is null on a new object.
 */
package com.velvetro.cfframework.model

import org.json.JSONArray
import org.json.JSONObject

class CFContact(): CFContactBase() {

    companion object {
        const val TAG = "CFContact"

        const val PROP_CONTACT_INFO = "info"
        const val PROP_CONTACT_SPECIALTY = "specialties"
        const val PROP_CONTACT_SUB_SPECIALTY = "sub_specialties"
        const val PROP_CONTACT_AFFILIATTION = "affiliation_defs"
        const val PROP_CONTACT_OFFICE = "office_defs"
    }

    var first_name: String? = null
    var last_name: String? = null
    var middle_name: String? = null
    var suffix: String? = null
    var salutation: String? = null
    var degree: String? = null
    var mobile_phone: String? = null
    var home_phone: String? = null
    var dob: Long = 0
    var nrc_id: String? = null
    var npi_id: String? = null
    var gender: String? = null
    var professional_title: String? = null
    var years_in_practice = 0
    var info: List<CFContactInfo>? = null
    var specialties: List<CFCode>? = null
    var sub_specialties: List<CFCode>? = null
    var affiliation_defs: List<CFFacility>? = null
    var office_defs: List<CFFacility>? = null

    constructor(jso: JSONObject): this() {
        fromJSON(jso)
    }

    /**
     * Each array key is optional, but when one is present its value must be an array of objects.
     * Otherwise org.json's getJSONArray or getJSONObject throws, and the lists after it are left
     * unparsed.
     */
    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)

        // An empty array present in the JSON gives an empty list, not null.
        if (jso.has(PROP_CONTACT_INFO)) {
            val list = arrayListOf<CFContactInfo>()
            val ja = jso.getJSONArray(PROP_CONTACT_INFO)
            for (x in 0 until ja.length()) {
                list.add(CFContactInfo(ja.getJSONObject(x)))
            }
            // toList copies the entries into a read-only list, so the temporary ArrayList is not
            // shared.
            info = list.toList()
        }

        if (jso.has(PROP_CONTACT_SPECIALTY)) {
            val list = arrayListOf<CFCode>()
            val ja = jso.getJSONArray(PROP_CONTACT_SPECIALTY)
            for (x in 0 until ja.length()) {
                list.add(CFCode(ja.getJSONObject(x)))
            }
            specialties = list.toList()
        }

        if (jso.has(PROP_CONTACT_SUB_SPECIALTY)) {
            val list = arrayListOf<CFCode>()
            val ja = jso.getJSONArray(PROP_CONTACT_SUB_SPECIALTY)
            for (x in 0 until ja.length()) {
                list.add(CFCode(ja.getJSONObject(x)))
            }
            sub_specialties = list.toList()
        }

        // Affiliations and offices both parse into CFFacility, so the same facility model serves
        // both lists.
        if (jso.has(PROP_CONTACT_AFFILIATTION)) {
            val list = arrayListOf<CFFacility>()
            val ja = jso.getJSONArray(PROP_CONTACT_AFFILIATTION)
            for (x in 0 until ja.length()) {
                list.add(CFFacility(ja.getJSONObject(x)))
            }
            affiliation_defs = list.toList()
        }

        if (jso.has(PROP_CONTACT_OFFICE)) {
            val list = arrayListOf<CFFacility>()
            val ja = jso.getJSONArray(PROP_CONTACT_OFFICE)
            for (x in 0 until ja.length()) {
                list.add(CFFacility(ja.getJSONObject(x)))
            }
            office_defs = list.toList()
        }
    }
}
