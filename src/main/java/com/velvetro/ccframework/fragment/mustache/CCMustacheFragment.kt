package com.velvetro.ccframework.fragment.mustache

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.velvetro.acframework.analytics.ACFirebaseEvent
import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.asset.stringToJSONObj
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.ccapi.model.view.CCAPIMustacheTemplate
import com.google.gson.Gson
import com.samskivert.mustache.Mustache
import java.io.Reader
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Renders an API-supplied template inside the shared master page and turns "acaction" links tapped
 * in the page into CCAction executions.
 */
open class CCMustacheFragment : ACMustacheFragment() {

    private var ccapiMustacheTemplate: CCAPIMustacheTemplate? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // INVOKE THROUGH SUPERCLASS
        val v = super.onCreateView(inflater, container, savedInstanceState)

        try {
            acHost?.setTitle(ccapiMustacheTemplate?.title)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return v
    }

    override fun executeView() {

        // STEP 1: grab 'master' mustache template
        val masterTemplate = getFileString(acHost, "config/mustache", "master.mustache") ?: ""

        // STEP 2: establish custom resolver, resolving only the style and body partials of the api template
        val amc = Mustache.compiler().withLoader(object : Mustache.TemplateLoader {
            override fun getTemplate(name: String?): Reader? {

                return when (name) {
                    "ccstyle" -> {
                        // The master template pulls this in as the "ccstyle" partial; StringReader
                        // throws on a null style, and that surfaces in the catch around compile.
                        StringReader(ccapiMustacheTemplate?.style)
                    }
                    "body" -> {
                        Log.i(TAG, "returning body:" + ccapiMustacheTemplate?.body)

                        StringReader(ccapiMustacheTemplate?.body)
                    }
                    else -> {
                        // Returning null for any other partial name makes the Mustache compiler
                        // fail, so the master may only reference "ccstyle" and "body".
                        Log.e(TAG, "executeView().getTemplate():: returning NULL")
                        null
                    }
                }
            }
        })

        // STEP 3: generate full html page and load it into the web view
        try {
            // The master template is compiled fresh on each call, so edits to the template or
            // partials take effect on the next executeView.
            val result = amc
                    .compile(masterTemplate).execute(getMustacheObject())

            val webView = this.webView
            // The asset base URL lets relative links in the generated HTML resolve against files
            // bundled in the app's assets.
            webView?.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", null)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any render failure is shown to the user as a toast of the exception message instead
            // of leaving a blank page.
            toast("" + e.message)
        }

    }

    private fun parseAction(actionString: String?): Map<String, String>? {

        var query_pairs: MutableMap<String, String>? = null

        val uriAction = Uri.parse(actionString)
        val host = uriAction.authority


        try {
            query_pairs = splitQuery(uriAction)
            // Written after the query is split, so a query parameter named "type" is always
            // overwritten by the authority.
            query_pairs["type"] = host ?: ""
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return query_pairs
    }

    fun stringToCCAction(input: String?): JSONObject? {

        // STEP 1: parse the action string into a map of its query parameters
        val input_map: Map<String, String>? = parseAction(input)
        // The analytics event is built only when the action carries an "item" parameter.
        val item_iid = input_map?.get("item")

        // build an analytics event for the selected item
        var jobjFirebaseEvent: JSONObject? = null
        if (item_iid != null) {
            val jarrBundles = JSONArray()
            val jobjTitleParam = JSONObject()
            val jobjIIDParam = JSONObject()

            try {
                val title = ccapiMustacheTemplate?.title
                jobjTitleParam.put(ACFirebaseEvent.PROP_PARAMETER_NAME, "title")
                jobjTitleParam.put(ACFirebaseEvent.PROP_PARAMETER_VALUE, title)

                jobjIIDParam.put(ACFirebaseEvent.PROP_PARAMETER_NAME, "item")
                jobjIIDParam.put(ACFirebaseEvent.PROP_PARAMETER_VALUE, item_iid)

                jarrBundles.put(jobjTitleParam)
                jarrBundles.put(jobjIIDParam)

                val jobjEvent = JSONObject()

                jobjEvent.put(ACFirebaseEvent.PROP_PARAMETER_NAME, "select_from_webview")
                jobjEvent.put(ACFirebaseEvent.PROP_BUNDLE, jarrBundles)
                jobjFirebaseEvent = jobjEvent
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        // STEP 2: convert map to json string
        val mapToString = Gson().toJson(input_map)

        // STEP 3: convert json string to JSONObject
        val jsonAction = stringToJSONObj(mapToString)

        // An action without an item, or one whose JSON failed to parse, is returned without a
        // "firebaseEvent" entry.
        if (jobjFirebaseEvent != null && jsonAction != null) {
            try {
                // attach the analytics event to the action
                jsonAction.put("firebaseEvent", jobjFirebaseEvent)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        return jsonAction
    }

    override fun handleHref(view: WebView, url: String): Boolean {

        // Only URLs starting with the "acaction" scheme are handled here; every other href goes to
        // the superclass.
        if (url.startsWith("acaction")) {

            // STEP 1: cast activity host as CCHostActivity
            val ccHost = acHost as CCHostActivity?

            // STEP 2: return default response if ccHost is null
            // DEV NOTE: a return of 'true' prevents the page from redirecting to the href in browser
            if (ccHost == null)
                // Returning false lets the WebView follow the href normally.
                return false

            // STEP 3: construct acaction from string given
            val ccaction = CCAction(ccHost)
            val ccActionJSON = stringToCCAction(url)

            // STEP 4: leave immediately if action could not be constructed
            if (ccActionJSON == null)
                return false

            // STEP 5: populate action from json
            ccaction.fromJSON(ccActionJSON)

            // STEP 6: execute action
            ccaction.subclassAction.execute()

            // True tells the WebView that the click was consumed, so it does not navigate.
            return true
        } else {
            return super.handleHref(view, url)
        }


    }

    fun setCcapiMustacheTemplate(ccapiMustacheTemplate: CCAPIMustacheTemplate) {
        this.ccapiMustacheTemplate = ccapiMustacheTemplate
    }

    companion object {

        const val VIEW_NAME = "CCWebview"
        private const val TAG = "CCMustacheFragment"

        // splits a uri query into url-decoded key/value pairs
        @Throws(UnsupportedEncodingException::class)
        private fun splitQuery(url: Uri): MutableMap<String, String> {

            val query_pairs = LinkedHashMap<String, String>()
            val query = url.encodedQuery
            // Trailing empty segments are dropped, so "a=1&" yields one pair. An empty segment in
            // the middle is still processed.
            val pairs = query?.split("&".toRegex())?.dropLastWhile { it.isEmpty() }

            if (pairs != null) {
                for (pair in pairs) {
                    // A pair with no "=" gives -1 here and is kept as a key with an empty value.
                    val idx = pair.indexOf("=")
                    val key = URLDecoder.decode(if (idx >= 0) pair.substring(0, idx) else pair, "UTF-8")
                    val value = if (idx >= 0) URLDecoder.decode(pair.substring(idx + 1), "UTF-8") else ""
                    Log.i(TAG, "key=$key :: value=$value")
                    // A repeated key keeps its last value, while LinkedHashMap keeps the
                    // first-seen order of keys.
                    query_pairs[key] = value
                }
            }

            return query_pairs
        }
    }

}
