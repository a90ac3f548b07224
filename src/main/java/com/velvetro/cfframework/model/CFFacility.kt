package com.velvetro.cfframework.model

import android.net.Uri

import com.velvetro.acframework.json.JsonIgnore

import org.json.JSONObject

/**
 * Facility (office or location) record: the contact fields of CFContactBase plus its address, wait
 * time and parking entries; the parking array is parsed by hand after the plain fields.
 */
class CFFacility() : CFContactBase() {

    companion object {
        const val TAG = "CFFacility"

        const val PROP_PARKING = "parking"
    }

    var address: String? = null
    var address2: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var wait_time: String? = null
    var parking: List<CFDepartment>? = null

    constructor(jso: JSONObject) : this() {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        // The reflective pass fills the plain fields. Parking holds objects, so it is built by
        // hand below.
        super.fromJSON(jso)

        // Each parking entry is an object with a title and a description.
        if (jso.has(PROP_PARKING)) {
            val list = arrayListOf<CFDepartment>()
            // A parking key that holds JSON null or a non-array makes this throw, since has() is
            // still true.
            val ja = jso.getJSONArray(PROP_PARKING)
            for (x in 0 until ja.length()) {
                list.add(CFDepartment(ja.getJSONObject(x)))
            }
            // The list is stored read-only. Parking stays null, not empty, when the key is absent.
            parking = list.toList()
        }
    }

    // The address on one line, e.g. "1 Main St, Suite 2, Springfield, IL 62701"; null when no part
    // is set
    @get:JsonIgnore
    val buildAddressDisplay: String?
        get() = joinAddress(", ")

    // The same address with the street lines on lines of their own
    @get:JsonIgnore
    val multilineAddress: String?
        get() = joinAddress("\n")

    /**
     * A geo URI at the facility's coordinates (0,0 when unknown) that searches for its address.
     */
    fun buildMapUri(): String {
        // Blank coordinates become 0 so the URI stays well formed. With no coordinates and "1 Main
        // St", this gives "geo:0,0?q=1%20Main%20St".
        val lat = if (latitude.isNullOrBlank()) "0" else latitude
        val lon = if (longitude.isNullOrBlank()) "0" else longitude
        // With no address part set, the query falls back to the title, then to empty.
        return "geo:$lat,$lon?q=" + Uri.encode(buildAddressDisplay ?: title ?: "")
    }

    private fun joinAddress(separator: String): String? {
        // City and state are joined by a comma, then the zip by a space, as in "Springfield, IL
        // 62701". Blank parts drop out with their separator.
        val cityLine = listOf(
            listOf(city, state).filter { !it.isNullOrBlank() }.joinToString(", "),
            zip ?: ""
        ).filter { it.isNotBlank() }.joinToString(" ")
        // Street lines are trimmed and empty ones dropped, so the separator is never doubled.
        val text = listOf(address ?: "", address2 ?: "", cityLine)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(separator)
        // Null, not empty, when every part is blank.
        return if (text.isEmpty()) null else text
    }
}
