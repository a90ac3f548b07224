/*
 * Reads server settings from the cf_env.json asset when the view model is built. It sets the
 * inherited auth and API base URLs and an acgroup value for subclasses. Each key is read in its
 * own try block, so a missing key only logs an error and leaves that value empty.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.util.Log
import com.velvetro.ccframework.viewModel.CCAuthViewModel

open class CFAuthViewModel(
    application: Application,
): CCAuthViewModel(application) {
    protected val cfConfig = "cf_env.json"
    protected val acgroup: String

    init {
        // Info from config:
        var cfBase = ""
        var credBase = ""
        // This local shadows the property and is copied into this.acgroup once at the end, so the
        // val is assigned exactly once even when the read throws.
        var acgroup = ""

        val json = getJSONAsset("config", cfConfig, "")

        try {
            if (json != null) {
                cfBase = json!!.getString("authServerBase") ?: ""
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Could not get authServerBase from " + cfConfig)
        }
        authBaseUrl = cfBase

        try {
            if (json != null) {
                credBase = json!!.getString("apiServerBase") ?: ""
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Could not get apiServerBase from " + cfConfig)
        }
        apiBaseUrl = credBase

        try {
            if (json != null) {
                acgroup = json!!.getJSONObject("additional")?.getString("ac_group") ?: ""
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Could not get additional.acgroup from " + cfConfig)
        }
        this.acgroup = acgroup
    }

    companion object {
        const val TAG = "CFAuthViewModel"
    }
}
