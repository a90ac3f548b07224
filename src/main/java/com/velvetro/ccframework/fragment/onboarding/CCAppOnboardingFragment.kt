/*
 * Fills a tutorial pager with pages from an onboarding group and reports open and dismiss events
 * to analytics. makeAdapter builds the adapter only when the host is a CCHostActivity and both the
 * group and its onboards list are set. Otherwise it returns null. onboardGroup and
 * isVersionSpecific should be set before the base fragment asks for the adapter or fires
 * analytics, since both read them.
 */
package com.velvetro.ccframework.fragment.onboarding

import android.util.Log
import com.velvetro.acframework.fragment.ACTutorialFragment
import com.velvetro.acframework.fragment.ACTutorialPageAdapter
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.CCAppOnboardingAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIDataOnboardGroup

class CCAppOnboardingFragment : ACTutorialFragment() {

    var onboardGroup: CCAPIDataOnboardGroup? = null
    var isVersionSpecific: Boolean = false

    override fun makeAdapter(): ACTutorialPageAdapter? {
        val host = acHost as? CCHostActivity

        if (host != null) {


            if (onboardGroup == null) { Log.e(TAG, "onboardGroup WAS NULL!!!") }
            else {
                Log.e(TAG, "onboradGroup was ${onboardGroup?.name}")
            }

            if (onboardGroup != null) {
                // pageCount takes the list size, or 0 when the list is null, and is set before the
                // adapter is built.
                pageCount = onboardGroup!!.onboards?.size ?: 0
                val onboards = onboardGroup!!.onboards

                // construct adapter
                return if (onboards != null) CCAppOnboardingAdapter(host, onboards) else null
            } else {
                return null
            }
        }

        return null
    }

    override fun openAnalytics() {
        (acHost as? CCHostActivity)?.firebaseScreen(getString(R.string.analytics_screen_application_onboarding))

        // Only version-specific onboarding logs an open event. With a null group or iid, toString
        // yields the text "null".
        if (isVersionSpecific)
            acHost?.firebaseEvent("show_version_onboarding",
                    Pair("onboard_group", onboardGroup?.iid.toString()))
    }

    override fun closeAnalytics() {

        var title: String? = null
        try {
            // Reads the title of the page at currPage. Any exception in the lookup leaves title
            // null, so no dismiss event is sent.
            val currentPage = adapter?.getViewPage(currPage)
            title = currentPage?.title
        }
        catch (x: Exception) {
            x.printStackTrace()
        }

        if (title != null) {
            if (isVersionSpecific)
                acHost?.firebaseEvent("dismiss_version_onboarding",
                        Pair("onboard_group", onboardGroup?.iid.toString()),
                        Pair("title", title))
            else
                acHost?.firebaseEvent("dismiss_onboarding",
                        Pair("title", title))
        }

    }


    companion object {

        private const val TAG = "CCAppOnbardingFrag"
    }
}
