/*
 * Holds one HTTP result (status code, status message and raw body) and parses the body as JSON on
 * demand; code NONE (0) means no status was obtained.
 */
package com.velvetro.acframework.util

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class HttpResp(var code:Int = NONE, var msg:String = "", var resp:String = "") {

    /**
     * On a parse failure or a non-object value, returns an object holding "object-error" with the
     * exception message instead of throwing.
     */
    fun asJSONObject() =
        try { JSONTokener(resp).nextValue() as JSONObject } catch (e:Exception) { e.printStackTrace(); JSONObject().put("object-error", e.message) }

    /**
     * On failure the array is empty, so no entry is mistaken for a result.
     */
    fun asJSONArray() =
        try { JSONTokener(resp).nextValue() as JSONArray } catch (e:Exception) { e.printStackTrace(); JSONArray() }

    override fun toString() = "$code $msg $resp"

    companion object {
        private const val mod = "HttpResp"
        val NONE = 0
        val OK = 200
        val BAD_REQUEST = 400
        val UNAUTHORIZED = 401
        val FORBIDDEN = 403
        val NOT_FOUND = 404
        val INTERNAL_SERVER_ERROR = 500
    }
}
