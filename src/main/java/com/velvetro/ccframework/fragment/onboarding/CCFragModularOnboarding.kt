/*
 * Shows a paged onboarding flow in a ViewPager, fed by data read from a locale-specific config
 * folder. setData, setPrefsKey and setAnalyticsScreen should be called before onCreateView,
 * because that method copies data and prefsKey into a new adapter once, and later changes do not
 * reach it. NextPageListener is handed to the adapter and moves the pager one page forward. If
 * that throws IndexOutOfBoundsException, the listener treats it as the end and calls the host's
 * back press. onStart logs a screen view only when an analytics screen was set.
 */
package com.velvetro.ccframework.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.CCModularOnboardingAdapter
import com.velvetro.ccframework.ccapi.model.view.CCModularOnboarding
import com.velvetro.ccframework.fragment.CCBaseFragment

class CCFragModularOnboarding : CCBaseFragment() {

    private var adapter: CCModularOnboardingAdapter? = null
    private var pager: ViewPager? = null
    private var data: CCModularOnboarding? = null
    private var prefsKey: String? = null
    private var analyticsScreen: String? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // INVOKE THROUGH SUPERCLASS
        super.onCreateView(inflater, container, savedInstanceState)

        // The view returned by super is discarded, so the inflated ViewPager is the fragment's
        // whole view.
        pager = inflater.inflate(R.layout.ac_frag_mod_onboarding, container, false) as ViewPager
        adapter = CCModularOnboardingAdapter(childFragmentManager)
        adapter?.data = data
        adapter?.prefsKey = prefsKey
        adapter?.nextPageListener = NextPageListener()
        pager?.adapter = adapter

        return pager
    }

    fun setData(fileName: String, ccHost: CCHostActivity) {
        // The folder is config/onboarding/ followed by the locale, for example
        // config/onboarding/en-US when no working locale is set.
        val yamlFile = getFileJSON(ccHost, "config/onboarding/" + (ccHost.workingAppLocale?.ccapi_locale ?: "en-US"), fileName)
        data = CCModularOnboarding(yamlFile, ccHost)
    }

    fun setPrefsKey(prefsKey: String) {
        this.prefsKey = prefsKey
    }

    fun setAnalyticsScreen(analyticsScreen: String) {
        this.analyticsScreen = analyticsScreen
    }

    override fun onStart() {
        super.onStart()
        if (analyticsScreen != null)
            firebaseScreenView(analyticsScreen!!)
    }


    inner class NextPageListener : View.OnClickListener {
        override fun onClick(v: View) {
            try {
                pager?.setCurrentItem(pager?.currentItem?.plus(1) ?: 0, true)
            } catch (e: IndexOutOfBoundsException) {
                ccHost?.onBackPressed()
            }
        }
    }

    companion object {
        const val TAG = "CCFragModularOnb"
    }
}
