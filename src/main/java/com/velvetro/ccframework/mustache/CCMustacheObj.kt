/*
 * Gives the base Mustache object a CCMustacheStyle built from the given host.
 */
package com.velvetro.ccframework.mustache

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheObj

class CCMustacheObj(host: ACHostActivity) : ACMustacheObj() {
    init {
        style = CCMustacheStyle(host)
    }
}
