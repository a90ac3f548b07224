package com.melvomex.PocketDoc.cf

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.melvomex.PocketDoc.HostActivity
import com.melvomex.PocketDoc.TestHost
import com.melvomex.PocketDoc.stubserver.StubServer
import com.velvetro.acframework.asset.putFileString
import com.velvetro.ccframework.R
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The find-a-doctor tests' side of the host: the stub server, the app pointed at it, the menu. */
object CfHost {

    /** One stub server for the JVM, started before the app's first HTTPS call reads the trust store. */
    val server: StubServer by lazy { StubServer.start(0, File(System.getProperty("javax.net.ssl.trustStore"))) }

    /** Starts the app past the disclaimer with its find-a-doctor API on the stub server. */
    fun start(): HostActivity {
        val ctx = TestHost.context
        // The config is written before the app starts, so its first API calls already go to the
        // stub.
        putFileString(ctx, "config", "cf_env.json", """{"authServerBase":"${server.baseUrl}",
            "apiServerBase":"${server.baseUrl}cf/","additional":{"ac_group":"pocketdoc"}}""")
        // Content updates are not under test here: their API points at a path the stub does not serve.
        putFileString(ctx, "config", "ac_env.json", """{"authServerBase":"${server.baseUrl}",
            "apiServerBase":"${server.baseUrl}none/","additional":{}}""")
        // commit writes synchronously, so the flags are stored before HostActivity reads them.
        // Disclaimer=true skips the disclaimer.
        TestHost.prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
        return TestHost.start()
    }

    /** Taps the main menu tile with this title, in either section, and returns the screen it opens. */
    fun HostActivity.openTile(title: String): Fragment? {
        TestHost.tapTile(this, title)
        // top() idles the looper first, so the tap's fragment transaction has run.
        return top()
    }

    /**
     * Returns the fragment in content_frame, or null when none is there.
     */
    fun HostActivity.top(): Fragment? {
        ShadowLooper.idleMainLooper()
        return supportFragmentManager.findFragmentById(R.id.content_frame)
    }

    /**
     * Polls until [ok] holds: background tasks are real threads here; the main looper's clock moves on
     * a frame each time, so layouts (and the scroll callbacks after them) run too.
     */
    fun waitFor(what: String, ok: () -> Boolean) {
        // The 15-second limit throws, naming [what], so a failure shows which wait ran out.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            // Each idle moves the looper clock on by one 16 ms frame.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (ok()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Taps the row at adapter position [pos] as a finger does: down and up on it. */
    fun RecyclerView.tapRow(pos: Int) {
        // The row needs a bound view holder; if it has none after the scroll, the !! below fails.
        scrollToPosition(pos)
        ShadowLooper.idleMainLooper()
        val row = findViewHolderForAdapterPosition(pos)!!.itemView
        // The row's left and top are relative to the RecyclerView, which is the coordinate space
        // dispatchTouchEvent here expects.
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The down and up events share one timestamp, so the gesture is an instant tap and can
            // never become a long press.
            val ev = MotionEvent.obtain(t, t, action, x, y, 0)
            dispatchTouchEvent(ev)
            // A recycled event goes back to the pool and must not be touched again.
            ev.recycle()
        }
        ShadowLooper.idleMainLooper()
    }

    /** Picks the row whose text is [text] in a lookup list. */
    fun AdapterView<*>.pick(text: String) {
        // Rows are matched by toString; if no row matches, first throws NoSuchElementException.
        val i = (0 until adapter.count).first { adapter.getItem(it).toString() == text }
        performItemClick(this, i, adapter.getItemId(i))
        ShadowLooper.idleMainLooper()
    }
}
