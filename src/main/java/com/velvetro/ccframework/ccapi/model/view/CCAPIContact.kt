/*
 * Holds contact fields as plain nullable properties and builds address strings from them. Both
 * builders join the same parts in the same order and drop null parts. They differ only in the
 * separator after each street line: a space gives a single-line string, and a newline gives a
 * multi-line block.
 */
package com.velvetro.ccframework.ccapi.model.view

class CCAPIContact {
    var image_url: String? = null
    var image_id: Int = 0
    var image_def: CCAPIImageDef? = null
    var image_url2: String? = null
    var image2_id: Int = 0
    var image2_def: CCAPIImageDef? = null
    var first_name: String? = null
    var last_name: String? = null
    var middle_name: String? = null
    var salutation: String? = null
    var office_locations: String? = null
    var degree: String? = null
    var suffix: String? = null
    var ext_id: String? = null
    var ext_id2: String? = null
    var active: Boolean = false
    var title: String? = null
    var subtitle: String? = null
    var short_title: String? = null
    var description: String? = null
    var notes: String? = null
    var office_phone: String? = null
    var mobile_phone: String? = null
    var home_phone: String? = null
    var other_phone: String? = null
    var address_returns: String? = null
    var zip4: String? = null
    var insurance: String? = null
    var hours: String? = null
    var message: String? = null
    var specialties: String? = null
    var tags: String? = null
    var address: String? = null
    var address2: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var email: String? = null
    var url1: String? = null
    var url2: String? = null
    var url3: String? = null
    var iid: String? = null
    var cust1: String? = null
    var cust2: String? = null
    var cust3: String? = null
    var cust4: String? = null
    var cust5: String? = null
    var cust6: String? = null
    var cust7: String? = null
    var cust8: String? = null
    var type: String? = null
    var sub_type: String? = null
    var custom_map_url: String? = null
    var custom_map_url2: String? = null

    /**
     * Produces a one-line address, or null when no part is set.
     */
    fun buildMapAddress(): String? {
        val mapAddress = StringBuilder()

        if (address != null)
            mapAddress.append(address + " ")

        if (address2 != null)
            mapAddress.append(address2 + " ")

        // City and state are joined with a comma only when both are present. For example, "Austin"
        // and "TX" give "Austin, TX ", and a city alone gives "Austin ".
        if (city != null && state != null)
            mapAddress.append(city + ", " + state + " ")
        else if (city != null)
            mapAddress.append(city + " ")
        else if (state != null)
            mapAddress.append(state + " ")

        // zip4 is used only when zip is null, so at most one postal code appears.
        if (zip != null)
            mapAddress.append(zip)
        else if (zip4 != null)
            mapAddress.append(zip4)

        // Trimming removes the trailing space left by the last part. The predicate also drops
        // leading or trailing control characters.
        val mapAddressTrimmed = mapAddress.toString().trim { it <= ' ' }

        // Returns null when the parts are all null or blank, so callers can test for a missing
        // address instead of checking for an empty string.
        return if (mapAddressTrimmed == "") null else mapAddressTrimmed
    }

    fun buildFormattedMapAddress(): String? {
        val mapAddress = StringBuilder()

        if (address != null)
            // Street lines end in newlines here, so address "1 Main St" and city "Austin" give "1
            // Main St\nAustin" after trimming.
            mapAddress.append(address + "\n")

        if (address2 != null)
            mapAddress.append(address2 + "\n")

        if (city != null && state != null)
            mapAddress.append(city + ", " + state + " ")
        else if (city != null)
            mapAddress.append(city + " ")
        else if (state != null)
            mapAddress.append(state + " ")

        if (zip != null)
            mapAddress.append(zip)
        else if (zip4 != null)
            mapAddress.append(zip4)

        // Trimming also strips the final newline when no city, state or postal code follows the
        // street lines.
        val mapAddressTrimmed = mapAddress.toString().trim { it <= ' ' }

        return if (mapAddressTrimmed == "") null else mapAddressTrimmed
    }

    companion object {
        private const val TAG = "CCAPIContact"
    }
}
