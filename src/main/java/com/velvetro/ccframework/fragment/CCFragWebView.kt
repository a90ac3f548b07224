/*
 * Hosts a WebView that shows either a remote URL or an HTML string with a base URL. loadUrl and
 * loadData store their arguments and load them straight away if the view already exists. If they
 * are called before onCreateView, the stored values are loaded when the view is created, so either
 * call order works. An empty url or data string means that source is skipped.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.velvetro.ccframework.R

class CCFragWebView : CCBaseFragment() {
    private var url = ""
    private var data = ""
    private var base: String? = null
    private val callTitle: String = ""
    private var webView: WebView? = null
    private var phone: String? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.ac_frag_webview, container, false)
        webView = view.findViewById<View>(R.id.web_view) as? WebView
        if (webView != null) {
            val vWebSettings = webView!!.settings
            vWebSettings.javaScriptCanOpenWindowsAutomatically = true
            val settings = vWebSettings
            settings.javaScriptEnabled = true
            val webSettings = vWebSettings
            webSettings.domStorageEnabled = true
            val settings2 = vWebSettings
            settings2.allowFileAccessFromFileURLs = false
            val settings1 = vWebSettings
            settings1.allowUniversalAccessFromFileURLs = false
            val settings3 = vWebSettings
            settings3.allowFileAccess = true
            val settings4 = vWebSettings
            settings4.allowContentAccess = true
            webView!!.requestFocusFromTouch()
            // Only URL loads get overview mode, a wide viewport and zoom controls; HTML data loads
            // keep the defaults.
            if (url.length > 0) {
                val settings5 = webView!!.settings
                settings5.loadWithOverviewMode = true
                val settings6 = webView!!.settings
                settings6.useWideViewPort = true
                val settings7 = webView!!.settings
                settings7.builtInZoomControls = true
                webView!!.loadUrl(url)
            }
            // If both url and data are set, the data load is issued after the URL load.
            if (data.length > 0) {
                webView!!.loadDataWithBaseURL(base, data, "text/html", "utf-8", null)
            }
        }
        return view
    }

    /**
     * The title is set after the load call, and it is set even when there is no view yet.
     */
    fun loadData(data: String, title: String, base: String) {
        this.data = data
        this.base = base
        val vWebView = webView
        vWebView?.loadDataWithBaseURL(base, data, "text/html", "utf-8", null)
        this.title = title
    }

    fun loadUrl(url: String, title: String) {
        this.url = url
        val vWebView = webView
        vWebView?.loadUrl(url)
        this.title = title
    }
}
