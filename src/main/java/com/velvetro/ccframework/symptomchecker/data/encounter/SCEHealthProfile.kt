/*
 * Holds one person's health profile (birth date, self and completeness flags, allergies, gender,
 * medications and providers) and converts it to and from JSON. fromJSON and toJSON first call the
 * base class's shallow conversion, then handle the flags, gender and both lists themselves. The
 * age getters read the numeric year, month and day fields, which formatAndSetBirthdate sets
 * together with the birthdate string. addProvider replaces a provider of the same type rather than
 * adding a second one, while medications are matched by id.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.Years
import org.json.JSONArray
import org.json.JSONObject

class SCEHealthProfile : JsonableBase {
    var id: String? = null
    var name: String? = null
    var birthdate: String? = null
    var year: Int = 0
    var month: Int = 0
    var day: Int = 0
    var isSelf: Boolean = false
    var isComplete: Boolean = false
    var allergies: String? = null
    val medications: MutableList<SCEMedication> = ArrayList()
    val providers: MutableList<SCEProvider> = ArrayList()
    var gender: GenderType? = null

    /**
     * Gender is written to and read from JSON by the display string from toString ("Male",
     * "Female", "Any"), not by the enum name.
     */
    enum class GenderType private constructor(private val stringValue: String, private val intValue: Int) {
        MALE("Male", 0), FEMALE("Female", 1), ANY("Any", 2);

        override fun toString(): String {
            return stringValue
        }
    }

    constructor() {}
    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }

    /**
     * Whole years from the birth date to today. month is treated as zero-based, since 1 is added
     * to it. year, month and day must form a valid date, or Joda's LocalDate constructor throws,
     * and the default zeros do not form one.
     */
    val ageInYears: Int
        get() {
            val startDate = LocalDate(year, month + 1, day)
            val endDate = LocalDate()
            val years = Years.yearsBetween(startDate, endDate)
            return years.getYears()
        }

    // Age in days, rounded down to whole years (365 days), months (30 days) or weeks; never below 1
    val ageInDays: Int
        get() {
            // Like ageInYears, this treats month as zero-based and needs a valid date.
            val startDate = LocalDate(year, month + 1, day)
            val endDate = LocalDate()
            val days = Days.daysBetween(startDate, endDate)
            var age = days.getDays().toDouble()

            var years_d = age / 365.0

            // Strictly more than one unit moves the age to that unit. For example, 800 days is
            // 2.19 years, floored to 2, giving 730. 100 days is 3.33 months, giving 90. 20 days is
            // 2.86 weeks, giving 14.
            if (years_d > 1.0) {
                years_d = Math.floor(years_d)
                age = years_d * 365.0
            } else {
                var months_d = age / 30.0
                if (months_d > 1.0) {
                    months_d = Math.floor(months_d)
                    age = months_d * 30.0
                } else {
                    var weeks_d = age / 7.0
                    if (weeks_d > 1.0) {
                        weeks_d = Math.floor(weeks_d)
                        age = weeks_d * 7.0
                    } else if (age / 1 <= 0) {
                        age = 1.0
                    }
                }
            }

            return age.toInt()

        }

    /**
     * The month is stored unchanged in month, which the age getters treat as zero-based. The
     * birthdate string pads month and day to two digits (3 becomes "03") and joins the parts with
     * double dashes.
     */
    fun formatAndSetBirthdate(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        var m = monthOfYear.toString()

        if (m.length == 1) {
            m = "0" + m
        }

        var d = dayOfMonth.toString()
        if (d.length == 1) {
            d = "0" + d
        }
        this.birthdate = year.toString() + "--" + m + "--" + d
        this.year = year
        this.month = monthOfYear
        this.day = dayOfMonth
    }

    /**
     * Replaces the first provider whose type is the same object (===) as the new one's, keeping
     * its position. The provider is appended only when no type matches.
     */
    fun addProvider(provider: SCEProvider) {
        if (!this.providers.isEmpty()) {
            for (i in providers.indices) {
                if (providers[i].type === provider.type) {
                    providers[i] = provider
                    return
                }
            }
        }
        this.providers.add(provider)
    }

    /**
     * Only the type is compared, by reference, and only the first match is removed. Nothing
     * happens when no type matches.
     */
    fun removeProvider(provider: SCEProvider) {
        for (i in providers.indices) {
            if (providers[i].type === provider.type) {
                this.providers.removeAt(i)
                break
            }
        }
    }

    fun getProvider(providerType: SCEProvider.ProviderType): SCEProvider? {
        for (i in providers.indices) {
            if (providers[i].type === providerType) {
                return providers[i]
            }
        }

        Log.e(TAG, "getProvider:: returning null for providerType " + providerType)
        return null
    }

    fun addMedication(m: SCEMedication) {
        medications.add(m)
    }

    /**
     * Ids match case-insensitively. Because the nullable String equals treats two nulls as equal,
     * a medication without an id matches the first stored medication without an id.
     */
    fun removeMedication(m: SCEMedication) {
        for (i in medications.indices) {
            if (medications[i].id.equals(m.id, ignoreCase = true)) {
                medications.removeAt(i)
                break
            }
        }
    }

    /**
     * Replaces the first medication with an equal id in place. When none matches, the medication
     * is not added.
     */
    fun updateMedication(m: SCEMedication) {
        for (i in medications.indices) {
            if (medications[i].id.equals(m.id, ignoreCase = true)) {
                medications[i] = m
                break
            }
        }
    }

    fun getMedication(medId: String): SCEMedication? {
        for (i in medications.indices) {
            if (medications[i].id == medId) {
                return medications[i]
            }
        }

        Log.e(TAG, "getMedication:: returning null for medication " + medId)
        return null
    }

    /**
     * Each flag, list or gender is replaced only when its key is present, so missing keys keep
     * their current values. Any exception is printed and swallowed, which leaves whatever was
     * assigned before it.
     */
    override fun fromJSON(jso: JSONObject) {

        try {
            super.fromJSONShallow(jso)

            if (jso.has(PROP_SELF)) {
                isSelf = jso.getBoolean(PROP_SELF)
            }

            if (jso.has(PROP_COMPLETE)) {
                isComplete = jso.getBoolean(PROP_COMPLETE)
            }

            if (jso.has(PROP_MEDICATIONS)) {
                val medications = jso.getJSONArray(PROP_MEDICATIONS)

                // Clearing first means a repeated fromJSON does not append to the old entries.
                this.medications.clear()

                for (i in 0..medications.length() - 1) {
                    this.medications.add(SCEMedication(medications.getJSONObject(i)))
                }
            }

            if (jso.has(PROP_PROVIDERS)) {
                val providers = jso.getJSONArray(PROP_PROVIDERS)

                this.providers.clear()

                for (i in 0..providers.length() - 1) {
                    this.providers.add(SCEProvider(providers.getJSONObject(i)))
                }
            }

            if (jso.has(PROP_GENDER)) {
                val gt = jso.getString(PROP_GENDER)
                if (gt == GenderType.MALE.toString()) {
                    gender = GenderType.MALE
                } else if (gt == GenderType.FEMALE.toString()) {
                    gender = GenderType.FEMALE
                } else if (gt == GenderType.ANY.toString()) {
                    gender = GenderType.ANY
                } else {
                    // An unknown gender string is logged and the previous gender is kept.
                    Log.e(TAG, "Error setting gender fromJSON(): " + jso.getString(PROP_GENDER))
                }
            }

        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both lists are always written, as empty arrays when they have no entries, and gender is left
     * out when null. If anything throws, an empty JSONObject is returned rather than a partial
     * one.
     */
    override fun toJSON(): JSONObject {

        val jso:JSONObject
        try {
            jso = super.toJSONShallow()

            jso.put(PROP_SELF, isSelf)
            jso.put(PROP_COMPLETE, isComplete)

            val medications = JSONArray()

            for (s in this.medications) {
                medications.put(s.toJSON())
            }

            jso.put(PROP_MEDICATIONS, medications)

            val providers = JSONArray()

            for (p in this.providers) {
                providers.put(p.toJSON())
            }

            jso.put(PROP_PROVIDERS, providers)

            if (gender != null) {
                jso.put(PROP_GENDER, gender!!.toString())
            }

            return jso

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return JSONObject()
    }

    /**
     * Compares name and birthdate ignoring case, then gender by display string, then isSelf. id,
     * medications and providers are not compared. A null name or birthdate in h gives false even
     * if this profile's value is also null, and the first mismatch is logged.
     */
    fun isExactMatch(h: SCEHealthProfile): Boolean {
        if (h.name != null && h.name.equals(name, ignoreCase = true)) {
            if (h.birthdate != null && h.birthdate.equals(birthdate, ignoreCase = true)) {
                if (!h.gender?.toString().equals(gender?.toString(), ignoreCase = true)) {
                    Log.e(TAG, "h.getGender().toString():" + h.gender?.toString() + ", this.getGender().toString():" + gender?.toString())
                    return false
                } else {
                    if (h.isSelf != isSelf) {

                        Log.e(TAG, "h.isSelf:" + h.isSelf + ", this.isSelf:" + isSelf)

                        return false
                    } else {

                        Log.e(TAG, "isExactMatch():: returning true")
                        return true
                    }
                }
            } else {
                Log.e(TAG, "h.brithdate:" + h.birthdate + ", this.birthdate:" + birthdate)
                return false
            }
        } else {
            Log.e(TAG, "h.getName:" + h.name + ", this.getName:" + name)
            return false
        }
    }

    companion object {

        const val TAG = "SCEHealthProfile"

        const val PROP_SELF = "self"
        const val PROP_COMPLETE = "complete"
        const val PROP_GENDER = "gender"
        const val PROP_MEDICATIONS = "medications"
        const val PROP_PROVIDERS = "providers"
    }
}
