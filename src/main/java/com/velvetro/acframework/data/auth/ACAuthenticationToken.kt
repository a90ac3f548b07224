/*
 * Parses the "authentication" object of an auth server response into an access token, an expiry
 * and an optional list of ACOrg entries. Assigning expires_in converts the relative lifetime into
 * absolute epoch seconds in expires_at, which shouldntHaveExpired() compares against the current
 * time. fromJSON and toJSON extend the base class's shallow serialization with the nested orgs
 * array.
 */
package com.velvetro.acframework.data.auth

import android.util.Log
import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.acframework.json.parseJSON
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

// ------------------------------ ACAuthenticationToken --------------------------------------

class ACAuthenticationToken(jsonStr: String) : JsonableBase()
{
    var access_token: String? = null
    var orgs: MutableList<ACOrg>? = null
    var expires_at = 0L                                                 // once here, its GMT Seconds Since the epoch
    var expires_in = 0                                                  // in seconds, 3600 = one hour
        set(value) {
            // For example, when now is 1,000,000 s and expires_in is 3600, expires_at becomes
            // 1,003,600.
            field = value
            val now = Date()
            expires_at = now.time / 1000 + field                        // seconds
        }

    // ---------------------------------------- init ----------------------------------------------
    init
    {
        try
        {
            // On any parse failure the error is logged and the fields keep their defaults, so
            // access_token stays null.
            val jso = parseJSON(jsonStr).getJSONObject(PROP_AUTHENTICATION)
            fromJSON(jso)
        }
        catch (jex: Exception) { Log.e(TAG, jex.message!!) }
    }

    // --------------------------------------- instance methods -----------------------------------
    @get:JsonIgnore
    val orgCode get() = if ( !orgs.isNullOrEmpty() ) orgs?.let { it[0].org_code } else null

    /**
     * Like orgCode, this reads only the first org and is null when orgs is null or empty.
     */
    @get:JsonIgnore
    val orgName get() = if ( !orgs.isNullOrEmpty() ) orgs?.let { it[0].org_name } else null

    /**
     * Any position outside 0 until size, or a null or empty list, yields null rather than
     * throwing.
     */
    fun getOrg(position: Int): ACOrg? = if ( !orgs.isNullOrEmpty() && position >= 0 && position < orgs!!.size ) orgs?.let { it[position] } else null

    override fun toString(): String
    {
        return "token=$access_token expiresAt=$expires_at orgCode=$orgCode"
    }

    @JsonIgnore
    fun shouldntHaveExpired(): Boolean
    {
        val now = Date()
        Log.i(TAG, "shouldntHaveExpired():: expires_at=" + expires_at + ", current=" + (now.time / 1000).toInt() )
        // A token without an access string is always treated as expired, whatever expires_at
        // holds.
        if ( access_token.isNullOrEmpty() ) {
            Log.e(TAG, "shouldntHaveExpired():: returning false")
            return false
        }
        Log.i(TAG, "shouldntHaveExpired():: returning " + (expires_at > (now.time / 1000).toInt()) )
        // The comparison is strict, so a token whose expiry equals the current second counts as
        // expired.
        return expires_at > (now.time / 1000).toInt()
    }

    // ------------------------------- JSON Serializable overrides ----------------------------------
    // some tokens have an orgs list and others have none, we shall use the Jsonable.fromJSONShallow()
    override fun fromJSON(jso: JSONObject)
    {
        try
        {
            fromJSONShallow(jso)
            // Orgs are optional; without the key, orgs stays null rather than becoming an empty
            // list.
            if (jso.has(PROP_ORGS) )
            {
                val jsa = jso.getJSONArray(PROP_ORGS)
                orgs = ArrayList(jsa.length())
                for (i in 0 until jsa.length())
                {
                    val org = ACOrg()
                    val jsafrag = jsa.getJSONObject(i)
                    org.fromJSON(jsafrag)
                    orgs?.add(org)
                }
            }
        }
        catch (ex: Exception) { ex.printStackTrace() }
    }

    // ------------------------------ JSON Serializable overrides -------------------------------------
    override fun toJSON(): JSONObject
    {
        try
        {
            val jso = toJSONShallow()
            // The "orgs" key is written only when the list is non-null, so a null list and an
            // empty list serialize differently.
            if ( orgs != null )
            {
                val jsa = JSONArray()
                orgs?.let {
                    for ( org in it ) {
                        jsa.put(org.toJSON())
                    }
                }
                jso.put(PROP_ORGS, jsa)
            }
            return jso
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Reached only when serialization threw, and it returns an empty object instead of
        // propagating the error.
        return JSONObject()
    }

    // ---------------------------- class status ------------------------------------------------
    companion object
    {
        // Public so that other classes can refer to the same key.
        val PROP_ORGS = "orgs"
        private const val TAG = "ACAuthenticationToken"
        private const val PROP_AUTHENTICATION = "authentication"
    }
}
