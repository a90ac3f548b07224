/*
 * Robolectric tests for acframework's groundwork: reading the application config and its
 * navigation, turning acaction URLs into action subclasses, keeping the screen when a null
 * fragment is shown, and trimming and counting the notification list. Each test that starts the
 * host first commits the "Disclaimer" pref as true. The config test reuses one ACApplicationDef
 * across two loads, so the second load sees the file written between them.
 */
package com.melvomex.PocketDoc

import com.velvetro.acframework.R
import com.velvetro.acframework.asset.putFileString
import com.velvetro.acframework.data.ACApplicationDef
import com.velvetro.acframework.data.ACNav
import com.velvetro.acframework.data.ACNotificaitonList
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACOpenURLAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules acframework's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AcRulesTest {

    @Test
    fun configIsReadByReflectionAndFilesDirComesBeforeAssets() {
        val def = ACApplicationDef()
        def.load(TestHost.context)
        // The first load runs before any file is written, so these values come from what load
        // reads without a written config.
        assertEquals("1", def.client_id)
        assertTrue(def.isMainMenu)
        assertEquals(listOf("fontawesome", "ionicons", "ac-medical-font"), def.icon_fonts)

        putFileString(TestHost.context, "config", "application.json",
            """{"navigationStyle":"Drawer","navigationResource":"nav.json"}""")
        // Reloading after config/application.json is written switches navigation from main menu to
        // drawer, so the written file wins over what the first load read.
        def.load(TestHost.context)
        assertTrue(def.isDrawer)
        assertFalse(def.isMainMenu)

        TestHost.prefs().edit().putBoolean("Disclaimer", true).commit()
        val nav = ACNav(TestHost.start())
        // navigationResource comes from the written JSON ("nav.json"); the !! throws if the config
        // names none.
        nav.load(TestHost.context, def.navigationResource!!)
        assertEquals("Home", nav.cells[0].layout?.title)
    }

    @Test
    fun acactionUrlsBecomeTheirActionSubclass() {
        TestHost.prefs().edit().putBoolean("Disclaimer", true).commit()
        val host = TestHost.start()
        // The trailing "&x" is a parameter with no value, and the phone still parses as "5550100".
        val dial = ACAction(host).apply { fromURLString("acaction://dial?phone=5550100&x") }.subclassAction
        assertEquals("5550100", (dial as ACDialAction).phone)
        val open = ACAction(host).apply { fromURLString("acaction://openURL?url=https://localhost/a") }.subclassAction
        assertEquals("https://localhost/a", (open as ACOpenURLAction).url)
        // An unrecognised host keeps the base ACAction class rather than a subclass.
        assertEquals(ACAction::class.java, ACAction(host).apply { fromURLString("acaction://nothing?a=b") }.subclassAction.javaClass)
    }

    @Test
    fun showingNoFragmentKeepsTheScreen() {
        TestHost.prefs().edit().putBoolean("Disclaimer", true).commit()
        val host = TestHost.start()
        val screen = host.supportFragmentManager.findFragmentById(R.id.content_frame)
        host.showFragmentRoot(null)
        host.showFragmentOverlay(null)
        // Both null calls must leave the very same fragment instance in content_frame.
        assertSame(screen, host.supportFragmentManager.findFragmentById(R.id.content_frame))
    }

    @Test
    fun notificationListKeepsTheNewestAndCountsUnviewed() {
        val list = ACNotificaitonList()
        for (i in 1..ACNotificaitonList.MAX_LIST_SIZE + 1) {
            // Each notification gets date = i, so t101 is the newest of the 101 added, and every
            // add is accepted.
            assertTrue(list.add(ACNotification("t$i", "m", null).apply { date = i.toLong() }))
        }
        assertEquals(ACNotificaitonList.MAX_LIST_SIZE, list.size)
        // One more than MAX_LIST_SIZE was added and the size stays capped, so the oldest, t1, is
        // gone: newest first, with t101 at index 0 and t2 last.
        assertEquals("t101", list[0].title)
        assertEquals("t2", list[list.size - 1].title)
        // A second notification titled t101 is refused, although its date is left unset.
        assertFalse(list.add(ACNotification("t101", "m", null)))
        assertEquals(100, list.unviewedSize)
        list.setAllViewed()
        assertEquals(0, list.unviewedSize)
    }
}
