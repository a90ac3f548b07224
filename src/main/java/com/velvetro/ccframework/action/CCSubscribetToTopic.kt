package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

class CCSubscribetToTopic(ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_SUBSCRIBE_TO_TOPIC) {
    var style = ""
    protected var ccHost = ccHost
    var resource: String? = null
    /**
     * Hands the topic in resource on to the host, which subscribes to it; reports success whenever
     * resource is set. style goes unused.
     */
    override fun execute(): Boolean {
        resource?.let { ccHost.subscribeToTopic(it) }
        return this.resource !=null
    }

    companion object {
        private const val TAG = "CCSubscribeToTopic"
        const val ACTION_TYPE_SUBSCRIBE_TO_TOPIC = "ccSubscribeToTopic"
    }
}
