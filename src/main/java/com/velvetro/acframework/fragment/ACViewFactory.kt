/*
 * Maps a view name from an ACShowViewAction to the fragment that displays it. Mustache fragments
 * are cached per template name and the notification feed is a single reused instance, while hero
 * list and notification settings fragments are created anew on each call. Unknown names give null.
 */
package com.velvetro.acframework.fragment

import android.util.Log

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction

open class ACViewFactory(val host: ACHostActivity) {
    companion object {
        private const val TAG = "ACViewFactory"
    }

    protected var notificationFeed: ACNotificationViewFragment? = null

    /**
     * Cache keyed by template name, kept for the factory's lifetime.
     */
    protected val mslist: MutableMap<String, ACMustacheFragment> = mutableMapOf()

    /**
     * Wraps the name in a fresh action with no template set here, so "ACMustache" requested this
     * way returns null unless the action supplies a template itself.
     */
    open fun getView(viewName: String): ACBaseFragment? {
        val action = ACShowViewAction(host)
        action.view = viewName
        return getView(action)
    }

    open fun getView(action: ACShowViewAction): ACBaseFragment? {
        var ret: ACBaseFragment? = null
        when (action.view) {
            "ACMustache" -> {
                val tmpl = action.template
                if (tmpl != null) {
                    var msf: ACMustacheFragment
                    // One fragment per template: asking twice for the same template returns the
                    // same instance.
                    if (mslist.containsKey(tmpl)) msf = mslist[tmpl]!!
                    else {
                        msf = ACMustacheFragment()
                        mslist.put(tmpl, msf)
                    }
                    // cached mustache views are returned without a show-view action
                    return msf
                }
                // ACMustache without a template yields no fragment.
                return null
            }
            "ACNotificationView" -> {
                if (notificationFeed == null) notificationFeed = ACNotificationViewFragment()
                Log.e(TAG, "Getting ACNotificationViewFragment")
                ret = notificationFeed
            }
            "ACHeroList" -> ret = ACHeroListFragment()
            "ACNotificationSettings" -> ret = ACNotificationSettingsFragment()
        }
        // Only non-mustache fragments get the action attached; the reused notification feed has
        // its action replaced on each request.
        ret?.showViewAction = action
        return ret
    }

    /**
     * The base implementation supplies no object; subclasses may override it.
     */
    open fun getACMustacheObject(templateName : String) : Any? {
        return null
    }
}
