/*
 * Supplies the data a mustache template renders: a holder with the host's style, a string map and
 * a map of contact-info lists. Either setter creates the holder on first use and replaces only its
 * own map. getMustacheObject returns null until one of them has been called.
 */
package com.velvetro.cfframework.view

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.ccframework.mustache.CCMustacheStyle
import com.velvetro.cfframework.model.CFContactInfo

class CFMustacheFragment: ACMustacheFragment() {

    private var cfObj:CFMustacheObj? = null

    fun setObj(acHostActivity:ACHostActivity, map: Map<String, String>) {
        if (cfObj == null) {
            cfObj = CFMustacheObj(acHostActivity)
        }
        cfObj?.map = map
    }

    fun setCIObj(acHostActivity:ACHostActivity, ciMap: Map<String, List<CFContactInfo>>) {
        if (cfObj == null) {
            cfObj = CFMustacheObj(acHostActivity)
        }
        cfObj?.ciMap = ciMap
    }

    override fun getMustacheObject():Any? {
        return cfObj
    }

    class CFMustacheObj(acHostActivity:ACHostActivity) {
        var style = CCMustacheStyle(acHostActivity)
        var map: Map<String, String> = emptyMap()
        var ciMap: Map<String, List<CFContactInfo>> = emptyMap()
    }

    companion object {
        const val VIEW_NAME = "CFMustache"
    }

}
