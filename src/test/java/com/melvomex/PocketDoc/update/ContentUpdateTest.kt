/*
 * Runs the launch-time content update against one stub HTTPS server shared by the whole class.
 * Before each test, pointAtServer copies two shipped asset files into filesDir with the server's
 * address and optionally another mac_key, and marks the disclaimer as accepted. Tests set the
 * server's flags before TestHost.start, then poll for dialogs or for files in filesDir. After each
 * test, the class waits until the launch's background work has ended.
 */
package com.melvomex.PocketDoc.update

import android.widget.TextView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.melvomex.PocketDoc.HostActivity
import com.melvomex.PocketDoc.TestHost
import com.melvomex.PocketDoc.stubserver.StubServer
import com.velvetro.ccframework.R
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The content updates the app runs at every launch, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ContentUpdateTest {

    companion object {
        /**
         * lateinit: startServer sets it before any test runs.
         */
        lateinit var server: StubServer

        // Before the JVM's first HTTPS call: it reads the trust store (made by the server) once.
        @BeforeClass @JvmStatic
        fun startServer() { server = StubServer.start(0, File(System.getProperty("javax.net.ssl.trustStore"))) }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    /**
     * A getter, so each use reads filesDir from the current TestHost.context.
     */
    private val files get() = TestHost.context.filesDir

    /** filesDir copies of the settings, pointing at the test's server; [macKey] replaces the shipped HMAC key. */
    @Before
    fun pointAtServer() = pointAtServer(null)

    private fun pointAtServer(macKey: String?) {
        // Both flags are reset first because the server outlives each test and a test may have set
        // them.
        server.refuseSignIn = false
        server.contentNeedsNewerApp = false
        for (path in listOf("config/ac_env.json", "cc/locales_shipped.json")) {
            var text = TestHost.context.assets.open(path).reader().readText().replace("https://localhost:8443/", server.baseUrl)
            if (macKey != null) text = text.replace(Regex("\"mac_key\": *\"[^\"]*\""), "\"mac_key\": \"$macKey\"")
            // mkdirs creates config/ or cc/ under filesDir before the copy is written.
            File(files, path).apply { parentFile!!.mkdirs() }.writeText(text)
        }
        TestHost.prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
    }

    /**
     * Wraps TestHost.poll so that a timeout fails the test and names the wait.
     */
    private fun waitFor(what: String, done: () -> Boolean) = assertTrue("timed out waiting for $what", TestHost.poll(done = done))

    /** Waits until the launch's background work has ended, so that none of it lands in the next test. */
    @After
    fun waitForBackgroundWork() = assertTrue("timed out waiting for the background work", TestHost.waitForBackgroundWork())

    /**
     * Only a MaterialDialog that is still showing counts. With no dialog, or a hidden one, this
     * returns null, which the refused-sign-in test expects.
     */
    private fun dialogTitle(): String? = (ShadowDialog.getLatestDialog() as? MaterialDialog)
        ?.takeIf { it.isShowing }?.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title)?.text?.toString()

    private fun HostActivity.menuTitle() = findViewById<TextView>(R.id.center_nav).text.toString()

    /**
     * Reads the first supported locale's timestamp from the filesDir copy. The refused test
     * expects it to stay at 1700000000, while the symptom test waits for it to rise above that.
     */
    private fun shippedTimestamp() =
        JSONObject(File(files, "cc/locales_shipped.json").readText()).getJSONArray("supported_locales").getJSONObject(0).getLong("timestamp")

    @Test
    fun contentUpdateOnLaunchShowsNewContentAfterRestart() {
        val host = TestHost.start()
        assertEquals("Home", host.menuTitle())
        waitFor("the update dialog") { dialogTitle() == "Content updated" }

        // By the time the dialog shows, app.json in filesDir gives pub_ver 101 for the first
        // language and the menu file exists.
        assertEquals(101, JSONObject(File(files, "cc/app.json").readText()).getJSONArray("languages").getJSONObject(0).getInt("pub_ver"))
        assertTrue(File(files, "cc/en-US/menu/1.json").isFile)

        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        val resumed = { ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).filterIsInstance<HostActivity>().singleOrNull() }
        waitFor("the restart") { resumed().let { it != null && it !== host } }
        assertEquals("Home (updated)", resumed()!!.menuTitle())
    }

    @Test
    fun contentNeedingNewerAppShowsUpdateNeeded() {
        server.contentNeedsNewerApp = true
        TestHost.start()
        waitFor("the update-needed dialog") { dialogTitle() == "Update needed" }
        // No content is written under cc/en-US when the update needs a newer app.
        assertFalse(File(files, "cc/en-US").exists())
    }

    @Test
    fun symptomContentUpdateUnpacksSignedZip() {
        val host = TestHost.start()
        waitFor("the symptom content") { shippedTimestamp() > 1700000000 }
        assertTrue(File(files, "sc/en-US/category1.json").isFile)
        // The unpacked zip added category1.json but no supplementaltable.json, and the content
        // provider reads the updated title.
        assertFalse(File(files, "sc/en-US/supplementaltable.json").exists())
        assertEquals("Newborn care (updated)", host.scContentProvider!!.getCategoryIndex()!![0].title)
    }

    @Test
    fun refusedSignInAndTokenKeepShippedContent() {
        // This call overrides the @Before call with a different mac_key, and sign-in is also
        // refused.
        pointAtServer("not-the-shipped-key")
        server.refuseSignIn = true
        val host = TestHost.start()
        // Waits here because the checks need the background work to have ended. The @After method
        // waits again.
        waitForBackgroundWork()
        assertEquals("Home", host.menuTitle())
        assertEquals(null, dialogTitle())
        assertFalse(File(files, "cc/en-US").exists())
        assertFalse(File(files, "cc/app.json").exists())
        // list() returns null when the folder does not exist, and isNullOrEmpty accepts both null
        // and an empty folder.
        assertTrue(File(files, "sc/en-US").list().isNullOrEmpty())
        assertEquals(1700000000, shippedTimestamp())
    }
}
