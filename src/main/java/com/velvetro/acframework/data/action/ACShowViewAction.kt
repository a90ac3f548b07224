/*
 * Shows a fragment for a view description from JSON, resolving the fragment lazily through the
 * host's view factory and linking it back to this action. The mode string chooses which navigation
 * mode the host uses to show it, and a null mode becomes push.
 */
package com.velvetro.acframework.data.action

import android.util.Log

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig

import org.json.JSONObject

class ACShowViewAction(host: ACHostActivity) : ACAction(host, ACTION_TYPE_SHOW_VIEW) {
    companion object {
        val ACTION_TYPE_SHOW_VIEW = "showView"
        private val TAG = "ACShowViewAction"

        const val MODE_ROOT = "root"
        const val MODE_PRESENT = "present"
        const val MODE_PUSH = "push"
        const val MODE_OVERLAY = "overlay"
    }


    var view: String? = null
    var fragment: ACBaseFragment? = null
    var mode: String? = null
    var title: String? = null
    var template: String? = null
    var resource: String? = null


    /**
     * Keeps the raw JSON and fills fields shallowly; any exception is logged, so fields may be
     * only partly filled.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            this.jso = jso
            fromJSONShallow(jso)
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
        }
    }

    /**
     * On failure an empty JSONObject is returned rather than throwing.
     */
    override fun toJSON(): JSONObject {
        try {
            return toJSONShallow()
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
        }
        return JSONObject()
    }

    override fun execute(): Boolean {

        // The fragment is cached, so running this action again reuses the same instance.
        if (fragment == null) {
            fragment = host.viewFactory?.getView(this)
            if (fragment == null) {
                Log.e(TAG, "could not get fragment for $view")
                return false
            }
            fragment?.showViewAction = this
        }

        if(mode == null) {
            Log.e(TAG,"mode was null, changing to push! $view : ${fragment?.tag}")
            mode = MODE_PUSH
        }

        // Only these three strings map to a navigation mode; any other, such as "overlay", falls
        // through to the log line and still returns true.
        when (mode) {
            MODE_ROOT -> {
                host.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.ROOT))
                return true
            }
            MODE_PUSH -> {
                host.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                return true
            }
            MODE_PRESENT -> {
                host.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT))
                return true
            }
        }

        Log.e(TAG, "Unimplemented view mode: $mode")
        return true
    }

}
