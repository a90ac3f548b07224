/*
 * Reuses the tutorial pager as it is, passing the host and pages to ACTutorialPageAdapter, and
 * changes only the fragment type used for each page.
 */
package com.velvetro.ccframework.adapter.cc

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACViewPage
import com.velvetro.acframework.fragment.ACTutorialPageAdapter
import com.velvetro.acframework.fragment.ACTutorialPageFragment
import com.velvetro.ccframework.fragment.onboarding.CCAppOnboardingPageFragment

/**
 * Just iterates ACTutorialPageAdapter with a specific page class doing the work
 */
class CCAppOnboardingAdapter
    (
        host: ACHostActivity,
        tutorial: List<ACViewPage>
    ) :
    ACTutorialPageAdapter(host, tutorial) {
    // Returns a new CCAppOnboardingPageFragment on each call.
    protected override fun makePage(): ACTutorialPageFragment {
        return CCAppOnboardingPageFragment()
    }
}
