/*
 * Builds the template data for the care-advice screen from the topic last viewed in the host's
 * encounter. The host is cast to CCHostActivity. If that cast fails or there is no content
 * provider, the topic stays null, so the title and advice fields are missing. The button labels,
 * link names and icons are still set in every case.
 */
package com.velvetro.ccframework.mustache

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic

class CareAdviceObj(mHost:ACHostActivity) : ACMustacheObj() {
    private var host:CCHostActivity? = null
    private var topic: SCTopic? = null

    var title:String? = null
    var text:String? = null
    var footer:String? = null
    var menuTitle:String? = null
    var shareTitle:String? = null
    var href_share:String? = null
    var href_menu:String? = null
    var shareIcon:String? = null
    var menuIcon:String? = null

    init {
        host = mHost as? CCHostActivity
        topic = host?.let { ho ->
            val mScCP = ho.scContentProvider
            mScCP?.let{scp ->
                // fall back to topic "0" when no topic has been viewed yet
                val id = ho.encounter?.lastSCETopicViewed?.id ?: "0"
                scp.getTopic(id)
            }
        }

        setMustacheStyle(CareAdviceStyle(host))
        // With a host but no topic, the title is formatted with an empty string in place of the
        // topic title. Without a host, the title stays null.
        title = host?.getFlexibleString(R.string.with_context_care_advice_for, topic?.title ?: "")
        text = topic?.advice?.getAdjustedText()
        footer = topic?.advice?.footer
        // These labels are read from mHost, not from the cast host, so they are filled even when
        // the cast fails.
        menuTitle = mHost.getString(R.string.btn_main_menu)
        shareTitle = mHost.getString(R.string.btn_share_care_advice)
        href_share = "share"
        href_menu = "menu"
        shareIcon = "fa-share-square-o"
        menuIcon = "fa-th"
    }

    companion object {
        private const val TAG = "CareAdviceObj"
    }
}
