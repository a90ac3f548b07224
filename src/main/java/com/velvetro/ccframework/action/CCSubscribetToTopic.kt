package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

class CCSubscribetToTopic(ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_SUBSCRIBE_TO_TOPIC) {
    var style = ""
    protected var ccHost = ccHost
    var resource: String? = null
    /**
     * Reports success whenever resource is set; no subscription is made here and style and ccHost
     * go unused.
     */
    override fun execute(): Boolean {
        return this.resource !=null
    }

    companion object {
        private const val TAG = "CCSubscribeToTopic"
        const val ACTION_TYPE_SUBSCRIBE_TO_TOPIC = "ccSubscribeToTopic"
    }
}
