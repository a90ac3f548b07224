/*
 * Shows the full disclaimer through the mustache base fragment, using a DisclaimerObj built from
 * the attached host as template data. Both attach overloads cache the host only when it is a
 * CCHostActivity; without one, the template object is null and no screen is reported.
 */
package com.velvetro.ccframework.fragment.mustache

import android.app.Activity
import android.content.Context
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.mustache.DisclaimerObj

class CCFragDisclaimer : ACMustacheFragment() {
    companion object {
        private const val TAG: String = "CCFragDisclaimer"
    }

    private var host: CCHostActivity? = null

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

    override fun getMustacheObject(): Any? {
        host?.let {
            return DisclaimerObj(it)
        }
        return null
    }

    override fun onStart() {
        super.onStart()
        // Falls back to the DISCLAIMER_ERR name if the string lookup yields null.
        host?.firebaseScreen(host?.getString(R.string.analytics_screen_full_disclaimer) ?: "DISCLAIMER_ERR")
    }
}
