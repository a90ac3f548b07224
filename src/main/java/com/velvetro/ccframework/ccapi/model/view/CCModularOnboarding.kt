/*
 * Builds an onboarding sequence from JSON. fromJSON first reads the base properties, then turns
 * each object in the "pages" array into a CCModularOnboardingPage bound to the same host activity.
 * Exceptions are printed and swallowed, so after a failure partway through, pages holds only the
 * entries built before it.
 */
package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity
import org.json.JSONObject

class CCModularOnboarding : JsonableBase {

    protected var ccHost: CCHostActivity
    var pages: MutableList<CCModularOnboardingPage> = ArrayList()

    val size: Int
        get() = pages.size

    constructor(jso: JSONObject?, ccHost: CCHostActivity) {
        // This is assigned before fromJSON, because each page built there reads ccHost.
        this.ccHost = ccHost

        if (jso != null) {
            fromJSON(jso)
        }
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSONShallow(jso)

            if (jso.has(PROP_PAGES)) {
                val jAry = jso.getJSONArray(PROP_PAGES)
                // The list is replaced, not appended to; without a "pages" key the existing list
                // is kept, which is empty right after construction.
                pages = ArrayList(jAry.length())
                for (i in 0..jAry.length() - 1) {
                    pages.add(
                        CCModularOnboardingPage(
                            jAry.getJSONObject(i),
                            this.ccHost
                        )
                    )
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    companion object {

        private const val TAG = "CCModularOnboarding"
        const val PROP_PAGES = "pages"
    }
}
