/*
 * Feeds a view pager with a new CCFragModularOnboardingPage for each index. Each page gets the
 * page data, page count, listener and prefsKey that this adapter's properties hold when the page
 * is created. With no data the count is 0, so the pager shows nothing.
 */
package com.velvetro.ccframework.adapter.cc

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.velvetro.ccframework.ccapi.model.view.CCModularOnboarding
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboardingPage

/**
 * Fragment Adapter for Magazine Page content of the onboarding feature
 */
class CCModularOnboardingAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    var data: CCModularOnboarding? = null
    var nextPageListener: CCFragModularOnboarding.NextPageListener? = null
    var prefsKey: String? = null

    /**
     * Set the properties before pages are created. A page built while data is null gets only its
     * prefsKey and the idx argument.
     */
    override fun getItem(index: Int): Fragment {
        val pv: CCFragModularOnboardingPage = CCFragModularOnboardingPage()
        pv.prefsKey = prefsKey

        if (data != null) {
            pv.setData(data!!.pages.get(index))
            pv.setNumPages(data!!.size)
            if (nextPageListener != null) pv.setNextPageListener(nextPageListener!!)
        }
        val b = Bundle()
        b.putInt("idx", index)
        pv.setArguments(b)
        return pv
    }

    override fun getCount(): Int {
        return if (data != null) data!!.size else 0
    }

    companion object {
        private val TAG: String = "ModOnboardingAdapter"
    }
}
