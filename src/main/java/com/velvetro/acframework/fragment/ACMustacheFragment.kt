/*
 * Renders a Mustache template into a WebView and turns link taps on that page into native actions.
 * onCreateView configures the WebView, sets the title from showViewAction and calls executeView,
 * which reads the template file, compiles it, fills it with the object from getMustacheObject and
 * loads the HTML. templateName is shared state that executeView sets before getMustacheObject
 * reads it. Link taps pass through MustacheWebViewClient into handleHref, and refresh renders the
 * page again.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velvetro.acframework.R
import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.data.ACCustomURI
import com.velvetro.acframework.data.action.ACAppLinkAction
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.samskivert.mustache.Mustache

open class ACMustacheFragment : ACBaseFragment() {

    protected var webView: WebView? = null
    /**
     * Template name without the .mustache extension, used as the key for the view factory;
     * executeView resets it on every run.
     */
    protected var templateName:String = ""

    /**
     * Looks up the data model by templateName, so it only gives a useful result after executeView
     * has set that field; it is null when there is no host or view factory.
     */
    open protected fun getMustacheObject() : Any? {
        return acHost?.viewFactory?.getACMustacheObject(templateName)
    }

    companion object {
        const val SCREEN_VIEW_NAME = "ACMustache"
        val MUSTACHE_EXT = ".mustache"
        private val TAG = "ACMustacheFrag"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Now the page
        val v = inflater.inflate(R.layout.ac_frag_mustache, container, false)

        webView = v.findViewById<View>(R.id.webview) as WebView
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webView?.settings?.allowFileAccessFromFileURLs = false
        webView?.settings?.allowUniversalAccessFromFileURLs = false
        webView?.settings?.allowFileAccess = true
        webView?.settings?.allowContentAccess = true
        webView?.webViewClient = MustacheWebViewClient()

        title = showViewAction?.title ?: ""
        // Rendering runs only after the WebView settings and client are in place, so the page load
        // and its link taps use that setup.
        executeView()

        return v
    }

    inner protected class MustacheWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (handleHref(view, url)) {
                return true // Returning true means that we "Handled" the methods.
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    open protected fun executeView() {
        // For template "menu" the file becomes menu.mustache and the key becomes menu, and
        // "menu.mustache" gives the same pair. With no action both stay empty and the blank branch
        // shows a toast.
        var htmlFilename = ""
        templateName = ""
        if (showViewAction != null) {
            htmlFilename = showViewAction?.template ?: ""
            templateName = htmlFilename
            if (!htmlFilename.endsWith(MUSTACHE_EXT)) {
                htmlFilename += MUSTACHE_EXT
            } else {
                templateName = templateName.substring(0, templateName.length - MUSTACHE_EXT.length)
            }

        }

        if (!templateName.isBlank()) {
            val acHost = acHost
            if (acHost != null) {
                val configPath = "config${'/'}mustache"
                // The template text is read from the config/mustache folder through the
                // application context; a null result is only logged, with no toast.
                val myTemplate: String? = getFileString(acHost.applicationContext, configPath, htmlFilename)
                if (myTemplate == null) {
                    Log.e(TAG, "executeView(): The template returned a null result: " + htmlFilename)
                } else {
                    // A compile error is logged and turned into null, so the else branch below
                    // reports it with a toast.
                    val tmpl = try { Mustache.compiler().compile(myTemplate) } catch (ex: Exception) { Log.e(TAG, "" + ex.message); null }
                    if (tmpl != null) {
                        Log.i(TAG, "Mustache template " + htmlFilename + " compiled")
                        try {
                            val html = tmpl.execute(getMustacheObject())
                            // The asset base URL makes relative links and resources in the
                            // template resolve against the app's assets.
                            webView?.loadDataWithBaseURL("file://${'/'}android_asset${'/'}", html, "text/html", "utf-8", null)
                        } catch (ex: Exception) {
                            toast("Mustache: unable to compile: " + ex.message)
                            Log.e(TAG, "" + ex.message)
                            ex.printStackTrace()
                        }

                    } else {
                        toast("Mustache: compile failed.")
                        Log.e(TAG, "tmpl was null")
                    }
                }
            }
        } else {
            toast("Mustache: missing template.")
            Log.e(TAG, "templateName was blank")
        }
    }


    /**
     * Returns true when the URL became a native action, so the WebView skips loading it. tel and
     * telprompt dial u.action, mailto emails u.action with an empty subject, and an applink
     * VelveTro URI opens the package named in googleplayid. A contentlink URL whose text after the
     * first 14 characters is mainMenu pops the host to root but still returns false, as does any
     * URL when there is no host.
     */
    open protected fun handleHref(view:WebView, url:String) : Boolean {
        val u = ACCustomURI(url)
        Log.e(TAG, u.toString())
        if (acHost != null) {
            if (u.protocol == "tel" || u.protocol == "telprompt") {
                // it is a phone number, so let's dial it
                val dialAction = ACDialAction(acHost!!)
                dialAction.phone = u.action
                dialAction.execute()
                return true
            } else if (u.protocol == "mailto" && u.action != null) {
                val sendEmailAction = ACSendEmailAction(acHost!!)
                sendEmailAction.addToRecipient(u.action ?: "")
                sendEmailAction.subject = ""
                sendEmailAction.execute()
                return true
            } else if (u.isVelveTroURI() && u.action != null && u.action == "applink") {
                val appLinkAction = ACAppLinkAction(acHost!!)
                appLinkAction.androidPackageName = u.getParam("googleplayid")
                appLinkAction.execute()
                return true
            } else if (url.startsWith("contentlink")) {
                val pageName = url.substring(14)
                if (pageName.equals("mainMenu", ignoreCase = true)) {
                    acHost?.popToRoot()
                }
            }
        }

        return false // then it is not handled by default action
    }

    fun refresh() {
        executeView()
    }

}
