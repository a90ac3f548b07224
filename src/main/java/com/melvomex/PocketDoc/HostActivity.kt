/*
 * Adapts CCHostActivity for this app by supplying a ViewFactory bound to this activity, a tile
 * menu as the root fragment, and a version name.
 */
package com.melvomex.PocketDoc

import com.velvetro.acframework.fragment.ACViewFactory
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu

class HostActivity: CCHostActivity() {

    override fun createViewFactory(): ACViewFactory {
        return ViewFactory(this)
    }

    override fun showInitialFragment() {
        showFragmentRoot(CCFragTileMenu())
    }

    /**
     * A fixed literal returned on every read.
     */
    override val versionName: String get() {
        return "6.0.9"
    }

    companion object {
        private const val TAG: String = "HostActivity"
    }
}
