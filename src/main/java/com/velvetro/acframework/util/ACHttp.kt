/*
 * Sends HTTPS requests to paths appended to a fixed base URL and packs the status code, status
 * message and body text into an HttpResp. The POST and PUT overloads turn their payload into a
 * string and all funnel into one private sendPutPost, which writes it as a JSON body; GET and
 * DELETE go through sendGetDelete, which sends no body. Both read the reply with streamToString
 * and, when an exception is thrown, fall back to the connection's error stream, so HTTP error
 * statuses come back as an HttpResp rather than an exception. Every call blocks until the reply
 * arrives or the timeout passes.
 */
package com.velvetro.acframework.util

import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class ACHttp(val urlBase: String) {

    fun sendPost(path: String, jso: JSONObject, headers:Map<String, String>? = null) = sendPutPost("POST", null, path, jso, headers)

    fun sendPost(path: String, body: String, headers:Map<String, String>? = null) = sendPutPost("POST", null, path, body, headers)

    /**
     * Null map values are stored as JSONObject.NULL so the key stays in the body: mapOf("a" to
     * null) is sent as {"a":null} instead of {}.
     */
    fun sendPost(path: String, map: Map<String, Any?>, headers:Map<String, String>? = null)
        = sendPutPost("POST", null, path, JSONObject().apply{map.keys.forEach { k->put(k,map[k] ?: JSONObject.NULL)  } }, headers)

    /**
     * A null atz_tok sends no authorization header; otherwise the token goes out as a Bearer
     * value.
     */
    fun sendPost(atz_tok: String?, path: String, o: JSONObject, headers:Map<String, String>? = null) = sendPutPost("POST", atz_tok, path, o, headers)

    fun sendPut(atz_tok: String?, path: String, o: JSONObject, headers:Map<String, String>? = null) = sendPutPost("PUT", atz_tok, path, o, headers)

    private fun sendPutPost(verb: String, atz_tok: String?, path: String, o: JSONObject, headers:Map<String, String>? = null) =
        sendPutPost(verb, atz_tok, path, o.toString(), headers)

    /**
     * Headers must be set before connect(), and the body must be written and closed before the
     * status is read. If the URL or the cast fails, http stays null and the result keeps code NONE
     * with empty strings.
     */
    private fun sendPutPost(verb: String, atz_tok: String?, path: String, body: String, headers:Map<String, String>? = null): HttpResp {
        var http: HttpsURLConnection? = null
        val toReturn = HttpResp()
        try {
            val url = URL(urlBase + path)
            Log.e("authview", url.toString())
            http = url.openConnection() as HttpsURLConnection // https
            http.doInput = true
            http.doOutput = true
            http.requestMethod = verb
            http.setRequestProperty("Content-Type", "application/json")
            http.setRequestProperty("Accept", "application/json")
            // Both limits are 360000 ms, six minutes each.
            http.readTimeout = CONNECTION_TIMEOUT
            http.connectTimeout = CONNECTION_TIMEOUT
            if (atz_tok != null)
                http.setRequestProperty("authorization", "Bearer $atz_tok")
            if(headers != null)
                for(k in headers.keys)
                    // These are set after the defaults, so a caller's Content-Type or Accept
                    // replaces the JSON value.
                    http.setRequestProperty(k, headers[k])
            http.connect()
            OutputStreamWriter(http.outputStream, "UTF-8").apply {
                write(body)
                flush()
                close()
            }
            toReturn.code = http.responseCode
            // For status 400 and above this getter throws and sends control to the catch block,
            // though code was already stored above.
            val istm: InputStream = http.inputStream
            if (null != http.responseMessage) {
                toReturn.msg = http.responseMessage
            }
            val kur = streamToString(istm)
            toReturn.resp = kur
            istm.close()
        } catch (e: Exception) {
            if (http != null) {
                try {
                    val err = http.errorStream?.run {
                        (streamToString(this) ?: "ERROR_MSG_NULL in sendPutPost - catch").also { close() }
                    } ?: "unable to create error stream for: ${e.message}"
                    // If no connection was made, this throws too, and the inner catch then keeps
                    // only the exception message.
                    toReturn.code = http.responseCode
                    if (null != http.responseMessage)
                        toReturn.msg = http.responseMessage
                    toReturn.resp = err
                } catch (e: Exception) {
                    toReturn.resp = e.message ?: "ERROR_MSG_NULL in sendPutPost - catch - catch"
                }
            }
        }
        return toReturn
    }

    fun sendGet(path: String, headers:Map<String, String>? = null) = sendGet(null, path, headers)

    fun sendGet(atz_tok: String?, path: String, headers:Map<String, String>? = null): HttpResp = sendGetDelete("GET", atz_tok, path, headers)
    fun sendDelete(atz_tok: String?, path: String, headers:Map<String, String>? = null): HttpResp = sendGetDelete("DELETE", atz_tok, path, headers)

    /**
     * Unlike sendPutPost, a failure before a connection object exists is rethrown as an exception
     * instead of returned.
     */
    fun sendGetDelete(verb: String, atz_tok: String?, path: String, headers:Map<String, String>? = null): HttpResp {//response to get, and this should be useable for all responses
        var http: HttpsURLConnection? = null
        val toReturn = HttpResp()
        try {
            // Only spaces are encoded: "/find?q=a b" becomes "/find?q=a+b", and other reserved
            // characters pass through unchanged.
            val url = URL((urlBase + path).replace(' ', '+'))
            http = url.openConnection() as HttpsURLConnection
            http.requestMethod = verb
            http.readTimeout = CONNECTION_TIMEOUT
            http.connectTimeout = CONNECTION_TIMEOUT
            http.doInput = true
            if (atz_tok != null)
                http.setRequestProperty("authorization", "Bearer $atz_tok")
            if(headers != null)
                for(k in headers.keys)
                    http.setRequestProperty(k, headers[k])
            http.connect()
            val istm: InputStream = http.inputStream
            toReturn.code = http.responseCode
            if (null != http.responseMessage) {
                toReturn.msg = http.responseMessage
            }
            val kur = streamToString(istm)
            toReturn.resp = kur
            istm.close()
        } catch (e: Exception) {
            if (null == http)
                throw Exception("HTTP Was null")
            try {
                val err = http.errorStream?.run {
                    (streamToString(this) ?: "ERROR_MESSAGE_NULL in sendGetDelete - catch").also { close() }
                } ?: ""
                toReturn.code = http.responseCode
                if (null != http.responseMessage) {
                    toReturn.msg = http.responseMessage
                }
                toReturn.resp = err
            } catch (e: Exception) {
                toReturn.resp = e.message?.let { it } ?: "ERROR_MSG_NULL in sendGetDelete - catch - catch"
            }
        }
        return toReturn
    }

    /**
     * Decodes UTF-8 one character at a time; a null stream yields an empty string, never null.
     */
    private fun streamToString(istm: InputStream?): String {
        val buildRes = StringBuilder()
        istm?.run {
            val isr = InputStreamReader(this, Charsets.UTF_8)
            val r = BufferedReader(isr)
            var c = r.read()
            while (c != -1) {
                buildRes.append(c.toChar())
                c = r.read()
            }
        }
        val kurrant = buildRes.toString()
        return kurrant
    }

    companion object {
        const val CONNECTION_TIMEOUT = 6 * 60 * 1000
    }
}
