/*
 * Shows the first-launch disclaimer screen in a web view rendered from a mustache object, with
 * buttons to accept it, open the full disclaimer or open the privacy policy. onAttach stores the
 * host only when it is a CCHostActivity, and getMustacheObject and onCreateView then read the
 * host's API config flag omit_initial_disclaimer to pick the disclaimer object and decide whether
 * the full-disclaimer button shows. Accepting records it on the host and makes the tile menu the
 * new navigation root. Link clicks inside the web view go through handleHref by way of the inner
 * client.
 */
package com.velvetro.ccframework.fragment.mustache

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.mustache.DisclaimerObj
import com.velvetro.ccframework.mustache.InitialDisclaimerObj
import com.velvetro.acframework.R as AcR
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

class CCFragInitialDisclaimer: ACMustacheFragment() {
    /**
     * Stays null when the attached host is not a CCHostActivity; onCreateView then skips all setup
     * and only logs.
     */
    private var host: CCHostActivity? = null
    private var btnPrivacyPolicy: LinearLayout? = null
    private var btnPrivacyPolicyIcon: TextView? = null
    private var iconBtnAccept: TextView? = null
    private var btnAccept: LinearLayout? = null
    protected var btnFullDisclaimer: LinearLayout? = null
    protected var iconBtnFullDisclaimer: TextView? = null
    /**
     * Set in onCreateView and read only when the privacy button is clicked, so the listener sees
     * the value current at click time.
     */
    private var privacyPolicyUrl: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (acHost is CCHostActivity) {
            host = acHost as CCHostActivity
        }
    }

    /**
     * Returns null without a host. Only the flag value "true" in any letter case picks
     * DisclaimerObj; a missing config defaults to "false", so "TRUE" gives DisclaimerObj while a
     * null config or "no" gives InitialDisclaimerObj.
     */
    override fun getMustacheObject(): Any? {
        var disclaimerObj: ACMustacheObj? = null
        if (host != null) {
            val omitDisclaimer: String = host!!.apiContentProvider?.apiAppConfig?.omit_initial_disclaimer ?: "false"
            if (omitDisclaimer.equals("true", ignoreCase = true)) {
                disclaimerObj = DisclaimerObj(host!!)
            } else {
                disclaimerObj = InitialDisclaimerObj(host!!)
            }
        }
        return disclaimerObj
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val tileMenuView: View = inflater.inflate(R.layout.ac_frag_disclaimer, container, false)

        // Local copy lets the click listeners below capture a non-null host without repeated null
        // checks.
        val localHost = host
        if (localHost != null) {
            privacyPolicyUrl = localHost.ccAppConfig?.privacy_policy_url

            val showViewAction = showViewAction
            // An absent show-view action or title yields an empty title, which is set both here
            // and on the host.
            val title: String = showViewAction?.title ?: ""

            this.title = title
            localHost.title = this.title
            localHost.hideLeftNav()
            localHost.setFirstLaunch()
            // JavaScript and the custom client are set before executeView runs at the end, so
            // links in the rendered content reach handleHref.
            webView = tileMenuView.findViewById(R.id.webview_disclaimer) as WebView?
            webView?.settings?.javaScriptEnabled = true
            webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
            webView?.webViewClient = MustacheWebViewClient()

            btnPrivacyPolicy = tileMenuView.findViewById(R.id.btn_privacy_policy) as LinearLayout?
            btnPrivacyPolicyIcon = tileMenuView.findViewById(R.id.btn_privacy_policy_icon) as TextView?
            iconBtnAccept = tileMenuView.findViewById(R.id.btn_accept_icon) as TextView?
            btnAccept = tileMenuView.findViewById(R.id.btn_accept) as LinearLayout?
            btnFullDisclaimer = tileMenuView.findViewById(R.id.btn_full_disclaimer) as LinearLayout?
            iconBtnFullDisclaimer = tileMenuView.findViewById(R.id.btn_full_disclaimer_icon) as TextView?

            iconBtnAccept?.typeface = localHost.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnAccept?.text = localHost.getIcon(ICONSET_FONTAWESOME, "fa-check-circle-o")

            iconBtnFullDisclaimer?.typeface = localHost.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnFullDisclaimer?.text = localHost.getIcon(ICONSET_FONTAWESOME, "fa-info-circle")

            // Acceptance is recorded before navigating; ROOT mode with the four slide animators
            // makes the tile menu the new root.
            btnAccept?.setOnClickListener {
                Log.e("InitialDisclaimer", "btnAccept")
                localHost.acceptDisclaimer()
                val tileMenu = CCFragTileMenu()
                localHost.showFragment(tileMenu, ACTransactionConfig(ACBaseFragment.NavMode.ROOT,
                        AcR.animator.frag_slide_left, AcR.animator.frag_slide_out_left,
                        AcR.animator.frag_slide_right, AcR.animator.frag_slide_out_right))
            }
            // Builds a fresh show-view action with the "disclaimer" template and a localized
            // title, then pushes the full disclaimer on top of this screen.
            btnFullDisclaimer?.setOnClickListener {
                val showViewAction = ACShowViewAction(localHost)
                showViewAction.template = "disclaimer"
                showViewAction.title = localHost.getString(R.string.title_disclaimer)
                val disclaimer = CCFragDisclaimer()
                disclaimer.showViewAction = showViewAction
                localHost.showFragment(disclaimer, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }

            btnPrivacyPolicyIcon?.typeface = localHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnPrivacyPolicyIcon?.text = localHost.getIcon(ICONSET_FONTAWESOME, "fa-info-circle")
            btnPrivacyPolicy?.setOnClickListener {
                val privacyShowAction = ACOpenURLAction(localHost)
                privacyShowAction.url = privacyPolicyUrl
                privacyShowAction.execute()
            }

            // Same flag test as getMustacheObject, so the full-disclaimer button is hidden exactly
            // when the plain DisclaimerObj is the one rendered.
            val omitDisclaimer = localHost.apiContentProvider?.apiAppConfig?.omit_initial_disclaimer ?: "false"
            if (omitDisclaimer.equals("true", ignoreCase = true)) {
                btnFullDisclaimer?.visibility = View.GONE
            }

            localHost.setRightNavToTutorial()

            executeView()
        } else {
            // Without a host the inflated layout is returned with no listeners, icons or content.
            Log.e("InitialDisclaimer", "HOST WAS NULL!")
        }

        return tileMenuView
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning to this screen reports it again.
        host?.firebaseScreen(host?.getString(R.string.analytics_screen_initial_disclaimer))
    }
    companion object {
        private const val TAG = "InitialDisclaimer"
    }

    /**
     * Returning true from shouldOverrideUrlLoading stops the web view from loading the URL itself,
     * so handleHref decides which links stay in the page.
     */
    protected inner class MustacheWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleHref(view, url)
        }
    }
}
