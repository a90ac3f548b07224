/*
 * Renders a special-topic page from a SpecialTopicObj built from resource and type, which callers
 * set before the fragment starts. The analytics screen and right-nav rules are also set
 * beforehand, then onStart shows or hides the right nav and reports the screen, and onStop sets
 * the right nav again by the second rule. Links starting with "zoom:" open their image in a
 * separate web view page; all other links fall back to the base handling.
 */
package com.velvetro.ccframework.fragment.mustache

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.webkit.WebView

import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.mustache.SpecialTopicObj

class CCFragSpecialTopic : ACMustacheFragment() {
    var resource: String? = null
    var type: String? = null
    private var host: CCHostActivity? = null
    private var analyticsScreen: String? = null
    private var rightNavShowRules: RightNavShowRules? = null

    /**
     * The deprecated Activity overload is overridden too, so the host is captured on either attach
     * path.
     */
    @Suppress("DEPRECATION")
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        if (acHost is CCHostActivity) {
            host = acHost as CCHostActivity
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (acHost is CCHostActivity) {
            host = acHost as CCHostActivity
        }
    }

    /**
     * Returns null only when acHost is null; it uses acHost, not host, and passes empty strings
     * for an unset resource or type.
     */
    override fun getMustacheObject(): Any? {
        var specialTopicObj: SpecialTopicObj? = null
        if (acHost != null) {
            specialTopicObj = SpecialTopicObj(acHost!!, resource ?: "", type ?: "")
        }
        return specialTopicObj
    }

    fun setAnalyticsScreen(analyticsScreen: String) {
        this.analyticsScreen = analyticsScreen
    }

    override fun handleHref(view: WebView, url: String): Boolean {
        val handler: Boolean
        if (url.startsWith("zoom:")) {
            // The image address follows the first '?' of the zoom link
            val imageUrl = url.substring(url.indexOf("?") + 1)
            // HTML-encoding the address keeps a quote in it from ending the src attribute early.
            val body = "<html><head></head><body><img width=\"100%\" src=\"" + TextUtils.htmlEncode(imageUrl) + "\"/></body></html>"
            host?.showWebViewFragmentContent(body, "", null)
            // True tells the web view the zoom link was handled, so it does not try to load it.
            handler = true
        } else {
            handler = super.handleHref(view, url)
        }
        return handler
    }

    /**
     * With no rules set, onStart hides the right nav and onStop shows it.
     */
    fun rightNavShowRules(shouldShowNow: Boolean, shouldHideAfter: Boolean) {
        rightNavShowRules = RightNavShowRules(shouldShowNow, shouldHideAfter)
    }

    /**
     * Show or hide the right nav according to the rules, and report the analytics screen
     */
    override fun onStart() {
        super.onStart()
        // Uses host, which is null for a non-CCHostActivity host, while onStop uses acHost.
        if (rightNavShowRules != null && rightNavShowRules!!.shouldShowNow) {
            host?.showRightNav()
        } else {
            host?.hideRightNav()
        }

        // The screen is reported only when setAnalyticsScreen was called.
        if (analyticsScreen != null) {
            host?.firebaseScreen(analyticsScreen ?: "")
        }
    }

    /**
     * Show the right nav again unless the rules ask to keep it hidden
     */
    override fun onStop() {
        super.onStop()
        if (rightNavShowRules != null && rightNavShowRules!!.shouldHideAfter) {
            acHost?.hideRightNav()
        } else {
            acHost?.showRightNav()
        }
    }

    companion object {
        const val VIEW_NAME = "CCFragSpecialTopic"
        private const val TAG = "CCFragSpecialTopic"
    }

    private inner class RightNavShowRules(var shouldShowNow: Boolean, var shouldHideAfter: Boolean)
}
