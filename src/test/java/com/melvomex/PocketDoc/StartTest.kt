/*
 * Checks how the app starts: the launcher's intent leads to HostActivity, and a first start shows
 * the disclaimer page until it is accepted, then the tile menu. When the start-up flags are
 * already set, the tile menu shows at once.
 */
package com.melvomex.PocketDoc

import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuMainAdapter
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.fragment.mustache.CCFragInitialDisclaimer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Whatever fragment holds the content frame, or null if none does.
     */
    private fun HostActivity.root(): Fragment? = supportFragmentManager.findFragmentById(R.id.content_frame)

    @Test
    fun firstStartShowsDisclaimerThenTileMenu() {
        // launch() itself checks nothing about the target, so this line asserts that the intent
        // started by LaunchActivity's thread names HostActivity.
        assertEquals(HostActivity::class.java.name, TestHost.launch().component?.className)
        val host = TestHost.start()

        assertTrue(host.root() is CCFragInitialDisclaimer)
        // Reads the HTML the disclaimer WebView was given and passes it as the failure message, so
        // a failed check prints the page.
        val page = shadowOf(host.findViewById<WebView>(R.id.webview_disclaimer)).lastLoadDataWithBaseURL.data
        assertTrue(page, page.contains("Before you start"))

        host.findViewById<View>(R.id.btn_accept).performClick()
        ShadowLooper.idleMainLooper()

        assertTrue(host.root() is CCFragTileMenu)
        val tiles = host.findViewById<ExpandableHeightGridView>(R.id.gridview_main_menu).adapter as CCTileMenuMainAdapter
        // The main grid shows eight tiles, with Check symptoms first.
        assertEquals(8, tiles.count)
        assertEquals("Check symptoms", tiles.getElement(0)?.title)
    }

    @Test
    fun laterStartShowsTileMenuAtOnce() {
        // These two flags are the ones that skip the disclaimer.
        TestHost.prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
        val host = TestHost.start()
        assertTrue(host.root() is CCFragTileMenu)
        assertEquals("Home", host.findViewById<android.widget.TextView>(R.id.center_nav).text.toString())
    }
}
