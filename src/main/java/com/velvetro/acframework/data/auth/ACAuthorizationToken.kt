/*
 * Reads an authorization token from the "authorization" object of a JSON string and writes it back
 * to JSON, tracking when it expires. The constructor parses the string and hands that object to
 * fromJSON, which copies the flat fields through the base class's shallow routine and then reads
 * the two string-list fields on their own; toJSON does the same in reverse. Parse failures are
 * logged, and the fields keep their defaults.
 */
package com.velvetro.acframework.data.auth

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.acframework.json.createJSONArray
import com.velvetro.acframework.json.getStringArray
import com.velvetro.acframework.json.parseJSON
import java.util.Date
import org.json.JSONObject

/**
 * Authorization token read from the "authorization" object of a JSON string.
 **/
class ACAuthorizationToken : JsonableBase {
    var access_token: String?   = null
    var expires_in: Int         = 0
        set(x) { field = x
            // Assigning expires_in turns a lifetime in seconds into an absolute epoch-second
            // deadline; for example, 3600 assigned at second 1,000,000 gives expires_at 1,003,600.
            expires_at = Date().getTime() / 1000 + x
        }
    /**
     * The absolute expiry in epoch seconds; only the expires_in setter and setExpires_at write it.
     */
    var expires_at: Long        = 0  //use this
        private set
        get() = field
    var user_id: String?        = null
    var role_list: List<String>?                = null
        private set
        get() = field
    var org_privileges: List<String>?            = null
        private set
        get() = field
    var org_code: String?              = null

    constructor(jsonStr: String) : super() {
        //get the authorization object
        try {
            // getJSONObject throws when the authorization key is missing, and the catch then
            // leaves every field at its default, so shouldntHaveExpired reports false.
            val tokenObj = parseJSON(jsonStr).getJSONObject(PROP_AUTHORIZATION)
            fromJSON(tokenObj)
        }catch(e: Exception) {
            Log.e(TAG, ""+e.message)
        }
    }

    /**
     * Sets an absolute expiry directly, without the expires_in calculation.
     */
    fun setExpires_at(x: Int) { expires_at = x.toLong() }

    fun shouldntHaveExpired() : Boolean {
        val current_date_and_time = Date()
        Log.i(TAG, "shouldntHaveExpired():: expires_at=${expires_at}, current=${(current_date_and_time.getTime()/1000L).toInt()}")
        // Without a token the result is false, whatever expires_at holds; otherwise it is true
        // only while the deadline is strictly in the future, so a token that expires this very
        // second counts as expired.
        if (access_token.isNullOrEmpty())
        {
            Log.e(TAG, "shouldntHaveExpired():: returning false")
            return false
        }
        else
        {
            Log.i(TAG, "shouldntHaveExpired():: returning ${(expires_at > (current_date_and_time.getTime()/1000L).toInt())}")
            return (expires_at > (current_date_and_time.getTime()/1000L).toInt()) //expires_at in future returns true
        }
    }

    override fun toString(): String {
        // This calls shouldntHaveExpired, so each toString also writes its log lines.
        return "token=${access_token} expiresAt=${expires_at} userId=${user_id} shouldntHaveExpired=${shouldntHaveExpired()}"
    }

    override
    fun fromJSON(jso: JSONObject) {
        try {
            // Any exception stops the remaining steps and is only logged, so the list fields may
            // stay unset.
            fromJSONShallow(jso)
            //special handling for any property that is itself an object or array to avoid ambiguity

            if (jso.has(PROP_ROLE_LIST)) role_list = getStringArray(jso, PROP_ROLE_LIST)
            if (jso.has(PROP_ORG_PRIVILEGES)) org_privileges = getStringArray(jso, PROP_ORG_PRIVILEGES)
        } catch (e: Exception) {
            Log.e(TAG, e.message!!)
        }
    }

    override
    fun toJSON() : JSONObject {
        try {
            val jso = super.toJSONShallow()

            //special handling for any property that is itself an object or array to avoid ambiguity

            role_list?.let{jso.put(PROP_ROLE_LIST, createJSONArray(it))}
            org_privileges?.let{jso.put(PROP_ORG_PRIVILEGES, createJSONArray(it))}

            return jso
        } catch (e: Exception) {
            Log.e(TAG, ""+e.message)
            // On failure an empty object is returned instead of a partly filled one.
            return JSONObject()
        }
    }

    companion object //static stuff
    {
        private const val TAG = "ACAuthorizationToken"

        private const val PROP_ROLE_LIST = "role_list"
        private const val PROP_ORG_PRIVILEGES = "org_privileges"

        //object
        private const val PROP_AUTHORIZATION = "authorization"
    }
}
