package com.melvomex.PocketDoc

import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.AsyncTask
import android.os.Bundle
import android.widget.GridView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuMainAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuSmallAdapter
import org.robolectric.RuntimeEnvironment
import com.google.firebase.provider.FirebaseInitProvider
import com.melvomex.PocketDoc.stubserver.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.security.KeyStore
import java.util.concurrent.ThreadPoolExecutor

/**
 * Does the host's part for the tests: an installed app is signed, the system creates the content
 * providers its manifest declares, and the launcher starts LaunchActivity, whose worker thread then
 * starts HostActivity.
 */
object TestHost {

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Gives the package the signing certificate an installed app always has, and its providers. */
    fun install() {
        // The system would create this provider on install, under the authority Firebase gives it
        // in the merged manifest; Firebase's default app exists only once it has run.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, context.packageName + ".firebaseinitprovider")
        // This is the package info that later package-manager lookups return, so the signing info
        // set below shows up in them.
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        // The certificate the build makes for the stub server serves as the app's signing certificate.
        val store = KeyStore.getInstance("PKCS12")
        // The trust store path comes from a system property of the test JVM, and the store opens
        // with the stub server's password; if the property is unset, File throws before anything
        // is read.
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { store.load(it, StubServer.PASSWORD.toCharArray()) }
        // Only the first alias is read, so the store should hold a single certificate; an empty
        // store throws NoSuchElementException here.
        shadowOf(signingInfo).setSignatures(arrayOf(Signature(store.getCertificate(store.aliases().nextElement()).encoded)))
        info.signingInfo = signingInfo
        // Retrofit answers on the main thread on Android, which it tells by the VM's name (read once).
        val vm = System.getProperty("java.vm.name")
        // Class.forName runs retrofit2.Platform's static initialiser now, while the name says
        // Dalvik, so the choice it caches is the Android one.
        System.setProperty("java.vm.name", "Dalvik")
        // The finally block puts the real VM name back even if the class fails to load.
        try { Class.forName("retrofit2.Platform") } finally { System.setProperty("java.vm.name", vm) }
    }

    /** The prefs the app keeps its start-up flags in. */
    fun prefs() = context.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)

    /** Starts LaunchActivity (with the extras a tapped notification gives it) and returns the intent its thread starts after the splash. */
    fun launch(extras: Bundle? = null): Intent {
        install()
        val start = Intent(context, LaunchActivity::class.java).apply { extras?.let { putExtras(it) } }
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, start).setup().get()
        var started: Intent? = null
        // LaunchActivity starts HostActivity from its own thread after the splash, so a single
        // read right after setup would find nothing.
        poll(10000) { started = shadowOf(launch).nextStartedActivity; started != null }
        // nextStartedActivity takes the intent off the queue, so a second read would not see it
        // again.
        return started ?: throw AssertionError("LaunchActivity started nothing")
    }

    /** Polls [done], idling the main looper before each poll, for up to [millis]; tells whether it came true. */
    fun poll(millis: Long = 20000, done: () -> Boolean): Boolean {
        // This is a wall-clock limit, because the work being waited for runs on real threads.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // The looper is idled first, so results that background threads have posted are
            // handled before [done] looks.
            ShadowLooper.idleMainLooper()
            if (done()) return true
            // The pause gives background threads time to progress between polls.
            Thread.sleep(50)
        }
        return false
    }

    /**
     * Waits, up to [millis], until the app's background work has ended (AsyncTasks, Retrofit calls,
     * whose threads OkHttp names after the URL while they run) and its results are handed to the main
     * thread; tells whether it has.
     */
    fun waitForBackgroundWork(millis: Long = 20000): Boolean {
        // AsyncTask.THREAD_POOL_EXECUTOR is declared as an Executor; the cast is what gives access
        // to activeCount and the queue.
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        var quiet = 0
        return poll(millis) {
            val idle = pool.activeCount == 0 && pool.queue.isEmpty() &&
                Thread.getAllStackTraces().keys.none { it.name.startsWith("OkHttp http") } && ShadowLooper.shadowMainLooper().isIdle
            // Any busy reading resets the count to zero.
            quiet = if (idle) quiet + 1 else 0
            // Three idle polls in a row are needed, at least about 150 ms. A result handed to the
            // main thread can start more work, and one idle reading between two tasks would end
            // the wait too early.
            quiet >= 3
        }
    }

    /** Taps the tile with this title in the tile menu, in its main or its small tiles. */
    fun tapTile(host: HostActivity, title: String) {
        // The main grid is searched first, so a title in both grids taps the main tile.
        for (id in intArrayOf(R.id.gridview_main_menu, R.id.gridview_social_media)) {
            val grid = host.findViewById<GridView>(id)
            val adapter = grid.adapter
            for (i in 0 until adapter.count) {
                // Adapters of any other type give null and are skipped.
                val element = (adapter as? CCTileMenuMainAdapter)?.getElement(i) ?: (adapter as? CCTileMenuSmallAdapter)?.getElement(i)
                if (element?.title == title) {
                    grid.performItemClick(grid, i, adapter.getItemId(i))
                    // Idling here runs the fragment transaction the tap starts before the caller
                    // looks at the screen.
                    ShadowLooper.idleMainLooper()
                    return
                }
            }
        }
        throw AssertionError("no tile $title")
    }

    /** Starts the app as a user does and returns its host, with the looper idle. */
    fun start(extras: Bundle? = null): HostActivity {
        // HostActivity is built from the intent LaunchActivity actually started, so it gets the
        // same extras a real start would pass on.
        val host = Robolectric.buildActivity(HostActivity::class.java, launch(extras)).setup().get()
        ShadowLooper.idleMainLooper()
        return host
    }
}
