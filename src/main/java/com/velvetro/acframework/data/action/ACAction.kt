/*
 * Base type for declarative actions that a host activity runs, holding the action type, the JSON
 * it was loaded from and optional analytics data. An action is filled either from JSON through
 * fromJSON or from an acaction URL through fromURLString, and both keep a JSONObject in jso. A
 * caller then reads subclassAction, which picks a concrete subclass by type, replays jso into it
 * and sends this object's analytics, and finally calls execute on the result. The base execute
 * only logs an error and reports failure, so the subclass step must come before execute.
 */
package com.velvetro.acframework.data.action

import android.util.Log
import android.widget.Toast
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

open class ACAction(host: com.velvetro.acframework.ACHostActivity) : JsonableBase() {

    companion object {

        const val PROP_FIREBASE_EVENT = "firebaseEvent"
        private const val TAG = "ACAction"
    }

    /**
     * Fixed at construction; subclasses use it to start activities and show toasts.
     */
    val host: com.velvetro.acframework.ACHostActivity
    /**
     * Matched against the subclasses' type constants in subclassAction; a null or unmatched value
     * keeps the base class.
     */
    var type: String? = null


    /**
     * Json object used when deserialized from Json.
     */
    var jso: JSONObject? = null
        protected set

    /**
     * Set only when the JSON holds a firebaseEvent object; sendAFirebaseAnalytics reports it
     * through the host.
     */
    var firebaseEvent: com.velvetro.acframework.analytics.ACFirebaseEvent? = null

    var firebaseScreen: String? = null

    /**
     * Create a new ACAction.
     */
    init {
        this.host = host
    }

    /**
     * Create a new ACAction for the specified
     * type.
     */
    constructor(
        host: com.velvetro.acframework.ACHostActivity,
        type: String
    ) : this(host) {
        this.type = type
    }

    fun fromURLString(urlString: String?) {
        if (urlString != null) {

            // java.net.URI throws URISyntaxException on a malformed string, and nothing here
            // catches it. Only an exact, lowercase acaction scheme is handled; any other URL
            // leaves type and jso as they were.
            val uri = URI(urlString)
            val scheme = uri.scheme
            if (scheme == "acaction") {
                type = uri.authority
                val jso = JSONObject()
                jso.put("type", uri.authority)

                // The raw query keeps percent escapes, so an encoded & or = inside a value does
                // not split it; decoding happens per piece.
                val query = uri.rawQuery
                // A URL with no query has no parameters.
                val queryPieces = query?.split("&").orEmpty()
                for (i in queryPieces.indices) {
                    val piece = queryPieces[i]
                    Log.d(TAG, "Query Split $piece")
                    // A piece without "=" yields one element, so reading index 1 throws and the
                    // catch logs and skips it. Keys and values are percent-decoded after
                    // splitting, and "a=b=c" keeps only "b".
                    val keyValuePair = piece.split("=").map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
                    // Replacing + with %2B before decoding makes URLDecoder keep a literal plus
                    // instead of turning it into a space.
                    try {
                        Log.d(TAG, "setting " + keyValuePair[0] + " to " + keyValuePair[1])
                        // A repeated key replaces the earlier value, since JSONObject.put
                        // overwrites.
                        jso.put(keyValuePair[0], keyValuePair[1])
                    } catch (ex: Exception) {
                        Log.w(TAG, "could not parse " + piece + " as a pair")
                    }

                }

                // fromURLString never calls fromJSON, so firebaseEvent is not set from a URL, and
                // the JSON is applied only when subclassAction replays it.
                this.jso = jso
            }
        }
    }

    /**
     * Populate the properties of this object from json.
     */
    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)
        try {

            // Kept so subclassAction can replay the same JSON into the concrete subclass.
            this.jso = jso

            // A firebaseEvent value that is not a JSON object makes getJSONObject throw; the catch
            // only prints it, leaving firebaseEvent unset while jso is already stored.
            if (jso.has(PROP_FIREBASE_EVENT)) {
                val eventJSO = jso.getJSONObject(PROP_FIREBASE_EVENT)
                firebaseEvent = com.velvetro.acframework.analytics.ACFirebaseEvent(
                    eventJSO
                )
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Serialize this object to json.
     */
    override fun toJSON(): JSONObject {
        try {
            // Any exception is printed and an empty JSONObject is returned instead, so callers get
            // neither null nor an exception.
            return toJSONShallow()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return JSONObject()
    }

    /**
     * Override in subclasses.
     */
    open fun execute(): Boolean {
        Log.e(TAG, "Override execute() in the action: $type")
        return false
    }

    /**
     * Get the appropriate action based on the type.
     */
    open val subclassAction: ACAction get() {
        // Starts as this, so a null or unknown type falls through and the same object is returned,
        // whose execute fails.
        var action: ACAction = this
        when (type) {
            ACShowViewAction.ACTION_TYPE_SHOW_VIEW -> {
                action = ACShowViewAction(host)
            }
            ACSendEmailAction.ACTION_TYPE_SEND_EMAIL -> {
                action = ACSendEmailAction(host)
            }
            ACShareApplicationAction.ACTION_TYPE_SHARE_APPLICATION -> {
                action = ACShareApplicationAction(host)
            }
            ACDialAction.ACTION_TYPE_DIAL -> {
                action = ACDialAction(host)
            }
            ACShowMapAction.ACTION_TYPE_SHOW_MAP -> {
                action = ACShowMapAction(host)
            }
            ACAppLinkAction.ACTION_TYPE_APP_LINK -> {
                action = ACAppLinkAction(host)
            }
            ACOpenURLAction.ACTION_TYPE_OPEN_URL -> {
                action = ACOpenURLAction(host)
            }
            ACSendSMSAction.ACTION_TYPE_SEND_SMS -> {
                action = ACSendSMSAction(host)
            }
            "acShowAlert" -> {
                action = ACShowAlertAction(host)
            }
        }

        // The new instance has only host and type, so the stored jso is replayed into it to fill
        // its properties; when no type matched, this re-applies jso to this object. With a null
        // jso the instance keeps its defaults.
        jso?.let { action.fromJSON(it) }
        // Analytics come from this object's fields, not the new instance's, and are sent on every
        // read of the property, so reading it twice reports twice.
        sendAFirebaseAnalytics()
        return action
    }

    fun toast(text: String) {
        val toast = Toast.makeText(host, text, Toast.LENGTH_LONG)
        toast.show()
    }

    /**
     * Each report is skipped when its field is null.
     */
    protected fun sendAFirebaseAnalytics() {
        firebaseEvent?.let {
            host.customFirebaseEvent(it.name, it.bundle)
        }
        firebaseScreen?.let {
            host.firebaseScreen(it)
        }
    }
}
