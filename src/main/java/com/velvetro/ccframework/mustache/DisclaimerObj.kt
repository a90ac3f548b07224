/*
 * Supplies the disclaimer template with the title and text of special topic "317" from the host's
 * content provider.
 */
package com.velvetro.ccframework.mustache

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.symptomchecker.data.content.SCSpecialTopic

class DisclaimerObj (mHost:ACHostActivity) : ACMustacheObj() {
    private var host:CCHostActivity? = null
    private var mTopic:SCSpecialTopic? = null

    var title:String? = null
    var text:String? = null
    var copyright:String? = null

    init {
        host = mHost as? CCHostActivity
        setMustacheStyle(DisclaimerStyle(host))

        // If the cast to CCHostActivity fails or there is no provider, the topic, title and text
        // all stay null. The style above is still built, with a null host.
        mTopic = host?.scContentProvider?.getSpecialTopic("317")

        title = mTopic?.title
        text = mTopic?.text
    }

    companion object {
        private const val TAG = "DisclaimerObj"
    }
}
