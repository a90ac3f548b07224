/*
 * Passes every view request through to CCViewFactory, logging an error first when the action names
 * no view.
 */
package com.melvomex.PocketDoc

import android.util.Log
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.ccframework.CCViewFactory

class ViewFactory(host: HostActivity): CCViewFactory(host) {

    override fun getView(action: ACShowViewAction): ACBaseFragment? {
        if (action.view == null) {
            Log.e(TAG, "getView(): viewName was null!!!")
        }

        // Even with a null view the action still reaches super, so the result then depends on
        // CCViewFactory.
        return super.getView(action)
    }

    companion object {
        private const val TAG: String = "ViewFactory"
    }
}
