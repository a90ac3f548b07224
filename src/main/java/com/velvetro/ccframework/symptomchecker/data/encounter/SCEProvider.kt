/*
 * Holds a provider's type, name and phone and converts it to and from JSON. Both directions call
 * the base class's shallow helpers first, then handle the type key by hand through the enum's
 * string form.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * Structured Class for a Provider
 */
class SCEProvider : JsonableBase {

    var type: ProviderType? = null

    var name: String? = null

    var phone: String? = null

    /**
     * No args constructor
     */
    constructor() : super()

    /**
     * Creates a SCEProvider instance from JSON
     *
     * @param jso the JSON to read the provider from
     */
    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    /**
     * Only the exact strings PrimaryCare and Dentist set the type; any other value is logged and
     * leaves type as it was. A failure partway through is printed and swallowed, so fields read
     * before it stay set.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_TYPE)) {
                val typeString = jso.getString(PROP_TYPE)
                if (typeString == ProviderType.PRIMARYCARE.toString()) {
                    this.type = ProviderType.PRIMARYCARE
                } else if (typeString == ProviderType.DENTIST.toString()) {
                    this.type = ProviderType.DENTIST
                } else {
                    Log.e(TAG, "Error setting provider fromJson(): " +
                            jso.getString(PROP_TYPE))
                }
            }
        } catch (jsonException: Exception) {
            jsonException.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val result = toJSONShallow()
            // A null type goes to JSONObject.put as null, which org.json treats as removing the
            // key, so no type entry is written.
            result.put(PROP_TYPE, this.type?.toString())
            return result
        } catch (e: Exception) {
            e.printStackTrace()
            return JSONObject()
        }
    }

    enum class ProviderType constructor(private val stringValue: String, private val intValue: Int)

    {
        PRIMARYCARE("PrimaryCare", 0),
        DENTIST("Dentist", 1);

        override fun toString(): String {
            return stringValue
        }
    }

    companion object {
        const val TAG = "SCEProvider"
        const val PROP_TYPE = "type"
    }
}
