/*
 * Models one language entry of the API data: a language code, an active flag and four version ids
 * for the edit, QA, prev and published statuses, each with an optional nested CCAPIDataVerDef.
 * Parsing and serialising run the JsonableBase shallow pass and then handle the four nested defs.
 * The lookup methods map a status string to an id, a modified time or an app version string, or
 * map an id back to a status. When nothing matches they return 0, "0.0.0" or null instead of
 * throwing.
 */
package com.velvetro.ccframework.ccapi.model.data

import android.util.Log

import com.velvetro.acframework.json.JsonableBase

import java.util.Locale

import org.json.JSONObject

class CCAPIDataLanguage : JsonableBase {
    var lang: String = ""
    var active: Boolean = false
    var pub_ver: Int = 0
    var prev_ver: Int = 0
    var qa_ver: Int = 0
    var edit_ver: Int = 0
    /**
     * Stays null until fromJSON finds the matching key; while a def is null, the find* methods
     * fall back to 0 or "0.0.0".
     */
    var pub_ver_def: CCAPIDataVerDef? = null
    var prev_ver_def: CCAPIDataVerDef? = null
    var qa_ver_def: CCAPIDataVerDef? = null
    var edit_ver_def: CCAPIDataVerDef? = null

    companion object {
        private const val TAG = "CCAPIDataLanguage"
        private const val PROP_PUB_VER_DEF = "pub_ver_def"
        private const val PROP_PREV_VER_DEF = "prev_ver_def"
        private const val PROP_QA_VER_DEF = "qa_ver_def"
        private const val PROP_EDIT_VER_DEF = "edit_ver_def"

        /**
         * Status keys that every find* method compares case-insensitively; the four must stay
         * distinct because the first matching branch wins.
         */
        const val VER_PUB = "70_RELEASED"
        const val VER_PREV = "50_CL_QA"
        const val VER_QA = "30_QA"
        const val VER_EDIT = "10_EDIT"
    }
    /**
     * Parse errors are caught inside fromJSON, so bad input yields a partly filled object rather
     * than an exception.
     */
    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }
    /**
     * Runs the shallow pass first, then builds each nested def whose key exists; a missing key
     * leaves that def at its current value.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_PUB_VER_DEF)) {
                // The inner jso shadows the parameter, so only the nested object reaches
                // CCAPIDataVerDef. If the key holds a non-object, getJSONObject throws, the catch
                // logs it, and the later defs are never read.
                val jso: JSONObject = jso.getJSONObject(PROP_PUB_VER_DEF)
                pub_ver_def = CCAPIDataVerDef(jso)
            }
            if (jso.has(PROP_PREV_VER_DEF)) {
                val jso: JSONObject = jso.getJSONObject(PROP_PREV_VER_DEF)
                prev_ver_def = CCAPIDataVerDef(jso)
            }
            if (jso.has(PROP_QA_VER_DEF)) {
                val jso: JSONObject = jso.getJSONObject(PROP_QA_VER_DEF)
                qa_ver_def = CCAPIDataVerDef(jso)
            }
            if (jso.has(PROP_EDIT_VER_DEF)) {
                val jso: JSONObject = jso.getJSONObject(PROP_EDIT_VER_DEF)
                edit_ver_def = CCAPIDataVerDef(jso)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * Writes a def key only when that def is non-null, so an absent def stays an absent key on a
     * round trip; any exception discards everything built so far and returns an empty object.
     */
    override fun toJSON(): JSONObject {
        return try {
            val jso: JSONObject = toJSONShallow()
            if (pub_ver_def != null) jso.put(PROP_PUB_VER_DEF, if (pub_ver_def != null) pub_ver_def!!.toJSON() else null)
            if (prev_ver_def != null) jso.put(PROP_PREV_VER_DEF, if (prev_ver_def != null) prev_ver_def!!.toJSON() else null)
            if (qa_ver_def != null) jso.put(PROP_QA_VER_DEF, if (qa_ver_def != null) qa_ver_def!!.toJSON() else null)
            if (edit_ver_def != null) jso.put(PROP_EDIT_VER_DEF, if (edit_ver_def != null) edit_ver_def!!.toJSON() else null)
            jso
        } catch (ex: Exception) {
            ex.printStackTrace()
            JSONObject()
        }
    }

    /**
     * Recomputed from lang on every read; a blank lang gives en_US.
     */
    val locale: Locale
        get() = localeFromString(lang)

    /**
     * The match ignores case, so "30_qa" returns qa_ver; an unknown status logs an error and
     * returns 0, which callers cannot tell apart from a real id of 0.
     */
    fun findVerIdByStatus(status: String) : Int {
        return if (status.equals(VER_EDIT, ignoreCase = true)) {
            Log.i(TAG, "findVerIdByStatus() returning edit_ver $edit_ver")
            edit_ver
        } else if (status.equals(VER_QA, ignoreCase = true)) {
            Log.i(TAG, "findVerIdByStatus() returning qa_ver $qa_ver")
            qa_ver
        } else if (status.equals(VER_PREV, ignoreCase = true)) {
            Log.i(TAG, "findVerIdByStatus() returning prev_ver $prev_ver")
            prev_ver
        } else if (status.equals(VER_PUB, ignoreCase = true)) {
            Log.i(TAG, "findVerIdByStatus() returning pub_ver $pub_ver")
            pub_ver
        } else {
            Log.e(TAG, "did not find ver for status: $status")
            0
        }
    }

    /**
     * Checks edit, QA, prev, then pub, so a shared id resolves to the earliest. With edit_ver =
     * qa_ver = 5, id 5 gives VER_EDIT, and with all ids left at 0, id 0 also gives VER_EDIT. No
     * match returns null.
     */
    fun findVerStatusById(id: Int) : String? {
        return if (id == edit_ver) {
            VER_EDIT
        } else if (id == qa_ver) {
            VER_QA
        } else if (id == prev_ver) {
            VER_PREV
        } else if (id == pub_ver) {
            VER_PUB
        } else {
            Log.e(TAG, "did not find ver for id: $id")
            null
        }
    }


    /**
     * Returns the matching def's modified value, or 0 when the status is unknown or its def is
     * null.
     */
    fun findModified(status: String) : Long {
        try {
            if (status.equals(VER_EDIT, ignoreCase = true)) {
                return if (edit_ver_def != null) {
                    edit_ver_def!!.modified
                } else {
                    0
                }
            } else if (status.equals(VER_QA, ignoreCase = true)) {
                return if (qa_ver_def != null) {
                    qa_ver_def!!.modified
                } else {
                    0
                }
            } else if (status.equals(VER_PREV, ignoreCase = true)) {
                return if (prev_ver_def != null) {
                    prev_ver_def!!.modified
                } else {
                    0
                }
            } else if (status.equals(VER_PUB, ignoreCase = true)) {
                return if (pub_ver_def != null) {
                    pub_ver_def!!.modified
                } else {
                    0
                }
            } else {
                Log.e(TAG, "did not find modified for status: $status, returning 0")
            }
        } catch (e: Exception) {
            Log.e(TAG, "did not find modified for status (null def): $status, returning 0")
            e.printStackTrace()
        }
        return 0
    }

    /**
     * Falls back to "0.0.0" at each level: unknown status, null def, null app_ver_and_def or null
     * versionString.
     */
    fun findAppVer(status: String): String {
        try {
            if (status.equals(VER_EDIT, ignoreCase = true)) {
                return if (edit_ver_def != null) {
                    if (edit_ver_def!!.app_ver_and_def != null) {
                        edit_ver_def!!.app_ver_and_def!!.versionString ?: "0.0.0"
                    } else {
                        "0.0.0"
                    }
                } else {
                    "0.0.0"
                }
            } else if (status.equals(VER_QA, ignoreCase = true)) {
                return if (qa_ver_def != null) {
                    if (qa_ver_def!!.app_ver_and_def != null) {
                        qa_ver_def!!.app_ver_and_def!!.versionString ?: "0.0.0"
                    } else {
                        "0.0.0"
                    }
                } else {
                    "0.0.0"
                }
            } else if (status.equals(VER_PREV, ignoreCase = true)) {
                return if (prev_ver_def != null) {
                    if (prev_ver_def!!.app_ver_and_def != null) {
                        prev_ver_def!!.app_ver_and_def!!.versionString ?: "0.0.0"
                    } else {
                        "0.0.0"
                    }
                } else {
                    "0.0.0"
                }
            } else if (status.equals(VER_PUB, ignoreCase = true)) {
                return if (pub_ver_def != null) {
                    if (pub_ver_def!!.app_ver_and_def != null) {
                        pub_ver_def!!.app_ver_and_def!!.versionString ?: "0.0.0"
                    } else {
                        "0.0.0"
                    }
                } else {
                    "0.0.0"
                }
            } else {
                Log.e(TAG, "did not find fw_ver_and for status: $status, returning \"0.0.0\"")
                return "0.0.0"
            }
        } catch (e: Exception) {
            // Reached only if reading a def throws; the method then falls through to the final
            // "0.0.0".
            Log.e(TAG, "did not find fw_ver_and for status (null def): $status, returning \"0.0.0\"")
            e.printStackTrace()
        }
        return "0.0.0"
    }
}
