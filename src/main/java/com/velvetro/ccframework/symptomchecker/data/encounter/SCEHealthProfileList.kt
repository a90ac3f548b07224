/*
 * Keeps an ordered list of health profiles, looks them up by id, and adds, removes and replaces
 * them. The whole list is read and written as JSON, and loaded from and saved to a cache file
 * through the base class. Adding or updating a profile marked as self clears the self flag on
 * every other profile whose id differs.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.content.Context
import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

class SCEHealthProfileList : JsonableBase {
    var profiles: MutableList<SCEHealthProfile> = ArrayList()

    constructor():super()

    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }

    /**
     * Ids match ignoring case and the first match wins. A null id, or an id with no match, is
     * logged and gives null.
     */
    fun getHealthProfile(id: String?): SCEHealthProfile? {
        if (id == null) {
            Log.e(TAG, "getHealthProfile:: returning null with cause id == null")
            return null
        }
        for (p in profiles) {
            if (p.id.equals(id, ignoreCase = true)) {
                return p
            }
        }

        Log.e(TAG, "getHealthProfile:: returning null for id " + id + " with cause id not found in list")
        return null
    }

    /**
     * There is no duplicate check, so a profile whose id is already stored is appended again. The
     * self-flag pass skips every profile with the same id, including the one just added.
     */
    fun addHealthProfile(profile: SCEHealthProfile) {
        this.profiles.add(profile)

        if (profile.isSelf) {
            for (p in this.profiles) {
                if (p.id != profile.id) {
                    p.isSelf = false
                }
            }
        }
    }

    fun removeHealthProfile(profile: SCEHealthProfile) {
        for (i in profiles.indices) {
            if (profiles[i].id.equals(profile.id, ignoreCase = true)) {
                this.profiles.removeAt(i)
                break
            }
        }
    }

    /**
     * Replaces the first profile with an id that is equal ignoring case. When none matches,
     * nothing is added, but the self-flag pass still runs.
     */
    fun updateHealthProfile(profile: SCEHealthProfile) {
        for (i in profiles.indices) {
            if (profiles[i].id.equals(profile.id, ignoreCase = true)) {
                this.profiles[i] = profile
                break
            }
        }

        if (profile.isSelf) {
            for (i in profiles.indices) {
                if (profiles[i].id != profile.id) {
                    profiles[i].isSelf = false
                }
            }
        }
    }

    fun size(): Int {
        return profiles.size
    }

    override fun fromJSON(jso: JSONObject) {

        try {
            super.fromJSONShallow(jso)

            if (jso.has(PROP_PROFILES)) {
                val profiles = jso.getJSONArray(PROP_PROFILES)

                // A new list sized to the array replaces the old one, so loading does not merge
                // with the current profiles. Without the key, the list is left as it is.
                this.profiles = ArrayList(profiles.length())

                for (i in 0..profiles.length() - 1) {
                    this.profiles.add(SCEHealthProfile(profiles.getJSONObject(i)))
                }
            }

        } catch ( e:Exception) {
            e.printStackTrace()
        }

    }

    override fun toJSON(): JSONObject {

        try{

            val jso = super.toJSONShallow()

            val profiles = JSONArray()

            for (p in this.profiles) {
                profiles.put(p.toJSON())
            }

            jso.put(PROP_PROFILES, profiles)

            return jso

        } catch ( e: Exception) {
            e.printStackTrace()

        }
        return JSONObject()
    }

    /**
     * Uses the file name profiles.json and the directory name userdata, the same directory name
     * the pharmacy uses.
     */
    fun load(ctx: Context) {
        super.load(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME+".json")
    }

    fun save(ctx: Context) {


        super.save(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME+".json")
    }

    companion object {

        private const val TAG = "SCEHealthProfileList"

        const val PROP_PROFILES = "profiles"

        const val CACHE_FILE_NAME = "profiles"
        const val CACHE_DIR_NAME = "userdata"
    }
}
